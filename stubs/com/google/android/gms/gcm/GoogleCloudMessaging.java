package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's push sign-up, which no registry here serves. There is no
 * push service to sign up with, so register() answers with a registration id made on the device.
 */
public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) throws IOException {
        // A fresh random id on every call, sent nowhere; the sender id is ignored.
        return UUID.randomUUID().toString();
    }
}
