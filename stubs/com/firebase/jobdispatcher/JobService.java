// Stand-in for firebase-jobdispatcher's JobService (not served here): a platform JobService that
// hands the platform's start and stop calls on to the dispatcher-style ones.
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    /** True while the job goes on working after this returns; it then calls jobFinished. */
    public abstract boolean onStartJob(JobParameters job);

    /** True to have the job run again later. */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.platformParams, needsReschedule);
    }
}
