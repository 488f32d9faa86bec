/*
 * Runs one cold start against a fresh driver and checks both the visible screen and the requests
 * the server received. The @After method quits the driver even when an assertion fails.
 */
package com.miravo.clip.library.activity;

import static org.junit.Assert.assertTrue;

import com.miravo.clip.library.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as a phone runs it: the splash fetches the configuration from the local station
 * server and hands over to the main screen, which signs the device in and shows My Stations with
 * the favourites the server holds. Prints the screen's texts and saves it as
 * target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private AppDriver mDriver;

    @After
    public void stop() {
        mDriver.quit();
    }

    @Test
    public void startsOnMyStationsWithTheServersFavourites() throws Exception {
        mDriver = new AppDriver();
        mDriver.start();
        String text = mDriver.text();
        System.out.println(text);
        mDriver.screenshot("start");

        // The screen text is passed as the failure message, so a failing run shows what was on
        // screen.
        assertTrue(text, text.contains("My Stations"));
        // The favourites' now playing (KMRV and WCLP are the server's default favourites).
        assertTrue(text, text.contains("Paper Moons") && text.contains("Copper Wire"));
        // requested matches substrings across all requests since the server started.
        assertTrue(mDriver.requested("/settings"));
        assertTrue(mDriver.requested("devices/configure"));
        assertTrue(mDriver.requested("events/app_start"));
    }
}
