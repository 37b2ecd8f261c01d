package com.tortedex.beqbe.listeners;

/**
 * Single callback that asks the receiver to refresh.
 */
public interface RefreshListener {
    void onRefreshRequested();
}
