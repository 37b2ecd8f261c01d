/*
 * A concrete list type for Contact, with no added behaviour.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Contacts extends ArrayList<Contact> {
}
