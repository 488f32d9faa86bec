/*
 * Adapts the FmRadio library to the app's IFmRadioAdapter interface. Calls from the app go
 * straight to FmRadio, and the tuned frequency and speaker choice are recorded here. An inner
 * IRadioEventListener receives the library's power and signal events and relays them to the app's
 * IFMRadioEventListener. The expected order is initialize, then setRadioCallback, then startRadio;
 * no event reaches the app before setRadioCallback has registered both listeners.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;

import org.tordebex.libFmRadioImpl.FmRadio;
import org.tordebex.libFmRadioInterface.IRadioEventListener;

public class RadioAdapter implements IFmRadioAdapter
   {
   private FmRadio                mFMRadio = new FmRadio ();
   /**
    * Last signal strength reported by the library. It is -120 until the first report, and it is
    * the basis of the strength index in signalStrengthChanged.
    */
   private int                    mRSSI = -120;
   private boolean                mUseSpeaker = false;
   /**
    * Frequency given to the last startRadio call, reported to the app when power-on completes.
    */
   private int                    mFrequency = 0;
   
   private IFMRadioEventListener   mFMRadioEventListener = null;
   
   /**
    * Each handler that relays an event calls mFMRadioEventListener without a null check, so
    * setRadioCallback must have stored a listener before the radio raises events.
    */
   private IRadioEventListener     mRadioEventListener = new IRadioEventListener ()
      {
      @Override
      public void onRadioPoweredOn ()
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}
         // Power-on finishes asynchronously, so the frequency update and the started event are
         // sent from here, in that order, rather than from startRadio.
         mFMRadioEventListener.onRadioUpdated (mFrequency);
         mFMRadioEventListener.onRadioStarted ();
         }

      @Override
      public void onRadioPoweredOff (int reason)
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}

         // The reason code is not forwarded; both power-off variants report the same stop event.
         mFMRadioEventListener.onRadioStopped ();
      	}

      @Override
      public void onRadioPoweredOff ()
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}

         mFMRadioEventListener.onRadioStopped ();
         }

      // Frequency and RDS changes are only logged and are not passed to the app.
      @Override
      public void onRadioFrequencyChanged (int frequency)
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}
         }

      @Override
      public void onSignalStrengthChanged (int signalStrength)
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}
         signalStrengthChanged (signalStrength);
         }

      @Override
      public void onRadioRDSProgramIdentificationChanged (String identifier)
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}
         }

      @Override
      public void onRadioRDSProgramServiceChanged (String programService)
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}
         }

      @Override
      public void onRadioRDSRadioTextChanged (String text)
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}
         }

      @Override
      public void onRadioRDSAlternativeFrequenciesChanged (int[] frequency)
         {
         try
            {
            General.Log.v ();
            }
         catch (Exception e)
            {}
         }
      };
      
   @Override
   public boolean getIsStarted ()
      {
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}

      return (mFMRadio.getIsPoweredOn ());
      }
      
   @Override
   public boolean getIsSpeakerOn ()
      {
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}

      // Returns the last value passed to toggleSpeaker, false before any call, without asking the
      // library.
      return (mUseSpeaker);
      }

   @Override
   public void initialize (Context context)
      {
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}

      mFMRadio.init (context);
      }

   @Override
   public void stopRadio ()
      {
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}

      mFMRadio.powerOffAsync ();
      }

   @Override
   public void startRadio (int frequency)
      {
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}

      mFrequency = frequency;
      // Powering on returns before the radio is on; completion arrives through onRadioPoweredOn.
      mFMRadio.powerOnAsync (frequency, 1);
      }

   @Override
   public void setRadioCallback (IFMRadioEventListener callback)
      {
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}

      mFMRadioEventListener = callback;

      mFMRadio.setRadioCallback (mRadioEventListener);
      }

   @Override
   public void toggleSpeaker (boolean useSpeaker)
      {
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}

      mFMRadio.toggleSpeaker (useSpeaker);
      // The flag records the value requested from the library.
      mUseSpeaker = useSpeaker;
      }
      
   private void signalStrengthChanged (int signalStrength)
      {
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}
      // The index uses mRSSI as stored by the previous report, and only then stores the new
      // reading. A stored value of -95 or lower gives 1, above -95 and below -85 gives 2, and -85
      // or higher gives 3. On the first report mRSSI is still -120, giving 1.
      byte strengthIndex = 3;

      if (mRSSI <= -95)
         {
         strengthIndex = 1;
         }
      else if (mRSSI < -85)
         {
         strengthIndex = 2;
         }

      // The app receives both the index and the raw strength from the library.
      mFMRadioEventListener.onRadioStrengthChanged (strengthIndex, signalStrength);

      mRSSI = signalStrength;
      }
   }
