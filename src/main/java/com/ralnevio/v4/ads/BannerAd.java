/*
 * A banner ad built on AdBase. The first content it gets creates a WebView in the container with a
 * JsBridge; later ads are shown in that same view. Each shown ad bumps the counter, restarts the
 * timer and reports an impression with the ad's info, while a failed load reports its error code
 * as a status.
 */
package com.ralnevio.v4.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevio.ads.AdConfig;
import com.ralnevio.ads.AdRequest;
import com.ralnevio.exception.PBException;
import com.ralnevio.response.ResponseData;

// the type 1 ad: shows its content in a WebView in its container
public class BannerAd extends AdBase {

    public BannerAd(AdConfig adConfig, Context context, String placeId, ViewGroup container) {
        super(adConfig, context, placeId, container);
    }

    @Override
    public int getAdType() {
        return 1;
    }

    @Override
    protected void onSetup() {
        // The WebView is created on the first ad and kept for every later one, so the container
        // holds one view per banner.
        WebView webView = new WebView(this.getContext());
        this.jsBridge = new JsBridge(this, webView);
        this.container.addView(webView);
    }

    @Override
    protected void onResponse(ResponseData response) {
        // adData must be set before onAdContent, because the impression report sends it.
        this.adData = response.getAdInfo();
        this.onAdContent(response.getContent());
    }

    @Override
    protected void onAdContent(String content) {
        if (this.jsBridge == null) {
            this.onSetup();
        }
        this.jsBridge.show(content);
        // Counted only after the content is handed to the WebView, and startTime marks when this
        // ad began showing.
        this.counter++;
        this.startTime = System.currentTimeMillis();
        this.tracker.reportImpression(this.getAdType(), this.adData, this.placeId, this.isFullScreen());
    }

    @Override
    protected void onFailed(PBException exception) {
        this.tracker.reportStatus("adtype=" + this.getAdType(), exception.getErrorCode(), this.placeId);
    }

    @Override
    public void prepareAd() {
        // A load already under way is not started again; otherwise the last request is reused, or
        // a default one if none was made.
        if (!this.loading) {
            this.loadAd(this.request == null ? new AdRequest() : this.request);
        }
    }

    // overrides the type check of AdBase for every banner, so it keeps that check
    @Override
    void refreshAdView(boolean refresh) {
        if (refresh && this.getAdType() == 1) {
            this.prepareAd();
        }
    }
}
