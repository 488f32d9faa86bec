package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check, which no registry here serves. The
 * push sign-up it guards is served by the GoogleCloudMessaging stand-in, so it reports Play
 * services as available and the app goes on.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS without checking the device, unlike the real check.
        return ConnectionResult.SUCCESS;
    }

    /** As in the real library, only a failure can be recoverable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** As in the real library, there is no dialog for an error that is not recoverable. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
