/*
 * Runs a required app update by one of two routes chosen in onCreate. With an "apk_url" extra, it
 * downloads that APK through DownloadManager into the app's external downloads folder and opens
 * the installer when a download completes. Otherwise it uses Play Core's immediate in-app update
 * on API 21 and later, or opens the Play Store listing on older releases. The download route needs
 * the storage permission first, and onRequestPermissionsResult resumes it once granted. A
 * background thread polls progress until the download ends or the activity finishes, and a
 * cancelled or failed immediate update starts the check again.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.blinkt.openvpn.R;

import java.io.File;

public class InAppUpdateActivity extends Activity {

    /**
     * Matched in onActivityResult to recognise the result of the Play Core update flow.
     */
    private static final int MY_APP_UPDATE_REQUEST_CODE = 701;
    /**
     * Matched in onRequestPermissionsResult to resume the download once permission is granted.
     */
    private static final int REQ_PERMISSION_WRITE_EXTERNAL = 602;
    Context mContext;
    Activity mActivity;
    Button btnCancelUpdate;
    TextView tvProgress, tvUpdateStatus;
    String updateURL;
    AppUpdateManager appUpdateManager;
    /**
     * Holds the completion receiver only while it is registered; it is null before the download
     * starts and after the receiver unregisters itself.
     */
    BroadcastReceiver onComplete;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_update);

        mContext = this;
        mActivity = this;

        tvUpdateStatus = findViewById(R.id.tv_update_status);
        tvProgress = findViewById(R.id.tv_progress);

        btnCancelUpdate = findViewById(R.id.btn_cancel_update);
        btnCancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        updateURL = getIntent().getStringExtra("apk_url");
        if (updateURL != null) {
            updateAppByAPK(updateURL);
        } else {
            // SDK_INT above 20 means API 21 or later takes the Play Core route; older versions go
            // to the store listing.
            if (Build.VERSION.SDK_INT > 20) {
                checkForUpdate(mContext);
            } else {
                showUpdateOnPlayStore(mContext);
            }
        }
    }

    private void updateAppByAPK(String updateURL) {
        // The permission request is asynchronous, so the download starts later from
        // onRequestPermissionsResult rather than here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_WRITE_EXTERNAL);
        } else {
            downloadAndInstallAPK();
        }
    }

    private void downloadAndInstallAPK() {
        tvUpdateStatus.setText("Preparing Download");
        tvProgress.setText("");
        // Name and path of the apk, in the app's own folder, where other apps can't replace it
        String destinationPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
        // The name is fixed, so an APK left by an earlier run is deleted first, keeping the
        // downloaded file at the path the install intent points to.
        String filenameAndExtension = "dubai.apk";

        Uri destination = Uri.parse("file://" + destinationPath + filenameAndExtension);
        File file = new File(destinationPath + filenameAndExtension);
        if (file.exists()) {
            file.delete();
        }

        // Configure the download request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateURL));
        request.setDescription("Updating your app is mandatory");
        request.setTitle(mContext.getString(R.string.app));
        request.setDestinationUri(destination);

        // Start the download and install process
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is used both for the progress query and for the MIME type lookup when
        // installing.
        long downloadId = manager.enqueue(request);

        showDownloadProgress(manager, downloadId);

        // Launch the installer once the download has completed
        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The authority is the package name plus ".provider", and it must match a
                // FileProvider whose paths cover this download folder, or getUriForFile throws.
                Uri apkURI = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", file);
                install.setDataAndType(apkURI, manager.getMimeTypeForDownloadedFile(downloadId));
                // Grants the installer read access to the content URI, since it cannot open the
                // app's file otherwise.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(install);
                } catch (Exception ex) {
                    Log.d("INSTALL_APK", ex.getMessage());
                    ex.printStackTrace();
                    Toast.makeText(mContext, "Unable to install the update", Toast.LENGTH_LONG).show();
                }
                // Clearing onComplete after unregistering stops onDestroy from unregistering the
                // same receiver a second time, which would throw.
                unregisterReceiver(this);
                onComplete = null;
                finish();
            }
        };
        // Register receiver for when the .apk download is complete
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled before the download completed: stop waiting for it.
        if (onComplete != null) {
            unregisterReceiver(onComplete);
        }
    }

    private void showDownloadProgress(DownloadManager manager, long downloadId) {
        // Query the download by its id
        final DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);

        // Poll the status of the download on a background thread, until it ends or the screen is closed
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                // isFinishing() ends the loop once the activity is closing, so polling does not
                // outlive the screen.
                while (downloading && !isFinishing()) {
                    Cursor cursor = manager.query(q);
                    cursor.moveToFirst();

                    int bytes_downloaded = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // For example, 512000 of 1024000 bytes gives 50. Multiplying by 100L in long
                    // arithmetic avoids int overflow once more than about 21 MB have downloaded.
                    final int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);

                    // The TextViews may only be changed on the UI thread, so the polling thread
                    // posts the update.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvUpdateStatus.setText("Downloading");
                            tvProgress.setText(dl_progress + "%");
                        }
                    });
                    // Each poll opens a new cursor, so it is closed at the end of every iteration.
                    cursor.close();
                }
            }
        }).start();
    }

    private void showUpdateOnPlayStore(Context mContext) {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void checkForUpdate(Context mContext) {
        appUpdateManager = AppUpdateManagerFactory.create(mContext);

        // Requests the update info and checks that the platform will allow an immediate update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // An update must be both available and allowed as IMMEDIATE; otherwise the activity
            // closes with a toast.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Request the update.
                try {
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, MY_APP_UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(mContext, "No Update Available", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user cancelling, is logged to Crashlytics
        // and restarts the update check.
        if (requestCode == MY_APP_UPDATE_REQUEST_CODE && resultCode != RESULT_OK) {
            FirebaseCrashlytics.getInstance().log("Update flow failed! Result code: " + resultCode);
            // If the update is canceled or fails,
            // request to start the update again.
            checkForUpdate(mContext);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_WRITE_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, start the download.
                    downloadAndInstallAPK();
                } else {
                    // Permission denied, the download cannot proceed.
                    Toast.makeText(mContext, "Please grant permission to access FILES to proceed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
