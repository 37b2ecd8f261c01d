/*
 * RecyclerTouchListener calls it; because it has a single method, a lambda can implement it.
 */
package com.tortedex.beqbe.listeners;

/**
 * Receives the adapter position of a tapped list row.
 */
public interface ItemClickCallback {
    void onItemClick(int position);
}
