// Stand-in for the OpenVPN core's profile (the de.blinkt.openvpn library is not in this repo):
// a named profile with a UUID that holds the imported config text.
package de.blinkt.openvpn;

import java.util.UUID;

/** A VPN profile: name, UUID and the .ovpn config text it was imported from. */
public class VpnProfile {
    private String mName;
    private String mUuid;
    private String mConfig;

    public VpnProfile(String name, String config) {
        mName = name;
        mConfig = config;
        mUuid = UUID.randomUUID().toString();
    }

    public UUID getUUID() {
        return UUID.fromString(mUuid);
    }

    public String getName() {
        return mName;
    }

    /** The imported config text. */
    public String getConfig() {
        return mConfig;
    }

    /** The name, as list adapters show it. */
    @Override
    public String toString() {
        return mName;
    }
}
