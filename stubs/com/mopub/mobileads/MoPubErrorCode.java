package com.mopub.mobileads;

/**
 * Stand-in for MoPub's ad error codes, which no registry here serves. The stand-in ads never
 * fill, so the one code they report is that no ad was there.
 */
public enum MoPubErrorCode {
    /**
     * The real enum has many more codes.
     */
    NO_FILL
}
