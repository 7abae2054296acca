/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (the ads SDK is not rebuilt here): a plain
 * request object that carries nothing to any ad service.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
