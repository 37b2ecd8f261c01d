/*
 * Both fields start empty rather than null; CanInvite pairs one address with a selection flag.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/** Which of the device's addresses are users to follow, and which can be invited. */
public class EmailsResponse implements Serializable {
    public Friends can_follow = new Friends();
    public String[] can_invite_beqbe = new String[0];

    public static class CanInvite {
        public String email;
        public boolean selected;
    }
}
