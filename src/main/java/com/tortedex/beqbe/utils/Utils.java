/*
 * Holds one static helper that gives the registration locale by deferring to MediaUtils.
 */
package com.tortedex.beqbe.utils;

import android.content.Context;

public class Utils {
    /**
     * The locale a new account is registered with: the app's language for this device (es, fr,
     * en or ca).
     */
    public static String getLocale(Context context) {
        return MediaUtils.getSupportedLanguage(context);
    }
}
