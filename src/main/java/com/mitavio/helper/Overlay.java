package com.mitavio.helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

/**
 * A message shown over an activity in a dialog. Every call may come from any thread: the work
 * runs on the activity's UI thread, in call order.
 */
public class Overlay {
    private final Activity activity;
    private Dialog dialog;
    private TextView message;
    private boolean cancelable;

    public Overlay(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether back dismisses the message. Off by default, so the owner closes it.
     */
    public void setCancelable(final boolean cancelable) {
        activity.runOnUiThread(() -> {
            this.cancelable = cancelable;
            if (dialog != null) {
                dialog.setCancelable(cancelable);
            }
        });
    }

    /**
     * Shows the message, replacing the one on screen.
     */
    public void showMessage(final String text) {
        activity.runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                message = new TextView(activity);
                message.setPadding(48, 48, 48, 48);
                dialog.setContentView(message);
                dialog.setCancelable(cancelable);
            }
            message.setText(text);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    public void close() {
        activity.runOnUiThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
    }
}
