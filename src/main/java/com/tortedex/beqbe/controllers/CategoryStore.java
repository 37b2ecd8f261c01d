/*
 * Reads and writes the category tree as JSON in categories.json in the app's files directory.
 * Nothing is cached in memory, so every getCategory call parses the whole file again before
 * searching it by id.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CategoryStore {
  private static CategoryStore instance;

  private final File file;

  private CategoryStore(Context context) {
    file = new File(context.getFilesDir(), "categories.json");
  }

  public static CategoryStore getInstance(Context context) {
    if (instance == null) {
      instance = new CategoryStore(context);
    }
    return instance;
  }

  /**
   * Depth-first search that returns Category.EMPTY when nothing matches, and every children list
   * must be non-null. Example: for id 7 stored as a grandchild, the top node and its child both
   * miss, and the recursive call on that child's children returns node 7.
   */
  public Category findCategory(List<Category> categories, int id) {
    for (Category c : categories) {
      if (c.id == id)
        return c;
      for (Category c2 : c.children) {
        if (c2.id == id) {
          return c2;
        }
        Category c3 = findCategory(c2.children, id);
        if (!c3.equals(Category.EMPTY)) return c3;
      }
    }
    return Category.EMPTY;
  }

  public Categories loadCategories() {
    Categories data = new Categories();
    FileReader fr = null;
    try {
      fr = new FileReader(file);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return data;
    }
    JsonReader reader = new JsonReader(fr);
    try {
      Gson gson = new Gson();
      data = gson.fromJson(reader, Categories.class);
    } catch (JsonParseException e) {
      // On a parse error data keeps the empty list created first, matching the missing-file case.
      // Closing the JsonReader also closes the FileReader.
      e.printStackTrace();
    }
    try {
      reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return data;
  }

  public Category getCategory(int category_id) {
    Categories categories = loadCategories();
    return findCategory(categories, category_id);
  }

  public void saveCategories(Categories categories) {
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    MediaUtils.saveJson(file, categories);
  }
}
