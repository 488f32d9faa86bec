/*
 * Events an IFmRadio tuner pushes to its listener; each carries the new value, so a listener need
 * not call back into the tuner.
 */
package org.tordebex.libFmRadioInterface;

/**
 * Events of an IFmRadio tuner. Frequencies are in Hz; the signal strength is a level from 1 (weak)
 * to 3 (strong); a power-off reason of 1 means "other", 2 a transient loss such as a call.
 */
public interface IRadioEventListener {
    public void onRadioPoweredOn();
    public void onRadioPoweredOff();
    /**
     * The same power-off event, with the reason codes described above.
     */
    public void onRadioPoweredOff(int reason);
    public void onRadioFrequencyChanged(int frequency);
    public void onSignalStrengthChanged(int signalStrength);
    public void onRadioRDSProgramIdentificationChanged(String identifier);
    public void onRadioRDSProgramServiceChanged(String programService);
    public void onRadioRDSRadioTextChanged(String text);
    public void onRadioRDSAlternativeFrequenciesChanged(int[] frequency);
}
