package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result codes, which no registry here serves.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
