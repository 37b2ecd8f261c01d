package com.tortedex.beqbe.utils;

import com.bumptech.glide.o.i;

import java.util.concurrent.atomic.AtomicInteger;

public final class ReferenceCounter {
    private final AtomicInteger count = new AtomicInteger(0);
    private volatile b.p.a.a_2 zeroListener;

    public ReferenceCounter(String name) {
        i.d(name);
    }

    public void release() {
        // The listener fires on every transition to exactly zero. A release below zero throws
        // after the decrement, so the count stays negative.
        int count = this.count.decrementAndGet();

        if (count == 0) {
            if (this.zeroListener != null) this.zeroListener.a();
        }

        if (count < 0) {
            throw new IllegalArgumentException("Counter has been corrupted!");
        }
    }

    public void acquire() {
        this.count.getAndIncrement();
    }
}
