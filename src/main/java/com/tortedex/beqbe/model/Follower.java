/*
 * Holds one follower entry; equality and hash use only user_id, so a hashed set keeps one entry
 * per user whatever the name or thumbnail.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/** Two entries are the same user when their user_id is equal. */
public class Follower implements Serializable {
    public int user_id;
    public String name;
    public String thumbnail;

    @Override
    public boolean equals(Object o) {
        return o instanceof Follower && ((Follower) o).user_id == user_id;
    }

    @Override
    public int hashCode() {
        return user_id;
    }
}
