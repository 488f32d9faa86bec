/*
 * A list cell that shows one podcast episode as JSON and lets the user play it or download it. The
 * constructor inflates one of two layouts: the downloads layout adds a thumbnail and a category
 * line. setLayout then binds an episode by resetting the cell, reading the episode fields, filling
 * in the texts and the duration, applying colors and wiring the play and download controls. The
 * download control keeps its state in the tag on mDownload: null means not downloaded, 2 means
 * downloading and 8 means downloaded. Its click handler acts on that tag and reconfigures the cell
 * after a start or a removal. The listeners read the m-prefixed episode fields when they fire, so
 * they always act on the episode bound most recently.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.PodcastDownloader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PodcastEpisodeCell extends RelativeLayout implements IImageDownloaderCallback
{
	/**
	 * Target size passed to the shared image manager for the thumbnail, which appears only in the
	 * downloads layout.
	 */
	public static final int PODCAST_EPISODE_IMAGE_WIDTH = 360;
	public static final int PODCAST_EPISODE_IMAGE_HEIGHT = 360;

	private ImageView mThumbnail;
	private TextView mCategory;
	private RelativeLayout mContent;
	private TextView mTitle;
	private TextView mSubtitle;
	private TextView mDescription;
	/**
	 * Holds the description's line limit as inflated. The value Integer.MAX_VALUE is treated as no
	 * limit, and toggleExtras then never changes the description's line count.
	 */
	private int mDescriptionMaxLines = Integer.MAX_VALUE;
	private View mExtras;
	private TextView mPlay;
	private TextView mDownload;
	private ProgressBar mDurationBar;
	private TextView mDuration;

	/**
	 * Chooses between the light gray and white backgrounds when no explicit background color is
	 * given.
	 */
	private boolean mEvenPosition;

	private String mBackgroundColor;
	private String mTextColor;

	private int mPosition;

	private JSONObject mPodcast;

	private String mPodcastCategory;
	private String mPodcastFeedCode;
	private String mPodcastTitle;
	private String mPodcastSubtitle;
	private String mPodcastDescription;
	private String mPodcastImage;
	private String mPodcastPubDate;
	private String mPodcastURL;
	private String mPodcastShowURL;

	private BaseFragment mFragment = null;
	/**
	 * Chooses the layout in configureView and decides whether mThumbnail and mCategory exist.
	 * Those two are null in the show layout, so every use of them is guarded by this flag.
	 */
	private boolean mDownloadsView;

	// Polls the download's progress; one per cell, so a rebind ends the polling before it.
	private Timer mDownloadProgressTimer = null;
	
	/**
	 * Kept so that error and delete dialogs can cast it to MainActivity. Those click paths
	 * therefore require the cell to be built with a MainActivity context.
	 */
	Context context = null;

	public PodcastEpisodeCell(Context context, BaseFragment fragment, boolean downloadsView)
	{
		super(context);

		this.context = context;
		
		mFragment = fragment;

		mDownloadsView = downloadsView;

		configureView(context);
	}	
	
	/**
	 * Inflates into this view itself, so each findViewById call afterwards finds a child of the
	 * chosen layout. The description's inflated max lines are captured here, before any bind can
	 * change them.
	 */
	private void configureView(Context context)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		if (mDownloadsView)
		{
			LayoutInflater
				.from(context)
				.inflate(R.layout.podcast_episode_download_cell, this);

			mThumbnail = (ImageView)findViewById(R.id.thumbnail);

			mCategory = (TextView)findViewById(R.id.category);
			mCategory.setTypeface(LocalModel.getTypeface());
		}
		else
		{
			LayoutInflater
				.from(context)
				.inflate(R.layout.podcast_episode_show_cell, this);
		}
		
		mContent = (RelativeLayout)findViewById(R.id.content);

		mTitle = (TextView)findViewById(R.id.title);

		mSubtitle = (TextView)findViewById(R.id.sub_title);

		mDescription = (TextView)findViewById(R.id.description);
		mDescription.setTypeface(LocalModel.getTypeface());
		mDescriptionMaxLines = mDescription.getMaxLines();

		mExtras = findViewById(R.id.extras);

		mPlay = (TextView)findViewById(R.id.play);
		mPlay.setTypeface(LocalModel.getClipAppTypeface());
		mPlay.setTextSize(40.0f);

		mDownload = (TextView)findViewById(R.id.download);
		mDownload.setTypeface(LocalModel.getClipAppTypeface());
		mDownload.setTextSize(30.0f);

		mDurationBar = (ProgressBar)findViewById(R.id.duration_progress_bar);
		mDuration = (TextView)findViewById(R.id.duration);
		mDuration.setTypeface(LocalModel.getTypeface());
	}

	/**
	 * Runs at the start of every setLayout. It undoes what an earlier bind or toggleExtras may
	 * have set: bold fonts, a shortened description, shown extras, hidden controls and values on
	 * the progress bar.
	 */
	public void resetView()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		// reset the typefaces for the view...

		mTitle.setTypeface(LocalModel.getTypeface());

		mSubtitle.setTypeface(LocalModel.getTypeface());

		// reset the number of lines for the description...

		mDescription.setMaxLines(mDescriptionMaxLines);

		// turn the extras off and reset its icons...

		mExtras.setVisibility(View.GONE);

		mPlay.setVisibility(View.VISIBLE);

		mDownload.setVisibility(View.VISIBLE);

		mDurationBar.setVisibility(View.VISIBLE);
		mDurationBar.setMax(0);
		mDurationBar.setProgress(0);
	}

	public void setLayout(JSONObject podcastEpisode, int position, boolean evenPosition, String backgroundColor, String textColor)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		// Must come before the state methods below, since configurePlay and configureDownload only
		// hide or restyle controls and never make them visible again.
		resetView();

		// retrieve podcast episode data...

		mPosition = position;

		mPodcast = podcastEpisode;

		// The episode's fields are read by these fully qualified key strings. show_url is the one
		// field read under a short key.
		mPodcastCategory = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CATEGORY");

		mPodcastFeedCode = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE");

		mPodcastTitle = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE");

		mPodcastSubtitle = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE");

		mPodcastDescription = General.cleanText(General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DESCRIPTION"));

		mPodcastImage = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");

		mPodcastPubDate = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE");

		mPodcastURL = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");

		mPodcastShowURL = General.getText(mPodcast, "show_url");

		// if required, set values for view fields...

		if (mDownloadsView)
		{
			// Passes this cell as the callback, so the image manager asks onShouldImageBeShown
			// before it shows the thumbnail.
			LocalModel
				.getSharedImageManager()
				.download(
					mPodcastImage,
					PODCAST_EPISODE_IMAGE_WIDTH,
					PODCAST_EPISODE_IMAGE_HEIGHT,
					mThumbnail,
					null,
					this);

			mCategory.setText(mPodcastCategory);
			mCategory.setSelected(true);
		}

		mTitle.setText(mPodcastTitle);
		// Title selection starts off and is switched on only while the extras are shown; see
		// toggleExtras.
		mTitle.setSelected(false);

		mSubtitle.setText(mPodcastSubtitle);
		mSubtitle.setSelected(true);

		mDescription.setText(mPodcastDescription);
		mDescription.setSelected(true);

		String duration = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DURATION");
		// Cached listening progress for this episode, keyed by its title and subtitle.
		// formatDuration uses it to turn the total length into a time-left label.
		String percentageRead = LibraryFragment.getCachedPodcastProgress(
			General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE"),
			General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
		mDuration.setText(formatDuration(duration, percentageRead));
		mDuration.setSelected(true);

		// set the color for the view background...

		mEvenPosition = evenPosition;

		mBackgroundColor = backgroundColor;

		// Must run after mEvenPosition and mBackgroundColor are stored, because setBackgroundColor
		// reads only those fields.
		setBackgroundColor();

		// set the color for all text in the view...

		mTextColor = textColor;

		// The caller's color is applied first. The download state methods below replace it only
		// when the caller passed null.
		setTextColor(mTextColor);

		// configure the play and download controls...

		configurePlay();

		configureDownload();
	}

	private void configurePlay()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		// With no episode URL there is nothing to play, so the button is removed and gets no
		// listener.
		if (TextUtils.isEmpty(mPodcastURL))
		{
			mPlay.setVisibility(View.GONE);
		}
		else
		{
			mPlay.setText(getResources().getString(R.string.icon_play_3));
	
			mPlay.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try { General.Log.v(); } catch (Exception ex) {}

					// Marks the show as subscribed before starting playback. The download click
					// handler does the same.
					mFragment.setPodcastShowSubscribed(true, false);

					mFragment.onPlayPodcast(
						mPodcastCategory,
						mPodcastFeedCode,
						mPodcastTitle,
						mPodcastSubtitle,
						mPodcastDescription,
						mPodcastImage,
						mPodcastPubDate,
						mPodcastURL,
						mPodcastShowURL);
				}
			});
		}
	}

	private void configureDownload()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		// An empty URL removes the button and the bar with GONE. When downloads are disallowed or
		// the device is older than Lollipop, they become INVISIBLE, which keeps their space in the
		// row. The setting arrives as a string, and any text other than "true" (case ignored)
		// counts as disallowed.
		if (TextUtils.isEmpty(mPodcastURL) ||
			!Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEpisodeDownloadsAllowed()) ||
			(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP))
		{
			mDownload.setVisibility(TextUtils.isEmpty(mPodcastURL) ? View.GONE : View.INVISIBLE);

			mDurationBar.setVisibility(TextUtils.isEmpty(mPodcastURL) ? View.GONE : View.INVISIBLE);
		}
		else
		{
			// A finished download is checked before an active one, and -1 means no match. The
			// first match found chooses one of the three visual states.
			if (PodcastDownloader.isDownloaded(
				mPodcastURL,
				"com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != -1)
			{
				setAlreadyDownloaded();
			}
			else
			{
				long downloadID = PodcastDownloader.isDownloading(
					mPodcastURL,
					"com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");

				if (downloadID != -1)
				{
					setCurrentlyDownloading();
				}
				else
				{
					setNotDownloaded();
				}
			}

			mDownload.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try { General.Log.v(); } catch (Exception ex) {}

					// A null tag means no download, so the click starts one. On success,
					// configureDownload runs again and should now find the download in progress,
					// which starts the progress polling.
					if (mDownload.getTag() == null)
					{
						mFragment.setPodcastShowSubscribed(true, false);

						if (PodcastDownloader.startDownload(
							mPodcastTitle, mPodcast, mPodcastURL))
						{
							downloadEvent(
								mPodcastTitle,
								General.getText(mPodcast, "show_url"),
								mPodcastURL,
								getResources().getString(R.string.mobileEventsPodcastEpisodeDownload));

							configureDownload();
						}
						else
						{
							downloadEvent(
								mPodcastTitle,
								General.getText(mPodcast, "show_url"),
								mPodcastURL, getResources()
								.getString(R.string.mobileEventsPodcastEpisodeDownloadError));

							((MainActivity) context).onGeneralErrorDialog(
									getResources().getString(R.string.general_oops_title),
									getResources().getString(R.string.general_oops_message));
						}
					}
					else if (PodcastDownloader.isDownloaded(
						mPodcastURL,
						"com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != -1)
					{
						((MainActivity) context).onGeneralDialog(
							false, null,
							getResources().getString(R.string.general_warning_delete_downloaded_podcast),
							String.format(
								getResources().getString(R.string.general_warning_delete_downloaded_podcast_message),
								mPodcastTitle),
							null,
							getResources().getString(R.string.action_delete),
							true,
							true,
							new OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									try { General.Log.v(); } catch (Exception ex) {}

									if (removeDownload())
									{
										downloadEvent(
											mPodcastTitle,
											General.getText(mPodcast, "show_url"),
											mPodcastURL,
											getResources().getString(R.string.mobileEventsPodcastEpisodeDownloadDelete));
									}
								}
							},
							getResources().getString(R.string.action_cancel),
							new OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									try { General.Log.v(); } catch (Exception ex) {}
								}
							});
					}
					else if (removeDownload())
					{
						downloadEvent(
							mPodcastTitle,
							General.getText(mPodcast, "show_url"),
							mPodcastURL,
							getResources().getString(R.string.mobileEventsPodcastEpisodeDownloadCancel));
					}
				}
			});

			// Taps on the progress bar are handled exactly like taps on the download button.
			mDurationBar.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDownload.performClick();
				}
			});
		}
	}

	/**
	 * Leaves the bar at 0 of 0, so it shows no progress. With no caller color, the text returns to
	 * the default dark gray.
	 */
	private void setNotDownloaded()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		mDownload.setText(getResources().getString(R.string.icon_download));
		mDownload.setTag(null);
		mDurationBar.setMax(0);
		mDurationBar.setProgress(0);

		mTitle.setTypeface(LocalModel.getTypeface());
		mSubtitle.setTypeface(LocalModel.getTypeface());

		if (mTextColor == null)
		{
			setTextColor(null);
		}
	}

	/**
	 * Cancels any earlier timer before creating a new one, so at most one polling chain runs for
	 * this cell. The first poll runs at once.
	 */
	private void setCurrentlyDownloading()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		mDownload.setText(getResources().getString(R.string.icon_close_2));
		mDownload.setTag(2);

		if (mDownloadProgressTimer != null)
		{
			mDownloadProgressTimer.cancel();
		}

		mDownloadProgressTimer = new Timer();

		mDownloadProgressTimer.schedule(new DownloadProgressTask(), 0);

		mTitle.setTypeface(LocalModel.getTypeface());
		mSubtitle.setTypeface(LocalModel.getTypeface());

		if (mTextColor == null)
		{
			setTextColor(null);
		}
	}

	/**
	 * Shows a full bar (100 of 100) and a bold title. The subtitle turns bold only in the show
	 * layout. With no caller color, black text marks a downloaded episode.
	 */
	private void setAlreadyDownloaded()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		mDownload.setText(getResources().getString(R.string.icon_delete));
		mDownload.setTag(8);
		mDurationBar.setMax(100);
		mDurationBar.setProgress(100);

		mTitle.setTypeface(LocalModel.getTypefaceBold());
		mSubtitle.setTypeface(mDownloadsView ? LocalModel.getTypeface() : LocalModel.getTypefaceBold());

		if (mTextColor == null)
		{
			setTextColor(getResources().getString(R.color.color_black));
		}
	}

	/**
	 * On success, the control is reconfigured from the downloader's new state, so it normally
	 * returns to not-downloaded. On failure, an error event is posted and the oops dialog is
	 * shown. The result tells the click handlers whether to post their own event.
	 */
	private boolean removeDownload()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		boolean succeeded = false;

		if (PodcastDownloader.removeDownload(
			mPodcastURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"))
		{
			succeeded = true;

			configureDownload();
		}
		else
		{
			downloadEvent(
				mPodcastTitle,
				General.getText(mPodcast, "show_url"),
				mPodcastURL,
				getResources().getString(R.string.mobileEventsPodcastEpisodeDownloadError));

			((MainActivity) context).onGeneralErrorDialog(
					getResources().getString(R.string.general_oops_title),
					getResources().getString(R.string.general_oops_message));
		}

		return succeeded;
	}
	
	/**
	 * Runs on the Timer's thread. While the downloader still reports this URL as downloading, each
	 * run copies the total and completed amounts from getDownloadProgress indexes 0 and 1 into the
	 * bar. It then schedules the next run 250 ms later on the same timer.
	 */
	private class DownloadProgressTask extends TimerTask
	{
		@Override
		public void run()
		{
			try { General.Log.v(); } catch (Exception ex) {}

			try
			{
				long downloadID = PodcastDownloader.isDownloading(
					mPodcastURL,
					"com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");

				if (downloadID != -1)
				{
					Integer[] downloadProgress = PodcastDownloader.getDownloadProgress(downloadID);

					mDurationBar.setMax(downloadProgress[0]);

					mDurationBar.setProgress(downloadProgress[1]);

					// If the timer was cancelled in the meantime, for example by a rebind,
					// Timer.schedule throws IllegalStateException. The catch below swallows it, so
					// the chain simply stops.
					mDownloadProgressTimer.schedule(new DownloadProgressTask(), 250);
				}
				else
				{
					// When the download is no longer active, polling ends. The button and bar are
					// not changed here, so they keep their last state until the cell is bound
					// again.
					mDownloadProgressTimer.cancel();
				}
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Posts an analytics event with the body {title, show_url, url} to the host resolved for the
	 * given event resource. Every exception is swallowed, so a failed post never reaches the click
	 * handlers.
	 */
	public static void downloadEvent(
		String title, String showURL, String url, String eventResource)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		try
		{
			JSONObject json = new JSONObject();
	
			json.put("title", title);
	
			json.put("show_url", showURL);
	
			json.put("url", url);
	
			(new EventModelAdapter(null)).post(
				LibraryActivity.resolveMAMSAppEventsHost(eventResource), json.toString());
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Turns a duration of "ss", "mm:ss" or "HH:mm:ss" into a short label, or into "Nm left" or "Ns
	 * left" when a progress percentage is given. Any parse failure lands in the outer catch and
	 * returns what has been built so far. A bad percentage fails before any text is built, so the
	 * result is then an empty string.
	 */
	private String formatDuration(String podcastEpisodeDuration, String percentRemaining)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		String duration = new String();

		try
		{
			if (!TextUtils.isEmpty(podcastEpisodeDuration))
			{
				long minutesRemaining = 0;
				long secondsRemaining = 0;

				String format = "ss";

				// The number of colon-separated parts picks the pattern. For example, "5:07" gives
				// two parts and the pattern "mm:ss".
				String[] time = podcastEpisodeDuration.split(":");

				if (time.length > 1)
				{
					format = "mm:" + format;
				}
				if (time.length > 2)
				{
					format = "HH:" + format;
				}

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(simpleDateFormat.parse(podcastEpisodeDuration));

				if (!TextUtils.isEmpty(percentRemaining))
				{
					// The total length is rebuilt from the parts, because the Calendar below keeps
					// only the clock fields. For "1:05:30", this gives 30000 + 3600000 + 300000 =
					// 3930000 ms.
					long milliseconds = TimeUnit.SECONDS.toMillis(Long.valueOf(time[time.length - 1]));

					if (time.length > 2)
					{
						milliseconds += TimeUnit.HOURS.toMillis(Long.valueOf(time[0]));
					}

					if (time.length > 1)
					{
						milliseconds += TimeUnit.MINUTES.toMillis(Long.valueOf(time[time.length > 2 ? 1 : 0]));
					}

					// The percentage is treated as the share already played. With 40, the delta is
					// 39300 × 40 = 1572000 ms, which leaves 2358000 ms: 39 minutes, or 2358
					// seconds in total.
					int millisecondsDelta = ((int) (milliseconds / 100)) * Integer.valueOf(percentRemaining);

					minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(milliseconds - (long)millisecondsDelta);

					secondsRemaining = TimeUnit.MILLISECONDS.toSeconds(milliseconds - (long)millisecondsDelta);
				}

				// A zero hour is dropped. A minute is dropped only when it is zero and no hour is
				// present. Fields after the first are padded to two digits. So "1:05:30" becomes
				// "1:05:30", "5:07" stays "5:07", and "45" stays "45".
				String hour = String.valueOf(calendar.get(Calendar.HOUR));
				hour = hour.equals("0") ? "" : hour;
				duration += hour;

				String minute = String.valueOf(calendar.get(Calendar.MINUTE));
				minute = (minute.equals("0") && TextUtils.isEmpty(hour)) ? "" : minute;
				minute = (minute.length() == 1 && !TextUtils.isEmpty(hour)) ? String.format("0%s", minute) : minute;
				duration += (!TextUtils.isEmpty(hour)) ? String.format(":%s", minute) : minute;

				String second = String.valueOf(calendar.get(Calendar.SECOND));
				second = (second.length() == 1 && !TextUtils.isEmpty(minute)) ? String.format("0%s", second) : second;
				duration += (!TextUtils.isEmpty(minute)) ? String.format(":%s", second) : second;

				// force the duration to empty if it's value is zero or less...

				try
				{
					// Only a label without colons parses as a number here. "0" therefore becomes
					// empty, while "5:07" throws, is caught, and stays as it is.
					if (Integer.valueOf(duration) <= 0)
					{
						duration = new String();
					}
				}
				catch (Exception e) {}

				// replace the duration with the time remaining based on the progress...

				if (!TextUtils.isEmpty(duration) && !TextUtils.isEmpty(percentRemaining))
				{
					// The seconds branch is reached only when less than a minute is left, so
					// secondsRemaining is then below 60. When nothing is left, both values are
					// zero and the full duration stays in place.
					if (minutesRemaining > 0)
					{
						duration = String.format("%sm left", minutesRemaining);
					}
					else if (secondsRemaining > 0)
					{
						duration = String.format("%ss left", secondsRemaining);
					}
				}
			}
		}
		catch (Exception ex)
		{
			try { General.Log.v(ex.toString()); } catch (Exception e) {}
		}

		return (duration);
	}

	/**
	 * Shows or hides the extras panel and flips the title's selection state. While the extras are
	 * shown, a limited description is allowed up to 10 lines. The method returns true when the
	 * extras are now visible.
	 */
	public boolean toggleExtras()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		boolean showingExtras = false;

		if (mExtras.getVisibility() == View.VISIBLE)
		{
			mExtras.setVisibility(View.GONE);

			mTitle.setSelected(false);

			if (mDescriptionMaxLines != Integer.MAX_VALUE)
			{
				mDescription.setMaxLines(mDescriptionMaxLines);
			}
		}
		else
		{
			mExtras.setVisibility(View.VISIBLE);

			mTitle.setSelected(true);

			if (mDescriptionMaxLines != Integer.MAX_VALUE)
			{
				mDescription.setMaxLines(10);
			}

			showingExtras = true;
		}

		return (showingExtras);
	}

	/**
	 * An explicit color string wins over the alternating gray and white. A string that
	 * Color.parseColor cannot read throws out of setLayout.
	 */
	private void setBackgroundColor()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		if (mBackgroundColor != null)
		{
			mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor)));
		}
		else if (mEvenPosition)
		{
			mContent.setBackgroundResource(R.color.color_very_light_gray);
		}
		else
		{
			mContent.setBackgroundResource(R.color.color_white);
		}
	}

	/**
	 * A null argument falls back to the dark gray resource. The category view is colored only in
	 * the downloads layout, because it does not exist in the other one.
	 */
	private void setTextColor(String overrideTextColor)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		if (overrideTextColor == null)
		{
			overrideTextColor = getResources().getString(R.color.color_dark_gray);
		}

		if (mDownloadsView)
		{
			mCategory.setTextColor(Color.parseColor(overrideTextColor));
		}

		mTitle.setTextColor(Color.parseColor(overrideTextColor));

		mSubtitle.setTextColor(Color.parseColor(overrideTextColor));

		mDescription.setTextColor(Color.parseColor(overrideTextColor));

		mPlay.setTextColor(Color.parseColor(overrideTextColor));

		mDownload.setTextColor(Color.parseColor(overrideTextColor));

		mDuration.setTextColor(Color.parseColor(overrideTextColor));
	}

	public int getPosition()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		return (mPosition);
	}

	public JSONObject getEpisode()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		return (mPodcast);
	}

	/**
	 * Builds an identifier from the String.hashCode of title, subtitle and URL joined together. It
	 * returns null whenever any of the three is null.
	 */
	public String getID()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		String hashString = null;

		if (mPodcastTitle != null && mPodcastSubtitle != null && mPodcastURL != null)
		{
			hashString = String.valueOf(
				String.format("%s%s%s", mPodcastTitle, mPodcastSubtitle, mPodcastURL).hashCode());
		}

		return (hashString);
	}

	/**
	 * Puts a gray background behind the thumbnail and always lets the image manager show the
	 * image.
	 */
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap image)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		imageView.setBackgroundResource(R.color.color_gray);

		return (true);
	}

	@Override
	public void onImageCached(Uri url, Bitmap image) {}
}
