package com.miravo.clip.library.activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.mopub.mobileads.MoPubInterstitial;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
		implements 	AudioManager.OnAudioFocusChangeListener,
					MoPubInterstitial.InterstitialAdListener,
					IClipStreamModelCallback, IClipStreamModelPostCallback,
					General.IFadeViewCallback,
					IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback,
					IFMRadioEventListener,
					LibraryActivity.IGeneralEditTextDialogCallback,
					IOnAirScheduleModelCallback,
					IPrerollModelCallback,
					General.ISlideViewCallback,
					ISummaryModelCallback {

	private boolean							mStreamingPlayerVisible = false;
	private StreamingPlayerFragment			mStreamingFragment = null;
	private PodcastPlayerFragment			mPodcastFragment = null;
	private AudioPlayerBarFragment			mAudioPlayerBarFragment = null;

	private boolean							mStreamingButtonWasPressed = false;
	private Handler							mStreamingPanelAutoCloseHandler = null;
	private Intent							mAudioPlayerServiceIntent = null;
	private int								mVolumeBeforeDuck = 0;															///	Remember last volume before ducking

	private AudioStopReason				mAudioStopReason = null;															///	The reason for stopping the audio service

	private BaseFragment	mPINBaseFragment = null;
	private Bundle			mPINBundle = null;
	private ArrayList<BaseCell>              mPINCells = null;
	private String			mPINUniqueID = null;
	private String			mPINClipID = null;

	private String			mPINPlaylistID = null;
	private String			mPINAudioType = null;
	private String			mPINAudio = null;
	private String			mPINArtist = null;
	private String			mPINURL = null;
	private boolean			mPINSampleOnly = true;                                       ///	Is the play-it-now only a sample?
	private int				mPINDuration = 0;                                            ///	Total seconds of play-it-now

	private boolean			mPodcast = false;
	private String			mPodcastURL = null;
	private String			mPodcastShowURL = null;
	private String			mPodcastCategory = null;
	private String			mPodcastFeedCode = null;
	private String			mPodcastFeedTitle = null;
	private String			mPodcastFeedTitlePubDate = null;
	private String			mPodcastFeedPubDate = null;
	private String			mPodcastSeconds = null;
	private String			mPodcastPlayedSeconds = null;
	private String			mPodcastProgress = null;

	public boolean isPINStarted() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		// A play-it-now counts as started only while the service streams and a play-it-now URL is
		// set.
		return ( (isServiceStreaming()) && (mPINURL != null) );
	}

	public void PINStarted( String audioPlayerImage, Bundle pinBundle ) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mAudioPlayerBarFragment.initializeStationThumbnail( audioPlayerImage );
		mPINBundle = pinBundle;
	}

	public boolean prepareToStartPIN(BaseFragment baseFragment, BaseCell baseCell, String pinUniqueId, String clipId, String playlistId,
									 String audioType) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		boolean isReady = false;

		// A play-it-now is registered only when no stream is playing through the fragment.
		if ( !isFragmentStreaming() ) {
			registerPINCell(baseFragment, baseCell, pinUniqueId, clipId, playlistId, audioType);
			isReady = true;
		}
		return(isReady);
	}

	public void startPIN( JSONObject jsonObject, String title, String audio, String artist, String appName, String audioPlayerImage ) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mPINURL = General.getText( jsonObject, "url", null );
		// Missing fields default to a 30-second-style sample flag of true and a duration of 0. A
		// non-numeric "duration" throws NumberFormatException.
		mPINSampleOnly = Boolean.valueOf( General.getText( jsonObject, "track_access_sample_only", "true") );
		mPINDuration = Integer.valueOf( General.getText( jsonObject, "duration", "0") );
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", title);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", appName );
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", audioPlayerImage );
		// As with podcasts, a running stream is stopped first and the new URL is left on the
		// intent. When nothing is playing, the play-it-now service starts directly.
		if ( isServiceStreaming() ) {
			mAudioStopReason = AudioStopReason.STOP_REASON_USER;
			stopAudioService();
		} else {
			startPINService();
		}
		mPINAudio = audio;
		mPINArtist = artist;
	}

	public void startAudioSegmentPIN(JSONObject jsonObject, BaseFragment baseFragment, BaseCell baseCell, String pinUniqueId, String clipId, String audio, String artist, String audioPlayerImage, String audioType) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		if ( isFragmentStreaming() ) {
			hideAudioPlayerBarFragment();
			onStreamingButtonPressed( true );
		}
		// The 500 ms delay gives the streaming panel time to close before the cells are registered
		// and playback starts. Every captured cell is flipped into its audio state.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				registerPINCell(baseFragment, baseCell, pinUniqueId, clipId, null, audioType);
				if ( mPINCells != null ) {
					for ( BaseCell baseCell : mPINCells ) {
						if ( baseCell != null ) {
							baseCell.showAudioProgress(true);
							baseCell.flipAudio( true, true );
						}
					}
				}
				mPINURL = General.getText(jsonObject, "inline-play-url", null);
				// Inline segments always play in full, so the sample cap is off.
				mPINSampleOnly = false;
				mPINDuration = 0;
				mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", audio);
				mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
				mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", artist );
				mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", audioPlayerImage );
				startPINService();
				mPINAudio = audio;
				mPINArtist = artist;
				if ( mPINBaseFragment != null ) {
					mPINBaseFragment.onEnable();
				}
			}
		}, 500);
	}

	public boolean prepareToStopPIN() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		boolean isReady = true;

		mAudioStopReason = AudioStopReason.STOP_REASON_USER;
		// Stopping is allowed when a play-it-now is the current audio, or when no stream fragment
		// is playing. Otherwise a live stream is running and it is left untouched, with false
		// returned. The stop reason is set to user either way.
		if ( isPINStarted() || !isFragmentStreaming() ) {
			stopPIN();
		} else {
			isReady = false;
		}
		return(isReady);
	}

	public void stopPIN() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		stopAudioService();
	}

	/**
	 * Cells accumulate across calls until unRegisterPINCell clears the list. The other identifiers
	 * are replaced on each call.
	 */
	public void registerPINCell(BaseFragment baseFragment, BaseCell baseCell, String uniqueId, String clipId, String playlistId, String audioType) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mPINBaseFragment = baseFragment;
		if ( mPINCells == null ) {
			mPINCells = new ArrayList<BaseCell>();
		}
		mPINCells.add( baseCell );
		mPINUniqueID = uniqueId;
		mPINClipID = clipId;
		mPINPlaylistID = playlistId;
		mPINAudioType = audioType;
	}

	public void unRegisterPINCell() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mPINCells = null;
	}

	public void unRegisterPINFragment() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mPINBaseFragment = null;
	}

	public String getPINUniqueID() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		return(mPINUniqueID);
	}

	private void startPodcastService() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		mAudioStopReason = AudioStopReason.STOP_REASON_USER;
		if ( !isServiceStreaming() ) {
			audioServiceResumed();
			// The service starts only if audio focus is granted. Whether it starts or throws, the
			// per-track extras are removed afterwards so a later start does not reuse them. The
			// package and activity extras are kept.
			if ( requestAudioFocus( AudioManager.AUDIOFOCUS_GAIN ) ) {
				try {
					// The player bar is hidden 750 ms later, after the service has begun.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							hideAudioPlayerBarFragment();
						}
					}, 750);
					startService(mAudioPlayerServiceIntent);
				} finally {
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME" );
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
					mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
				}
			}
		}
	}

	public boolean isPodcastStarted() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		return ( (isServiceStreaming()) && mPodcast );
	}

	public void startPodcast( String url, String podcastShowURL, String category, String feedCode, String title, String titlePubDate, String pubDate, String small ) {
		try { General.Log.d();
		} catch ( Exception e ) {}
		// Builds the display line as the pub-date title, then " | " and the title. When either
		// part is empty the separator is dropped. titlePubDate and title must not be null.
		String podcastTitlePubDate = String.format( "%s%s", titlePubDate, ( titlePubDate.isEmpty() ? title : title.isEmpty() ? title : String.format(" | %s",title) ) );
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", category);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", podcastTitlePubDate );
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", ( small==null ? "" : small) );
		mPodcastCategory = category;
		mPodcastFeedCode = feedCode;
		mPodcastFeedTitle = title;
		mPodcastFeedTitlePubDate = titlePubDate;
		mPodcastFeedPubDate = pubDate;
		mPodcastURL = url;
		mPodcastShowURL = podcastShowURL;
		mPodcast = true;
		// When audio is already playing, the current stream is stopped with a user reason instead
		// of starting at once. The new podcast extras stay on the intent for the next start.
		if ( isServiceStreaming() ) {
			mAudioStopReason = AudioStopReason.STOP_REASON_USER;
			hidePodcastPlayerFragment();
			stopAudioService();
		} else {
			startPodcastService();
		}
	}

	public void stopPodcast() {
		try { General.Log.d();
		} catch ( Exception e ) {}
		// A podcast is cleared only while the service is streaming it.
		if ( isPodcastStarted() ) {
			hidePodcastPlayerFragment();
			mPodcast = false;
			stopAudioService();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		try { General.Log.v( String.valueOf(focusChange) );
		} catch ( Exception e ) {}
		// A full or transient focus loss shuts down only a stream that is playing. A duck loss is
		// only logged. Regaining focus restores any volume that was ducked.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if ( isFragmentStreaming() ) {
					try { General.Log.i("Audio Focus Lost");
					} catch ( Exception e ) {}
					shutdownAudioService(AudioStopReason.STOP_REASON_PREEMPT);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				try { General.Log.i("Audio Focus Lost (Can Duck)");
				} catch ( Exception e ) {}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				try { General.Log.i("Audio Focus Gained");
				} catch ( Exception e ) {}
				duckVolume(false);
				break;
		}
	}

	/**
	 * Ducking lowers the music stream to volume 1 and remembers the earlier level. Unducking
	 * restores that level only if the volume is still exactly 1, so a change the user made
	 * meanwhile is kept. A remembered level of 0 means there is nothing to restore.
	 */
	private void duckVolume(boolean on) {
		try { General.Log.v( String.format("%b",on) );
		} catch ( Exception e ) {}
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volMax = 1;

		if ( on ) {
			mVolumeBeforeDuck = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			if ( mVolumeBeforeDuck > 0 ) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, volMax, 0);
			}
		} else {
			if ( mVolumeBeforeDuck > 0 ) {
				int volCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				if ( volCurrent == volMax ) {
					am.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeDuck, 0);
				}
				mVolumeBeforeDuck = 0;
			}
		}
	}

	/**
	 * Formats milliseconds as m:ss, or H:mm:ss when hours are non-zero. For example, 185000 gives
	 * "03:05" because minutes keep their leading zero, and 3725000 gives "1:02:05". UTC keeps the
	 * local offset out of the result. Any parse failure returns an empty string.
	 */
	private static String convertSeekTime(int msec) {
		try { General.Log.v( String.valueOf(msec) );
		} catch ( Exception e ) {}
		String seekTime = new String();

		try {
			SimpleDateFormat format = new SimpleDateFormat("H:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date(msec);
			String[] time = format.format(date).split(":");
			// The "H" field wraps at 24 hours, so durations of a day or more lose their whole
			// days.
			if ( time.length > 2 && Integer.valueOf(time[0]) > 0 ) seekTime = time[0];                ///	Hours are shown only when non-zero
			if ( time.length > 1 ) {
				if ( !TextUtils.isEmpty(seekTime) ) seekTime = String.format("%s:%s", seekTime, time[1]); else seekTime = time[1];
			}
			if ( !TextUtils.isEmpty(seekTime) ) seekTime = String.format("%s:%s", seekTime, time[time.length-1]); else seekTime = time[time.length-1];
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return(seekTime);
	}

	private void restoreAudioPlayerServiceState() {
		try { General.Log.v();
		} catch ( Exception e ) {}
		// The intent is created once and reused. The package and activity extras tell the service
		// which activity to return to.
		if ( mAudioPlayerServiceIntent == null ) mAudioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE", getBaseContext().getPackageName());
		mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY", getClass().getName());
		startService(mAudioPlayerServiceIntent);
	}

	private void updateStreamingStatus( boolean streaming, boolean buffering, boolean button ) {
		try { General.Log.v( String.format("Streaming: %s Progress: %s Close Menu: %s", String.valueOf(streaming), String.valueOf(buffering), String.valueOf(button)) );
		} catch ( Exception e ) {}
		if ( !streaming && mStreamingFragment != null ) mStreamingFragment.setStreamingTitle( null );
		if ( mStreamingFragment != null ) {
			mStreamingFragment.setStreaming( streaming );
			mStreamingFragment.setProgress( buffering );
		}
		// The panel closes automatically only after a press on the streaming button. It closes
		// after 3 s when streaming and after 1 s otherwise.
		if ( button && mStreamingButtonWasPressed ) {
			mStreamingPanelAutoCloseHandler = new Handler();
			mStreamingPanelAutoCloseHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try { General.Log.v();
					} catch ( Exception e ) {}
					if ( mStreamingPlayerVisible ) hideStreamingPlayerFragment();
				}
			}, ( streaming ? 3000 : 1000 ) );
		}
	}

	private void audioServiceProgress(Intent progressIntent ) {
		try { General.Log.v();
		} catch ( Exception e ) {}
		int duration              = 0;                                                          // ...track duration
		int position              = 0;                                                          // ...current position
		int progress              = 0;                                                          // ...track progress (this is percentage, so 0-100)
		int bufferProgress        = 0;                                                          // ...track buffered percent
		boolean hasStarted        = true;                                                       // ...is this the first progress update?

		// Progress is handled only while a podcast or a play-it-now is active. Otherwise the
		// podcast state is cleared through stopPodcast. A progress intent with no extras throws at
		// getExtras().getString, so callers must always attach extras.
		if ( mPodcast || mPINURL != null ) {
			///	Read audio packet from audio player service
			if ( progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION") != null ) {
				duration          = Integer.parseInt(progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION"));
			}
			// For a sample-only play-it-now the reported duration is capped at the sample length
			// plus one second. For example, with mPINDuration 30 and a 200000 ms track, the
			// duration becomes 31000 ms. If the sample is as long as the track, the sample flag is
			// dropped and the track plays to its real end.
			if ( mPINURL != null && mPINSampleOnly ) {
				int durationSeconds = mPINDuration * 1000;                                    ///	Get milliseconds of play-it-now audio
				if ( durationSeconds < duration ) {                                           ///	If the play-it-now audio is shorter than the audio duration, override it!
					duration      = durationSeconds + 1000;                                   ///	Override the duration
				} else {
					mPINSampleOnly = false;                                                   ///	The sample covers the whole track, so play it to the end
				}
			}
			if ( duration > 0 ) {                                                             ///	Is the audio really being played?
				// The first update with a positive duration is treated as the start, because
				// mPodcastSeconds is still null. That fires the podcast start event exactly once
				// for as long as mPodcastSeconds stays set.
				hasStarted        = ( mPodcastSeconds == null );                              ///	No duration recorded yet?
				try {
					mPodcastSeconds = String.valueOf(duration/1000);
				} catch ( Exception e ) {
					mPodcastSeconds = new String("0");
				}
				if ( hasStarted ) {
					// An empty feed code falls back to the station code from LocalModel.
					eventPodcastStart(mPodcastCategory, mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastFeedPubDate, mPodcastSeconds, ( TextUtils.isEmpty(mPodcastFeedCode) ? LocalModel.getFeedStationCode() : mPodcastFeedCode ), mPodcastURL, mPodcastShowURL );
				}
				if ( progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION") != null ) {
					position      = Integer.parseInt(progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION"));
				}
				mPodcastPlayedSeconds = String.valueOf(position/1000);                        ///	Played time in seconds
				String pos_time   = convertSeekTime(position);                                ///	Format the elapsed time
				// The remaining time is shown with a leading minus, for example "-3:05".
				String dur_time   = String.format("-%s", convertSeekTime(duration-position)); ///	Calculate the remaining play left and display as such......
				if ( mPINURL != null && mPINSampleOnly ) {                                    ///	If the play-it-now audio is only a sample, calculate the percentage from the current position
					// The percentage divides by the capped duration minus the extra second, so it
					// reaches 100 at the sample end. For example, position 15000 over 30000 gives
					// 50. The cap is applied first, so the divisor is mPINDuration*1000; if
					// mPINDuration is 0 that divisor is 0 and the float division gives NaN or
					// Infinity.
					progress      = (int) ( (((float) position) / ((float) (duration-1000))) * ((float) 100) );
				} else if ( progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT") != null ) {
					progress      = Integer.parseInt(progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT"));
				}
				mPodcastProgress  = String.valueOf(progress);
				if ( progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT") != null ) {
					bufferProgress = Integer.parseInt(progressIntent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT"));
				}
				if ( mPodcast ) {
					mPodcastFragment.audioServiceProgress( pos_time, String.valueOf(progress), String.valueOf(bufferProgress), dur_time );
				} else if ( mPINURL != null ) {                                               ///	Only do it for the Audio Bar Fragment
					mAudioPlayerBarFragment.setAudioProgress( pos_time, progress, bufferProgress, dur_time );
					if ( mPINBaseFragment != null ) {
						mPINBaseFragment.setAudioProgress( mPINUniqueID, pos_time, duration , position, dur_time );
					}
					if ( mPINCells != null ) {
						for ( BaseCell baseCell : mPINCells ) {
							if ( baseCell != null ) {
								baseCell.setAudioProgress( duration, position );
							}
						}
					}
					if ( mPINSampleOnly ) {                                                   ///	If the play-it-now is only a sample, figure out when to end
						// The sample stops once the played seconds plus one exceed mPINDuration.
						// With 30 seconds, it stops when position/1000 reaches 30. Position is in
						// milliseconds and truncated, so the stop falls on whole-second updates.
						if ( Integer.valueOf( mPodcastPlayedSeconds ).intValue()+1 > mPINDuration ) {
							stopAudioService();
						}
					}
				}
			}
		} else if ( mPINURL == null ) {
			stopPodcast();
		}
	}


}
