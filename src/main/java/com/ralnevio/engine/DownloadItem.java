/*
 * What a finished download hands to the ad's handler: the url the file finally came from, after
 * redirects, and the ad's info.
 */
package com.ralnevio.engine;

public class DownloadItem {
    private final String url;
    private final String adInfo;

    public DownloadItem(String url, String adInfo) {
        this.url = url;
        this.adInfo = adInfo;
    }

    public String getUrl() {
        return this.url;
    }

    public String getAdInfo() {
        return this.adInfo;
    }
}
