/*
 * Names each menu context and maps it to the joystick drawable shown for it, which
 * getJoystickResource returns.
 */
package com.tortedex.beqbe.controllers;

import com.tortedex.beqbe.green.R;

public enum CubeMenuType {
  HOME(R.drawable.joystick_open_no_messages_01),
  SEARCH(R.drawable.joystick_open_no_messages_02),
  USER_CUBE(R.drawable.joystick_open_no_messages_03),
  OTHER_CUBE(R.drawable.joystick_open_no_messages_04),
  USER_PROFILE(R.drawable.joystick_open_no_messages_05),
  OTHER_PROFILE(R.drawable.joystick_open_no_messages_06),
  /**
   * Both no-user types share one drawable, so the image alone cannot tell them apart.
   */
  OTHER_CUBE_NO_USER(R.drawable.joystick_open_no_user),
  OTHER_PROFILE_NO_USER(R.drawable.joystick_open_no_user);

  private int joystickResource;

  CubeMenuType(int joystickResource) {
    this.joystickResource = joystickResource;
  }

  public int getJoystickResource() {
    return joystickResource;
  }
}
