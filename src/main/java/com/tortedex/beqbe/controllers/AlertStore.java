/*
 * Keeps the alert list as JSON in alerts.json in the app's files directory, behind one shared
 * instance. getAlerts serves the cached list and reloads it from disk whenever that list is null
 * or empty. saveAlerts rewrites the file and then replaces the cache, and addAlert and updateAlert
 * both read through getAlerts before saving.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class AlertStore {
  private static AlertStore instance;

  private File file;
  private Alerts alerts;

  private AlertStore(Context context) {
    if (file == null) {
      file = new File(context.getFilesDir(), "alerts.json");
    }
    if (file.exists()) {
      alerts = getAlerts();
    }
  }

  /**
   * The context is used only by the first call; later calls return the existing instance and
   * ignore the context they pass.
   */
  public static AlertStore getInstance(Context context) {
    if (instance == null) {
      instance = new AlertStore(context);
    }
    return instance;
  }

  public void addAlert(Alert alert) {
    Alerts alerts = getAlerts();
    if (alerts == null) alerts = new Alerts();
    // Index 0 puts the newest alert first. When getAlerts returns a list, that list is the cache
    // itself, so it is changed in place before it is written.
    alerts.add(0, alert);
    saveAlerts(alerts);
  }

  public Alerts getAlerts() {
    if (alerts == null || alerts.isEmpty())
      alerts = loadAlerts();
    return alerts;
  }

  public Alerts loadAlerts() {
    Alerts data = new Alerts();
    FileReader fr = null;
    try {
      fr = new FileReader(file);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // A missing file gives null, while a parse failure below returns the previously cached list,
      // which may itself be null.
      return null;
    }
    JsonReader reader = new JsonReader(fr);
    reader.setLenient(true);
    boolean errorParsing = false;
    try {
      Gson gson = new Gson();
      data = gson.fromJson(reader, Alerts.class);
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
    return errorParsing? alerts : data;
  }

  public int getUnreadCount() {
    Alerts alts = getAlerts();
    if (alts == null) return 0;
    int unreadNum = 0;
    for (Alert a : alts) {
      if (a.unread) unreadNum++;
    }
    return unreadNum;
  }

  public void saveAlerts(Alerts alerts) {
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    MediaUtils.saveJson(file, alerts);
    this.alerts = alerts;
  }

  public void updateAlert(Alert alert) {
    Alerts alerts = getAlerts();
    Alerts updated = new Alerts();
    if (alerts == null) alerts = new Alerts();

    // An empty list is never saved, so updating an alert that is not stored yet does nothing;
    // every entry whose id matches is replaced.
    if (!alerts.isEmpty()) {
      for (Alert a : alerts) {
        if (a.id == alert.id) {
          updated.add(alert);
        } else updated.add(a);
      }
      saveAlerts(updated);
    }
  }
}
