/*
 * Names the list of Category as its own class, which keeps the element type readable through
 * reflection.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Categories extends ArrayList<Category> {
}
