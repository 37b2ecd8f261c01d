/*
 * Two methods, so implementers must supply both; a lambda cannot implement it.
 */
package com.tortedex.beqbe.listeners;

/**
 * Reports each change of the countdown's remaining-time text, and when the countdown ends.
 */
public interface CountdownListener {
    void onCountdownFinished();
    void onCountdownTextChanged(CharSequence t);
}
