/*
 * The second constructor copies any collection of conversations into a new list, keeping that
 * collection's iteration order.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Conversations extends ArrayList<Conversation> {
    public Conversations() {
    }

    public Conversations(Collection<? extends Conversation> items) {
        super(items);
    }
}
