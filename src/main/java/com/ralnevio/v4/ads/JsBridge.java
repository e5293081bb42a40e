package com.ralnevio.v4.ads;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevio.util.SdkUtils;

/**
 * Ties an ad to the WebView that shows its content, and routes the links of its page: ?apps=a,b&callback=f asks
 * which of the apps are installed, downloaded or downloading; ?remove=pkg removes the downloaded APK of pkg;
 * ?refresh=1 loads a new ad; a link to an .apk downloads it; any other link is a click that opens the ad.
 */
public class JsBridge extends WebViewClient {
    private final AdBase ad;
    private final WebView webView;

    JsBridge(AdBase ad, WebView webView) {
        this.ad = ad;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(this);
    }

    void show(String content) {
        this.webView.loadDataWithBaseURL(SdkUtils.SERVICE_URL, content, "text/html", "utf-8", null);
    }

    public void loadJavascript(String script) {
        this.webView.loadUrl(script);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (uri.getQueryParameter("apps") != null) {
            this.ad.reportInstalledApps(url);
        } else if (uri.getQueryParameter("remove") != null) {
            this.ad.removeMatchingApk(uri.getQueryParameter("remove"));
        } else if (uri.getQueryParameter("refresh") != null) {
            this.ad.handler.obtainMessage(AdHandler.REFRESH, 1, 0).sendToTarget();
        } else if (String.valueOf(uri.getPath()).endsWith(".apk")) {
            AdHandler.sendClick(this.ad.handler, url, this.ad.adData);
        } else {
            this.ad.handleClick(url, this.ad.adData);
            this.ad.openAd(url, this.ad.adData);
        }
        return true;
    }
}
