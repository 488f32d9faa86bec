/*
 * Drives an FM receiver through FmProxy behind the IFmRadio interface and reports its state
 * changes to one IRadioEventListener. init stores the context, resets state and asks FmProxy for a
 * proxy, which arrives later through onProxyAvailable. powerOnAsync and powerOffAsync then start
 * and stop the radio, while the inner FmReceiverEventHandler reacts to receiver events, finishing
 * power-on in steps and posting Message objects to callbackHandler, which calls the listener and
 * advances mRadioState. Frequencies cross the public methods scaled by 10000 from the internal
 * values used by the receiver and the region limits. BroadcastAudioManager routes, mutes and
 * switches FM audio through AudioSystem, an audio-focus listener mutes, stops or restarts the
 * radio, and AudioManagerCustom and IntentCustom look up platform constants by reflection.
 */
package org.tordebex.libFmRadioImpl;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceAttributes;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.broadcom.fm.fmreceiver.FmProxy;
import com.broadcom.fm.fmreceiver.IFmProxyCallback;
import com.broadcom.fm.fmreceiver.IFmReceiverEventHandler;

import org.tordebex.libFmRadioInterface.IFmRadio;
import org.tordebex.libFmRadioInterface.IRadioEventListener;

/**
 * Broadcom implementation of the FM radio interface.
 */
public class FmRadio implements IFmRadio, IFmProxyCallback {

    /**
     * Start frequency in internal units; times 10000 it is 87500000 at the public methods. It
     * replaces any requested frequency that falls outside the region limits.
     */
    private static final int DEFAULT_FREQUENCY = 8750;

    private static final String TAG = "FmRadioSPR";

    // RSSI thresholds for signal strength
    private static final int RSSI_STRENGTH_GOOD = 93;
    private static final int RSSI_STRENGTH_OK = 95;
    private static final int RSSI_STRENGTH_POOR = 97;
    private static final int RSSI_STRENGTH_UNAVAILABLE = 99;

    // RDS Identification Events
    private static final int RDS_ID_PI_EVT = 0x01;
    private static final int RDS_ID_PTY_EVT = 0x02;
    private static final int RDS_ID_PS_EVT = 0x07;
    private static final int RDS_ID_RT_EVT = 0x09;

    /**
     * Region as passed to powerOnAsync; kept so an AUDIOFOCUS_GAIN can power on again with the
     * same region.
     */
    private int mSPRRegion;
    private boolean mIsPoweredOn;
    private boolean mIsMuted;
    /**
     * Region chosen by changeRegionCode (0, 1 or 2); it is combined into the mode passed to
     * turnOnRadio.
     */
    private int mBRCMRegion;
    /**
     * Last frequency read from the receiver by getCurrentFrequency, or set by SetCurrentFrequency,
     * in internal units; 0 until then.
     */
    private int mCurrentFrequency;
    /**
     * Frequency tuned by onAudioPathEvent while power-on is still in progress; set by powerOnAsync
     * after range checking.
     */
    private int mStartFrequency;
    private String mPI;
    private int mPTY;
    private String mPS;
    private String mRT;
    /**
     * Makes onStatusEvent issue setAudioPath only on the first qualifying event during power-on;
     * later ones set the volume instead. Reset by TerminateFM.
     */
    private boolean mIsSetAudioPath;
    /**
     * Inclusive tuning limits in internal units, set by changeRegionCode; setFrequencyAsync,
     * SetCurrentFrequency, powerOnAsync and tuneAsync check against them.
     */
    private int mlowLimit;
    private int mupperLimit;
    /**
     * Channel step used by tuneAsync: 20 for region 0, 10 for region 1; region 2 keeps whatever
     * value it had.
     */
    private int mStep;
    /**
     * Not final despite the name: assigned in init and passed to every seekStation call.
     */
    private int DEFAULT_SEEK_THRESH;

    /**
     * Set only by onProxyAvailable after init requests it; every hardware call checks it for null
     * first.
     */
    private FmProxy mReceiver;
    Context mContext;
    /**
     * mRadioState holds one of the RADIO_STATE values and gates powerOnAsync and powerOffAsync;
     * mPowerDownReason is the value passed to onRadioPoweredOff.
     */
    private int mRadioState, mPowerDownReason;

    /**
     * TURN_ON and TURN_OFF are assigned only inside callbackHandler, so they take effect when the
     * posted message is handled, not when the receiver event arrives.
     */
    private static final int RADIO_STATE_READY = 0;
    private static final int RADIO_STATE_START = 1;
    private static final int RADIO_STATE_STARTING = 2;
    private static final int RADIO_STATE_TURN_ON = 3;
    private static final int RADIO_STATE_ENDING = 4;
    private static final int RADIO_STATE_TURN_OFF = 5;

