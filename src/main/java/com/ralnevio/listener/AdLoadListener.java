/*
 * Receives the outcome of one ad request; AdLoadTask calls exactly one of the two methods each
 * run.
 */
package com.ralnevio.listener;

import com.ralnevio.exception.PBException;
import com.ralnevio.response.AdResponse;

public interface AdLoadListener {
    void onAdLoaded(AdResponse response);

    void onAdFailed(PBException error);
}
