package com.mopub.nativeads;

/**
 * Stand-in for MoPub's binding of a native ad's parts to the views of a layout, which no registry
 * here serves. The stand-in native ads never fill, so nothing is ever bound.
 */
public final class ViewBinder {

    private ViewBinder() {
    }

    public static final class Builder {

        /**
         * Every id given to this builder is ignored; the real one records each for the renderer.
         */
        public Builder(int layoutId) {
        }

        public Builder mainImageId(int mainImageId) {
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            return this;
        }

        public Builder titleId(int titleId) {
            return this;
        }

        public Builder textId(int textId) {
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