    /**
     * Created in init; the power and mute methods call it without a null check, so init must run
     * before them.
     */
    private BroadcastAudioManager mBroadcastAudioManager;

    // Callback Message
    private static final int RADIO_POWER_OFF_CALLBACK = 1;
    private static final int RADIO_POWER_OFF_TRANSIENT_CALLBACK = 2;
    private static final int RADIO_POWER_ON_CALLBACK = 3;
    private static final int RADIO_FREQUENCY_CHANGED_CALLBACK = 4;
    private static final int RADIO_STRENGTH_CHANGED_CALLBACK = 5;
    private static final int RADIO_RDS_ALTERNATIVE_FREQUENCIES_CHANGED_CALLBACK = 6;
    private static final int RADIO_RDS_PROGRAM_SERVICE_CHANGED_CALLBACK = 7;
    private static final int RADIO_RDS_PROGRAM_IDENTIFICATION_CHANGED_CALLBACK = 8;
    private static final int RADIO_RDS_RADIO_TEXT_CHANGED_CALLBACK = 9;

    /**
     * Bound to the Looper of the thread that creates this object, so listener calls run on that
     * thread rather than on the thread delivering receiver events.
     */
    protected Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case RADIO_POWER_ON_CALLBACK:
                Log.w(TAG, "Handling RADIO_POWER_ON_CALLBACK: calls onRadioPoweredOn");

                if (mRadioEventListener != null) {
                    mRadioEventListener.onRadioPoweredOn();
                }
                // Set after notifying the listener; until this runs, powerOffAsync refuses to act.
                mRadioState = RADIO_STATE_TURN_ON;
                break;

            case RADIO_POWER_OFF_CALLBACK:
                Log.w(TAG, "Handling RADIO_POWER_OFF_CALLBACK: calls onRadioPoweredOff");

                if (mRadioEventListener != null) {
                    mRadioEventListener.onRadioPoweredOff(mPowerDownReason);
                }
                mRadioState = RADIO_STATE_TURN_OFF;
                break;

            // Sent on a transient focus loss; reports power-off to the listener but leaves
            // mRadioState unchanged, so it stays TURN_ON.
            case RADIO_POWER_OFF_TRANSIENT_CALLBACK:
                Log.w(TAG, "Handling RADIO_POWER_OFF_TRANSIENT_CALLBACK: calls onRadioPoweredOff");

                if (mRadioEventListener != null) {
                    mRadioEventListener.onRadioPoweredOff(mPowerDownReason);
                }
                break;

            case RADIO_FREQUENCY_CHANGED_CALLBACK:
                // signal strength levels reported to the listener: 0 none, 1 weak, 2 good, 3 strong
                int signal = 0;
                Log.w(TAG, "Handling RADIO_FREQUENCY_CHANGED_CALLBACK: calls onRadioFrequencyChanged("
                        + msg.arg1 + "," + msg.arg2 + ")");

                if (mRadioEventListener != null) {
                    // arg1 holds the receiver's frequency; scaling by 10000 gives the public unit,
                    // e.g. 10110 becomes 101100000.
                    mRadioEventListener.onRadioFrequencyChanged(msg.arg1 * 10000);

                    // arg2 is graded against the thresholds: above 97 gives 1, 95 to 97 gives 2,
                    // below 95 gives 3; e.g. 96 gives 2 and 93 gives 3. The three branches cover
                    // every int, so 0 is never reported here.
                    if (msg.arg2 > RSSI_STRENGTH_POOR) {
                        signal = 1;
                    } else if (msg.arg2 >= RSSI_STRENGTH_OK && msg.arg2 <= RSSI_STRENGTH_POOR) {
                        signal = 2;
                    } else if (msg.arg2 < RSSI_STRENGTH_OK) {
                        signal = 3;
                    }

                    mRadioEventListener.onSignalStrengthChanged(signal);
                }
                break;

            case RADIO_STRENGTH_CHANGED_CALLBACK:
                // TODO: currently not in use
                Log.w(TAG, "Handling OPERATION_RDS_EVENT_CALLBACK: calls ");
                break;
            case RADIO_RDS_ALTERNATIVE_FREQUENCIES_CHANGED_CALLBACK:
                // TODO: currently not in use
                Log.w(TAG, "Handling RADIO_RDS_ALTERNATIVE_FREQUENCIES_CHANGED_CALLBACK: calls ");
                break;
            case RADIO_RDS_PROGRAM_SERVICE_CHANGED_CALLBACK:
                // msg.obj is a copy of the string cached by onRdsDataEvent.
                Log.w(TAG, "Handling RADIO_RDS_PROGRAM_SERVICE_CHANGED_CALLBACK: calls "
                        + "onRadioRDSProgramServiceChanged(" + (String) msg.obj + ")");

