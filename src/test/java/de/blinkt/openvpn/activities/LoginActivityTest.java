/*
 * Robolectric tests of LoginActivity sending a secret key. They cover an empty key, a refusal from
 * a local licence server, the READ_PHONE_STATE rationale dialog followed by a denial, and a stored
 * key sent to a server that cannot be reached. Server answers arrive later, so the tests wait on
 * the response text through TestSupport.waitFor and do not assert right after the click.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * LoginActivity asks for this permission before sending a key; each test either grants it or
     * makes the rationale dialog appear.
     */
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test starts from the default remote config; the unreachable-server test then points
        // VERIFY_URL elsewhere.
        TestSupport.remoteConfig();
    }

    // An empty key does nothing; a key is sent to the licence server, whose refusal is shown
    // in red and the button is enabled again.
    @Test
    public void keyRefusedByLicenceServer() throws Exception {
        // The licence server is stopped in finally, so its port is freed even when an assertion
        // fails.
        HttpServer server = TestSupport.licenceServer();
        try {
            shadowOf(app).grantPermissions(PHONE_STATE);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            TextView response = login.findViewById(R.id.server_response);

            // With the key field empty the click sends nothing: the response stays "" and the
            // button stays enabled.
            login.findViewById(R.id.send_key).performClick();
            assertEquals("", response.getText().toString());
            assertTrue(login.findViewById(R.id.send_key).isEnabled());

            ((TextView) login.findViewById(R.id.secret_key)).setText("KEY-123");
            login.findViewById(R.id.send_key).performClick();
            // The button is disabled while the request is in flight and enabled again once the
            // refusal arrives.
            assertFalse(login.findViewById(R.id.send_key).isEnabled());
            TestSupport.waitFor(() -> LicenceServer.REFUSAL.equals(response.getText().toString()));
            assertEquals(Color.RED, response.getCurrentTextColor());
            assertTrue(login.findViewById(R.id.send_key).isEnabled());
        } finally {
            server.stop(0);
        }
    }

    // Without READ_PHONE_STATE the rationale dialog asks for it; the user's denial -> toast.
    @Test
    public void phoneStatePermissionRationaleThenDenied() {
        // The permission is not granted and the rationale flag is set, so the click shows the
        // dialog and sends nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.secret_key)).setText("KEY-123");
        login.findViewById(R.id.send_key).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app requires the permission to read phone state to continue",
                shadowOf(dialog).getMessage().toString());
        // The positive button requests the permission; idling the looper lets that request be
        // recorded before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PHONE_STATE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        // Gives the system's answer directly, with request code 1 and a denial.
        login.onRequestPermissionsResult(1, new String[]{PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to continue without granting permission", ShadowToast.getTextOfLatestToast());
        // After a denial only the toast appears; no key was sent, so the response stays empty.
        assertEquals("", ((TextView) login.findViewById(R.id.server_response)).getText().toString());
    }

    // The stored key is prefilled and sent; an unreachable licence server -> retry message.
    @Test
    public void storedKeyPrefilledAndServerUnreachable() throws Exception {
        int closedPort;
        // Binds an ephemeral port and closes it at once, so connections to closedPort are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestSupport.remoteConfig(Configuration.VERIFY_URL, "http://127.0.0.1:" + closedPort);
        // Stored before the activity is built, so the key field is filled from it when the screen
        // is created.
        new Storage(app).setSecretKey("KEY-OLD");
        shadowOf(app).grantPermissions(PHONE_STATE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView response = login.findViewById(R.id.server_response);
        assertEquals("KEY-OLD", ((TextView) login.findViewById(R.id.secret_key)).getText().toString());

        login.findViewById(R.id.send_key).performClick();
        // A refused connection shows the retry message and enables the button again.
        TestSupport.waitFor(() -> "Please wait. Trying alternative server".equals(response.getText().toString()));
        assertTrue(login.findViewById(R.id.send_key).isEnabled());
    }
}
