package com.mopub.nativeads;

/**
 * Stand-in for MoPub's native ad error codes, which no registry here serves. The stand-in native
 * ads never fill, so the one code they report is that no ad was there.
 */
public enum NativeErrorCode {
    /**
     * The real enum has many more codes.
     */
    NETWORK_NO_FILL
}
