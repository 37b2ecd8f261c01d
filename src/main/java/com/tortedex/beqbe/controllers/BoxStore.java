/*
 * Keeps box data as JSON in boxes.json in the app's files directory, behind one shared instance.
 * getBoxes serves the cached list and reloads it from disk when that list is null or empty, while
 * saveBoxes skips equal duplicates, rewrites the file and caches what it wrote.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BoxStore {
  private static BoxStore instance;

  private File file;
  private BoxesNew boxes;

  private BoxStore(Context context) {
    if (file == null) {
      file = new File(context.getFilesDir(), "boxes.json");
    }
    if (file.exists()) boxes = loadBoxes();
  }

  private BoxesNew loadBoxes() {
    BoxesNew data = new BoxesNew();
    FileReader fr = null;
    try {
      fr = new FileReader(file);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // Unlike the alert and friend stores, a missing file or a syntax error yields an empty list
      // here rather than null or the stale cache.
      return data;
    }
    JsonReader reader = new JsonReader(fr);
    reader.setLenient(true);
    try {
      Gson gson = new Gson();
      data = gson.fromJson(reader, BoxesNew.class);
    } catch (JsonSyntaxException e) {
      e.printStackTrace();
      data = new BoxesNew();
    } finally {
      try {
        fr.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return data;
  }

  public static BoxStore getInstance(Context context) {
    if (instance == null) {
      instance = new BoxStore(context);
    }
    return instance;
  }

  public BoxesNew getBoxes() {
    // Because an empty list counts as missing, saving an empty list makes each later call read the
    // file again.
    if (boxes == null || boxes.isEmpty())
      boxes = loadBoxes();
    return boxes;
  }

  /**
   * Another list equal to the cached one is not written again. This depends on BoxesNew.equals.
   * The cached list itself, changed in place, is written.
   */
  public void saveBoxes(BoxesNew boxes) {
    if (this.boxes != null && this.boxes != boxes && this.boxes.equals(boxes))
      return;
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    MediaUtils.saveJson(file, boxes);
    this.boxes = boxes;
  }
}
