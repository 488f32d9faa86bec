/*
 * Re-arms the alarm from the stored set time when the intent is BOOT_COMPLETED, and ignores any
 * other action.
 */
package com.miravo.clip.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.miravo.clip.library.utility.Alarm;
import com.miravo.library.utility.General;

/**
 * Sets the wake-up alarm again after the device boots, since alarms do not survive a restart.
 * LibraryActivity enables this receiver only while the alarm is on.
 */
public class AutoStartNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try { General.Log.v(); } catch (Exception ex) { }

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// The same rescheduling as MainActivity does when the alarm fires.
			String time = Alarm.get24HourSetTime(context);
			// E.g. "7:30 AM" gives hour "7" and minute "30", and "19:30" gives "19" and "30"; the
			// part after the space is dropped before parseTime.
			String hour = time.split(":")[0];
			String minute = time.split(":")[1].split(" ")[0];
			Alarm.setAlarm(context, Alarm.parseTime(DateFormat.is24HourFormat(context), String.format("%s:%s", hour, minute)), hour, minute, true);
		}
	}
}
