package com.ralnevio.v4.trace;

import android.content.Context;
import android.os.Handler;

import com.ralnevio.util.PBLog;
import com.ralnevio.util.SdkUtils;
import com.ralnevio.v4.ads.AdHandler;

import java.io.IOException;

public final class ClickTracer {

    // requests the trace url in the background, then hands the click on to the handler
    public static void trace(Context context, String adInfo, String clickUrl, String traceUrl, Handler handler) {
        new Thread(() -> {
            try {
                SdkUtils.connect(context, traceUrl).getResponseCode();
            } catch (IOException e) {
                PBLog.e("trace of " + traceUrl + " failed: " + e);
            }
            AdHandler.sendClick(handler, clickUrl, adInfo);
        }, "trace").start();
    }
}
