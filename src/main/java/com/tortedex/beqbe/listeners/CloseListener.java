/*
 * One no-argument method, so a lambda can implement it.
 */
package com.tortedex.beqbe.listeners;

/**
 * Single callback that asks the receiver to close the screen.
 */
public interface CloseListener {
    void onCloseRequested();
}
