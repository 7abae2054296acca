/*
 * Stand-in for the Google Mobile Ads SDK's AdListener (the ads SDK is not rebuilt here). The
 * stand-in never loads an ad, so it never calls the listener.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
