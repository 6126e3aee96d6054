/*
 * Keeps a best estimate of wall-clock time. It pairs a reference timestamp from NTP or GPS with
 * the SystemClock.elapsedRealtime value taken when that timestamp arrived, then adds the time
 * elapsed since. Building the object starts a background NTP request when the config enables time
 * sync, and GPS fixes arrive through updateFromGps. The static getters take the shared instance
 * from SdkContext and use the more recently recorded anchor, fall back to the device clock when
 * neither is set, and ask for a re-sync when the NTP anchor is missing or over eight hours old.
 * The syncing flag and lastAttemptTime keep refresh requests from overlapping or repeating too
 * quickly.
 */
package com.startapp.networkTest.time;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.iab.omid.library.startapp.TimeFormats;
import com.startapp.networkTest.SdkContext;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;
import com.startapp.networkTest.threads.ThreadPools;
import com.startapp.networkTest.utils.dates.DateFields;

import java.util.Date;
import java.util.TimeZone;

public class TimeSyncManager
{
    private static final String TAG = "b";

    /**
     * Set true in onPreExecute and false in onPostExecute, so refreshIfStale starts nothing while
     * an NTP task is in flight.
     */
    private boolean syncing      = false;
    private boolean ntpSynced    = false;
    private boolean gpsSynced    = false;
    /**
     * The -1 values mean no anchor yet; when NTP never synced, ntpSyncElapsed stays -1, so any GPS
     * fix (elapsedRealtime is never negative) wins the comparison in the getters.
     */
    private long    ntpSyncTime  = -1;
    private long    gpsSyncTime  = -1;
    private long    ntpSyncElapsed = -1;
    private long    gpsSyncElapsed = -1;
    /**
     * Starts at 0, so the first refresh passes the 30-second check once the device has been up
     * more than 30000 ms; it is stamped only when requestTime returns false.
     */
    private long    lastAttemptTime;
    private NtpClient ntpClient;

    public TimeSyncManager ()
    {
        ntpClient = new NtpClient ();
        if (SdkContext.getConfig ().isTimeSyncEnabled ())
        {
            startSync ();
        }
    }

    /**
     * executeOnExecutor exists from API 11 on; older devices use plain execute().
     */
    private void startSync ()
    {
        if (Build.VERSION.SDK_INT < 11)
        {
            new NtpSyncTask ().execute ();
        }
        else
        {
            new NtpSyncTask ().executeOnExecutor (ThreadPools.getInstance ().getExecutor (), new Void[0]);
        }
    }

    /**
     * Does nothing when sync is disabled or a task is running, so repeated getter calls cannot
     * stack up NTP requests.
     */
    private void refreshIfStale ()
    {
        if(!SdkContext.getConfig ().isTimeSyncEnabled () || syncing)
        {
            return;
        }

        // retry periodically if the initial sync failed
        if (SystemClock.elapsedRealtime () - lastAttemptTime > 30 * 1000)
        {
            startSync ();
        }
    }

