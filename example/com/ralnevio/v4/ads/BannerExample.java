package com.ralnevio.v4.ads;

import static org.robolectric.Shadows.shadowOf;

import adservice.AdService;
import com.ralnevio.ads.AdConfig;
import com.ralnevio.ads.AdRequest;

import org.junit.Test;

/** An app's banner: AdTestBase does the host's part (an Activity with a container, the network, the stand-in). */
public class BannerExample extends AdTestBase {

    @Test
    public void showABanner() {
        BannerAd banner = new BannerAd(new AdConfig(), activity, "example-place", container);
        banner.setAdListener(this);
        banner.loadAd(new AdRequest());
        waitFor(() -> !AdService.received(SERVICE + "impression?").isEmpty());
        System.out.println("The banner shows: " + shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data);
        System.out.println("The ad service received:\n  " + String.join("\n  ", AdService.received));
    }
}
