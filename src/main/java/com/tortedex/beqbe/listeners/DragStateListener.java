package com.tortedex.beqbe.listeners;

/**
 * A drag starts, then either ends or is cancelled.
 */
public interface DragStateListener {
    void onDragStart();
    void onDragEnd();
    void onDragCancel();
}
