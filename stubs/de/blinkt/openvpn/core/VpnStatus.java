// Stand-in for the OpenVPN core's status and log (the de.blinkt.openvpn library is not in this
// repo): OpenVPNService marks the stand-in tunnel connected or disconnected; anyone may log.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

/** VPN state and the VPN log. Thread-safe: the tunnel logs from its worker threads. */
public class VpnStatus {
    private static final List<String> sLog = new ArrayList<>();
    private static boolean sConnected = false;
    private static String sLastConnectedProfile;

    public static synchronized boolean isVPNActive() {
        return sConnected;
    }

    public static synchronized boolean isVPNConnected() {
        return sConnected;
    }

    /** UUID string of the profile last connected, or null if none has been. */
    public static synchronized String getLastConnectedVPNProfile() {
        return sLastConnectedProfile;
    }

    /** Called by OpenVPNService once the tunnel for this profile is up. */
    public static synchronized void setConnected(String profileUuid) {
        sConnected = true;
        sLastConnectedProfile = profileUuid;
        logInfo("Connected with profile " + profileUuid);
    }

    /** Called by OpenVPNService once the tunnel is closed. */
    public static synchronized void setDisconnected() {
        sConnected = false;
        logInfo("Disconnected");
    }

    public static void logInfo(String message) {
        addLine("I: " + message);
    }

    public static void logWarning(String message) {
        addLine("W: " + message);
    }

    public static void logException(Exception e) {
        addLine("E: " + e);
    }

    /** A copy of the log lines, oldest first, each prefixed with its level (I:, W:, E:). */
    public static synchronized List<String> getLogLines() {
        return new ArrayList<>(sLog);
    }

    private static synchronized void addLine(String line) {
        sLog.add(line);
    }
}
