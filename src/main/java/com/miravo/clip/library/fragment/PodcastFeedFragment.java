/*
 * Shows a colored list of podcast entries fetched from a URL given in the fragment's arguments,
 * and opens a detail screen for the tapped entry. onCreateView inflates the layout and wires the
 * list, adapter, progress bar and click listener. onViewCreated then calls onEnable, which stops
 * playback, reads the arguments, starts the fetch and styles the action bar. The fetch reports
 * back through onPodcasts, which refills the adapter and hides the progress bar. A tap copies the
 * cell's fields and the current colors into a new Bundle for the main activity.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.PodcastFeedViewAdapter;
import com.miravo.clip.library.utility.IPodcastCallback;
import com.miravo.clip.library.utility.Podcast;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PodcastFeedCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

public class PodcastFeedFragment extends BaseFragment implements IPodcastCallback {
    private View mPodcastFragmentView               = null;
    private View mPodcastListView                   = null;
    private ListView mPodcastList                   = null;
    private PodcastFeedViewAdapter mPodcastFeedListViewAdapter
                                                    = null;
    private TextView mActionBarTitle                = null;
    private ProgressBar mProgressBar                = null;
    /**
     * Category and title are overwritten only when the arguments carry a non-null value, so an
     * earlier value survives later onEnable calls.
     */
    private String mCategory                        = null;
    private String mTitle                           = null;
    /**
     * Both colors are kept with a leading '#', ready for Color.parseColor and for passing on to
     * the detail screen.
     */
    private String mBackgroundColor                 = null;
    private String mTextColor                       = null;
    /**
     * Created lazily with this fragment as its callback and reused, so repeated onEnable calls
     * refetch through the same instance.
     */
    private Podcast mPodcast                        = null;
    private String mPodcastClassName                = null;

    /**
     * The bundle is stored as the fragment arguments; loadPayload reads the keys category, title,
     * background_color, text_color and url from it.
     */
    public static PodcastFeedFragment create(Bundle pyld) {
        try { General.Log.v(); } catch(Exception e) { }

        PodcastFeedFragment vPodcastFeedFragment  = new PodcastFeedFragment();

        vPodcastFeedFragment.setArguments(pyld);

        return vPodcastFeedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mPodcastFragmentView = inflater.inflate(R.layout.podcast_feed_fragment, container, false);

        // initializeControls must run first, because initializeState sets its listener on the
        // ListView found there.
        initializeControls();
        initializeState();

        return mPodcastFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        // Runs only once the view exists, since loadPayload colors that view and its adapter and
        // shows the progress bar.
        onEnable();
    }

    @Override
    public void onEnable() {
        try { General.Log.v(); } catch(Exception e) { }

        hideAudioPlayerBar();
        getMainActivity().stopPodcast();

        // loadPayload must precede configureActionBar, which reads the category, title and colors
        // it stores.
        loadPayload();
        configureActionBar();
        configureNavigationMenu();

        // Redraws rows that already exist so they pick up any colors loadPayload just gave the
        // adapter.
        mPodcastFeedListViewAdapter.notifyDataSetChanged();
    }

    private void loadPayload() {
        try { General.Log.v(); } catch(Exception e) { }

        Bundle pyld = getArguments();

        if (pyld != null) {
            String category = pyld.getString("category");

            if (category != null)
                mCategory = category;

            String title = pyld.getString("title");

            if (title != null)
                mTitle = title;

            String backgroundColor = pyld.getString("background_color");

            // Blank or whitespace-only colors are skipped. A '#' is prepended only when none
            // appears anywhere in the string, so "1A2B3C" becomes "#1A2B3C" and "#1A2B3C" is kept
            // as is.
            if ( (backgroundColor != null) && (backgroundColor.trim().length() > 0) ) {
                mBackgroundColor = (backgroundColor.contains("#") == false) ? String.format("#%s", backgroundColor) : backgroundColor;

                mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
                mPodcastFeedListViewAdapter.setBackgroundColor(mBackgroundColor);
            }

            String textColor = pyld.getString("text_color");

            if ( (textColor != null) && (textColor.trim().length() > 0) ) {
                mTextColor = (textColor.contains("#") == false) ? String.format("#%s", textColor) : textColor;

                mPodcastFeedListViewAdapter.setTextColor(mTextColor);
            }

            String url = pyld.getString("url");

            if ( (url != null) ) {
                // The bar stays visible until onPodcasts hides it.
                mProgressBar.setVisibility(View.VISIBLE);

                mPodcast = (mPodcast == null) ? new Podcast(this) : mPodcast;

                // Results arrive through this fragment's onPodcasts callback; mPodcastClassName
                // comes from a string resource read in initializeControls.
                mPodcast.fetchPodcasts(getActivity().getBaseContext(), mPodcastClassName, url);
            }
        }
    }

    @Override
    public void onDisable() {
        try { General.Log.v(); } catch(Exception e) { }
    }

    private void initializeControls() {
        try { General.Log.v(); } catch(Exception e) { }

        mPodcastListView = mPodcastFragmentView.findViewById(R.id.podcast_list);
        mPodcastFeedListViewAdapter = new PodcastFeedViewAdapter(getMainActivity(), R.id.podcastlist);

        // The footer is invisible and fully transparent, so it only takes up its drawable's space
        // after the last row. setFooterDividersEnabled(false) keeps a divider from being drawn
        // above it.
        ImageView emptyFooterView       = new ImageView(getMainActivity());

        emptyFooterView.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
        emptyFooterView.setAlpha(0);
        emptyFooterView.setVisibility(View.INVISIBLE);

        mPodcastList = (ListView)mPodcastListView.findViewById(R.id.podcastlist);
        mPodcastList.setFooterDividersEnabled(false);
        // The footer is added before setAdapter, which older ListView versions require.
        mPodcastList.addFooterView(emptyFooterView);
        // The divider color is stored as a string resource and parsed here; each divider is 1
        // pixel high.
        mPodcastList.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_light_gray))));
        mPodcastList.setDividerHeight(1);
        mPodcastList.setAdapter(mPodcastFeedListViewAdapter);

        mProgressBar = (ProgressBar)mPodcastFragmentView.findViewById(R.id.progress_bar);

        mPodcastClassName = getActivity().getBaseContext().getResources().getString(R.string.podcastAdapterName);
    }

    private void initializeState() {
        try { General.Log.v(); } catch(Exception e) { }

        mPodcastList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try { General.Log.v(); } catch(Exception e) { }

                try {
                    // Only rows built as PodcastFeedCell pass this cast. A tap on the ImageView
                    // footer throws ClassCastException, which the catch below logs, so nothing
                    // opens.
                    PodcastFeedCell vPodcastFeedCell = (PodcastFeedCell)view;

                    vPodcastFeedCell.setSelected();

                    if (vPodcastFeedCell.isHapticFeedbackEnabled()) {
                        vPodcastFeedCell.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    Bundle pyld = new Bundle();

                    // The category is taken from the action bar title text, which
                    // configureActionBar sets to the category, the title or "Podcasts".
                    pyld.putString("category", String.valueOf(mActionBarTitle.getText()));

                    pyld.putString("title", vPodcastFeedCell.getTitle());

                    pyld.putString("subtitle", vPodcastFeedCell.getSubtitle());

                    pyld.putString("description", vPodcastFeedCell.getDescription());

                    pyld.putString("image", vPodcastFeedCell.getImage());

                    pyld.putString("pubdate", vPodcastFeedCell.getPubDate());

                    pyld.putString("url", vPodcastFeedCell.getURL());

                    // The colors are forwarded only when loadPayload set them, already
                    // '#'-prefixed.
                    if (mBackgroundColor != null)
                        pyld.putString("background_color", mBackgroundColor);

                    if (mTextColor != null)
                        pyld.putString("text_color", mTextColor);

                    getMainActivity().displayPodcastDetailFragment(pyld);
                } catch(Exception e) { try { General.Log.w(e.getMessage()); } catch(Exception ex) { } }
            }
        });
    }

    @Override
    public void onCategories(Vector<JSONObject> vPodcastCategoryVector) {

    }

    @Override
    public void onPodcasts(Vector<JSONObject> vPodcastVector) {
        try { General.Log.v(); } catch(Exception e) { }

        // Clearing first means each fetch replaces the list rather than appending to it. A null or
        // empty vector leaves the list empty but still hides the progress bar.
        mPodcastFeedListViewAdapter.clear();

        if ( (vPodcastVector != null) && (vPodcastVector.size() > 0) ) {
            for (JSONObject vPodcastRecord : vPodcastVector) {
                mPodcastFeedListViewAdapter.add(vPodcastRecord);
            }
        }

        mPodcastFeedListViewAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAppPreferencesChanged(String userPrefName, String userPrefValue) {

    }

    @Override
    protected void onNetworkAvailable() {

    }

    @Override
    protected void onNetworkUnvailable() {

    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        try { General.Log.v(); } catch(Exception e) { }

        getActionbar().setDisplayOptions(0x00000016);
        // White is the default; when a background color was supplied, it is replaced further down.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.podcast_action_bar);

        // The custom view was just replaced, so the title view is looked up again on every call.
        mActionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        mActionBarTitle.setTypeface(LocalModel.getTypeface());

        // Precedence is category, then title, then the literal "Podcasts".
        if (mCategory != null)
            mActionBarTitle.setText(mCategory);
        else if (mTitle != null)
            mActionBarTitle.setText(mTitle);
        else
            mActionBarTitle.setText("Podcasts");

        mActionBarTitle.setSelected(true);

        if (mBackgroundColor != null) {
            getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor)));
            mActionBarTitle.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
        }

        if (mTextColor != null)
            mActionBarTitle.setTextColor(Color.parseColor(mTextColor));

        // Each of these main activity actions is switched off while this list is shown.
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
        try { General.Log.v(); } catch(Exception e) { }

        // An empty item list is passed, so the navigation menu gets no entries for this screen.
        ArrayList<MenuDrawerItem> menuDrawerItems = new  ArrayList<MenuDrawerItem>();

        getMainActivity().configureNavigationMenu(menuDrawerItems);
    }
}
