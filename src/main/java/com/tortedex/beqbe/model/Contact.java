/*
 * Plain fields only; unlike most model classes here, it is not Serializable.
 */
package com.tortedex.beqbe.model;

/** One email address of the device's address book. */
public class Contact {
    public String name;
    public String email;
}
