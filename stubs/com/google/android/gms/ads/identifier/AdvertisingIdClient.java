package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising id client, which no registry here serves. There
 * is no ad service on this device, so the lookup fails as it does where Play services are absent.
 */
public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Always an IOException here; the real client throws
        // GooglePlayServicesNotAvailableException where Play services are absent.
        throw new IOException("Google Play services are not available");
    }

    public static final class Info {

        public String getId() {
            return null;
        }

        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    }
}
