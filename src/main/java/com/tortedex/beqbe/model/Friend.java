/*
 * Holds one friend entry; id and user_id are separate values, so each call must pass the one it
 * expects.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/** A user of the service the signed-in user can write to or follow. */
public class Friend implements Serializable {
    /** Profile cube id. */
    public int id;
    public int user_id;
    public String name;
    public String thumbnail;
    /** Set locally in the pickers. */
    public boolean selected;
}
