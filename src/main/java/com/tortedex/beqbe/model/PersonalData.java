/*
 * Profile personal data whose hash covers all four fields and feeds into Profile.hashCode; a null
 * field counts as 0 in Objects.hash.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Objects;

public class PersonalData implements Serializable {
    public int birthyear;
    public String city;
    /** ISO code. */
    public String country;
    /** "female" or "male". */
    public String gender;

    @Override
    public int hashCode() {
        return Objects.hash(birthyear, city, country, gender);
    }
}
