package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the Nielsen audience measurement SDK, which no registry here serves. It takes the
 * calls and measures nothing; it has no opt-out page of its own, so the app keeps the one it
 * stored.
 */
public class AppSdk {

    public AppSdk(Context context, JSONObject configuration, Object notifier) {
    }

    /**
     * Always true here, whatever the configuration; the real SDK reports whether it started.
     */
    public boolean isValid() {
        return true;
    }

    public String userOptOutURLString() {
        return null;
    }

    public boolean userOptOut(String url) {
        return false;
    }

    public void play(JSONObject channel) {
    }

    public void loadMetadata(JSONObject metadata) {
    }

    public void setPlayheadPosition(long position) {
    }

    public void stop() {
    }
}
