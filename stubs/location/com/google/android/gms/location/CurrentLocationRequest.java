/*
 * Stand-in for Google Play services' CurrentLocationRequest: the parameters of one location fix.
 * The stand-in client keeps the duration; the platform's GPS provider decides the rest.
 */
package com.google.android.gms.location;

public class CurrentLocationRequest {

    private final long durationMillis;

    private CurrentLocationRequest(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public static class Builder {
        private long durationMillis = Long.MAX_VALUE;

        /** The platform's GPS provider gives fine fixes only: nothing to choose. */
        public Builder setGranularity(int granularity) {
            return this;
        }

        /** The platform's GPS provider has one accuracy: nothing to choose. */
        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        /** LocationManager.getCurrentLocation reuses a recent fix by its own rule. */
        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(durationMillis);
        }
    }
}
