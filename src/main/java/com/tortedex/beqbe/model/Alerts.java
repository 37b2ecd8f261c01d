/*
 * A concrete ArrayList of Alert, so its element type survives erasure in the superclass.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Alerts extends ArrayList<Alert> {
}
