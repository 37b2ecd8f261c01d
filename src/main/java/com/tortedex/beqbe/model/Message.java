/*
 * One message of a conversation; ordering delegates to DateOrder.compare on the two dates, so
 * sorting needs no separate comparator.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;

/** Messages sort oldest first. */
public class Message implements Serializable, Comparable<Message> {
    public int id;
    public int sender_id;
    public String text;
    public Date date;
    public boolean unread;

    @Override
    public int compareTo(Message other) {
        return DateOrder.compare(date, other.date);
    }
}
