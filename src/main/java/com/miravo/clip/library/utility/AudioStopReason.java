/*
 * Lists the five reasons audio playback can end, from a user action to a failure.
 */
package com.miravo.clip.library.utility;

/**
 * Why audio stopped; the stop events turn each value into the text they send. The activities use
 * all five values, the services (which import this enum too) only USER, ENDED and FAILURE.
 */
public enum AudioStopReason {
    STOP_REASON_USER,
    STOP_REASON_EXIT,
    STOP_REASON_PREEMPT,
    STOP_REASON_ENDED,
    STOP_REASON_FAILURE
}
