/*
 * Plays one preroll video described by a JSON string extra and reports how it ended to the
 * activity that started it for a result. onCreate parses the extra, copies the stream provider, ad
 * id and click-through URL into a shared result intent, and hands the first usable URL to the
 * VideoView; a parse failure or missing URL finishes at once with the error code. Playback starts
 * in the prepared callback, which also arms a timer that unlocks the back button after the minimum
 * view duration. Touch, completion, error and back each add a completed flag to the same intent,
 * set a result code and finish.
 */
package com.miravo.clip.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * <h1>Activity for playing prerolls.</h1>
 * <p>
 * Pre rolls are played from the JSON data passed in the starting intent.
 * </p>
 * <p>
 * After displaying the user will get a completion result of canceled, clicked, finished or error.
 * </p>
 * <p>
 * The calling activity needs to start this activity with the startActivityForResult method
 * and then override to receive the onActivityResult for the call back.
 * </p>
 * 
 * See General class for details on error catching/handling and logging.
 *
 */
public class PrerollActivity extends Activity
{
	final static public String PRE_ROLLS_TAG = "pre_rolls";
	final static public String PREROLL_TAG = "preroll";
	final static public String STREAM_PROVIDER_TAG = "stream_provider";
	final static public String PRE_ROLL_TAG = "pre_roll";
	final static public String FORMAT_TAG = "format";
	final static public String FORMAT_MP4_TAG = "MP4";
	final static public String AD_ID_TAG = "ad_id";
	final static public String CLICK_THROUGH_URL_TAG = "click_through_url";
	final static public String MINIMUM_VIEW_DURATION = "minimum_view_duration";
	final static public String URLS_TAG = "urls";
	final static public String URL_TAG = "url";
	/**
	 * Key of the result extra holding "true" or "false" as text; only a played-through video or an
	 * allowed back press puts "true".
	 */
	final static public String COMPLETED_TAG = "completed";

    final static public int PREROLL_REQUEST = 1;
    
    /**
     * The four result codes are distinct: RESULT_CANCELED is 0 and RESULT_FIRST_USER is 1, so
     * clicked and error take 2 and 3.
     */
    final static public int PREROLL_RESULT_CANCELLED = Activity.RESULT_CANCELED;
    final static public int PREROLL_RESULT_FINISHED = Activity.RESULT_FIRST_USER;
    final static public int PREROLL_RESULT_CLICKED = 2;
    final static public int PREROLL_RESULT_ERROR = 3;
	

	private VideoView mVideoView = null;
	/**
	 * Collects every extra returned to the caller; onCreate must create it before the set* helpers
	 * run, since they write into it.
	 */
	private Intent mReturnIntent = null;
	private String mStreamProvider = null;
	private String mAdID = null;
	private String mClickThroughURL = null;
	/**
	 * Seconds as text, for example "15"; set to "0" when the key is absent.
	 */
	private String mMinimumViewDuration = null;
	/**
	 * Written on the timer's thread and read by onBackPressed; while false, back presses do
	 * nothing.
	 */
	private boolean mMinimumDurationMet = false;
	
	private static final String VIDEO_POSITION = "preroll.video.position";
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try { General.Log.v(); } catch (Exception e) {}

		setContentView(R.layout.preroll);

		initializeVideoView();

		mReturnIntent = new Intent();

		if(getIntent().getExtras() != null)
		{
			// Any exception from here on, such as a missing pre_roll object or urls array, lands
			// in the empty catch and falls through to the error result below.
			try
			{
				JSONObject preRollsJSON, prerollJSON;

				if((prerollJSON = new JSONObject(getIntent().getStringExtra(PREROLL_TAG))) != null)
				{
					// These helpers catch their own failures, so a missing stream provider,
					// duration, ad id or click-through URL doesn't abort the preroll.
					setStreamProvider(prerollJSON);

					setMinimumViewDuration(prerollJSON);

					if((preRollsJSON = prerollJSON.getJSONObject(PRE_ROLL_TAG)) != null)
					{
						setAdID(preRollsJSON);

						setClickThroughURL(preRollsJSON);
						
						JSONArray urlsArray;
						
						if((urlsArray = preRollsJSON.getJSONArray(URLS_TAG)) != null)
						{
							// Only the first entry with a url is played; the return skips the
							// error result below.
							for(int i = 0; i < urlsArray.length(); i++)
							{
								JSONObject url;
								
								if((url = urlsArray.getJSONObject(i)) != null)
								{
									String mp4Url = null;
									
									if((mp4Url = General.getText(url, URL_TAG, null)) != null)
									{
										startVideo(mp4Url);
										
										return;
									}
								}
							}
						}
					}
				}
			}
			catch(Exception ex) {}

			
		}
		
