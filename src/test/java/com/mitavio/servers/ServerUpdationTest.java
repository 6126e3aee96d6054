/*
 * Follows the force-update flow started from MainActivity's button. The profiles are removed,
 * ConfigConverter is started with an import intent for the bundled tcp.ovpn, and once the import
 * finishes the button is enabled again. Progress is read from the latest dialog: first a
 * ProgressDialog, then an overlay dialog whose first content child is the status text.
 * ServerUpdation.lastUpdatedTime is static, so tear-down resets it to 0.
 */
package com.mitavio.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerUpdationTest {

    /**
     * Kept in fields so tear-down can release a worker that is still waiting for a profile.
     */
    private ProfileManager profiles;
    private Button button;

    /** A worker left polling (after a failure) is let go: it waits for a profile to appear. */
    @After
    public void tearDown() throws Exception {
        if (button != null) {
            TestSupport.waitFor(() -> {
                // A dummy profile is added only while the list is empty, so a profile from a
                // successful import is left alone.
                if (profiles.getProfiles().isEmpty()) profiles.addProfile(new VpnProfile("x", ""));
                return button.isEnabled();
            });
        }
        ServerUpdation.lastUpdatedTime = 0L;
    }

    // The force-update button replaces the profiles with the bundled tcp.ovpn.
    @Test
    public void forceServerUpdateReimportsBundledProfile() throws Exception {
        TestSupport.remoteConfig();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        profiles = ProfileManager.getInstance(activity);
        // An existing profile makes the removal step visible: the list must be empty later.
        profiles.addProfile(new VpnProfile("old", "remote old.example 443"));
        // Drops the activities started during MainActivity's setup, so only those started by the
        // update are polled.
        shadowOf(activity).clearNextStartedActivities();
        button = activity.findViewById(R.id.forceServerUpdate);

        // Holding the profile store keeps the worker before its removal, so the first message shows.
        synchronized (profiles) {
            button.performClick();
            // The button is disabled by the click and enabled again only at the end of the flow,
            // which the later polls rely on.
            assertFalse(button.isEnabled());
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            TestSupport.waitFor(() -> "Configuring new servers. Please wait".equals(overlayText()));
        }
        List<Intent> imports = new ArrayList<>();
        // Started activities are taken one at a time; only those with the import action are kept.
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && ConfigConverter.IMPORT_PROFILE.equals(next.getAction())) imports.add(next);
            return !imports.isEmpty();
        });
        // When the import starts, the removal message is showing and no profile is left.
        assertEquals("All profiles removed. Configuring new profiles", overlayText());
        assertTrue(profiles.getProfiles().isEmpty());

        // Running ConfigConverter with the captured intent performs the import that the worker
        // waits for.
        Robolectric.buildActivity(ConfigConverter.class, imports.get(0)).setup();
        TestSupport.waitFor(button::isEnabled);
        assertEquals("All profiles are configured", overlayText());
        // The latest dialog is closed once configuring is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, profiles.getProfiles().size());
        VpnProfile imported = profiles.getProfiles().iterator().next();
        // The imported profile's name starts with the asset's file name, so only that prefix is
        // checked.
        assertTrue(imported.getName(), imported.getName().startsWith("tcp.ovpn"));
        // Its config must equal the bundled asset's text, read from the source tree relative to
        // the working directory.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/tcp.ovpn"))), imported.getConfig());
        assertTrue(ServerUpdation.lastUpdatedTime > 0);
    }

    private static String overlayText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while the ProgressDialog is still the latest dialog, so a waitFor on the
        // text keeps polling.
        if (dialog instanceof ProgressDialog) return null;
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The overlay's status text is the first child of its content view.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
