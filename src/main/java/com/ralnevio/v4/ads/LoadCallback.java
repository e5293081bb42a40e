package com.ralnevio.v4.ads;

import com.ralnevio.exception.PBException;
import com.ralnevio.listener.AdLoadListener;
import com.ralnevio.response.AdResponse;

// hands what a load came to to its ad on the main thread, while the ad still waits for it
final class LoadCallback implements AdLoadListener {
    private final AdBase ad;

    LoadCallback(AdBase ad) {
        this.ad = ad;
    }

    @Override
    public void onAdLoaded(AdResponse response) {
        this.ad.handler.post(() -> {
            if (this.ad.loading) {
                this.ad.adResponse = response;
                this.ad.setLoading(false);
                this.ad.onResponse(response.getData());
            }
        });
    }

    @Override
    public void onAdFailed(PBException error) {
        this.ad.handler.post(() -> {
            if (this.ad.loading) {
                failed(this.ad, error);
            }
        });
    }

    static void failed(AdBase ad, PBException error) {
        ad.setLoading(false);
        ad.onFailed(error);
        ad.notifyFailed(error.getErrorCode(), error.getErrorMsg());
    }
}
