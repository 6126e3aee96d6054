/*
 * Launches LandingPage through the manifest's launcher intent and checks its routes. With no
 * payment, plans are offered. A still-valid key or a stored pass goes to MainActivity. Plans can
 * be selected and bought through the PlayStore test billing. setUp clears the store and serves the
 * default Remote Config again before each test, so store items and config values do not carry
 * over. The qualifiers fix the screen at 800x1280 dp; item() needs a bound view holder at every
 * position it checks.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class LandingPageTest {
    /**
     * Plan titles in adapter order, for positions 0 to 2 in both lists.
     */
    private static final String[] TITLES = {"1 Month", "6 Months", "12 Months"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PlayStore.clear();
        TestSupport.remoteConfig();
    }

    // No key, no stored pass, billing unpaid -> plans offered, recommended one highlighted.
    @Test
    public void launchOffersPlansWhenUnpaid() throws Exception {
        LandingPage page = launch();
        // This status text means the billing check has finished; settle then runs 100 ms of posted
        // main-looper work.
        TestSupport.waitFor(() -> "No Subscription enabled".equals(text(page, R.id.tv_status)));
        settle();
        assertEquals(View.GONE, page.findViewById(R.id.lyt_loading).getVisibility());
        assertEquals("4067", text(page, R.id.tv_app_version));
        // Position 1 is expected to be highlighted, not the first plan.
        assertHighlighted(page, 1);
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    // A key still valid -> auth mode 201 and MainActivity; a stored pass (200) -> MainActivity
    // with the async validator.
    @Test
    public void launchRoutesStoredPassesToMainActivity() throws Exception {
        // An end_time one day ahead keeps the key valid.
        app.getSharedPreferences("AUTH", 0).edit().putBoolean("is_authenticated", true)
                .putLong("end_time", System.currentTimeMillis() + 86400000L).commit();
        Intent next = nextActivity(launch());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(201, new Storage(app).getAuthMode());
        // The key path must not ask for the asynchronous validation.
        assertTrue(!next.getBooleanExtra(LandingPage.ASYNC_VALIDATION_REQUIRED, false));

        // Clearing AUTH makes the second launch take the stored-pass path instead of the key path.
        app.getSharedPreferences("AUTH", 0).edit().clear().commit();
        new Storage(app).setAuthMode(200);
        next = nextActivity(launch());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LandingPage.ASYNC_VALIDATION_REQUIRED, false));
    }

    // Navigator tap highlights only; Subscribe buys the selected plan; a card tap highlights
    // and buys its own. Only 1 Month is in the store's catalogue, so only buying it reaches the
    // user's cancel. Its card shows the store's price, cents included.
    @Test
    public void plansSelectAndPurchase() throws Exception {
        // A price of 6490000 is shown as "USD 6.49", so it is counted in millionths of the
        // currency unit.
        PlayStore.addTestSkuDetails(new SkuDetails("tree_pro_1m", "USD", 6490000));
        LandingPage page = launch();
        TestSupport.waitFor(() -> "No Subscription enabled".equals(text(page, R.id.tv_status)));
        settle();
        assertEquals("USD 6.49", ((TextView) item(page, R.id.rv_plans, 0)
                .findViewById(R.id.tv_selling_price)).getText().toString());

        // A tap in the navigator only moves the highlight to 0; no purchase starts, so no toast is
        // shown.
        item(page, R.id.rv_plan_navigator, 0).performClick();
        settle();
        assertHighlighted(page, 0);
        assertEquals(0, ShadowToast.shownToastCount());
        page.findViewById(R.id.btn_subscribe).performClick();
        settle();
        assertTrue(ShadowToast.showedToast("Cancelled By User"));

        ShadowToast.reset();
        // Plan 2 is not in the store's catalogue, so selecting it and pressing Subscribe produces
        // no toast.
        item(page, R.id.rv_plans, 2).performClick();
        page.findViewById(R.id.btn_subscribe).performClick();
        settle();
        assertHighlighted(page, 2);
        assertEquals(0, ShadowToast.shownToastCount());

        // Tapping card 0 highlights that plan and buys it. The test store's cancellation produces
        // the toast.
        item(page, R.id.rv_plans, 0).performClick();
        settle();
        assertHighlighted(page, 0);
        assertTrue(ShadowToast.showedToast("Cancelled By User"));
    }

    /**
     * Checking that the launcher is LandingPage ties these tests to the manifest's launcher entry.
     */
    private LandingPage launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LandingPage.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LandingPage.class, launch).setup().get();
    }

    private static Intent nextActivity(LandingPage page) throws Exception {
        // peek waits without consuming the intent; getNextStartedActivity then removes it from the
        // queue.
        TestSupport.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        return shadowOf(page).getNextStartedActivity();
    }

    /** Both lists show the three plans; only the one at the index is highlighted. */
    private static void assertHighlighted(LandingPage page, int index) {
        for (int i = 0; i < TITLES.length; i++) {
            View nav = item(page, R.id.rv_plan_navigator, i);
            View card = item(page, R.id.rv_plans, i);
            assertEquals(TITLES[i], ((TextView) nav.findViewById(R.id.tv_subs_nav_title_)).getText().toString());
            assertEquals(TITLES[i], ((TextView) card.findViewById(R.id.tv_validity_title)).getText().toString());
            // Only the highlighted navigator title has a background; the others have none.
            assertEquals(i == index, nav.findViewById(R.id.tv_subs_nav_title_).getBackground() != null);
            assertEquals(i == index,
                    card.findViewById(R.id.img_selected).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * The holder is null when the position is not laid out, so assertNotNull fails with a clear
     * message instead of a NullPointerException.
     */
    private static View item(LandingPage page, int list, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) page.findViewById(list))
                .findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String text(LandingPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * idleFor advances the main looper's clock by 100 ms and runs the delayed posts that fall due
     * in that window.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
