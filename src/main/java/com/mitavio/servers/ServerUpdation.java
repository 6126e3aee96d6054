/*
 * Replaces the stored VPN profiles with one imported from the bundled tcp.ovpn asset.
 * updateProfile removes every profile and polls until none are left. It then copies the asset to a
 * temporary file, hands its URI to the ConfigConverter import activity, waits until at least one
 * profile exists, and records the finish time. Because the waits block, triggerServerUpdation runs
 * the update on a worker thread and afterwards re-enables the given button on the UI thread.
 */
package com.mitavio.servers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.mitavio.helper.Handler;
import com.mitavio.helper.Overlay;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class ServerUpdation {

    public static final long SERVER_UPDATE_INTERVAL = 120000L;
    /**
     * Static and shared by all instances; 0 until an update has finished, then the epoch time in
     * milliseconds at which the last one finished.
     */
    public static long lastUpdatedTime = 0L;
    private boolean updateProfile = true;
    private Activity context;
    private Storage storage;

    public ServerUpdation(Activity context) {
        this.context = context;
        this.storage = new Storage(context);
    }

    public void shouldUpdateProfile(boolean update) {
        updateProfile = update;
    }

    /**
     * A null profile collection counts as not configured, the same as an empty one.
     */
    private boolean isConfigured() {
        Collection<VpnProfile> profiles = ProfileManager.getInstance(context).getProfiles();
        return !(profiles == null || profiles.isEmpty());
    }

    private void forceUpdate() throws IOException {
        updateProfile();
    }

    /**
     * Returns at once; the button, if not null, is enabled again on the UI thread only after
     * forceUpdate returns or throws IOException.
     */
    public void triggerServerUpdation(final Button buttonToReset) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    forceUpdate();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                enableButton(buttonToReset);
            }
        };

        thread.start();
    }

    private void enableButton(final Button button) {
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                if (button != null)
                    button.setEnabled(true);
            }
        });
    }


    /**
     * Must run off the main thread, since both waits block the caller until the profile count
     * changes. The import is started through an activity and finishes asynchronously, which is why
     * the count is polled rather than read once.
     */
    public void updateProfile() {
        Overlay overlay = new Overlay(context);
        overlay.showMessage("Configuring new servers. Please wait");
        Utils.removeProfile(context);
        waitForProfileRemoval();
        overlay.showMessage("All profiles removed. Configuring new profiles");
        startConfigImport("tcp.ovpn");
        waitForProfile(1);
        overlay.showMessage("All profiles are configured");
        overlay.close();
        lastUpdatedTime = System.currentTimeMillis();
    }

    private void waitForProfile(int profileRequired) {
        while (true) {
            // Polls with no pause between checks and returns only once the count reaches
            // profileRequired; with 1, that means the first imported profile.
            if (profileCount() >= profileRequired)
                break;
        }
    }

    private void waitForProfileRemoval() {
        while (true) {
            if (profileCount() == 0) {
                break;
            }
            // Waits 500 ms between checks.
            sleep();
        }
    }

    private int profileCount() {
        Collection<VpnProfile> profiles = ProfileManager.getInstance(context).getProfiles();
        if (profiles == null || profiles.isEmpty()) return 0;
        return profiles.size();
    }

    private static void sleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startConfigImport(final String file) {
        final Intent shortcutIntent = new Intent(context, ConfigConverter.class);
        shortcutIntent.setAction("de.blinkt.openvpn.IMPORT_PROFILE");
        // If the copy failed, this data is null.
        shortcutIntent.setData(createUriForProfile(file));
        context.startActivity(shortcutIntent);
    }

    public Uri createUriForProfile(String file) {
        try {
            // The asset name is used as the prefix, so tcp.ovpn gives a file named tcp.ovpn
            // followed by generated characters and .ovpn.
            File copy = File.createTempFile(file, ".ovpn");
            FileWriter writer = new FileWriter(copy);
            InputStream inputStream = context.getAssets().open(file);
            int oneChar;
            // Copies one byte at a time from the asset to the file until read returns -1.
            while ((oneChar = inputStream.read()) != -1) {
                writer.write(oneChar);
            }
            writer.flush();
            writer.close();
            inputStream.close();
            return Uri.fromFile(copy);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // Reached only after an IOException.
        return null;
    }


}
