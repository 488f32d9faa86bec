/*
 * The tuner operations the app calls whatever library drives the device. Start and stop return
 * nothing; their outcome arrives as IFMRadioEventListener events.
 */
package com.miravo.radioadapters;

import android.content.Context;

/**
 * A device FM tuner as MainActivity drives it: one adapter per tuner library, picked by device
 * model. Frequencies are in Hz; state changes arrive through IFMRadioEventListener.
 */
public interface IFmRadioAdapter {
    public boolean getIsStarted();
    public boolean getIsSpeakerOn();
    public void initialize(Context context);
    public void stopRadio();
    public void startRadio(int frequency);
    public void setRadioCallback(IFMRadioEventListener callback);
    public void toggleSpeaker(boolean useSpeaker);
}
