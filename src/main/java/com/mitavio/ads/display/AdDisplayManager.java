/*
 * Process-wide queue that decides when an ad may appear and shows ads from the mediation adapter
 * one at a time. showAd filters out paid users and throttled types. publish then either shows a
 * ready ad and marks isAdRunning, or queues the type and starts a background poller. The poller
 * checks every 300 ms on the UI thread until an ad is available, then drains the queue through
 * showPendingAd, which also runs after each completed ad. Reward requests keep a handler that
 * fires once, either when the ad completes or when the loading dialog times out.
 */
package com.mitavio.ads.display;

import com.mitavio.ads.ADType;
import com.mitavio.ads.AdCompletionHandler;
import com.mitavio.ads.MitavioInterstitialAd;
import com.mitavio.ads.mediation.MitavioMediationAdapter;
import com.mitavio.analytics.Events;
import com.mitavio.helper.Handler;
import com.mitavio.helper.Utils;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdDisplayManager {
    private static AdDisplayManager adDisplayManager;
    private AtomicBoolean isAdRunning;
    /**
     * This is a set, so each type is queued at most once however often it is requested.
     */
    private Collection<ADType> pendingAds;
    private MitavioLoader mitavioLoader;
    private Storage storage;
    private AdCompletionHandler adCompletionHandler;
    private Timer adTimeout;
    private AtomicBoolean waitingForAds;


    /**
     * Storage is built from the activity context that is current at the first getInstance call.
     */
    private AdDisplayManager() {
        pendingAds = Collections.synchronizedCollection(new HashSet<>());
        isAdRunning = new AtomicBoolean(false);
        waitingForAds = new AtomicBoolean(false);
        storage = new Storage(Configuration.getActivityContext());

    }

    public static AdDisplayManager getInstance() {
        if (adDisplayManager == null) {
            adDisplayManager = new AdDisplayManager();
        }
        return adDisplayManager;
    }

    public synchronized void showAd(ADType adType, AdCompletionHandler adCompletionHandler) {
        if(Utils.isPaidUser(storage)) return;
        if(isAdTooFrequent(adType)) return;
        // Only REWARD keeps the caller's handler, and for other types it is dropped.
        if (adType == ADType.REWARD) {
            this.adCompletionHandler = adCompletionHandler;
        }
        publish(adType, true);
    }


    private void publish(ADType adType, boolean showLoading) {
        if (isAdTooFrequent(adType)) return;
        // With no ad context, or with an ad already on screen, the type waits in the queue.
        if (Configuration.getAdContext() == null || isAdRunning.get()) {
            pendingAds.add(adType);
            return;
        }
        MitavioInterstitialAd ad = MitavioMediationAdapter.getInstance().getAd();
        if (ad == null) {
            // Ad is not ready.
            showLoader(adType, showLoading);
            pendingAds.add(adType);
            waitForAds();
            return;
        }
        isAdRunning.set(true);
        if (mitavioLoader != null) {
            mitavioLoader.hideLoading();
            mitavioLoader = null;
        }
        ad.show(new AdCompletionHandler() {
            @Override
            public void adCompleted(boolean completed) {
                Events.logAdImpression(adType,ad);
                isAdRunning.set(false);
                handleReward(adType);
                showPendingAd();
            }
        });
        // The time is set once the ad has checked its own throttle, so this type stays throttled
        // while the ad is on screen.
        storage.setAdShownTime(adType);
    }

    private void showLoader(ADType adType, boolean showLoading) {
        if (!showLoading) return;
        if (mitavioLoader != null) return;
        // The loader appears only for REWARD, only once, and only when the request came from
        // showAd rather than from the queue.
        if (adType != ADType.REWARD) return;
        mitavioLoader = new MitavioLoader(Configuration.getActivityContext());
        mitavioLoader.showLoading("Please wait!!");
        cancelLoader();
    }

    private void cancelLoader() {
        final Timer timer = new Timer();
        adTimeout = timer;
        // The remote value is in seconds, so 10 gives a 10000 ms timeout. If it fires before an ad
        // appears, the reward is granted anyway.
        long delay = Configuration.getRemoteConfig().getLong(Configuration.AD_TIME_OUT) * 1000;
        adTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mitavioLoader != null) {
                    mitavioLoader.hideLoading();
                    mitavioLoader = null;
                }
                if (adCompletionHandler != null) {
                    // if ad is not loaded in provided delay, continue with reward.
                    adCompletionHandler.adCompleted(true);
                    adCompletionHandler = null;
                }
                // Ends the timer's thread.
                timer.cancel();
            }
        }, delay);
    }

    private synchronized void waitForAds() {
        // The flag keeps a single poller thread running however often publish finds no ad.
        if(waitingForAds.get()) return;
        waitingForAds.set(true);
        new Thread() {
            @Override
            public void run() {
                AtomicBoolean loadingAds = new AtomicBoolean(true);
                // Each check is posted to the UI thread, so the flag may flip a tick or more after
                // the ad appears.
                while (loadingAds.get()) {
                    AdDisplayManager.sleep(300);
                    checkForLoadedAds(loadingAds);
                }
                waitingForAds.set(false);
                Utils.runOnUi(new Handler() {
                    @Override
                    public void action() {
                        //Show the pending ads
                        showPendingAd();
                    }
                });
            }
        }.start();
    }

    private void checkForLoadedAds(AtomicBoolean loadingAds) {
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                MitavioInterstitialAd ad = MitavioMediationAdapter.getInstance().getAd();
                if (ad != null) {
                    // Cancelling the timeout keeps it from hiding the loader and granting the
                    // reward while the ad is about to show.
                    if (adTimeout != null) {
                        adTimeout.cancel();
                        adTimeout = null;
                    }
                    loadingAds.set(false);
                }
            }
        });
    }

    private static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void handleReward(ADType adType) {
        if (adType == ADType.REWARD && adCompletionHandler != null) {
            adCompletionHandler.adCompleted(true);
            adCompletionHandler = null;
        }
    }


    private boolean isAdTooFrequent(ADType adType) {
        long lastTimeAdShow = storage.getAdShownTime(adType);
        long elapsedTime = System.currentTimeMillis() - lastTimeAdShow;
        long elapsedMinutes = elapsedTime / (60 * 1000);
        return adType.getAdInterval() > elapsedMinutes;
    }

    private void showPendingAd() {
        ADType adType = null;
        // REWARD wins if it is queued; otherwise the choice is whichever type the HashSet iterates
        // last.
        for (ADType type : pendingAds) {
            adType = type;
            if (adType == ADType.REWARD) break;
        }
        if (adType != null) {
            pendingAds.remove(adType);
            // Queued types are republished without a loader.
            publish(adType, false);
        }
    }

}
