/*
 * Keeps an address-book list of names and email addresses as JSON in contacts.json in the app's
 * files directory, behind one shared instance. On first creation it loads that file if present;
 * otherwise it fills the file by importing every email address from the device's contacts
 * provider. getContacts serves the cached list and reloads from disk when that list is null or
 * empty, and saveContacts rewrites the file and replaces the cache.
 */
package com.tortedex.beqbe.controllers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Contact;
import com.tortedex.beqbe.model.Contacts;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ContactStore {
  private static ContactStore instance;

  private File file;
  private Contacts contacts;

  private ContactStore(Context context) {
    if (file == null) {
      file = new File(context.getFilesDir(), "contacts.json");
    }
    if (file.exists()) {
      contacts = getContacts();
    } else {
      // If the query yields no cursor, nothing is saved, so the file stays absent and getContacts
      // later returns null.
      importFromDevice(context.getContentResolver());
    }
  }

  private Contacts loadContacts() {
    Contacts data = new Contacts();
    FileReader fr = null;
    try {
      fr = new FileReader(file);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // A missing file gives null, while a parse failure returns the existing cache instead.
      return null;
    }
    JsonReader reader = new JsonReader(fr);
    reader.setLenient(true);
    boolean errorParsing = false;
    try {
      Gson gson = new Gson();
      data = gson.fromJson(reader, Contacts.class);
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
    return errorParsing? contacts : data;
  }

  public static ContactStore getInstance(Context context) {
    if (instance == null) {
      instance = new ContactStore(context);
    }
    return instance;
  }

  public Contacts getContacts() {
    if (contacts == null || contacts.isEmpty()) {
      contacts = loadContacts();
    }
    return contacts;
  }

  /**
   * Builds a fresh list and replaces the stored file with it, discarding any contacts saved
   * before.
   */
  public void importFromDevice(ContentResolver resolver) {
    Contacts contacts = new Contacts();
    Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
    if (cursor == null) return;

    // all the contact ids in list
    if (cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String [] selectionArgs = new String[] { id };

        String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        // Runs one query per contact, selecting that contact's email rows by CONTACT_ID.
        Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null, selection,selectionArgs ,null);
        if (emails == null)
          continue;

        // iterate through each email of the contact
        while (emails.moveToNext()) {
          // Each email row becomes its own entry. A contact with two addresses yields two entries
          // with the same name, and a contact with none yields nothing.
          Contact contact = new Contact();
          String name = emails.getString(emails.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
          String emailId = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
          if (emailId != null) {
            contact.name = name;
            contact.email = emailId;
            contacts.add(contact);
          }
        }
        emails.close();
      }
    }

    cursor.close();
    saveContacts(contacts);
  }

  public ArrayList<String> getEmails() {
    ArrayList<Contact> contactList = getContacts();
    ArrayList<String> emails = new ArrayList<>();
    // Returns an empty list, never null, when no contacts are stored.
    if (contactList == null) return emails;
    for (Contact c : contactList) {
      if (!TextUtils.isEmpty(c.email)) {
        emails.add(c.email);
      }
    }
    return emails;
  }

  public void saveContacts(Contacts contacts) {
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    MediaUtils.saveJson(file, contacts);
    this.contacts = contacts;
  }
}
