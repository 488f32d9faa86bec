/*
 * A list row for one feed stream entry. The constructor inflates the layout and caches its child
 * views. setLayout binds one JSON entry: background and text colors, thumbnails, labels, the song
 * play control and tap handlers. flipAudio, showAudioProgress and setAudioProgress then update the
 * playback face as audio state changes. The bound row's ids and position live in fields that the
 * click listeners read at tap time, so a recycled cell reports whatever row it holds now. Taps go
 * to the owning FeedFragment's PINClicked together with this cell.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.tekle.oss.android.animation.AnimationFactory;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A row view driven by BaseCell's playback callbacks. Its ViewFlipper is treated as two faces:
 * child 0 for not playing and child 1 for playing.
 */
public class FeedStreamListViewCell extends BaseCell
{
    private RelativeLayout  mContent;
    private ImageView mFade;
    private ImageView mFreeBanner;
    private ViewFlipper mSongViewFlipper;
    private ImageView mThumbnail;
    private ImageView mSongMask;
    private ImageView mSongEllipse;
    private ImageView mPlayBackground;
    private TextView mPlay;
    private TextView mStop;
    private ProgressBar mDurationBar;
    private ProgressBar mSongProgressBar;
    private ProgressBar mProgressBar;
    private TextView mNowPlaying;
    private TextView mAlbum;
    private TextView mArtist;
    private ImageView mSoundWaves;
    private ImageView mStationThumbnail;
    private TextView mClipLogo;
    /**
     * Row index from the latest setLayout call, passed to the fragment on taps and used for the
     * track-access check.
     */
    private int mPosition;
    private String mAudioTypeText = null;
    /**
     * Id used to identify the row's audio on taps: the inline play URL when present, otherwise the
     * clip id.
     */
    private String mUniqueID = null;
    private String mClipID = null;
    private String mPlaylistID = null;
    private FeedFragment mFragment = null;
    /**
     * Holds this cell so the anonymous listeners below can pass the cell itself, since a bare this
     * inside them would be the listener.
     */
    private FeedStreamListViewCell mFeedStreamCell;
    private FeedListViewAdapter mFeedViewAdapter = null;
    private Context mContext = null;

    public FeedStreamListViewCell(Context context, FeedListViewAdapter feedViewAdapter, FeedFragment fragment)
    {
        super(context);
        mContext = context;
        mFeedViewAdapter = feedViewAdapter;
        mFragment = fragment;
        mFeedStreamCell = this;
        // Must run after mContext is assigned, because configureView inflates through it.
        configureView();
    }

