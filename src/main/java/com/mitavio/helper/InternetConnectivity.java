package com.mitavio.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.kempa.IinternetConnectivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether the internet can be reached by fetching sample files, and broadcasts the result
 * through Utils.broadCastInternetStatus. Started and bound by Utils.checkInternetAccess.
 */
public class InternetConnectivity extends Service {

    private final IinternetConnectivity.Stub binder = new IinternetConnectivity.Stub() {
        @Override
        public void isOnline(final String sampleFiles) {
            new Thread(() -> Utils.broadCastInternetStatus(InternetConnectivity.this,
                    canFetchAny(sampleFiles))).start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * True when any of the comma-separated URLs answers with a 2xx status.
     */
    private static boolean canFetchAny(String sampleFiles) {
        if (sampleFiles == null) return false;
        for (String url : sampleFiles.split(",")) {
            if (url.trim().isEmpty()) continue;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url.trim()).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code >= 200 && code < 300) return true;
            } catch (IOException ignored) {
                // Unreachable; try the next file.
            }
        }
        return false;
    }
}
