package com.ralnevio.v4.tracker;

import android.content.Context;

import com.ralnevio.engine.AdEngine;
import com.ralnevio.util.SdkUtils;

public final class TrackerSetup {
    private static boolean started = false;

    // once a process: tells the ad service that the SDK started for this publisher
    public static synchronized void init(Context context, String publisherId) {
        if (!started) {
            started = true;
            AdEngine.report(context, SdkUtils.SERVICE_URL + "start?pid=" + publisherId, "StartList");
        }
    }
}