                if (mRadioEventListener != null) {
                    mRadioEventListener.onRadioRDSProgramServiceChanged((String) msg.obj);
                }
                break;
            case RADIO_RDS_PROGRAM_IDENTIFICATION_CHANGED_CALLBACK:
                Log.w(TAG, "Handling RADIO_RDS_PROGRAM_IDENTIFICATION_CHANGED_CALLBACK : calls "
                        + "onRadioRDSProgramIdentificationChanged(" + (String) msg.obj + ")");

                if (mRadioEventListener != null) {
                    mRadioEventListener.onRadioRDSProgramIdentificationChanged((String) msg.obj);
                }
                break;
            case RADIO_RDS_RADIO_TEXT_CHANGED_CALLBACK:
                Log.w(TAG, "Handling RADIO_RDS_RADIO_TEXT_CHANGED_CALLBACK : calls "
                        + "onRadioRDSRadioTextChanged(" + (String) msg.obj + ")");

                if (mRadioEventListener != null) {
                    mRadioEventListener.onRadioRDSRadioTextChanged((String) msg.obj);
                }

                break;
            default:
                Log.w(TAG, "Handling UNKNOWN CALLBACK: " + msg.what);
                break;
            }
        }
    };


    // Listener to register changes in Audio Focus
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Registered by requestAudioFocus in powerOnAsync and dropped again in powerOffAsync.
        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {

            case AudioManager.AUDIOFOCUS_LOSS:
                Log.w(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");

                // Focus lost. Fm Radio should be turned off.
                if (getIsPoweredOn()) {

                    // If loss can't be transient, powerOff the FM Radio.
                    mBroadcastAudioManager.deactivate(mContext);

                    // powerOffAsync acts only in TURN_ON; otherwise it logs and returns, and only
                    // the reason below changes.
                    powerOffAsync();
                    // power down reason: 1 = other, 2 = call
                    mPowerDownReason = 1;
                }
                break;

            // No break: a duckable loss is handled exactly like a transient loss.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.w(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.w(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");

                // if transient loss, mute FmRadio.
                if (getIsPoweredOn()) {
                    // Mutes through BroadcastAudioManager only; mIsMuted is untouched and the
                    // radio stays powered, so mRadioState stays TURN_ON.
                    mBroadcastAudioManager.setMute(mContext, true);

                    mPowerDownReason = 2;

                    // No RadioPoweredOff callback will be sent. Send transient callback instead.
                    Message msg = Message.obtain();
                    msg.what = RADIO_POWER_OFF_TRANSIENT_CALLBACK;
                    callbackHandler.sendMessage(msg);

                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                Log.w(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");

                // if gain, power on and un-mute fm
                powerOnAsync(mCurrentFrequency, mSPRRegion);

                // Reason 2 marks a transient loss; resetting it to 1 and posting POWER_ON tells
                // the listener the radio is back, then the FM stream is unmuted.
                if (mPowerDownReason == 2) {
                    mPowerDownReason = 1;

                    // Send a RadioPowerOn callback.
                    Message msg = Message.obtain();
                    msg.what = RADIO_POWER_ON_CALLBACK;
                    callbackHandler.sendMessage(msg);

                    mBroadcastAudioManager.setMute(mContext, false);

                }
                break;

            default:
                Log.w(TAG, "Unknown audio focus change code");
            }
        }
    };

    /** FmReceiverEventHandler **/
    private FmReceiverEventHandler mFmReceiverEventHandler = null;

    /** RadioEventListener calls **/
    private IRadioEventListener mRadioEventListener = null;

    /**
     * SetCurrentFrequency - Sets the current frequency
     * 
     * @param freq - Frequency which needs to be set
     */
    public boolean SetCurrentFrequency(int freq) {
        // Records the value only when it lies within the inclusive limits, in internal units;
        // nothing is sent to the receiver. E.g. with limits 8750 to 10800, 9000 is kept and
        // returns true, 7600 returns false.
        boolean rc = false;

        Log.d(TAG, "SetCurrentFrequency : freq : " + freq);
        if ((freq >= mlowLimit) && (freq <= mupperLimit)) {
            mCurrentFrequency = freq;
            Log.d(TAG, "SetCurrentFrequency : CurrentFrequency : " + mCurrentFrequency);
            rc = true;
        } else {
            Log.d(TAG, "SetCurrentFrequency : Error : " + freq);
        }

        return rc;
    }

    /**
     * Resets the cached radio and RDS state to the same defaults init uses, leaving the context,
     * receiver, handlers, mRadioState and mPowerDownReason as they are; called when a status event
     * reports the radio off.
     */
    public void TerminateFM() {
        mIsPoweredOn = false;
        mIsMuted = true;
        mSPRRegion = 0;
        mBRCMRegion = 0;
        mCurrentFrequency = 0;
        mStartFrequency = DEFAULT_FREQUENCY;
        mPI = null;
        mPTY = 0;
        mPS = null;
        mRT = null;

        mIsSetAudioPath = false;

        mlowLimit = 8750;
        mupperLimit = 10800;
        mStep = 10;
    }

    /**
     * Maps a region code to mBRCMRegion and tuning limits; any value other than 1 or 2 is treated
     * as 0. Case 2 lowers the lower limit to 7600 but does not set mStep.
     */
    public void changeRegionCode(int region) {
        switch (region) {
        case 0:
            mBRCMRegion = 0;
            mlowLimit = 8750;
            mupperLimit = 10800;
            mStep = 20;
            break;
        case 1:
            mBRCMRegion = 1;
            mlowLimit = 8750;
            mupperLimit = 10800;
            mStep = 10;
            break;
        case 2:
            mBRCMRegion = 2;
            mlowLimit = 7600;
            mupperLimit = 10800;
            break;
        default:
            mBRCMRegion = 0;
            mlowLimit = 8750;
            mupperLimit = 10800;
            mStep = 20;
            break;
        }

    }

    AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Queries the receiver each time, caches the internal value and returns it scaled by 10000;
     * without a receiver it returns 0 and leaves the cache unchanged.
     */
    public int getCurrentFrequency() {
        int rc = 0;

        if (mReceiver != null) {
            mCurrentFrequency = mReceiver.getTunedFrequency();

            Log.d(TAG, "getCurrentFrequency : " + mCurrentFrequency);
            rc = mCurrentFrequency * 10000;
        }

        return rc;
    }

    /**
     * Alternative-frequency lists are not gathered, so this always returns null.
     */
    public int[] getCurrentRDSAlternativeFrequencies() {
        return null;
    }

    /**
     * Returns the value cached by onRdsDataEvent, or null before one arrives and after
     * TerminateFM.
     */
    public String getCurrentRDSProgramIdentification() {

        Log.d(TAG, "getCurrentRDSRadioText : " + mPI);

        return mPI;
    }

    public String getCurrentRDSProgramService() {

        Log.d(TAG, "getCurrentRDSRadioText : " + mPS);
        return mPS;
    }

    public String getCurrentRDSRadioText() {

        Log.d(TAG, "getCurrentRDSRadioText : " + mRT);
        return mRT;
    }

    public boolean getIsMuted() {

        Log.d(TAG, "getIsMuted : " + mIsMuted);
        return mIsMuted;
    }

    /**
     * True from the RDS mode event that completes power-on until TerminateFM; several receiver
     * events branch on it.
     */
    public boolean getIsPoweredOn() {

        Log.d(TAG, "getIsPoweredOn : " + mIsPoweredOn);
        return mIsPoweredOn;
    }

    /**
     * Must run before any other method: stores the context, resets all state and asks FmProxy for
     * a proxy, delivered later to onProxyAvailable. mReceiver is cleared first, so the check below
     * always requests a proxy.
     */
    public void init(Context context) {
        Log.d(TAG, "init FmRadio Interface");
        mContext = context;
        mReceiver = null;

        /** Set default Value **/
        mIsPoweredOn = false;
        mIsMuted = true;
        mSPRRegion = 0;
        mBRCMRegion = 0;
        mCurrentFrequency = 0;
        mStartFrequency = DEFAULT_FREQUENCY;
        mPI = null;
        mPTY = 0;
        mPS = null;
        mRT = null;
        mIsSetAudioPath = false;

        mlowLimit = 8750;
        mupperLimit = 10800;
        mStep = 10;
        DEFAULT_SEEK_THRESH = 0x63;
        // Cleared so the check below creates a fresh BroadcastAudioManager on every init.
        mBroadcastAudioManager = null;

        mRadioState = RADIO_STATE_READY;
        mPowerDownReason = 1;

        if (mReceiver == null) {
            Log.d(TAG, "Getting FmProxy proxy...");
            FmProxy.getProxy(mContext, this);
        }

        if (mFmReceiverEventHandler == null) {
            mFmReceiverEventHandler = new FmReceiverEventHandler();
        }

        if (mBroadcastAudioManager == null) {
            mBroadcastAudioManager = new BroadcastAudioManager();
        }
    }

    /**
     * Acts only on a change of state; setMute itself does nothing while the FM path is inactive,
     * though mIsMuted is updated regardless.
     */
    public void mute() {
        Log.d(TAG, "mute : Done ");
        if (!getIsMuted()) {
            mBroadcastAudioManager.setMute(mContext, true);
            mIsMuted = true;
            Log.d(TAG, "mute : " + mIsMuted);
        }
    }

    /**
     * Keeps the first proxy delivered; later deliveries are ignored while one is held.
     */
    public void onProxyAvailable(Object proxy) {
        Log.d(TAG, "onProxyAvailable ( " + proxy + " )");
        if (mReceiver == null) {
            mReceiver = (FmProxy) proxy;
        }

        if (mReceiver == null) {
            Log.e(TAG, "Error : Get Proxy");
        }
    }

    /**
     * Needs TURN_ON, reached only after the power-on callback is handled. It moves to ENDING,
     * routes audio away from FM and asks the receiver to turn off; the off-status event then
     * unregisters the handler, calls TerminateFM and posts RADIO_POWER_OFF_CALLBACK, which sets
     * TURN_OFF. Focus is abandoned even without a receiver.
     */
    public void powerOffAsync() {

        Log.d(TAG, "powerOffAsync");

        if (mRadioState != RADIO_STATE_TURN_ON) {
            Log.e(TAG, "turnOff State Error : State = " + mRadioState);
            return;
        }

        if (mReceiver != null) {

            mRadioState = RADIO_STATE_ENDING;

            // deactivate broadcast audio path for FM and route audio back to
            // speakers
            // also set audio mute state to 'unmute' on audio manager
            mBroadcastAudioManager.deactivate(mContext);

            mReceiver.turnOffRadio();
        }

        AudioManager am = getAudioManager(mContext);
        am.abandonAudioFocus(mAudioFocusListener);
    }

    /**
     * startingFrequency is in public units, e.g. 101100000 becomes 10110. Allowed only from READY
     * or TURN_OFF.
     */
    public void powerOnAsync(int startingFrequency, int region) {
        int freq = startingFrequency / 10000;

        Log.d(TAG, "powerOnAsync(startingFrequency=" + startingFrequency + "region=" + region + ")");
        if ((mRadioState != RADIO_STATE_READY) && (mRadioState != RADIO_STATE_TURN_OFF)) {
            Log.e(TAG, "turnOn State Error : State = " + mRadioState);
            return;
        }

        // The proxy arrives asynchronously after init; this blocks the caller for up to five
        // sleeps of 100 ms waiting for onProxyAvailable. If it never arrives, nothing starts and
        // mRadioState is unchanged.
        if (mReceiver == null) {
            for (int i = 0; i < 5; i++) {

                if (mReceiver != null) {
                    Log.d(TAG, "Got FM Receiver Proxy!!!! +" + mReceiver);
                    break;
                }

                Log.d(TAG, "Waiting FM Receiver Proxy!!!! +" + i + " time");
                SystemClock.sleep(100);
            }

        }

        if (mReceiver != null) {

            Log.d(TAG, "mReceiver.registerEventHandler( " + mFmReceiverEventHandler + " )");

            if (mFmReceiverEventHandler == null) {
                mFmReceiverEventHandler = new FmReceiverEventHandler();
            }

            Log.d(TAG, "mReceiver.registerEventHandler( " + mFmReceiverEventHandler + " )");

            // Registering before turnOnRadio lets the handler receive the status, audio-path,
            // volume and RDS-mode events, each of which takes a power-on step while mIsPoweredOn
            // is false.
            mReceiver.registerEventHandler(mFmReceiverEventHandler);

            mRadioState = RADIO_STATE_STARTING;

            // activate broadcast audio path
            mBroadcastAudioManager.activate(mContext);
            mBroadcastAudioManager.setSpeakerphoneOn(mContext, false);

            // upon turning on FM make sure Audio volume is 0 (mute)
            mute();

            mSPRRegion = region;
            changeRegionCode(mSPRRegion);
            // The check uses the limits of the region just applied; e.g. 7600 passes in region 2
            // but becomes 8750 in region 0.
            if ((freq < mlowLimit) || (freq > mupperLimit)) {
                freq = DEFAULT_FREQUENCY;
            }
            mStartFrequency = freq;

            // A power down not caused by a call is reported with reason 1.
            mPowerDownReason = 1;

            AudioManager am;

            Log.d(TAG, "mReceiver.turnOnRadio()");

            // The mode is the fixed value 0x50 combined by bitwise OR with mBRCMRegion, e.g.
            // region 2 gives 0x52.
            mReceiver.turnOnRadio(0x50 | mBRCMRegion, "com.lge.fmradio");

            am = getAudioManager(mContext);
            // Focus is requested on the FM stream type looked up by AudioManagerCustom; later
            // changes reach mAudioFocusListener.
            am.requestAudioFocus(mAudioFocusListener, AudioManagerCustom.STREAM_FM,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Only 1 and -1 start a seek, each with its own fixed direction value; anything else, or a
     * missing receiver, does nothing. The result comes back through onSeekCompleteEvent.
     */
    public void seekAsync(int direction) {
        Log.d(TAG, "seekAsync : " + direction + "threshhold:" + DEFAULT_SEEK_THRESH);
        if (mReceiver != null) {
            if (direction == 1) {
                mReceiver.seekStation(0x80, DEFAULT_SEEK_THRESH);
            } else if (direction == -1) {
                mReceiver.seekStation(0x0, DEFAULT_SEEK_THRESH);
            }
        }

    }

    /**
     * Converts from public units and replaces out-of-range values with DEFAULT_FREQUENCY, e.g.
     * 120000000 becomes 12000, above 10800, so 8750 is tuned. mCurrentFrequency is not updated
     * here.
     */
    public void setFrequencyAsync(int freq) {
        Log.d(TAG, "setFrequencyAsync : " + freq);

        freq = freq / 10000;
        if ((freq < mlowLimit) || (freq > mupperLimit)) {
            freq = DEFAULT_FREQUENCY;
        }
        Log.d(TAG, "setFrequencyAsync : " + freq);
        if (mReceiver != null) {
            mReceiver.tuneRadio(freq);
        }

    }

    /**
     * One listener is held; a new call replaces it and null stops all notifications.
     */
    public void setRadioCallback(IRadioEventListener l) {
        Log.d(TAG, "setRadioCallback : " + l);
        mRadioEventListener = l;
    }

    public void toggleSpeaker(boolean on) {
        Log.d(TAG, "toggleSpeaker : " + on);
        mBroadcastAudioManager.setSpeakerphoneOn(mContext, on);
    }

    /**
     * Steps from the receiver's current frequency by mStep and wraps at the limits; e.g. in region
     * 0 (step 20) 10790 + 20 = 10810 exceeds 10800 and wraps to 8750, and 8760 - 20 wraps to
     * 10800. Other directions retune the current frequency.
     */
    public void tuneAsync(int direction) {
        int currentFreq = getCurrentFrequency() / 10000;

        Log.d(TAG, "tuneAsync : " + direction);

        // Calculate the frequency to tune to
        if (direction == 1) {
            currentFreq += mStep;
            if (currentFreq > mupperLimit) {
                currentFreq = mlowLimit;
            }
        } else if (direction == -1) {
            currentFreq -= mStep;
            if (currentFreq < mlowLimit) {
                currentFreq = mupperLimit;
            }
        }

        Log.d(TAG, "tuneAsync : current frequency : " + currentFreq);

        if (mReceiver != null) {
            mReceiver.tuneRadio(currentFreq);
        }
    }

    /**
     * Restores forced speaker routing if chosen, then unmutes the stream; as with mute, setMute
     * has no effect while the FM path is inactive.
     */
    public void unmute() {
        Log.d(TAG, "unmute : Done ");
        if (getIsMuted()) {
            mBroadcastAudioManager.setMute(mContext, false);
            mIsMuted = false;
            Log.d(TAG, "unmute : " + mIsMuted);
        }
    }

    /**
     * Receives receiver events once registered in powerOnAsync; it updates fields, calls the
     * receiver and posts messages, leaving listener calls to callbackHandler.
     */
    protected class FmReceiverEventHandler implements IFmReceiverEventHandler {

        public void onAudioModeEvent(int audioMode) {
        }

        /**
         * During power-on, tunes the start frequency chosen by powerOnAsync.
         */
        public void onAudioPathEvent(int audioPath) {
            Log.d(TAG, "onAudioPathEvent : audioPath=" + audioPath);

            if (getIsPoweredOn() == false) {

                Log.d(TAG, "tuneRadio(" + mStartFrequency + ")");
                if (mReceiver != null) {
                    mReceiver.tuneRadio(mStartFrequency);
                }
            }

        }

        public void onEstimateNoiseFloorLevelEvent(int nfl) {
        }

        public void onLiveAudioQualityEvent(int audioQualityIndicator, int afInfo) {

        }

        /**
         * PI, PS and RT strings are cached for the getters and a copy is posted for the listener;
         * PTY is only cached and other ids are ignored.
         */
        public void onRdsDataEvent(int eventId, int value, String stringValue) {
            Log.d(TAG, "onRdsDataEvent : rdsDataType=" + eventId + "rdsIndex=" + value + "rdsText=" + stringValue);

            Message msg = Message.obtain();

            switch (eventId) {
            case RDS_ID_PI_EVT:
                mPI = stringValue;
                msg.what = RADIO_RDS_PROGRAM_IDENTIFICATION_CHANGED_CALLBACK;
                msg.obj = new String(mPI);
                callbackHandler.sendMessage(msg);

                break;
            case RDS_ID_PTY_EVT:
                mPTY = value;
                break;
            case RDS_ID_PS_EVT:
                mPS = stringValue;
                msg.what = RADIO_RDS_PROGRAM_SERVICE_CHANGED_CALLBACK;
                msg.obj = new String(mPS);
                callbackHandler.sendMessage(msg);
                break;
            case RDS_ID_RT_EVT:
                mRT = stringValue;
                msg.what = RADIO_RDS_RADIO_TEXT_CHANGED_CALLBACK;
                msg.obj = new String(mRT);
                callbackHandler.sendMessage(msg);
                break;
            default:
                break;
            }
        }

        /**
         * The first RDS mode event while not powered on completes power-on: mIsPoweredOn becomes
         * true and the posted POWER_ON message later sets TURN_ON.
         */
        public void onRdsModeEvent(int rdsMode, int processRDS) {
            Log.d(TAG, "onRdsModeEvent : rdsMode=" + rdsMode + "alternateFreqHopEnabled=" + processRDS);

            if (getIsPoweredOn() == false) {
                mIsPoweredOn = true;
                Message msg = Message.obtain();
                msg.what = RADIO_POWER_ON_CALLBACK;
                callbackHandler.sendMessage(msg);
            }
        }

        /**
         * Reports the seek result as a frequency change; the second value, logged as rssi, is
         * graded into a signal level by callbackHandler.
         */
        public void onSeekCompleteEvent(int HWFrequency, int station, int progress,
                boolean seekSucceeded) {
            Log.d(TAG, "onSeekCompleteEvent (freq=" + HWFrequency + ",rssi=" + station + ",snr=" + progress
                    + ",seeksuccess=" + seekSucceeded + ")");
            Message msg = Message.obtain();
            msg.what = RADIO_FREQUENCY_CHANGED_CALLBACK;
            msg.arg1 = HWFrequency;
            msg.arg2 = station;
            callbackHandler.sendMessage(msg);
        }

        /**
         * The mute flag, logged as radioIsOn, decides the meaning: true while powered on is a
         * frequency and signal update; true during power-on sets audio path 3 on the first event
         * and volume 255 on later ones; false means the radio has gone off.
         */
        public void onStatusEvent(int frequency, int rssi, int snr, boolean mute, int pi,
                String ps, String rt, String eon, boolean nowActive) {
            Log.d(TAG, "onStatusEvent (freq=" + frequency + ",rssi=" + rssi + ",snr=" + snr + ",radioIsOn="
                    + mute + ",rdsProgramType=" + pi + ",rdsProgramService=" + ps + ",rdsRadioText="
                    + rt + ",rdsProgramTypeName=" + eon + ",isMute=" + nowActive + ")");
            Message msg = Message.obtain();
            if (mute) {
                if (getIsPoweredOn()) {
                    // Normal Event
                    msg.what = RADIO_FREQUENCY_CHANGED_CALLBACK;
                    msg.arg1 = frequency;
                    msg.arg2 = rssi;
                    callbackHandler.sendMessage(msg);
                } else {
                    if (mIsSetAudioPath == false) {
                        Log.d(TAG, "setAudioPath : audioPath=" + 3);
                        if (mReceiver != null) {
                            mReceiver.setAudioPath(3);
                        }

                        mIsSetAudioPath = true;
                    } else {
                        Log.d(TAG, "setFMVolume : level=" + 255);
                        if (mReceiver != null) {
                            mReceiver.setFMVolume(255);
                        }
                    }
                }
            } else {
                // The handler is unregistered and state reset before RADIO_POWER_OFF_CALLBACK is
                // posted, so later getter calls return the cleared values.
                if (!mute) {
                    if (mReceiver != null) {
                        mReceiver.unregisterEventHandler();
                    }
                    TerminateFM();

                    msg.what = RADIO_POWER_OFF_CALLBACK;
                    callbackHandler.sendMessage(msg);
                }
            }
        }

        /**
         * During power-on, a volume event enables RDS mode with fixed parameters.
         */
        public void onVolumeEvent(int audioPath, int volume) {
            Log.d(TAG, "onVolumeEvent : status=" + audioPath + ", volume=" + volume);

            if (getIsPoweredOn() == false) {
                if (mReceiver != null) {
                    mReceiver.setRdsMode(1, 0x4c, 0, 0);

                }
            }

        }

        public void onWorldRegionEvent(int audioMode) {
            // not used by SPR

        }
    }

    /**
     * Platform audio constants read by reflection at class load; each field keeps its built-in
     * default when a lookup fails, and failures are swallowed.
     */
    public static class AudioManagerCustom {
        static final String LOGTAG = "AudioManagerCustom";

        private static Class amClass = AudioManager.class;

        public static int DEVICE_OUT_FM = 0x40000000;

        public static int FORCE_USE_FM = 1;

        public static int STREAM_FM = 3;

        static {
            try {
                // Prefers AudioManagerEx; only when that class is missing is STREAM_FM read from
                // AudioManager. If AudioManagerEx exists without the field, no fallback is tried.
                amClass = Class.forName("android.media.AudioManagerEx");
                STREAM_FM = amClass.getField("STREAM_FM").getInt(null);
            } catch (ClassNotFoundException e) {
                try {
                    STREAM_FM = amClass.getField("STREAM_FM").getInt(null);
                } catch (NoSuchFieldException ex) {
                } catch (NullPointerException ex) {
                } catch (IllegalAccessException ex) {
                }
            } catch (NoSuchFieldException e) {
            } catch (NullPointerException e) {
            } catch (IllegalAccessException e) {
            }

            try {
                DEVICE_OUT_FM = AudioSystem.class.getField("DEVICE_OUT_FM").getInt(null);
            } catch (NoSuchFieldException e) {
            } catch (NullPointerException e) {
            } catch (IllegalAccessException e) {
            }

            try {
                // FORCE_USE_FM takes the value of the FOR_PROPRIETARY field.
                FORCE_USE_FM = AudioSystem.class.getField("FOR_PROPRIETARY").getInt(null);
            } catch (NoSuchFieldException e) {
            } catch (NullPointerException e) {
            } catch (IllegalAccessException e) {
            }

        }
    }

    /**
     * Reads Intent.ACTION_FM by reflection, keeping the literal default when the field is absent.
     */
    public static class IntentCustom {
        private static Class iClass = Intent.class;

        public static String ACTION_FM = "android.intent.action.FM";

        static {
            try {
                ACTION_FM = (String) iClass.getField("ACTION_FM").get(null);
            } catch (NoSuchFieldException e) {
            } catch (NullPointerException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    // Manages the FM audio routing, mute and speakerphone state.
    public class BroadcastAudioManager {

        /**
         * Set by activate and cleared by deactivate; setMute acts only while it is true.
         */
        private boolean shouldBeActive = false;

        /**
         * Speaker choice remembered so unmuting can restore it.
         */
        private boolean shouldTurnSpeakerOn = false;

        /**
         * Broadcasts ACTION_FM with a byte extra named state, 1 when enabled and 0 otherwise; the
         * Intent is filled in an anonymous subclass's initializer.
         */
        private void sendQctAudioPathBroadcast(Context context, final boolean enabled) {
            Log.d(TAG, "sendBroadcast(" + IntentCustom.ACTION_FM + " state="
                    + (enabled ? 1 : 0) + ")");
            context.sendBroadcast(new Intent() {
                {
                    setAction(IntentCustom.ACTION_FM);
                    putExtra("state", (byte) (enabled ? 1 : 0));
                }
            });
        }

        /**
         * Marks the FM output device connected (state 1); setMute does nothing until this has run.
         */
        public void activate(Context context) {
            Log.d(TAG, "activate()");

            // activate broadcast audio path for FM; the device and its empty address now travel in
            // an AudioDeviceAttributes, with the default codec format.
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioManagerCustom.DEVICE_OUT_FM, ""), 1, AudioSystem.AUDIO_FORMAT_DEFAULT);

            shouldBeActive = true;
        }

        /**
         * Disconnects the FM device, clears forced routing for FORCE_USE_FM, unmutes the FM stream
         * and marks the path inactive. powerOffAsync and the focus-loss handler both call it.
         */
        public void deactivate(Context context) {
            Log.d(TAG, "deactivate()");

            // deactivate broadcast audio path for FM and route audio back to
            // speakers
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioManagerCustom.DEVICE_OUT_FM, ""), 0, AudioSystem.AUDIO_FORMAT_DEFAULT);
            AudioSystem.setForceUse(AudioManagerCustom.FORCE_USE_FM, 0);

            getAudioManager(context).setStreamMute(AudioManagerCustom.STREAM_FM, false);
            shouldBeActive = false;
        }

        public boolean isActive(Context context) {
            return shouldBeActive;
        }

        /**
         * Always reports unmuted; the mute state is tracked in mIsMuted instead.
         */
        public boolean isMute(Context context) {
            return false;
        }

        public boolean isSpeakerphoneOn(Context context) {
            return shouldTurnSpeakerOn;
        }

        /**
         * Usage 1 is the one the log in setSpeakerphoneOn calls FOR_MEDIA; muting clears its
         * forced route and unmuting restores speaker routing when shouldTurnSpeakerOn is set.
         */
        public void setMute(Context context, boolean muteOn) {
            if (isActive(context)) {
                if (muteOn) {
                    AudioSystem.setForceUse(1, 0);
                } else {
                    AudioSystem.setForceUse(1, shouldTurnSpeakerOn ? 1 : 0);
                }
                getAudioManager(context).setStreamMute(AudioManagerCustom.STREAM_FM, muteOn);
            }
        }

        /**
         * Unlike setMute, this applies whether or not the path is active; the force-use call is
         * skipped when the value is unchanged, but the choice is always stored.
         */
        public void setSpeakerphoneOn(Context context, boolean on) {
            Log.d(TAG, "setForceUse(FOR_MEDIA," + (on ? "FORCE_SPEAKER" : "FORCE_NONE") + ")");

            if (shouldTurnSpeakerOn != on) {
                AudioSystem.setForceUse(1, on ? 1 : 0);
            }
            shouldTurnSpeakerOn = on;
        }

    }

}
