package com.tortedex.beqbe.listeners;

/**
 * Reports each move to a new top and left, and a touch that stayed a tap.
 */
public interface ItemMoveListener {
    void onItemMoved(int top, int left);
    void onTapped();
}
