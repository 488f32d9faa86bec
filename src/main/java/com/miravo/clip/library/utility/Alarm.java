package com.miravo.clip.library.utility;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.utility.General;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Alarm static class
 */
public class Alarm {
    // Request code
    private static final int DAILY_ALARM_REQUEST_CODE = 1;

    // Default alarm hour/minute
    private static final String DEFAULT_ALARM_HOUR = "06";
    private static final String DEFAULT_ALARM_MINUTE = "00";

    // Hour 24 midnight value
    private static final int HOUR_24_MIDNIGHT = 0;

    // Twelve hour value
    private static final int HOUR_12 = 12;

    // Period labels
    private static final String PERIOD_AM = "AM";
    private static final String PERIOD_PM = "PM";

    /**
     * Set the alarm for the time provided.
     * @param alarmTime The time to set the alarm
     * @param alarmState Alarm on/off state
     */
    public static void setAlarm(Context activity, String alarmTime, String hour, String minute, boolean alarmState) {
        try { General.Log.d(String.format("Alarm Time: %s Enabled: %s", alarmTime, alarmState)); } catch (Exception ex) { }

        // Intent to show the fragment
        Intent intent = new Intent(activity, MainActivity.class).setAction("com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);

        // Add a the extra
        intent.putExtra("com.miravo.radio.library.fragment.AlarmFragment.ALARM_TIME", alarmTime);

        // Use the intent to create the pending alarm intent
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, DAILY_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get the alarm manager system to issue repeat intent
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // Need to turn the alarm off first
        alarmManager.cancel(pendingIntent);

        // Need to turn the alarm on?
        if (alarmState) {
            // Create the calendar
            Calendar calendar = Calendar.getInstance();

            // Set the time
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
            // A random second from 1 to 30 spreads alarms set for the same minute.
            calendar.set(Calendar.SECOND, General.random(1, 30));

            // Is the alarm time already past? Schedule it for tomorrow
            if (calendar.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {
                // A time equal to or earlier than now moves to tomorrow, so a due alarm never
                // fires at once. For example, 06:00 set at 07:15 fires at 06:00 the next day.
                try { General.Log.d("Add 1 day"); } catch (Exception ex) { }
                // Add a day
                calendar.add(Calendar.DATE, 1);
            }

            try { General.Log.d(String.format("Hour: %s Min: %s Millis: %s", hour, minute, String.valueOf(calendar.getTimeInMillis()))); } catch (Exception ex) { }

            // Setup the alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, setAlarmClock schedules a single, exact, user-visible
                // alarm that does not repeat; only the older path repeats daily.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
            } else {
                // RTC_WAKEUP wakes the device at wall-clock time, and INTERVAL_DAY repeats it
                // every 24 hours.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        }
    }

    /**
     * Returns the set alarm time in the device's time format.
     * @param context the activity
     * @return the set alarm time
     */
    public static String getSetTime(Activity context) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Get the time
        return parseTime(DateFormat.is24HourFormat(context), context.getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE).getString("AlarmFragment.ALARM_TIME_PREFERENCE", String.format("%s:%s", DEFAULT_ALARM_HOUR, DEFAULT_ALARM_MINUTE)));
    }

    /**
     * Returns a 24 hour time.
     * @param context the activity
     * @return the set alarm time in 24hr format
     */
    public static String get24HourSetTime(Context context) {
        try { General.Log.v(); } catch (Exception ex) { }

        // The stored value, or "06:00" when absent, is always returned in 24-hour form whatever
        // the device setting.
        return parseTime(true, context.getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", Context.MODE_PRIVATE).getString("AlarmFragment.ALARM_TIME_PREFERENCE", String.format("%s:%s", DEFAULT_ALARM_HOUR, DEFAULT_ALARM_MINUTE)));
    }


    /**
     * Parse the timer value.
     * @param localized Is 24 hour local device setting
     * @param timeString The timer value
     * @return The alarm time formatted for display based on the local device 24 hour settings, or null if it can't be parsed
     */
    public static String parseTime(boolean localized, String timeString) {
        try { General.Log.v(); } catch (Exception ex) { }
        // Hour
        String hour = null;
        String hour24 = null;
        // Min
        String min = null;
        // Meridian
        String meridian = null;
        // Formatted time
        String formattedTime = null;

        // Any failure returns null: a string with no colon leaves hour null, and a bad number
        // makes parseInt throw.
        try {
            // Do we have a valid time string?
            if ((timeString != null ) && (timeString.contains(":"))) {
                // Parse it
                StringTokenizer tokens = new StringTokenizer(timeString, "[: ]");

                // Get the tokens
                hour = tokens.nextToken();
                // The delimiter set is the characters '[', ':', ' ' and ']', so "7:5 PM" splits
                // into "7", "5" and "PM".
                min = tokens.nextToken();

                // Do we need to add a leading zero to the minute
                if (min.length() == 1) {
                    min = String.format("0%s", min);
                }

                // Keep a copy of the original hour value
                hour24 = hour;

                // More tokens
                if (tokens.hasMoreTokens()) {
                    // The period is compared case-sensitively; "pm" matches neither AM nor PM and
                    // the hour passes through unchanged.
                    meridian = tokens.nextToken();

                    // Convert 12 hour to 24 hour
                    hour24 = convert12HourTo24Hour(meridian, hour);

                } else {
                    // Convert 24 hour to 12 hour
                    String time12Hour = convert24HourTo12Hour(hour);

                    // Valid time 12 hour?
                    if (time12Hour != null) {
                        // Split the hour and meridian
                        String[] time12Tokens = time12Hour.split(" ");

                        // Assign the hour and meridian
                        hour = time12Tokens[0];
                        // Example: "18:30" becomes hour "6", meridian "PM", and hour24 stays "18".
                        meridian = time12Tokens[1];
                    }
                }
            }

            // Remove leading zero
            if ((hour.length() == 2) && (hour.substring(0, 1).equals("0"))) {
                // Remove the leading zero
                hour = hour.substring(1);
            }

            // Do we need to add a leading zero to the hour 24
            if (hour24.length() == 1) {
                // hour24 is padded to two digits, so "7:05 AM" gives "07:05" in 24-hour form and
                // "7:05 AM" in 12-hour form.
                hour24 = String.format("0%s", hour24);
            }
        } catch (Exception ex) {
            // Unparsable time
            return formattedTime;
        }

        // Check the local setting
        if (localized) {
            formattedTime = String.format("%s:%s", String.valueOf(hour24), String.valueOf(min));
        }
        else {
            formattedTime = String.format("%s:%s %s", String.valueOf(hour), String.valueOf(min), meridian);
        }

        return formattedTime;
    }

    /**
     * Private method to convert 12 hour time to 24 hour time.
     * @param period   The period, AM or PM.
     * @param hours    The hour (0 - 12).
     * @return The international hour.
     */
    private static String convert12HourTo24Hour(String period, String hours) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Keep a copy of the original parameter
        String newHours = hours;

        // Am value?
        if (period.equals(PERIOD_AM)) {
            // Midnoght value?
            if (Integer.parseInt(hours) == HOUR_12) {
                // Convert to 24 hour time
                newHours = String.valueOf(HOUR_24_MIDNIGHT);
            }
        }
        // PM value?
        else if (period.equals(PERIOD_PM)) {
            // Noon value?
            if (Integer.parseInt(hours) == HOUR_12) {
                // Maintain passed in value
                newHours = hours;
            } else {
                // Convert to 24 hour time
                newHours = String.valueOf(Integer.parseInt(hours) + HOUR_12);
            }
        }

        return newHours;
    }

    /**
     * Private method to convert 24 hour time to 12 hour time.
     * @param hours    Hours to be converted to 12 hour time.
     * @return The 12 hour time and period separated by a space
     */
    private static String convert24HourTo12Hour(String hours) {
        try { General.Log.v(); } catch (Exception ex) { }

        // 12 hour value and period
        String time12Hours;
        String time12Period;

        // Midnight value
        if (Integer.parseInt(hours) == HOUR_24_MIDNIGHT) {
            // Hour 0 displays as 12 AM.
            time12Hours = String.valueOf(HOUR_12);
            time12Period = PERIOD_AM;
        }
        // Noon value?
        else if (Integer.parseInt(hours) == HOUR_12) {
            // Maintain passed in value
            time12Hours = hours;
            time12Period = PERIOD_PM;
        }
        // Greater than noon?
        else if (Integer.parseInt(hours) > HOUR_12) {
            // Convert the value
            time12Hours = String.valueOf(Integer.parseInt(hours) - HOUR_12);
            time12Period = PERIOD_PM;
        } else {
            // Maintain passed in value
            time12Hours = hours;
            time12Period = PERIOD_AM;
        }

        return time12Hours + " " + time12Period;
    }
}
