/*
 * Keeps at most one busy dialog in the static mDialog: each Show first calls Hide, then builds a
 * titleless, cancelable dialog with a transparent window and stores it before showing it. Hide
 * swaps the field to null before dismissing, and isShowing reads the same field, so all three
 * methods share that one reference.
 */
package com.miravo.clip.library.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

/**
 * The app-wide busy spinner: a modal dialog shown while a screen loads. Only one is shown at a
 * time; the back key cancels it, and the caller's dismiss listener hears of every dismissal,
 * whether by Hide, by back or by a newer Show.
 */
public class BusyView {

	private static Dialog mDialog = null;

	/**
	 * Shows the spinner near the top of the window, over the screen being left.
	 */
	public static void Show(Context context, DialogInterface.OnDismissListener onDismissListener) {
		Show(context, false, onDismissListener);
	}

	/**
	 * Shows the spinner in the middle of the window when center is true, near the top otherwise.
	 */
	public static void Show(Context context, boolean center, DialogInterface.OnDismissListener onDismissListener) {
		try { General.Log.v(); } catch (Exception e) { }

		Hide();

		try {
			Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.busy_view);
			dialog.setCancelable(true);
			dialog.setOnDismissListener(onDismissListener);

			Window window = dialog.getWindow();
			// The transparent background leaves only the spinner layout visible, without the
			// dialog's default frame.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setGravity(center ? Gravity.CENTER : (Gravity.TOP | Gravity.CENTER_HORIZONTAL));

			// Stored before show() so that Hide can still dismiss it if show() throws.
			mDialog = dialog;
			dialog.show();
		} catch (Exception e) {
			// A finishing activity can no longer show a window; the screen then just stays as it is.
			try { General.Log.w(e.getMessage()); } catch (Exception ex) { }
		}
	}

	public static void Hide() {
		try { General.Log.v(); } catch (Exception e) { }

		Dialog dialog = mDialog;
		// Cleared before dismiss(), so a dismiss listener that calls Show or Hide finds no dialog
		// and doesn't dismiss this one a second time.
		mDialog = null;

		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// The dialog's activity may already be gone.
				try { General.Log.w(e.getMessage()); } catch (Exception ex) { }
			}
		}
	}

	public static boolean isShowing() {
		try { General.Log.v(); } catch (Exception e) { }

		// After back cancels the dialog the field still holds it, so the dialog's own isShowing is
		// what reports false.
		return ((mDialog != null) && mDialog.isShowing());
	}
}