    private void configureView()
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflating with this as parent attaches the layout's views to the cell, which is what
        // lets the findViewById calls below find them.
        inflater.inflate(R.layout.feed_cell_list_stream, this);
        mContent = (RelativeLayout)findViewById(R.id.content);
        mFade = (ImageView)findViewById(R.id.fade);
        mSongViewFlipper = (ViewFlipper)findViewById(R.id.song_view_flipper);
        mThumbnail = (ImageView)findViewById(R.id.thumbnail);
        mSongMask = (ImageView)findViewById(R.id.song_mask);
        mSongEllipse = (ImageView)findViewById(R.id.song_ellipse);
        mFreeBanner = (ImageView)findViewById(R.id.free_banner);
        mPlayBackground = (ImageView)findViewById(R.id.play_background);
        mPlay = (TextView) findViewById(R.id.play);
        mPlay.setTypeface(LocalModel.getClipAppTypeface());
        // The color resource is read as its string form and parsed back to an int color; the play
        // and stop icons are glyphs drawn in the app typeface.
        mPlay.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_dark_gray)));
        mPlay.setText(mContext.getResources().getString(R.string.icon_play_small));
        mPlay.setTextSize(25);
        mStop = (TextView)findViewById(R.id.stop);
        mStop.setTypeface(LocalModel.getClipAppTypeface());
        mStop.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_dark_gray)));
        mStop.setText(mContext.getResources().getString(R.string.icon_stop_small));
        mStop.setTextSize(35);
        mDurationBar = (ProgressBar)findViewById(R.id.duration_progress_bar);
        mSongProgressBar = (ProgressBar)findViewById(R.id.song_progress_bar);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mNowPlaying = (TextView)findViewById(R.id.streamPlayingNow);
        mNowPlaying.setTypeface(LocalModel.getTypeface());
        mAlbum = (TextView)findViewById(R.id.streamTitle);
        mAlbum.setTypeface(LocalModel.getTypeface());
        mArtist = (TextView)findViewById(R.id.streamDescription);
        mArtist.setTypeface(LocalModel.getTypeface());
        mSoundWaves = (ImageView)findViewById(R.id.sound_waves);
        mStationThumbnail = (ImageView)findViewById(R.id.station_thumbnail);
        mClipLogo = (TextView)findViewById(R.id.clip_logo);
        mClipLogo.setTypeface(LocalModel.getClipAppTypeface());
        mClipLogo.setText(getResources().getString(R.string.icon_cliplogo));
    }

    public void setLayout(FeedStreamJSONObject feedStream, int position, boolean playing)
    {
        mPosition = position;
        // Cells are recycled between rows, so the loading spinner from an earlier binding is
        // hidden first.
        showProgress(false);
        // Boolean.valueOf is true only for the text "true" (any case); a missing key falls back to
        // "false".
        Boolean nowPlaying = Boolean.valueOf(General.getText(feedStream, "now-playing-somewhere", "false"));
        mNowPlaying.setVisibility(nowPlaying ? View.VISIBLE : View.GONE);
        // Background Color
        String colorHex = General.getText(feedStream, "clip-background-color", null);
        // An empty custom background falls back to a selector drawable, using the artist variant
        // only in artist feeds when the row is not now-playing.
        if (colorHex == null || colorHex.trim().length() == 0) {
            if(nowPlaying) {
                mContent.setBackgroundResource(R.drawable.list_selector);
            } else if (mFragment.isArtistFeed()) {
                mContent.setBackgroundResource(R.drawable.list_selector_artist);
            } else {
                mContent.setBackgroundResource(R.drawable.list_selector);
            }
        } else {
            // A bare hex value gets a leading '#', e.g. "FF8800" becomes "#FF8800"; a value that
            // already has a '#' anywhere is left unchanged.
            if (!colorHex.contains("#")) {
                colorHex = String.format("#%s", colorHex);
            }
            // An unparseable color is ignored, so no background is set by this branch.
            try {
                mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorHex)));
            } catch (Exception ignored) {}
        }
        // The fade overlay shows only for non-song entries in a non-artist feed with no custom
        // background color.
        showFade(!LibraryFragment.isSongType(feedStream) && !mFragment.isArtistFeed() && (colorHex == null || colorHex.trim().length() == 0));
        String audioStartTime = "";
        try {
            // Turns the UTC start timestamp into a short clock label; any failure leaves
            // audioStartTime as "", which drops the time from the subtitle below.
            audioStartTime = FeedStreamListViewCell.convertStartTime(General.getText(feedStream, "audio_start_time", null));
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {}
        }
        // Thumbnail is requested at 320 by 320.
        LocalModel.getSharedImageManager().download(General.getText(feedStream, "thumbnail-image"), 320, 320, mThumbnail, null, null);
        Boolean freeMusicType = Boolean.valueOf(General.getText(feedStream, "free-music-type",String.valueOf(false)));
        showFreeBanner(freeMusicType);
        mAudioTypeText = General.getText(feedStream, "clip-type-text", null);
        boolean mediaClip = false;
        // Only a clip-type-text of exactly "song" makes the row a media clip with the song mask,
        // play control and tap handlers.
        if (mAudioTypeText != null && mAudioTypeText.equals("song")) {
            mediaClip = true;
        }
        // Gets the background color, with its '#' added, so a custom background also tints the
        // song mask.
        showAudioMask(mediaClip, nowPlaying, colorHex);
        // Snaps the flipper, without animation, to the face matching the current playing state.
        flipAudio(playing, false);
        // Reset on every bind so a recycled cell does not stay tappable; it is enabled again below
        // only when the play control is shown.
        mThumbnail.setClickable(false);
        boolean bShowSongPlay = showSongPlay(mediaClip, nowPlaying);
        // Content Click Events
        if (mediaClip) {
            if (bShowSongPlay) {
                mThumbnail.setClickable(true);
                mThumbnail.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        if (mFragment.isPINStarted()) {
                            // With PIN started, the fragment is called twice: at once with false,
                            // then 500 ms later with true.
                            mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
                            // Start again after a short delay, with the tapped row's values, as the
                            // cell may be rebound to another row by then.
                            final String uniqueID = mUniqueID, clipID = mClipID, playlistID = mPlaylistID, audioTypeText = mAudioTypeText;
                            final int position = mPosition;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    mFragment.PINClicked(mFeedStreamCell, uniqueID, clipID, playlistID, audioTypeText, position, true);
                                }
                            }, 500);
                        } else {
                            // When PIN is not started, a single call with true is made.
                            mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
                        }
                    }
                });
            }
            mDurationBar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Reads the fields at tap time, so it uses the ids of the row the cell is
                    // bound to when tapped.
                    mFragment.PINClicked(mFeedStreamCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
                }
            });
        }
        // Text
        colorHex = General.getText(feedStream, "clip-text-color", null);
        // An empty text color falls back to white in an artist feed and to dark gray otherwise,
        // including for now-playing rows.
        if (colorHex == null || colorHex.trim().length() == 0) {
            if(nowPlaying) {
                colorHex = getResources().getString(R.color.color_dark_gray);
            } else if (mFragment.isArtistFeed()) {
                colorHex = getResources().getString(R.color.color_white);
            } else {
                colorHex = getResources().getString(R.color.color_dark_gray);
            }
        } else {
            if (!colorHex.contains("#")) {
                colorHex = String.format("#%s", colorHex);
            }
        }
        // These ids are assigned after the listeners are installed; that is fine because the
        // listeners read the fields only when tapped.
        mClipID = General.getText(feedStream, "clip-id", null);
        mUniqueID = General.getText(feedStream, "inline-play-url", null);
        // An empty or missing inline play URL falls back to the clip id.
        if (TextUtils.isEmpty(mUniqueID)) {
            mUniqueID = mClipID;
        }
        boolean consumed = false;
        // consumed is fixed false here, so showConsumed takes its hide branch.
        showConsumed(consumed, colorHex);
        try
        {
            mAlbum.setTextColor(Color.parseColor(colorHex));
        }   catch (Exception ignored) {}
        mAlbum.setText(General.getText(feedStream, "clip-title"));
        mAlbum.setMaxLines(nowPlaying?1:2);
        // Selecting the view is what starts marquee scrolling when the layout uses marquee
        // ellipsizing.
        mAlbum.setSelected(true);
        String sAlbum =General.getText(feedStream, "clip-sponsored-by");
        String sSongName =General.getText(feedStream, "song-detail-album-name");
        // Empty parts drop their separators. For example, sponsor "S", subtitle "Sub", album "A"
        // and start "3:05p" give "S\r\nSub\r\nA | 3:05p"; with no sponsor or album this is "Sub |
        // 3:05p".
        String sContent = String.format("%s%s%s%s", sAlbum.isEmpty()?"":String.format("%s\r\n", sAlbum), General.getText(feedStream, "clip-subtitle"), sSongName.isEmpty()?"":String.format("\r\n%s", sSongName), audioStartTime.isEmpty()?"":String.format(" | %s", audioStartTime));
        try {
            mArtist.setTextColor(Color.parseColor(colorHex));
        } catch (Exception ignored) {}
        mArtist.setText(sContent);
        mArtist.setSelected(true);
        //Now Playing
        mStationThumbnail.setVisibility(nowPlaying?View.VISIBLE:View.INVISIBLE);
        if (nowPlaying) {
            LocalModel.getSharedImageManager().download(General.getText(feedStream, "playing-on-image-url"), -1, -1, mStationThumbnail, null, null);
        }
        // Like the ids above, this is read by the listeners when tapped.
        mPlaylistID = General.getText(feedStream, "playlist_id", null);
    }

    /**
     * Parses an ISO-style UTC timestamp and formats it as a compact 12-hour time. The output uses
     * the formatter's default (device) time zone. For example, a time part of 15:05:00Z on a UTC
     * device formats as "3:05PM" and becomes "3:05p". Null or malformed input makes parse throw,
     * which is caught, so "" is returned.
     */
    public static String convertStartTime(String startTime) {
        String stringDate = "";
        try {
            SimpleDateFormat inputTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            inputTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat formatter = new SimpleDateFormat("h:mma", Locale.US);
            stringDate = formatter.format(inputTime.parse(startTime));
            // Shortens the marker to one lowercase letter: AM becomes a, PM becomes p.
            stringDate = stringDate.replaceAll("AM", "a");
            stringDate = stringDate.replaceAll("PM", "p");
        } catch (Exception ignored) {}
        return stringDate;
    }

    public int getPosition()
    {
        return mPosition;
    }

    public String getUniqueID()
    {
        return mUniqueID;
    }

    public String getClipID()
    {
        return mClipID;
    }

    public String getPlaylistID() {return mPlaylistID;}
    public String getTitle()
    {
        // The title set by setLayout from clip-title.
        return (String)mAlbum.getText();
    }

    /**
     * INVISIBLE rather than GONE, so hiding the fade does not shift other views.
     */
    private void showFade(Boolean showFade) {
        if (showFade) {
            mFade.setVisibility(View.VISIBLE);
        }   else {
            mFade.setVisibility(View.INVISIBLE);
        }
    }

    private void showFreeBanner(Boolean showFreeBanner) {
        if (showFreeBanner) {
            mFreeBanner.setVisibility(View.VISIBLE);
        }   else {
            mFreeBanner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For song clips, a custom background color tints the plain mask through a MULTIPLY color
     * filter. Otherwise the artist mask is used in artist feeds unless the row is now-playing.
     * Non-song rows hide the mask and ellipse. The sound waves image is hidden on every bind.
     */
    private void showAudioMask(boolean mediaClip, boolean nowPlaying, String colorHex) {
        if (mediaClip) {
            if (colorHex != null && colorHex.trim().length() > 0) {
                mSongMask.setImageResource(R.drawable.song_mask);
                try {
                    mSongMask.getDrawable().setColorFilter(Color.parseColor(colorHex), PorterDuff.Mode.MULTIPLY);
                } catch (Exception ignored) {}
            }
            else if(nowPlaying) {
                mSongMask.setImageResource(R.drawable.song_mask);
            } else if (mFragment.isArtistFeed()) {
                mSongMask.setImageResource(R.drawable.song_mask_artist);
            } else {
                mSongMask.setImageResource(R.drawable.song_mask);
            }
            mSongMask.setVisibility(View.VISIBLE);
            mSongEllipse.setVisibility(View.VISIBLE);
        }   else {
            mSongMask.setVisibility(View.INVISIBLE);
            mSongEllipse.setVisibility(View.INVISIBLE);
        }
        mSoundWaves.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the play control and returns true only when all of these hold: the row is a song, it
     * is not now-playing, the fragment allows access to this position, and either nothing is
     * streaming or PIN is started. For example, a song row while the fragment streams without PIN
     * returns false, and setLayout then installs no thumbnail listener.
     */
    private boolean showSongPlay(boolean mediaClip, boolean nowPlaying) {
        boolean bShowSongPlay = false;
        if (mediaClip && !nowPlaying && mFragment.isTrackAccessEnabled(mPosition) && (!mFragment.isFragmentStreaming() || mFragment.isPINStarted())) {
            mPlayBackground.setVisibility(View.VISIBLE);
            mPlay.setVisibility(View.VISIBLE);
            bShowSongPlay = true;
        }   else {
            mPlayBackground.setVisibility(View.INVISIBLE);
            mPlay.setVisibility(View.INVISIBLE);
        }
        return bShowSongPlay;
    }

    /**
     * Shows or hides the logo glyph, coloring it first when shown; setLayout passes false, so
     * there it is hidden.
     */
    private void showConsumed(Boolean showConsumed, String colorHex)
    {
        if (showConsumed)
        {
            if (colorHex != null && colorHex.trim().length() != 0) {
                if(mFragment.isArtistFeed()) {
                    mClipLogo.setTextColor(Color.parseColor(getResources().getString(R.color.color_white)));
                } else {
                    mClipLogo.setTextColor(Color.parseColor(getResources().getString(R.color.color_black)));
                }
            }   else {
                try
                {
                    mClipLogo.setTextColor(Color.parseColor(colorHex));
                }   catch (Exception ignored) {}
            }
            mClipLogo.setVisibility(View.VISIBLE);
        } else {
            mClipLogo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves the flipper only on a real change: playing while on child 0 goes to child 1, and not
     * playing while on child 1 goes to child 0. Any other pairing leaves it alone. The animated
     * path is for live state changes; setLayout uses the snap path for binding.
     */
    @Override
    public void flipAudio(Boolean playing, Boolean animate)
    {
        int nChild = mSongViewFlipper.getDisplayedChild();
        if (playing)
        {
            if (nChild == 0)
            {
                // Stop stays hidden until setAudioProgress reports a positive playEnd.
                mStop.setVisibility(View.INVISIBLE);
                if (animate)
                {
                    // Resets the duration bar to 0 of 0 before flipping; with playEnd 0 the stop
                    // control stays hidden.
                    setAudioProgress("0:00", 0, 0, "0:00");
                    AnimationFactory.flipTransition(mSongViewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 350);
                } else {
                    if (mSongViewFlipper.getDisplayedChild() != 1) {
                        // Clearing the animations makes setDisplayedChild snap to the face instead
                        // of animating while a row is rebound.
                        mSongViewFlipper.setInAnimation(null);
                        mSongViewFlipper.setOutAnimation(null);
                        mSongViewFlipper.setDisplayedChild(1);
                    }
                }
            }
        } else {
            if (nChild == 1)
            {
                if (animate)
                {
                    setAudioProgress("0:00", 0, 0, "0:00");
                    AnimationFactory.flipTransition(mSongViewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT, 300);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // Refreshes the list shortly after the 300 ms stop flip begins, so
                            // rows rebind to the stopped state.
                            mFeedViewAdapter.notifyDataSetChanged();
                        }
                    }, 250);
                } else {
                    if (mSongViewFlipper.getDisplayedChild() != 0) {
                        mSongViewFlipper.setInAnimation(null);
                        mSongViewFlipper.setOutAnimation(null);
                        mSongViewFlipper.setDisplayedChild(0);
                    }
                }
            }
        }
    }

    @Override
    public void showAudioProgress(Boolean showProgress)
    {
        // Controls the song loading spinner, separate from the general spinner that showProgress
        // controls.
        if (showProgress)
        {
            mSongProgressBar.setVisibility(View.VISIBLE);
        } else {
            mSongProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void showProgress(Boolean showProgress)
    {
        if (showProgress)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setAudioProgress(String remaining, int playEnd, int playCurrent, String duration)
    {
        // A positive playEnd means the track length is known, so the song spinner hides and stop
        // appears. The bar fills playCurrent out of playEnd; for example, 50 of 200 fills a
        // quarter.
        if (playEnd > 0) {
            showAudioProgress(false);
            mStop.setVisibility(View.VISIBLE);
        }
        mDurationBar.setMax(playEnd);
        mDurationBar.setProgress(playCurrent);
    }

    /**
     * Gives callers holding the cell access to the fragment that owns it.
     */
    public FeedFragment getFeedFragment() {
        return mFragment;
    }
}
