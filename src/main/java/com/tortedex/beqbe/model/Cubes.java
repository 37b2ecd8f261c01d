/*
 * An ArrayList of Cube whose contains and remove match cubes by id alone.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Cubes extends ArrayList<Cube> {
}
