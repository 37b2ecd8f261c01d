/*
 * Package-private with a private constructor, so it is called statically from inside this package
 * only.
 */
package com.tortedex.beqbe.model;

import java.util.Date;

/** Date order for the model's compareTo methods: a missing date comes before any date. */
final class DateOrder {
    private DateOrder() {
    }

    static int compare(Date a, Date b) {
        if (a == null || b == null) {
            // compare(null, d) is -1, compare(d, null) is 1, and two nulls give 0.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }
}
