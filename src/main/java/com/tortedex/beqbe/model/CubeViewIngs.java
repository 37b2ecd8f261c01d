/*
 * Ingredients being edited, kept as an ordered list with no added behaviour.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class CubeViewIngs extends ArrayList<CubeViewIng> {
}
