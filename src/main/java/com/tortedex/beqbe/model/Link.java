/*
 * Hashes id and url together, so a profile's hash, which includes its links list, changes when
 * either changes.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Objects;

/** A social link of a profile. */
public class Link implements Serializable {
    public int id;
    public String url;

    @Override
    public int hashCode() {
        return Objects.hash(id, url);
    }
}
