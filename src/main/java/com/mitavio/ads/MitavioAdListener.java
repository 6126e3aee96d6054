package com.mitavio.ads;

import com.mitavio.ads.error.ADError;

/**
 * Events an ad network reports for one ad unit.
 */
public interface MitavioAdListener {
    void onError(ADError adError);

    void onAdLoaded();

    void onAdCompleted(boolean isVideoAd);
}
