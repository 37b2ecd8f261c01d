/*
 * The user's fields as read and written as JSON, covering login answers and the bodies of
 * registration and social login; privateGroup maps to the key private_group, and every other field
 * uses its name as written.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** The signed-in user, and the body of registration and social login. */
public class User implements Serializable {
    public int id;
    public String name;
    public String lastName;
    public String email;
    public String password;
    public String password_confirmation;
    public boolean terms_of_use;
    public String locale;
    public int mobile;
    public String postalCode;
    public String region;
    public String uid;
    public String image;
    public String auth_token;
    @SerializedName("private_group")
    public String privateGroup;
}
