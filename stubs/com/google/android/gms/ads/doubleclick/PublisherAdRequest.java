package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for a Google Ad Manager (DoubleClick) ad request, which no registry here serves.
 */
public final class PublisherAdRequest {

    /** The error code the real library reports when the server had no ad to serve. */
    static final int ERROR_CODE_NO_FILL = 3;

    private PublisherAdRequest() {
    }

    /**
     * Has no targeting setters, unlike the real builder.
     */
    public static final class Builder {

        public Builder() {
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
