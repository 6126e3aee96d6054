// Stand-in for the ad network SDK (not served here): an interstitial that loads at once and, when
// shown, puts up a plain placeholder dialog; closing the dialog completes the ad.
package com.mitavio.ads.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitavio.ads.ADType;
import com.mitavio.ads.MitavioAdListener;
import com.mitavio.ads.MitavioInterstitialAd;

public class PlaceholderInterstitialAd extends MitavioInterstitialAd {
    // No initializers: the hooks assign these inside the super constructor, and an initializer
    // would run afterwards and overwrite them.
    private MitavioAdListener listener;
    private boolean loaded;

    public PlaceholderInterstitialAd(Activity activity, ADType adType, String adUnitId) {
        super(activity, adType, adUnitId);
    }

    @Override
    protected void initialize(Context context, String adUnitId) {
        // Nothing to set up: the placeholder needs no SDK.
    }

    @Override
    protected void addListener(MitavioAdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdLoaded() {
        return loaded;
    }

    @Override
    public void loadAd() {
        loaded = true;
        listener.onAdLoaded();
    }

    /**
     * Valid while its activity can still show a dialog.
     */
    @Override
    public boolean isAdValid() {
        return !getActivity().isFinishing() && !getActivity().isDestroyed();
    }

    /**
     * Shows a dialog with the word "Ad" and a Close button. Dismissing it (Close or back) completes
     * the ad, which loads the next one.
     */
    @Override
    protected void showAd() {
        loaded = false;
        Activity activity = getActivity();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextSize(32);
        label.setGravity(Gravity.CENTER);
        layout.addView(label);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close);

        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> listener.onAdCompleted(false));
        dialog.show();
    }
}
