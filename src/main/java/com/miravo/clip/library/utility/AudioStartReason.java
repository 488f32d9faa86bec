/*
 * Lists what started audio playback: the user or the alarm.
 */
package com.miravo.clip.library.utility;

/**
 * Why audio started; the start events turn each value into the text they send. The services,
 * which import this enum too, only use USER.
 */
public enum AudioStartReason {
    START_REASON_USER,
    START_REASON_ALARM
}
