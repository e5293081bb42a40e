package com.ralnevio.v4.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.ralnevio.ads.AdConfig;

// the type 40 ad: shows like a banner; its clicks are reported as interactions
public class InteractiveAd extends BannerAd {

    public InteractiveAd(AdConfig adConfig, Context context, String placeId, ViewGroup container) {
        super(adConfig, context, placeId, container);
    }

    @Override
    public int getAdType() {
        return 40;
    }
}
