package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.FeedFeaturedPagingView;
import com.miravo.clip.library.view.FeedStreamListCategorizedViewCell;
import com.miravo.clip.library.view.FeedStreamListEmbeddedRSSView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment
        implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {
    private    View                     mFeedFragmentView;
    private    FeedListViewAdapter      mFeedListViewAdapter;
    private    FeedListGridViewAdapter  mFeedListGridViewAdapter;
    private    FeedFeaturedViewAdapter  mFeedFeaturedViewAdapter;
    private    ImageView                mNowPlayingThumbnail;
    private    ListView                 mPlaylistListView;
    private    Map<String, FeedStreamListEmbeddedRSSView> mEmbeddedRSSViews;
    private    Map<String, FeedStreamListCategorizedViewCell>  mCategorizedViews;
    private    Map<String, View> mAdViews;
    private    boolean                  mAlreadyEnabled                      = false;
    private    String                   mStationCode                         = null;
    private    String                   mPlaylistCode                        = null;
    private    String                   mClipList                            = null;
    private    String                   mPrimaryStreamingStationCode         = null;
    private    String                   mSecondaryStreamingStationCode       = null;
    private    View                     mFeaturedSectionPagingView;

    //--------------------------------------------------------------------------------
    // external activation

    @SuppressLint("InflateParams")
    private void processExternalMoPubBannerClip(final JSONObject clipJSON, final int position) {
        final String              clipId;
        final MoPubView           mopubView;
        final View                view;
        final String              adUnitID;

        clipId   = General.getText(clipJSON, "clip-id");
        view     = (getMainActivity().getLayoutInflater().inflate(R.layout.feed_cell_list_mopub_banner_stream, null));
        mopubView = (MoPubView) view.findViewById(R.id.adview);

        try {
            adUnitID = getExternalClipProviderAdUnitID(clipJSON);
            if (!TextUtils.isEmpty(adUnitID)) {
                mopubView.setAdUnitId(adUnitID);
                mopubView.setTag(R.id.TAG_CLIP_ID, clipId);
                mopubView.setTag(R.id.TAG_CLIP_JSON, clipJSON);
                mopubView.setTag(R.id.TAG_POSITION, Integer.valueOf(position));

                final String keywords;
                keywords = getExternalClipProviderKeywords(clipJSON);
                if (!TextUtils.isEmpty(keywords))
                    mopubView.setKeywords(keywords);
                mopubView.setBannerAdListener(this);
                mopubView.loadAd();
            }
        } catch (final Exception e) {
        }
    }

    @Override
    public void onBannerLoaded(MoPubView mopubView) {
        final String            clipId;
        final JSONObject        clipJSON;
        final int               position;

        clipId   = (String)mopubView.getTag(R.id.TAG_CLIP_ID);
        clipJSON = (JSONObject)mopubView.getTag(R.id.TAG_CLIP_JSON);
        // Unboxing throws if the position tag was never set; processExternalMoPubBannerClip sets
        // it together with the clip id.
        position = (Integer) mopubView.getTag(R.id.TAG_POSITION);
        if (clipId != null) {
            // Autorefresh is turned off so the banner does not reload and fire this callback again
            // for the same clip.
            mopubView.setAutorefreshEnabled(false);
            registerAdView(clipId, mopubView);
            // Posted to the next looper turn so the impression is recorded after the adapter has
            // handled the data change from registerAdView.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    collectFeedImpression(clipId, (FeedStreamJSONObject) clipJSON, position);
                }
            });
        }
    }

    @Override
    public void onBannerFailed(MoPubView mopubView, MoPubErrorCode moPubErrorCode) {
        final String clipId;

        clipId = (String)mopubView.getTag(R.id.TAG_CLIP_ID);
        if (clipId != null) {
            // After a failure the clip is replaced by another external clip rather than retried.
            mopubView.setAutorefreshEnabled(false);
            promoteExternalClip(clipId);
        }
    }

    @Override
    public void onBannerClicked(MoPubView mopubView) {
        final String clipId;

        clipId = (String)mopubView.getTag(R.id.TAG_CLIP_ID);
        onBannerClicked(clipId);
    }

    @Override
    public void onBannerExpanded(MoPubView mopubView) {
    }

    @Override
    public void onBannerCollapsed(MoPubView mopubView) {
    }

    private void onBannerClicked(String clipId) {
        JSONObject        clipJSON;

        clipJSON    = null;
        try {
            if (clipId != null) {
                int                     position;
                final int               count;

                position = 0;
                // The active adapter is chosen by the grid flag, matching registerAdView and the
                // impression paths.
                if (isGridViewEnabled())
                    count = mFeedListGridViewAdapter.getCount();
                else
                    count = mFeedListViewAdapter.getCount();
                for (int i = 0; i < count; ++i) {
                    final FeedStreamJSONObject clip;
                    final String          clipIdGeneric;
                    if (isGridViewEnabled())
                        clip = (FeedStreamJSONObject) mFeedListGridViewAdapter.getItem(i);
                    else
                        clip = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(i);
                    if (clip == null)
                        continue;
                    clipIdGeneric = General.getText(clip, "clip-id");
                    if (clipIdGeneric != null) {
                        if (clipIdGeneric.equals(clipId)) {
                            clipJSON    = clip;
                            // Position is 1-based; it stays 0 when no adapter item matches, and
                            // clipJSON then stays null.
                            position    = i + 1;
                            break;
                        }
                    }
                }
                getMainActivity().eventFollowStuntLink(
                    General.getText(clipJSON, "feed-code"),
                    clipJSON,
                    null,
                    null,
                    "General Feed".toUpperCase(),
                    String.valueOf(position)
                );
            }
        } catch (final Exception e) {
        }
    }

    private void processExternalGoogleBannerClip(final JSONObject clipJSON, final int position) {
        final PublisherAdView     publisherAdView;
        final String              clipId;

        clipId   = General.getText(clipJSON, "clip-id");
        try {
            final String adUnitID;
            adUnitID = getExternalClipProviderAdUnitID(clipJSON);
            if (!TextUtils.isEmpty(adUnitID)) {
                // Sized as a medium rectangle; unlike MoPub banners this view is created in code
                // rather than inflated.
                publisherAdView = new PublisherAdView(getMainActivity());

                publisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                publisherAdView.setAdUnitId(adUnitID);
                publisherAdView.setTag(R.id.TAG_CLIP_ID, clipId);
                publisherAdView.setTag(R.id.TAG_CLIP_JSON, clipJSON);
                publisherAdView.setTag(R.id.TAG_POSITION, Integer.valueOf(position));
                publisherAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (clipId != null) {
                            // Manual impressions are enabled so impressions are counted by this
                            // class's own impression recording.
                            publisherAdView.setManualImpressionsEnabled(true);
                            registerAdView(clipId, publisherAdView);
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    collectFeedImpression(clipId, (FeedStreamJSONObject) clipJSON, position);
                                }
                            });
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if (clipId != null) {
                            promoteExternalClip(clipId);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        // Opening the ad is treated as a click and routed to the same stunt link
                        // handling as MoPub banners.
                        onBannerClicked(clipId);
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }
                });
                final PublisherAdRequest adRequest;

                adRequest = new PublisherAdRequest.Builder().build();
                publisherAdView.loadAd(adRequest);
            }
        } catch (final Exception e) {
        }
    }

    private void registerAdView(String clipId, View view) {
        // Every registration resets the impression flag, so re-registering a clip allows one more
        // impression.
        view.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(false));
        if (mAdViews == null) {
            mAdViews = new HashMap<String, View>();
        }
        mAdViews.put(clipId, view);
        // Redraws the list so the adapter can fetch the newly loaded view through getAdView.
        if (isGridViewEnabled())
            mFeedListGridViewAdapter.notifyDataSetChanged();
        else
            mFeedListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Destroys every loaded ad view and drops the map; null placeholders are skipped by the
     * instanceof checks.
     */
    private void unregisterAdViews() {
        if (mAdViews != null) {
            for (final Map.Entry<String, View> entry : mAdViews.entrySet()) {
                if (entry.getValue() instanceof PublisherAdView) {
                    ((PublisherAdView) entry.getValue()).destroy();
                } else if (entry.getValue() instanceof MoPubView) {
                    ((MoPubView) entry.getValue()).destroy();
                }
            }
        }
        mAdViews = null;
    }

    public View getAdView(String clipId) {
        // Returns null both for unknown clips and for clips whose ad is still loading.
        return  (mAdViews != null) ? mAdViews.get(clipId) : null;
    }

    //--------------------------------------------------------------------------------
    // embedded RSS

    private void initializeEmbeddedRSSViews() {
        // Resets each cached RSS view before dropping the cache, so the next lookup creates fresh
        // views.
        if (mEmbeddedRSSViews != null) {
            for (final Map.Entry<String, FeedStreamListEmbeddedRSSView> entry : mEmbeddedRSSViews.entrySet()) {
                final FeedStreamListEmbeddedRSSView embeddedRSSView;
                embeddedRSSView = entry.getValue();
                embeddedRSSView.initialize();
            }
        }
        mEmbeddedRSSViews = null;
    }

    public FeedStreamListEmbeddedRSSView getEmbeddedRSSView(ArrayAdapter<JSONObject> adapter, FeedStreamJSONObject clip, int position) {
        if (mEmbeddedRSSViews == null) {
            mEmbeddedRSSViews = new HashMap<String, FeedStreamListEmbeddedRSSView>();
        }

        Object feedStreamListEmbeddedRSSViewCell;
        String clipId;

        feedStreamListEmbeddedRSSViewCell = null;
        clipId = General.getText(clip, "clip-id");
        // Views are cached by clip id and reused across list recycling; a reused view only gets
        // its new position, not a new layout.
        if (mEmbeddedRSSViews.containsKey(clipId)) {
            feedStreamListEmbeddedRSSViewCell = mEmbeddedRSSViews.get(clipId);
            ((FeedStreamListEmbeddedRSSView) feedStreamListEmbeddedRSSViewCell).setPosition(position);
        } else {
            feedStreamListEmbeddedRSSViewCell = new FeedStreamListEmbeddedRSSView(getActivity(), adapter, this);
            ((FeedStreamListEmbeddedRSSView) feedStreamListEmbeddedRSSViewCell).setLayout(clip, position);
            mEmbeddedRSSViews.put(clipId, (FeedStreamListEmbeddedRSSView) feedStreamListEmbeddedRSSViewCell);
        }
        return ((FeedStreamListEmbeddedRSSView) feedStreamListEmbeddedRSSViewCell);
    }

    //--------------------------------------------------------------------------------

    private void initializeCategorizedViews() {
        // Same reset-and-drop pattern as the embedded RSS cache.
        if (mCategorizedViews != null) {
            for (final Map.Entry<String, FeedStreamListCategorizedViewCell> entry : mCategorizedViews.entrySet()) {
                final FeedStreamListCategorizedViewCell categorizedView;
                categorizedView = entry.getValue();
                categorizedView.initialize();
            }
        }
        mCategorizedViews = null;
    }

    public FeedStreamListCategorizedViewCell getCategorizedView(ArrayAdapter<JSONObject> adapter, FeedStreamJSONObject clip, int position) {
        if (mCategorizedViews == null) {
            mCategorizedViews = new HashMap<String, FeedStreamListCategorizedViewCell>();
        }

        Object feedStreamListCategorizedViewCell;
        String clipId;

        feedStreamListCategorizedViewCell = null;
        clipId = General.getText(clip, "clip-id");
        // Reused categorized views only update their position; the layout is built once per clip
        // id.
        if (mCategorizedViews.containsKey(clipId)) {
            feedStreamListCategorizedViewCell = mCategorizedViews.get(clipId);
            ((FeedStreamListCategorizedViewCell) feedStreamListCategorizedViewCell).setPosition(position);
        } else {
            feedStreamListCategorizedViewCell = new FeedStreamListCategorizedViewCell(getActivity(), adapter, this);
            ((FeedStreamListCategorizedViewCell) feedStreamListCategorizedViewCell).setLayout(clip, position);
            mCategorizedViews.put(clipId, (FeedStreamListCategorizedViewCell) feedStreamListCategorizedViewCell);
        }
        return ((FeedStreamListCategorizedViewCell) feedStreamListCategorizedViewCell);
    }

    //--------------------------------------------------------------------------------
    // featured view methods

    private void initializeFeedFeaturedPagingView() {
        if (mFeaturedSectionPagingView != null) {
            ((FeedFeaturedPagingView)mFeaturedSectionPagingView).initialize();
            // Only the basic featured view is attached directly to the fragment root, so only then
            // is it detached here.
            if (isBasicFeaturedViewEnabled()) {
                if (mFeaturedSectionPagingView.getParent() != null) {
                    ((ViewGroup) mFeaturedSectionPagingView.getParent()).removeView(mFeaturedSectionPagingView);
                }
            }
            mFeaturedSectionPagingView = null;
        }
    }

    private void attachFeedFeaturedPagingView() {
        if (isBasicFeaturedViewEnabled()) {
            FrameLayout.LayoutParams layoutParams;

            // Copies the current params so existing sizes stay while gravity is forced to the
            // bottom.
            layoutParams = new FrameLayout.LayoutParams(mFeaturedSectionPagingView.getLayoutParams());
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.setMargins(0, 0, 0, 0);
            mFeaturedSectionPagingView.setLayoutParams(layoutParams);
            ((ViewGroup)mFeedFragmentView).addView(mFeaturedSectionPagingView);
        }
    }

    private void adjustFeedFeaturedPagingView() {
        FrameLayout.LayoutParams layoutParams;

        if (mFeaturedSectionPagingView != null) {
            layoutParams = new FrameLayout.LayoutParams(mFeaturedSectionPagingView.getLayoutParams());
            layoutParams.gravity = Gravity.BOTTOM;
            // Leaves room for the audio play bar: 50 dp scaled by density, e.g. 100 px at density
            // 2.0, and 0 when the bar is hidden.
            layoutParams.setMargins(0, 0, 0, (int)((getMainActivity().isAudioPlayBarVisible() ? LocalModel.getDensity() * 50 : 0)));
            mFeaturedSectionPagingView.setLayoutParams(layoutParams);
        }
    }

    private void addFeedFeaturedPagingView(FeedFeaturedJSONObject featuredClip) {
        try {
            if (mFeaturedSectionPagingView == null) {
                // The paging view is created lazily on the first featured clip.
                configureFeaturedPaging(getMainActivity().getLayoutInflater());
            }
            ((FeedFeaturedPagingView)mFeaturedSectionPagingView).add(featuredClip);
        } catch (final Exception e) {
        }
    }

    private void refreshFeedFeaturedPagingView() {
        if (mFeaturedSectionPagingView != null) {
            ((FeedFeaturedPagingView) mFeaturedSectionPagingView).notifyDataSetChanged();
        }
    }

    private void enableFeedFeaturedPagingView() {
        if (mFeaturedSectionPagingView != null) {
            ((FeedFeaturedPagingView) mFeaturedSectionPagingView).onEnable();
        }
    }

    public View getFeedFeaturedPagingView() {
        return mFeaturedSectionPagingView;
    }

    public int getFeedFeaturedCount() {
        // The grid layout has no separate featured rows, so it reports zero.
        return isGridViewEnabled() ? 0 : mFeedFeaturedViewAdapter.getCount();
    }

    // Replaces the failed external clip with the last other supported external clip that has no ad view yet.
    private void promoteExternalClip(final String clipId) {
        try {
            // Locks on the current string instance; since mClipList is reassigned inside, later
            // callers lock a different object, and a null mClipList throws here and is swallowed
            // by the outer catch.
            synchronized (mClipList) {
                if (!TextUtils.isEmpty(mClipList)) {
                    JSONObject promotedClip;

                    promotedClip = null;
                    final JSONArray cachedClipsArray;

                    JSONObject            cachedClip;

                    cachedClipsArray  = new JSONObject(mClipList).getJSONArray("chits");
                    // Scans from the end, so the candidate chosen is the last supported external
                    // clip that is neither the failed one nor already holding an ad view entry.
                    for (int i = cachedClipsArray.length() - 1; i >= 0; --i) {
                        cachedClip = cachedClipsArray.getJSONObject(i);
                        if (cachedClip == null)
                            continue;
                        if (!onDisplayExternalBehavior(cachedClip) || !isExternalClipProviderSupported(cachedClip))
                            continue;
                        final String              cachedClipId;
                        cachedClipId   = General.getText(cachedClip, "clip-id");
                        // Assumes every supported external clip has a clip-id; a missing one
                        // throws and aborts the promotion silently.
                        if (!cachedClipId.equals(clipId) && (mAdViews == null || !mAdViews.containsKey(cachedClipId))) {
                            promotedClip = cachedClip;
                            break;
                        }
                    }
                    if (promotedClip != null) {
                        final JSONArray promotedClipArray;

                        promotedClipArray = new JSONArray();
                        JSONObject chit;
                        String externalClipId;
                        final JSONArray     cachedClipsArrayCopy;

                        // Parsed again from mClipList so the rebuilt list keeps the original order
                        // of non-external clips.
                        cachedClipsArrayCopy = new JSONObject(mClipList).getJSONArray("chits");
                        for (int i = 0; i < cachedClipsArrayCopy.length(); ++i) {
                            chit = cachedClipsArrayCopy.getJSONObject(i);
                            if (chit == null)
                                continue;
                            if (onDisplayExternalBehavior(chit)) {
                                externalClipId = General.getText(chit, "clip-id");

                                // Unsupported external clips are left out of the rebuilt list
                                // entirely, not kept in place.
                                if (!isExternalClipProviderSupported(chit))
                                    continue;
                                // The failed clip's slot takes the promoted clip, and the promoted
                                // clip's own former slot is dropped below, so the promoted clip
                                // appears exactly once, moved up to the failed position.
                                if (externalClipId.equals(clipId))
                                    promotedClipArray.put(promotedClip);
                                else {
                                    String promotedClipId;

                                    promotedClipId = General.getText(promotedClip, "clip-id");
                                    if (!externalClipId.equals(promotedClipId))
                                        promotedClipArray.put(chit);
                                }
                            } else
                                promotedClipArray.put(chit);
                        }
                        // The rebuilt list replaces the cached one before the refresh, so a
                        // further failure promotes from the already reordered list.
                        mClipList = new JSONObject().put("chits", promotedClipArray).toString();
                        refreshView(mClipList, false);
                    }
                }
            }
        } catch (final Exception e) {}
    }

    public FeedStreamJSONObject feedStreamJSONObject(JSONObject clip) {
        FeedStreamJSONObject feedStreamJSONObject;
        try {
            feedStreamJSONObject = new FeedStreamJSONObject(clip.toString());
        } catch (Exception e) {
            // Falls back to an empty object when the clip cannot be re-parsed, so callers never
            // receive null.
            feedStreamJSONObject = new FeedStreamJSONObject();
        }
        return feedStreamJSONObject;
    }

    private void refreshFeed() {
        // Does nothing until the fragment has been enabled once.
        if (mAlreadyEnabled) {
            if (mStationCode != null) {
                LocalModel.setPrimaryStreamingStationCode(mPrimaryStreamingStationCode);
                LocalModel.setSecondaryStreamingStationCode(mSecondaryStreamingStationCode);
                // A playlist code, when set, takes the place of the station code for both feed and
                // ad-hoc streaming.
                if (mPlaylistCode != null) {
                    LocalModel.setFeedStationCode(mPlaylistCode);
                    LocalModel.setAdHocStreamingStationCode(mPlaylistCode);
                } else {
                    LocalModel.setFeedStationCode(mStationCode);
                    LocalModel.setAdHocStreamingStationCode(mStationCode);
                }
                getFeedFamily(this, true);
            } else {
                getClipStream();
            }
        }
    }

    public Rect getHitRect() {
        Rect thumbnailHitRect;

        thumbnailHitRect = new Rect();
        mPlaylistListView.getHitRect(thumbnailHitRect);
        return thumbnailHitRect;
    }

    private void collectNowPlayingImpressions(final String clipId, final JSONObject clipJSON, final int position, final int row, final int groupNumber) {
        // Impressions are recorded only while the now playing thumbnail is on screen.
        if (mNowPlayingThumbnail.isShown()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String onImpressionCallURLs = General.getText(clipJSON, "on-impression-call-urls");
                    LibraryFragment.recordFeedImpression(
                        clipId,
                        onImpressionCallURLs,
                        "Now Playing".toUpperCase(),
                        position,
                        row,
                        null,
                        groupNumber,
                        0,
                        0,
                        0,
                        null,
                        0,
                        0
                    );
                    return null;
                }
            }.execute((Void)null, (Void)null, (Void)null);
        }
    }

    public void collectFeaturedImpressions(final String clipId, final FeedFeaturedJSONObject feedFeaturedJSONObject, final int position, final int row, final int groupNumber, final int groupRowColumn, final int groupRowColumnTotal) {
        try {
            General.Log.v();
        } catch (final Exception e) {
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    General.Log.v();
                } catch (final Exception e) {
                }
                String onImpressionCallURLs = General.getText(feedFeaturedJSONObject, "on-impression-call-urls");

                LibraryFragment.recordFeedImpression(
                    clipId,
                    onImpressionCallURLs,
                    "Featured".toUpperCase(),
                    position,
                    row,
                    null,
                    groupNumber,
                    0,
                    groupRowColumn,
                    groupRowColumnTotal,
                    null,
                    0,
                    0
                );
                return null;
            }
        }.execute((Void)null, (Void)null, (Void)null);
    }

    public void collectFeedImpression(String clipId, FeedStreamJSONObject feedStreamJSONObject, int position) {
        // External ad clips record an impression only after their ad view has loaded; ordinary
        // clips go straight to recording.
        if (onDisplayExternalBehavior(feedStreamJSONObject) && isExternalClipProviderSupported(feedStreamJSONObject)) {
            if (mAdViews == null) {
                mAdViews = new HashMap<String, View>();
            }
            String externalClipId;

            externalClipId = General.getText(feedStreamJSONObject, "clip-id");
            // A null entry marks the clip as "ad requested, not loaded"; later calls return until
            // registerAdView stores the loaded view, so each external clip triggers only one ad
            // request.
            if (!mAdViews.containsKey(externalClipId)) {
                mAdViews.put(externalClipId, null);
                processExternalClip(feedStreamJSONObject, position);
                return;
            } else if (getAdView(externalClipId) == null)
                return;
            final View    view;

            view = getAdView(externalClipId);
            if (view == null)
                return;
            final boolean impressionSent;

            // Set to false by registerAdView and flipped to true below, so an ad clip records at
            // most one impression per registered view.
            impressionSent = (Boolean) view.getTag(R.id.TAG_IMPRESSION_SENT);
            if (impressionSent)
                return;
            view.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(true));
        }
        try {
            String onImpressionCallURLs = null;
            int row = 0;
            int group_number = 0;
            int group_row = 0;
            int group_row_column = 0;
            int group_row_column_total = 0;
            int sub_group_number = 0;
            String category = null;

            if (isGridViewEnabled()) {
                FeedFeaturedPagingView featuredView = (FeedFeaturedPagingView) getFeedFeaturedPagingView();
                if (featuredView != null) {
                    // In grid mode a non-empty featured pager occupies the first slot, so the
                    // position is shifted down by one.
                    if (featuredView.size() > 0) {
                        position -= 1;
                    }
                }
            }

            onImpressionCallURLs = General.getText(feedStreamJSONObject, "on-impression-call-urls");

            // Missing numeric fields default to "0"; a non-numeric value throws and the impression
            // is only logged as a warning.
            row = getImpressionRow(clipId, Integer.valueOf(General.getText(feedStreamJSONObject, "row", String.valueOf(0))));

            // Assumes category is present; a missing value throws into the catch and no impression
            // is recorded.
            category = General.getText(feedStreamJSONObject, "category").toUpperCase();

            group_number = Integer.valueOf(General.getText(feedStreamJSONObject, "group_number", String.valueOf(0)));
            group_row = Integer.valueOf(General.getText(feedStreamJSONObject, "group_row", String.valueOf(0)));
            group_row_column = Integer.valueOf(General.getText(feedStreamJSONObject, "group_row_column", String.valueOf(0)));
            group_row_column_total = Integer.valueOf(General.getText(feedStreamJSONObject, "group_row_column_total", String.valueOf(0)));
            sub_group_number = Integer.valueOf(General.getText(feedStreamJSONObject, "sub_group_number", String.valueOf(0)));

            recordFeedImpression(
                getResources(),
                clipId,
                getImpressionProvider(feedStreamJSONObject),
                onImpressionCallURLs,
                "General Feed".toUpperCase(),
                position,
                    row,
                    category,
                    group_number,
                    group_row,
                    group_row_column,
                    group_row_column_total,
                    General.getText(feedStreamJSONObject, "sub_group_name").toUpperCase(),
                    sub_group_number,
                    Integer.valueOf(General.getText(feedStreamJSONObject, "sub_group_total", String.valueOf(0)))
            );
        } catch (final Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (final Exception e2) {
            }
        }
    }
}
