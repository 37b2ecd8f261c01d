/*
 * Sorting and equality read only the declared fields; compareTo swaps the operands it passes to
 * DateOrder, so newer updated_at values come first.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A cube in a user's creations. Creations sort newest first; two are equal when id, name,
 * creator, date and visibility are.
 */
public class Creation implements Serializable, Comparable<Creation> {
    public int id;
    public String name;
    public int creator_user_id;
    public Date updated_at;
    public boolean is_public;

    @Override
    public int compareTo(Creation other) {
        // With the operands swapped, a creation without updated_at sorts after every dated one,
        // and two without dates compare equal.
        return DateOrder.compare(other.updated_at, updated_at);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Creation)) return false;
        Creation other = (Creation) o;
        return id == other.id && creator_user_id == other.creator_user_id && is_public == other.is_public
                && Objects.equals(name, other.name) && Objects.equals(updated_at, other.updated_at);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, creator_user_id, updated_at, is_public);
    }
}
