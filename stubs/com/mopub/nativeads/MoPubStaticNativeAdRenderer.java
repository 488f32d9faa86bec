package com.mopub.nativeads;

/**
 * Stand-in for MoPub's renderer of static native ads, which no registry here serves. The stand-in
 * native ads never fill, so nothing is ever rendered.
 */
public class MoPubStaticNativeAdRenderer {

    /**
     * Ignores the binder, which the real renderer keeps to lay out its ads.
     */
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