    /**
     * The branch choice matches getCurrentTimeMillis; this one also records the source, drift and
     * time since sync, and formats the chosen millis into the TimeInfo fields.
     */
    public static TimeInfo getTimeInfo ()
    {
        TimeSyncManager td = SdkContext.getTimeSyncManager ();
        TimeInfo info = new TimeInfo();

        info.IsSynced = td.ntpSynced || td.gpsSynced;
        long millis;

        // Example: gpsSyncElapsed 5000 and ntpSyncElapsed 2000 picks GPS, and ten seconds later
        // (elapsedRealtime 15000) millis is gpsSyncTime + 10000.
        if (td.gpsSynced && td.gpsSyncElapsed > td.ntpSyncElapsed)
        {
            // we're using GPS-synced time
            millis = td.gpsSyncTime + (SystemClock.elapsedRealtime () - td.gpsSyncElapsed);
            // Positive drift means the device clock is ahead of the synced estimate.
            info.DeviceDriftMillis = System.currentTimeMillis () - millis;
            // Works out to elapsedRealtime minus gpsSyncElapsed, the age of the GPS anchor.
            info.MillisSinceLastSync = millis - td.gpsSyncTime;
            info.TimeSource = TimeSources.GPS;

            // A recent GPS fix does not stop the NTP anchor from being refreshed once it is over
            // eight hours old.
            if (SystemClock.elapsedRealtime () - td.ntpSyncElapsed > 8 * 60 * 60 * 1000)
            {
                td.refreshIfStale ();
            }
        }
        else if (td.ntpSynced)
        {
            // we're using NTP-synced time
            if (SystemClock.elapsedRealtime () - td.ntpSyncElapsed > 8 * 60 * 60 * 1000)
            {
                // if it's been > 8h, try to refresh
                td.refreshIfStale ();
            }

            millis = td.ntpSyncTime + (SystemClock.elapsedRealtime () - td.ntpSyncElapsed);
            info.DeviceDriftMillis = System.currentTimeMillis () - millis;
            info.MillisSinceLastSync = millis - td.ntpSyncTime;
            info.TimeSource = TimeSources.NTP;
        }
        else
        {
            // we're using device time
            td.refreshIfStale ();
            // DeviceDriftMillis and MillisSinceLastSync are left unset on this path.
            millis = System.currentTimeMillis ();
            info.TimeSource = TimeSources.Device;
        }

        info.TimestampTableau = TimeFormats.formatTableau (millis);
        info.TimestampDateTime = TimeFormats.formatDateTime (millis);
        // Converts the zone offset from ms to fractional hours, e.g. 19800000 ms becomes 5.5.
        info.TimestampOffset = TimeZone.getDefault ().getOffset (millis) / 1000f / 60 / 60;
        info.TimestampMillis = millis;

        DateFields f = TimeFormats.toDateFields (millis);
        info.year = f.year;
        info.month = f.month;
        info.day = f.day;
        info.hour = f.hour;
        info.minute = f.minute;
        info.second = f.second;
        info.millisecond = f.millisecond;

        return info;
    }

    public static long getCurrentTimeMillis ()
    {
        TimeSyncManager td = SdkContext.getTimeSyncManager ();
        if (td.gpsSynced && td.gpsSyncElapsed > td.ntpSyncElapsed)
        {
            if (SystemClock.elapsedRealtime () - td.ntpSyncElapsed > 8 * 60 * 60 * 1000)
            {
                // if it's been > 8h, try to refresh
                td.refreshIfStale ();
            }
            return td.gpsSyncTime + (SystemClock.elapsedRealtime () - td.gpsSyncElapsed);
        }
        else if (td.ntpSynced)
        {
            if (SystemClock.elapsedRealtime () - td.ntpSyncElapsed > 8 * 60 * 60 * 1000)
            {
                // if it's been > 8h, try to refresh
                td.refreshIfStale ();
            }
            return td.ntpSyncTime + (SystemClock.elapsedRealtime () - td.ntpSyncElapsed);
        }

        td.refreshIfStale ();
        return System.currentTimeMillis ();
    }

    /**
     * The fix's own time becomes the anchor, paired with the uptime at the moment of the call; a
     * later fix replaces both.
     */
    public final void updateFromGps (Location location)
    {
        gpsSyncTime = location.getTime ();
        gpsSyncElapsed = SystemClock.elapsedRealtime ();
        gpsSynced = true;
    }

    final class NtpSyncTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected final Void doInBackground (Void[] params)
        {
            try
            {
                if (ntpClient.requestTime ("0.de.pool.ntp.org"))
                {
                    long ntpTime = ntpClient.getNtpTime ();
                    long TIME_2016_03_21     = 1458564533202L;
                    long MAX_PLAUSIBLE_TIME  = 3468524400000L;

                    // A reply outside this window is dropped without touching state or
                    // lastAttemptTime.
                    if (ntpTime > TIME_2016_03_21 && ntpTime < MAX_PLAUSIBLE_TIME)
                    {
                        ntpSyncElapsed = SystemClock.elapsedRealtime ();
                        ntpSyncTime = ntpTime;
                        new StringBuilder ("Time: ").append (new Date (ntpSyncTime).toString ());
                        // Set after both anchor fields it guards.
                        ntpSynced = true;
                    }
                }
                else
                {
                    // Only a failed request stamps the retry clock, which refreshIfStale checks
                    // against its 30-second gap.
                    lastAttemptTime = SystemClock.elapsedRealtime ();
                }
            }
            catch (Exception e)
            {
                // no-op
            }
            return null;
        }

        @Override
        protected final void onPreExecute ()
        {
            syncing = true;
        }

        @Override
        protected final void onPostExecute (Void result)
        {
            syncing = false;
        }

    }
}
