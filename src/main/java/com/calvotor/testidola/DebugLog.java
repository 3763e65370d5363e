/*
 * Thin wrappers over Android's debug-level Log.d, with and without a throwable.
 */
package com.calvotor.testidola;

import android.util.Log;

public class DebugLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }
}
