/*
 * The two strings an ad service answer carries, read from its JSON keys adinfo and content;
 * BannerAd keeps adInfo and appends it to its impression report.
 */
package com.ralnevio.response;

public class ResponseData {
    private final String adInfo;
    private final String content;

    public ResponseData(String adInfo, String content) {
        this.adInfo = adInfo;
        this.content = content;
    }

    public String getAdInfo() {
        return this.adInfo;
    }

    // the ad's HTML
    public String getContent() {
        return this.content;
    }
}
