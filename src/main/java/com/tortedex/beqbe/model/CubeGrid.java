/*
 * All fields are public; a new instance has id -1 and month "", while the other strings start
 * null.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/** A cube as the grids and the agenda show it. id -1 stands for no cube. */
public class CubeGrid implements Serializable {
    public int id = -1;
    public String name;
    public String thumbnail;
    public int privacyLevel;
    /** Agenda entries only; "" for the others. */
    public String month = "";
    public String hour;
    public String dayOfMonth;
    public String monthNumber;
    public String year;
}
