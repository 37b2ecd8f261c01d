/*
 * Keeps the friends list as JSON in beqbe_friends.json in the app's files directory, behind one
 * shared instance. getFriends serves the cached list and reloads it from disk when that list is
 * null or empty. getFriend searches that list, and saveFriends rewrites the file and replaces the
 * cache.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FriendStore {
  private static FriendStore instance;

  private File file;
  private Friends friends;

  private FriendStore(Context context) {
    if (file == null) {
      file = new File(context.getFilesDir(), "beqbe_friends.json");
    }
    if (file.exists()) friends = loadFriends();
  }

  private Friends loadFriends() {
    Friends data = new Friends();
    FileReader fr = null;
    try {
      fr = new FileReader(file);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // A missing file gives null, while a parse error below returns the cached list, which is
      // still null while the constructor runs.
      return null;
    }
    JsonReader reader = new JsonReader(fr);
    reader.setLenient(true);
    boolean errorParsing = false;
    try {
      Gson gson = new Gson();
      data = gson.fromJson(reader, Friends.class);
    } catch (JsonSyntaxException e) {
      errorParsing = true;
      e.printStackTrace();
    } finally {
      try {
        fr.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        reader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (errorParsing)
      return friends;
    else return data;
  }

  public static FriendStore getInstance(Context context) {
    if (instance == null) {
      instance = new FriendStore(context);
    }
    return instance;
  }

  /**
   * Linear search that returns the first friend with this user id, or null when none matches or
   * nothing is stored.
   */
  public Friend getFriend(int friend_user_id) {
    Friends friends = getFriends();
    if (friends == null) return null;
    for (Friend f : friends) {
      if (f.user_id == friend_user_id)
        return f;
    }
    return null;
  }

  public Friends getFriends() {
    // An empty list counts as missing, so an empty stored list is read from disk again on every
    // call.
    if (friends == null || friends.isEmpty())
      friends = loadFriends();
    return friends;
  }

  public void saveFriends(Friends friends) {
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    MediaUtils.saveJson(file, friends);
    this.friends = friends;
  }
}
