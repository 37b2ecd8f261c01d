package me.kaede.tagview;

/**
 * Stand-in for TagView's Tag (kaedea/android-tagview, not served): one tag's text and looks.
 */
public class Tag {
    public String text;
    public boolean isDeletable;
    public int tagTextColor = 0xffffffff;
    public int layoutColor = 0xff1faee5;
    public float radius = 5f;
    public float tagTextSize = 14f;

    public Tag(String text) {
        this.text = text;
    }
}
