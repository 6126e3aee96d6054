/*
 * Key activation screen. A click on send_key keeps the key in tempKey, secures READ_PHONE_STATE
 * (with an explanation dialog when the platform asks for one), obtains a device id and starts
 * Connector. Connector calls a verify URL and then a key-use URL, both built on the remote-config
 * VERIFY_URL, and on success writes auth state into Storage and the "AUTH" preferences before
 * onPostExecute returns the result and finishes. A receiver registered between onStart and onStop
 * can finish the screen or show a failure from a broadcast at any time, independently of
 * Connector. The send button stays disabled while a check runs and is re-enabled on every failure
 * path.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.Strings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.activation.AuthResponse;
import com.mitavio.helper.Utils;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Activates the app with a secret key. The result is reported to LandingPage as PASSED when the
 * HTTP check succeeds, or as PASSED_BY_PUSH when the "com.mitavio.newlife" broadcast carries
 * auth_success.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * Extra key for the status text carried by the activation broadcast.
     */
    public static final String AUTH_STATUS_MESSAGE = "auth_status_message";
    public static final String SECRET_KEY = "secret_key";

    /**
     * Matched in onRequestPermissionsResult; the 1001 request in onCreate uses another code, so
     * its result is not handled.
     */
    private static final int REQUEST_PHONE_STATE = 1;

    ImageButton btnSupport;
    LinearLayout lytHelp;
    String whatsappSupportContact;
    MitavioLoader mitavioLoader;

    /**
     * Holds the key across the asynchronous permission request so onRequestPermissionsResult can
     * continue with it.
     */
    private String tempKey = null;

    /**
     * Any broadcast hides the loader. Failure shows the broadcast message and re-enables the
     * button startAuth disabled.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mitavioLoader.hideLoading();

            String message = intent.getStringExtra(AUTH_STATUS_MESSAGE);
            if (intent.getBooleanExtra("auth_success", false)) {
                LoginActivity.this.setResult(LandingPage.PASSED_BY_PUSH);
                finish();
            } else {
                Button button = (Button) findViewById(R.id.send_key);
                ((TextView) findViewById(R.id.server_response)).setText(message);
                button.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);

        mitavioLoader = new MitavioLoader(this);

        // Set layout elements
        ((TextView) findViewById(R.id.server_response)).setText("");
        ((Button) findViewById(R.id.send_key)).setOnClickListener(this);

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, 1001);
        ((TextView)findViewById(R.id.tv_app_version_code)).setText(String.valueOf(4067));

        // setup support
        setupSupport();
        setOldKey();
    }

    /**
     * Prefills the stored key only into an empty or blank field, so text typed before a resume is
     * not overwritten.
     */
    private void setOldKey(){
        TextView secretKeyEditText = findViewById(R.id.secret_key);
        Storage storage = new Storage(this);
        String oldKey = storage.secretKey();
        CharSequence secretKey = secretKeyEditText.getText();
        if (!Strings.isEmptyOrWhitespace(oldKey) && Strings.isEmptyOrWhitespace(secretKey.toString())){
            secretKeyEditText.setText(oldKey);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOldKey();
    }

    private void setupSupport(){
        btnSupport = findViewById(R.id.btn_support);
        lytHelp = findViewById(R.id.lyt_help);

        // update support contact
        Configuration.fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                remoteConfig.activate();
                whatsappSupportContact = remoteConfig.getString(Configuration.WHATSAPP_SUPPORT_NUMBER);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // View changes are posted to the UI thread because they happen inside the
                        // completion callback.
                        lytHelp.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(whatsappSupportContact != null){
                    final String SUPPORT_URL = "https://wa.me/" + whatsappSupportContact;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(SUPPORT_URL));
                    startActivity(intent);
                } else{
                    Toast.makeText(LoginActivity.this, "Support unavailable at this moment!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so broadcasts arrive only while the
        // screen is visible; RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mitavio.newlife");
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        TextView secretKeyEditText = (TextView) findViewById(R.id.secret_key);
        String secretKey = secretKeyEditText.getText().toString();
        // An empty field does nothing.
        if (secretKey != null && !secretKey.equals("")) {
            tempKey = secretKey;
            checkForPhoneStatePermission(tempKey);
        }
    }

    /**
     * The button stays disabled until a failure re-enables it. The status line shows VERIFY_URL
     * only after maskIPForDisplay.
     */
    private void startAuth(String secretKey, String deviceId) {
        Button button = findViewById(R.id.send_key);
        button.setEnabled(false);

        TextView authStatusText = (TextView) findViewById(R.id.server_response);
        String message = "Starting Authentication : " + Utils.maskIPForDisplay(Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL));
        authStatusText.setText(message);

        Connector connector = new Connector();
        connector.execute(secretKey, deviceId);
    }

    /**
     * Three paths: already granted continues at once; when a rationale is due a dialog asks first;
     * otherwise the request goes out directly. In the last two cases auth continues in
     * onRequestPermissionsResult.
     */
    private void checkForPhoneStatePermission(String secretKey) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            startAuthWithDeviceId(secretKey);
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                showPermissionMessage();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.READ_PHONE_STATE }, REQUEST_PHONE_STATE);
            }
        }
    }

    /**
     * Any Throwable from the telephony lookup, such as a permission refusal, falls back to
     * Settings.Secure ANDROID_ID.
     */
    private String getDeviceID() {
        try {
            TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = t.getDeviceId();
            return deviceId;
        } catch (Throwable e) {
            return Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
    }

    private void startAuthWithDeviceId(String secretKey) {
        String deviceId = getDeviceID();
        startAuth(secretKey, deviceId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Continues with tempKey saved in onClick; a denial only shows a toast and the user can
        // click again.
        if (requestCode == REQUEST_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startAuthWithDeviceId(tempKey);
            else {
                Toast.makeText(this, "Unable to continue without granting permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showPermissionMessage() {
        new AlertDialog.Builder(this).setTitle("Read phone state")
                .setMessage("This app requires the permission to read phone state to continue")
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(LoginActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
                    }
                }).create().show();
    }

    /**
     * Arguments are strings[0] the key and strings[1] the device id. Progress value 1 marks passed
     * verification.
     */
    private class Connector extends AsyncTask<String, Integer, AuthResponse> {

        public static final long SECONDS_30_DAYS = 30 * 24 * 3600; // 30 Days
        /**
         * %s slots are filled by String.format in template order: verify takes device then key,
         * key-use takes key then device.
         */
        final String verifyUrlTemplate = "/version4-verify?device=%s&key=%s";
        final String updateKeyTemplate = "/version2-useKey?key=%s&type=android&device=%s";

        @Override
        protected AuthResponse doInBackground(String... strings) {
            String verifyUrlBase = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL);
            // Puts the remote-config "bogus_param" value as an extra query segment before &key. A
            // value of "x=1" gives "/version4-verify?device=%s&x=1&key=%s".
            String verifyUrlWithBogusParam = verifyUrlBase + verifyUrlTemplate.replace("&key",
                            "&" + Configuration.getRemoteConfig().getString("bogus_param") + "&key");
            String updateKeyUrl = verifyUrlBase + updateKeyTemplate;

            // authentication values
            SharedPreferences pref = getSharedPreferences("AUTH", 0);
            Storage storage = new Storage(LoginActivity.this);

            // prepare device
            String deviceId = strings[1];
            // The device id is stored before any network call, so it is kept even when
            // verification fails.
            storage.setDeviceId(deviceId);

            // save fcm token for analytics
            verifyAsync(strings[0], deviceId);

            // start verification call
            String verifyUrl = String.format(verifyUrlWithBogusParam, deviceId, strings[0]);
            // A failed verification returns at once without writing any auth state.
            AuthResponse response = passed(verifyUrl);
            if (!response.passed)
                return response;

            int status = 1;
            publishProgress(status);

            // Storage fields below are written whenever verification passes, but is_authenticated
            // and end_time are committed, and the job scheduled, only if the key-use call also
            // passes.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("is_authenticated", true);
            Long validity = response.validity();
            // validity is added to currentTimeMillis, so it is taken as milliseconds: 86400000
            // gives an end time one day from now.
            final Long endTime = System.currentTimeMillis() + validity;
            editor.putLong("end_time", endTime);
            storage.setServers("localhost:4000");
            storage.setStunnelServers(response.getServer());
            storage.reseller(response.getReseller());
            storage.setIsProUser(response.isProUser());
            storage.setSecretKey(strings[0]);
            storage.setAuthMode(201);

            // mark the key as used on this device
            updateKeyUrl = String.format(updateKeyUrl, strings[0], deviceId);
            // Only this call's pass flag gates the commit; the verification response is returned
            // either way, so onPostExecute still reports PASSED.
            if (passed(String.format(updateKeyUrl)).passed) {
                editor.commit();

                // schedule auth check job
                Helper.scheduleJob(LoginActivity.this, strings[0]);
            }

            return response;
        }

        @Override
        protected void onPostExecute(AuthResponse response) {
            // Status 0 is what passed() returns after an IOException; its message goes into the
            // loader and the status line.
            boolean passed = response.passed;
            TextView authStatusText = (TextView) findViewById(R.id.server_response);

            // set loading message
            if (response.getStatusCode() == 0){
                mitavioLoader.showLoading(response.response());
                authStatusText.setText(response.response());
            }

            // Failure shows the server text in red and re-enables the button for another attempt.
            if (!passed) {
                authStatusText.setTextColor(Color.RED);
                authStatusText.setText(response.response());
                Button button = (Button) findViewById(R.id.send_key);
                button.setEnabled(true);
                return;
            }

            // before closing activity send analytics
            sendAnalytics(response);

            setResult(LandingPage.PASSED);
            finish();
        }

        /**
         * A response with validity below 5 logs no purchase event.
         */
        private void sendAnalytics(AuthResponse response) {

            // skip analytics if validity is below 5
            if(response.validity() < 5) return;

            Bundle bundle = new Bundle();
            bundle.putString("Reseller", "activated_" + Configuration.RESELLER);
            bundle.putString("Purchase", "activated");
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(LoginActivity.this);
            firebaseAnalytics.logEvent("ecommerce_purchase", bundle);
        }

        /**
         * Logs key, device id and FCM token as an analytics event; skipped without a stored token.
         * The token is split at 70 characters, so a token shorter than 70 makes substring throw.
         */
        private void verifyAsync(String key, String deviceId) {
            Bundle bundle = new Bundle();
            bundle.putString("key", key);

            // add fcmKey
            Storage storage = new Storage(LoginActivity.this);
            if(Strings.isEmptyOrWhitespace(storage.getFcmToken())) return;

            String fcmToken = storage.getFcmToken();

            // part 1 and 2
            String fcmToken1 = fcmToken.substring(0, 70);
            String fcmToken2 = fcmToken.substring(70);
            bundle.putString("fcmToken1", fcmToken1);
            bundle.putString("fcmToken2", fcmToken2);

            // finish deviceId and start firebase
            bundle.putString("deviceId", deviceId);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(LoginActivity.this);
            firebaseAnalytics.logEvent("ecommerce_purchase", bundle);
        }

        /**
         * Only value 1, published after verification passes, changes the status text.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                TextView authStatusText = (TextView) findViewById(R.id.server_response);
                authStatusText.setTextColor(Color.RED);
                authStatusText.setText("Verification passed. Saving the key...");
            }
        }

        /**
         * Returns the HTTP code with the body, reading the input stream below 300 and the error
         * stream otherwise. The connect timeout is 10 seconds and the thread stats tag labels this
         * traffic. Any IOException yields code 0 with a retry message instead of throwing.
         */
        private AuthResponse passed(String urlStr) {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setConnectTimeout(10000);
                TrafficStats.setThreadStatsTag(61453);
                int respCode = urlConnection.getResponseCode();
                InputStream in;
                if (respCode < 300)
                    in = urlConnection.getInputStream();
                else
                    in = urlConnection.getErrorStream();
                AuthResponse response = new AuthResponse(respCode, readStream(in));
                in.close();
                urlConnection.disconnect();
                return response;
            } catch (IOException e) {
                return new AuthResponse(0, "Please wait. Trying alternative server");
            }
        }

        /**
         * Lines are joined without separators, so a body "a\nb" becomes "ab".
         */
        private String readStream(InputStream in) {
            Scanner s = new Scanner(in);
            StringBuilder stringBuilder = new StringBuilder();
            while (s.hasNextLine()) {
                stringBuilder.append(s.nextLine());
            }
            s.close();
            return stringBuilder.toString();
        }
    }
}
