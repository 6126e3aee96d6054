/*
 * Static Firebase analytics helpers for VPN and ad events. connectButton logs a connect_button
 * event only while the VPN is not connected. socketTimeOut waits for asynchronous ISP detection,
 * then logs an ip_block event and records an IPBlock non-fatal tagged with ISP, IP and network
 * type. logAdImpression logs an impression event with the ad's eCPM, unit and type.
 */
package com.mitavio.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitavio.ads.ADType;
import com.mitavio.ads.MitavioInterstitialAd;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.core.VpnStatus;

public class Events {

  private static ConnectionQualityDetection connectionQualityDetection;

  public static void connectButton(Context context) {
    if (!VpnStatus.isVPNConnected()) {
      log(context, "connect");
    }
  }

  public static void connected(Context context) {
  }

  public static void traffic(String type, long time, long traffic, String network) {
    Bundle bundle = new Bundle();
    bundle.putString("type", type);
    bundle.putLong("time",time);
    bundle.putLong("traffic", traffic);
    bundle.putString("network_type", network);
  }

  /**
   * Nothing is logged until the detector reports back; the parameters are final so the anonymous
   * listener can read them.
   */
  public static void socketTimeOut(final Context context, final String ip) {
    NetworkDetector detector = new NetworkDetector(context);
    detector.detect(new OnISPDetected() {
      @Override
      public void onDetected(ISPDetails ispDetails) {
        Bundle bundle = ispDetails.toBundle();
        bundle.putString("ip",ip);
        bundle.putString("type", "block");
        FirebaseAnalytics.getInstance(context).logEvent("ip_block", bundle);
        // Custom keys are set before recordException so the report carries them.
        FirebaseCrashlytics.getInstance().setCustomKey("isp", ispDetails.getIsp());
        FirebaseCrashlytics.getInstance().setCustomKey("ip", ip);
        FirebaseCrashlytics.getInstance().setCustomKey("network_type", ispDetails.getConnectionType());
        FirebaseCrashlytics.getInstance().recordException(new IPBlock());
      }
    });
  }

  public static void logAdImpression(ADType type, MitavioInterstitialAd ad) {
    Bundle ext = new Bundle();
    ext.putDouble("ecpm", ad.getEcpm());
    ext.putString("adunit", ad.getAdUnitId());
    ext.putString("adtype", type.name());
    // Takes its context from Configuration.getActivityContext(), as the method has no context
    // parameter.
    FirebaseAnalytics.getInstance(Configuration.getActivityContext()).logEvent("impression", ext);
  }

  public static void logTraffic(long inputT, long outputT) {
      if (connectionQualityDetection == null) {
          return;
      }
  }

  private static void log(Context context, String action) {
      Bundle bundle = new Bundle();
      // Every event from here shares the name connect_button; the action parameter tells them
      // apart.
      bundle.putString("action", action);
      FirebaseAnalytics.getInstance(context).logEvent("connect_button", bundle);
  }

}
