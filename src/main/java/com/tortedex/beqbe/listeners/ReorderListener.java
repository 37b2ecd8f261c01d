/*
 * Its single method lets a lambda implement the listener.
 */
package com.tortedex.beqbe.listeners;

/**
 * Told of each drag step in a reorderable list; returns whether the move was taken.
 */
public interface ReorderListener {
    boolean onItemMove(int fromPosition, int toPosition);
}
