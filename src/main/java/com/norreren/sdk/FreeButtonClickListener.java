/*
 * Click handler for the opt-in dialog's free option. It always dismisses the dialog first, then
 * either reports the click as ignored or selects the free plan and shows a toast. The mode passed
 * in by OptInDialog decides which: values of 100 and above mean the free button was the
 * highlighted one.
 */
package com.norreren.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

final class FreeButtonClickListener implements View.OnClickListener {
    static Object lastInstance;
    final Dialog dialog;
    final int mode;
    final TransitionListener listener;
    final ModulesOpt options;
    final Activity activity;

    FreeButtonClickListener(Dialog dialog, int mode, TransitionListener listener, ModulesOpt options, Activity activity) {
        this.dialog = dialog;
        this.mode = mode;
        this.listener = listener;
        this.options = options;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        // Worked cases: mode 0 or 50 selects free; mode 100 or 101 calls onIgnored and returns
        // without a toast. A negative mode is non-zero but below 100, so it also selects free.
        if (mode != 0) {
            lastInstance = this;
            if (mode >= 100) {
                listener.onIgnored();
                FullSdk$Marker.mark("");
                return;
            }
        }
        // The same showPartlyFreeBtn flag is passed to the listener and picks the toast text, so
        // the two always agree.
        listener.onSelectFree(options.showPartlyFreeBtn);
        AppResources.makeToast(activity, options.showPartlyFreeBtn ? R.string.soax_select_toast_free_partly : R.string.soax_select_toast_free)
                .show();
    }
}
