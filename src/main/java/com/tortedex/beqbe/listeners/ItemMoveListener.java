package com.tortedex.beqbe.listeners;

/**
 * Reports each from/to move, then onMoveFinished once moving stops.
 */
public interface ItemMoveListener {
    void onItemMoved(int from, int to);
    void onMoveFinished();
}
