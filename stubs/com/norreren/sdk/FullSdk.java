// Stand-in for the bandwidth-sharing SDK (its core is not served here): keeps the key and the
// run settings, and asks the user once to opt in, keeping the choice. The SDK's network is not
// rebuilt, so nothing is shared whatever the choice.
package com.norreren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class FullSdk {
    /** SharedPreferences file holding the key, the settings and the user's choice. */
    public static final String PREFS = "norreren_sdk";
    /** Key of the choice: "free", "partly_free", "advert" or "subscribe"; absent until chosen. */
    public static final String CHOICE = "choice";

    private FullSdk() {
    }

    public static void initialize(Context context, String key, StyleSdk styleSdk) {
        prefs(context).edit()
                .putString("sdk_key", key)
                .putBoolean("run_only_on_charge", styleSdk.runOnlyOnCharge)
                .putBoolean("run_only_on_idle", styleSdk.runOnlyOnIdle)
                .putInt("min_charge_percent", styleSdk.minChargePercentToRun)
                .putInt("crit_charge_percent", styleSdk.critChargePercentToRun)
                .apply();
    }

    /**
     * Shows the opt-in dialog unless the user has already chosen. Cancelling it chooses nothing,
     * so it comes again on the next call.
     */
    public static void on(Activity activity) {
        final SharedPreferences prefs = prefs(activity);
        if (prefs.contains(CHOICE)) return;
        ModulesOpt options = new ModulesOpt();
        options.showAdvertBtn = true;
        options.showSubscribeBtn = true;
        options.cancelableDialog = true;
        TransitionListener listener = new TransitionListener() {
            @Override
            public void onSelectFree(boolean partly) {
                choose(partly ? "partly_free" : "free");
            }

            @Override
            public void onSelectAdvert() {
                choose("advert");
            }

            @Override
            public void onSelectSubscribe() {
                choose("subscribe");
            }

            @Override
            public void onIgnored() {
            }

            private void choose(String choice) {
                prefs.edit().putString(CHOICE, choice).apply();
            }
        };
        // A tapped link opens through its URL span and the dialog stays; nothing to do here.
        OptInDialog.showOptInDialog(activity, listener, () -> { }, options, 0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
