package com.ralnevio.util;

import android.content.Context;
import android.net.Uri;

import com.ralnevio.engine.AdEngine;
import com.ralnevio.v4.ads.InteractiveAd;

import java.util.List;

/**
 * One a process: sends the SDK's reports to the ad service, each through its list of the engine.
 */
public class EventTracker {
    private static EventTracker instance = null;
    private static int users = 0;
    private final Context context;
    private String appInfo = "";

    private EventTracker(Context context) {
        this.context = context;
    }

    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context.getApplicationContext());
        }
        users++;
        return instance;
    }

    // sent with every report
    public void setAppInfo(String publisherId, String appVersion) {
        this.appInfo = "&pid=" + publisherId + "&appv=" + appVersion;
    }

    public void reportEvent(int adType, int event, String info, String listName, String placeId) {
        this.send("event?evt=" + event + "&adtype=" + adType + "&placeid=" + placeId + "&" + info, listName);
    }

    public void reportStatus(String info, int status, String placeId) {
        this.send("status?status=" + status + "&placeid=" + placeId + "&" + info, "StatusList");
    }

    public void reportClick(long duration, String url, String adInfo, String placeId) {
        this.send("click?dur=" + duration + "&placeid=" + placeId + "&url=" + Uri.encode(url) + "&" + adInfo, "ClickList");
    }

    public void reportInteractionClick(InteractiveAd ad, String url, String duration) {
        this.send("interaction?dur=" + duration + "&placeid=" + ad.getPlaceId() + "&adtype=" + ad.getAdType()
                + "&url=" + Uri.encode(url), "ClickList");
    }

    public void reportImpression(int adType, String adInfo, String placeId, boolean fullScreen) {
        this.send("impression?adtype=" + adType + "&placeid=" + placeId + "&fullscreen=" + (fullScreen ? 1 : 0)
                + "&" + adInfo, "ImpressionList");
    }

    // the third-party urls that watch an impression or a click
    public void sendMonitorUrls(List<String> urls) {
        for (String url : urls) {
            AdEngine.report(this.context, url, "MonitorList");
        }
    }

    // an ad that is destroyed gives back its use; the last one gives back the instance, whose reports still go
    public static synchronized void release() {
        if (users > 0 && --users == 0) {
            instance = null;
        }
    }

    private void send(String report, String listName) {
        AdEngine.report(this.context, SdkUtils.SERVICE_URL + report + this.appInfo, listName);
    }
}
