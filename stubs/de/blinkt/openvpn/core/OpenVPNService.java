// Stand-in for the OpenVPN core's service (the de.blinkt.openvpn library is not in this repo).
// The VPN engine (tun device, openvpn process) is a device and isn't rebuilt: "connecting" starts
// the app's local tunnel (com.mitavio.proxy.ProxyServer) and marks VpnStatus connected.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mitavio.proxy.ProxyServer;

/** Started by LaunchVPN with a profile UUID; bound (START_SERVICE) to stop. */
public class OpenVPNService extends Service {
    /** The UUID string of the profile to connect. */
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            ProxyServer.closeInstance();
            VpnStatus.setDisconnected();
            if (!replaceConnection) {
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String profileUuid = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE_UUID);
        if (profileUuid == null) {
            return START_NOT_STICKY;
        }
        ProxyServer.startInstance(this);
        VpnStatus.setConnected(profileUuid);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
