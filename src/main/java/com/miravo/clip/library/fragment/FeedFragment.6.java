package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed screen for one station or artist feed: shows the now-playing header, featured clips and the
 * clip stream, and turns external ad clips into native or banner ad cells.
 */
public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback,
        IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback,
        IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {

    private static final String EXTERNAL_PROVIDER_MOPUB = "MOPUB";
    private static final String EXTERNAL_PROVIDER_MOPUB_BANNER = "MOPUB_BANNER";
    private static final String EXTERNAL_PROVIDER_GOOGLE_DFP = "GOOGLE_DFP";


    private TextView mNowPlayingTitle;
    private TextView mNowPlayingSubtitle;

    private TextView mNowPlayingFavorite;
    private TextView mNowPlayingAlbum;
    private TextView mNowPlayingArtist;
    private TextView mNowPlayingLyrics;

    private String mNowPlayingFavoriteState;
    private ArrayList<String> mNowPlayingEntourageStuntClipIDs;

    private ImageView mNowPlayingThumbnail;
    private ImageView mNowPlayingFreeBanner;
    private ImageView mNowPlayingPromotion;

    private boolean mNowPlayingLyricsAvailable;
    private boolean mNowPlayingSongType;

    private FeedListViewAdapter mFeedListViewAdapter;
    private FeedListGridViewAdapter mFeedListGridViewAdapter;
    private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter;

    private boolean mThemeInitialized = false;
    private boolean mThemeTiledLayout = false;
    private String mThemeColor = "#000000";

    private String mStationTitle = null;
    private String mNowPlayingStuntClipID = null;

    /**
     * Does nothing until the view exists and the theme has been applied, because typeface and
     * colour depend on mThemeTiledLayout and mThemeColor.
     */
    private void resolveNowPlayingTitle() {
        if (mNowPlayingTitle != null && mThemeInitialized) {
            // An artist feed shows the station title in a large artist typeface, or falls back to
            // the artist icon glyph at a smaller size when no title is known yet.
            if (isArtistFeed()) {
                if (mStationTitle != null) {
                    mNowPlayingTitle.setTypeface(LocalModel.getArtistTypeface());
                    mNowPlayingTitle.setText(mStationTitle);
                    mNowPlayingTitle.setTextSize(40);
                }
                else {
                    mNowPlayingTitle.setTypeface(LocalModel.getClipAppTypeface());
                    mNowPlayingTitle.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
                    mNowPlayingTitle.setTextSize(35);
                }
            }
            else {
                if (mThemeTiledLayout) {
                    mNowPlayingTitle.setTypeface(LocalModel.getArtistTypefaceBold());
                    mNowPlayingTitle.setTextColor(Color.parseColor(mThemeColor));
                }
                else {
                    mNowPlayingTitle.setTypeface(LocalModel.getTypeface());
                }

                // A non-empty station title always wins; an empty string is treated like null and
                // falls through to the resolved station name.
                if (mStationTitle != null && (mStationTitle.isEmpty() == false)) {
                    mNowPlayingTitle.setText(mStationTitle);
                }
                else {
                    String stationTitle;
                    // While the service is streaming in a non-basic view, the header names the
                    // station actually heard when it differs from the feed being shown.
                    if (getMainActivity().isServiceStreaming() && isBasicViewEnabled() == false) {
                        if (isBasicFeaturedViewEnabled()) {
                            stationTitle = resolveCurrentStationName();
                        }
                        else {
                            String relayStationCode = LocalModel.getFeedStationCode();
                            String streamStationCode = getClipStreamStationCode();
                            // Both codes must be non-null and equal for the feed station name to
                            // be used; otherwise the streaming station's name is shown.
                            if (relayStationCode != null && streamStationCode != null && relayStationCode.equals(streamStationCode)) {
                                stationTitle = resolveCurrentStationName();
                            } else {
                                stationTitle = resolveCurrentStreamingStationName();
                            }
                        }
                    }
                    else {
                        stationTitle = resolveCurrentStationName();
                    }

                    mNowPlayingTitle.setText(stationTitle);
                }
            }
        }
    }
    /**
     * Only "thumbs_up" and "thumbs_down" (any case) change the icon; any other or empty state
     * leaves the current text and tag in place, apart from the reset colour in list view.
     */
    private void setNowPlayingThumbState() {
        try {
            if (!isGridViewEnabled()) {
                // The colour is reset to black first so a previous teal thumbs-up colour does not
                // stay on a later clip.
                mNowPlayingFavorite.setTextColor(getResources().getColor(R.color.color_black));
            }
            if (mNowPlayingFavoriteState != null && mNowPlayingFavoriteState.isEmpty() == false) {
                if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_up")) {
                    // The tag records the state as 1 for up and 0 for down.
                    mNowPlayingFavorite.setTag(1);
                    mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_on));
                    if (!isGridViewEnabled()) {
                        mNowPlayingFavorite.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
                    }
                } else if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_down")) {
                    mNowPlayingFavorite.setTag(0);
                    mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                }
            }
        }
        catch (Exception ex) {
        }
    }
    /**
     * The favourite control is shown only for song clips; grid view removes it from layout, while
     * list view keeps its space with INVISIBLE.
     */
    private void refreshNowPlayingThumbState() {
        try {
            mNowPlayingFavorite.clearAnimation();
            if (mNowPlayingSongType) {
                setNowPlayingThumbState();
                mNowPlayingFavorite.setVisibility(View.VISIBLE);
            } else {
                mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            }
        }
        catch (Exception ex) {
        }
    }
    private void refreshNowPlayingLyricsState() {
        // Lyrics state is only managed in grid view, so the inner grid check always picks GONE.
        if (isGridViewEnabled()) {
            if (mNowPlayingSongType && mNowPlayingLyricsAvailable) {
                mNowPlayingLyrics.setVisibility(View.VISIBLE);
            } else {
                mNowPlayingLyrics.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            }
        }
    }
    /**
     * A null clip resets the header to its initial state; otherwise every now-playing field is
     * refreshed from the clip JSON.
     */
    private void refreshNowPlayingView(JSONObject clipJSON) {
        if (clipJSON != null) {
            mNowPlayingSongType = isSongType(clipJSON);
            // Missing flags default to "false", so absent keys read as false.
            mNowPlayingLyricsAvailable = Boolean.valueOf(General.getText(clipJSON, "lyrics_available", String.valueOf(false)));
            mNowPlayingFavoriteState = General.getText(clipJSON, "thumb_state", null);
            mNowPlayingStuntClipID = General.getText(clipJSON, "clip-id", null);
            refreshNowPlayingThumbState();
            refreshNowPlayingLyricsState();
            String url = General.getText(clipJSON, "detail-image-url");
	        LocalModel.getSharedImageManager().download(url, -1, -1, mNowPlayingThumbnail, null, null);
            mNowPlayingThumbnail.clearAnimation();
            if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
                boolean isFreeMusicType = Boolean.valueOf(General.getText(clipJSON, "free-music-type", String.valueOf(false)));
                mNowPlayingFreeBanner.setVisibility(isFreeMusicType ? View.VISIBLE : View.INVISIBLE);
                // The promotion badge needs at least one entourage clip id and is never shown in
                // grid view.
                boolean hasPromotionAvailable = (mNowPlayingEntourageStuntClipIDs != null && mNowPlayingEntourageStuntClipIDs.size() > 0);
                mNowPlayingPromotion.setVisibility((hasPromotionAvailable && !isGridViewEnabled()) ? View.VISIBLE : View.INVISIBLE);
                mNowPlayingPromotion.clearAnimation();
            }
            String nowPlayingTitle = General.getText(clipJSON, "clip-title");
            String nowPlayingSubTitle = General.getText(clipJSON, "clip-subtitle");
            String nowPlayingText = resolveArtistSong(nowPlayingTitle, nowPlayingSubTitle);
            // List view shows title and subtitle joined on one scrolling line; grid view splits
            // them into album and artist and hides the subtitle.
            if (!isGridViewEnabled()) {
                mNowPlayingSubtitle.setText(nowPlayingText);
                // Selecting the TextView lets a marquee subtitle scroll.
                mNowPlayingSubtitle.setSelected(true);
                mNowPlayingSubtitle.setVisibility(View.VISIBLE);
            } else {
                mNowPlayingAlbum.setText(nowPlayingTitle);
                mNowPlayingArtist.setText(nowPlayingSubTitle);
                final String associatedArtist = General.getText(clipJSON, "associated_artist_id");
                // Only an artist with a non-empty associated id gets the theme colour and a click
                // that opens that artist's feed; otherwise the listener is cleared so a stale one
                // cannot open the previous artist.
                if (associatedArtist != null && associatedArtist.length() > 0) {
                    mNowPlayingArtist.setTextColor(Color.parseColor(mThemeColor));
                    mNowPlayingArtist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Haptic failure is only logged so the navigation below still
                                // happens.
                                if (view.isHapticFeedbackEnabled()) {
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                }
                            } catch (Exception ex) {
                                try {
                                    General.Log.w(ex.getMessage());
                                } catch (Exception ex2) {
                                }
                            }
                            Bundle arguments = new Bundle();
                            arguments.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
                            arguments.putString("station", associatedArtist);
                            arguments.putString("type", "ARTIST");
                            getMainActivity().displayProminentContentPagingFeedFragment(arguments, true);
                        }
                    });
                } else {
                    try {
                        mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
                        mNowPlayingArtist.setOnClickListener(null);
                    } catch (Exception ex) {
                    }
                }
                mNowPlayingSubtitle.setText("");
                mNowPlayingSubtitle.setVisibility(View.GONE);
            }
            // Impressions are recorded and expiry monitoring restarted each time the now-playing
            // clip changes.
            collectNowPlayingImpressions(mNowPlayingStuntClipID, clipJSON, 1, 1, 1);
            JSONObject stationsJSON = resolveCurrentStationJSON();
            startMonitoringExpiringSoon(stationsJSON, clipJSON);
        } else {
            initializeNowPlayingView();
        }
    }
    /**
     * Joins title and subtitle with " | " unless the subtitle is empty, e.g. "Song" and "Artist"
     * give "Song | Artist", "Song" and "" give "Song".
     */
    public static String resolveArtistSong(String title, String subtitle) {
	    String text = String.format("%s%s", title, !subtitle.isEmpty() ? String.format(" | %s", subtitle) : subtitle);
        return text;
    }
    private void appendFeaturedView(JSONObject clipJSON) {
        try {
            String clipID = General.getText(clipJSON, "clip-id");
            FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) new FeedFeaturedJSONObject()
                    .put("clip-id", clipID)
                    .put("detail-image-url", General.getText(clipJSON, "detail-image-url"))
                    .put("thumbnail-image", General.getText(clipJSON, "thumbnail-image"))
                    .put("featured_banner_image_url", General.getText(clipJSON, "featured_banner_image_url"))
                    .put("clip-title", General.getText(clipJSON, "clip-title"))
                    .put("clip-subtitle", General.getText(clipJSON, "clip-subtitle"))
                    .put("skip-materialize", General.getText(clipJSON, "skip-materialize"))
                    .put("clip-background-color", General.getText(clipJSON, "clip-background-color"))
                    .put("clip-text-color", General.getText(clipJSON, "clip-text-color"))
                    .put("on-click-custom-url", General.getText(clipJSON, "on-click-custom-url"))
                    .put("on-impression-call-urls", General.getText(clipJSON, "on-impression-call-urls"));

            // Grid and basic featured views page featured clips; the plain list view adds them to
            // the featured adapter and records an impression at the new count; basic view shows
            // none.
            if (isGridViewEnabled() || isBasicFeaturedViewEnabled()) {
                addFeedFeaturedPagingView(feedFeaturedJSONObject);
            }
            else if (!isBasicViewEnabled()){
                mFeedFeaturedViewAdapter.add(feedFeaturedJSONObject);
                collectFeaturedImpressions(clipID, feedFeaturedJSONObject, getFeedFeaturedCount(), 2, 2, 1, 1);
            }
        }
        catch (JSONException ex) {
            try {
                General.Log.w(ex.getMessage());
            }
            catch (Exception exx) {
            }
        }
    }
    /**
     * A clip with external display behaviour whose provider is not handled here goes to the
     * activity as a dynamic clip; all others go into the current stream adapter, and basic view
     * adds nothing.
     */
    private void appendFeedView(JSONObject clipJSON) {
        if (onDisplayExternalBehavior(clipJSON) && isExternalClipProviderSupported(clipJSON) == false) {
            processDynamicClip(clipJSON);
        }
        else if (isGridViewEnabled()) {
            mFeedListGridViewAdapter.add(feedStreamJSONObject(clipJSON));
        }
        else if (!isBasicViewEnabled()){
            mFeedListViewAdapter.add(feedStreamJSONObject(clipJSON));
        }
    }
    public boolean onDisplayExternalBehavior(JSONObject clipJSON) {
        return Boolean.valueOf(General.getText(clipJSON, "on-display-external-behavior", String.valueOf(false)));
    }

    /**
     * Returns only the first entry of provider_list; null when the params are missing, unparsable
     * or the list is empty, since every error is swallowed.
     */
    private JSONObject getExternalClipProvider(JSONObject clipJSON) {
        JSONObject providerJSON = null;
        try {
            JSONObject paramsJSON = new JSONObject(General.getText(clipJSON, "external-behavior-params"));
            if (paramsJSON != null) {
                JSONArray provider_list = paramsJSON.getJSONArray("provider_list");
                if (provider_list != null && provider_list.length() > 0) {
                    providerJSON = (JSONObject) provider_list.get(0);
                }
            }
        }
        catch (Exception ex) {
        }
        return providerJSON;
    }
    private String getExternalClipProviderName(JSONObject clipJSON) {
        String providerName = null;
        JSONObject providerJSON = getExternalClipProvider(clipJSON);
        if (providerJSON != null) {
            // Provider names are upper-cased so matching against the constants ignores case.
            String providerNameX = General.getText(providerJSON, "name").toUpperCase();
            if (!TextUtils.isEmpty(providerNameX)) {
                providerName = providerNameX.toUpperCase();
            }
        }
        return providerName;
    }
    /**
     * Returns null when there is no provider, no properties or no keywords; any parse error also
     * gives null.
     */
    private String getExternalClipProviderKeywords(JSONObject clipJSON) {
        String providerKeywords = null;
        try {
            JSONObject providerJSON = getExternalClipProvider(clipJSON);
            if (providerJSON != null) {
                JSONObject propertiesJSON = new JSONObject(General.getText(providerJSON, "properties"));
                if (propertiesJSON != null) {
                    String keywordsX = General.getText(propertiesJSON, "keywords");
                    if (keywordsX != null) {
                        providerKeywords = keywordsX;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return providerKeywords;
    }
    public String getExternalClipProviderAdUnitID(JSONObject clipJSON) {
        String providerAdUnitId = null;
        try {
            JSONObject providerJSON = getExternalClipProvider(clipJSON);
            if (providerJSON != null) {
                JSONObject propertiesJSON = new JSONObject(General.getText(providerJSON, "properties"));
                if (propertiesJSON != null) {
                    String adUnitIdX = General.getText(propertiesJSON, "ad_unit_id_android");
                    if (adUnitIdX != null) {
                        providerAdUnitId = adUnitIdX;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return providerAdUnitId;
    }
    /**
     * Defaults to false when the provider, its properties or the flag are missing or unparsable.
     */
    public boolean getExternalClipProviderUseLargeFormat(JSONObject clipJSON) {
        boolean providerTiledFormat = false;
        try {
            JSONObject providerJSON = getExternalClipProvider(clipJSON);
            if (providerJSON != null) {
                JSONObject propertiesJSON = new JSONObject(General.getText(providerJSON, "properties"));
                if (propertiesJSON != null) {
                    String tiledX = General.getText(propertiesJSON, "use_large_format", String.valueOf(false));
                    if (tiledX != null) {
                        providerTiledFormat = Boolean.valueOf(tiledX);
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return providerTiledFormat;
    }
    /**
     * Only the MOPUB, MOPUB_BANNER and GOOGLE_DFP providers count as supported.
     */
    private boolean isExternalClipProviderSupported(JSONObject clipJSON) {
        boolean isSupported = false;
        String providerName = getExternalClipProviderName(clipJSON);
        if (!TextUtils.isEmpty(providerName)) {
            if (providerName.equals(EXTERNAL_PROVIDER_MOPUB) || providerName.equals(EXTERNAL_PROVIDER_MOPUB_BANNER) || providerName.equals(EXTERNAL_PROVIDER_GOOGLE_DFP)) {
                isSupported = true;
            }
        }
        return isSupported;
    }
    private void processDynamicClip(JSONObject clipJSON) {
        getMainActivity().appendExternalClip(clipJSON);
    }
    /**
     * Dispatches by provider name; an unknown or missing name does nothing.
     */
    private void processExternalClip(final JSONObject clipJSON, final int position) {
        String providerName = getExternalClipProviderName(clipJSON);
        if (!TextUtils.isEmpty(providerName)) {
            if (providerName.equals(EXTERNAL_PROVIDER_MOPUB)) {
                processExternalMoPubClip(clipJSON, position);
            }
            else if (providerName.equals(EXTERNAL_PROVIDER_MOPUB_BANNER)) {
                processExternalMoPubBannerClip(clipJSON, position);
            }
            else if (providerName.equals(EXTERNAL_PROVIDER_GOOGLE_DFP)) {
                processExternalGoogleBannerClip(clipJSON, position);
            }
        }
    }
    /**
     * Loads a native ad for one external clip; on failure the clip is handed to
     * promoteExternalClip so its slot can still be used.
     */
    private void processExternalMoPubClip(final JSONObject clipJSON, final int position) {
        final String clipId = General.getText(clipJSON, "clip-id");
        MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(final NativeAd nativeAd) {
                // The ad view is built from the renderer registered below, so its ids must match
                // the ViewBinder layouts.
                AdapterHelper adapterHelper = new AdapterHelper(getMainActivity(), 0, 2);
                final View adView = adapterHelper.getAdView(null, null, nativeAd);
                final TextView action = (TextView) adView.findViewById(R.id.call_to_action);
                final TextView sponsored = (TextView) adView.findViewById(R.id.sponsored);
                final TextView title = (TextView) adView.findViewById(R.id.title);
                final TextView subtitle = (TextView) adView.findViewById(R.id.sub_title);
                if (mThemeTiledLayout) {
                    action.setTypeface(LocalModel.getTypeface());
                    sponsored.setTypeface(LocalModel.getTypefaceBold());
                    title.setTypeface(LocalModel.getArtistTypefaceBold());
                    subtitle.setTypeface(LocalModel.getArtistTypeface());

                } else {
                    action.setTypeface(LocalModel.getTypeface());
                    sponsored.setTypeface(LocalModel.getTypefaceBold());
                    title.setTypeface(LocalModel.getTypefaceBold());
                    subtitle.setTypeface(LocalModel.getTypeface());
                }
                title.setSelected(true);
                subtitle.setSelected(true);
                // Tags carry the clip id, JSON and position so the registered ad view can be
                // linked back to its clip.
                adView.setTag(R.id.TAG_CLIP_ID, clipId);
                adView.setTag(R.id.TAG_CLIP_JSON, clipJSON);
                adView.setTag(R.id.TAG_POSITION, position);
                registerAdView(clipId, adView);
                // The impression is posted rather than recorded inline, so it runs after this load
                // callback returns.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This cast requires the clip JSON passed in to be a FeedStreamJSONObject.
                        collectFeedImpression(clipId, (FeedStreamJSONObject) clipJSON, position);
                    }
                });
                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View v) {
                    }

                    @Override
                    public void onClick(View clickedView) {
                        try {
                            if (clipId != null) {
                                // one-based position of the clip in the feed list, 0 if not found
                                int position = 0;
                                int total = 0;
                                // The position is searched at click time because the adapter
                                // contents may have shifted since the ad loaded.
                                if (isGridViewEnabled()) {
                                    total = mFeedListGridViewAdapter.getCount();
                                }
                                else {
                                    total = mFeedListViewAdapter.getCount();
                                }
                                for (int index = 0; index < total; index += 1) {
                                    FeedStreamJSONObject feedStreamJSONObject;
                                    if (isGridViewEnabled()) {
                                        feedStreamJSONObject = (FeedStreamJSONObject) mFeedListGridViewAdapter.getItem(index);
                                    } else {
                                        feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(index);
                                    }
                                    if (feedStreamJSONObject != null) {
                                        String tag = General.getText(feedStreamJSONObject, "clip-id");
                                        if (tag != null) {
                                            if (tag.equals(clipId)) {
                                                position = (index + 1);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The ad's displayed texts are passed as placeholders for the
                                // stunt link.
                                JSONObject placeholders = new JSONObject();
                                placeholders.put("title", title.getText());
                                placeholders.put("text", subtitle.getText());
                                placeholders.put("ctatext", action.getText());

                                getMainActivity().eventFollowStuntLink(General.getText(clipJSON, "feed-code"), clipJSON, null, placeholders, "General Feed".toUpperCase(), String.valueOf(position));
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                if (clipId != null) {
                    promoteExternalClip(clipId);
                }
            }
        };
        // Without an ad unit id no request is made; any exception while building or sending the
        // request is swallowed.
        try {
            String adUnitId = getExternalClipProviderAdUnitID(clipJSON);
            if (!TextUtils.isEmpty(adUnitId)) {
                final ViewBinder viewBinder;
                // Tiled layout takes precedence over the large-format flag; only the small list
                // cell binds the image as an icon instead of a main image.
                if (mThemeTiledLayout) {
                    viewBinder = new ViewBinder.Builder(R.layout.feed_cell_grid_mopub_stream)
                            .mainImageId(R.id.thumbnail)
                            .titleId(R.id.title)
                            .textId(R.id.sub_title)
                            .callToActionId(R.id.call_to_action)
                            .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                            .build();
                }
                else if (getExternalClipProviderUseLargeFormat(clipJSON)) {
                    viewBinder = new ViewBinder.Builder(R.layout.feed_cell_list_mopub_stream_large)
                            .mainImageId(R.id.thumbnail)
                            .titleId(R.id.title)
                            .textId(R.id.sub_title)
                            .callToActionId(R.id.call_to_action)
                            .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                            .build();
                }
                else {
                    viewBinder = new ViewBinder.Builder(R.layout.feed_cell_list_mopub_stream)
                            .iconImageId(R.id.thumbnail)
                            .titleId(R.id.title)
                            .textId(R.id.sub_title)
                            .callToActionId(R.id.call_to_action)
                            .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                            .build();
                }
                MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                MoPubNative moPubNative = new MoPubNative(getMainActivity(), adUnitId, moPubNativeNetworkListener);
                moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
                String keywords = getExternalClipProviderKeywords(clipJSON);
                // Keywords are attached only when non-empty.
                if (TextUtils.isEmpty(keywords)) {
                    moPubNative.makeRequest();
                } else {
                    RequestParameters requestParameters = new RequestParameters.Builder()
                            .keywords(keywords)
                            .build();
                    moPubNative.makeRequest(requestParameters);
                }
            }
        } catch (Exception ex) {
        }
    }
}
