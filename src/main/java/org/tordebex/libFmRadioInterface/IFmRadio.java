/*
 * What a tuner library implements: power, tuning, RDS reads, mute and speaker routing. The Async
 * calls return at once, and their outcome arrives through IRadioEventListener, while the get
 * methods read the current state directly.
 */
package org.tordebex.libFmRadioInterface;

import android.content.Context;

/**
 * An FM tuner chip. Frequencies are in Hz; the power, tune and seek calls are asynchronous and
 * answer through the IRadioEventListener set with setRadioCallback.
 */
public interface IFmRadio {
    public void init(Context context);
    public void setRadioCallback(IRadioEventListener listener);
    public void powerOnAsync(int startingFrequency, int region);
    public void powerOffAsync();
    public boolean getIsPoweredOn();
    public void setFrequencyAsync(int frequency);
    public void tuneAsync(int direction);
    public void seekAsync(int direction);
    public int getCurrentFrequency();
    public int[] getCurrentRDSAlternativeFrequencies();
    public String getCurrentRDSProgramIdentification();
    public String getCurrentRDSProgramService();
    public String getCurrentRDSRadioText();
    public void mute();
    public void unmute();
    public boolean getIsMuted();
    public void toggleSpeaker(boolean on);
}
