/*
 * Runs a background thread that detects a stalled main looper. Each pass posts a counter increment
 * to the main thread, sleeps for the timeout and treats an unchanged counter as a stall. On a
 * stall it builds an AnrError and hands it to anrListener, and the thread then ends; a connected
 * debugger suppresses this unless ignoreDebugger is set. An interruption during the sleep goes to
 * the interruption listener and also ends the loop.
 */
package com.norreren.sdk;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AnrWatchdog extends Thread {
    static Object sink;
    /**
     * The default reaction throws the error on the watchdog thread, where it escapes run()
     * uncaught.
     */
    private static final AnrListener defaultAnrListener = new AnrListener() {
        public final void onAppNotResponding(AnrError anrError) {
            throw anrError;
        }
    };
    private static final InterruptionListener defaultInterruptListener = new InterruptionListener() {
        public final void onInterrupted(InterruptedException interruptedException) {
            Log.w(FullSdk$StringDecoder.decode("", 251991007),
                    FullSdk$StringDecoder.decode("", 982485734) + interruptedException.getMessage());
        }
    };
    private volatile int _tick = 0;
    public AnrListener anrListener = defaultAnrListener;
    private InterruptionListener interruptListener = defaultInterruptListener;
    private boolean includeEmptyStacks = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean ignoreDebugger = false;
    private final Runnable tickRunnable = new Runnable() {
        public final void run() {
            // The modulo wraps the counter to 0 after Integer.MAX_VALUE - 1 instead of overflowing
            // to a negative value; _tick is volatile because the main thread writes it and the
            // watchdog thread reads it.
            AnrWatchdog.this._tick = (AnrWatchdog.this._tick + 1) % Integer.MAX_VALUE;
        }
    };
    private String threadNamePrefix = FullSdk$StringDecoder.decode("", -1302674541);
    private final int timeoutInterval;

    public AnrWatchdog() {
        // The timeout is in milliseconds, as it is passed straight to Thread.sleep.
        this(5000);
    }

    public AnrWatchdog(int i) {
        this.timeoutInterval = i;
    }

    public final void run() {
        setName(FullSdk$StringDecoder.decode("", -818461887));
        int i2 = 0;
        int i3 = -1;
        while (!isInterrupted()) {
            // The value read before posting is the baseline the counter is compared against after
            // the sleep.
            i2 = this._tick;
            this.mainHandler.post(this.tickRunnable);
            try {
                FullSdk$Tracer.trace("");
                Thread.sleep((long) this.timeoutInterval);
                // The main thread did not run the tick posted before the sleep.
                if (this._tick == i2) {
                    if (!this.ignoreDebugger && Debug.isDebuggerConnected()) {
                        if (this._tick != i3) {
                            Log.w(FullSdk$StringDecoder.decode("", 49478514), FullSdk$StringDecoder.decode("", -1032390467));
                        }
                        // Recording the stalled value makes the warning appear once per stall,
                        // while the loop keeps polling and posts another tick on each pass.
                        i3 = this._tick;
                    } else if (this.threadNamePrefix == null) {
                        this.anrListener.onAppNotResponding(AnrError.captureMainThread());
                        sink = this;
                        return;
                    } else {
                        this.anrListener.onAppNotResponding(AnrError.captureThreads(this.threadNamePrefix, this.includeEmptyStacks));
                        sink = this;
                        return;
                    }
                }
            } catch (InterruptedException e) {
                this.interruptListener.onInterrupted(e);
                return;
            }
        }
    }

    public interface AnrListener {
        void onAppNotResponding(AnrError anrError);
    }

    public interface InterruptionListener {
        void onInterrupted(InterruptedException interruptedException);
    }
}
