// Stand-in for firebase-jobdispatcher's dispatcher (not served here): builds jobs and hands them
// to its driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job, replacing one with the same tag; the platform JobScheduler's result. */
    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
