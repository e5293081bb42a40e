package com.ralnevio.v4.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adservice.AdService;

import org.junit.Test;

public class BannerAdTest extends AdTestBase {

    @Test
    public void loadsAndShowsABanner() {
        BannerAd banner = shownBanner("place-1");
        String request = AdService.received(SERVICE + "ad?").get(0);
        assertTrue(request, request.contains("adtype=1") && request.contains("placeid=place-1")
                && request.contains("pid=pub-42") && request.contains("appv=2.5"));
        String page = shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data;
        System.out.println(page + " " + AdService.received);
        assertTrue(page, page.contains("of type 1 for place-1"));
        assertEquals(1, banner.counter);
        waitFor(() -> AdService.received(SERVICE + "impression?adtype=1&placeid=place-1").size() == 1);
    }
}
