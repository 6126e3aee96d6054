/*
 * Robolectric test of the path from MainActivity's log button to LogWindow: it checks that the
 * click starts LogWindow, logs a warning through VpnStatus, launches LogWindow with that same
 * intent and looks for the warning in the text of the window's views.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogWindowTest {

    // MainActivity's log button opens LogWindow, which shows the VPN log.
    @Test
    public void logButtonShowsVpnLog() throws Exception {
        TestSupport.remoteConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops activities started during setup, so the next started activity is the one opened by
        // the click.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btn_log).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogWindow.class.getName(), intent.getComponent().getClassName());

        // Logged before LogWindow is built; the window is expected to show it with a "W: " prefix.
        VpnStatus.logWarning("probe line");
        LogWindow window = Robolectric.buildActivity(LogWindow.class, intent).setup().get();
        // Runs work posted to the main looper so the log view is filled before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(window.getWindow().getDecorView()).contains("W: probe line"));
    }

    /**
     * Depth-first walk that appends each TextView's text followed by a newline; the result is only
     * searched, so the order does not matter.
     */
    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
