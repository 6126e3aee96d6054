/*
 * Periodic job that rechecks the stored license key against a remote verify endpoint and revokes
 * access when the server rejects it. onStartJob hands the work to a new thread and returns true,
 * so the job counts as running until jobFinished is called. handle reads the device id through
 * Storage, and the key and flag from the same "AUTH" preferences. It builds the URL from remote
 * config, and on a failed AuthResponse it removes the profile, stops the VPN and clears the
 * authenticated flag. Later runs then stop at the first check.
 */
package de.blinkt.openvpn.activities;

import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import com.mitavio.activation.AuthResponse;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuthMonitor extends JobService {
    public static final String SECRET_KEY = "secret_key";
    public static final String IS_AUTHENTICATED = "is_authenticated";
    /**
     * These codes are what Storage.setAuthMode stores. AUTH_MODE_INVALID (202) is also
     * Storage.getAuthMode's fallback.
     */
    public static final int AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION = 200;
    public static final int AUTH_MODE_KEY = 201;
    public static final int AUTH_MODE_INVALID = 202;

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Runs even after handle throws, and true asks the dispatcher to reschedule the
                // job.
                jobFinished(params, true);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the job is not retried when the system stops it early.
        return false;
    }

    public void handle() throws IOException {
        String deviceID = new Storage(this).getDeviceId();
        String secretKey = getSecretKey();
        // Makes no request when no key is stored or the device is no longer marked authenticated.
        if (secretKey == null || !isAuthenticated()) return;
        String urlTemplate = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL);
        String bogusParam = Configuration.getRemoteConfig().getString("bogus_param");
        // When the remote "tree_unexpire" flag is set, the check is skipped entirely.
        if (Configuration.getRemoteConfig().getBoolean("tree_unexpire")) {
            return;
        }
        String urlString = urlTemplate + "/version4-verify?device=%s&" + bogusParam + "&key=%s";
        URL url = new URL(String.format(urlString, deviceID, secretKey));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Connection", "close");
        // Tags this thread's socket traffic so that TrafficStats attributes it to that tag.
        TrafficStats.setThreadStatsTag(0xf00d);
        int status = conn.getResponseCode();
        AuthResponse authResponse;
        // For error statuses the body is read from getErrorStream, because getInputStream throws
        // for them. Either body is wrapped in an AuthResponse.
        if (status >= 400) {
            InputStream is = conn.getErrorStream();
            authResponse = new AuthResponse(status, Helper.readStream(is));
            is.close();
        } else {
            InputStream is = conn.getInputStream();
            authResponse = new AuthResponse(status, Helper.readStream(is));
            is.close();
        }
        conn.disconnect();
        // Only AuthResponse.passed decides whether access is revoked, not the HTTP status itself.
        if (!authResponse.passed) {
            MyFirebaseMessagingService.removeProfile(this);
            MyFirebaseMessagingService.stopVpn(this);
            disable();
        }
    }

    String getSecretKey() {
        return getSharedPreferences("AUTH", MODE_PRIVATE).getString(SECRET_KEY, null);
    }

    boolean isAuthenticated() {
        return getSharedPreferences("AUTH", MODE_PRIVATE).getBoolean(IS_AUTHENTICATED, false);
    }

    void disable() {
        SharedPreferences.Editor editor = getSharedPreferences("AUTH", MODE_PRIVATE).edit();
        editor.putBoolean(IS_AUTHENTICATED, false);
        editor.commit();
    }
}
