/*
 * A single-method callback with no arguments, so the activity itself must hold the view it
 * restores.
 */
package com.miravo.clip.library.activity;

/**
 * The activity's side of full-screen video: when the video ends, the web fragment hands the
 * activity its saved content view back.
 */
public interface IFullScreenVideoCallback {

	void restoreContentView();
}
