/*
 * Robolectric tests of MainActivity against three inputs: the "AUTH" preferences, Storage settings
 * and a remote config supplied through TestSupport.remoteConfig. They cover the tabs, the
 * remaining-days text, messaging topics, the SIM country, the notification, the update and opt-in
 * dialogs, and the streaming checkboxes. The checkboxes write the tunnel server list and restart
 * the VPN. started() treats the support layout becoming visible as the sign that the fetched
 * config has been applied. resetState runs before and after every test because softExpire and
 * VpnStatus are static and would otherwise carry over between tests.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4n.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void resetState() {
        // softExpire is a private static field, so it is reset by reflection.
        ReflectionHelpers.setStaticField(MainActivity.class, "softExpire", false);
        VpnStatus.setDisconnected();
    }

    // The main screen with a valid key: tabs, remaining days, topics, country, notification, back.
    @Test
    public void mainScreenShowsStateOfTheKey() throws Exception {
        TestSupport.remoteConfig("slider_notifications", "Servers updated");
        // Three days plus one minute from now; the extra minute keeps the whole-day count at 3
        // despite the time that passes before the text is drawn.
        authenticate(System.currentTimeMillis() + 3 * DAY + 60000);
        new Storage(app).setAuthMode(201);
        // The SIM country "in" is expected to become the stored current country code.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("in");

        MainActivity main = started();
        // No "last.dmp" exists yet, so the pager has one page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(" Remaining 3 days. ", text(main, R.id.remaining));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("update"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("pin-verification"));
        assertEquals("in", new Storage(app).getCurrentCountryCode());
        ViewGroup notification = main.findViewById(R.id.lyt_notification_container);
        assertEquals(View.VISIBLE, notification.getVisibility());
        assertEquals("Servers updated", ((TextView) notification.getChildAt(0)).getText().toString());
        // A back press on the main screen does not finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // Once a "last.dmp" file exists in the cache directory, a newly started screen has two
        // pages.
        assertTrue(new File(app.getCacheDir(), "last.dmp").createNewFile());
        assertEquals(2, ((ViewPager) started().findViewById(R.id.pager)).getAdapter().getCount());
    }

    // A fetched config is applied: update prompt, opt-in dialog, support, tunnel settings.
    @Test
    public void fetchedConfigIsApplied() throws Exception {
        TestSupport.remoteConfig("s2_mandatory_version", 4070, "tree_enable", true,
                "maram_chattam_v2", "DUAL_HTTPS", "socket_time_out", 7, "header_count", 3);
        MainActivity main = started();

        Storage storage = new Storage(app);
        assertEquals(4070, storage.getMandatoryVersion());
        assertEquals("DUAL_HTTPS", storage.getProtocol());
        assertEquals(7, storage.getSocketTimeOut());
        assertEquals(3, storage.getHttpHeaderCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_help).getVisibility());
        // Any shown dialog containing soax_free_btn counts as the opt-in dialog; |= keeps true
        // once one matches.
        boolean optIn = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            optIn |= dialog.findViewById(R.id.soax_free_btn) != null;
        }
        assertTrue(optIn);

        // The most recent alert is the update prompt, raised because the config's required version
        // is 4070; it cannot be cancelled.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        Intent store = shadowOf(main).getNextStartedActivity();
        // The positive button opens Configuration.APP_URL.
        assertEquals(Configuration.APP_URL, store.getDataString());
    }

    // The streaming boxes need a pro user; a pro user's box picks its server list, one box at most.
    @Test
    public void streamingBoxes() throws Exception {
        // Each of the three keys gives one server list: the hotstar box, the Netflix US box, and
        // the list used when neither box is checked.
        TestSupport.remoteConfig("choodan_tharam_maram_v2", "hot.example:1",
                "vala_cinema_maram_v2", "us.example:2", "maram_kurippadi_v2", "all.example:3");
        MainActivity basic = started();
        CheckBox hotstar = basic.findViewById(R.id.hotstar);
        hotstar.performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // For a user who is not pro the box stays unchecked and a dialog explains that the feature
        // is not available.
        assertFalse(hotstar.isChecked());
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("This feature is not available"));

        Storage storage = new Storage(app);
        storage.setIsProUser(true);
        // With a pro user and a connected profile, changing a box writes the server list and
        // restarts that profile.
        VpnStatus.setConnected("profile-1");
        MainActivity pro = started();
        CheckBox hot = pro.findViewById(R.id.hotstar);
        CheckBox netflix = pro.findViewById(R.id.cbNetflixUs);
        hot.performClick();
        assertEquals("hot.example:1", storage.readStunnelFromFile());
        netflix.performClick();
        assertTrue(netflix.isChecked());
        // Checking the Netflix box unchecks the hotstar box, so at most one box is checked.
        assertFalse(hot.isChecked());
        assertEquals("us.example:2", storage.readStunnelFromFile());
        Intent restart = shadowOf(pro).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), restart.getComponent().getClassName());
        // The restart goes through LaunchVPN with the connected profile's UUID.
        assertEquals("profile-1", restart.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        netflix.performClick();
        // Unchecking the last checked box falls back to the general list.
        assertEquals("all.example:3", storage.readStunnelFromFile());
    }

    // Whether a key still counts, and the remaining days shown for it.
    @Test
    public void expiryAndRemainingDays() throws Exception {
        TestSupport.remoteConfig("tree_unexpire", false, "tree_expire_message", "Expired key");
        // No AUTH values are stored yet, so the key does not count.
        assertFalse(MainActivity.authenticated(app));
        // 1.9 days ahead is shown as 1 day, so partial days are dropped.
        authenticate(System.currentTimeMillis() + DAY * 19 / 10);
        assertTrue(MainActivity.authenticated(app));
        assertEquals(" Remaining 1 days. ", text(started(), R.id.remaining));

        // An end time one day in the past shows 0 days.
        authenticate(System.currentTimeMillis() - DAY);
        assertEquals(" Remaining 0 days. ", text(started(), R.id.remaining));
        ProfileManager.getInstance(app).addProfile(new VpnProfile("old", ""));
        // With an expired key, authenticated() returns false and the stored profiles are removed.
        assertFalse(MainActivity.authenticated(app));
        assertTrue(ProfileManager.getInstance(app).getProfiles().isEmpty());

        // With tree_unexpire true an expired key still counts, and the configured expire message
        // replaces the day count.
        TestSupport.remoteConfig("tree_unexpire", true, "tree_expire_message", "Expired key");
        assertTrue(MainActivity.authenticated(app));
        assertEquals("Expired key", text(started(), R.id.remaining));

        ReflectionHelpers.setStaticField(MainActivity.class, "softExpire", false);
        // With all AUTH values removed, the text is " Remaining 0 days." with no trailing space,
        // unlike the expired-key text.
        app.getSharedPreferences("AUTH", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(" Remaining 0 days.", text(started(), R.id.remaining));
        new Storage(app).setAuthMode(200);
        // Auth mode 200 leaves the remaining text empty.
        assertEquals("", text(started(), R.id.remaining));
    }

    /**
     * Writes the two values that mark a key as authenticated and give its end time in epoch
     * milliseconds.
     */
    private void authenticate(long endTime) {
        app.getSharedPreferences("AUTH", Context.MODE_PRIVATE).edit()
                .putBoolean("is_authenticated", true).putLong("end_time", endTime).commit();
    }

    /** Starts MainActivity and waits for the fetched config to be applied (support shown). */
    private static MainActivity started() throws InterruptedException {
        // Every call builds a new activity, so each one reads the current preferences and config.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.lyt_help).getVisibility() == View.VISIBLE);
        return main;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
