/*
 * Tests NativeAd built from a parsed JSON ad: its getters, exposure reports, and the codes
 * performClick returns for market, traced, interaction and download targets. The nativeAd helper
 * varies only targettype, rehandle and the click URL. Messages the ad sends go to a Handler on the
 * main looper, which records them as text, or to a banner's handler, which performs the download.
 * Reports to the service and to the monitor URLs are read back from AdService.
 */
package com.ralnevio.v4.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import adservice.AdService;
import com.ralnevio.v4.messages.DownloadMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NativeAdTest extends AdTestBase {
    final List<String> messages = new ArrayList<>();
    /**
     * Records each message sent to it as what, url and adInfo joined by spaces, so one string
     * comparison checks all three.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what + " " + msg.getData().getString("url") + " " + msg.getData().getString("adInfo"));
        }
    };

    /**
     * Adds a size by size view to container and idles the main looper so it is laid out; a size of
     * 0 gives a view with no area.
     */
    View shownView(int size) {
        View view = new View(activity);
        container.addView(view, new FrameLayout.LayoutParams(size, size));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Every ad shares the same JSON except for targettype, rehandle and curl; the second image is
     * an empty string.
     */
    NativeAd nativeAd(int target, int rehandle, String clickUrl, Handler to) throws Exception {
        NativeAd ad = new NativeAd(activity, "session-1", to);
        ad.parse(new JSONObject("{title:'Title',desc:'Desc',icon:'http://img.example/i',logourl:'http://img.example/l',"
                + "images:['http://img.example/a',''],targettype:" + target + ",curl:'" + clickUrl + "',ad:'adid=n1&adtype=21',"
                + "winurl:'http://monitor.example/win',impmonurl:['http://monitor.example/imp'],"
                + "clkmonurl:['http://monitor.example/clk'],rehandle:" + rehandle + ",traceskeletonurl:'http://monitor.example/trace'}"));
        return ad;
    }

    @Test
    public void readsTheAdAndReportsOneExposure() throws Exception {
        NativeAd ad = nativeAd(1, 0, "", handler);
        // getImageUrl gives null both for the empty entry at index 1 and for index 2, which is
        // past the end of the list.
        assertEquals(Arrays.asList("Title", "Desc", "http://img.example/i", "http://img.example/l", "http://img.example/a", null, null),
                Arrays.asList(ad.getTitle(), ad.getDesc(), ad.getIconUrl(), ad.getLogoUrl(), ad.getImageUrl(0), ad.getImageUrl(1), ad.getImageUrl(2)));
        assertTrue(ad.isDownloadAd());
        View view = shownView(100);
        // The second exposure call adds no impression: the service gets one, while the monitor
        // host gets two requests in all.
        ad.reportExposure(view);
        ad.reportExposure(view);
        waitFor(() -> AdService.received("http://monitor.example/").size() == 2);
        List<String> impressions = AdService.received(SERVICE + "impression?adtype=21&placeid=session-1");
        assertEquals(1, impressions.size());
        assertTrue(impressions.get(0).contains("adid=n1&adtype=21&dur="));
    }

    @Test
    public void aClickGoesWhereItsTargetSaysUnlessRefused() throws Exception {
        View view = shownView(100);
        NativeAd market = nativeAd(2, 0, "market://details?id=com.ralnevio.demo", handler);
        // A click before any exposure returns -1, and a click on the zero-size view returns -2;
        // only an exposed, visible view gets the market target's code 2.
        assertEquals(-1, market.performClick(view));
        market.reportExposure(view);
        assertEquals(-2, market.performClick(shownView(0)));
        assertEquals(2, market.performClick(view));
        assertEquals("market://details?id=com.ralnevio.demo", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // With rehandle 1 the click returns 1, sends message 10011 with the click URL and ad
        // string to the handler, and calls the trace URL.
        NativeAd traced = nativeAd(1, 1, "http://service.example/files/demo.apk?pkg=com.ralnevio.demo", handler);
        traced.reportExposure(view);
        assertEquals(1, traced.performClick(view));
        waitFor(() -> messages.size() == 1);
        assertEquals("10011 http://service.example/files/demo.apk?pkg=com.ralnevio.demo adid=n1&adtype=21", messages.get(0));
        assertEquals(1, AdService.received("http://monitor.example/trace").size());

        // A click URL of the openInteract kind returns 9 and opens the redirect URL.
        NativeAd interaction = nativeAd(1, 0, "coco://openInteract?redirect=http://service.example/play", handler);
        interaction.reportExposure(view);
        assertEquals(9, interaction.performClick(view));
        assertEquals("http://service.example/play", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        BannerAd banner = new BannerAd(null, activity, "place-21", container);
        // Sent to the banner's handler, the download message makes the banner fetch the APK with
        // its own placeid appended.
        NativeAd download = nativeAd(1, 0, "http://service.example/files/demo.apk?pkg=com.ralnevio.demo", banner.handler);
        download.reportExposure(view);
        assertEquals(1, download.performClick(view));
        waitFor(() -> DownloadMessages.completedText.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, AdService.received("http://service.example/files/demo.apk?pkg=com.ralnevio.demo&placeid=place-21").size());
        // Four clicks went through (market, traced, interaction, download), and each one sent a
        // click report and a clkmonurl request.
        waitFor(() -> AdService.received(SERVICE + "click?").size() == 4 && AdService.received("http://monitor.example/clk").size() == 4);
    }
}
