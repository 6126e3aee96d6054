package com.mitavio.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * A progress dialog with a message over an activity. Callable from any thread: off the main
 * thread the work is posted to the main looper.
 */
public class MitavioLoader {
    private final Activity activity;
    private ProgressDialog dialog;

    public MitavioLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the loader with the message, or changes the message of the one on screen.
     */
    public void showLoading(final String message) {
        runOnMain(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog(activity);
            }
            dialog.setMessage(message);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    /**
     * Hides the loader; does nothing when none is shown.
     */
    public void hideLoading() {
        runOnMain(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
