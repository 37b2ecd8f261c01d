/*
 * One gallery: its id and its files as Asset values, starting as an empty list.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Gallery implements Serializable {
    public int id;
    public List<Asset> file_names = new ArrayList<>();
}
