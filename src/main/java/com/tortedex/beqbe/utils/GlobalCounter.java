/*
 * Exposes one shared ReferenceCounter, named GLOBAL, through static acquire and release calls.
 */
package com.tortedex.beqbe.utils;

public class GlobalCounter {
    private static ReferenceCounter counter = new ReferenceCounter("GLOBAL");

    public static void release() {
        counter.release();
    }

    public static void acquire() {
        counter.acquire();
    }

}