		// Reached when there are no extras, parsing fails or no entry had a url.
		mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(false));

		setResult(PREROLL_RESULT_ERROR, mReturnIntent);
		
		finish();
	}

	private void setStreamProvider(JSONObject streamProviders) throws JSONException
	{
		try { General.Log.v(); } catch (Exception e) {}

		try
		{
			if((mStreamProvider = streamProviders.getString(STREAM_PROVIDER_TAG)) != null)
			{
				mReturnIntent.putExtra(STREAM_PROVIDER_TAG, mStreamProvider);
			}
		}
		catch(Exception ex) {}
	}

	private void setMinimumViewDuration(JSONObject preroll) throws JSONException
	{
		try { General.Log.v(); } catch (Exception e) {}

		try
		{
			mMinimumViewDuration = preroll.getString(MINIMUM_VIEW_DURATION);
		}
		catch(Exception ex) 
		{
			mMinimumViewDuration = String.valueOf(0);
		}
	}

	private void setAdID(JSONObject preRolls) throws JSONException
	{
		try { General.Log.v(); } catch (Exception e) {}

		try
		{
			if((mAdID = preRolls.getString(AD_ID_TAG)) != null)
			{
				mReturnIntent.putExtra(AD_ID_TAG, mAdID);
			}
		}
		catch(Exception ex) {}
	}

	private void setClickThroughURL(JSONObject preRolls) throws JSONException
	{
		try { General.Log.v(); } catch (Exception e) {}

		try
		{
			if((mClickThroughURL = preRolls.getString(CLICK_THROUGH_URL_TAG)) != null)
			{
				// Trimmed so a value of only whitespace becomes empty, which the touch listener
				// treats as having no click-through.
				mClickThroughURL = mClickThroughURL.trim();
				
				mReturnIntent.putExtra(CLICK_THROUGH_URL_TAG, mClickThroughURL);
			}
		}
		catch(Exception ex) {}
	}

	private void startVideo(String url)
	{
		try { General.Log.v(); } catch (Exception e) {}

		// Only loads the path; playback begins in the prepared listener set up by
		// initializeVideoView.
		mVideoView.setVideoPath(url);
	}

	private void initializeVideoView()
	{
		try { General.Log.v(); } catch (Exception e) {}

		mVideoView = (VideoView)findViewById(R.id.video_view);

		mVideoView.requestFocus();

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				try { General.Log.v(); } catch (Exception e) {}

				mVideoView.start();
				
				// The minimum-duration timer starts only once the video is prepared, so loading
				// time doesn't count toward it.
				new MinimumDurationManager();
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Every touch is consumed; without a click-through URL touches are simply ignored.
				if(!TextUtils.isEmpty(mClickThroughURL))
				{
					mVideoView.stopPlayback();

					mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(false));

					setResult(PREROLL_RESULT_CLICKED, mReturnIntent);
					
					finish();
				}

				return true;
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mediaPlayer)
			{
	            mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(true));
	        	
	            setResult(PREROLL_RESULT_FINISHED, mReturnIntent);
	            
	        	finish();
			}
		});


		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(false));

	            setResult(PREROLL_RESULT_ERROR, mReturnIntent);

				finish();
				
				// Returning true marks the error as handled, so the completion listener isn't also
				// called for it.
				return true;
			}
		});
	}

	private class MinimumDurationManager
	{
		private Timer timer;
		
		class MinimumDurationTask extends TimerTask 
		{
			public void run() 
			{
				try { General.Log.v(); } catch (Exception e) {}

				mMinimumDurationMet = true;
				
				// Runs on the Timer's own thread; cancelling it after this single run ends that
				// thread.
				timer.cancel();
			}
		}

		public MinimumDurationManager()
		{
			try { General.Log.v(); } catch (Exception e) {}

			if(mMinimumViewDuration != null)
			{
				timer = new Timer();

				try
				{
					// For example "15" schedules the task 15000 ms out, while "0" or a negative
					// value fires at once. Text that isn't a number throws here, is caught, and
					// nothing is scheduled, so back stays disabled.
					if(Long.valueOf(mMinimumViewDuration) > 0)
					{
						timer.schedule(new MinimumDurationTask(), (Long.valueOf(mMinimumViewDuration) * 1000));
					}
					else
					{
						timer.schedule(new MinimumDurationTask(), 0);
					}
				}
				catch(Exception ex) {}
			}
		}
	}

	public void onBackPressed()
	{
		try { General.Log.v(); } catch (Exception e) {}

		// Back is ignored, with super not called, until the minimum duration has passed; then
		// completed is "true" with the cancelled code.
		if(mMinimumDurationMet)
		{
			mVideoView.stopPlayback();

			mReturnIntent.putExtra(COMPLETED_TAG, String.valueOf(mMinimumDurationMet));
			
			setResult(PREROLL_RESULT_CANCELLED, mReturnIntent);

			finish();
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		
		try { General.Log.v(); } catch (Exception e) {}

		// Position in milliseconds; playback is paused so it doesn't run on while the activity is
		// away.
		savedInstanceState.putInt(VIDEO_POSITION, mVideoView.getCurrentPosition());
		
		mVideoView.pause();
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		try { General.Log.v(); } catch (Exception e) {}

		// Runs after onCreate has set the path again on the recreated activity, so the reloaded
		// video resumes near the saved position rather than from the start.
		mVideoView.seekTo(savedInstanceState.getInt(VIDEO_POSITION));
	}

}
