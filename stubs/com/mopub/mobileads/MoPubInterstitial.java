package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for MoPub's full-screen interstitial ad, which no registry here serves. It never
 * fills: each load reports to its listener, on the main looper as the real ad does, that no ad
 * was there, so it is never ready and has nothing to show.
 */
public class MoPubInterstitial {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private InterstitialAdListener mInterstitialAdListener;

    /**
     * The activity and unit id are not kept.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setKeywords(String keywords) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mInterstitialAdListener = listener;
    }

    /**
     * Every load fails with no network request, whatever the unit id or keywords.
     */
    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAdListener != null) {
                    mInterstitialAdListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mInterstitialAdListener = null;
    }

    public interface InterstitialAdListener {

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
