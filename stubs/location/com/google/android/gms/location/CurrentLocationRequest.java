/*
 * Stand-in for Google Play services' CurrentLocationRequest: the parameters of one location fix.
 * The stand-in client reads the duration; the platform's GPS provider decides the rest.
 */
package com.google.android.gms.location;

public class CurrentLocationRequest {

    private final int granularity;
    private final int priority;
    private final long durationMillis;
    private final long maxUpdateAgeMillis;

    private CurrentLocationRequest(Builder builder) {
        granularity = builder.granularity;
        priority = builder.priority;
        durationMillis = builder.durationMillis;
        maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public static class Builder {
        private int granularity;
        private int priority;
        private long durationMillis = Long.MAX_VALUE;
        private long maxUpdateAgeMillis = 60000;

        public Builder setGranularity(int granularity) {
            this.granularity = granularity;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            this.maxUpdateAgeMillis = maxUpdateAgeMillis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(this);
        }
    }
}
