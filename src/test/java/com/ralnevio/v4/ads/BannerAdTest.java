/*
 * Robolectric tests that drive BannerAd and InteractiveAd against AdService and check what reaches
 * it: the ad, impression, interaction and counter requests it records, the page loaded into the
 * web view, and the codes collected in failures. Each test sets AdService's static status, adBody
 * or hold to shape the answers, then reads back the recorded URIs. waitFor polls for the reports,
 * because they arrive on other threads. The main looper's clock is moved by hand where a timeout
 * matters.
 */
package com.ralnevio.v4.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adservice.AdService;
import com.ralnevio.ads.AdRequest;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BannerAdTest extends AdTestBase {

    /**
     * The HTML last handed to the ad's web view through loadDataWithBaseURL, which is the content
     * part of the ad AdService answered.
     */
    String page(AdBase ad) {
        return shadowOf(webView(ad)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void loadsAndShowsABanner() {
        BannerAd banner = shownBanner("place-1");
        // AdService records each full request URI, so the query parameters of the first ad request
        // are matched as substrings.
        String request = AdService.received(SERVICE + "ad?").get(0);
        assertTrue(request, request.contains("adtype=1") && request.contains("placeid=place-1")
                && request.contains("pid=pub-42") && request.contains("appv=2.5"));
        // AdService.ad echoes adtype and placeid into the page heading, so this text proves the
        // page came from this very request.
        assertTrue(page(banner).contains("of type 1 for place-1"));
        assertEquals(1, banner.counter);
        // The impression is sent apart from the load, so it is polled for instead of asserted at
        // once.
        waitFor(() -> AdService.received(SERVICE + "impression?adtype=1&placeid=place-1").size() == 1);
    }

    @Test
    public void loadFailuresReachTheListenerAndALaterLoadWorks() {
        BannerAd banner = new BannerAd(null, activity, "place-2", container);
        banner.setAdListener(this);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With no active network the first load fails before sending anything; only two ad
        // requests are expected below for three failed loads.
        shadowOf(manager).setActiveNetworkInfo(null);
        banner.loadAd(new AdRequest());
        shadowOf(manager).setActiveNetworkInfo(connected);
        // Status 500 makes AdService answer every request with that code and the body "error 500".
        AdService.status = 500;
        banner.loadAd(new AdRequest());
        waitFor(() -> failures.size() == 2);
        AdService.status = 200;
        // The service answers 200, but the body is not ad JSON, so this load fails on the answer
        // itself.
        AdService.adBody = "not an ad";
        banner.loadAd(new AdRequest());
        waitFor(() -> failures.size() == 3);
        // Failure codes in call order: 2000 for the offline load, 2001 for the 500 answer, 2002
        // for the unusable body.
        assertEquals(Arrays.asList(2000, 2001, 2002), failures);
        assertEquals(2, AdService.received(SERVICE + "ad?").size());
        // Clearing adBody brings back generated ads, which shows the three failures left the
        // banner able to load.
        AdService.adBody = null;
        banner.loadAd(new AdRequest());
        waitFor(() -> banner.adData != null);
    }

    @Test
    public void aLoadUnderWaySendsNothingMoreAndTimesOut() {
        BannerAd banner = shownBanner("place-2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // While hold is set, every answer waits on the latch, so the next ad request is recorded
        // but stays unanswered.
        AdService.hold = new CountDownLatch(1);
        banner.loadAd(new AdRequest());
        waitFor(() -> AdService.received(SERVICE + "ad?").size() == 2);
        // This load comes while the held one is still pending; the final count of 2 ad requests
        // shows that it sent nothing.
        banner.loadAd(new AdRequest());
        // One millisecond short of TimeoutTask.TIMEOUT no failure has arrived yet; the next
        // millisecond brings the single 2004.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeoutTask.TIMEOUT - 1));
        assertTrue(failures.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Lets the held answer go, so the server thread is not left waiting on the latch.
        AdService.hold.countDown();
        assertEquals(Arrays.asList(2004), failures);
        assertEquals(2, AdService.received(SERVICE + "ad?").size());
    }

    @Test
    public void setPublisherIdReplacesTheManifestOne() {
        BannerAd banner = shownBanner("place-2");
        try {
            banner.setPublisherId("pub-7");
            // prepareAd sends a second ad request and impression, so index 1 in each list is the
            // one made with pub-7.
            banner.prepareAd();
            waitFor(() -> AdService.received(SERVICE + "impression?").size() == 2);
            assertTrue(AdService.received(SERVICE + "ad?").get(1).contains("pid=pub-7&appv=2.5"));
            assertTrue(AdService.received(SERVICE + "impression?").get(1).endsWith("pid=pub-7&appv=2.5"));
        } finally {
            // Later tests expect pid=pub-42, as the counter URL in the destroy test shows, so the
            // publisher id is put back even if an assertion fails.
            banner.setPublisherId("pub-42");
        }
    }

    @Test
    public void openAdShowsTheUrlFullScreenUnlessTheActivityIsFinishing() {
        BannerAd banner = new BannerAd(null, activity, "place-7", container);
        banner.openAd("http://service.example/landing?adid=7", "adid=7");
        assertEquals("http://service.example/landing?adid=7", fullScreenUrl());
        // Dismissing the first dialog means fullScreenUrl can only find what the second call
        // opens.
        ShadowDialog.getLatestDialog().dismiss();
        activity.finish();
        banner.openAd("http://service.example/landing?adid=8", "adid=8");
        assertNull(fullScreenUrl());
    }

    @Test
    public void anInteractionAdShowsAndReportsItsClick() {
        InteractiveAd ad = new InteractiveAd(null, activity, "place-40", container);
        ad.setAdListener(this);
        ad.loadAd(new AdRequest());
        waitFor(() -> ad.adData != null);
        assertEquals(1, AdService.received(SERVICE + "ad?adtype=40").size());
        assertTrue(page(ad).contains("of type 40 for place-40"));
        // On this ad type a landing-page tap counts as a click and is reported to the interaction
        // path; no click request is sent.
        tap(ad, "http://service.example/landing?adid=1");
        waitFor(() -> AdService.received(SERVICE + "interaction?").size() == 1);
        assertEquals(1, clicks);
        assertTrue(AdService.received(SERVICE + "click?").isEmpty());
    }

    @Test
    public void aRefreshShowsANewAdForTheSameRequest() {
        BannerAd banner = shownBanner("place-9");
        String first = page(banner);
        // A tapped URL with refresh=1 makes the banner load again; counter going to 2 marks the
        // second show.
        tap(banner, "http://service.example/page?refresh=1");
        waitFor(() -> banner.counter == 2);
        List<String> requests = AdService.received(SERVICE + "ad?");
        // Both ad requests are the same string, so the refresh repeats the first request; the page
        // still differs because AdService.ad numbers each ad it builds.
        assertEquals(requests.get(0), requests.get(1));
        assertTrue(!page(banner).equals(first) && page(banner).contains("for place-9"));
    }

    @Test
    public void destroyReportsTheShowsAndEmptiesTheContainer() {
        BannerAd banner = shownBanner("place-10");
        // A second show brings counter to 2, which destroy then reports as tt=2.
        banner.prepareAd();
        waitFor(() -> banner.counter == 2);
        // This banner is built before destroy and loaded after it; its impression shows that
        // destroying one banner leaves the others working.
        BannerAd other = new BannerAd(null, activity, "place-11", new FrameLayout(activity));
        FrameLayout sibling = new FrameLayout(activity);
        ((ViewGroup) container.getParent()).addView(sibling);
        // The sibling shares container's parent: destroy must empty container while leaving the
        // sibling where it is.
        banner.destroy();
        assertNotNull(sibling.getParent());
        assertEquals(0, container.getChildCount());
        assertNull(banner.engine);
        waitFor(() -> AdService.received(SERVICE + "counter?tt=2&evt=111&adtype=1&pid=pub-42&appv=2.5").size() == 1);
        other.loadAd(new AdRequest());
        waitFor(() -> AdService.received(SERVICE + "impression?adtype=1&placeid=place-11").size() == 1);
    }

    @Test
    public void aFailedReportGoesWithTheNextOfItsList() {
        BannerAd first = shownBanner("place-12");
        // The counter report from this destroy gets the 500 answer, so one counter request is
        // recorded.
        AdService.status = 500;
        first.destroy();
        waitFor(() -> AdService.received(SERVICE + "counter?").size() == 1);
        AdService.status = 200;
        // The next banner's destroy sends its own counter report plus the failed one again, making
        // three counter requests in all.
        shownBanner("place-13").destroy();
        waitFor(() -> AdService.received(SERVICE + "counter?").size() == 3);
    }
}
