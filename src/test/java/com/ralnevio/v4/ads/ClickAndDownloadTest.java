/*
 * Tests what happens when a banner page's links are tapped: a landing page is reported and opened
 * full screen, an APK link is downloaded into SdkUtils.getDownloadDir and handed to the installer,
 * and query links make the banner answer the page or delete files. AdService serves the APK from
 * its files directory and records the click, status and event reports. The completed toast from
 * DownloadMessages marks the end of a download. The installed-apps test keeps one download open
 * with AdService.hold, so one package is seen as still downloading.
 */
package com.ralnevio.v4.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import adservice.AdService;
import com.ralnevio.util.SdkUtils;
import com.ralnevio.v4.messages.DownloadMessages;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ClickAndDownloadTest extends AdTestBase {
    /**
     * AdService serves demo.apk from its files directory; the pkg parameter names the package the
     * later tests look for.
     */
    static final String APK = "http://service.example/files/demo.apk?pkg=com.ralnevio.demo";

    @Test
    public void aClickIsReportedAndOpensTheLandingPage() {
        BannerAd banner = shownBanner("place-3");
        assertTrue(tap(banner, "http://service.example/landing?adid=1"));
        assertEquals(1, clicks);
        waitFor(() -> AdService.received(SERVICE + "status?status=2301").size() == 1);
        String click = AdService.received(SERVICE + "click?").get(0);
        // The click report carries dur, the place id, the landing URL percent-encoded and the
        // banner's adData.
        assertTrue(click, click.contains("dur=") && click.contains("placeid=place-3")
                && click.contains("url=http%3A%2F%2Fservice.example%2Flanding") && click.contains(banner.adData));
        assertEquals("http://service.example/landing?adid=1", fullScreenUrl());
    }

    /**
     * Taps the APK link and waits for the completed toast; the file is expected as demo.apk, the
     * last segment of the URL path.
     */
    File download(BannerAd banner) {
        tap(banner, APK);
        File apk = new File(SdkUtils.getDownloadDir(), "demo.apk");
        waitFor(() -> DownloadMessages.completedText.equals(ShadowToast.getTextOfLatestToast()));
        return apk;
    }

    @Test
    public void aDownloadLandsAndStartsTheInstaller() {
        BannerAd banner = shownBanner("place-4");
        File apk = download(banner);
        // The next activity started is the installer, whose data is a file URI for the downloaded
        // APK.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        waitFor(() -> AdService.received(SERVICE + "event?evt=10&adtype=1&placeid=place-4").size() == 1);
        assertEquals(1, AdService.received(SERVICE + "status?status=2304").size());
    }

    @Test
    public void noStorageOrAMissingFileInstallsNothing() {
        BannerAd banner = shownBanner("place-5");
        // With storage removed, the tap brings status 2205 and the sdcardUnavailableText toast
        // instead of a download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(banner, APK);
        waitFor(() -> AdService.received(SERVICE + "status?status=2205").size() == 1);
        assertEquals(DownloadMessages.sdcardUnavailableText, ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AdService has no gone.apk, so it answers 404, and the fileMissingText toast follows.
        tap(banner, "http://service.example/files/gone.apk?pkg=com.gone");
        waitFor(() -> DownloadMessages.fileMissingText.equals(ShadowToast.getTextOfLatestToast()));
        // No demo.apk request is recorded, so the tap made while storage was removed never fetched
        // the file.
        assertTrue(AdService.received("http://service.example/files/demo.apk").isEmpty());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void thePageLearnsWhichAppsAreInstalledDownloadedOrDownloading() throws Exception {
        BannerAd banner = shownBanner("place-6");
        download(banner);
        // Holding every answer keeps the slow.apk download open, so com.slow counts as downloading
        // when the page asks.
        AdService.hold = new CountDownLatch(1);
        tap(banner, "http://service.example/files/slow.apk?pkg=com.slow");
        waitFor(() -> banner.engine.getDownloadingPackages().contains("com.slow"));
        String self = activity.getPackageName();
        // The page asks about four packages: this app, the downloaded demo, the one still
        // downloading, and one that is unknown. It names f as the callback.
        tap(banner, "http://service.example/page?apps=" + self + ",com.ralnevio.demo,com.slow,com.none&callback=f");
        AdService.hold.countDown();
        String script = shadowOf(webView(banner)).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:f('") && script.endsWith("')"));
        // Index 14 skips the 14 characters of "javascript:f('", and the last two drop "')",
        // leaving the URI-encoded JSON.
        JSONObject apps = new JSONObject(Uri.decode(script.substring(14, script.length() - 2)));
        assertEquals(self, apps.getString("installed"));
        assertEquals("com.ralnevio.demo", apps.getString("download"));
        assertEquals("com.slow", apps.getString("downing"));
        // Once the latch is released, the slow download finishes and leaves the downloading list;
        // the query is then made with a callback but no apps list.
        waitFor(() -> banner.engine.getDownloadingPackages().isEmpty());
        banner.reportInstalledApps("http://service.example/page?callback=f");
    }

    @Test
    public void thePageRemovesADownloadedApkAndKeepsTheOthers() throws Exception {
        BannerAd banner = shownBanner("place-6");
        File apk = download(banner);
        // A second APK in the same directory checks that remove deletes only the file for the
        // named package.
        File other = new File(apk.getParent(), "other.apk");
        Files.write(other.toPath(), new byte[] {1});
        tap(banner, "http://service.example/page?remove=com.ralnevio.demo");
        assertFalse(apk.exists());
        assertTrue(other.exists());
    }
}
