/*
 * Static helpers shared by the VPN client. VPN control goes through the OpenVPN layer: startVPN
 * launches LaunchVPN for the first stored profile, stopVpn binds to OpenVPNService to stop it, and
 * status changes go out as broadcasts keyed by the constants below. Other helpers read HTTP
 * responses, device connectivity, country and stored auth state. A byte framing pair lets encode
 * append four -99 marker bytes to Base64 output, and decode cut at the first such marker before
 * reversing the Base64.
 */
package com.mitavio.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.kempa.IinternetConnectivity;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.Scanner;

public class Utils {

    /**
     * Action and extra names for the two broadcasts; receivers must use the same strings.
     */
    public static final String VPN_STATUS = "vpn_status";
    public static final String BROADCAST_VPN_STATUS = "broadcast_vpn_status";
    public static final String BROADCAST_INTERNET_STATUS = "broadcast_internet_status";
    public static final String INTERNET_STATUS = "internet_status";

    public static void removeProfile(Context context) {
        Collection<VpnProfile> vpnProfiles = ProfileManager.getInstance(context).getProfiles();
        if (vpnProfiles == null) {
            return;
        }
        // Iterating a snapshot keeps the loop unaffected by whatever removeProfile does to the
        // manager's collection.
        for (VpnProfile vpnProfile : new ArrayList<>(vpnProfiles)) {
            ProfileManager.getInstance(context).removeProfile(context, vpnProfile);
        }
    }

    public static void stopVpn(final Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface may return null, in which case only the unbind happens.
                IOpenVPNServiceInternal mService = IOpenVPNServiceInternal.Stub.asInterface(service);
                if (mService != null) {
                    try {
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        VpnStatus.logException(e);
                    }
                }
                // Unbinds from inside the callback, so the binding lasts only for the single stop
                // call.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);

        try {
            // Blocks the calling thread for five seconds after requesting the bind; the stop
            // itself runs whenever onServiceConnected is delivered.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static String decode(String key, String token) {
        // key.getBytes() uses the platform default charset; the result is whatever
        // CipherManager.decrypt returns for token.
        CipherManager manager = new CipherManager(key.getBytes());
        return manager.decrypt(token);
    }

    public static String readFromServer(String url) throws IOException {
        InputStream inputStream = null;
        URL requestURL = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) requestURL.openConnection();
        // Asks the server to close after one response; the connect timeout is 10 s.
        conn.setRequestProperty("Connection", "close");
        conn.setConnectTimeout(10000);
        // Tags this thread's sockets so TrafficStats can attribute the traffic.
        TrafficStats.setThreadStatsTag(61453);
        int code = conn.getResponseCode();
        // Any code below 300 reads the normal body; 300 and above read the error body.
        if (code < 300) {
            inputStream = conn.getInputStream();
        } else {
            inputStream = conn.getErrorStream();
            // An error response without a body has no error stream.
            if (inputStream == null) return "";
        }
        return readStream(inputStream);
    }

