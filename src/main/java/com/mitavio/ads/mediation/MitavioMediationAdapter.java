package com.mitavio.ads.mediation;

import android.app.Activity;

import com.mitavio.ads.ADType;
import com.mitavio.ads.MitavioInterstitialAd;
import com.mitavio.ads.network.PlaceholderInterstitialAd;

import de.blinkt.openvpn.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the interstitial ads built for the current ad context and hands out the best one.
 * Called on the UI thread: building an ad starts loading it, and the retry after a load error
 * needs a looper thread.
 */
public class MitavioMediationAdapter {
    private static MitavioMediationAdapter instance;

    private final List<MitavioInterstitialAd> ads = new ArrayList<>();
    private Activity adActivity;

    private MitavioMediationAdapter() {
    }

    public static synchronized MitavioMediationAdapter getInstance() {
        if (instance == null) {
            instance = new MitavioMediationAdapter();
        }
        return instance;
    }

    /**
     * The loaded, valid ad with the highest eCPM, or null while none is loaded. When the ad
     * context has changed, the ads of the previous activity are dropped and new ones are built for
     * the current one.
     */
    public synchronized MitavioInterstitialAd getAd() {
        Activity activity = Configuration.getAdContext();
        if (activity != null && activity != adActivity) {
            for (MitavioInterstitialAd ad : ads) {
                ad.setInvalid(true);
            }
            ads.clear();
            adActivity = activity;
            // Built as REWARD, whose interval is 0, so one ad serves every type: throttling per
            // type is AdDisplayManager's job.
            ads.add(new PlaceholderInterstitialAd(activity, ADType.REWARD,
                    Configuration.DEBUG_AD_INTERSTITIAL));
        }
        MitavioInterstitialAd best = null;
        for (MitavioInterstitialAd ad : ads) {
            if (ad.isAdLoaded() && ad.isAdValid()
                    && (best == null || ad.getEcpm() > best.getEcpm())) {
                best = ad;
            }
        }
        return best;
    }
}
