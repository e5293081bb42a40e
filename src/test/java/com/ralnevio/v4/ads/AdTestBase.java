/*
 * The host for the ad tests: each test gets a fresh Activity whose content is an empty
 * FrameLayout, a started AdService, mounted external storage and package data with a version name
 * and a publisher id meta-data. Tests drive ads from the test thread and call waitFor, which runs
 * the main looper so that posted results and handler messages are delivered. Failures and clicks
 * the ads report are recorded for assertions.
 */
package com.ralnevio.v4.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import adservice.AdService;
import com.ralnevio.ads.AdRequest;
import com.ralnevio.ads.listener.AdListener;
import com.ralnevio.exception.PBException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part: an Activity with a container, the app's manifest data, network and storage, the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase implements AdListener {
    /**
     * Equal to SdkUtils.SERVICE_URL, so urls the ad service received can be matched by this
     * prefix.
     */
    static final String SERVICE = "http://service.example/core/";
    /**
     * Error codes in the order onFailedToReceiveAd got them, e.g. 2004 after a timeout.
     */
    final List<Integer> failures = new ArrayList<>();
    int clicks = 0;
    Activity activity;
    FrameLayout container;

    @Before
    public void setUpHost() throws Exception {
        AdService.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Edits the package manager's own record of this app, so the SDK's lookups of this package
        // see these values.
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        app.versionName = "2.5";
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("chance_publisherid", "pub-42");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onFailedToReceiveAd(PBException error) {
        failures.add(error.getErrorCode());
    }

    @Override
    public void onClickAd() {
        clicks++;
    }

    BannerAd shownBanner(String placeId) {
        BannerAd banner = new BannerAd(null, activity, placeId, container);
        banner.setAdListener(this);
        banner.loadAd(new AdRequest());
        // adData is set by BannerAd.onResponse on the main thread, so a non-null value means the
        // response arrived and the content was shown.
        waitFor(() -> banner.adData != null);
        return banner;
    }

    WebView webView(AdBase ad) {
        // Child 0 is the WebView BannerAd adds to the container on its first content, so this
        // needs an ad that has shown something.
        return (WebView) ad.container.getChildAt(0);
    }

    boolean tap(AdBase ad, String url) {
        // Calls the ad's WebViewClient as a link tap would, and returns its answer, which JsBridge
        // always gives as true.
        return shadowOf(webView(ad)).getWebViewClient().shouldOverrideUrlLoading(webView(ad), url);
    }

    /** The url shown full screen, if any. */
    static String fullScreenUrl() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // AdPresenter puts its WebView in as the dialog's content view, so it is child 0 of the
        // content frame.
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, for at most about five seconds. */
    static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 10 ms each give the limit; every round idles the main looper so tasks
        // posted by background threads can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
