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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppUpdateActivityTest.ApkDownloads.class)
public class InAppUpdateActivityTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Robolectric's download manager with what it lacks: int sizes and the server's type. */
    @Implements(DownloadManager.class)
    public static class ApkDownloads extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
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

    // J14: an apk_url update asks for storage, then downloads through DownloadManager and installs the apk.
    @Test
    public void apkUpdateDownloadsAndInstalls() throws Exception {
        Intent start = new Intent().putExtra("apk_url", "http://localhost/app.apk");
        InAppUpdateActivity activity = Robolectric.buildActivity(InAppUpdateActivity.class, start).setup().get();
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(602, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Please grant permission to access FILES to proceed", ShadowToast.getTextOfLatestToast());

        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        TextView status = activity.findViewById(R.id.tv_update_status);
        TextView progress = activity.findViewById(R.id.tv_progress);
        // The progress thread queries under this lock: the download is complete before it looks.
        Cursor cursor;
        synchronized (ShadowDownloadManager.class) {
            activity.onRequestPermissionsResult(602, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
            cursor = manager.query(new DownloadManager.Query());
            cursor.moveToFirst();
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(
                    cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
            request.setTotalSize(4000);
            request.setBytesSoFar(4000);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        assertEquals("Preparing Download", status.getText().toString());
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("http://localhost/app.apk", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertTrue(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).endsWith("/Download/dubai.apk"));
        TestSupport.waitFor(() -> "100%".equals(progress.getText().toString()));
        assertEquals("Downloading", status.getText().toString());

        // As on a device, the public Download folder lies in external storage (FileProvider's root).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestSupport.waitFor(activity::isFinishing);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.mitavio.newlife.provider/downloads/dubai.apk", install.getDataString());
        assertEquals(APK_TYPE, install.getType());
    }

    // J14: without apk_url the update check (no update available) says so and closes.
    @Test
    public void noApkUrlReportsNoUpdate() {
        InAppUpdateActivity activity = Robolectric.buildActivity(InAppUpdateActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Update Available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
