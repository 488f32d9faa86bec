package com.localytics.android;

/**
 * Stand-in for the Localytics analytics SDK, which no registry here serves. It takes the calls and
 * reports nothing.
 */
public final class Localytics {

    private Localytics() {
    }

    public static void tagEvent(String eventName) {
    }
}
