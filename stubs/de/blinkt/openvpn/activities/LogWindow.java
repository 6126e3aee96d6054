// Stand-in for the OpenVPN UI's log screen (the de.blinkt.openvpn library is not in this repo):
// hosts LogFragment, which shows VpnStatus's log.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.fragments.LogFragment;

public class LogWindow extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LogFragment())
                    .commit();
        }
    }
}
