/*
 * Callbacks an app gets from an ad: a failure with its error, or a click.
 */
package com.ralnevio.ads.listener;

import com.ralnevio.exception.PBException;

public interface AdListener {
    void onFailedToReceiveAd(PBException error);

    void onClickAd();
}
