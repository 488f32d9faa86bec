package com.miravo.clip.library.fragment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.clip.library.view.FeedStreamListGridViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment
        implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {

    private View mFeedFragmentView = null;

    private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter = null;
    private FeedListGridViewAdapter mFeedListGridViewAdapter = null;
    private FeedListViewAdapter mFeedListViewAdapter = null;

    private ListView mFeaturedListView = null;
    private ListView mPlaylistListView = null;

    private TextView mNowPlayingFavorite = null;
    private ImageView mNowPlayingFreeBanner = null;
    private ImageView mNowPlayingPromotion = null;
    private TextView mNowPlayingStreaming = null;
    private TextView mNowPlayingSubtitle = null;
    private ImageView mNowPlayingThumbnail = null;

    private boolean mThemeInitialized = false;
    private Switch mSwitchStream = null;
    private ArrayList<String> mNowPlayingEntourageStuntClipIDs = null;
    private String mStationCode = null;
    private Handler mAutomaticPlayBarHandler = null;
    private boolean mAudioBarAutomaticallyHidden = false;

    private void startPIN(final BaseCell feedStreamCell, final String uniqueID, final String clipId, final String playlistID, final String audioType, final int position) {

        // If the live stream is playing, it is stopped and the audio bar is hidden before a clip
        // starts.
        if (isFragmentStreaming()) {

            getMainActivity().hideAudioPlayerBarFragment();

            getMainActivity().onStreamingButtonPressed(true);
        }

        if (getMainActivity().isNetworkConnected()) {

            BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);

            // Start audio playback after a short delay once the busy view is shown.
            new Handler().postDelayed (new Runnable() {

                @Override
                public void run() {

                    // prepareToStartPIN decides whether playback goes ahead. When it returns
                    // false, the busy view shown above is dismissed here, because nothing else
                    // would hide it.
                    if (getMainActivity().prepareToStartPIN(FeedFragment.this, feedStreamCell, uniqueID, clipId, playlistID, audioType)) {

                        if (feedStreamCell != null) {

                            feedStreamCell.showAudioProgress(true);

                            feedStreamCell.flipAudio(true, true);
                        }

                        if (isGridViewEnabled()) {

                            // Adapter rows are offset by one from the passed position, so the item
                            // is read at position - 1. For position 3 the JSON comes from adapter
                            // index 2, and position 0 would be out of range here.
                            FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(position - 1);

                            LibraryFragment.clipStream(getMainActivity().getResources(),
                                                       getMainActivity(),
                                                       feedStreamJSONObject.toString(),
                                                       General.getText(feedStreamJSONObject, "clip-id"),
                                                       LocalModel.getFeedStationCode(),
                                                       "General Feed".toUpperCase(),
                                                       String.valueOf(position));

                        } else {

                            FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject)mFeedListViewAdapter.getItem(position - 1);

                            LibraryFragment.clipStream(getMainActivity().getResources(),
                                                       getMainActivity(),
                                                       feedStreamJSONObject.toString(),
                                                       General.getText(feedStreamJSONObject, "clip-id"),
                                                       LocalModel.getFeedStationCode(),
                                                       "General Feed".toUpperCase(),
                                                       String.valueOf(position));
                        }

                    } else {

                        BusyView.Hide();
                    }
                }

            }, 500);
        }
    }

    // Returns true when audio is started, otherwise the result of stopping the PIN.
    public boolean PINClicked(final BaseCell feedStreamCell, final String uniqueID, final String clipId, final String playlistID, final String audioType, final int position, final boolean startAudio) {

        // Passes null for title and subtitle.
        return PINClicked(feedStreamCell, null, null, uniqueID, clipId, playlistID, audioType, position, startAudio);
    }

    public boolean PINClicked(final BaseCell feedStreamCell, final String title, final String subtitle, final String uniqueID, final String clipId, final String playlistID, final String audioType, final int position, final boolean startAudio) {

        boolean result;

        if (startAudio) {

            startPIN(feedStreamCell, uniqueID, clipId, playlistID, audioType, position);

            result = true;

        } else {

            result = getMainActivity().prepareToStopPIN();
        }

        return result;
    }

    @Override
    public void autoPlayPreviousFeedPIN(String lastUniqueID) {
        // Holds the one-based position of the last song before lastUniqueID. It is passed on to
        // startPIN, which reads the adapter at this value minus one.
        int nextClipPosition = 0;

        String previousSongTitle = null;
        String previousSongSubtitle = null;

        String previousSongUniqueID = null;
        String previousSongClipID = null;
        String previousSongPlaylistID = null;

        // Go through clips.
        int size = isGridViewEnabled() ? mFeedListGridViewAdapter.getCount(true) : mFeedListViewAdapter.getCount();
        FeedStreamJSONObject feedStreamJSONObject;
        // The scan keeps overwriting the "previous song" fields, so when it stops they describe
        // the last plain song that comes before lastUniqueID. If lastUniqueID is never found, they
        // end up describing the last song in the feed.
        for (int i = 0; i < size; i++) {

            if (isGridViewEnabled()) {
                if (!(mFeedListGridViewAdapter.getItem(i) instanceof FeedStreamJSONObject)) {
                    continue;
                }

                feedStreamJSONObject = (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(i);
            } else {
                feedStreamJSONObject = (FeedStreamJSONObject)mFeedListViewAdapter.getItem(i);
            }
            if (feedStreamJSONObject == null) {
                continue;
            }

            boolean nowPlaying = Boolean.valueOf(General.getText(feedStreamJSONObject, "now_playing", "false"));
            boolean featured = Boolean.valueOf(General.getText(feedStreamJSONObject, "featured", "false"));
            boolean nowPlayingSomewhere = Boolean.valueOf(General.getText(feedStreamJSONObject, "now-playing-somewhere", "false"));
            // Now playing, featured and playing-elsewhere entries are not ordinary feed songs and
            // are never chosen.
            if (nowPlaying || featured || nowPlayingSomewhere) {
                continue;
            }

            String clipTypeText = General.getText(feedStreamJSONObject, "clip-type-text", null);
            boolean song = (clipTypeText != null && clipTypeText.equals("song"));
            if (!song) {
                continue;
            }

            String clipId = General.getText(feedStreamJSONObject, "clip-id");
            String uniqueID = General.getText(feedStreamJSONObject, "inline-play-url");
            // The inline play URL acts as the unique ID, and the clip ID is used when the URL is
            // empty. Cells must compare on the same value for the matches below to succeed.
            if (TextUtils.isEmpty(uniqueID)) {
                uniqueID = clipId;
            }

            if (uniqueID != null && lastUniqueID != null && uniqueID.equals(lastUniqueID)) {
                break;
            }

            nextClipPosition = i + 1;

            previousSongTitle = General.getText(feedStreamJSONObject, "clip-title");
            previousSongSubtitle = General.getText(feedStreamJSONObject, "clip-subtitle");

            previousSongUniqueID = uniqueID;
            previousSongClipID = clipId;
            previousSongPlaylistID = General.getText(feedStreamJSONObject, "playlist_id");
        }

        // No earlier song was found. Artist feeds stop here, and other feeds fall back to the live
        // station stream, but only when it has a stream URL.
        if (previousSongUniqueID == null) {

            if (isArtistFeed()) {

                return;
            }

            JSONObject streamingChitJSON = resolveCurrentStreamingStationJSON();
            if (streamingChitJSON == null) {
                return;
            }

            String streamURL = General.getText(streamingChitJSON, "stream_url", null);
            if (streamURL == null || streamURL.isEmpty()) {

                return;
            }

            // Haptic feedback is turned off around the simulated click, so starting the stream
            // automatically does not vibrate the device.
            mNowPlayingStreaming.setHapticFeedbackEnabled(false);

            mNowPlayingStreaming.performClick();

            mNowPlayingStreaming.setHapticFeedbackEnabled(true);

            return;
        }

        if (isGridViewEnabled()) {

            // Only the visible children are searched, and each grid row holds two cells. The right
            // cell counts only while it is visible, because a hidden right cell can still hold an
            // old ID. A child of the wrong type throws, and the empty catch skips that row.
            for (int i = 0; i < mPlaylistListView.getChildCount(); i++) {

                try {
                    FeedStreamListGridViewCell feedStreamListGridViewCell = (FeedStreamListGridViewCell)mPlaylistListView.getChildAt(i);

                    FeedStreamGridViewCell leftStreamGridViewCell = (FeedStreamGridViewCell)feedStreamListGridViewCell.getChildAt(0);
                    if (previousSongUniqueID.equals(leftStreamGridViewCell.getUniqueID())) {

                        PINClicked(leftStreamGridViewCell, previousSongTitle, previousSongSubtitle, previousSongUniqueID, previousSongClipID, previousSongPlaylistID, "song", nextClipPosition, true);

                        return;
                    }

                    FeedStreamGridViewCell rightStreamGridViewCell = (FeedStreamGridViewCell)feedStreamListGridViewCell.getChildAt(1);
                    if (rightStreamGridViewCell.getVisibility() == View.VISIBLE && previousSongUniqueID.equals(rightStreamGridViewCell.getUniqueID())) {

                        PINClicked(rightStreamGridViewCell, previousSongTitle, previousSongSubtitle, previousSongUniqueID, previousSongClipID, previousSongPlaylistID, "song", nextClipPosition, true);

                        return;
                    }

                } catch (Exception e) {}
            }

        } else {
            for (int i = 0; i < mPlaylistListView.getChildCount(); i++) {

                try {
                    FeedStreamListViewCell feedStreamListViewCell = (FeedStreamListViewCell) mPlaylistListView.getChildAt(i);
                    if (previousSongUniqueID.equals(feedStreamListViewCell.getUniqueID())) {

                        PINClicked(feedStreamListViewCell, previousSongTitle, previousSongSubtitle, previousSongUniqueID, previousSongClipID, previousSongPlaylistID, "song", nextClipPosition, true);

                        return;
                    }
                } catch (Exception e) {}
            }
        }

        // When the song is not on screen, playback still starts, with a null cell, so no cell
        // progress animation is shown.
        PINClicked(null, previousSongTitle, previousSongSubtitle, previousSongUniqueID, previousSongClipID, previousSongPlaylistID, "song", nextClipPosition, true);
    }

    @Override
    public void setAudioProgress(String uniqueID, String elapsedText, final int duration, int progress, String durationText) {

        // Progress is drawn only in the plain list view, and grid view cells are not updated.
        if (isGridViewEnabled()) {
            return;
        }

        try {
            // A count of one or less means only the Now Playing row exists, so there is no feed
            // cell to update.
            if (mFeedListViewAdapter.getCount() <= 1) {
                return;
            }

            // Start after the Now Playing selection and end before the Featured children.
            int start = 1;
            // Child 0 is skipped on the assumption that it is the Now Playing row. If child 1 is
            // scrolled partly above the top of the list, scanning starts at child 2 instead.
            if (mPlaylistListView.getChildAt(start).getTop() < 0) {

                start++;
            }
            int end = mPlaylistListView.getChildCount() - 1;
            // When the last child overflows the bottom edge, the trailing featured placeholder
            // rows are dropped from the scan. With 3 featured items and 12 children, end goes from
            // 11 to 11 - 3 - 1 = 7.
            if (mPlaylistListView.getChildAt(end).getBottom() + 1 > mPlaylistListView.getHeight()) {

                end = end - getFeedFeaturedCount() - 1;
            }

            for (int i=start; i<=end; i++) {
                try {
                    BaseCell feedStreamCell = (BaseCell) mPlaylistListView.getChildAt(i);

                    // Two cell types can carry a unique ID. Any other child type fails the cast,
                    // and the inner catch logs it and moves on to the next child.
                    String listItemUniqueID = (feedStreamCell instanceof FeedStreamAudioListViewCell) ? ((FeedStreamAudioListViewCell)feedStreamCell).getUniqueID() : ((FeedStreamListViewCell)feedStreamCell).getUniqueID();

                    if (uniqueID.equals(listItemUniqueID)) {

                        feedStreamCell.setAudioProgress(elapsedText, duration, progress, durationText);

                        break;
                    }
                } catch (Exception e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception e1) {}
                }
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e1) {}
        }
    }

    private void automaticallyRedisplayPlayerBar() {

        mAutomaticPlayBarHandler = new Handler();
        mAutomaticPlayBarHandler.postDelayed (new Runnable() {

            @Override
            public void run() {

                // The null check makes the delayed task do nothing once cancelRedisplayPlayerBar
                // has cleared the handler. Restoring also needs the bar to have been hidden
                // automatically, not by the user.
                if (mAutomaticPlayBarHandler != null && mAudioBarAutomaticallyHidden) {

                    restoreAudioPlayerBar();

                    mAudioBarAutomaticallyHidden = false;
                }

            }

        }, 2500);
    }

    private void cancelRedisplayPlayerBar() {

        if (mAutomaticPlayBarHandler != null) {

            // Only what-code 0 messages are removed, and a posted Runnable is not removed by this
            // call. Clearing the field is what actually stops the pending task.
            mAutomaticPlayBarHandler.removeMessages(0);
            mAutomaticPlayBarHandler = null;
        }
    }

    private void initializeNowPlayingView () {

        JSONObject jsonObject = null;

        // With several streams, the switch picks primary or secondary. Otherwise a personality
        // feed tries its own station code first, then the current station is used.
        if (resolveFeedHasMultipleStreams()) {
            if (mSwitchStream != null && mSwitchStream.isChecked()) {

                jsonObject = resolveSecondaryStreamingStationJSON();

            } else {

                jsonObject = resolvePrimaryStreamingStationJSON();
            }

        } else {
            if (isPersonalityFeed()) {

                jsonObject = resolveCurrentStationJSON(mStationCode);
            }

            if (jsonObject == null) {

                jsonObject = resolveCurrentStationJSON();
            }
        }

        // Basic views show the big logo and other views show the tile image. With no URL, a plain
        // color fills the thumbnail: black for artist feeds, white otherwise.
        String url = isBasicViewEnabled() || isBasicFeaturedViewEnabled() ? General.getText(jsonObject, "big_logo_url") : General.getText(jsonObject, "tile_url");
        if (!TextUtils.isEmpty(url)) {

            LocalModel.getPrivateImageManager().download(url, -1, -1, mNowPlayingThumbnail, null, null);

        } else {

            mNowPlayingThumbnail.setImageResource((isArtistFeed() ? R.color.color_black : R.color.color_white));
        }
        mNowPlayingThumbnail.clearAnimation();

        if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
            // In grid view the favorite control is GONE so it takes no space. In the list view it
            // is INVISIBLE so the layout keeps its slot.
            mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            mNowPlayingFavorite.clearAnimation();

            mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
            mNowPlayingFreeBanner.clearAnimation();

            mNowPlayingPromotion.setVisibility(View.INVISIBLE);
            mNowPlayingPromotion.clearAnimation();

            mNowPlayingSubtitle.setText("");
            mNowPlayingSubtitle.setVisibility(View.GONE);
        }
    }

    private void refreshView(String clips, boolean addFeatured) {
        // The themed controls may not have been initialized yet.
        if (!mThemeInitialized) {

            initializeThemedControls();
        }

        if (isGridViewEnabled()) {
            mFeedFragmentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);

            if (addFeatured) {
                initializeFeedFeaturedPagingView();
            }

            mFeedListGridViewAdapter.clear();
        } else if (isBasicFeaturedViewEnabled()) {

            if (addFeatured) {
                initializeFeedFeaturedPagingView();
            }

        } else if (!isBasicViewEnabled()) {

            if (addFeatured) {
                mFeedFeaturedViewAdapter.clear();
            }

            mFeedListViewAdapter.clear();
        }

        if (!isBasicFeaturedViewEnabled()) {

            // The list is reused across refreshes, created on first use and emptied before new IDs
            // are collected.
            mNowPlayingEntourageStuntClipIDs = (mNowPlayingEntourageStuntClipIDs == null) ? new ArrayList<String>() : mNowPlayingEntourageStuntClipIDs;
            mNowPlayingEntourageStuntClipIDs.clear();
        }

        int featuredCount = 0;

        if (clips != null) {
            try {
                JSONObject chitsJSONObject = new JSONObject(clips);
                JSONArray chitsJSONArray = chitsJSONObject.getJSONArray("chits");

                JSONObject primaryJSONObject = null;
                JSONObject fallbackJSONObject = null;
                JSONObject entourageStuntJSONObject = null;

                JSONObject jsonObject;
                for (int i=0; i<chitsJSONArray.length(); i++) {
                    jsonObject = chitsJSONArray.getJSONObject(i);
                    if (jsonObject == null) {
                        continue;
                    }

                    boolean nowPlaying = Boolean.valueOf(General.getText(jsonObject, "now_playing", "false"));
                    boolean nowPlayingDefault = Boolean.valueOf(General.getText(jsonObject, "default_now_playing", "false"));
                    boolean featured = Boolean.valueOf(General.getText(jsonObject, "featured", "false"));

                    if (nowPlaying && !isBasicFeaturedViewEnabled()) {
                        // Among now-playing chits, the last song wins. For the non-song chits, the
                        // first one is kept and every one's clip ID is recorded.
                        if (isSongType(jsonObject)) {

                            primaryJSONObject = jsonObject;

                        } else  {

                            if (entourageStuntJSONObject == null) {

                                entourageStuntJSONObject = jsonObject;
                            }

                            mNowPlayingEntourageStuntClipIDs.add(General.getText(jsonObject, "clip-id", null));
                        }

                    } else if (nowPlayingDefault && !isBasicFeaturedViewEnabled()) {

                        fallbackJSONObject = jsonObject;

                    } else if (featured) {

                        if (addFeatured) {

                            appendFeaturedView(jsonObject);
                        }

                        featuredCount++;
                    } else {
                        if (!isBasicFeaturedViewEnabled()) {

                            appendFeedView(jsonObject);
                        }
                    }
                }

                if (!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
                    // One empty placeholder row is appended per featured item, in the list view
                    // only. The featured list is drawn over these rows, and setAudioProgress skips
                    // them.
                    for (int i=0; i<featuredCount; i++) {
                        appendFeedView(new JSONObject());
                    }
                }

                // Precedence for the Now Playing view is song, then default, then the first
                // non-song chit, then null.
                if (!isBasicFeaturedViewEnabled()) {
                    if (primaryJSONObject != null) {
                        refreshNowPlayingView(primaryJSONObject);
                    } else if (fallbackJSONObject != null) {
                        refreshNowPlayingView(fallbackJSONObject);
                    } else if (entourageStuntJSONObject != null) {
                        // The chit that is displayed is removed from the ID list. It is index 0
                        // because it was the first one added.
                        mNowPlayingEntourageStuntClipIDs.remove(0);

                        refreshNowPlayingView(entourageStuntJSONObject);
                    } else {
                        refreshNowPlayingView(null);
                    }
                }
            } catch (JSONException e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception e1) {}
            }
        }

        // Adapters are not notified while the busy view is showing.
        if (!isBasicFeaturedViewEnabled() && !BusyView.isShowing()) {
            if (isGridViewEnabled()) {

                mFeedListGridViewAdapter.notifyDataSetChanged();
            } else {

                if (addFeatured) {

                    mFeedFeaturedViewAdapter.notifyDataSetChanged();
                }

                mFeedListViewAdapter.notifyDataSetChanged();
            }
        }

        if (featuredCount > 0) {
            if (isGridViewEnabled()) {
                refreshFeedFeaturedPagingView();
            } else if (isBasicFeaturedViewEnabled()) {

                audioPlayerBarVisibilityChanged();

                refreshFeedFeaturedPagingView();
            } else {
                if (!isBasicViewEnabled()) {

                    // The per-item featured height and the extra offset depend on the screen
                    // height in pixel bands, with the top band also split by density. For example,
                    // a height of 1280 with 2 featured items gives 130 * 2 + 21 = 281 added to the
                    // featured list's translation.
                    float height = 0;
                    if (LocalModel.getHeight() <= 888) {
                        height = 100;
                    } else if (LocalModel.getHeight() <= 1280) {
                        height = 130;
                    } else if (LocalModel.getHeight() < 2392) {
                        height = 184;
                    } else {
                        if (LocalModel.getDensity() < 4) {
                            height = 235;
                        } else {
                            height = 245;
                        }
                    }

                    float modifier = 0;
                    if (LocalModel.getHeight() <= 888) {
                        modifier = 13;
                    } else if (LocalModel.getHeight() <= 1280) {
                        modifier = 21;
                    } else if (LocalModel.getHeight() < 2392) {
                        modifier = 53;
                    } else {
                        if (LocalModel.getDensity() < 4) {
                            modifier = 25;
                        } else {
                            modifier = 72;
                        }
                    }

                    mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() +
                            (height * featuredCount) + modifier);
                }
            }
        } else if (!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
            // With no featured items, the list still moves down by a small offset that depends on
            // screen height: 16, 20, 30 or 36.
            float height = LocalModel.getHeight() <= 888 ? 16 : LocalModel.getHeight() <= 1280 ? 20 : LocalModel.getHeight() < 2392 ? 30 : 36;

            mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() + height);
        }
    }
}
