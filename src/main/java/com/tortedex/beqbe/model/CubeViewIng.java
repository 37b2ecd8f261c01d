/*
 * Type starts at 0, which is none of the four kinds, until it is set; the strings start null.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/** An ingredient while it is edited: type 1 photo, 2 video, 3 audio, 4 text. */
public class CubeViewIng implements Serializable {
    public int type;
    public String filePath;
    public String videoPath;
    public String title;
    public String content;
    public String thumbnail;
}
