/*
 * Each test builds the interstitial activity directly, with a JSON extra, and resumes it. It then
 * taps a view and reads the result the activity set and whether it is finishing through
 * ShadowActivity.
 */
package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.miravo.clip.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The image interstitial's answer to MainActivity (request code 100): what a click-through and a
 * close hand back.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialImageActivityTest {

    /**
     * The URL is inserted into the JSON unescaped, so it must not contain quotes or backslashes;
     * the image URL is always empty and the feed code is always WXYZ.
     */
    private InterstitialImageActivity start(String clickThroughURL) {
        String interstitial = String.format("{\"image_url\":\"\",\"feed_code\":\"WXYZ\",\"click_through_url\":\"%s\"}", clickThroughURL);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialImageActivity.class).putExtra("interstitial", interstitial);
        // setup takes the activity through create, start and resume, so the click listeners are in
        // place.
        return Robolectric.buildActivity(InterstitialImageActivity.class, intent).setup().get();
    }

    @Test
    public void clickThroughHandsBackItsURLAndFeedCode() {
        InterstitialImageActivity activity = start("http://ads.invalid/offer");

        activity.findViewById(R.id.image).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // The click-through result code is 2, which is neither RESULT_OK (-1) nor RESULT_CANCELED
        // (0).
        assertEquals(2, shadow.getResultCode());
        assertEquals("http://ads.invalid/offer", shadow.getResultIntent().getStringExtra("click_through_url"));
        assertEquals("WXYZ", shadow.getResultIntent().getStringExtra("feed_code"));
    }

    @Test
    public void closeCancelsWithTheFeedCode() {
        InterstitialImageActivity activity = start("http://ads.invalid/offer");

        activity.findViewById(R.id.close).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("WXYZ", shadow.getResultIntent().getStringExtra("feed_code"));
        // Closing carries the feed code but no click-through URL.
        assertNull(shadow.getResultIntent().getStringExtra("click_through_url"));
    }

    @Test
    public void tapWithoutClickThroughURLKeepsTheAdShowing() {
        // A URL made only of spaces counts as having no click-through.
        InterstitialImageActivity activity = start("  ");

        activity.findViewById(R.id.image).performClick();

        // Only the finishing state is checked, because the activity stays open after the tap.
        assertFalse(activity.isFinishing());
    }
}
