/*
 * Exercises AdDisplayManager through MainActivity and directly, using placeholder interstitials
 * that appear as dialogs with an "Ad" text and a "Close" button. setShownSecondsAgo writes a shown
 * time straight into the AUTH preferences under the ADType's name, so throttling can be set up
 * without waiting. The singleton and the ad context are static and would carry one test's activity
 * into the next, so both are reset before and after every test. The helpers find the ad dialogs on
 * screen and close them by clicking, idling the main looper so posted callbacks run.
 */
package com.mitavio.ads.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitavio.ads.ADType;
import com.mitavio.ads.MitavioInterstitialAd;
import com.mitavio.ads.mediation.MitavioMediationAdapter;
import com.mitavio.ads.network.PlaceholderInterstitialAd;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayManagerTest {
    /**
     * Built on the application context, so values set through it are in place before MainActivity
     * is created.
     */
    private final Storage storage = new Storage(RuntimeEnvironment.getApplication());

    /** The singleton keeps the Storage of the activity current at its first use: start afresh. */
    @Before
    @After
    public void resetSingleton() throws Exception {
        // Reflection clears the private static instance, so the next getInstance builds a fresh
        // manager for the current context.
        Field field = AdDisplayManager.class.getDeclaredField("adDisplayManager");
        field.setAccessible(true);
        field.set(null, null);
        Configuration.setAdContext(null);
    }

    // On resume a non-paying user gets the interstitial, closing it logs an impression; payers get none.
    @Test
    public void resumeShowsInterstitialToNonPayingUsers() throws Exception {
        TestSupport.remoteConfig();
        // With auth mode 200, starting MainActivity shows no ad and records no RESUME shown time.
        storage.setAuthMode(200);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(adsShowing().isEmpty());
        assertEquals(0, storage.getAdShownTime(ADType.RESUME));

        // With 201 set, the next pause and resume brings up exactly one interstitial.
        storage.setAuthMode(201);
        main.pause().resume();
        List<Dialog> ads = adsShowing();
        assertEquals(1, ads.size());
        // The event count is taken before closing, so the impression is found at this index even
        // if other events were logged earlier.
        int logged = FirebaseAnalytics.getInstance(main.get()).getEvents().size();
        clickClose(ads.get(0));
        assertTrue(adsShowing().isEmpty());
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(main.get()).getEvents();
        assertEquals(logged + 1, events.size());
        FirebaseAnalytics.Event impression = events.get(logged);
        assertEquals("impression", impression.name);
        assertEquals("RESUME", impression.params.getString("adtype"));
    }

    // An ADType shown less than its interval (whole minutes) ago is not shown again.
    @Test
    public void throttlesEachTypeByWholeMinutes() throws Exception {
        Activity activity = adContext();
        MitavioInterstitialAd resumeAd = new PlaceholderInterstitialAd(activity, ADType.RESUME, "unit");
        // The RESUME interval here is three minutes. At 0 s and 179 s the ad is too frequent,
        // because 179 s is only 2 whole minutes. At 180 s it counts as 3 whole minutes and the ad
        // is shown.
        for (long secondsAgo : new long[] {0, 179, 180}) {
            setShownSecondsAgo(ADType.RESUME, secondsAgo);
            boolean shown = secondsAgo >= 180;
            assertEquals(!shown, resumeAd.isAdTooFrequent());
            // showAd applies the same throttle that isAdTooFrequent reports, so a too-frequent
            // type opens no dialog.
            AdDisplayManager.getInstance().showAd(ADType.RESUME, null);
            assertEquals("shown " + secondsAgo + " s ago", shown ? 1 : 0, adsShowing().size());
            // The shown ad is closed, because an ad left on screen would make the next request
            // wait in the queue instead of showing.
            if (shown) clickClose(adsShowing().get(0));
        }
        // The 180 s round has just shown the ad and stored its time as now, so the type is
        // throttled again.
        assertTrue(resumeAd.isAdTooFrequent());
        for (int i = 0; i < 2; i++) { // REWARD has no interval
            // Each call must open a dialog, or get(0) on the empty list fails the test.
            AdDisplayManager.getInstance().showAd(ADType.REWARD, null);
            clickClose(adsShowing().get(0));
        }
    }

    // An ad built for a throttled type shows when that type is due; its own check lets it.
    @Test
    @SuppressWarnings("unchecked")
    public void adOfThrottledTypeShowsWhenDue() throws Exception {
        Activity activity = adContext();
        MitavioMediationAdapter.getInstance().getAd(); // builds the ads of this ad context
        // The adapter's private ads list is emptied by reflection and given a single RESUME
        // placeholder, so the ad shown can only be one built for the throttled type.
        Field field = MitavioMediationAdapter.class.getDeclaredField("ads");
        field.setAccessible(true);
        List<MitavioInterstitialAd> ads = (List<MitavioInterstitialAd>) field.get(MitavioMediationAdapter.getInstance());
        ads.clear();
        ads.add(new PlaceholderInterstitialAd(activity, ADType.RESUME, "unit"));
        // No shown time was set for RESUME, so the type is due and the placeholder's own frequency
        // check lets it through.
        AdDisplayManager.getInstance().showAd(ADType.RESUME, null);
        assertEquals(1, adsShowing().size());
        clickClose(adsShowing().get(0));
        assertTrue(adsShowing().isEmpty());
    }

    // Asked while there is no ad context or another ad runs, an ad waits and follows the next one.
    @Test
    public void queuedAdReplaysAfterTheNextShownAd() throws Exception {
        Activity activity = adContext();
        // With the ad context cleared, the RESUME request cannot show and no shown time is
        // written; the request waits in the queue.
        Configuration.setAdContext(null);
        AdDisplayManager.getInstance().showAd(ADType.RESUME, null);
        assertTrue(adsShowing().isEmpty());
        assertEquals(0, storage.getAdShownTime(ADType.RESUME));

        Configuration.setAdContext(activity);
        boolean[] rewarded = {false};
        // The callback receives whether the reward completed. The one-element array lets the
        // lambda set a flag that the test reads after closing.
        AdDisplayManager.getInstance().showAd(ADType.REWARD, completed -> rewarded[0] = completed);
        assertEquals(1, adsShowing().size());
        // A request while an ad is on screen is queued too; the queue keeps one per type.
        AdDisplayManager.getInstance().showAd(ADType.RESUME, null);
        assertEquals(1, adsShowing().size());
        clickClose(adsShowing().get(0));
        assertTrue(rewarded[0]);
        // The queued type is published once the closed ad has loaded again (waitForAds).
        TestSupport.waitFor(() -> adsShowing().size() == 1);
        // The replayed RESUME ad now has a stored shown time, unlike after the first, refused
        // request.
        assertTrue(storage.getAdShownTime(ADType.RESUME) > 0);
        clickClose(adsShowing().get(0));
        assertTrue(adsShowing().isEmpty());
    }

    /**
     * Sets one fresh activity as both the general context and the ad context, so the manager can
     * show an ad at once.
     */
    private static Activity adContext() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Configuration.setContext(activity);
        Configuration.setAdContext(activity);
        return activity;
    }

    private static void setShownSecondsAgo(ADType type, long seconds) {
        // Stores now minus the given seconds, in milliseconds. commit writes synchronously, so the
        // value is in place before the next frequency check reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("AUTH", 0).edit()
                .putLong(type.name(), System.currentTimeMillis() - seconds * 1000).commit();
    }

    private static void clickClose(Dialog ad) {
        // The ad's content holds a layout whose second child is the Close button. The assertion
        // makes a changed layout fail here instead of clicking the wrong view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Close", ((TextView) layout.getChildAt(1)).getText().toString());
        layout.getChildAt(1).performClick();
        // Idling runs the callbacks posted by the close, so the dialog is gone and the impression
        // is logged before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The placeholder interstitials on screen: dialogs whose first text is "Ad". */
    private static List<Dialog> adsShowing() {
        // Idles first, so dialogs posted to the main looper are already showing when the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> ads = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = dialog.findViewById(android.R.id.content);
            // getShownDialogs also returns dialogs that have since been dismissed, so those not
            // showing are skipped, as are dialogs without a content view.
            if (!dialog.isShowing() || content == null) continue;
            View layout = ((ViewGroup) content).getChildAt(0);
            // Only layouts whose first child is a TextView reading exactly "Ad" count, which
            // leaves out progress dialogs and the other dialogs the app opens.
            if (layout instanceof ViewGroup && ((ViewGroup) layout).getChildAt(0) instanceof TextView
                    && "Ad".contentEquals(((TextView) ((ViewGroup) layout).getChildAt(0)).getText())) {
                ads.add(dialog);
            }
        }
        return ads;
    }
}
