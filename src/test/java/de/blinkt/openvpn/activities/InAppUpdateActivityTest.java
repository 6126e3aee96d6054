/*
 * Drives InAppUpdateActivity through an apk download using Robolectric's DownloadManager, extended
 * by the ApkDownloads shadow registered in @Config. The tests set a download's size, progress and
 * status under the ShadowDownloadManager class lock. They then watch the activity's progress text,
 * its download-complete receiver and its install intent. The number of queries the shadow has
 * counted shows whether the activity's progress thread is still polling. Without an apk_url, the
 * activity only reports that no update is available.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppUpdateActivityTest.ApkDownloads.class)
public class InAppUpdateActivityTest {
    /**
     * The MIME type the shadow reports for every download, which the install intent must carry.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Shared by the denied and granted permission results below.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Robolectric's download manager with what it lacks: int sizes and the server's type. */
    @Implements(DownloadManager.class)
    public static class ApkDownloads extends ShadowDownloadManager {
        /**
         * Static, so the test methods can read it. It counts every query on any DownloadManager,
         * including the two that startDownload makes itself. assertWatchEnded compares the count
         * over time.
         */
        static final AtomicInteger queries = new AtomicInteger();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            queries.incrementAndGet();
            // The wrapper keeps the rows but changes getInt: the status column is returned
            // unchanged, and every other column is read through getLong and cast, so the size
            // columns also answer getInt.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS)
                            ? super.getInt(column) : (int) getLong(column);
                }
            };
        }

        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return APK_TYPE;
        }
    }

    // An apk_url update asks for storage, then downloads through DownloadManager and installs the apk.
    @Test
    public void apkUpdateDownloadsAndInstalls() throws Exception {
        Intent start = new Intent().putExtra("apk_url", "http://localhost/app.apk");
        InAppUpdateActivity activity = Robolectric.buildActivity(InAppUpdateActivity.class, start).setup().get();
        // Storage permission was requested during setup.
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result is sent with the same request code that startDownload uses for the
        // grant. It must only show the toast and start no download.
        activity.onRequestPermissionsResult(602, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Please grant permission to access FILES to proceed", ShadowToast.getTextOfLatestToast());

        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        TextView status = activity.findViewById(R.id.tv_update_status);
        TextView progress = activity.findViewById(R.id.tv_progress);
        // 4000 of 4000 bytes with a successful status, so the progress should reach 100%.
        Cursor cursor = startDownload(activity, 4000, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Preparing Download", status.getText().toString());
        // Exactly one request, which shows that the earlier denied result enqueued nothing.
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("http://localhost/app.apk", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        // Into the app's own folder, where other apps can't replace the apk.
        assertEquals("file://" + activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/dubai.apk",
                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        // 4000 bytes out of a total of 4000 shows as "100%".
        TestSupport.waitFor(() -> "100%".equals(progress.getText().toString()));
        assertEquals("Downloading", status.getText().toString());

        // The broadcast carries no download id. The activity responds by finishing and starting
        // the install intent checked below.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestSupport.waitFor(activity::isFinishing);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The apk is handed over as a content URI under the app's provider authority, not as a
        // file path.
        assertEquals("content://com.mitavio.newlife.provider/downloads/dubai.apk", install.getDataString());
        assertEquals(APK_TYPE, install.getType());
    }

    // The progress watch ends when the download fails or the update is cancelled; a
    // cancelled update also stops waiting for the download.
    @Test
    public void downloadWatchEndsOnFailureOrCancel() throws Exception {
        Intent start = new Intent().putExtra("apk_url", "http://localhost/app.apk");
        InAppUpdateActivity failed = Robolectric.buildActivity(InAppUpdateActivity.class, start).setup().get();
        // 1000 of 4000 bytes with a failed status: the progress thread must stop polling.
        startDownload(failed, 1000, DownloadManager.STATUS_FAILED);
        assertWatchEnded();

        ActivityController<InAppUpdateActivity> controller = Robolectric.buildActivity(InAppUpdateActivity.class, start).setup();
        startDownload(controller.get(), 1000, DownloadManager.STATUS_RUNNING);
        // The count must grow over 100 ms while the download is running. This proves the thread
        // was polling, so an unchanged count afterwards means it stopped rather than never ran.
        int queries = ApkDownloads.queries.get();
        Thread.sleep(100);
        assertTrue(ApkDownloads.queries.get() > queries);
        controller.get().findViewById(R.id.btn_cancel_update).performClick();
        assertWatchEnded();
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ShadowApplication app = shadowOf(controller.get().getApplication());
        // Counts the download-complete receivers before destroying the activity. Afterwards there
        // must be exactly one fewer, because the activity's own receiver is unregistered.
        int waiting = app.getReceiversForIntent(complete).size();
        controller.pause().stop().destroy();
        assertEquals(waiting - 1, app.getReceiversForIntent(complete).size());
    }

    /** The progress thread no longer queries the download. */
    private static void assertWatchEnded() throws InterruptedException {
        // The first sleep lets any query already in progress finish. No new query may then happen
        // during the next 300 ms.
        Thread.sleep(200);
        int queries = ApkDownloads.queries.get();
        Thread.sleep(300);
        assertEquals(queries, ApkDownloads.queries.get());
    }

    /**
     * Grants storage, so the download starts, and sets its progress out of 4000 bytes and status.
     * The progress thread queries under the lock, so it first looks at the set values.
     */
    private static Cursor startDownload(InAppUpdateActivity activity, int bytesSoFar, int status) {
        // Enqueuing and setting the values happen together under this lock. Because the progress
        // thread queries under the same lock, its first query already sees these values.
        synchronized (ShadowDownloadManager.class) {
            activity.onRequestPermissionsResult(602, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
            DownloadManager manager = activity.getSystemService(DownloadManager.class);
            Cursor all = manager.query(new DownloadManager.Query());
            // Ids are compared, and the largest one is taken as the newest download.
            long id = -1; // the newest download
            while (all.moveToNext()) {
                id = Math.max(id, all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
            Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
            cursor.moveToFirst();
            // The request from the shadow manager is shadowed once more to reach the ShadowRequest
            // setters.
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            request.setTotalSize(4000);
            request.setBytesSoFar(bytesSoFar);
            request.setStatus(status);
            return cursor;
        }
    }

    // Without apk_url the update check (no update available) says so and closes.
    @Test
    public void noApkUrlReportsNoUpdate() {
        // An intent without extras, so there is no apk_url.
        InAppUpdateActivity activity = Robolectric.buildActivity(InAppUpdateActivity.class, new Intent()).setup().get();
        // Runs work posted to the main looper, so the toast and finish have happened before they
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Update Available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
