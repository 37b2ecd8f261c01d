/*
 * Counts outstanding acquisitions in an AtomicInteger. acquire increments it and release
 * decrements it, and landing on zero notifies an Espresso idling callback when one is set. A
 * release that takes the count below zero throws IllegalArgumentException, and the count stays
 * negative.
 */
package com.tortedex.beqbe.utils;

import com.bumptech.glide.util.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public final class ReferenceCounter {
    private final AtomicInteger count = new AtomicInteger(0);
    private volatile androidx.test.espresso.IdlingResource.ResourceCallback zeroListener;

    public ReferenceCounter(String name) {
        // Rejects a null or empty name.
        Preconditions.checkNotEmpty(name);
    }

    public void release() {
        int count = this.count.decrementAndGet();

        if (count == 0) {
            // Only the release that lands exactly on zero fires the callback.
            if (this.zeroListener != null) this.zeroListener.onTransitionToIdle();
        }

        if (count < 0) {
            throw new IllegalArgumentException("Counter has been corrupted!");
        }
    }

    public void acquire() {
        this.count.getAndIncrement();
    }
}
