package com.broadcom.fm.fmreceiver;

/**
 * Stand-in for the Broadcom FM receiver's event handler, which no registry here serves: the
 * events the stand-in receiver reports.
 */
public interface IFmReceiverEventHandler {

    void onAudioPathEvent(int audioPath);

    void onRdsModeEvent(int rdsMode, int alternateFreqHopEnabled);

    void onSeekCompleteEvent(int freq, int rssi, int snr, boolean seekSuccess);

    void onStatusEvent(int freq, int rssi, int snr, boolean radioIsOn, int rdsProgramType,
            String rdsProgramService, String rdsRadioText, String rdsProgramTypeName,
            boolean isMute);

    void onVolumeEvent(int status, int volume);
}
