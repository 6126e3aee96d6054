// Stand-in for the OpenVPN UI's profile importer (the de.blinkt.openvpn library is not in this
// repo): imports the .ovpn file at the intent's file:// Uri as a profile named after the file.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigConverter extends Activity {
    public static final String IMPORT_PROFILE = "de.blinkt.openvpn.IMPORT_PROFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (IMPORT_PROFILE.equals(getIntent().getAction()) && data != null) {
            importProfile(data);
        }
        finish();
    }

    private void importProfile(Uri data) {
        if (!"file".equals(data.getScheme()) || data.getPath() == null) {
            VpnStatus.logWarning("Cannot import " + data + ": not a file");
            return;
        }
        File file = new File(data.getPath());
        try {
            String config = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String name = file.getName();
            if (name.endsWith(".ovpn")) {
                name = name.substring(0, name.length() - ".ovpn".length());
            }
            ProfileManager.getInstance(this).addProfile(new VpnProfile(name, config));
            VpnStatus.logInfo("Imported profile " + name);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }
}
