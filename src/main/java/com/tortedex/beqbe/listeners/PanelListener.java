package com.tortedex.beqbe.listeners;

/**
 * Reports when the panel is dismissed and each change to its text.
 */
public interface PanelListener {
    void onPanelDismissed();
    void onPanelTextChanged(CharSequence t);
}
