/*
 * Callbacks through which an adapter reports tuner state, registered with
 * IFmRadioAdapter.setRadioCallback.
 */
package com.miravo.radioadapters;

/**
 * Events an IFmRadioAdapter reports to the app: the tuned frequency (Hz), start, stop, and signal
 * strength as a bar level (1 to 3) with the raw reading.
 */
public interface IFMRadioEventListener {
    public void onRadioUpdated(int frequency);
    public void onRadioStarted();
    public void onRadioStopped();
    public void onRadioStrengthChanged(int strength, int rssi);
}
