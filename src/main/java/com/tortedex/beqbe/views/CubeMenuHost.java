/*
 * Lets a screen expose its CubeMenuController to code that knows only this interface.
 */
package com.tortedex.beqbe.views;

import com.tortedex.beqbe.controllers.CubeMenuController;

public interface CubeMenuHost {
    CubeMenuController getMenuController();
}
