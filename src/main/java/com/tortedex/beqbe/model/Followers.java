/*
 * A named ArrayList of Follower; the copy constructor accepts any collection of Follower or its
 * subtypes.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Followers extends ArrayList<Follower> {
    public Followers() {
    }

    public Followers(Collection<? extends Follower> items) {
        super(items);
    }
}
