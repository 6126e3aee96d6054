/*
 * Checks two things. First, Helper.scheduleJob keeps a single periodic AuthMonitor job per key.
 * Second, when the licence server refuses, an AuthMonitor check removes the profiles, disconnects
 * the VPN and clears the authentication flag. TestSupport.licenceServer changes the served verify
 * URL, so tearDown serves the default config again, and also stops the server, closes the proxy
 * and resets VpnStatus.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Looper;

import com.mitavio.proxy.ProxyServer;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.Helper;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthMonitorTest {
    /**
     * Kept in a field so that tearDown stops the server even when an assertion fails; it stays
     * null if the test fails before the server starts.
     */
    private HttpServer licenceServer;

    @After
    public void tearDown() throws Exception {
        if (licenceServer != null) licenceServer.stop(0);
        ProxyServer.closeInstance();
        VpnStatus.setDisconnected();
        TestSupport.remoteConfig();
    }

    // The scheduled re-check runs against the licence server; its refusal signs the user out.
    @Test
    public void scheduledCheckSignsOutOnRefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Helper.scheduleJob(app, "KEY-1234");
        // The second call with the same key must leave the number of pending jobs at one.
        Helper.scheduleJob(app, "KEY-1234"); // the same key replaces its job
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(AuthMonitor.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());
        // Two hours, which is 2 × 60 × 60 × 1000 = 7,200,000 ms.
        assertEquals(2 * 60 * 60 * 1000L, jobs.get(0).getIntervalMillis());

        // Serves tree_unexpire as false in Remote Config, together with a verify URL that points
        // at the newly started server.
        licenceServer = TestSupport.licenceServer("tree_unexpire", false);
        // commit() rather than apply() writes the key and flag synchronously, before handle()
        // reads them.
        app.getSharedPreferences("AUTH", 0).edit().putString(AuthMonitor.SECRET_KEY, "KEY-1234")
                .putBoolean(AuthMonitor.IS_AUTHENTICATED, true).commit();
        // Adds a profile so that its removal can be observed afterwards.
        ProfileManager.getInstance(app).addProfile(new VpnProfile("tcp", "remote localhost 443"));
        OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), vpn.onBind(null));
        VpnStatus.setConnected("tcp");

        // Calls handle() directly on a created service, instead of waiting for the job scheduler
        // to run it.
        Robolectric.buildService(AuthMonitor.class).create().get().handle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProfileManager.getInstance(app).getProfiles().isEmpty());
        assertFalse(VpnStatus.isVPNActive());
        assertFalse(app.getSharedPreferences("AUTH", 0).getBoolean(AuthMonitor.IS_AUTHENTICATED, true));
    }
}
