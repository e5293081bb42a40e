/*
 * Holds the application context for code that is given none, such as SdkUtils.getDownloadDir;
 * getContext returns null until init has run.
 */
package com.ralnevio.util;

import android.content.Context;

public final class ContextHelper {
    private static Context appContext = null;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }
}
