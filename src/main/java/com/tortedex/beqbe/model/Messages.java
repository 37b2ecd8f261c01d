/*
 * A named ArrayList of Message; the copy constructor accepts any collection of Message or its
 * subtypes.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Messages extends ArrayList<Message> {
    public Messages() {
    }

    public Messages(Collection<? extends Message> items) {
        super(items);
    }
}
