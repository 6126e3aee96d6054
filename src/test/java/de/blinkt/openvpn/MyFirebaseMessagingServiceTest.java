/*
 * Sends data-only push messages to MyFirebaseMessagingService and checks their effect on an open
 * LoginActivity, the AUTH preferences, Storage and LandingPage's routing. Each push creates a
 * fresh service and calls onMessageReceived directly, so no messaging connection is needed. The
 * failure push has to come before the success push, because the success push finishes the login
 * activity.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import de.blinkt.openvpn.activities.LandingPage;
import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * The Robolectric application whose AUTH preferences and Storage the success push writes to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // A failure push shows its reason on the login screen; a success push stores the key's
    // state, LoginActivity returns PASSED_BY_PUSH and LandingPage opens MainActivity.
    @Test
    public void authPushesReachLoginScreen() throws Exception {
        TestSupport.remoteConfig();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        push("authSuccess", "false", "loginFailureReason", "Key blocked");
        // Idles the main looper so that anything the push posted there has run before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Key blocked", ((TextView) login.findViewById(R.id.server_response)).getText().toString());

        // A remainingValidity of 86400000 ms is one day, so the stored end_time must lie after the
        // current time.
        push("authSuccess", "true", "remainingValidity", "86400000", "server_encrypted", "127.0.0.1:4430",
                "key", "K1", "isPro", "true", "s2_mandatory_version", "4070");
        SharedPreferences auth = app.getSharedPreferences("AUTH", 0);
        assertTrue(auth.getBoolean("is_authenticated", false));
        assertTrue(auth.getLong("end_time", 0) > System.currentTimeMillis());
        Storage storage = new Storage(app);
        assertEquals("127.0.0.1:4430", storage.readStunnelFromFile());
        assertEquals("K1", storage.secretKey());
        assertEquals(201, storage.getAuthMode());
        assertTrue(storage.isProUser());
        assertEquals(4070, storage.getMandatoryVersion());
        // The login activity is only checked for finishing after another idle, which lets posted
        // work run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertEquals(LandingPage.PASSED_BY_PUSH, shadowOf(login).getResultCode());

        LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
        shadowOf(landing).clearNextStartedActivities();
        // onActivityResult is not public, so it is reached through reflection with setAccessible
        // and called as the system would call it after the login activity returns.
        Method result = LandingPage.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // The data intent is null, so the routing can only depend on the request code LOGIN and
        // the result code PASSED_BY_PUSH.
        result.invoke(landing, LandingPage.LOGIN, LandingPage.PASSED_BY_PUSH, null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds the message data from alternating keys and values. For example, push("a", "1", "b",
     * "2") gives {a=1, b=2}. An odd number of arguments makes keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }
}
