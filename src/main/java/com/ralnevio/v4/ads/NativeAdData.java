package com.ralnevio.v4.ads;

import android.view.View;

// what an app reads of a native ad, and does with it
public interface NativeAdData {
    String getTitle();

    String getDesc();

    String getIconUrl();

    String getLogoUrl();

    String getImageUrl(int imageIndex);

    boolean isDownloadAd();

    void reportExposure(View view);

    int performClick(View view);
}
