/*
 * Moves an ad's work onto the main looper, whatever thread it starts on. CLICK carries url and
 * adInfo in a Bundle and starts a download; DOWNLOADED carries the DownloadItem that AdEngine puts
 * in obj and installs it; REFRESH loads a new ad only when arg1 is 1, as JsBridge sends it. Each
 * handler serves the one ad it was built with.
 */
package com.ralnevio.v4.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralnevio.engine.DownloadItem;

// the message handling class of this package: one an ad, on the main looper
public class AdHandler extends Handler {
    public static final int CLICK = 10011;
    public static final int DOWNLOADED = 10012;
    public static final int REFRESH = 10013;
    private final AdBase ad;

    AdHandler(AdBase ad) {
        super(Looper.getMainLooper());
        this.ad = ad;
    }

    // a click on a download, as NativeAd sends it
    public static void sendClick(Handler handler, String url, String adInfo) {
        Message msg = handler.obtainMessage(CLICK);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("adInfo", adInfo);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CLICK:
                this.ad.downloadApk(msg.getData().getString("url"), msg.getData().getString("adInfo"));
                break;
            case DOWNLOADED:
                // The cast holds because AdEngine.download only sends DOWNLOADED with a
                // DownloadItem.
                this.ad.installApk((DownloadItem) msg.obj);
                break;
            case REFRESH:
                this.ad.refreshAdView(msg.arg1 == 1);
                break;
            default:
                break;
        }
    }
}
