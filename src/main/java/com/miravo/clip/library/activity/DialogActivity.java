/*
 * Builds every dialog through onGeneralDialog; the other dialog methods only choose its title,
 * text and buttons. mDialog holds the dialog shown last, and each new dialog first dismisses it
 * through onDismissDialog. Subclasses override onRetryable to react to a try-again button.
 */
package com.miravo.clip.library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

/**
 * The app's dialogs and toasts. One dialog shows at a time: a new one replaces the one showing.
 */
public abstract class DialogActivity extends FragmentActivity {

	/**
	 * The dialog currently tracked; it is null after onDismissDialog, or when nothing was shown
	 * because the activity was finishing.
	 */
	private AlertDialog mDialog = null;

	/**
	 * Shows a dialog with a title, a message and up to two buttons; each button closes the dialog,
	 * then runs its listener (if any) with the button's view. A dialog that is not cancelable
	 * closes only through its buttons.
	 */
	public void onGeneralDialog(boolean showIcon, String icon, String title, String message, String detail, String positiveText,
			boolean showPositive, boolean cancelable, final View.OnClickListener onPositiveClick, String negativeText, final View.OnClickListener onNegativeClick) {
		try { General.Log.v(); } catch (Exception ex) { }

		// Closes the tracked dialog before building a new one, so dialogs do not stack.
		onDismissDialog();
		// The detail follows the message after a blank line, e.g. message "Could not load" with
		// detail "timeout" reads "Could not load\n\ntimeout"; a null detail leaves the message
		// alone.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(detail == null ? message : String.format("%s\n\n%s", message, detail))
				.setCancelable(cancelable);
		// The positive button needs both the flag and a text, while the negative one appears
		// whenever its text is non-null; with neither, a cancelable dialog closes only by back or
		// an outside tap.
		if (showPositive && positiveText != null) {
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener receives the Button that was tapped, looked up by which; a null
					// listener leaves the button only closing the dialog.
					if (onPositiveClick != null) onPositiveClick.onClick(((AlertDialog) dialog).getButton(which));
				}
			});
		}
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onNegativeClick != null) onNegativeClick.onClick(((AlertDialog) dialog).getButton(which));
				}
			});
		}
		// Showing on a finishing activity would attach a window to a closing activity, so the
		// dialog is skipped and mDialog keeps its null.
		if (!isFinishing()) {
			mDialog = builder.show();
		}
	}

	/**
	 * A warning with an icon; a retryable one offers to try again, which calls onRetryable with
	 * the tag.
	 */
	public void alertDialog(String title, String message, int iconId, boolean retryable, final int tag) {
		try { General.Log.v(); } catch (Exception ex) { }

		// The try-again text fills the positive slot and shows only when retryable; OK is the
		// negative button, with no listener.
		onGeneralDialog(false, null, title, message, null, getResources().getString(R.string.action_try_again), retryable, true,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onRetryable(tag);
					}
				}, getResources().getString(R.string.action_ok), null);
		// Null when the activity was finishing, since onGeneralDialog then showed nothing; the
		// icon is set on the dialog already showing.
		if (mDialog != null) {
			mDialog.setIcon(iconId);
		}
	}

	/**
	 * Called when the user asks to try again from a retryable warning.
	 */
	protected void onRetryable(int tag) {
	}

	public void onGeneralErrorDialog(String message) {
		onGeneralErrorDialog(getResources().getString(R.string.general_oops_title), message);
	}

	public void onGeneralErrorDialog(String title, String message) {
		try { General.Log.v(); } catch (Exception ex) { }

		// Passes no positive text, so this dialog has only an OK button.
		onGeneralDialog(false, null, title, message, null, null, false, true, null, getResources().getString(R.string.action_ok), null);
	}

	public void onExceptionDialog(Exception exception) {
		try { General.Log.v(); } catch (Exception ex) { }

		// The exception's message becomes the detail below the generic text; a null message leaves
		// the generic text alone.
		onGeneralDialog(false, null, getResources().getString(R.string.general_oops_title), getResources().getString(R.string.general_oops_message),
				exception.getMessage(), null, false, true, null, getResources().getString(R.string.action_ok), null);
	}

	public void onGeneralConnectionErrorDialog() {
		try { General.Log.v(); } catch (Exception ex) { }

		onGeneralErrorDialog(getResources().getString(R.string.general_error_title), getResources().getString(R.string.general_connection_error_message));
	}

	public void onDismissDialog() {
		try { General.Log.v(); } catch (Exception ex) { }

		if (mDialog != null) {
			mDialog.dismiss();
			// Cleared, so a second call does nothing.
			mDialog = null;
		}
	}

	public void showToast(String text, boolean lengthLong) {
		try { General.Log.v(); } catch (Exception ex) { }

		// The activity is the toast's context; lengthLong picks LENGTH_LONG over LENGTH_SHORT.
		Toast.makeText(this, text, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
