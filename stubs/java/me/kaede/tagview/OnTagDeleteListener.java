package me.kaede.tagview;

/**
 * Stand-in for TagView's delete listener (kaedea/android-tagview, not served).
 */
public interface OnTagDeleteListener {
    void onTagDeleted(int position, Tag tag);
}
