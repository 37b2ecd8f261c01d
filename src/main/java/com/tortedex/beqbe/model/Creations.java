/*
 * A concrete list class for Creation, adding no behaviour.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Creations extends ArrayList<Creation> {
}
