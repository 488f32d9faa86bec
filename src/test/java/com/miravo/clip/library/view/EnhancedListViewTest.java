/*
 * Builds a measured EnhancedListView over three string rows, swipes rows toward the start edge
 * with synthetic touch events and records the owner's callbacks in mEvents. The dismiss callback
 * removes the row from the adapter and returns an Undoable whose undo and discard log their calls.
 * The should-swipe callback refuses the row labelled locked. Timing runs on Robolectric's main
 * looper, so idling it for set durations stands in for the swipe animation and the undo delay.
 */
package com.miravo.clip.library.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Swiping a row of the portal's list away, with the owner's callbacks as PortalFragment sets them.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhancedListViewTest {

    /**
     * Shared by the callbacks and the assertions; order matters, since the tests compare the whole
     * list.
     */
    private final List<String> mEvents = new ArrayList<String>();

    private EnhancedListView list() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("first", "locked", "third")));
        final EnhancedListView list = new EnhancedListView(activity);
        list.setAdapter(adapter);
        list.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position) {
                final String item = adapter.getItem(position);
                mEvents.add("dismiss " + item);
                adapter.remove(item);
                return new EnhancedListView.Undoable() {
                    @Override public void undo() { mEvents.add("undo " + item); }
                    @Override public void discard() { mEvents.add("discard " + item); }
                };
            }
        });
        list.setShouldSwipeCallback(new EnhancedListView.OnShouldSwipeCallback() {
            @Override
            public boolean onShouldSwipe(EnhancedListView listView, int position) {
                return !"locked".equals(adapter.getItem(position));
            }
        });
        list.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        list.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
        list.setUndoHideDelay(2000);
        list.setRequireTouchBeforeDismiss(false);
        list.enableSwipeToDismiss();
        activity.setContentView(list);
        // An exact 480×800 measure and layout give the rows real bounds, so getChildAt and the
        // touch coordinates in swipeRowToStart hit the intended row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Drags the row from its right end to its left end, in steps as a finger does. */
    private void swipeRowToStart(EnhancedListView list, int position) {
        // The child index equals the adapter position only while the list is scrolled to the top,
        // as it is here.
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 460, y, 0));
        // The moves step 40 px from 440 down to 40, each stamped 40 ms later, so the drag covers
        // 440 px over 460 ms and reads as a steady swipe rather than a jump.
        for (int x = 440; x >= 20; x -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + (460 - x), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 460, MotionEvent.ACTION_UP, 20, y, 0));
        // Half a second lets the dismiss animation finish and the callback fire before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aSwipedRowIsDismissedAndCommittedAfterTheUndoDelay() {
        EnhancedListView list = list();

        swipeRowToStart(list, 0);
        assertEquals(Arrays.asList("dismiss first"), mEvents);

        // This matches the 2000 ms undo hide delay: once the popup is gone, the pending row is
        // committed through discard, with no undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList("dismiss first", "discard first"), mEvents);
    }

    @Test
    public void aRowTheOwnerLocksStays() {
        EnhancedListView list = list();

        swipeRowToStart(list, 1);
        // Swiping is turned off here so the next swipe, on an unlocked row, is refused as well;
        // with it left on, row 0 would be dismissed.
        list.disableSwipeToDismiss();
        swipeRowToStart(list, 0);

        assertEquals(new ArrayList<String>(), mEvents);
        // All three rows remain in the adapter because neither swipe reached onDismiss.
        assertEquals(3, list.getCount());
    }
}
