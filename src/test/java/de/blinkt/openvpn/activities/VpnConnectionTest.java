/*
 * Robolectric test of a whole VPN session. A tap on a profile in MainActivity starts LaunchVPN,
 * which starts OpenVPNService; the test builds that service itself and asserts the proxy is
 * running and the profile is connected. The connection is then restarted against a local tunnel
 * server, and the test checks that bytes written to the local proxy come back unchanged. Finally
 * the service binder is registered and Utils.stopVpn must stop both the connection and the proxy.
 * tearDown resets the static proxy, status and config so later tests start clean.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mitavio.helper.Utils;
import com.mitavio.proxy.ProxyServer;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import standin.TunnelServer;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {

    @After
    public void tearDown() throws Exception {
        // ProxyServer keeps a static instance; closing it frees its port for later tests.
        ProxyServer.closeInstance();
        VpnStatus.setDisconnected();
        TestSupport.remoteConfig();
    }

    // A tap on a profile in MainActivity's list connects it (local tunnel on 2412), a restart
    // keeps the tunnel relaying; stopVpn ends it.
    @Test
    public void profileTapConnectsAndStopVpnDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.remoteConfig();
        VpnProfile profile = new VpnProfile("tcp", "remote localhost 443");
        ProfileManager.getInstance(app).addProfile(profile);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the list holds the profile's row before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = findList(main.findViewById(R.id.pager));
        shadowOf(main).clearNextStartedActivities();
        // Taps the first row, the only profile added.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LaunchVPN.class, launch).setup();
        // LaunchVPN is expected to start OpenVPNService; Robolectric records the start without
        // running the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), start.getComponent().getClassName());
        // Builds and starts the service with flags 0 and start id 1, as the system would for the
        // recorded intent.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1).get();
        assertTrue(ProxyServer.isServerRunning());
        assertTrue(VpnStatus.isVPNConnected());
        assertEquals(profile.getUUID().toString(), VpnStatus.getLastConnectedVPNProfile());

        // A streaming box or a second tap restarts the connection while it is up; the local
        // tunnel must still relay to the tunnel server afterwards.
        try (TunnelServer tunnelServer = TunnelServer.start(0, 0)) {
            // Both the stored server list and the PORT config point at the local tunnel server's
            // port.
            new Storage(app).setStunnelServers("127.0.0.1:" + tunnelServer.getTunnelPort());
            TestSupport.remoteConfig(Configuration.PORT, tunnelServer.getTunnelPort());
            Intent restart = new Intent(app, LaunchVPN.class)
                    .putExtra(LaunchVPN.EXTRA_KEY, VpnStatus.getLastConnectedVPNProfile());
            Robolectric.buildActivity(LaunchVPN.class, restart).setup();
            // Delivers the restart to the same service instance with start id 2, as happens when
            // it is already running.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            byte[] sent = "restarted".getBytes(StandardCharsets.UTF_8);
            byte[] received = new byte[sent.length];
            // Bytes written to the local proxy on ProxyServer.PORT must come back unchanged
            // through the tunnel server.
            try (Socket socket = new Socket("localhost", ProxyServer.PORT)) {
                // A ten-second read timeout makes a broken relay fail the test instead of hanging
                // it.
                socket.setSoTimeout(10000);
                socket.getOutputStream().write(sent);
                new DataInputStream(socket.getInputStream()).readFully(received);
            }
            assertArrayEquals(sent, received);
        }

        // Registers the service's binder so that the bindService call made by stopVpn reaches this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        Utils.stopVpn(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VpnStatus.isVPNConnected());
        assertFalse(ProxyServer.isServerRunning());
    }

    /**
     * Depth-first search for the first ListView under the view; returns null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
