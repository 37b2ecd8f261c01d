/*
 * qubes starts empty, not null, for a box created in code.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Box implements Serializable {
    public int id;
    public String name;
    public List<Cube> qubes = new ArrayList<>();
}
