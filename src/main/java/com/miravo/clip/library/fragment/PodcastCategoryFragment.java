/*
 * Shows a list of podcast entries, each a name and a URL, and opens the episodes screen for the
 * one tapped. create stores the payload as arguments; onCreateView builds the list, adapter and
 * click listener; onViewCreated reads the payload and then the entries, and either simulates a tap
 * on a sole entry or enables the screen. A non-empty "item" payload switches the fragment into
 * prominent mode, which changes the adapter type, the click handler, the action bar, the
 * navigation menu and impression tracking. onDisable saves the action bar so configureActionBar
 * can restore it in prominent mode.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.PodcastCategoryViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PodcastCategoryCell;
import com.miravo.clip.library.view.PodcastShowCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PodcastCategoryFragment extends BaseFragment {

    private View mPodcastFragmentView = null;
    private PodcastCategoryViewAdapter mPodcastCategoryListViewAdapter = null;
    private TextView mTitle = null;
    /**
     * Set only from a non-blank payload title; while null, the literal "Podcasts" is used instead
     * in the action bar, the click bundles and the URL-built entry.
     */
    private String mCustomTitle = null;
    /**
     * Stored with a leading '#' added when the payload value has none, e.g. "1A2B3C" becomes
     * "#1A2B3C", so Color.parseColor can read it; the same applies to mTextColor.
     */
    private String mBackgroundColor = null;
    private String mTextColor = null;
    private String mURL = null;
    private String mTab = null;
    /**
     * Raw JSON object text taken from the item payload; when set it wins over mURL and the station
     * menu in loadPodcasts.
     */
    private String mPodcasts = null;
    private boolean mEnabled = false;
    /**
     * Unlike mEnabled, this is never cleared, so it marks whether onEnable has run at least once.
     */
    private boolean mAlreadyEnabled = false;
    /**
     * Becomes true once a non-empty item payload arrives and selects show cells, impression
     * recording and the saved action bar.
     */
    private boolean mProminentContent = false;
    private View mPodcastListView = null;
    private ListView mPodcastList = null;
    private TextView mActionBarTitle = null;
    /**
     * Captured in onDisable, together with mActionBarCustomView, and put back by
     * configureActionBar in prominent mode.
     */
    private int mActionBarDisplayOptions = 0;
    private View mActionBarCustomView = null;


    /**
     * The payload is only attached as arguments here; it is read later by loadPayload in
     * onViewCreated.
     */
    public static PodcastCategoryFragment create(Bundle payload) {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        PodcastCategoryFragment podcastCategoryFragment = new PodcastCategoryFragment();
        podcastCategoryFragment.setArguments(payload);

        return podcastCategoryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);

        try {
            Log.v();
        } catch (Exception ex) {
        }

        mPodcastFragmentView = layoutInflater.inflate(R.layout.podcast_category_fragment, viewGroup, false);
        // Must come before initializeState and loadPayload, which use the list, adapter and mTitle
        // it creates.
        initializeControls();
        initializeState();

        return mPodcastFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            Log.v();
        } catch (Exception ex) {
        }

        // loadPayload must run first because it sets mPodcasts, mURL and mCustomTitle, which pick
        // the source loadPodcasts reads.
        loadPayload();
        loadPodcasts();

        // With exactly one entry the list is skipped: a fresh view for position 0 is built and
        // passed as a tap on it, so the episodes screen opens at once; zero or several entries
        // take the onEnable path.
        if (mPodcastCategoryListViewAdapter.getCount() == 1) {
            mPodcastList.performItemClick(mPodcastList.getAdapter().getView(0, null, null), 0, mPodcastList.getItemIdAtPosition(0));
        } else {
            onEnable();
        }
    }

    @Override
    public void onEnable() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        // Reduces to: hide the player bar unless in prominent mode on its first enable. Trace:
        // prominent true and mAlreadyEnabled false leaves the bar alone; any later enable hides
        // it.
        if ((mProminentContent == false) || (mProminentContent == true && mAlreadyEnabled == true)) {
            hideAudioPlayerBar();
        }

        // A single-entry list is never shown on enable; the fragment backs out instead, so closing
        // the auto-opened episodes screen does not land on a one-row list.
        if (mPodcastCategoryListViewAdapter.getCount() == 1) {
            getMainActivity().onBackPressed();
        } else {
            configureActionBar();
            configureNavigationMenu();
            mPodcastCategoryListViewAdapter.notifyDataSetChanged();
        }

        mEnabled = true;
        // Set after the player-bar check so that the first call still sees false.
        mAlreadyEnabled = true;
    }

    public boolean isEnabled() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        return mEnabled;
    }

    @Override
    protected void onNetworkAvailable() {
    }

    @Override
    protected void onNetworkUnvailable() {
    }

    private void loadPayload() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        Bundle bundle = getArguments();

        if (bundle != null) {
            String item = bundle.getString("item");

            // An empty object, like the one onPodcastShowCellClick puts in its bundle, keeps
            // category mode.
            if (item != null && item.equals("{}") == false) {
                // Mode and adapter type are set before parsing, so a malformed item still gives
                // prominent mode; the exception is dropped and later fields stay unread.
                try {
                    mProminentContent = true;
                    mPodcastCategoryListViewAdapter.setType(true);

                    JSONObject itemJSON = new JSONObject(item);

                    // Writing the item's title back into the arguments lets the title check below
                    // treat it like a top-level title.
                    bundle.putString("title", General.getText(itemJSON, "title"));
                    // Replaces the station name that initializeControls put in mTitle.
                    mTitle.setText(General.getText(itemJSON, "subtitle"));
                    mTab = General.getText(itemJSON, "tab");
                    mPodcasts = General.getText(itemJSON, "podcasts");
                } catch (Exception ex) {
                }
            }

            String title = bundle.getString("title");

            if (title != null && title.trim().length() > 0) {
                mCustomTitle = title;
            }

            String backgroundColor = bundle.getString("background_color");

            if (backgroundColor != null && backgroundColor.trim().length() > 0) {
                // The '#' is added only when the value has none anywhere in it.
                if (backgroundColor.contains("#") == false) {
                    backgroundColor = String.format("#%s", backgroundColor);
                }

                mBackgroundColor = backgroundColor;

                mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
                mTitle.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
                mPodcastCategoryListViewAdapter.setBackgroundColor(mBackgroundColor);
            }

            String textColor = bundle.getString("text_color");

            if (textColor != null && textColor.trim().length() > 0) {
                if (textColor.contains("#") == false) {
                    textColor = String.format("#%s", textColor);
                }

                mTextColor = textColor;

                mTitle.setTextColor(Color.parseColor(mTextColor));
                mPodcastCategoryListViewAdapter.setTextColor(mTextColor);
            }

            String url = bundle.getString("url");

            if (url != null && url.trim().length() > 0) {
                mURL = url;
            }
        }
    }

    private void loadPodcasts() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        // Source order: item podcasts, then the station menu's "podcasts" when there is no URL,
        // then a one-entry object built from the URL.
        String podcasts = null;

        if (mPodcasts != null) {
            podcasts = mPodcasts;
        } else {
            if (mURL == null) {
                JSONObject currentStationJSON = LibraryFragment.resolveStationMenuJSON();

                if (currentStationJSON != null) {
                    podcasts = General.getText(currentStationJSON, "podcasts", null);
                }
            } else {
                if (mCustomTitle != null) {
                    // E.g. title "Local News" gives {"Local News":"<url>"}, a single entry, which
                    // makes onViewCreated open it directly.
                    podcasts = String.format("{\"%s\":\"%s\"}", mCustomTitle, mURL);
                } else {
                    podcasts = String.format("{\"%s\":\"%s\"}", "Podcasts", mURL);
                }
            }
        }

        if (podcasts != null && podcasts.isEmpty() == false) {
            try {
                JSONObject podcastsJSON = new JSONObject(podcasts);

                if (podcastsJSON != null) {
                    List<String> list = new ArrayList<String>();
                    Map<String, String> map = new HashMap<String, String>();
                    Iterator<?> keys = podcastsJSON.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = podcastsJSON.getString(key);

                        list.add(key);
                        map.put(key, value);
                    }

                    // JSON key order is not fixed, so names are sorted in case-sensitive String
                    // order for a stable list: "news", "Arts", "Sports" become "Arts", "Sports",
                    // "news". The map keeps each name's URL.
                    Collections.sort(list);

                    for (String key1 : list) {
                        // The pair's name is the row label and its value the URL.
                        mPodcastCategoryListViewAdapter.add(new BasicNameValuePair(key1, map.get(key1)));
                    }
                }
            } catch (Exception ex) {
                // Parsing runs before any add, so a failure leaves the adapter empty and
                // onViewCreated enables an empty list.
                try {
                    Log.w(ex.getMessage());
                } catch (Exception ex1) {
                }
            }
        }
    }

    @Override
    public void onDisable() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        // Saves whatever bar is showing as this fragment leaves, so it can be reinstated when
        // prominent mode re-enables.
        mActionBarDisplayOptions = getActionbar().getDisplayOptions();
        mActionBarCustomView = getActionbar().getCustomView();

        // Impressions are only recorded in prominent mode, so only then are they flushed.
        if (mProminentContent) {
            getMainActivity().flushPodcastShowImpressions();
        }

        mEnabled = false;
    }

    private void initializeControls() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        mPodcastListView = mPodcastFragmentView.findViewById(R.id.podcast_list);
        mPodcastCategoryListViewAdapter = new PodcastCategoryViewAdapter(getMainActivity(), this, R.id.podcastlist);

        // An invisible, transparent footer whose background is empty_footer pads the end of the
        // list by the drawable's size without showing anything.
        ImageView hack = new ImageView(getMainActivity());

        hack.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
        hack.setAlpha(0);
        hack.setVisibility(View.INVISIBLE);

        mPodcastList = (ListView) mPodcastListView.findViewById(R.id.podcastlist);
        mPodcastList.setFooterDividersEnabled(false);
        // Added before setAdapter, which older Android versions require for footers.
        mPodcastList.addFooterView(hack);
        mPodcastList.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(Integer.valueOf(R.color.color_light_gray)))));
        mPodcastList.setDividerHeight(1);
        mPodcastList.setAdapter(mPodcastCategoryListViewAdapter);
        mTitle = (TextView) mPodcastFragmentView.findViewById(R.id.title);
        // Default heading is the station name; loadPayload may overwrite it with the item's
        // subtitle.
        mTitle.setText(resolveCurrentStationName());
        mTitle.setTypeface(LocalModel.getTypeface());
        // Selection is what lets a marquee-ellipsized TextView scroll when its layout asks for
        // marquee.
        mTitle.setSelected(true);
    }

    private void onPodcastShowCellClick(View view) {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        try {
            // Any failure here, including a cast of a non-show view, is logged below and the tap
            // does nothing.
            PodcastShowCell podcastShowCell = (PodcastShowCell) view;

            if (podcastShowCell.isHapticFeedbackEnabled() == true) {
                podcastShowCell.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            Bundle bundle = new Bundle();

            bundle.putString("tab", getTabName());
            // Passes an empty JSON object, "{}", as the item.
            bundle.putString("item", new JSONObject().toString());

            if (mCustomTitle != null) {
                bundle.putString("title", mCustomTitle);
            } else {
                bundle.putString("title", "Podcasts");
            }

            bundle.putString("subtitle", podcastShowCell.getTitle());
            bundle.putString("episodes_url", podcastShowCell.getEpisodesURL());

            if (mBackgroundColor != null) {
                bundle.putString("background_color", mBackgroundColor);
            }

            if (mTextColor != null) {
                bundle.putString("text_color", mTextColor);
            }

            // Station fields come from the inherited resolver, while the impression uses
            // LibraryFragment's static one.
            JSONObject currentStationJSON = resolveCurrentStationJSON();

            bundle.putString("image_url", General.getText(currentStationJSON, "tile_url"));
            bundle.putString("description", General.getText(currentStationJSON, "name"));
            bundle.putString("station_feed_code", General.getText(currentStationJSON, "feed_code"));
            bundle.putString("station_call_sign", General.getText(currentStationJSON, "call_sign"));
            getMainActivity().displayPodcastEpisodesFragment(bundle);
            // Called after navigation, so if opening the episodes screen throws, no impression is
            // recorded.
            recordPodcastShowImpression(podcastShowCell);
        } catch (Exception ex) {
            try {
                Log.w(ex.getMessage());
            } catch (Exception ex1) {
            }
        }
    }

    private void recordPodcastShowImpression(final PodcastShowCell podcastShowCell) {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        // A Handler made here posts to the current thread's looper, so the impression runs after
        // this click finishes, reading mTab at that time.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                int position = podcastShowCell.getPosition();
                String tab = null;

                if (TextUtils.isEmpty(mTab) == false) {
                    // E.g. mTab "music" gives "feed_music"; a null or empty mTab leaves tab null.
                    tab = String.format("feed_%s", mTab);
                }

                JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();
                String stationFeedCode = General.getText(currentStationJSON, "feed_code");
                String stationCallSign = General.getText(currentStationJSON, "call_sign");
                String title = podcastShowCell.getTitle();
                String episodesURL = podcastShowCell.getEpisodesURL();
                // Subscription state comes from a cache keyed by the episodes URL and the station
                // call sign.
                boolean subscribed = LibraryFragment.getCachedPodcastShowSubscribed(episodesURL, stationCallSign);

                LibraryFragment.flushPodcastShowImpression(getResources(), position, tab, null, stationFeedCode, title, episodesURL, subscribed);
            }
        });
    }

    /**
     * Null unless the item payload supplied a "tab"; it fills the "tab" key of show-click bundles.
     */
    public String getTabName() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        return mTab;
    }

    private void onPodcastCategoryCellClick(View view) {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        try {
            PodcastCategoryCell podcastCategoryCell = (PodcastCategoryCell) view;

            // The cell is marked selected before navigation; unlike show clicks, no tab, item or
            // impression is added.
            podcastCategoryCell.setSelected();

            if (podcastCategoryCell.isHapticFeedbackEnabled() == true) {
                podcastCategoryCell.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            Bundle bundle = new Bundle();

            if (mCustomTitle != null) {
                bundle.putString("title", mCustomTitle);
            } else {
                bundle.putString("title", "Podcasts");
            }

            bundle.putString("subtitle", podcastCategoryCell.getTitle());
            bundle.putString("episodes_url", podcastCategoryCell.getURL());

            if (mBackgroundColor != null) {
                bundle.putString("background_color", mBackgroundColor);
            }

            if (mTextColor != null) {
                bundle.putString("text_color", mTextColor);
            }

            JSONObject currentStationJSON = resolveCurrentStationJSON();

            bundle.putString("image_url", General.getText(currentStationJSON, "tile_url"));
            bundle.putString("description", General.getText(currentStationJSON, "name"));
            bundle.putString("station_feed_code", General.getText(currentStationJSON, "feed_code"));
            bundle.putString("station_call_sign", General.getText(currentStationJSON, "call_sign"));
            getMainActivity().displayPodcastEpisodesFragment(bundle);
        } catch (Exception ex) {
            try {
                Log.w(ex.getMessage());
            } catch (Exception ex1) {
            }
        }
    }

    private void initializeState() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        mPodcastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Log.v();
                } catch (Exception ex) {
                }

                // The mode is checked per tap, so the payload must already be loaded; the
                // simulated tap in onViewCreated comes after loadPayload.
                if (mProminentContent) {
                    onPodcastShowCellClick(view);
                } else {
                    onPodcastCategoryCellClick(view);
                }
            }
        });
    }

    @Override
    protected void onAppPreferencesChanged(String strKey, String strValue) {
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        try {
            Log.v();
        } catch (Exception ex) {
        }

        // In prominent mode the bar is restored only if onDisable saved a custom view; on the
        // first enable nothing has been saved and the bar is left as super set it.
        if (mProminentContent == true) {
            if (mActionBarCustomView != null) {
                getActionbar().setDisplayOptions(mActionBarDisplayOptions);
                getActionbar().setCustomView(mActionBarCustomView);
            }
        } else {
            // Category mode uses fixed display options and a white bar that a payload background
            // color then overrides.
            getActionbar().setDisplayOptions(22);
            getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(Integer.valueOf(R.color.color_white)))));
            getActionbar().setCustomView(R.layout.podcast_action_bar);
            // Looked up again on each call because setCustomView with a layout id inflates a new
            // view.
            mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
            mActionBarTitle.setTypeface(LocalModel.getTypeface());

            if (mCustomTitle != null) {
                mActionBarTitle.setText(mCustomTitle);
            } else {
                mActionBarTitle.setText("Podcasts");
            }

            mActionBarTitle.setSelected(true);

            if (mBackgroundColor != null) {
                getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor)));
                mActionBarTitle.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
            }

            if (mTextColor != null) {
                mActionBarTitle.setTextColor(Color.parseColor(mTextColor));
            }
        }

        // These actions are turned off in both modes before the bar is shown.
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
        getActionbar().show();
    }

    @Override
    protected void configureNavigationMenu() {
        try {
            Log.v();
        } catch (Exception ex) {
        }

        if (mProminentContent) {
            // Prominent mode hands the menu to FeedFragment; category mode passes an empty item
            // list to the activity.
            FeedFragment.configureNavigationMenu(getMainActivity(), false);
        } else {
            ArrayList<MenuDrawerItem> mainMenuDrawerItems = new ArrayList<MenuDrawerItem>();

            getMainActivity().configureNavigationMenu(mainMenuDrawerItems);
        }
    }

}
