package com.mopub.nativeads;

/**
 * Stand-in for the targeting of a MoPub native ad request, which no registry here serves. The
 * stand-in native ads never fill, so the targeting is not used.
 */
public final class RequestParameters {

    private RequestParameters() {
    }

    public static final class Builder {

        public Builder() {
        }

        /**
         * Ignores the keywords, which the real builder keeps for the request.
         */
        public Builder keywords(String keywords) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
