package com.mitavio.proxy;

import android.os.Build;

import de.blinkt.openvpn.Configuration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProxyHelper {
    private static final List<String> PROTOCOLS = Arrays.asList("SOCKS", "HTTP", "HTTPS",
            "DUAL_HTTP", "DUAL_HTTPS", "SOCKET_DUAL_HTTP", "SOCKET_DUAL_HTTPS");

    /**
     * The protocol ProxyServer relays with: the stored one (Remote Config maram_chattam_v2), or on
     * Android 6 and 7 (API 23 to 25) protocol_fallback_for_android_6_and_7 when that is set. An
     * unknown or empty name gives "HTTP". sslProtocols does not change the result.
     */
    public static String getFinalProtocol(String protocol, String[] sslProtocols) {
        String name = protocol;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            String fallback = Configuration.getRemoteConfig()
                    .getString(Configuration.PROTOCOL_FALLBACK_ANDROID_6_7);
            if (fallback != null && !fallback.trim().isEmpty()) {
                name = fallback;
            }
        }
        if (name == null) {
            return "HTTP";
        }
        name = name.trim().toUpperCase(Locale.ROOT);
        return PROTOCOLS.contains(name) ? name : "HTTP";
    }
}
