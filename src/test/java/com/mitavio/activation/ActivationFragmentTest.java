/*
 * Drives the activation fragment against a local licence server from TestSupport. The fragment is
 * added to a bare activity, a key is typed and the activate button is clicked. The test then polls
 * until the response view shows the server's refusal text. The server is stopped in a finally
 * block, so a failed assertion does not leave it running for later tests.
 */
package com.mitavio.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import com.mitavio.newlife.R;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationFragmentTest {

    // The fragment, hosted in a plain activity, sends the typed key to the licence server and
    // shows its refusal, with the button enabled again.
    @Test
    public void keyRefusedByLicenceServer() throws Exception {
        HttpServer server = TestSupport.licenceServer();
        try {
            // The permission is granted on the application before the fragment exists, so it is
            // already in place when the fragment is created.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            ActivationFragment fragment = new ActivationFragment();
            // commitNow attaches the fragment synchronously, so its views can be looked up on the
            // host right away.
            host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

            ((TextView) host.findViewById(R.id.input_secret_key)).setText("KEY-123");
            host.findViewById(R.id.btn_activate).performClick();
            // The button is disabled right after the click, while the reply is still pending;
            // waitFor then polls until the refusal arrives.
            assertFalse(host.findViewById(R.id.btn_activate).isEnabled());
            TextView response = host.findViewById(R.id.tv_server_response);
            TestSupport.waitFor(() -> LicenceServer.REFUSAL.equals(response.getText().toString()));
            assertTrue(host.findViewById(R.id.btn_activate).isEnabled());
        } finally {
            server.stop(0);
        }
    }
}
