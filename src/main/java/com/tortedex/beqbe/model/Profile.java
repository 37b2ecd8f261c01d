/*
 * A profile cube as read from JSON, with its links, category ids and personal data nested inside.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A user's profile cube. Its hashCode covers every field, so a changed profile hashes differently.
 */
public class Profile implements Serializable {
    /** Profile cube id. */
    public int id;
    public int creator_user_id;
    public String name;
    public String description;
    public String thumbnail;
    /** Slug of the profile page. */
    public String url;
    public boolean followed_by_profile;
    public ArrayList<Integer> category_ids = new ArrayList<>();
    public ArrayList<Link> links = new ArrayList<>();
    /** "natural" or "legal". */
    public String person_type;
    /**
     * Maps the JSON key personal_data to this camel-case field; the other fields use their JSON
     * names as written.
     */
    @SerializedName("personal_data")
    public PersonalData personalData;

    @Override
    public int hashCode() {
        // The list fields hash by their elements, so adding a category id or editing a link
        // changes the result; a null personalData counts as 0.
        return Objects.hash(id, creator_user_id, name, description, thumbnail, url, followed_by_profile,
                category_ids, links, person_type, personalData);
    }
}
