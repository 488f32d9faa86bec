package com.miravo.clip.library.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment  implements General.IFadeViewCallback,
        IFeedModelCallback,
        IImageDownloaderCallback,
        INowPlayingThumbsModelPostCallback,
        IClipStreamModelCallback,
        IClipMaterializeModelPostCallback,
        MoPubView.BannerAdListener {

    private boolean mThemeInitialized = false;
    private View mFeedFragmentView;
    private View mShortcutToggleView; 
    private String mStationCode = null;

    private boolean showArtistListShortcutMenu() {
        boolean result = false;
        // Until the theme is initialized the artist shortcut is never offered.
        if (mThemeInitialized) {
            if (isPersonalityFeed()) {
                JSONObject currentStationJSON = resolveCurrentStationJSON();
                String saveFeedStationCode = LocalModel.getFeedStationCode();
                LocalModel.setFeedStationCode(mStationCode);
                // The feed station code is swapped to mStationCode only for this lookup and
                // restored on the next line, so the station and the personality entries are both
                // read through the same resolver without changing the global selection.
                JSONObject currentPersonalityJSON = resolveCurrentStationJSON();
                LocalModel.setFeedStationCode(saveFeedStationCode);
                // If either entry is missing the result stays false; the artist shortcut needs the
                // flag to be "true" on both the station and the personality.
                if ((currentStationJSON != null) && (currentPersonalityJSON != null)) {
                    boolean artistFeedButtonEnabledForStation = Boolean.valueOf(General.getText(currentStationJSON, "artist_feed_button_enabled", "false"));
                    boolean artistFeedButtonEnabledForPersonality = Boolean.valueOf(General.getText(currentPersonalityJSON, "artist_feed_button_enabled", "false"));
                    if (artistFeedButtonEnabledForStation && artistFeedButtonEnabledForPersonality ) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else {
                JSONObject stationJSON = resolveCurrentStationJSON();
                if (stationJSON != null) {
                    boolean artistFeedButtonEnabled = Boolean.valueOf(General.getText(stationJSON, "artist_feed_button_enabled", "false"));
                    if (artistFeedButtonEnabled) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    private boolean showOnAirShortcutMenu() {
        boolean result = false;
        JSONObject stationJSON = resolveCurrentStationJSON();
        if (stationJSON != null) {
            boolean onAirButtonEnabled = Boolean.valueOf(General.getText(stationJSON, "has_calendar", "false"));
            result = onAirButtonEnabled;
        }
        return result;
    }

    private boolean showMyStationsShortcutMenu() {
        boolean result = false;
        if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
            result = true;
        }
        return result;
    }

    private ArrayList<MenuDrawerItem> getShortcutMenu() {
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
        try {
            JSONObject stationJSON = resolveCurrentStationJSON();
            if (stationJSON != null) {
                String shortcutMenuItems = General.getText(stationJSON,"shortcut_menu",null);
                if ((shortcutMenuItems != null) && (shortcutMenuItems.length() > 0)) {
                    JSONObject feedMenuItems = new JSONObject(shortcutMenuItems);
                    if (feedMenuItems != null) {
                        Collection<MenuDrawerItem> menuDrawerFeedItemsCollection = getMainActivity().menuDrawerFeedItemsAt(feedMenuItems);
                        if (menuDrawerFeedItemsCollection != null) {
                            if (menuDrawerFeedItemsCollection.size() > 0) {
                                menuDrawerItems.addAll(menuDrawerFeedItemsCollection);
                            }
                        }
                    }
                }
            }
            // The built-in shortcuts are used only when the station's "shortcut_menu" gave no
            // items; a configured menu fully replaces them.
            if (menuDrawerItems.size() == 0) {
                if (isGridViewEnabled()) {
                    if (showArtistListShortcutMenu()) {
                        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_artist_feed),
                                25,
                                "Station Artists",
                        /*sort order*/ (int)1);
                        menuDrawerItem.setType("application_page");
                        menuDrawerItem.setResourcePath("page:artist_feed");
                        menuDrawerItem.setResourceValue("");
                        menuDrawerItem.setBackgroundColor(getResources().getString(Integer.valueOf(R.color.color_black)));
                        menuDrawerItem.setTextColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItem.setIconColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItems.add(menuDrawerItem);
                    }
                    if (showOnAirShortcutMenu()) {
                        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_dj_feed_3),
                                25,
                                "On Air",
                        /*sort order*/ (int)2);
                        menuDrawerItem.setType("application_page");
                        menuDrawerItem.setResourcePath("page:on_air_schedule");
                        menuDrawerItem.setResourceValue("");
                        menuDrawerItem.setBackgroundColor(getResources().getString(Integer.valueOf(R.color.color_black)));
                        menuDrawerItem.setTextColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItem.setIconColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItems.add(menuDrawerItem);
                    }
                    if (showMyStationsShortcutMenu()) {
                        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_browse_stations),
                                25,
                                "My Stations",
                        /*sort order*/ (int)3);
                        menuDrawerItem.setType("application_page");
                        menuDrawerItem.setResourcePath("page:portal");
                        menuDrawerItem.setResourceValue("");
                        menuDrawerItem.setBackgroundColor(getResources().getString(Integer.valueOf(R.color.color_black)));
                        menuDrawerItem.setTextColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItem.setIconColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                        menuDrawerItems.add(menuDrawerItem);
                    }
                    // Bookmarks is always added in grid view, so in that mode the fallback list
                    // holds at least one item.
                    MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_bookmark),
                            25,
                            "My Bookmarks",
                    /*sort order*/ (int)4);
                    menuDrawerItem.setType("application_page");
                    menuDrawerItem.setResourcePath("page:clip_list");
                    menuDrawerItem.setResourceValue("");
                    menuDrawerItem.setBackgroundColor(getResources().getString(Integer.valueOf(R.color.color_black)));
                    menuDrawerItem.setTextColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                    menuDrawerItem.setIconColor(getResources().getString(Integer.valueOf(R.color.color_white)));
                    menuDrawerItems.add(menuDrawerItem);
                }
            }
        } catch (Exception e) {
        }
        return menuDrawerItems;
    }

    private void configureShortcutItem(final MenuDrawerItem menuDrawerItem, final int position,
                                             int shortcutItemLayoutId, int shortcutItemBackgroundId, int shortcutItemForegroundId,
                                             int shortcutItemId, int shortcutItemTextId) {
        // The tag records whether the slot holds an item: 0 for empty, 1 for filled.
        final View shortcutItemLayout = mFeedFragmentView.findViewById(shortcutItemLayoutId);
        if (menuDrawerItem == null) {
            shortcutItemLayout.setTag(0);
        } else {
            shortcutItemLayout.setTag(1);
            ImageView shortcutItemBackground = (ImageView)shortcutItemLayout.findViewById(shortcutItemBackgroundId);
            shortcutItemBackground.setColorFilter(getResources().getColor(R.color.color_black));
            TextView shortcutItemForeground = (TextView)shortcutItemLayout.findViewById(shortcutItemForegroundId);
            shortcutItemForeground.setTypeface(LocalModel.getClipAppTypeface());
            shortcutItemForeground.setText(getMainActivity().getResources().getString(R.string.icon_opened));
            shortcutItemForeground.setTextSize(50f);
            shortcutItemForeground.setTextColor(getResources().getColor(R.color.color_white));
            TextView shortcutItem = (TextView)shortcutItemLayout.findViewById(shortcutItemId);
            shortcutItem.setTypeface(LocalModel.getClipAppTypeface());
            // The artist icon gets a larger glyph and a small density-scaled padding offset; every
            // other icon uses 32.
            if (menuDrawerItem.getIcon().equals(getResources().getString(R.string.icon_artist_feed))) {
                shortcutItem.setTextSize(50f);
            } else {
                shortcutItem.setTextSize(32f);
            }
            shortcutItem.setTextColor(getResources().getColor(R.color.color_white));
            shortcutItem.setText(menuDrawerItem.getIcon());
            if (menuDrawerItem.getIcon().equals(getResources().getString(R.string.icon_artist_feed))) {
                shortcutItem.setPadding((int)(2*LocalModel.getDensity()), (int)(1*LocalModel.getDensity()), 0, 0);
            }
            final TextView shortcutItemText = (TextView)shortcutItemLayout.findViewById(shortcutItemTextId);
            shortcutItemText.setTypeface(LocalModel.getTypeface());
            shortcutItemText.setTextSize(10f);
            shortcutItemText.setTextColor(getResources().getColor(R.color.color_white));
            shortcutItemText.setText(menuDrawerItem.getTitle().toUpperCase());
            shortcutItemText.setSelected(false);
            // Selection is turned on after 3 seconds, which lets a selected TextView start
            // scrolling long titles once the layout has settled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shortcutItemText.setSelected(true);
                }
            }, 3000);
            shortcutItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    } catch (Exception e) {
                    }
                    hideAudioPlayerBar();
                    getMainActivity().onMenuItemSelected(menuDrawerItem);
                    // position is the 1-based slot number passed in by configureShortcutMenuItems,
                    // not the index in the list.
                    getMainActivity().eventMenuItemSelected(LocalModel.getFeedStationCode(), true,
                            menuDrawerItem.getTitle(), 0, position);
                }
            });
        }
    }

    /**
     * Returns null to hide the portal shortcut unless this is a portal app that is not
     * web-launched, the same rule showMyStationsShortcutMenu uses. Bookmarks entries are relabeled
     * in place, which changes the item held by the caller's list.
     */
    private MenuDrawerItem filterShortcutItem(MenuDrawerItem menuDrawerItem) {
        if (menuDrawerItem != null) {
            if (menuDrawerItem.getResourcePath().equals("page:portal")) {
                if (!LocalModel.getIsPortalApp() || LocalModel.getMAMSIsWebLaunchApp()) {
                    menuDrawerItem = null;
                }
            } else if (menuDrawerItem.getResourcePath().equals("page:account_settings")) {
            } else if (menuDrawerItem.getResourcePath().equals("page:clip_list")) {
                menuDrawerItem.setIcon(getResources().getString(R.string.icon_bookmark_2));
                menuDrawerItem.setTitle("BOOKMARKS");
            }
        }
        return menuDrawerItem;
    }

    /**
     * Exactly five fixed slots are filled; items past the fifth are ignored and slots without an
     * item are configured as empty.
     */
    private void configureShortcutMenuItems() {
        ArrayList<MenuDrawerItem> menuDrawerItems = getShortcutMenu();
        configureShortcutItem(menuDrawerItems.size() > 0 ? filterShortcutItem(menuDrawerItems.get(0)) : null,1,
                R.id.shortcut_item_1_layout, R.id.shortcut_item_1_background,
                R.id.shortcut_item_1_foreground, R.id.shortcut_item_1,
                R.id.shortcut_item_1_text);
        configureShortcutItem(menuDrawerItems.size() > 1 ? filterShortcutItem(menuDrawerItems.get(1)) : null,2,
                R.id.shortcut_item_2_layout, R.id.shortcut_item_2_background,
                R.id.shortcut_item_2_foreground, R.id.shortcut_item_2,
                R.id.shortcut_item_2_text);
        configureShortcutItem(menuDrawerItems.size() > 2 ? filterShortcutItem(menuDrawerItems.get(2)) : null,3,
                R.id.shortcut_item_3_layout, R.id.shortcut_item_3_background,
                R.id.shortcut_item_3_foreground, R.id.shortcut_item_3,
                R.id.shortcut_item_3_text);
        configureShortcutItem(menuDrawerItems.size() > 3 ? filterShortcutItem(menuDrawerItems.get(3)) : null,4,
                R.id.shortcut_item_4_layout, R.id.shortcut_item_4_background,
                R.id.shortcut_item_4_foreground, R.id.shortcut_item_4,
                R.id.shortcut_item_4_text);
        configureShortcutItem(menuDrawerItems.size() > 4 ? filterShortcutItem(menuDrawerItems.get(4)) : null,5,
                R.id.shortcut_item_5_layout, R.id.shortcut_item_5_background,
                R.id.shortcut_item_5_foreground, R.id.shortcut_item_5,
                R.id.shortcut_item_5_text);
    }

    /**
     * The toggle is shown only once, while hidden and when at least one shortcut exists; when the
     * audio bar is visible its position is adjusted instead of sliding it in.
     */
    private void configureShortcutMenu() {
        if (mShortcutToggleView != null) {
            if (mShortcutToggleView.getVisibility() != View.VISIBLE) {
                ArrayList<MenuDrawerItem> menuDrawerItems = getShortcutMenu();
                if (menuDrawerItems.size() > 0) {
                    mShortcutToggleView.setVisibility(View.VISIBLE);
                    if (getMainActivity().isAudioPlayBarVisible()) {
                        adjustShortcutToggle(true);
                    } else {
                        General.slideViewUp(null, mShortcutToggleView, 1500, 250f, 0f, true);
                    }
                }
            }
        }
    }

    /**
     * The station's "feed_menu" takes precedence, and the stored menu from LocalModel is used only
     * when the station has no such key. The ratings and analytics opt-out items are appended after
     * a parse failure too, so they always appear when enabled.
     */
    public static void configureNavigationMenu(MainActivity mainActivity, boolean isArtistFeed) {
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
        String mamsFeedMenuItems = null;
        try {
            JSONObject stationJSON = resolveCurrentStationJSON();
            if (stationJSON != null) {
                mamsFeedMenuItems = General.getText(stationJSON,"feed_menu",null);
            }
            if (mamsFeedMenuItems == null) {
                mamsFeedMenuItems = LocalModel.getMAMSFeedMenuItems(null);
            }
            if ((mamsFeedMenuItems != null) && (mamsFeedMenuItems.length() > 0)) {
                JSONObject feedMenuItems = new JSONObject(mamsFeedMenuItems);
                if (feedMenuItems != null) {
                    Collection<MenuDrawerItem> menuDrawerFeedItemsCollection = mainActivity.menuDrawerFeedItemsAt(feedMenuItems);
                    if (menuDrawerFeedItemsCollection != null) {
                        if (menuDrawerFeedItemsCollection.size() > 0) {
                            menuDrawerItems.addAll(menuDrawerFeedItemsCollection);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        if (LocalModel.nielsenRatingsEnabled()) {
            menuDrawerItems.add(mainActivity.menuDrawerNielsonOptOutItem());
        }
        if (LocalModel.quantcastEnabled()) {
            menuDrawerItems.add(mainActivity.menuDrawerQuantcastItem());
        }
        mainActivity.configureNavigationMenu(menuDrawerItems, resolveCurrentStationName(), isArtistFeed, true);
    }

    @Override
    protected void configureNavigationMenu() {
        configureNavigationMenu(getMainActivity(), isArtistFeed());
    }

    /**
     * Prefetches clip images in small timed batches on Timer threads; each batch schedules a new
     * manager that carries the cursor forward.
     */
    private class DownloadImagesManager {
        private int mIndex = -1;
        private Context mContext;
        private JSONArray mClips;
        private String mImageKey;

        public DownloadImagesManager(int index, Context context, JSONArray clips, String imageKey) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            mIndex = index;
            mContext = context;
            mClips = clips;
            mImageKey = imageKey;
            // Both bounds are 2000, so each following batch is scheduled after a delay of 2000 ms
            // built from the current cursor.
            long delay = General.random(2000, 2000);
            new Timer().schedule(new DownloadImagesTask(), delay);
        }

        public DownloadImagesManager(Context context, JSONArray clips, String imageKey) {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            mContext = context;
            mClips = clips;
            mImageKey = imageKey;
            // The first batch starts 2500 ms (2 * 1000 + 500) after creation; this constructor
            // leaves mIndex at -1 so the task begins with clip 0.
            new Timer().schedule(new DownloadImagesTask(), 1000*2 + 500);
        }

        class DownloadImagesTask extends TimerTask {

            @Override
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                try {
                    if (LocalModel.isNetworkAvailable()) {
                        // Both bounds are 2, so each batch covers up to two clips before the next
                        // manager is created.
                        long iterations = General.random(2, 2);
                        for (int i=0; i<iterations; i++) {
                            // Pre-increment advances the shared cursor before each read, so a
                            // manager built with index -1 starts at clip 0 and a later manager
                            // resumes just after the last clip handled; once the cursor passes the
                            // end the task returns without scheduling another batch, which is what
                            // ends the chain.
                            if (++mIndex >= mClips.length()) return;
                            JSONObject clipJSON = mClips.getJSONObject(mIndex);
                            if (clipJSON != null) {
                                boolean isNowPlaying = Boolean.valueOf(General.getText(clipJSON, "now_playing", "false"));
                                boolean isNowPlayingDefault = Boolean.valueOf(General.getText(clipJSON, "default_now_playing", "false"));
                                boolean isFeatured = Boolean.valueOf(General.getText(clipJSON, "featured", "false"));
                                // Now-playing, default now-playing and featured clips are skipped
                                // here; only ordinary clips are prefetched at 320 by 320 into a
                                // throwaway ImageView.
                                if (!isNowPlaying && !isNowPlayingDefault && !isFeatured) {
                                    String imageURL = General.getText(clipJSON, mImageKey);
                                    ImageView imageView = new ImageView(mContext);
                                    LocalModel.getSharedImageManager().download(imageURL, 320, 320, imageView, null, null);
                                }
                            }
                        }
                    }
                    // Schedule the next batch of downloads.
                    new DownloadImagesManager(mIndex, mContext, mClips, mImageKey);
                } catch (Exception e) {
                    try {
                        General.Log.v();
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }
    
}
