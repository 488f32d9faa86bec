package com.broadcom.fm.fmreceiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Broadcom FM receiver chip's proxy, which no registry here serves (it ships
 * only on the devices that have the chip). It plays no audio: it answers each command as the
 * receiver does, by reporting to the registered event handler on the main looper: its status
 * (power, tuned frequency, signal) when it is turned on or off, tuned, or its RDS mode is set,
 * and the audio path, volume, RDS mode and seek result events of those commands. Frequencies are
 * in the receiver's 10 kHz units; commands other than power on are ignored while it is off.
 */
public final class FmProxy {

    // The FM band of region 1, 87.5 to 108 MHz, with its 100 kHz channel step.
    private static final int LOWEST_FREQUENCY = 8750;

    private static final int HIGHEST_FREQUENCY = 10800;

    private static final int FREQUENCY_STEP = 10;

    // A seek upwards sets this bit of the scan mode.
    private static final int SCAN_MODE_UP = 0x80;

    // A steady, good signal: the chip's RSSI grows as the signal weakens.
    private static final int RSSI = 90;

    private static final int SNR = 30;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private IFmReceiverEventHandler mEventHandler;

    private boolean mRadioIsOn;

    private int mFrequency = LOWEST_FREQUENCY;

    private FmProxy() {
    }

    /** Binds to the receiver; the proxy reaches the callback later, on the main looper. */
    public static void getProxy(Context context, final IFmProxyCallback callback) {
        final FmProxy proxy = new FmProxy();
        proxy.mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProxyAvailable(proxy);
            }
        });
    }

    public void registerEventHandler(IFmReceiverEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void unregisterEventHandler() {
        mEventHandler = null;
    }

    public int getTunedFrequency() {
        return mFrequency;
    }

    /**
     * The function mask is ignored here, and nothing is powered or played. The chip's proxy, by
     * contrast, turns the receiver on with the functions the mask names.
     */
    public void turnOnRadio(int functionMask, String packageName) {
        mRadioIsOn = true;
        postStatus();
    }

    public void turnOffRadio() {
        mRadioIsOn = false;
        postStatus();
    }

    public void setAudioPath(final int audioPath) {
        if (mRadioIsOn) {
            post(new Event() {
                @Override
                public void report(IFmReceiverEventHandler eventHandler) {
                    eventHandler.onAudioPathEvent(audioPath);
                }
            });
        }
    }

    public void setFMVolume(final int volume) {
        if (mRadioIsOn) {
            post(new Event() {
                @Override
                public void report(IFmReceiverEventHandler eventHandler) {
                    eventHandler.onVolumeEvent(0, volume);
                }
            });
        }
    }

    public void setRdsMode(final int rdsMode, int rdsFeatures, final int afMode, int afThreshold) {
        if (mRadioIsOn) {
            post(new Event() {
                @Override
                public void report(IFmReceiverEventHandler eventHandler) {
                    eventHandler.onRdsModeEvent(rdsMode, afMode);
                }
            });
            postStatus();
        }
    }

    public void tuneRadio(int freq) {
        if (mRadioIsOn) {
            mFrequency = freq;
            postStatus();
        }
    }

    /** Every channel has a station here, so a seek stops at the next channel, wrapping at the band's ends. */
    public void seekStation(int scanMode, int minSignal) {
        // minSignal is ignored, and every seek succeeds one step away with a fixed RSSI and SNR.
        // The chip's seek scans for a channel whose signal meets the threshold and may report
        // failure.
        if (mRadioIsOn) {
            if ((scanMode & SCAN_MODE_UP) != 0) {
                mFrequency = mFrequency + FREQUENCY_STEP > HIGHEST_FREQUENCY ? LOWEST_FREQUENCY : mFrequency + FREQUENCY_STEP;
            } else {
                mFrequency = mFrequency - FREQUENCY_STEP < LOWEST_FREQUENCY ? HIGHEST_FREQUENCY : mFrequency - FREQUENCY_STEP;
            }
            final int frequency = mFrequency;
            post(new Event() {
                @Override
                public void report(IFmReceiverEventHandler eventHandler) {
                    eventHandler.onSeekCompleteEvent(frequency, RSSI, SNR, true);
                }
            });
        }
    }

    private void postStatus() {
        final int frequency = mFrequency;
        final boolean radioIsOn = mRadioIsOn;
        post(new Event() {
            @Override
            public void report(IFmReceiverEventHandler eventHandler) {
                eventHandler.onStatusEvent(frequency, RSSI, SNR, radioIsOn, 0, "", "", "", false);
            }
        });
    }

    /** Reports to the handler registered when the event is delivered, if there is one. */
    private void post(final Event event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEventHandler != null) {
                    event.report(mEventHandler);
                }
            }
        });
    }

    private interface Event {

        void report(IFmReceiverEventHandler eventHandler);
    }
}
