/*
 * Measures VPN traffic once per instance. Callers pass running byte counts to measure, and only
 * the first call made more than MEASURE_POINT seconds after construction, with the VPN connected,
 * reports anything. That call logs a connection_quality analytics event and, when incoming KB is
 * below the stored cut-off, records a Crashlytics non-fatal tagged with ISP details. Those details
 * arrive asynchronously from NetworkDetector, which the constructor starts. Until they come, the
 * reporting work waits in callBack, and the detection listener runs it after storing ispDetails.
 */
package com.mitavio.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.core.VpnStatus;

public class ConnectionQualityDetection {

  public final static int MEASURE_POINT = 30;
  /**
   * Wall-clock start in ms; shouldMeasure counts elapsed seconds from here.
   */
  private long startTime;
  private boolean measureCompleted;
  private Context context;
  private ISPDetails ispDetails;
  private Storage storage;
  private CallBack callBack;

  public ConnectionQualityDetection(Context context) {
    this.measureCompleted = false;
    this.context = context;
    this.startTime = System.currentTimeMillis();
    this.storage = new Storage(context);
    detectISP();
  }

  private boolean shouldMeasure() {
    if (measureCompleted) {
      return false;
    }
    // Integer division truncates, so at 30.9 s sec is 30 and the test fails; the earliest
    // measurement is at 31 s.
    long sec = (System.currentTimeMillis() - this.startTime)/1000;
    return  sec > MEASURE_POINT;


  }

  /**
   * out is unboxed when passed on to traffic and addToCrash, so a null value throws.
   */
  public void measure(long in, Long out) {
    if (!shouldMeasure() || !VpnStatus.isVPNConnected()) {
      return;
    }
    traffic(in, out);
    // Set whether or not ISP details have arrived, so later calls do nothing even while the
    // reports are still deferred.
    measureCompleted = true;
    addToCrash(in, out);
  }

  private void addToCrash(long in, long out) {
    final long inKB = toKB(in);
    final long out_kb = toKB(out);
    // Both sides are in KB: 250000 incoming bytes is 250, which is recorded against a cut-off of
    // 300 but not against one of 250.
    if (inKB < storage.getTrafficCutOff()) {
      if (this.ispDetails != null) {
        logCrash(inKB, out_kb);
      } else {
        // Only one deferred action is held, so it runs the one traffic() may have set first.
        final CallBack pending = this.callBack;
        this.callBack = new CallBack() {
          @Override
          public void call() {
            if (pending != null) {
              pending.call();
            }
            logCrash(inKB, out_kb);
          }
        };
      }
    }

  }

  /**
   * Needs ispDetails set; the custom keys go on first so the recorded exception carries them.
   */
  private void logCrash(long inKB, long out_kb) {
    FirebaseCrashlytics.getInstance().setCustomKey("incoming", inKB);
    FirebaseCrashlytics.getInstance().setCustomKey("outgoing", out_kb);
    FirebaseCrashlytics.getInstance().setCustomKey("isp", ispDetails.getIsp());
    FirebaseCrashlytics.getInstance().setCustomKey("org", ispDetails.getOrg());
    FirebaseCrashlytics.getInstance().setCustomKey("country_code", ispDetails.getCountryCode());
    FirebaseCrashlytics.getInstance().setCustomKey("connection_type", ispDetails.getConnectionType());
    FirebaseCrashlytics.getInstance().recordException(new LowQualityException(ispDetails.getConnectionType(), ispDetails.getIsp()));

  }

  private  void traffic( final long in,final long out) {
    if (ispDetails != null) {
      Bundle bundle = ispDetails.toBundle();
      bundle.putString("type", "quality");
      bundle.putLong("incoming", toKB(in));
      bundle.putLong("outgoing",toKB(out));
      bundle.putLong("time",MEASURE_POINT);
      FirebaseAnalytics.getInstance(context).logEvent("connection_quality", bundle);
    } else {
      // Replaces any earlier deferred action; addToCrash, called next in the same measure, wraps
      // this one so both run.
      this.callBack = new CallBack() {
        @Override
        public void call() {
          traffic(in,out);
        }
      };
    }
  }

  private long toKB(long tf) {
    // Decimal KB, truncated: 1999 bytes gives 1.
    return tf / 1000;
  }

  private void detectISP() {
    NetworkDetector networkDetector = new NetworkDetector(this.context);
    networkDetector.detect(new OnISPDetected() {
      @Override
      public void onDetected(ISPDetails ispDetails) {
        // Stored before running callBack, since the deferred traffic and logCrash calls both read
        // ispDetails.
        ConnectionQualityDetection.this.ispDetails = ispDetails;
        if (callBack != null) {
          callBack.call();
        }
      }
    });

  }
}
