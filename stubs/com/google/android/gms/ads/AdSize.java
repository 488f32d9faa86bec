package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad sizes, which no registry here serves.
 */
public final class AdSize {

    /** The 300 x 250 dp medium rectangle. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    /**
     * Has no width or height, unlike the real AdSize.
     */
    private AdSize() {
    }
}
