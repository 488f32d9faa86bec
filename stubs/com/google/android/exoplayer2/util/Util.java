package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Stand-in for ExoPlayer 2's utilities, which no registry here serves: the user agent it builds
 * for an app.
 */
public final class Util {

    private Util() {
    }

    /**
     * Returns "name/version (Linux;Android release) ExoPlayerLib/2.4.4", the form the real
     * library gives.
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib/2.4.4";
    }
}
