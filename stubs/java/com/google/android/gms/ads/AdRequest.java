package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request; it carries nothing, since no ad is ever served.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            // The device id is ignored and nothing is recorded.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
