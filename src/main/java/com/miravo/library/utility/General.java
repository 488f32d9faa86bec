/*
 * Static helpers that build Android intents for dialing, email, SMS and a tweet web page, read
 * JSON values with fallbacks, reshape strings, delete directory trees, hash, pick random numbers
 * and run fade and slide animations on views. Nearly every public method first calls the nested
 * logger inside its own try/catch, and that logger emits nothing. The class holds no state, but
 * the SMS and installed-package helpers read the package manager through LocalModel's context, so
 * that context must exist first. Each animation starts at once and reports its end through
 * IFadeViewCallback or ISlideViewCallback.
 */
package com.miravo.library.utility;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.MailTo;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.miravo.library.LocalModel;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class General {



	/**
	 * Per-level methods pass the matching android.util.Log priority down, and every layer catches
	 * all exceptions so a logging call can never throw into its caller.
	 */
	public static class Log {



		private static void LogPri(int pri) {
			try {
				LogMethod(pri, null);
			} catch (Exception ex) {}
		}

		private static void LogMsg(int pri, String msg) {
			try {
				LogMethod(pri, msg);
			} catch (Exception ex) {}
		}

		// Logging is disabled.
		private static void LogMethod(int pri, String msg) {
		}

		public static void v() {
			try {
				LogPri(android.util.Log.VERBOSE);
			} catch (Exception ex) {}
		}

		public static void v(String msg) {
			try {
				LogMsg(android.util.Log.VERBOSE, msg);
			} catch (Exception ex) {}
		}

		public static void d() {
			try {
				LogPri(android.util.Log.DEBUG);
			} catch (Exception ex) {}
		}

		public static void d(String msg) {
			try {
				LogMsg(android.util.Log.DEBUG, msg);
			} catch (Exception ex) {}
		}

		public static void i() {
			try {
				LogPri(android.util.Log.INFO);
			} catch (Exception ex) {}
		}

		public static void i(String msg) {
			try {
				LogMsg(android.util.Log.INFO, msg);
			} catch (Exception ex) {}
		}

		public static void w() {
			try {
				LogPri(android.util.Log.WARN);
			} catch (Exception ex) {}
		}

		public static void w(String msg) {
			try {
				LogMsg(android.util.Log.WARN, msg);
			} catch (Exception ex) {}
		}

		public static void e() {
			try {
				LogPri(android.util.Log.ERROR);
			} catch (Exception ex) {}
		}

		public static void e(String msg) {
			try {
				LogMsg(android.util.Log.ERROR, msg);
			} catch (Exception ex) {}
		}

	}



	/**
	 * ACTION_DIAL opens the dialer prefilled with the given URI instead of placing the call.
	 */
	public static Intent getDialIntent(String url) {
		try {
			Log.v();
		} catch (Exception ex) {}
		return new Intent(Intent.ACTION_DIAL).setData(Uri.parse(url));
	}

	public static Intent getMailToEmailIntent(String url) {
		try {
			Log.v();
		} catch (Exception ex) {}
		// MailTo.parse splits the mailto URI into to, subject and body; the To field is passed on
		// unsplit as a single array element.
		final MailTo content = MailTo.parse(url);
		final Intent intent = getEmailIntent(content.getSubject(), content.getBody());
		final String[] recipients = new String[]{content.getTo()};
		if (recipients != null && recipients.length > 0) intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		return intent;
	}

	public static Intent getEmailIntent(String subject) {
		try {
			Log.v();
		} catch (Exception ex) {}
		return General.getEmailIntent(subject, null, null);
	}

	public static Intent getEmailIntent(String subject, String text) {
		try {
			Log.v();
		} catch (Exception ex) {}
		return General.getEmailIntent(subject, text, null);
	}

	/**
	 * Null or empty arguments are left out of the intent. Text is parsed as HTML, so EXTRA_TEXT
	 * carries styled content rather than raw markup, and the message/rfc822 type narrows the
	 * chooser to apps that declare it.
	 */
	public static Intent getEmailIntent(String subject, String text, String email) {
		try {
			Log.v();
		} catch (Exception ex) {}
		final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		if (subject != null && subject.length() > 0) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (text != null && text.length() > 0)
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
		if (email != null && email.length() > 0)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		intent.setType("message/rfc822");
		return intent;
	}

	public static Intent getSMSIntent(String text) {
		try {
			Log.v();
		} catch (Exception ex) {}
		// The empty phone fails the length check in the two-argument overload, so no address extra
		// is set.
		return General.getSMSIntent("", text);
	}

	public static Intent getSMSIntent(String phone, String text) {
		try {
			Log.v();
		} catch (Exception ex) {}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("vnd.android-dir/mms-sms");
		if (phone != null && phone.length() > 0) intent.putExtra("address", phone);
		if (text != null && text.length() > 0) intent.putExtra("sms_body", text);
		// If nothing handles the SMS MIME type, the intent falls back to an sms: URI; setData also
		// clears the type set above, so resolution then goes by the scheme alone.
		if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) == null)
			intent.setData(Uri.parse("sms:"));
		return intent;
	}

	public static Intent getTwitterIntent(String text) {
		try {
			Log.v();
		} catch (Exception ex) {}
		final Intent intent;
		if (text != null && text.length() > 0)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/intent/tweet?source=webclient&text=%s", text)));
		else
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?source=webclient&text="));
		return intent;
	}

	public static String getText(JSONObject jsonObject, String name) {
		return getText(jsonObject, name, "");
	}

	/**
	 * A thrown lookup (missing key, null object) or the literal text "null" both yield the
	 * fallback, so callers never receive that word.
	 */
	public static String getText(JSONObject jsonObject, String name, String text) {
		String string;
		try {
			string = jsonObject.getString(name);
			if (string.equals("null")) throw new Exception();
		} catch (Exception ex) {
			string = text;
		}
		return string;
	}

	public static String cleanText(String text) {
		try {
			Log.v();
		} catch (Exception ex) {}
		// Parses the HTML, drops every non-ASCII character, then collapses whitespace runs to one
		// space. For example, "<b>Caf&eacute;</b>  x" becomes "Caf x".
		return android.text.Html.fromHtml(text).toString().replaceAll("[^\\x00-\\x7F]", "").replaceAll("\\s+", " ");
	}

	/**
	 * count is the number of fill characters, not a target width: "%2s" formats "" into two
	 * spaces, which become spaceChar, so padLeft("7", 2, '0') gives "007". Zero is handled apart
	 * because a "%0s" pattern throws. padRight applies the same fill after the value.
	 */
	public static String padLeft(String value, Integer count, char spaceChar) {
		try {
			Log.v();
		} catch (Exception ex) {}
		return (count == 0 ? "" : String.format("%" + count + "s", "").replace(" ", String.valueOf(spaceChar))) + value;
	}

	public static String padRight(String value, Integer count, char spaceChar) {
		try {
			Log.v();
		} catch (Exception ex) {}
		return value + (count == 0 ? "" : String.format("%" + count + "s", "").replace(" ", String.valueOf(spaceChar)));
	}

	/**
	 * Null stays null and all-blank text becomes "". Splitting on single spaces leaves empty
	 * pieces for runs of spaces, which are skipped; each word is lowercased, then its first
	 * character uppercased, so "  hELLO   wORLD " becomes "Hello World". Only spaces separate
	 * words.
	 */
	public static String getTitleCaseText(String text) {
		try {
			Log.v();
		} catch (Exception ex) {}
		if (text != null) {
			text = text.trim();
			if (!text.isEmpty()) {
				final StringBuffer capitalizedText = new StringBuffer();
				final String[] stringParts = text.split(" ");
				for (String stringPart : stringParts) {
					stringPart = stringPart.trim().toLowerCase();
					if (!stringPart.isEmpty()) {
						if (capitalizedText.length() > 0) capitalizedText.append(" ");
						capitalizedText.append(stringPart.substring(0, 1).toUpperCase());
						if (stringPart.length() > 1)
							capitalizedText.append(stringPart.substring(1, stringPart.length()));
					}
				}
				text = capitalizedText.toString();
			}
		}
		return text;
	}

	/**
	 * Returns null instead of throwing when the key is absent or not an array, so callers must
	 * check.
	 */
	public static JSONArray getJSONArray(String name, JSONObject jsonObject) {
		try {
			Log.v();
		} catch (Exception ex) {}
		JSONArray jsonArray = null;
		try {
			jsonArray = jsonObject.getJSONArray(name);
		} catch (JSONException ex) {
			try {
				Log.v(ex.getMessage());
			} catch (Exception ex1) {}
		}
		return jsonArray;
	}

	/**
	 * Keeps the installed package names that start with a fixed prefix, in package-manager order;
	 * an empty list means none matched.
	 */
	public static ArrayList<String> getInstalledClipStreamingApps() {
		try {
			Log.v();
		} catch (Exception ex) {}
		ArrayList<String> packages = new ArrayList<>();
		List<PackageInfo> packList = LocalModel.getContext().getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packList.size(); i++) {
			PackageInfo packInfo = packList.get(i);
			if (packInfo.packageName.startsWith("com.radio.station.")) packages.add(packInfo.packageName);
		}
		return packages;
	}

	/**
	 * Depth first, so each directory is empty before its own delete; the first failed child stops
	 * the walk with false, leaving the rest. A plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDirectory(File directory) {
		try {
			Log.v();
		} catch (Exception ex) {}
		if (directory != null && directory.isDirectory()) {
			String[] children = directory.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirectory(new File(directory, children[i]));
				if (!success) return false;
			}
		}
		return directory.delete();
	}



	/**
	 * Null input or a hashing failure returns null; otherwise the digest of the platform-default
	 * bytes is read as an unsigned number and written in base 16.
	 */
	public static String md5(String x) {
		try {
			Log.v(x);
		} catch (Exception ex) {}
		String r = null;
		if (x != null) {
			try {
				final MessageDigest m = MessageDigest.getInstance("MD5");
				m.update(x.getBytes());
				r = new BigInteger(1, m.digest()).toString(16);
			} catch (Exception ex) {}
		}
		return r;
	}

	/**
	 * Both bounds are inclusive: random(3, 5) takes nextInt(3), giving 0 to 2, plus 3, so 3, 4 or
	 * 5. A new Random is made on each call.
	 */
	public static int random(int min, int max) {
		try {
			Log.v();
		} catch (Exception ex) {}
		return new Random().nextInt((max - min) + 1) + min;
	}

	/**
	 * Tests the lowest bit, which holds for negatives in two's complement: -3 & 1 is 1.
	 */
	public static boolean isOdd(int value) {
		try {
			Log.v();
		} catch (Exception ex) {}
		return (value & 1) != 0;
	}



	public interface IFadeViewCallback {

		void onFadeViewInEnd(View view);

		void onFadeViewOutEnd(View view);

	}

	/**
	 * Alpha runs from 0 to 1 over duration milliseconds, and fillAfter keeps the final frame. A
	 * null view does nothing and never calls back; a null listener only skips the callback.
	 */
	public static void fadeViewIn(final General.IFadeViewCallback listener, final View view, long duration, boolean fillAfter) {
		try {
			Log.v();
		} catch (Exception ex) {}
		if (view != null) {
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(duration);
			fadeInAnimation.setFillAfter(fillAfter);
			fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (listener != null) listener.onFadeViewInEnd(view);
				}

			});
			view.startAnimation(fadeInAnimation);
		}
	}

	/**
	 * Fades to 20% opacity with no callback.
	 */
	public static void DimView(View view, long duration, boolean fillAfter) {
		try {
			Log.v();
		} catch (Exception ex) {}
		fadeViewOut(null, view, (float) .2, duration, fillAfter);
	}

	/**
	 * With fillAfter false the view snaps back to full opacity once the fade ends.
	 */
	public static void fadeViewOut(View view, long duration, boolean fillAfter) {
		try {
			Log.v();
		} catch (Exception ex) {}
		fadeViewOut(null, view, (float) 0, duration, fillAfter);
	}

	/**
	 * Only drawing changes; the view's alpha property and visibility stay as they were.
	 */
	public static void fadeViewOut(final General.IFadeViewCallback listener, final View view, float alpha, long duration, boolean fillAfter) {
		try {
			Log.v();
		} catch (Exception ex) {}
		if (view != null) {
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, alpha);
			fadeOutAnimation.setDuration(duration);
			fadeOutAnimation.setFillAfter(fillAfter);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					try {
						Log.v();
					} catch (Exception ex) {}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					try {
						Log.v();
					} catch (Exception ex) {}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (listener != null) listener.onFadeViewOutEnd(view);
				}
			});
			view.startAnimation(fadeOutAnimation);
		}
	}



	public interface ISlideViewCallback {

		void onSlideViewUpEnd(View view);

		void onSlideViewDownEnd(View view);

	}

	public static void slideViewUp(final General.ISlideViewCallback listener, final View view, long duration, float upPixels, boolean fillAfter) {
		try {
			Log.v();
		} catch (Exception ex) {}
		slideViewUp(listener, view, duration, 0, upPixels, fillAfter);
	}

	public static void slideViewUp(final General.ISlideViewCallback listener, final View view, long duration, float startPixels, float upPixels, boolean fillAfter) {
		try {
			Log.v();
		} catch (Exception ex) {}
		if (view != null) {
			// Offsets are relative to the laid-out position; upPixels is negated because screen Y
			// grows downward, so start 0 and upPixels 100 move from 0 to -100.
			TranslateAnimation upperAnimation = new TranslateAnimation(0, 0, startPixels, ((-1) * upPixels));
			upperAnimation.setDuration(duration);
			upperAnimation.setFillAfter(fillAfter);
			upperAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (listener != null) listener.onSlideViewUpEnd(view);
				}

			});
			view.startAnimation(upperAnimation);
		}
	}

	public static void slideViewDown(final General.ISlideViewCallback listener, final View view, long duration, float downPixels, boolean fillAfter) {
		try {
			Log.v();
		} catch (Exception ex) {}
		if (view != null) {
			// Mirror of the upward slide: the offset grows from 0 to +downPixels, and with
			// fillAfter the view is drawn there while its layout bounds stay put.
			TranslateAnimation lowerAnimation = new TranslateAnimation(0, 0, 0, ((1) * downPixels));
			lowerAnimation.setDuration(duration);
			lowerAnimation.setFillAfter(fillAfter);
			lowerAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (listener != null) listener.onSlideViewDownEnd(view);
				}

			});
			view.startAnimation(lowerAnimation);
		}
	}



}
