/*
 * A named ArrayList of Friend; the copy constructor accepts any collection of Friend or its
 * subtypes.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Friends extends ArrayList<Friend> {
    public Friends() {
    }

    public Friends(Collection<? extends Friend> items) {
        super(items);
    }
}
