/*
 * contains, indexOf and remove on this list match boxes by id and name.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class BoxesNew extends ArrayList<BoxNew> {
}
