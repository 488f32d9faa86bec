package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Ad Manager's (DoubleClick's) full-screen interstitial ad, which no registry
 * here serves. It never fills: each load reports to its listener, on the main looper as the real
 * ad does, that no ad was there, so it is never loaded and has nothing to show.
 */
public final class PublisherInterstitialAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AdListener mAdListener;

    /**
     * The context is ignored.
     */
    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Every load fails with no network request, whatever the unit id or request.
     */
    public void loadAd(PublisherAdRequest adRequest) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