    public static void runOnUi(final Handler handler) {
        // A new Handler on the main looper; the callback's action() runs later on the UI thread,
        // not before runOnUi returns.
        android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                handler.action();
            }
        });
    }


    private static String readStream(InputStream inputStream) {
        Scanner scan = new Scanner(inputStream);
        StringBuilder builder = new StringBuilder();
        // Lines are joined with no separator, so a\nb reads as ab.
        while (scan.hasNextLine()) {
            builder.append(scan.nextLine());
        }
        scan.close();
        return builder.toString();
    }

    public static String maskIPForDisplay(String ip) {
        ip = ip.replace("http://", "");
        String[] split = ip.split("\\.");
        String mask = "";
        for (int index = 0; index < split.length; index++) {
            String s = split[index];
            if (index != split.length - 1) {
                String string = "";
                for (int i = 0; i < s.length(); i++) {
                    string += "x";
                }
                mask += string + ".";
            } else {
                mask += s;
            }
        }
        return "http://" + mask;
    }

    public static void fetchFCMToken(final Context context) {
        final Storage storage = new Storage(context);
        // A stored non-empty token ends the call. Otherwise the fetch is asynchronous, and a
        // failure leaves storage untouched, so a later call retries.
        if (storage.getFcmToken() != null && !"".equals(storage.getFcmToken())) {
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        storage.setFcmToken(token);

                    }
                });

    }

    public static byte readByte(InputStream inputStream) {
        try {
            // End of stream (-1) comes back as byte -1; an IOException is rethrown unchecked.
            return (byte) inputStream.read();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeByte(OutputStream outputStream, byte[] data) {
        try {
            outputStream.write(data, 0, data.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encode(byte[] data, int base) {
        // Base64 output is ASCII, so no byte in it is negative and the -99 marker cannot occur
        // inside it.
        byte[] encoded = Base64.encode(data, Base64.DEFAULT);
        // n encoded bytes become n + 4, and the last four are set to -99 below.
        byte[] response = new byte[encoded.length + 4];
        for (int i = 0; i < encoded.length; i++) {
            response[i] = encoded[i];
        }
        response[encoded.length] = -99;
        response[encoded.length + 1] = -99;
        response[encoded.length + 2] = -99;
        response[encoded.length + 3] = -99;
        return response;
    }

    public static byte[] decode(byte[] data) {
        int stoppingIndex = 0;
        // Stops at length - 3 so i + 3 stays in range; the first marker found wins.
        for (int i = 0; i < data.length - 3; i++) {
            if (data[i] == -99 && data[i + 1] == -99 && data[i + 2] == -99 && data[i + 3] == -99) {
                stoppingIndex = i;
                break;
            }
        }
        System.out.println("decoding at " + stoppingIndex);
        // With no marker, stoppingIndex stays 0, so an empty array is decoded.
        byte[] response = new byte[stoppingIndex];
        for (int i = 0; i < response.length; i++) {
            response[i] = data[i];
        }
        try {
            return Base64.decode(response, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed Base64 returns null instead of throwing.
            return null;
        }
    }

    public static void broadcastVPNStatus(Context context,String status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_VPN_STATUS);
        statusIntent.putExtra(VPN_STATUS, status);
        context.sendBroadcast(statusIntent);
    }


    public static void startVPN(Context context) {
        ProfileManager pm = ProfileManager.getInstance(context);
        // Uses the first profile in the manager's iteration order; with none stored, nothing is
        // started.
        VpnProfile profile = pm.getProfiles().isEmpty() ? null : pm.getProfiles().iterator().next();
        if (profile != null) {
            Intent intent = new Intent(context, LaunchVPN.class);
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            context.startActivity(intent);
        }
    }

    public static String getRandomHost(){
       StringBuilder sb = new StringBuilder();
        Random random = new Random();
        while (sb.length() < 9){
            // nextFloat is below 1, so index ranges from 0 to 23, within the 24-character
            // alphabet; the loop yields nine characters.
            int index = (int)(random.nextFloat()*24);
            sb.append("abcdefghijklmnopqrstuvwz".charAt(index));
        }
        return sb.toString();
    }

    public static String getRandomLength(int min,int max){
        // Inclusive range: min 3 and max 5 give 3 + (int)(r * 3) with r in [0, 1), so the result
        // is 3, 4 or 5.
        return String.valueOf(min+(int)(Math.random() * ((max - min) + 1)));
    }

    /**
     * Consumes bytes until an empty line, a bare \n or \r\n, ends a header block, and keeps
     * nothing; reaching end of stream first throws EOFException.
     */
    public static void readHeaders(InputStream input) throws IOException {
        int i = 0;
        byte[] buffer = new byte[1024];
        while (true) {
            int read = input.read();
            if (read == -1) {
                throw new EOFException();
            }
            byte next = (byte) read;
            if (next == '\n') {
                // i counts bytes on the current line, so i == 0, or a lone \r before the \n, marks
                // the blank line.
                if (i == 0 || ((i == 1) && (buffer[0] == '\r'))) {
                    break;
                }
                i = 0;
            } else {
                // Only the first 1024 bytes of a line are stored; the count keeps going, capped to
                // avoid overflow.
                if (i < buffer.length) {
                    buffer[i] = next;
                }
                if (i < Integer.MAX_VALUE) {
                    i++;
                }
            }
        }
    }

    public enum CONNECTION_TYPE {
        WIFI, DATA
    }

    public void checkInternetAccess(final Activity context, final String sampleFiles) {

        ServiceConnection serviceConnection = new ServiceConnection() {
            IinternetConnectivity iconnectivity;
            boolean bounded = false;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                iconnectivity = IinternetConnectivity.Stub.asInterface(service);
                bounded = true;

                try {
                    iconnectivity.isOnline(sampleFiles);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The check runs on in the started service: release the activity's binding.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bounded = false;
            }
        };
        Intent intent = new Intent(context, InternetConnectivity.class);
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void broadCastInternetStatus(Context context, boolean state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_INTERNET_STATUS);
        statusIntent.putExtra(INTERNET_STATUS, state);
        context.sendBroadcast(statusIntent);
    }

    /**
     * Country of the SIM as reported by TelephonyManager; NetworkDetector turns it into a country
     * name.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    public static CONNECTION_TYPE getConnectionType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // DATA is returned whenever Wi-Fi is not connected, including when no network is up.
        return mWifi.isConnected() ? CONNECTION_TYPE.WIFI : CONNECTION_TYPE.DATA;

    }


    public static boolean isPaidUser(Storage storage) {
        int type = storage.getAuthMode();
        return type == 200;
    }

    public static boolean isKeyAuthenticated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        boolean isAuth = preferences.getBoolean("is_authenticated", false);
        if (isAuth) {
            // A missing end_time reads as 0, so an authenticated flag with no end time counts as
            // expired.
            Long endTime = preferences.getLong("end_time", 0);
            // Valid through endTime inclusive, compared with the device clock in ms.
            return System.currentTimeMillis() <= endTime;
        }
        return false;
    }
}
