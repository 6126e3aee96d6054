// Stand-in for the OpenVPN UI's base activity (the de.blinkt.openvpn library is not in this repo):
// a plain Activity that MainActivity extends.
package de.blinkt.openvpn.activities;

import android.app.Activity;

public class BaseActivity extends Activity {
}
