package com.quantcast.measurement.service;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Quantcast audience measurement SDK, which no registry here serves. It takes
 * the calls and reports nothing; it has no "about Quantcast" screen to show.
 */
public final class QuantcastClient {

    private QuantcastClient() {
    }

    /**
     * Starts no session; the real client begins measuring the activity here.
     */
    public static void activityStart(Activity activity, String apiKey, String userIdentifier,
            String[] labels) {
    }

    public static void setAppLabels(String[] appLabels) {
    }

    public static void activityStop() {
    }

    public static void showAboutQuantcastScreen(Context context) {
    }
}
