// Stand-in for firebase-jobdispatcher's Job (not served here): which service to run, its tag and
// when. Jobs recur (the only kind the app schedules).
package com.firebase.jobdispatcher;

public class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Trigger trigger;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        trigger = builder.trigger;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Trigger trigger;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
