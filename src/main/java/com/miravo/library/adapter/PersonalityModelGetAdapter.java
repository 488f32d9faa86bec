/*
 * Reads a station's personality document on the calling thread by building PersonalityTask without
 * a listener and calling doInForeground directly; the class holds no state.
 */
package com.miravo.library.adapter;

import com.miravo.library.task.PersonalityTask;
import com.miravo.library.utility.General;

/**
 * Fetches a station's personality and schedule document through PersonalityTask.
 */
public class PersonalityModelGetAdapter {

	/**
	 * Blocks until the answer is read, so it must not run on the main thread; null on failure.
	 */
	public String getSynchronously(String url, String stationCode) {
		try { General.Log.v(); } catch (Exception ex) { }

		return new PersonalityTask(null).doInForeground(url, stationCode);
	}
}
