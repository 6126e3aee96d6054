/*
 * Base for one ad unit that starts loading when constructed and loads again after each completion
 * or non-fatal error. Subclasses supply the network calls, and the listener built here drives
 * reloading and passes completion to the handler given to show. show stores that handler, and
 * displayAd checks the per-type time throttle in Storage, records the show time and calls showAd.
 */
package com.mitavio.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitavio.ads.error.ADError;
import com.mitavio.ads.error.FatalAdUnit;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

public abstract class MitavioInterstitialAd {
    protected String adUnitId;
    protected ADType adType;
    private float ecpm;
    private Activity context;
    protected boolean showAdWhenReady;
    private Storage storage;
    private AdCompletionHandler completionCallBack;
    /**
     * Once set, onError returns at once, so errors schedule no further reload.
     */
    private boolean isInvalid = false;


    /**
     * The order matters: the unit is initialized, then the listener is attached, and the first
     * load starts last. These abstract calls run before any subclass field initializers.
     */
    public MitavioInterstitialAd(Activity activity, ADType adType, String adUnitId) {
        this.context = activity;
        this.adType = adType;
        this.storage = new Storage(activity);
        this.adUnitId = adUnitId;
        initialize(activity, adUnitId);
        addListener(createListener());
        reload();
    }

    /**
     * ecpm is set only after the delegated constructor has already started the first load.
     */
    public MitavioInterstitialAd(Activity activity, ADType adType, String adUnitId, float eCPM) {
        this(activity, adType, adUnitId);
        this.ecpm = eCPM;
    }


    public void show(AdCompletionHandler handler) {
        setAdCompletionHandler(handler);
        displayAd();
    }


    protected Activity getActivity() {
        return context;
    }


    /**
     * Counts whole minutes since this type was last shown, truncated. With a 3-minute interval and
     * 150000 ms elapsed, 2 is below 3, so this returns true.
     */
    public boolean isAdTooFrequent() {
        long lastTimeAdShow = storage.getAdShownTime(adType);
        long elapsedTime = System.currentTimeMillis() - lastTimeAdShow;
        long elapsedMinutes = elapsedTime / (60 * 1000);
        return adType.getAdInterval() > elapsedMinutes;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    private void reload() {
        loadAd();
    }

    private MitavioAdListener createListener() {
        return new MitavioAdListener() {
            @Override
            public void onError(ADError adError) {
                if(isInvalid) return;
                // A Handler made without arguments posts to the looper of the thread running
                // onError.
                Handler handler = new Handler();
                long delay;
                // FATAL is reported to Crashlytics with the ad unit id and returns here, so this
                // path never reloads that unit.
                if(adError == ADError.FATAL){
                    FirebaseCrashlytics.getInstance().setCustomKey("adunit",adUnitId);
                    FirebaseCrashlytics.getInstance().recordException(new FatalAdUnit());
                    return;
                }

                // Remote config delays are in seconds, so 30 becomes 30000 ms. NO_FIIL uses its
                // own key, and other errors use the network delay.
                delay = Configuration.getRemoteConfig().getLong(Configuration.AD_NETWORK_ERROR_DELAY);
                if(adError == ADError.NO_FIIL){
                    delay = Configuration.getRemoteConfig().getLong(Configuration.NO_FILL_RELOAD_DELAY);
                }
                System.out.println("trigger reload");
                handler.postDelayed(() -> reload(), delay * 1000);
            }

            @Override
            public void onAdLoaded() {


            }


            @Override
            public void onAdCompleted(boolean isVideoAd) {
                // The caller gets the completion before the next load starts.
                callback(isVideoAd);
                reload();
            }


        };

    }

    protected AdCompletionHandler getCompletionCallBack() {
        return completionCallBack;
    }

    protected void setAdCompletionHandler(AdCompletionHandler handler) {
        this.completionCallBack = handler;
    }

    /**
     * Clearing the handler after the call makes each show's handler fire at most once.
     */
    private void callback(boolean isVideoAd) {
        if (getCompletionCallBack() != null) {
            getCompletionCallBack().adCompleted(isVideoAd);
            setAdCompletionHandler(null);
        }
    }

    /**
     * When throttled, nothing is shown and the stored handler is left in place.
     */
    private void displayAd() {
        if (isAdTooFrequent()) {
            this.showAdWhenReady = false;
            return;
        }
        storage.setAdShownTime(adType);
        showAd();
        this.showAdWhenReady = false;
    }


    protected abstract void initialize(Context context, String adUnitId);


    protected abstract void addListener(MitavioAdListener listener);


    public abstract boolean isAdLoaded();


    public abstract void loadAd();


    public abstract boolean isAdValid();


    protected abstract void showAd();


    public float getEcpm() {
        return ecpm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MitavioInterstitialAd that = (MitavioInterstitialAd) o;

        // Two ads are equal when their class, ad unit id and eCPM all match, and hashCode uses the
        // same two fields.
        if (Float.compare(that.ecpm, ecpm) != 0) return false;
        return adUnitId.equals(that.adUnitId);
    }

    @Override
    public int hashCode() {
        int result = adUnitId.hashCode();
        result = 31 * result + (ecpm != +0.0f ? Float.floatToIntBits(ecpm) : 0);
        return result;
    }

    public void setInvalid(boolean invalid) {
        isInvalid = invalid;
    }
}
