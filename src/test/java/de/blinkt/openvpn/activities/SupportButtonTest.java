/*
 * Checks that on LandingPage, LoginActivity and MainActivity, once the fetched config makes the
 * help layout visible, the support button starts an ACTION_VIEW intent to wa.me with the
 * configured number.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportButtonTest {

    // After the config fetch, the support button of each screen opens the WhatsApp chat.
    @Test
    public void supportOpensWhatsAppChat() throws Exception {
        TestSupport.remoteConfig("tree_whatsapp_support_number", "15550123456");
        for (Class<? extends Activity> screen :
                java.util.Arrays.asList(LandingPage.class, LoginActivity.class, MainActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            View help = activity.findViewById(R.id.lyt_help);
            TestSupport.waitFor(() -> help.getVisibility() == View.VISIBLE);
            // Drops intents started during setup so that the intent checked next is the one from
            // the click.
            shadowOf(activity).clearNextStartedActivities();
            activity.findViewById(R.id.btn_support).performClick();
            Intent chat = shadowOf(activity).getNextStartedActivity();
            // The screen's simple name is the failure message, which shows which screen failed.
            assertEquals(screen.getSimpleName(), Intent.ACTION_VIEW, chat.getAction());
            assertEquals("https://wa.me/15550123456", chat.getDataString());
        }
    }
}
