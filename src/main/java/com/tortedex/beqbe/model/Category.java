/*
 * Category node in a tree, built through its children list, whose parent_id and locales fields
 * carry Gson serialized names. getTranslation picks a display name from the translations map by
 * language.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;
import com.tortedex.beqbe.utils.MediaTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Category implements Serializable {
    public static final Category EMPTY = new Category();

    public int id = -1;
    public String name = "";
    public HashMap<String, String> translations = new HashMap<>();
    public boolean selected = false;
    public List<Category> children = new ArrayList<>();
    @SerializedName("parent_id")
    public Integer parentId = -1;
    @SerializedName("locales")
    public String locales = "";

    public String getTranslation() {
        // A non-empty MediaTypes.contentLanguage overrides the device language.
        String lang = MediaTypes.contentLanguage.isEmpty() ? Locale.getDefault().getLanguage(): MediaTypes.contentLanguage;
        // With contentLanguage empty, a device language of "fr" and translations holding only "es"
        // mapped to "Comida", there is no "fr" entry, so the "es" value "Comida" is returned. If
        // there is no "es" entry either, the result is null.
        String translation = translations.get(lang);
        return translation == null ? translations.get("es") : translation;
    }
}
