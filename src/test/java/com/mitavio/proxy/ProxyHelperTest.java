/*
 * Checks ProxyHelper.getFinalProtocol. It takes a stored protocol name and a list, which is empty
 * in every case here, and can replace the protocol with the Remote Config fallback for Android 6
 * and 7. SDK_INT is overwritten by reflection to try several API levels, so the real value is kept
 * in a field and written back after each test.
 */
package com.mitavio.proxy;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProxyHelperTest {
    /**
     * Read when the test instance is created, before any test changes SDK_INT.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void tearDown() throws Exception {
        // Robolectric 4.18.1 has no SDK 23..25 here, so those are set by hand and restored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Restores the default Remote Config, so a fallback set by one test does not reach the
        // next.
        TestSupport.remoteConfig();
    }

    // The protocol ProxyServer relays with; unknown or empty names give HTTP.
    @Test
    public void keepsKnownProtocolsAndFallsBackToHttp() {
        for (String known : new String[]{"SOCKS", "HTTP", "HTTPS", "DUAL_HTTP", "DUAL_HTTPS",
                "SOCKET_DUAL_HTTP", "SOCKET_DUAL_HTTPS"}) {
            // Each of the seven known names comes back unchanged.
            assertEquals(known, ProxyHelper.getFinalProtocol(known, new String[0]));
        }
        assertEquals("HTTP", ProxyHelper.getFinalProtocol("QUIC", new String[0]));
        assertEquals("HTTP", ProxyHelper.getFinalProtocol("", new String[0]));
    }

    // protocol_fallback_for_android_6_and_7 replaces the protocol on SDK 23..25 only.
    @Test
    public void usesAndroid6And7FallbackOnlyOnSdk23To25() throws Exception {
        TestSupport.remoteConfig(Configuration.PROTOCOL_FALLBACK_ANDROID_6_7, "SOCKS");
        // 22 and 26 lie just outside the range and keep HTTPS. 23 and 25, the ends of the range,
        // take the SOCKS fallback. The runner's own SDK level is expected to keep HTTPS.
        int[] sdks = {22, 23, 25, 26, sdk};
        String[] expected = {"HTTPS", "SOCKS", "SOCKS", "HTTPS", "HTTPS"};
        for (int i = 0; i < sdks.length; i++) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdks[i]);
            assertEquals("SDK " + sdks[i], expected[i],
                    ProxyHelper.getFinalProtocol("HTTPS", new String[0]));
        }
        // With the default Remote Config back in place, SDK 24 keeps HTTPS, so the replacement
        // comes from the configured value and not from the SDK level alone.
        TestSupport.remoteConfig();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        assertEquals("HTTPS", ProxyHelper.getFinalProtocol("HTTPS", new String[0]));
    }
}
