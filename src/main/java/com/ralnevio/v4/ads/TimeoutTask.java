package com.ralnevio.v4.ads;

import com.ralnevio.exception.PBException;

// fails a load that is still under way when its time is up
final class TimeoutTask implements Runnable {
    static final long TIMEOUT = 15000;
    private final AdBase ad;

    TimeoutTask(AdBase ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        if (this.ad.loading) {
            LoadCallback.failed(this.ad, new PBException(2004, "The ad service did not answer in time"));
        }
    }
}
