/*
 * Extends ListView with swipe-to-dismiss: onTouchEvent tracks a horizontal drag on one row and
 * slides and fades it, and on release either animates it back or off the edge and then calls the
 * dismiss callback. Returned Undoables collect in mUndoables, shared by undo and discardUndo,
 * which both cancel the hide timer, hide the popup and empty the list before acting. The timer,
 * restarted on each deletion, sets mUndoDelayPassed; the runnable, dispatchTouchEvent and
 * onDetachedFromWindow then commit. Swiping stays off until enableSwipeToDismiss is called and a
 * dismiss callback is set.
 */
package com.miravo.clip.library.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * A ListView whose rows can be swiped away, with an undo popup. The owner decides in
 * OnShouldSwipeCallback which rows may be swiped, removes the row in OnDismissCallback and returns
 * an Undoable; the popup then offers to undo until it hides (after the undo hide delay, or at the
 * next touch after it when a touch is required), which discards, that is commits, the deletion.
 */
public class EnhancedListView extends ListView {

	/**
	 * Direction a row must be swiped in to be dismissed; START is towards the start edge (left in
	 * left-to-right layouts).
	 */
	public enum SwipeDirection {
		START
	}

	/**
	 * How pending deletions are offered for undo; SINGLE_POPUP shows one popup for all of them.
	 */
	public enum UndoStyle {
		SINGLE_POPUP
	}

	public interface OnDismissCallback {
		Undoable onDismiss(EnhancedListView listView, int position);
	}

	public interface OnShouldSwipeCallback {
		boolean onShouldSwipe(EnhancedListView listView, int position);
	}

	/**
	 * A deletion that can still be taken back (undo) until it is committed (discard).
	 */
	public static abstract class Undoable {
		public abstract void undo();

		public void discard() {
		}
	}

	private OnDismissCallback mDismissCallback = null;
	private OnShouldSwipeCallback mShouldSwipeCallback = null;
	/**
	 * START is the only value, so isSwipeDirection alone decides which side counts.
	 */
	private SwipeDirection mSwipeDirection = SwipeDirection.START;
	private UndoStyle mUndoStyle = UndoStyle.SINGLE_POPUP;
	/**
	 * Milliseconds, as passed to postDelayed; by default the undo stays on offer for five seconds.
	 */
	private int mUndoHideDelay = 5000;
	/**
	 * When true, the elapsed delay only arms the commit, which then waits for the next touch down
	 * on the list.
	 */
	private boolean mRequireTouchBeforeDismiss = true;
	/**
	 * Off by default; until enableSwipeToDismiss is called, onTouchEvent passes every event
	 * straight to ListView.
	 */
	private boolean mSwipeEnabled = false;

	/**
	 * Filled in by initialize from ViewConfiguration, already scaled for the screen density.
	 */
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;

	// State of the swipe in progress.
	private float mDownX;
	private float mDownY;
	private boolean mSwiping = false;
	private int mDownPosition = INVALID_POSITION;
	private View mDownView = null;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * Set while a row slides off; new gestures go to the plain list until the animation ends, so
	 * no second dismissal starts before the owner has removed the first row.
	 */
	private boolean mDismissAnimating = false;

