package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for MoPub's helper that makes the view of a loaded native ad, which no registry here
 * serves. The stand-in native ads never fill, so there is never an ad to show: it answers with an
 * empty view.
 */
public final class AdapterHelper {

    private final Context mContext;

    public AdapterHelper(Context context, int start, int interval) {
        mContext = context;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd) {
        // A new blank view on each call; the given views, ad, start and interval are ignored.
        return new View(mContext);
    }
}
