/*
 * Owns one hidden WebView that runs the external behaviour page and sends it clip data by loading
 * javascript: URLs. initializeWebExternalBehavior must run first; until then the clip calls do
 * nothing. appendExternalClip batches clips, and processExternalClips sends the batch together.
 */
package com.miravo.clip.library.activity;

import android.webkit.WebView;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the configuration's external behaviour page (MAMS external_behavior_handler_url) in a
 * hidden web view. Clips whose click has external behaviour are handed to that page.
 */
public abstract class WebExternalBehaviorActivity extends LibraryActivity {

	private static final String JAVASCRIPT_EXTERNAL_CLIP = "javascript:Clip.html5.onClickExternalClip(%s);";
	/**
	 * Filled with the clips' JSON text and the quoted size, e.g.
	 * javascript:Clip.html5.processExternalClips([{...}], '320x320');.
	 */
	private static final String JAVASCRIPT_EXTERNAL_CLIPS = "javascript:Clip.html5.processExternalClips(%s, '%s');";

	private WebView mExternalBehaviorWebView = null;
	private JSONArray mExternalClips = new JSONArray();

	/**
	 * Loads the page again on every call, because callers call it after the user signs in or
	 * out, and the page must see the current user.
	 */
	public void initializeWebExternalBehavior(MainActivity mainActivity) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (LocalModel.webExternalBehaviorEnabled()) {
			// Created once and reused, so later calls only reload the page.
			if (mExternalBehaviorWebView == null) {
				mExternalBehaviorWebView = new WebView(mainActivity);
				mExternalBehaviorWebView.getSettings().setJavaScriptEnabled(true);
			}
			// The device ID goes in as a query parameter: the handler URL followed by ?device_id=
			// and the ID.
			mExternalBehaviorWebView.loadUrl(String.format("%s?device_id=%s", LocalModel.getMAMSWebExternalBehaviorURL(), LocalModel.getDeviceId_2()));
		}
	}

	public void onClickExternalClip(JSONObject clip) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (mExternalBehaviorWebView != null) {
			// The clip's JSON text becomes the argument of onClickExternalClip.
			mExternalBehaviorWebView.loadUrl(String.format(JAVASCRIPT_EXTERNAL_CLIP, clip));
		}
	}

	/**
	 * Collects a feed clip whose display the page decides; processExternalClips hands them over.
	 */
	public void appendExternalClip(JSONObject clip) {
		try { General.Log.v(); } catch (Exception ex) { }

		mExternalClips.put(clip);
	}

	/**
	 * Hands the collected clips to the page with the image size the feed shows, e.g. "320x320".
	 */
	public void processExternalClips(String imageSize) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (mExternalBehaviorWebView != null && mExternalClips.length() > 0) {
			mExternalBehaviorWebView.loadUrl(String.format(JAVASCRIPT_EXTERNAL_CLIPS, mExternalClips, imageSize));
		}
		// Emptied on every call, sent or not, so one batch never carries into the next.
		mExternalClips = new JSONArray();
	}
}
