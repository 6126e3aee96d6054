// Stand-in for the OpenVPN UI's launcher activity (the de.blinkt.openvpn library is not in this
// repo): starts OpenVPNService for the profile named by the shortcut extra, then finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String profileUuid = getIntent().getStringExtra(EXTRA_KEY);
        VpnProfile profile = profileUuid == null ? null : ProfileManager.get(this, profileUuid);
        if (profile == null) {
            VpnStatus.logWarning("Cannot connect: no profile with UUID " + profileUuid);
        } else {
            Intent start = new Intent(this, OpenVPNService.class);
            start.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
            startService(start);
        }
        finish();
    }
}
