/*
 * equals and hashCode use the same two fields, so equal boxes hash alike in sets and maps.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Objects;

/** A box of the service's list; two are equal when id and name are. */
public class BoxNew implements Serializable {
    public int id;
    public String name;

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null and accepts subclasses.
        if (!(o instanceof BoxNew)) return false;
        BoxNew other = (BoxNew) o;
        return id == other.id && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
