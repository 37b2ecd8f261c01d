/*
 * compareTo hands DateOrder the two dates in swapped order, which puts the newest first; equals
 * and hashCode ignore conversator and messages.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * The last message exchanged with one user. Conversations sort newest first; two are equal when
 * id, text, date and unread flag are.
 */
public class Conversation implements Serializable, Comparable<Conversation> {
    public int id;
    public Conversator conversator;
    public String text;
    public Date date;
    public boolean unread;
    /** Kept locally. */
    public Messages messages;

    @Override
    public int compareTo(Conversation other) {
        // Swapping puts a missing date last: when other has no date, compare(null, date) is -1, so
        // this conversation sorts before it.
        return DateOrder.compare(other.date, date);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Conversation)) return false;
        Conversation other = (Conversation) o;
        return id == other.id && unread == other.unread && Objects.equals(text, other.text)
                && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, text, date, unread);
    }
}
