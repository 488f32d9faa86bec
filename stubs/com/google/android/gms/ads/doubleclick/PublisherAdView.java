package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for Google Ad Manager's (DoubleClick's) banner ad view, which no registry here serves.
 * It never fills: each load reports to its listener, on the main looper as the real view does,
 * that no ad was there, and the view stays empty.
 */
public class PublisherAdView extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AdListener mAdListener;

    /**
     * The real view also has constructors that take an attribute set.
     */
    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * Sizes, unit id and manual impressions are ignored here.
     */
    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setManualImpressionsEnabled(boolean manualImpressionsEnabled) {
    }

    /**
     * Every load fails with no network request, whatever the sizes, unit id or request.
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

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }
}
