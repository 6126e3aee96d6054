package de.blinkt.openvpn.views;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

/**
 * Shows Remote Config's slider_notifications text in a container, which is hidden while there is
 * no text. Storage keeps the hash of the text last shown.
 */
public class SliderNotificationManager {
    private final Activity activity;
    private final RelativeLayout container;
    private final Storage storage;
    private TextView notification;

    public SliderNotificationManager(Activity activity, RelativeLayout container) {
        this.activity = activity;
        this.container = container;
        this.storage = new Storage(activity);
    }

    /**
     * Callable from any thread; the views change on the UI thread.
     *
     * @param force set the text again even when it is the one already shown
     */
    public void updateNotification(final boolean force) {
        final String text = Configuration.getRemoteConfig().getString(Configuration.SLIDER_NOTIFICATIONS);
        activity.runOnUiThread(() -> {
            if (text == null || text.trim().isEmpty()) {
                container.setVisibility(View.GONE);
                return;
            }
            String hash = String.valueOf(text.hashCode());
            if (!force && notification != null && container.getVisibility() == View.VISIBLE
                    && hash.equals(storage.getLastNotificationHash())) {
                return;
            }
            if (notification == null) {
                notification = new TextView(activity);
                container.addView(notification);
            }
            notification.setText(text);
            container.setVisibility(View.VISIBLE);
            storage.setLastNotificationHash(hash);
        });
    }
}
