/*
 * Runs key activation for the app. A click takes the typed key through the READ_PHONE_STATE check,
 * reads a device identifier, and starts the background Connector. Connector calls a verify URL
 * taken from remote config and then a confirm URL, saving auth data to Storage and
 * SharedPreferences along the way. Results go to the static ActivationListener. A broadcast
 * receiver, live between onStart and onStop, also reports auth results. Permission results come
 * back through onPermissionGranted, and tempKey carries the key across that round trip.
 */
package com.mitavio.activation;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitavio.helper.Utils;
import com.mitavio.newlife.R;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ActivationFragment extends Fragment implements View.OnClickListener, PermissionGrantedListener {

    /**
     * Extra name the receiver reads the status text from; "auth_success" carries the outcome.
     */
    public static final String AUTH_STATUS_MESSAGE = "auth_status_message";
    EditText inputSecretKey;
    Button btnSendKey;
    TextView tvStatus;
    MitavioLoader mitavioLoader;
    /**
     * On success it reports status 202 to the listener without a null check, so the listener must
     * be set before such a broadcast arrives; on failure it re-enables the button and shows the
     * message.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mitavioLoader.hideLoading();
            String authStatusMessage = intent.getStringExtra(AUTH_STATUS_MESSAGE);
            boolean authSuccess = intent.getBooleanExtra("auth_success", false);

            if (authSuccess) {
                activationListener.onActivationStatusChanged(true, authStatusMessage, 202);

            } else {
                btnSendKey.setEnabled(true);
                tvStatus.setText(authStatusMessage);
            }
        }
    };
    /**
     * Key from the last accepted click, kept so onPermissionGranted can resume auth once the
     * permission dialog returns.
     */
    private String tempKey = null;
    /**
     * Static, so it points at whichever fragment last ran onCreate.
     */
    private static PermissionGrantedListener permissionGrantedListener;
    public static ActivationListener activationListener;
    /**
     * Same value as the literal 1 passed to requestPermissions and checked in onPermissionGranted.
     */
    public static final int REQUEST_PHONE_STATE_FROM_FRAGMENT = 1;


    public ActivationFragment() {
        super();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_activation, container, false);
        tvStatus = rootView.findViewById(R.id.tv_server_response);
        tvStatus.setText("");
        btnSendKey = rootView.findViewById(R.id.btn_activate);
        btnSendKey.setOnClickListener(this);
        inputSecretKey = rootView.findViewById(R.id.input_secret_key);
        // Request code 1001 is ignored by onPermissionGranted, which only acts on code 1.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, 1001);
        setOldKey();

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, because both the receiver and Connector call it.
        mitavioLoader = new MitavioLoader(getActivity());
        permissionGrantedListener = this;
    }

    /**
     * Fills the field with the stored key only when that key is non-blank and the field is blank,
     * so text the user has typed survives onResume.
     */
    private void setOldKey() {
        String secretKey = new Storage(getActivity()).secretKey();
        CharSequence text = (inputSecretKey.getText());
        if (!Strings.isEmptyOrWhitespace(secretKey) && Strings.isEmptyOrWhitespace(text.toString()))
            inputSecretKey.setText(secretKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        setOldKey();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mitavio.newlife");
        // Not exported, so only broadcasts from inside the app reach the receiver.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must pair with the registration in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View view) {
        // toString() never returns null here, so only an empty string is rejected; a
        // whitespace-only key still goes ahead.
        String key = inputSecretKey.getText().toString();
        if (key != null && !key.equals("")) {
            tempKey = key;
            checkForPhoneStatePermission(key);

        }
    }

    private void startAuth(String key, String deviceID) {
        btnSendKey.setEnabled(false);
        tvStatus.setText("Starting Authentication : " + Utils.maskIPForDisplay(Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL)));
        Connector connector = new Connector();
        // Argument order matters: doInBackground reads the key from args[0] and the device id from
        // args[1].
        connector.execute(key, deviceID);
    }

    /**
     * There are three paths. If the permission is granted, auth starts at once. If a rationale is
     * due, a dialog asks again. Otherwise it is requested directly. The last two continue in
     * onPermissionGranted with request code 1.
     */
    private void checkForPhoneStatePermission(String key) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            startAuthWithDeviceId(key);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                showPermissionMessage();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }
    }

    /**
     * getDeviceId throws SecurityException on newer Android releases for ordinary apps, and any
     * Throwable falls back to Settings.Secure.ANDROID_ID.
     */
    private String getDeviceID() {
        String deviceID;
        try {
            TelephonyManager phoneManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            deviceID = phoneManager.getDeviceId();
        } catch (Throwable e) {
            deviceID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceID;
    }

    private void startAuthWithDeviceId(String tempKey) {
        String deviceID = getDeviceID();
        startAuth(tempKey, deviceID);
    }

    private void showPermissionMessage() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Read phone state")
                .setMessage("This app requires the permission to read phone state to continue")
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                    }
                })
                .create();

        dialog.show();
    }

    @Override
    public void onPermissionGranted(int requestCode, String[] permissions, int[] grantResults) {
        // If the request is cancelled, grantResults is empty, so a cancelled request shows the
        // toast, as a denial does.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAuthWithDeviceId(tempKey);
            } else {
                Toast.makeText(getActivity(), "Unable to continue without granting permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public PermissionGrantedListener getPermissionGrantListener() {
        return permissionGrantedListener;
    }

    /**
     * Replaces the shared static listener every time; both branches write the same log line.
     */
    public static void setActivationListener(ActivationListener listener){
        if(activationListener ==null){
            Log.d("activation","listener is null" + " inside setter");
        }else {
            Log.d("activation","listener is null" + " inside setter");
        }
        activationListener =listener;
    }

    /**
     * doInBackground does the network work off the main thread. onProgressUpdate and onPostExecute
     * update the UI on the main thread.
     */
    private class Connector extends AsyncTask<String, Integer, AuthResponse> {

        @Override
        protected AuthResponse doInBackground(String... args) {
            final String PING = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL);
            // The device id fills the first %s and the key the second; the remote-config string is
            // inserted verbatim between them.
            final String VERIFY_KEY = PING + "/version4-verify?device=%s&" + Configuration.getRemoteConfig().getString("bogus_param") + "&key=%s";
            final String updateKeyTemplate = PING + "/version2-useKey?key=%s&type=android&device=%s";

            // Preference edits are only committed after the confirm call passes. Storage writes
            // below happen as soon as verification passes, whatever the confirm result.
            SharedPreferences prefs = getActivity().getSharedPreferences("AUTH", Context.MODE_PRIVATE);
            Storage storage = new Storage(getActivity());
            String device = args[1];
            storage.setDeviceId(device);
            // Runs on this background thread before the verify request and returns early when no
            // FCM token is stored.
            verifyAsync(args[0], device);
            AuthResponse authResponse = passed(String.format(VERIFY_KEY, device, args[0]));

            if (authResponse.passed) {
                publishProgress(1);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("is_authenticated", true);
                Long validTill = authResponse.validity();
                // The validity is added to the current time in milliseconds. For example, a body
                // "h$60000" gives an end_time one minute from now.
                edit.putLong("end_time", System.currentTimeMillis() + validTill);
                // A fixed local address is saved as the server, and field 0 of the response goes
                // to the stunnel servers.
                storage.setServers("localhost:4000");
                storage.setStunnelServers(authResponse.getServer());

                storage.reseller(authResponse.getReseller());
                storage.setIsProUser(authResponse.isProUser());
                storage.setSecretKey(args[0]);
                String call = String.format(updateKeyTemplate, args[0], device);
                // Formats the already filled URL a second time with no arguments, which only works
                // while no '%' is left in it; a key containing '%' can make this throw.
                AuthResponse confirmResponse = passed(String.format(call));
                if (confirmResponse.passed) {
                    edit.commit();
                    storage.setAuthMode(AuthMonitor.AUTH_MODE_KEY);
                    Helper.scheduleJob(getActivity(), args[0]);
                }
            }
            // Returns the verify response, so onPostExecute reports success even when the confirm
            // call did not pass.
            return authResponse;
        }

        @Override
        protected void onPostExecute(AuthResponse result) {
            boolean passed = result.passed;
            // Status 0 comes only from the IOException path in passed(). Since 0 is not 200, the
            // failure branch below also runs and re-enables the button.
            if (result.getStatusCode() == 0) {
                mitavioLoader.showLoading(result.response());
                tvStatus.setText(result.response());
            }
            if (!passed) {
                tvStatus.setText(result.response());
                btnSendKey.setEnabled(true);
            } else {
                sendAnalytics(result);
                if(activationListener == null){
                    Log.d("activation","listener is null");
                }else {
                    // Reports 200 here, while the broadcast receiver reports 202 for its success
                    // path.
                    activationListener.onActivationStatusChanged(true, "Key validated successfully", 200);
                }

            }
        }

        /**
         * Send firebase analytics for re-seller
         */
        private void sendAnalytics(AuthResponse authResponse) {
            Long validity = authResponse.validity();
            // Validity is the raw number from field 1, so a body without that field (0) never logs
            // the event.
            if (validity < 5) return;

            Bundle ecommerceData = new Bundle();
            String value = "activated_" + Configuration.RESELLER;
            ecommerceData.putString("Reseller", value);
            ecommerceData.putString("Purchase", "activated");
            FirebaseAnalytics.getInstance(getActivity()).logEvent("ecommerce_purchase", ecommerceData);
        }

        private void verifyAsync(String key, String device) {
            Bundle payment = new Bundle();
            payment.putString("key", key);
            Storage storage = new Storage(getActivity());
            if (Strings.isEmptyOrWhitespace(storage.getFcmToken())) return;
            String fcmToken = storage.getFcmToken();
            // Assumes the token has at least 70 characters, otherwise substring throws; the token
            // is sent as two parameters split at that point.
            payment.putString("fcmToken1", fcmToken.substring(0, 70));
            payment.putString("fcmToken2", fcmToken.substring(70));
            payment.putString("deviceId", device);

            FirebaseAnalytics.getInstance(getActivity()).logEvent("ecommerce_purchase", payment);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the value 1, published right after verification passes, changes the status
            // text.
            if (values[0] == 1) {
                tvStatus.setTextColor(Color.RED);
                tvStatus.setText("Verification passed. Saving the key...");
            }
        }

        private AuthResponse passed(String url) {
            try {
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestProperty("Connection", "close");
                con.setConnectTimeout(10000);
                // Tags this thread's socket traffic for TrafficStats accounting.
                TrafficStats.setThreadStatsTag(0xF00D);
                InputStream inputStream = null;

                int code = con.getResponseCode();
                // A code below 300 reads the normal body, and any other code reads the error
                // stream, so error bodies still reach AuthResponse.
                if (code < 300) {
                    inputStream = con.getInputStream();
                } else {
                    inputStream = con.getErrorStream();
                }
                AuthResponse response = new AuthResponse(code, readStream(inputStream));
                inputStream.close();
                con.disconnect();
                return response;
            } catch (IOException e) {
                // Every IOException, including a connect timeout, becomes status 0 with a fixed
                // message that onPostExecute shows in the loader.
                return new AuthResponse(0, "Please wait. Trying alternative server");
            }
        }

        private String readStream(InputStream inputStream) {
            // Lines are joined without separators, so a body "a\nb" becomes "ab".
            Scanner scanner = new Scanner(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            while (scanner.hasNextLine()) {
                stringBuilder.append(scanner.nextLine());
            }
            scanner.close();
            return stringBuilder.toString();
        }
    }

}
