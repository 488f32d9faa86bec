/*
 * Shows the artist list: requests the artists from the server, sorts the reply into rows and lets
 * the user open an artist's feed or change whether it is a favorite. onCreateView builds the
 * controls, and onViewCreated then calls onEnable, which loads the list only the first time and,
 * on every call, sends the start event and sets up the action bar. onArtistListResult sorts the
 * JSON reply into three groups with appendArtist. The two boolean fields make sure that onDisable
 * does not send a second stop event after a row click, and that the list is loaded only once per
 * instance.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.adapter.ArtistListViewAdapter;
import com.miravo.clip.library.utility.ArtistListStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IArtistFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IArtistFavoritesModelPutCallback;
import com.miravo.library.Iadapter.IArtistListModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ArtistFavoritesModelDeleteAdapter;
import com.miravo.library.adapter.ArtistFavoritesModelPutAdapter;
import com.miravo.library.adapter.ArtistListModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Used to display the list of current artists. If network is present, makes a call to ArtistListModelAdapter to retrieve the artists. Also makes
 * calls to ArtistFavoritesModelPutAdapter or ArtistFavoritesModelDeleteAdapter if an artist's favourite value changed.
 * 
 */
public class ArtistListFragment extends BaseFragment implements IArtistListModelCallback, IArtistFavoritesModelPutCallback, IArtistFavoritesModelDeleteCallback {
    /**
     * Root view inflated in onCreateView; every control below is looked up inside it, so it must
     * be set before initializeControls runs.
     */
    private View mArtistListFragmentView;
    private TextView mTitle;
    private ProgressBar mProgress;
    private ListView mArtistList;
    /**
     * Holds one JSONObject per row. It is created in initializeControls, filled only by
     * onArtistListResult, and read by position in the click handler and in favoriteClicked.
     */
    private ArtistListViewAdapter mArtistListViewAdapter = null;
    /**
     * Set to true when a row click has already sent the stop event with the open-feed reason.
     * onDisable reads it to skip its own exit event, then sets it back to false.
     */
    private boolean mAlreadyStopEventSent;
    /**
     * Becomes true after the first onEnable. Nothing in this class sets it back to false, so later
     * onEnable calls skip the initial refresh.
     */
    private boolean mAlreadyEnabled;

    /**
     * Factory that attaches the given bundle as the fragment's arguments; a null bundle is passed
     * through unchanged.
     */
    public static ArtistListFragment create(final Bundle bundle) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
        final ArtistListFragment fragment = new ArtistListFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Must run first: BaseFragment.onCreateView stores the main activity and the action bar,
        // and initializeControls needs getMainActivity.
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mArtistListFragmentView = inflater.inflate(R.layout.artist_list_fragment, container, false);

        // initializeControls creates mArtistList, and initializeState attaches the click listener
        // to it, so this order is required.
        initializeControls();
        initializeState();

        return mArtistListFragmentView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
        // Runs only once the view exists, because onEnable uses mArtistList and the adapter.
        onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        hideAudioPlayerBar();

        // On the first enable only: clear any checked row, redraw, and request the artists from
        // the server.
        if (!mAlreadyEnabled) {
            // Initialize user interface controls.
            mArtistList.clearChoices();
            notifyDataSetChanged();
            refreshArtists();

            mAlreadyEnabled = !mAlreadyEnabled;
        }
        // Start monitoring for network connectivity.
        startMonitoringNetworkConnectivity();

