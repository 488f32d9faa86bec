package com.mopub.nativeads;

import android.view.View;

/**
 * Stand-in for a loaded MoPub native ad, which no registry here serves. The stand-in native ads
 * never fill, so no such ad is ever made.
 */
public class NativeAd {

    private NativeAd() {
    }

    /**
     * Drops the listener, which the real ad calls on impressions and clicks.
     */
    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
    }

    public interface MoPubNativeEventListener {

        void onImpression(View view);

        void onClick(View view);
    }
}
