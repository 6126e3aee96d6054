/*
 * Checks MainActivity's background subscription check after LandingPage has passed on a stored
 * pass. With an empty store, the check must stop the VPN, set auth mode 202 and open LandingPage.
 * A Robolectric-built OpenVPNService is registered as the service to bind, so MainActivity's bind
 * reaches a real instance. tearDown resets VpnStatus and closes the ProxyServer instance, both of
 * which are static and would otherwise carry over between tests.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.billingclient.api.PlayStore;
import com.mitavio.proxy.ProxyServer;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncValidationTest {

    @After
    public void tearDown() {
        VpnStatus.setDisconnected();
        ProxyServer.closeInstance();
    }

    // MainActivity's async check finds no subscription: the VPN stops, auth mode 202, LandingPage.
    @Test
    public void unpaidSubscriptionStopsVpnAndOpensLandingPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.remoteConfig();
        // Empties the store state, so the check finds no purchase.
        PlayStore.clear();
        OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        // Without this registration, a bindService call under Robolectric would receive no binder
        // from OpenVPNService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), vpn.onBind(null));
        VpnStatus.setConnected("tcp");
        // LandingPage sends a stored pass (auth mode 200) down this path.
        Storage storage = new Storage(app);
        storage.setAuthMode(200);

        // This extra tells MainActivity to run the asynchronous check.
        Intent intent = new Intent(app, MainActivity.class).putExtra(LandingPage.ASYNC_VALIDATION_REQUIRED, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> startedLandingPage(main));
        assertEquals(202, storage.getAuthMode());
        assertFalse(VpnStatus.isVPNActive());
    }

    /**
     * Drains the started-activity queue and returns true as soon as a LandingPage intent appears.
     * Other intents are consumed and dropped. waitFor calls this again after each idle, so later
     * starts are still seen.
     */
    private static boolean startedLandingPage(MainActivity main) {
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (LandingPage.class.getName().equals(started.getComponent().getClassName())) return true;
        }
        return false;
    }
}
