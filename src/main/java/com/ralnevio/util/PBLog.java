/*
 * A thin wrapper over android.util.Log: d logs at debug level under the caller's tag, e at error
 * level under the fixed tag PBLog.
 */
package com.ralnevio.util;

import android.util.Log;

public final class PBLog {
    private static final String logTag = "PBLog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(logTag, msg);
    }
}
