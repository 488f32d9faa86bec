package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for MoPub's native ad loader, which no registry here serves. It never fills: each
 * request reports to its listener, on the main looper as the real loader does, that no ad was
 * there.
 */
public class MoPubNative {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final MoPubNativeNetworkListener mMoPubNativeNetworkListener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        mMoPubNativeNetworkListener = listener;
    }

    /**
     * The renderer is dropped here; the real loader keeps it to render the ads it loads.
     */
    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void makeRequest() {
        makeRequest(null);
    }

    public void makeRequest(RequestParameters requestParameters) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMoPubNativeNetworkListener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public interface MoPubNativeNetworkListener {

        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
