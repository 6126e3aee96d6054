// Stand-in for firebase-jobdispatcher's Google Play driver (not served here): hands jobs on to the
// platform JobScheduler instead of Google Play services.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class GooglePlayDriver {
    /** Key of the job's tag in the platform job's extras. */
    public static final String EXTRA_TAG = "tag";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    /**
     * The job id is the tag's hash, so scheduling the same tag again replaces the job. It runs every
     * windowEnd seconds, flexible by the window's length (the platform's minimum period applies).
     */
    int schedule(Job job) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.tag);
        long startMillis = job.trigger.windowStart * 1000L;
        long endMillis = job.trigger.windowEnd * 1000L;
        JobInfo info = new JobInfo.Builder(job.tag.hashCode(), new ComponentName(context, job.service))
                .setPeriodic(endMillis, endMillis - startMillis)
                .setExtras(extras)
                .build();
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.schedule(info);
    }
}
