package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for MoPub's banner ad view, which no registry here serves. It never fills: each load
 * reports to its listener, on the main looper as the real view does, that no ad was there, and
 * the view stays empty.
 */
public class MoPubView extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BannerAdListener mBannerAdListener;

    private boolean mAutorefreshEnabled = true;

    /**
     * The real view also has a constructor that takes only a context.
     */
    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setKeywords(String keywords) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    /**
     * Every load fails with no network request, whatever the unit id or keywords.
     */
    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBannerAdListener != null) {
                    mBannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean getAutorefreshEnabled() {
        return mAutorefreshEnabled;
    }

    /**
     * Only stored; this view never loads again by itself, whatever the flag.
     */
    public void setAutorefreshEnabled(boolean enabled) {
        mAutorefreshEnabled = enabled;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mBannerAdListener = null;
    }

    public interface BannerAdListener {

        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
