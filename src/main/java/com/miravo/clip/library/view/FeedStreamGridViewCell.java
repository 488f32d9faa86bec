/*
 * Renders one feed item as a grid cell with a thumbnail, a title, a subtitle and a two-sided
 * flipper that holds play and stop controls for audio clips. setLayout binds the item: it resets
 * the controls, posts the thumbnail download, snaps the flipper to match whether this item is the
 * current track, and fills the text. When the downloader calls onShouldImageBeShown, the cell
 * posts configureSongPlay, which decides whether play is visible and wires the play and stop
 * clicks to the fragment. The fragment drives playback state back through flipAudio,
 * setAudioProgress and showAudioProgress. Listeners read the id fields at click time, so a reused
 * cell acts on whichever item was bound last.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.tekle.oss.android.animation.AnimationFactory;

import org.json.JSONObject;

public class FeedStreamGridViewCell extends BaseCell implements IImageDownloaderCallback {

	private ImageView mThumbnail;
	private ViewFlipper mSongViewFlipper;
	private ProgressBar mProgressBar;
	private ImageView mPlayBackground, mStopBackground;
	private TextView mPlay, mStop;
	private ProgressBar mSongProgressBar;
	private TextView mTitle;
	private TextView mSubtitle;
	
	private int mPosition;
	/**
	 * mAudio is true only for the clip types song, audio_segment and podcast. mNowPlayingSomewhere
	 * comes from the item's now-playing-somewhere flag.
	 */
	private boolean mAudio, mNowPlayingSomewhere;
	private FeedStreamJSONObject mStream = null;
	private String mAudioTypeText = null;
	/**
	 * Key handed to the fragment for playback: the inline play URL, or the clip id when that URL
	 * is empty.
	 */
	private String mUniqueID = null;
	private String mClipID = null;
	private String mPlaylistID = null;
	private FeedFragment mFragment = null;
	private ArrayAdapter<JSONObject> mFeedViewAdapter = null;
	private Context mContext = null;
	/**
	 * Lets the anonymous listeners pass this cell to the fragment.
	 */
	private FeedStreamGridViewCell mFeedStreamCell = null;

	public FeedStreamGridViewCell(Context context, ArrayAdapter<JSONObject> feedViewAdapter, FeedFragment fragment) {
		super(context);
		
		mContext = context;
		mFeedViewAdapter = feedViewAdapter;
		mFragment = fragment;
		mFeedStreamCell = this;
		
		configureView();
	}

	/**
	 * Inflates the layout into this cell and hides the spinner, play and stop until setLayout and
	 * configureSongPlay decide what shows. Play and stop are text glyphs drawn in the app typeface
	 * at size 35.
	 */
	private void configureView(){
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		layoutInflater.inflate(R.layout.feed_cell_grid_stream, this);

		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mSongViewFlipper = (ViewFlipper) this.findViewById(R.id.song_view_flipper);
		mProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.INVISIBLE);

		mPlayBackground = (ImageView) findViewById(R.id.play_background);
		mPlayBackground.setVisibility(View.INVISIBLE);
		mPlay = (TextView) this.findViewById(R.id.play);
		mPlay.setTypeface(LocalModel.getClipAppTypeface());
		mPlay.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_light_gray)));
		mPlay.setText(mContext.getResources().getString(R.string.icon_play_small));
		mPlay.setTextSize(35);
		mPlay.setVisibility(View.INVISIBLE);

		mStopBackground = (ImageView) findViewById(R.id.stop_background);
		mStopBackground.setVisibility(View.INVISIBLE);

		mStop = (TextView) this.findViewById(R.id.stop);
		mStop.setTypeface(LocalModel.getClipAppTypeface());
		mStop.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_light_gray)));
		mStop.setText(mContext.getResources().getString(R.string.icon_stop_small));
		mStop.setTextSize(35);
		mStop.setVisibility(View.INVISIBLE);

		mSongProgressBar = (ProgressBar)this.findViewById(R.id.song_progress_bar);

		mTitle = (TextView) this.findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getArtistTypefaceBold());
		mTitle.setText("");
		mTitle.setSelected(true);

		mSubtitle = (TextView) this.findViewById(R.id.sub_title);
		mSubtitle.setTypeface(LocalModel.getArtistTypeface());
		mSubtitle.setText("");
		mSubtitle.setSelected(true);
	}
	
	public void setLayout(FeedStreamJSONObject stream, int position, boolean isCurrentTrack){
		// Hides play first so a recycled cell does not keep the previous item's play button while
		// the new thumbnail loads. With song false, only the audio segment and podcast branch of
		// showSongPlay can show it.
		showSongPlay(false, false);
		// The download runs after setLayout returns. Its onShouldImageBeShown callback is the only
		// path in this class to configureSongPlay.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String imageURL = General.getText(stream, "detail-image-url");
				LocalModel.getSharedImageManager().download(imageURL, 320, 320, mThumbnail, null, FeedStreamGridViewCell.this);				
			}
		});
		
		mPosition = position;
		mStream = stream;
		showProgress(false);		
		
		// Boolean.valueOf yields true only for "true", ignoring case. A missing flag defaults to
		// "false".
		mNowPlayingSomewhere = Boolean.valueOf(General.getText(stream, "now-playing-somewhere", "false"));
		
		String audioStartTime = "";
		// If conversion throws, the start time stays empty and the " | time" suffix is dropped
		// from the subtitle.
		try {
			audioStartTime = FeedStreamListViewCell.convertStartTime(General.getText(stream, "audio_start_time", null));
		} catch (Exception e) {}
		mAudioTypeText = General.getText(stream, "clip-type-text", null);
		mAudio = (mAudioTypeText == null ? false : (mAudioTypeText.equals("song") || mAudioTypeText.equals("audio_segment") || mAudioTypeText.equals("podcast")));
		
		// Without animation, the flipper jumps straight to the stop side when this item is the
		// current track and to the play side otherwise.
		flipAudio(isCurrentTrack, false);
		
		mClipID = General.getText(stream, "clip-id", null);
		mUniqueID = General.getText(stream, "inline-play-url", null);
		if (TextUtils.isEmpty(mUniqueID)) {
			mUniqueID = mClipID;
		}		
		mPlaylistID = General.getText(stream, "playlist_id", null);
		
		mTitle.setText(General.getText(stream, "clip-title"));
		
		String subTitle = General.getText(stream, "clip-sponsored-by");
		String songDetailAlbumName = General.getText(stream, "song-detail-album-name");
		// Joins the optional sponsor, the subtitle, the optional album and the optional start
		// time. For example, sponsor S, subtitle A, album L and time 1:05 give "S - A - L | 1:05",
		// while a bare subtitle A gives just "A".
		String subtitle = String.format("%s%s%s%s", 
				(subTitle.isEmpty() == false ? String.format("%s - ", subTitle)	: ""),                                      
				General.getText(stream, "clip-subtitle"),
				(songDetailAlbumName.isEmpty() == false ? String.format(" - %s", songDetailAlbumName) : ""),
				(audioStartTime.isEmpty() == false ? String.format(" | %s", audioStartTime) : ""));
		mSubtitle.setText(subtitle);
		
		final String associatedArtist = General.getText(stream, "associated_artist_id");
		// With an associated artist, the subtitle takes the fragment's theme color and opens that
		// artist's feed. Otherwise the else branch clears the color and listener a reused cell may
		// still carry.
		if (associatedArtist != null && associatedArtist.length() > 0) {
			mSubtitle.setTextColor(Color.parseColor(mFragment.getThemeColor()));
			mSubtitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Haptic errors are swallowed so the navigation below still runs.
					try {
						if (v.isHapticFeedbackEnabled() == true) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
					} catch (Exception ex) {
					}

					Bundle bundle = new Bundle();
					bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
					bundle.putString("station", associatedArtist);
					bundle.putString("type", "ARTIST");
					mFragment.getMainActivity().displayProminentContentPagingFeedFragment(bundle, true);
				}
			});
		} else {
			mSubtitle.setTextColor(getResources().getColor(R.color.color_black));
			mSubtitle.setOnClickListener(null);
			mSubtitle.setClickable(false);
		}		
	}
	
	/**
	 * Attaches play and stop listeners only when showSongPlay made play visible for an audio clip.
	 */
	private void configureSongPlay() {
		boolean song = showSongPlay(mAudio, mNowPlayingSomewhere);
		
		if (mAudio && song) {
			mPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When a PIN is already running, it is first stopped (last argument false),
					// and this clip starts 500 ms later. Without a running PIN, it starts at once.
					// In both paths, podcasts start through startAudioSegmentPIN and every other
					// type through PINClicked with true.
					if (mFragment.isPINStarted() == true) {	// cut off current PIN
						mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
						new Handler().postDelayed(new Runnable() {	// wait a half a second
							@Override
							public void run() {
								if (mAudioTypeText.equals("podcast")) {	// start the podcast audio segment instead
									mFragment.getMainActivity().startAudioSegmentPIN(mStream, mFragment, 
											mFeedStreamCell, mUniqueID, mClipID, mTitle.getText().toString(), mSubtitle.getText().toString(), 
											General.getText(mStream, "thumbnail-image"), mAudioTypeText);
								} else {
									mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
								}
							}
						}, 500);
					} else {
						if (mAudioTypeText.equals("podcast")) {
							// start a podcast audio segment with no current PIN running
							mFragment.getMainActivity().startAudioSegmentPIN(mStream, mFragment, 
									mFeedStreamCell, mUniqueID, mClipID, mTitle.getText().toString(), mSubtitle.getText().toString(), 
									General.getText(mStream, "thumbnail-image"), mAudioTypeText);
						} else {
							// PIN isn't started, so just start this song/audio
							mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
						}
					}
				}
			});
			
			// Stop always sends PINClicked with false for this cell's ids.
			mStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
				}
			});
		}
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public String getUniqueID() {
		return mUniqueID;
	}
	
	public String getClipID() {
		return mClipID;
	}
	
	public String getPlaylistID() {
		return mPlaylistID;
	}
	
	/**
	 * Play shows for any audio_segment or podcast regardless of the other flags. For a song, it
	 * shows only when song is true, the position has track access, the song is not playing
	 * elsewhere, and the fragment is either not streaming or has a PIN started. For example, a
	 * song with access that is playing elsewhere stays hidden.
	 */
	private boolean showSongPlay(boolean song, boolean nowPlayingSomewhere) {
		boolean result = false;
		
		if ( (song && mFragment.isTrackAccessEnabled(mPosition) && mAudioTypeText != null && mAudioTypeText.equals("song") == true && nowPlayingSomewhere == false && 
			(mFragment.isFragmentStreaming() == false || (mFragment.isPINStarted() == true)) ) ||
			(mAudioTypeText != null && (mAudioTypeText.equals("audio_segment") || mAudioTypeText.equals("podcast"))) ) {
			
			mPlayBackground.setVisibility(View.VISIBLE);
			mPlay.setVisibility(View.VISIBLE);
			result = true;
		} else {
			mPlayBackground.setVisibility(View.INVISIBLE);
			mPlay.setVisibility(View.INVISIBLE);
		}
		
		return result;
	}
	
	/**
	 * Child 0 is the play side and child 1 is the stop side. Each branch acts only when the
	 * flipper shows the opposite child, so repeated calls change nothing.
	 */
	@Override
	public void flipAudio(Boolean start, Boolean animate) {
		int currentChild = mSongViewFlipper.getDisplayedChild();
		if (start == true) {
			if (currentChild == 0) {
				
				// Stop stays hidden after flipping until setAudioProgress reports a positive
				// total.
				mStop.setVisibility(View.INVISIBLE);
				mStopBackground.setVisibility(View.INVISIBLE);
				
				
				if (animate == true) {								
					setAudioProgress(0, 0);
					AnimationFactory.flipTransition(mSongViewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 350);
				} else if (mSongViewFlipper.getDisplayedChild() != 1) {
					// Clearing the animations makes the child switch instant.
					mSongViewFlipper.setInAnimation(null);
					mSongViewFlipper.setOutAnimation(null);
					mSongViewFlipper.setDisplayedChild(1);
				}
			}
		} else {
			if (currentChild == 1) {
				
				if (animate == true) {
					setAudioProgress(0, 0);
					AnimationFactory.flipTransition(mSongViewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT, 300);					
					// 250 ms into the 300 ms flip back, the adapter is told to rebind its cells.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mFeedViewAdapter.notifyDataSetChanged();
						}
					}, 250);
					
				} else if (mSongViewFlipper.getDisplayedChild() != 0) {
					mSongViewFlipper.setInAnimation(null);
					mSongViewFlipper.setOutAnimation(null);
					mSongViewFlipper.setDisplayedChild(0);
				}
			}
		}
	}

	@Override
	public void showAudioProgress(Boolean show) {
		if (show == true) {
			mSongProgressBar.setVisibility(View.VISIBLE);
		} else {
			mSongProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showProgress(Boolean show) {
		if (show == true) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Only a positive total has an effect: it hides the audio spinner and reveals stop. The
	 * current value is not read, so a total of 0 leaves everything as it is.
	 */
	@Override
	public void setAudioProgress(int total, int current) {
		if (total > 0) {
			showAudioProgress(false);
			mStop.setVisibility(View.VISIBLE);
			mStopBackground.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Posts the play configuration to run after this callback and always returns true.
	 */
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {
		new Handler().post(new Runnable()
		{
			@Override
			public void run() {
				configureSongPlay();					
			}
		});
		return true;
	}

	@Override
	public void onImageCached(Uri resourceUri, Bitmap bitmap) {
		// do nothing on this call
	}
}
