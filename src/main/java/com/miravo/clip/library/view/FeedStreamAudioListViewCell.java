/*
 * Builds one list row for an audio clip from a feed stream JSON object. The constructor inflates
 * the layout and caches every view, then setLayout fills colors, thumbnail, title and a
 * description with an optional start time, and wires a thumbnail tap that starts playback through
 * the owning fragment. Each setLayout overwrites the row's position, clip ID and unique ID fields,
 * which the getters hand back to callers. flipAudio switches between the play and stop icons and
 * shows or hides the elapsed and remaining bar that setAudioProgress fills.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FeedStreamAudioListViewCell extends BaseCell {
	private int mPosition;
	private RelativeLayout mContent;
	private ImageView mThumbnail;
	private ImageView mStreamBackBackground;
	private TextView mStream;
	private ProgressBar mProgressBar;
	private TextView mTitle;
	private TextView mDescription;
	private String mAudioTypeText = null;
	private String mUniqueID = null;
	private String mClipID = null;
	private FeedFragment mFragment = null;
	/**
	 * Holds this cell so the anonymous click listener and the delayed Runnable can pass the cell
	 * itself to the fragment.
	 */
	private FeedStreamAudioListViewCell mFeedStreamCell;
	private RelativeLayout mDurationProgressView;
	private ProgressBar mDurationProgressBar;
	private TextView mDurationProgressElapsed;
	private TextView mDurationProgressRemaining;
	private Context mContext = null;

	/**
	 * The context and fragment are stored before configureView, because inflation uses mContext
	 * and later binding consults mFragment.
	 */
	public FeedStreamAudioListViewCell(Context context,
			FeedListViewAdapter feedViewAdapter, FeedFragment feedFragment) {
		super(context);
		mContext = context;
		mFragment = feedFragment;
		mFeedStreamCell = this;
		configureView();
	}

	private void configureView() {
		// Logging is wrapped so a logging failure is swallowed and never interrupts building or
		// binding the row.
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		LayoutInflater vi = LayoutInflater.from(mContext);
		// Inflates with this cell as the parent, so the findViewById calls below search the new
		// layout.
		vi.inflate(R.layout.feed_cell_inline_audio_list_stream, this);
		mContent = (RelativeLayout) findViewById(R.id.content);
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mStreamBackBackground = (ImageView) findViewById(R.id.stream_background);
		mStreamBackBackground.setColorFilter(getResources().getColor(
				R.color.color_very_light_gray));
		mStream = (TextView) findViewById(R.id.stream);
		mStream.setTypeface(LocalModel.getClipAppTypeface());
		// The color resource is read in its string form so Color.parseColor can turn it into a
		// color int.
		mStream.setTextColor(Color.parseColor(mContext.getResources()
				.getString(R.color.color_dark_gray)));
		mStream.setText(mContext.getResources()
				.getString(R.string.icon_right_arrow));
		mStream.setTextSize(17);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mTitle = (TextView) findViewById(R.id.streamTitle);
		mTitle.setTypeface(LocalModel.getTypeface());
		mDescription = (TextView) findViewById(R.id.streamDescription);
		mDescription.setTypeface(LocalModel.getTypeface());
		mDurationProgressView = (RelativeLayout) findViewById(R.id.duration_progress);
		mDurationProgressBar = (ProgressBar) findViewById(R.id.duration_progress_bar);
		mDurationProgressElapsed = (TextView) findViewById(R.id.duration_progress_elapsed_text);
		mDurationProgressElapsed.setTypeface(LocalModel
				.getClipAppTypeface());
		mDurationProgressRemaining = (TextView) findViewById(R.id.duration_progress_remaining_text);
		mDurationProgressRemaining.setTypeface(LocalModel
				.getClipAppTypeface());
	}

	/**
	 * Binds one feed entry to this cell. The cell may be recycled, so every visible property is
	 * reset here. mPosition is set first because showAudioPlay checks track access for that
	 * position.
	 */
	public void setLayout(final FeedStreamJSONObject stream, int position,
			final boolean playing) {
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		mPosition = position;
		// Clears a spinner left visible by a tap on an earlier binding.
		showProgress(false);
		String background = General.getText(stream, "clip-background-color",
				null);
		if ((background == null) || (background.trim().length() == 0)) {
			if (mFragment.isArtistFeed()) {
				mContent.setBackgroundResource(R.drawable.list_selector_artist);
			} else {
				mContent.setBackgroundResource(R.drawable.list_selector);
			}
		} else {
			// A bare hex value gets a leading "#" so parseColor accepts it, for example "ff8800"
			// becomes "#ff8800". If parsing still fails, the content background keeps whatever it
			// had before.
			if (!background.contains("#")) {
				background = String.format("#%s", background);
			}

			try {
				mContent.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor(background)));
			} catch (Exception e) {

			}
		}

		// Stays empty when the start time is missing or unparsable, so no separator is appended to
		// the description.
		String audioStartTime = "";
		try {
			audioStartTime = convertStartTime(General.getText(stream,
					"audio_start_time", null));
		} catch (Exception e2) {
			try {
				General.Log.w(e2.getMessage());
			} catch (Exception e) {

			}
		}

		String url = General.getText(stream, "thumbnail-image");
		LocalModel.getSharedImageManager().download(url, -1, -1, mThumbnail,
				null, null);
		mAudioTypeText = General.getText(stream, "clip-type-text", null);
		// Only the types "audio_segment" and "podcast" are playable. A missing type leaves this
		// false.
		boolean audioPlay = false;
		if ((mAudioTypeText != null)
				&& (mAudioTypeText.equals("audio_segment") || (mAudioTypeText
						.equals("podcast")))) {
			audioPlay = true;
		}
		// Puts the icon and progress bar into the state given by the caller's playing flag, with
		// the progress reset to zero.
		flipAudio(playing, false);
		// Cleared first so a recycled cell that was playable for an earlier row does not respond
		// to taps when this row is not playable.
		mThumbnail.setClickable(false);
		// Shows the play icon and returns true only when the type is playable and the fragment
		// grants access to this position.
		boolean play = showAudioPlay(audioPlay);
		if (audioPlay && play) {
			mThumbnail.setClickable(true);
			mThumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						General.Log.v();
					} catch (Exception e) {

					}

					// When the fragment reports PIN started, it is told about the tap first with
					// the final flag false. If this row was not playing when bound, the real start
					// follows 500 ms later.
					if (mFragment.isPINStarted()) {
						showProgress(true);
						mFragment.PINClicked(mFeedStreamCell, mUniqueID,
								mClipID, null, mAudioTypeText, mPosition,
								false);
						if (!playing) {
							final Handler handler = new Handler();
							// The Runnable uses the tapped row's values, taken when it is posted,
							// as the cell may be rebound to another row within the 500 ms.
							final String uniqueID = mUniqueID, clipID = mClipID, audioTypeText = mAudioTypeText;
							final String title = mTitle.getText().toString(), description = mDescription.getText().toString();
							final int position = mPosition;
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// audioTypeText cannot be null here, because the listener is
									// only attached when the type matched one of the two playable
									// values.
									if (audioTypeText.equals("podcast")) {
										mFragment
												.getMainActivity()
												.startAudioSegmentPIN(
														stream,
														mFragment,
														mFeedStreamCell,
														uniqueID,
														clipID,
														title,
														description,
														General.getText(stream,
																"thumbnail-image"),
														audioTypeText);
									} else {
										mFragment.PINClicked(mFeedStreamCell,
												uniqueID, clipID, null,
												audioTypeText, position, true);
									}
								}
							}, 500);

						}
					} else {
						showProgress(true);
						// The fields are read at tap time, so they hold the values assigned later
						// in setLayout, including mClipID and mUniqueID.
						if (mAudioTypeText.equals("podcast")) {
							mFragment.getMainActivity().startAudioSegmentPIN(
									stream, mFragment, mFeedStreamCell,
									mUniqueID, mClipID,
									mTitle.getText().toString(),
									mDescription.getText().toString(),
									General.getText(stream, "thumbnail-image"),
									mAudioTypeText);
						} else {
							mFragment.PINClicked(mFeedStreamCell, mUniqueID,
									mClipID, null, mAudioTypeText, mPosition,
									true);
						}
					}
				}
			});
		}

		String textColor = General
				.getText(stream, "clip-text-color", null);
		// With no text color given, the default is white on an artist feed and dark gray
		// otherwise. A supplied value gets the same "#" prefix rule as the background.
		if ((textColor == null) || (textColor.trim().length() == 0)) {
			if (mFragment.isArtistFeed()) {
				textColor = getResources().getString(R.color.color_white);
			} else {
				textColor = getResources().getString(
						R.color.color_dark_gray);
			}
		} else if (!textColor.contains("#")) {
			textColor = String.format("#%s", textColor);
		}

		mClipID = General.getText(stream, "clip-id", null);
		// These are assigned after the listener is created. The listener reads them when tapped,
		// so it still sees this binding's values.
		mUniqueID = General.getText(stream, "inline-play-url", null);

		// Fall back to the clip ID when there is no inline play URL.
		if (TextUtils.isEmpty(mUniqueID)) {
			mUniqueID = mClipID;
		}
		try {
			mTitle.setTextColor(Color.parseColor(textColor));
		} catch (Exception e) {

		}
		mTitle.setText(General.getText(stream, "clip-title"));
		mTitle.setSelected(true);
		// For example, subtitle "Morning Show" and start time "9:05a" give the description
		// "Morning Show | 9:05a".
		if (audioStartTime.isEmpty() == false) {
			audioStartTime = String.format(" | %s", audioStartTime);
		}
		String description = String.format("%s%s",
				General.getText(stream, "clip-subtitle"), audioStartTime);
		try {
			mDescription.setTextColor(Color.parseColor(textColor));
		} catch (Exception e) {

		}
		mDescription.setText(description);
		mDescription.setSelected(true);
	}

	/**
	 * Parses an ISO-style UTC timestamp and returns only its clock time in a short form. For
	 * example, a time part of 14:30:00 on a device in UTC formats as "2:30PM", which then becomes
	 * "2:30p". The output formatter has no zone set, so it uses the device's default zone. Null or
	 * malformed input makes the parse throw, which is caught, and the result is "".
	 */
	public static String convertStartTime(String startTime) {
		try {
			General.Log.v(startTime);
		} catch (Exception e) {

		}

		String outputStartTime = "";
		try {
			SimpleDateFormat internalFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			internalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			SimpleDateFormat formatter = new SimpleDateFormat("h:mma", Locale.US);
			outputStartTime = formatter.format(internalFormat.parse(startTime));
			// Shortens the US-locale AM/PM markers to a single letter.
			outputStartTime = outputStartTime.replaceAll("AM", "a");
			outputStartTime = outputStartTime.replaceAll("PM", "p");
		} catch (Exception e) {

		}

		return outputStartTime;
	}

	public int getPosition() {
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		return mPosition;
	}

	public String getUniqueID() {
		try {
			General.Log.v(String.format("Unique ID: %s", mUniqueID));
		} catch (Exception e) {

		}

		return mUniqueID;
	}

	public String getClipID() {
		try {
			General.Log.v(String.format("Clip ID: %s", mClipID));
		} catch (Exception e) {

		}

		return mClipID;
	}

	public String getTitle() {
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		return (String) mTitle.getText();
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the icon keeps its space and the row layout does not
	 * shift between playable and unplayable rows.
	 */
	private boolean showAudioPlay(boolean audioPlay) {
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		if (audioPlay && mFragment.isTrackAccessEnabled(mPosition)) {
			mStreamBackBackground.setVisibility(View.VISIBLE);
			mStream.setVisibility(View.VISIBLE);
			audioPlay = true;
		} else {
			mStreamBackBackground.setVisibility(View.INVISIBLE);
			mStream.setVisibility(View.INVISIBLE);
			audioPlay = false;
		}

		try {
			General.Log.v(String.format("Show Audio Play: %s",
					String.valueOf(audioPlay)));
		} catch (Exception e) {

		}

		return audioPlay;
	}

	@Override
	public void flipAudio(Boolean playing, Boolean animate) {
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		setAudioProgress("0:00", 0, 0, "0:00");
		if (Build.VERSION.SDK_INT >= 19) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
			if (playing) {
				params.setMargins((int) (43 * LocalModel.getDensity()),
						(int) (4 * LocalModel.getDensity()), 0, 0);
				mStream.setLayoutParams(params);
			} else {
				params.setMargins((int) (44 * LocalModel.getDensity()),
						(int) (4 * LocalModel.getDensity()), 0, 0);
				mStream.setLayoutParams(params);
			}
		}
		if (playing) {
			mStream.setText(mContext.getResources().getString(R.string.icon_stop_3));
			// While playing, the stop icon shows with the duration bar. Otherwise the arrow shows
			// and the bar is GONE, so it takes no space.
			mDurationProgressView.setVisibility(View.VISIBLE);
		} else {
			mStream.setText(mContext.getResources().getString(R.string.icon_right_arrow));
			mDurationProgressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showAudioProgress(Boolean progress) {
		try {
			General.Log.v();
		} catch (Exception e) {

		}
	}

	public void showProgress(Boolean progress) {
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		// INVISIBLE keeps the spinner's space in the layout.
		if (progress) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setAudioProgress(String elapsed, int duration, int progress,
			String remaining) {
		try {
			General.Log.d(String.format("Duration: %d Progress: %d", duration,
					progress));
		} catch (Exception e) {

		}

		mDurationProgressElapsed.setText(elapsed);
		mDurationProgressRemaining.setText(remaining);
		mDurationProgressBar.setMax(duration);
		mDurationProgressBar.setProgress(progress);
	}

	public FeedFragment getFeedFragment() {
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		return mFragment;
	}
}
