// Stand-in for firebase-jobdispatcher's JobParameters (not served here): wraps the platform's
// parameters of a running job.
package com.firebase.jobdispatcher;

public class JobParameters {
    final android.app.job.JobParameters platformParams;

    JobParameters(android.app.job.JobParameters platformParams) {
        this.platformParams = platformParams;
    }
}
