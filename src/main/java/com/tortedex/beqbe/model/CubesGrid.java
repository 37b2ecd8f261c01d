/*
 * A concrete ArrayList of CubeGrid; CubeGrid has no equals, so lookups match by identity.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class CubesGrid extends ArrayList<CubeGrid> {
}
