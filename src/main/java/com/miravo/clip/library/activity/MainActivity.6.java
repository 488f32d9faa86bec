package com.miravo.clip.library.activity;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.view.TabsView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MainActivity extends BaseActivity
    implements MoPubInterstitial.InterstitialAdListener,
        AudioManager.OnAudioFocusChangeListener,
        IPrerollModelCallback,
        IClipStreamModelCallback,
        IClipStreamModelPostCallback,
        IOnAirScheduleModelCallback,
        ISummaryModelCallback,
        General.ISlideViewCallback,
        General.IFadeViewCallback,
        IFavoritesModelGetCallback,
        IFavoritesModelPostCallback,
        IFavoritesModelDeleteCallback,
        LibraryActivity.IGeneralEditTextDialogCallback,
        IFMRadioEventListener {

    private View mStreamingFragmentView, mAudioPlayerBarFragmentView, mProminentContentView;
    private TabsView mProminentContentTabsView;

    private Handler mStreamingPanelAutoCloseHandler = null;

    private boolean mStreamingPlayerVisible = false, mStreamingButtonWasPressed = false;

    @Override
    public void onSlideViewDownEnd(final View view) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Clearing the animation first stops the finished animation's transform from fighting the
        // margin and visibility set below.
        view.clearAnimation();

        // The streaming panel has finished sliding into place: its margins are reset to zero so it
        // stays there once the animation is cleared.
        if (view == mStreamingFragmentView) {
            mStreamingPlayerVisible = true;

            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);

            mStreamingFragmentView.requestLayout();

            mStreamingFragmentView.setVisibility(View.VISIBLE);
        } else if (view == mAudioPlayerBarFragmentView) {
            // The bar is hidden before its margin is moved up by 90, so it is not drawn at the
            // offset position while the layout updates.
            mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);

            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams())
                    .setMargins(0, -90, 0, 0);

            mAudioPlayerBarFragmentView.requestLayout();

            // Fragments are told after the layout change so they can adjust to the bar's new
            // visibility.
            final IBaseFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.audioPlayerBarVisibilityChanged();
            }
        } else if (view == mProminentContentTabsView) {
            ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams())
                    .setMargins(0, 0, 0, 0);

            mProminentContentTabsView.requestLayout();
        }
    }

    @Override
    public void onSlideViewUpEnd(final View view) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        view.clearAnimation();

        // The streaming panel has finished sliding up: it is hidden and parked 350 above its
        // place, ready for the next slide down.
        if (view == mStreamingFragmentView) {
            mStreamingFragmentView.setVisibility(View.INVISIBLE);

            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams())
                    .setMargins(0, -350, 0, 0);

            mStreamingFragmentView.requestLayout();
        } else if (view == mAudioPlayerBarFragmentView) {
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams())
                    .setMargins(0, 0, 0, 0);

            mAudioPlayerBarFragmentView.requestLayout();

            // The bar is made visible only after its margins are restored, so it first appears in
            // its resting position.
            mAudioPlayerBarFragmentView.setVisibility(View.VISIBLE);

            final IBaseFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.audioPlayerBarVisibilityChanged();
            }
        } else if (view == mProminentContentView) {
            mProminentContentTabsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFadeViewOutEnd(final View view) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Clearing the animation first stops the finished fade from leaving the view's alpha
        // applied after it is hidden.
        view.clearAnimation();

        view.setVisibility(View.INVISIBLE);
    }

    public void audioPlayerBarVisibilityChanged() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final IBaseFragment fragment = getCurrentFragment();

        if (fragment != null) {
            fragment.audioPlayerBarVisibilityChanged();
        }
    }

    public void hideProminentContentTabs(final boolean shouldAnimate) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Nothing is done when the tabs are already hidden, so repeated calls are harmless.
        if (mProminentContentTabsView.getVisibility() == View.VISIBLE) {
            if (shouldAnimate) {
                // The slide is posted rather than started directly, so it begins on a later pass
                // of the main message loop. The 140 distance matches the -140 offset used in
                // displayProminentContentTabs.
                final Handler handler = new Handler();

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        General.slideViewUp(
                                MainActivity.this,
                                mProminentContentView,
                                250,
                                0f,
                                140f,
                                false);
                    }
                });
            } else {
                mProminentContentTabsView.setVisibility(View.GONE);
            }
        }
    }

    public void displayProminentContentTabs(final boolean shouldAnimate) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Tabs are shown only when there is at least one tab; an empty tab bar stays hidden.
        if ((mProminentContentTabsView.getVisibility() != View.VISIBLE) &&
                (mProminentContentTabsView.getTabCount() > 0)) {
            if (shouldAnimate) {
                ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams())
                        .setMargins(0, -140, 0, 0);

                mProminentContentTabsView.requestLayout();

                mProminentContentTabsView.setVisibility(View.VISIBLE);

                General.slideViewDown(this, mProminentContentTabsView, 500, 140f, false);
            } else {
                ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams())
                        .setMargins(0, 0, 0, 0);

                mProminentContentTabsView.requestLayout();

                mProminentContentTabsView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setProminentContentTabSelectedColors(final String backgroundColor, final String textColor) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.setTabSelectedColors(backgroundColor, textColor);
    }

    public void setProminentContentTabUnselectedColors(final String backgroundColor, final String textColor) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.setTabUnselectedColors(backgroundColor, textColor);
    }

    public void prominentContentTabSelected(final int index) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.tabSelected(index);
    }

    public int getProminentContentTabCount() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return mProminentContentTabsView.getTabCount();
    }

    public void clearProminentContentTabs() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.clearTabs();
    }

    public void addProminentContentTab(final boolean is_selected, final String text,
                                       final TabsView.ITabsCallbackInterface callbackInterface) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mProminentContentTabsView.addTab(is_selected, text, callbackInterface);
    }

    @SuppressWarnings("deprecation")
    private void configureActionBar(final Fragment fragment) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final TextView title, sub_title;

        // The action bar is set up only when no fragment is given. For a non-null fragment this
        // method changes nothing.
        if (fragment == null) {
            getActionBar().setBackgroundDrawable(
                new ColorDrawable(
                    Color.parseColor(
                        getResources().getString(R.color.color_white))));

            getActionBar().setCustomView(R.layout.main_action_bar);

            title = ((TextView)getActionBar().getCustomView().findViewById(R.id.title));

            title.setTypeface(LocalModel.getTypeface());

            sub_title = ((TextView)getActionBar().getCustomView().findViewById(R.id.sub_title));

            sub_title.setTypeface(LocalModel.getTypeface());

            // All action bar actions start disabled in this default state.
            setClipListActionEnabled(false);

            setSearchActionEnabled(false);

            setOpenExternalActionEnabled(false);

            setUpActionEnabled(false);
        }
    }

    @Override
    protected void onMenuDrawerClosed() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Closing the drawer clears the streaming button flag and cancels any pending auto-close
        // of the streaming panel.
        fragmentOnMenuDrawerClosed(getCurrentFragment());

        mStreamingButtonWasPressed = false;

        if (mStreamingPanelAutoCloseHandler != null) {
            // Messages with what == 0 are removed, and the handler is dropped, so a stale
            // auto-close cannot fire later.
            mStreamingPanelAutoCloseHandler.removeMessages(0);

            mStreamingPanelAutoCloseHandler = null;
        }
    }

    @Override
    protected void onMenuDrawerOpened() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final IBaseFragment fragment = getCurrentFragment();

        if (fragment != null) {
            fragmentOnMenuDrawerOpened(fragment);

            String station_code = null;

            // These fragment types report the menu open with no station code; every other fragment
            // reports the current feed station code.
            if ((fragment instanceof PodcastFragment) ||
                    (fragment instanceof PortalFragment) ||
                    (fragment instanceof StationSearchFragment) ||
                    (fragment instanceof WebViewFragment)) {
                station_code = null;
            } else {
                station_code = LocalModel.getFeedStationCode();
            }

            eventMenuOpen(station_code, false);
        }

        // The same reset as on close, so the streaming button flag and auto-close timer never
        // carry across drawer state changes.
        mStreamingButtonWasPressed = false;

        if (mStreamingPanelAutoCloseHandler != null) {
            mStreamingPanelAutoCloseHandler.removeMessages(0);

            mStreamingPanelAutoCloseHandler = null;
        }
    }

    /**
     * Maps an icon code string such as "U+e600" to the matching icon string resource. An unknown
     * code returns an empty string rather than null. A null argument throws NullPointerException
     * because equals is called on it.
     */
    private String getMenuIcon(final String unicode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Maps icon font code points to their icon strings
        if (unicode.equals("U+e600")) {
            return getResources().getString(R.string.icon_opened);
        } else if (unicode.equals("U+e601")) {
            return getResources().getString(R.string.icon_twitter);
        } else if (unicode.equals("U+e602")) {
            return getResources().getString(R.string.icon_text);
        } else if (unicode.equals("U+e603")) {
            return getResources().getString(R.string.icon_share);
        } else if (unicode.equals("U+e604")) {
            return getResources().getString(R.string.icon_settings);
        } else if (unicode.equals("U+e605")) {
            return getResources().getString(R.string.icon_search);
        } else if (unicode.equals("U+e606")) {
            return getResources().getString(R.string.icon_privacy);
        } else if (unicode.equals("U+e607")) {
            return getResources().getString(R.string.icon_phone);
        } else if (unicode.equals("U+e608")) {
            return getResources().getString(R.string.icon_options);
        } else if (unicode.equals("U+e609")) {
            return getResources().getString(R.string.icon_location);
        } else if (unicode.equals("U+e60a")) {
            return getResources().getString(R.string.icon_like);
        } else if (unicode.equals("U+e60b")) {
            return getResources().getString(R.string.icon_help);
        } else if (unicode.equals("U+e60c")) {
            return getResources().getString(R.string.icon_hamburger);
        } else if (unicode.equals("U+e60d")) {
            return getResources().getString(R.string.icon_facebook);
        } else if (unicode.equals("U+e60e")) {
            return getResources().getString(R.string.icon_email);
        } else if (unicode.equals("U+e60f")) {
            return getResources().getString(R.string.icon_dropbox);
        } else if (unicode.equals("U+e610")) {
            return getResources().getString(R.string.icon_dislike);
        } else if (unicode.equals("U+e611")) {
            return getResources().getString(R.string.icon_consumed);
        } else if (unicode.equals("U+e612")) {
            return getResources().getString(R.string.icon_cliplogo);
        } else if (unicode.equals("U+e613")) {
            return getResources().getString(R.string.icon_cliplist);
        } else if (unicode.equals("U+e614")) {
            return getResources().getString(R.string.icon_chevron_right);
        } else if (unicode.equals("U+e615")) {
            return getResources().getString(R.string.icon_alarm);
        } else if (unicode.equals("U+e616")) {
            return getResources().getString(R.string.icon_account);
        } else if (unicode.equals("U+e617")) {
            return getResources().getString(R.string.icon_plus_sign);
        } else if (unicode.equals("U+e618")) {
            return getResources().getString(R.string.icon_down_arrow);
        } else if (unicode.equals("U+e619")) {
            return getResources().getString(R.string.icon_browse_stations);
        } else if (unicode.equals("U+e61a")) {
            return getResources().getString(R.string.icon_browse_pointer);
        } else if (unicode.equals("U+e61b")) {
            return getResources().getString(R.string.icon_right_arrow);
        } else if (unicode.equals("U+e61c")) {
            return getResources().getString(R.string.icon_stop);
        } else if (unicode.equals("U+e61d")) {
            return getResources().getString(R.string.icon_play);
        } else if (unicode.equals("U+e61e")) {
            return getResources().getString(R.string.icon_pause);
        } else if (unicode.equals("U+e61f")) {
            return getResources().getString(R.string.icon_microphone);
        } else if (unicode.equals("U+e620")) {
            return getResources().getString(R.string.icon_world);
        } else if (unicode.equals("U+e621")) {
            return getResources().getString(R.string.icon_text_duplicate);
        } else if (unicode.equals("U+e622")) {
            return getResources().getString(R.string.icon_calendar);
        } else if (unicode.equals("U+e623")) {
            return getResources().getString(R.string.icon_videos);
        } else if (unicode.equals("U+e624")) {
            return getResources().getString(R.string.icon_perks);
        } else if (unicode.equals("U+e625")) {
            return getResources().getString(R.string.icon_rss);
        } else if (unicode.equals("U+e626")) {
            return getResources().getString(R.string.icon_dislike_new);
        } else if (unicode.equals("U+e627")) {
            return getResources().getString(R.string.icon_like_new);
        } else if (unicode.equals("U+e628")) {
            return getResources().getString(R.string.icon_play_big);
        } else if (unicode.equals("U+e629")) {
            return getResources().getString(R.string.icon_play_small);
        } else if (unicode.equals("U+e62a")) {
            return getResources().getString(R.string.icon_stop_big);
        } else if (unicode.equals("U+e62b")) {
            return getResources().getString(R.string.icon_stop_small);
        } else if (unicode.equals("U+e62c")) {
            return getResources().getString(R.string.icon_chevron_left);
        } else if (unicode.equals("U+e62d")) {
            return getResources().getString(R.string.icon_artist_feed);
        } else if (unicode.equals("U+e62e")) {
            return getResources().getString(R.string.icon_alert);
        } else if (unicode.equals("U+e62f")) {
            return getResources().getString(R.string.icon_favorite_off);
        } else if (unicode.equals("U+e630")) {
            return getResources().getString(R.string.icon_favorite_on);
        } else if (unicode.equals("U+e631")) {
            return getResources().getString(R.string.icon_play_broadcast);
        } else if (unicode.equals("U+e632")) {
            return getResources().getString(R.string.icon_play_stream);
        } else if (unicode.equals("U+e633")) {
            return getResources().getString(R.string.icon_stop_broadcast);
        } else if (unicode.equals("U+e634")) {
            return getResources().getString(R.string.icon_stop_stream);
        } else if (unicode.equals("U+e635")) {
            return getResources().getString(R.string.icon_contest);
        } else if (unicode.equals("U+e636")) {
            return getResources().getString(R.string.icon_close);
        } else if (unicode.equals("U+e637")) {
            // There are no cases for U+e638 to U+e63c, so those codes fall through to the empty
            // string.
            return getResources().getString(R.string.icon_dj_feed);
        } else if (unicode.equals("U+e63d")) {
            return getResources().getString(R.string.icon_podcast_resume);
        } else if (unicode.equals("U+e63e")) {
            return getResources().getString(R.string.icon_checkbox_checked);
        } else if (unicode.equals("U+e63f")) {
            return getResources().getString(R.string.icon_checkbox_unchecked);
        } else if (unicode.equals("U+e640")) {
            return getResources().getString(R.string.icon_buy_now);
        } else if (unicode.equals("U+e641")) {
            return getResources().getString(R.string.icon_speaker_on);
        } else if (unicode.equals("U+e642")) {
            return getResources().getString(R.string.icon_speaker_off);
        } else if (unicode.equals("U+e643")) {
            return getResources().getString(R.string.icon_list);
        } else if (unicode.equals("U+e644")) {
            return getResources().getString(R.string.icon_star_full);
        } else if (unicode.equals("U+e645")) {
            return getResources().getString(R.string.icon_filter);
        } else if (unicode.equals("U+e646")) {
            return getResources().getString(R.string.icon_cliplist_2);
        } else if (unicode.equals("U+e647")) {
            return getResources().getString(R.string.icon_hamburger_2);
        } else if (unicode.equals("U+e648")) {
            return getResources().getString(R.string.icon_carrot_up);
        } else if (unicode.equals("U+e649")) {
            return getResources().getString(R.string.icon_carrot_down);
        } else if (unicode.equals("U+e64a")) {
            return getResources().getString(R.string.icon_music);
        } else if (unicode.equals("U+e64b")) {
            return getResources().getString(R.string.icon_camera);
        } else if (unicode.equals("U+e64c")) {
            return getResources().getString(R.string.icon_profile);
        } else if (unicode.equals("U+e64d")) {
            return getResources().getString(R.string.icon_file_text);
        } else if (unicode.equals("U+e64e")) {
            return getResources().getString(R.string.icon_folder_download);
        } else if (unicode.equals("U+e64f")) {
            return getResources().getString(R.string.icon_cart);
        } else if (unicode.equals("U+e650")) {
            return getResources().getString(R.string.icon_cancel_circle);
        } else if (unicode.equals("U+e651")) {
            return getResources().getString(R.string.icon_play_2);
        } else if (unicode.equals("U+e652")) {
            return getResources().getString(R.string.icon_stop_2);
        } else if (unicode.equals("U+e653")) {
            return getResources().getString(R.string.icon_info);
        } else if (unicode.equals("U+e654")) {
            return getResources().getString(R.string.icon_share_2);
        } else if (unicode.equals("U+e655")) {
            return getResources().getString(R.string.icon_artist_feed_2);
        } else if (unicode.equals("U+e656")) {
            return getResources().getString(R.string.icon_bookmark);
        } else if (unicode.equals("U+e657")) {
            return getResources().getString(R.string.icon_close_2);
        } else if (unicode.equals("U+e658")) {
            return getResources().getString(R.string.icon_dj_feed_2);
        } else if (unicode.equals("U+e659")) {
            return getResources().getString(R.string.icon_heart);
        } else if (unicode.equals("U+e65a")) {
            return getResources().getString(R.string.icon_more);
        } else if (unicode.equals("U+e65b")) {
            return getResources().getString(R.string.icon_play_3);
        } else if (unicode.equals("U+e65c")) {
            return getResources().getString(R.string.icon_stop_3);
        } else if (unicode.equals("U+e65d")) {
            return getResources().getString(R.string.icon_calendar_2);
        } else if (unicode.equals("U+e65e")) {
            return getResources().getString(R.string.icon_lyrics_2);
        } else if (unicode.equals("U+e65f")) {
            return getResources().getString(R.string.icon_shows);
        } else if (unicode.equals("U+e660")) {
            return getResources().getString(R.string.icon_lyrics);
        } else if (unicode.equals("U+e661")) {
            return getResources().getString(R.string.icon_stop_4);
        } else if (unicode.equals("U+e662")) {
            return getResources().getString(R.string.icon_bookmark_2);
        } else if (unicode.equals("U+e663")) {
            return getResources().getString(R.string.icon_dj_feed_3);
        } else {
            return "";
        }
    }

    /**
     * Returns the menu item keys ordered by each item's "order" field. Returns an empty list when
     * menu_items is null or empty, and skips entries whose value is an empty object.
     */
    private List<String> getMenuItemKeysSorted(final JSONObject menu_items) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final List<String> keys = new ArrayList<String>();
        String order, padded_order;
        int order_length;

        if ((menu_items != null) && (menu_items.length() > 0)) {
            try {
                final Iterator<?> iterator = menu_items.keys();
                String key;
                JSONObject jsonObject;

                while (iterator.hasNext()) {
                    key = (String) iterator.next();

                    jsonObject = menu_items.getJSONObject(key);

                    if ((jsonObject != null) && (jsonObject.length() > 0)) {
                        order = General.getText(jsonObject, "order");

                        order_length = order.length();

                        // Only orders shorter than 10 characters are kept; an order of 10 or more
                        // characters drops that menu item from the result entirely.
                        if (order_length < 10) {
                            final char[] char_array = new char[10 - order_length];

                            Arrays.fill(char_array, '0');

                            // Left-pads the order with zeros to exactly 10 characters so that a
                            // plain string sort matches numeric order; for example "7" becomes
                            // "0000000007" and "12" becomes "0000000012", which sort correctly
                            // where "12" would otherwise sort before "7".
                            padded_order = String.format("%s%s", new String(char_array), order);

                            // Each entry is "paddedOrder:key", so callers must strip the first 11
                            // characters (10 digits plus the colon) to recover the key. Items with
                            // equal order fall back to sorting by key.
                            keys.add(String.format("%s:%s", padded_order, key));
                        }
                    }
                }

                // A JSONException from any item aborts the whole loop; keys collected before the
                // failure are still sorted and returned, but later items are lost.
                Collections.sort(keys);
            } catch (final JSONException e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception e1) {
                }
            }
        }

        return keys;
    }

    /**
     * Reports whether the station menu JSON holds a usable value under the given key.
     */
    private boolean getApplicationResourceAvailable(final String key) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        final JSONObject station_menu_json = LibraryFragment
                .resolveStationMenuJSON();

        final String url = General.getText(station_menu_json, key, null);

        // The value "{}" counts as unavailable as well as a missing key, so an empty JSON object
        // stored under the key does not enable the resource.
        return ((url != null) && (!url.equals("{}")));
    }

    /**
     * Alarm clock support is offered only when a non-portal fragment is shown and the current
     * station's feed_type is "STATION", compared case-insensitively. A missing station, missing
     * feed_type or empty feed_type all give false.
     */
    private boolean getApplicationResourceAlarmClockSupported() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        IBaseFragment fragment = getCurrentFragment();

        if ((fragment == null) || (fragment instanceof PortalFragment)) {
            return false;
        }

        final JSONObject streaming_station_json = LibraryFragment
                .resolveCurrentStationJSON();

        if (streaming_station_json != null) {
            final String feed_type = General.getText(streaming_station_json,
                    "feed_type", null);

            if ((feed_type != null) && (!feed_type.isEmpty())) {
                return feed_type.toUpperCase().equals("STATION");
            }
        }

        return false;
    }
}