        // Sent on every enable. It pairs with the stop event that onDisable sends, or that a row
        // click sends.
        getMainActivity().eventArtistListStart(LocalModel.getFeedStationCode());

        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
        // If a row click already reported the open-feed stop, only the flag is reset, so exactly
        // one stop event is sent per visit.
        if (!mAlreadyStopEventSent) {
            getMainActivity().eventArtistListStop(ArtistListStopReason.STOP_REASON_EXIT, LocalModel.getFeedStationCode());
        } else {
            mAlreadyStopEventSent = !mAlreadyStopEventSent;
        }
        // Matches the startMonitoringNetworkConnectivity call in onEnable.
        stopMonitoringNetworkConnectivity();
    }

    /**
     * Initialize the controls on the screen.
     */

    private void initializeControls() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // The adapter receives this fragment as well as the activity and the list's id.
        mArtistListViewAdapter = new ArtistListViewAdapter(getMainActivity(), R.id.artistlist, this);

        mProgress = (ProgressBar) mArtistListFragmentView.findViewById(R.id.progress_bar);

        final TextView subTitle = (TextView) mArtistListFragmentView.findViewById(R.id.sub_title);
        subTitle.setTypeface(LocalModel.getClipAppTypeface());

        // Shown by the ListView in place of the rows whenever the adapter is empty, for example
        // before the first result or when the reply is an empty array.
        final TextView empty = new TextView(getMainActivity());
        empty.setBackgroundColor(Integer.valueOf(R.color.color_black_80_percent_opaque));
        mArtistList = (ListView) mArtistListFragmentView.findViewById(R.id.artistlist);
        mArtistList.setFooterDividersEnabled(false);
        mArtistList.setEmptyView(empty);
        mArtistList.setSmoothScrollbarEnabled(true);
        mArtistList.setAdapter(mArtistListViewAdapter);
        mArtistList.setVisibility(View.VISIBLE);
    }

    private void initializeState() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
        // Uses the clicked position to find the artist's JSONObject in the view adapter.
        mArtistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long unused) {
                try {
                    General.Log.v();
                } catch (final Exception exception) {
                }
                try {
                    // A haptic failure is only logged, so the click still opens the feed.
                    if (view.isHapticFeedbackEnabled()) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                } catch (final Exception exception) {
                    try {
                        General.Log.w(exception.getMessage());
                    } catch (final Exception e) {
                    }
                }
                // Retrieve the artist feed.
                final JSONObject artist = (JSONObject) mArtistListViewAdapter.getItem(position);
                // A position with no artist object makes the click act as a back press instead.
                if (artist != null) {
                    // Set before the stop event is sent, so that the onDisable which follows
                    // leaving the screen does not also send the exit reason.
                    mAlreadyStopEventSent = true;
                    // The target is the artist's "on-click-custom-url" field, opened with the
                    // artist-bar start source.
                    getMainActivity().openCustomURL(StationFeedStartSource.START_SOURCE_ARTIST_BAR, General.getText(artist, "on-click-custom-url"), false);
                    getMainActivity().eventArtistListStop(ArtistListStopReason.STOP_REASON_OPEN_FEED, LocalModel.getFeedStationCode());
                } else {
                    getMainActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Refresh the list of artists by requesting them from the server.
     */

    public void refreshArtists() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // Offline, no request is made; the error path below shows a dialog instead.
        if (LocalModel.isNetworkAvailable()) {
            // Request the current Now Playing, Favorite and Other artists.
            final ArtistListModelAdapter adapter = new ArtistListModelAdapter(this);
            // The request runs through ArtistListModelAdapter with the query resource resolved to
            // a content host plus the current feed station code. The result comes back through
            // onArtistListResult or onArtistListException on this fragment.
            adapter.get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileArtistListQuery)), LocalModel.getFeedStationCode());
        } else {
            // A plain Exception stands for "offline" so that the same error dialog and retry flow
            // are used.
            onArtistListException(new Exception());
        }
    }

    /**
     * Append the collection of artists to the list view.
     * 
     * @param assets The collection of artists to be processed.
     * @param nowPlaying Indicates that only the now playing artist is to be appended.
     * @param favorite Indicates that only the favorite artists are to be appended.
     */

    private void appendArtist(final JSONArray assets, final boolean nowPlaying, final boolean favorite) {
        // A null array adds nothing and leaves the adapter as it is.
        if (assets != null) {
            // Loop through and append the artists of the requested category.
            for (int i = 0; i < assets.length(); i++) {

                try {
                    // Any failure on one entry, such as an element that is not an object, skips
                    // only that entry.
                    final JSONObject obj = assets.getJSONObject(i);

                    // Missing fields default to "false", and Boolean.valueOf treats only "true",
                    // in any letter case, as true.
                    final boolean nowPlayingValue = Boolean.valueOf(General.getText(obj, "now_playing", "false"));
                    final boolean favoriteValue = Boolean.valueOf(General.getText(obj, "favorite", "false"));

                    // The two flags pick one of three disjoint groups: the now-playing artist,
                    // favorites that are not now playing, and all the rest.
                    if (nowPlaying) {
                        // Append Now Playing artists.
                        if (nowPlayingValue) {
                            mArtistListViewAdapter.add(obj);
                            // Stops at the first now-playing match, so at most one now-playing row
                            // is added even if several entries are flagged.
                            break;
                        }
                    } else {
                        // A now-playing artist that is also a favorite is left out here, so it
                        // never appears twice.
                        if (favorite) {
                            // Append Favorites.
                            if (!nowPlayingValue && favoriteValue) {
                                mArtistListViewAdapter.add(obj);
                            }
                        } else {
                            // Append Others.
                            if (!nowPlayingValue && !favoriteValue) {
                                mArtistListViewAdapter.add(obj);
                            }
                        }
                    }
                } catch (final Exception e) {
                }
            }
        }
    }

    /**
     * Artist list model adapter callback. This method is called when an Artist List request has completed. The JSON string containing the result is
     * passed in as an argument.
     * 
     * @param artistListJSonString Result of the Artist List request.
     */

    @Override
    public void onArtistListResult(final String artistListJSonString) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // Hidden before the null check, so the spinner disappears even when the result is null or
        // cannot be parsed.
        mProgress.setVisibility(View.INVISIBLE);

        // NULL check.
        if (artistListJSonString != null) {
            // new JSONArray throws before clear runs, so an unparsable reply leaves the earlier
            // rows in place. Example: for [A{now_playing:true,favorite:true}, B{favorite:true},
            // C{}, D{now_playing:true}], the three passes add A (then stop), then B, then C. The
            // rows end up as A, B, C, and D is dropped because it is now playing but came after A.
            try {
                // Retrieve the selected collection.
                final JSONArray assets = new JSONArray(artistListJSonString);

                // Drop rows from an earlier result before appending this one.
                mArtistListViewAdapter.clear();

                /**
                 * Append Now Playing artists.
                 */

                appendArtist(assets, true, false);

                /**
                 * Append Favorites.
                 */

                appendArtist(assets, false, true);

                /**
                 * Append Others.
                 */

                appendArtist(assets, false, false);

                // Earlier rows were cleared above, so a repeated refresh replaces the artists.
                mArtistListViewAdapter.notifyDataSetChanged();
            } catch (final Exception e) {
            }
        }
    }

    @Override
    public void onArtistListException(final Exception exception) {
        try {
            General.Log.v();
        } catch (final Exception t) {
        }

        // The listener becomes the dialog's try-again action, so each retry simply requests the
        // list again.
        onGeneralException(exception, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    General.Log.v();
                } catch (final Exception exception) {
                }

                refreshArtists();
            }
        });
    }

    /**
     * Called with a row position and the new favorite state. It sends an add or a delete request
     * for that artist's feed_code.
     */
    public void favoriteClicked(final int currentPosition, final boolean isFavorite) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        if (LocalModel.isNetworkAvailable()) {
            // The row is read at currentPosition - 1, so the caller's position is one higher than
            // the adapter index; for example, 3 reads adapter item 2.
            final JSONObject artist = (JSONObject) mArtistListViewAdapter.getItem(currentPosition - 1);
            final String feedCode = General.getText(artist, "feed_code", null);
            // An artist without a feed_code sends no request and triggers no callback.
            if (feedCode != null) {
                if (isFavorite) {
                    final ArtistFavoritesModelPutAdapter adapterPut = new ArtistFavoritesModelPutAdapter(this);
                    adapterPut.put(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileArtistFavoritesAddQuery)), feedCode);
                } else {
                    final ArtistFavoritesModelDeleteAdapter adapterDelete = new ArtistFavoritesModelDeleteAdapter(this);
                    adapterDelete.delete(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileArtistFavoritesDeleteQuery)),
                            feedCode);
                }

            }
        } else {
            // Offline, both the add and the remove cases report through the put-exception
            // callback, which only logs.
            onArtistFavoritesPutException(new Exception());
        }
    }

    /**
     * All four favorite callbacks only log; the rows in the list are not changed here.
     */
    @Override
    public void onArtistFavoritesPutResult(final Boolean result) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public void onArtistFavoritesPutException(final Exception exception) {
        try {
            General.Log.v();
        } catch (final Exception exception2) {
        }
    }

    @Override
    public void onArtistFavoritesDeleteResult(final Boolean result) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public void onArtistFavoritesDeleteException(final Exception exception) {
        try {
            General.Log.v();
        } catch (final Exception exception2) {
        }
    }

    /**
     * Redraws the list from the adapter's current rows.
     */
    private void notifyDataSetChanged() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        mArtistListViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onAppPreferencesChanged(final String item, final String value) {
    }

    @Override
    protected void onNetworkAvailable() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
        // Each time the network comes back, the list is requested again. The result replaces the
        // rows already shown.
        refreshArtists();
    }

    /**
     * Losing the network does nothing here, so the rows already shown stay in place.
     */
    @Override
    protected void onNetworkUnvailable() {

    }

    @Override
    protected void configureActionBar() {
        // The base class turns its actions off first; the lines below then set this screen's own
        // choices.
        super.configureActionBar();

        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
        // Shows the custom view and the home icon with the up affordance.
        getActionbar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getActionbar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(Integer.valueOf(R.color.color_black)))));
        // Must come before the title lookup, because the title is found inside this custom view.
        getActionbar().setCustomView(R.layout.artist_list_action_bar);

        // Set the font on the title.
        mTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getClipAppTypeface());
        mTitle.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
        // TextView.setTextSize(float) uses scaled pixels, so the title scales with the user's font
        // setting.
        mTitle.setTextSize(35);

        // Set options.
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        // The artist-list action is the only one this screen turns on.
        getMainActivity().setArtistListActionEnabled(true);

        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        final ArrayList<MenuDrawerItem> drawerItems = new ArrayList<MenuDrawerItem>();
        // An empty item list is handed to the activity along with true.
        getMainActivity().configureNavigationMenu(drawerItems, true);
    }
}
