/*
 * Keeps the user agent string under key userAgent in the private shared preferences file ralnevio.
 * save writes it in the background with apply, get returns null until something has saved one, and
 * SdkUtils.connect sends it with every request.
 */
package com.ralnevio.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserAgentStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ralnevio", Context.MODE_PRIVATE);
    }

    public static void save(Context context, String userAgent) {
        prefs(context).edit().putString("userAgent", userAgent).apply();
    }

    public static String get(Context context) {
        return prefs(context).getString("userAgent", null);
    }
}
