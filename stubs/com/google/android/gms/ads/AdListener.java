package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener, which no registry here serves. As in the real
 * library, an app overrides the events it wants.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