	// Deletions waiting for undo or discard, and the popup offering the undo.
	private final ArrayList<Undoable> mUndoables = new ArrayList<Undoable>();
	private PopupWindow mUndoPopup = null;
	/**
	 * Becomes true when the hide runnable runs, and false whenever the popup hides or a new
	 * deletion restarts the timer.
	 */
	private boolean mUndoDelayPassed = false;
	private final Handler mHideHandler = new Handler();
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted by showUndoPopup after mUndoHideDelay.
			mUndoDelayPassed = true;
			if (!mRequireTouchBeforeDismiss) {
				discardUndo();
			}
		}
	};

	public EnhancedListView(Context context) {
		super(context);
		initialize(context);
	}

	public EnhancedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		try { General.Log.v(); } catch (Exception e) { }

		ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
		mTouchSlop = viewConfiguration.getScaledTouchSlop();
		// A fling must reach sixteen times the system's minimum fling speed to count, so slower
		// releases short of half the width spring back.
		mMinFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
		// The platform's short animation time, used for both the slide-back and the slide-off.
		mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	// Settings

	public void setDismissCallback(OnDismissCallback dismissCallback) {
		mDismissCallback = dismissCallback;
	}

	public void setShouldSwipeCallback(OnShouldSwipeCallback shouldSwipeCallback) {
		mShouldSwipeCallback = shouldSwipeCallback;
	}

	public void setSwipeDirection(SwipeDirection swipeDirection) {
		mSwipeDirection = swipeDirection;
	}

	public void setUndoStyle(UndoStyle undoStyle) {
		mUndoStyle = undoStyle;
	}

	public void setUndoHideDelay(int undoHideDelay) {
		mUndoHideDelay = undoHideDelay;
	}

	public void setRequireTouchBeforeDismiss(boolean requireTouchBeforeDismiss) {
		mRequireTouchBeforeDismiss = requireTouchBeforeDismiss;
	}

	public void enableSwipeToDismiss() {
		try { General.Log.v(); } catch (Exception e) { }

		mSwipeEnabled = true;
	}

	public void disableSwipeToDismiss() {
		try { General.Log.v(); } catch (Exception e) { }

		mSwipeEnabled = false;
	}

	/**
	 * Commits every pending deletion and hides the undo popup.
	 */
	public void discardUndo() {
		try { General.Log.v(); } catch (Exception e) { }

		mHideHandler.removeCallbacks(mHideRunnable);
		hideUndoPopup();

		// Iterates a copy, so a discard() that leads to a new deletion adds to the emptied list
		// instead of changing the list under the loop.
		ArrayList<Undoable> undoables = new ArrayList<Undoable>(mUndoables);
		mUndoables.clear();
		for (Undoable undoable : undoables) {
			undoable.discard();
		}
	}

	// Swiping

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Once the undo delay has passed, the next touch commits the pending deletions.
		if ((event.getActionMasked() == MotionEvent.ACTION_DOWN) && mUndoDelayPassed && !mUndoables.isEmpty()) {
			discardUndo();
		}
		// The touch still reaches the list after the commit, so the same tap can also scroll or
		// select.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With swiping off, no dismiss callback or a row still animating out, the gesture is left
		// entirely to ListView.
		if (!mSwipeEnabled || (mDismissCallback == null) || mDismissAnimating) {
			return super.onTouchEvent(event);
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// Raw screen coordinates are kept for the deltas because the row moves under the
				// finger; the position lookup uses view coordinates, which pointToPosition
				// expects.
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mSwiping = false;
				mDownView = null;
				mDownPosition = pointToPosition((int) event.getX(), (int) event.getY());

				// A null should-swipe callback allows every row; a refused row leaves mDownView
				// null, so MOVE and UP ignore the gesture.
				if ((mDownPosition != INVALID_POSITION) && ((mShouldSwipeCallback == null) || mShouldSwipeCallback.onShouldSwipe(this, mDownPosition))) {
					// The child index is the position minus the first visible position, e.g.
					// position 12 with 10 first visible is child 2.
					mDownView = getChildAt(mDownPosition - getFirstVisiblePosition());
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(event);
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if ((mDownView == null) || (mVelocityTracker == null)) {
					break;
				}
				mVelocityTracker.addMovement(event);

				float deltaX = event.getRawX() - mDownX;
				float deltaY = event.getRawY() - mDownY;

				// A swipe starts only when the horizontal move passes the touch slop, is more than
				// twice the vertical one and points the allowed way; e.g. dx -40 with dy 15
				// qualifies if 40 exceeds the slop, while dy 25 does not and the list scrolls
				// instead.
				if (!mSwiping && (Math.abs(deltaX) > mTouchSlop) && (Math.abs(deltaY) < Math.abs(deltaX) / 2) && isSwipeDirection(deltaX)) {
					mSwiping = true;
					// Keeps parent views from taking over the gesture once the row is being
					// swiped.
					requestDisallowInterceptTouchEvent(true);

					// The list itself must neither scroll nor click the row while it is swiped.
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}

				if (mSwiping) {
					// The row follows the finger in the allowed direction only.
					float translation = isSwipeDirection(deltaX) ? deltaX : 0;
					mDownView.setTranslationX(translation);
					// Fades out fully at half the width: with a width of 1000, a -250 drag gives
					// alpha 0.5, and -500 or more gives 0.
					mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(translation) / getWidth()));
					// Consumed here, so ListView never sees the move.
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (mSwiping && (mDownView != null)) {
					float deltaX = event.getRawX() - mDownX;
					mVelocityTracker.addMovement(event);
					// Velocity in pixels per second, capped at the system's maximum fling speed.
					mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
					float velocityX = mVelocityTracker.getXVelocity();

					// A row is dismissed when dragged past half the width, or flung fast enough, in
					// the allowed direction.
					boolean dismiss = isSwipeDirection(deltaX) && ((Math.abs(deltaX) > getWidth() / 2)
							|| ((Math.abs(velocityX) >= mMinFlingVelocity) && isSwipeDirection(velocityX)));

					// E.g. with a width of 1000, a -600 drag dismisses at any speed, while a -200
					// drag dismisses only if flung towards the start at the threshold speed or
					// faster.
					if (dismiss) {
						animateDismiss(mDownView, mDownPosition, deltaX);
					} else {
						animateBack(mDownView);
					}
					// Cleared at once; the animation keeps its own view and position, and
					// mDismissAnimating guards until it ends.
					resetSwipe();
					return true;
				}
				// A tap or an unswiped gesture still reaches ListView for clicks and scrolling.
				resetSwipe();
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (mSwiping && (mDownView != null)) {
					animateBack(mDownView);
				}
				resetSwipe();
				break;
			}
		}

		return super.onTouchEvent(event);
	}

	private boolean isSwipeDirection(float delta) {
		// START is the only direction: towards the left edge, or the right edge in right-to-left
		// layouts.
		boolean rightToLeft = (getLayoutDirection() == LAYOUT_DIRECTION_RTL);
		// E.g. a -80 drag counts in left-to-right layouts, and a +80 drag in right-to-left ones.
		return (mSwipeDirection == SwipeDirection.START) && (rightToLeft ? (delta > 0) : (delta < 0));
	}

	private void resetSwipe() {
		if (mVelocityTracker != null) {
			// A recycled tracker must not be used again, so the field is nulled along with it.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mSwiping = false;
		mDownView = null;
		mDownPosition = INVALID_POSITION;
	}

	private void animateBack(View view) {
		// Clearing the listener keeps the slide-back from firing a dismiss listener still set on
		// this view's animator.
		view.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
	}

	private void animateDismiss(final View view, final int position, float deltaX) {
		mDismissAnimating = true;
		// Slides the row a full width towards the swipe side, e.g. -1 × 1000 for a left drag on a
		// 1000-wide list.
		view.animate().translationX(Math.signum(deltaX) * getWidth()).alpha(0).setDuration(mAnimationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The view's animator is reused by later animations on this row, so this
						// listener is removed before any of them run.
						view.animate().setListener(null);
						// The row view is recycled by the adapter, so it is put back in place
						// before the owner changes the list.
						view.setTranslationX(0);
						view.setAlpha(1);
						mDismissAnimating = false;
						performDismiss(position);
					}
				});
	}

	private void performDismiss(int position) {
		try { General.Log.v(); } catch (Exception e) { }

		// A null Undoable means the owner offers no undo: nothing is queued and no popup shows.
		Undoable undoable = mDismissCallback.onDismiss(this, position);
		if (undoable != null) {
			mUndoables.add(undoable);
			showUndoPopup();
		}
	}

	// Undo popup

	private void showUndoPopup() {
		if (mUndoPopup == null) {
			// Inflated with no parent because the view belongs to the popup window, which is built
			// once and reused for later deletions.
			View popupView = LayoutInflater.from(getContext()).inflate(R.layout.undo_popup, null);
			popupView.findViewById(R.id.undo_popup_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					undo();
				}
			});
			mUndoPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A popup already showing stays as it is for the extra deletion; with no window token the
		// list isn't attached, so only the timer restarts.
		if ((mUndoStyle == UndoStyle.SINGLE_POPUP) && !mUndoPopup.isShowing() && (getWindowToken() != null)) {
			try {
				// Sits bottom centre, raised by a tenth of the list's height, e.g. 80 px for an
				// 800 px list.
				mUndoPopup.showAtLocation(this, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, getHeight() / 10);
			} catch (Exception e) {
				try { General.Log.w(e.getMessage()); } catch (Exception ex) { }
			}
		}

		// Each new deletion restarts the delay after which the deletions are committed.
		mUndoDelayPassed = false;
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, mUndoHideDelay);
	}

	private void hideUndoPopup() {
		// Reset so that a later touch can't commit deletions queued after this hide.
		mUndoDelayPassed = false;
		if ((mUndoPopup != null) && mUndoPopup.isShowing()) {
			try {
				mUndoPopup.dismiss();
			} catch (Exception e) {
				try { General.Log.w(e.getMessage()); } catch (Exception ex) { }
			}
		}
	}

	/**
	 * Takes back every pending deletion, the latest first, so each row returns to its place.
	 */
	private void undo() {
		try { General.Log.v(); } catch (Exception e) { }

		mHideHandler.removeCallbacks(mHideRunnable);
		hideUndoPopup();

		ArrayList<Undoable> undoables = new ArrayList<Undoable>(mUndoables);
		mUndoables.clear();
		for (int i = undoables.size() - 1; i >= 0; i--) {
			undoables.get(i).undo();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Leaving the screen commits what is still pending, so no popup outlives its list.
		discardUndo();
		super.onDetachedFromWindow();
	}
}
