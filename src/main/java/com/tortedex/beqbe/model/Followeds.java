/*
 * The second constructor copies another collection's followed users into a new list, in that
 * collection's order.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Followeds extends ArrayList<Followed> {
    public Followeds() {
    }

    public Followeds(Collection<? extends Followed> items) {
        super(items);
    }
}
