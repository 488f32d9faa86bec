/*
 * Gives every feed cell the inline-audio calls with bodies that only log, so whoever holds a
 * BaseCell can call them on any cell; a cell with a player overrides the ones it needs.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.miravo.library.utility.General;

/**
 * Base of the feed cells. MainActivity and FeedFragment keep the cell that plays inline (PIN)
 * audio as a BaseCell and tell it about playback; cells without inline audio keep these no-op
 * defaults.
 */
public abstract class BaseCell extends RelativeLayout {

	public BaseCell(Context context) {
		super(context);
		try { General.Log.v(); } catch (Exception e) { }
	}

	/**
	 * Shows the stop face while playing, the play face otherwise.
	 */
	public void flipAudio(Boolean playing, Boolean animate) {
		try { General.Log.v(); } catch (Exception e) { }
	}

	/**
	 * Shows or hides the spinner shown while the audio is being prepared.
	 */
	public void showAudioProgress(Boolean progress) {
		try { General.Log.v(); } catch (Exception e) { }
	}

	/**
	 * Shows the playback position with elapsed and remaining time texts.
	 */
	public void setAudioProgress(String elapsed, int duration, int progress, String remaining) {
		try { General.Log.v(); } catch (Exception e) { }
	}

	/**
	 * Shows the playback position only.
	 */
	public void setAudioProgress(int duration, int position) {
		try { General.Log.v(); } catch (Exception e) { }
	}
}
