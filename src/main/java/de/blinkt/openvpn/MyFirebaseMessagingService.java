/*
 * Handles Firebase Cloud Messaging data messages. It acts on three parts of the payload: an auth
 * result, a mandatory-version number and a restart flag. An authSuccess of "true" records the
 * authenticated state and an expiry in the "AUTH" SharedPreferences, stores servers, key and pro
 * status through Storage, logs an analytics event and broadcasts success inside the app's package.
 * Any other value broadcasts the failure reason instead. A "restart" value of "true" removes every
 * VPN profile, asks the VPN service to stop and then ends the process.
 */
package de.blinkt.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitavio.servers.ServerUpdation;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String AUTH_SUCCESS = "auth_success";
    public static final String SERVER_UPDATION_BY_PUSH = "server_updation_by_push";
    public static final String UPDATION_STATUS = "updation_status";
    public static final String STUNNEL_SERVERS = "stunnel_servers";

    public static final String SERVER_UPDATION_START = "START";
    public static final String SERVER_UPDATION_END = "END";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the restart flag decides this; the auth and version handlers cannot trigger a
        // restart.
        boolean shouldRebirth = false;
        Map<String, String> data = message.getData();

        // The restart step runs last, so the preferences and storage written by the handlers
        // before it are in place before the process exits.
        if (data != null) {
            handleAuth(data);
            handleUpdation(data);
            shouldRebirth = explicitRestart(data);
        }

        if (shouldRebirth) {
            removeProfile(this);
            triggerRebirth(this);
        }
    }



    private void handleAuth(Map<String, String> data) {
        // Boolean.valueOf(null) is false, so a message with no authSuccess key takes the failure
        // branch, and its reason may be null.
        String authSuccess = data.get("authSuccess");
        Storage storage = new Storage(this);
        if (Boolean.valueOf(authSuccess)) {
            SharedPreferences pref = getSharedPreferences("AUTH", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("is_authenticated", true);
            // Example: remainingValidity "86400000" sets end_time one day past now. A missing or
            // non-numeric value throws NumberFormatException out of onMessageReceived, so the
            // restart step for that message never runs.
            editor.putLong("end_time",
                    System.currentTimeMillis() + Long.valueOf(data.get("remainingValidity")));
            // commit writes synchronously, so the broadcast below is sent only after the flag and
            // expiry are stored.
            editor.commit();
            storage.setServers("localhost:4000");
            storage.setStunnelServers(data.get("server_encrypted"));
            storage.setSecretKey(data.get("key"));
            storage.setAuthMode(201);
            storage.setIsProUser(isPro(data));
            invalidateKey(data.get("key"));
            broadcastAuthStatus(null, data.get("server_encrypted"), true);
        } else {
            String fail = data.get("loginFailureReason");
            broadcastAuthStatus(fail, null, false);
        }
    }

    /**
     * Missing key gives false; parseBoolean accepts "true" in any letter case and treats
     * everything else as false.
     */
    private boolean isPro(Map<String, String> map) {
        try {
            if(map.containsKey("isPro")) {
                return Boolean.parseBoolean(map.get("isPro"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void broadcastUpdateServerStatus() {
        if (System.currentTimeMillis() - ServerUpdation.lastUpdatedTime < ServerUpdation.SERVER_UPDATE_INTERVAL) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(SERVER_UPDATION_BY_PUSH);
        intent.setPackage(getPackageName());
        intent.putExtra(UPDATION_STATUS, SERVER_UPDATION_END);
        sendBroadcast(intent);
    }

    /**
     * Sends the received key and this device's id as an analytics event named
     * "ecommerce_purchase".
     */
    private void invalidateKey(String key) {
        Storage storage = new Storage(this);
        Bundle bundle = new Bundle();
        bundle.putString("action", "keyinvalidate");
        bundle.putString("key", key);
        bundle.putString("deviceId", storage.getDeviceId());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle);
    }

    /**
     * setPackage limits delivery to this app's own receivers; message and server extras may be
     * null.
     */
    private void broadcastAuthStatus(String message, String stunnelServer, boolean authSuccess) {
        Intent intent = new Intent();
        intent.setAction("com.mitavio.newlife");
        intent.setPackage(getPackageName());
        intent.putExtra("auth_status_message", message);
        intent.putExtra("auth_success", authSuccess);
        intent.putExtra("stunnel_servers", stunnelServer);
        sendBroadcast(intent);
    }

    /**
     * A missing flag gives false; Boolean.valueOf is case-insensitive, so "TRUE" also restarts.
     */
    private boolean explicitRestart(Map<String, String> data) {
        try {
            String restartFlagString = data.get("restart");
            return restartFlagString != null ? Boolean.valueOf(restartFlagString) : false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Example: "4100" is stored as the mandatory version and returns true because it exceeds 4067,
     * the same number initializeMap gives LAST_MANDATORY_VERSION as its default. A missing or
     * non-numeric value throws inside the try, stores nothing and returns false.
     */
    private boolean handleUpdation(Map<String, String> data) {
        long updatedVersion;
        try {
            updatedVersion = Long.valueOf(data.get(Configuration.LAST_MANDATORY_VERSION));
            Storage storage = new Storage(this);
            storage.setMandatoryVersion(updatedVersion);
            return updatedVersion > 4067L;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Binding delivers the service on a callback that runs later, so the calling thread sleeps
     * five seconds to give that callback time to ask the service to stop before triggerRebirth
     * exits.
     */
    public static void stopVpn(final Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                IOpenVPNServiceInternal mService = IOpenVPNServiceInternal.Stub.asInterface(service);

                try {
                    if (mService != null)
                        mService.stopVPN(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                } catch (NullPointerException e) {
                    // Reached when the call inside the try throws a null reference; the user is
                    // shown a short notice instead of a crash.
                    Toast.makeText(context, "No Rebirth required", Toast.LENGTH_SHORT).show();
                }
                // Unbinds right after the one stop request so this connection does not keep the
                // service bound.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, Context.BIND_AUTO_CREATE);

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * exit(0) ends the whole process, so no code after this call runs in any caller.
     */
    public static void triggerRebirth(final Context context) {
        stopVpn(context);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Iterates over a snapshot of the profiles, so removals made during the loop don't change what
     * is being iterated; a null profile collection means there is nothing to remove.
     */
    public static void removeProfile(final Context context) {
        Collection<VpnProfile> mProfiles = ProfileManager.getInstance(context).getProfiles();
        if (mProfiles == null) {
            return;
        }
        ArrayList<VpnProfile> collection = new ArrayList<>(mProfiles);
        for (VpnProfile vpnProfile : collection) {
            ProfileManager.getInstance(context).removeProfile(context, vpnProfile);
        }
    }
}
