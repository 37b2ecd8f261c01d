/*
 * The Friend constructor copies id, user_id, name and thumbnail one to one; passing null throws
 * NullPointerException.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/** The other user of a conversation. */
public class Conversator implements Serializable {
    public int id;
    public int user_id;
    public String name;
    public String thumbnail;

    public Conversator() {
    }

    public Conversator(Friend friend) {
        id = friend.id;
        user_id = friend.user_id;
        name = friend.name;
        thumbnail = friend.thumbnail;
    }
}
