/*
 * Lists the items of an RSS feed and opens a tapped item in the web view screen. On enable it
 * reads the "title" and "url" arguments. The first time a url is present, it shows the progress
 * bar and starts an RSS fetch with this fragment as the callback. onRSS replaces the adapter's
 * contents with the fetched items and hides the progress bar. The adapter outlives view
 * re-creation, so the list survives returning from an item. The action bar title comes from the
 * feed's "title" argument.
 */
package com.miravo.clip.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.IRSSCallback;
import com.miravo.clip.library.utility.RSS;
import com.miravo.clip.library.view.RSSFeedCell;
import com.miravo.library.utility.General;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Lists the items of an RSS feed (the bundle's "title" and "url"); a tapped item opens its page.
 */
public class RSSFeedFragment extends ScreenFragment implements IRSSCallback {
    private ListView mRSSList                       = null;
    private RSSItemsAdapter mRSSItemsAdapter        = null;
    private ProgressBar mProgressBar                = null;
    private String mTitle                           = null;
    /**
     * Set when the fetch starts, not when it ends, so a failed or empty fetch is not repeated on
     * later enables.
     */
    private boolean mLoaded                         = false;

    /**
     * One RSSFeedCell per feed item, even rows shaded.
     */
    private static class RSSItemsAdapter extends ArrayAdapter<JSONObject> {

        RSSItemsAdapter(Context context) {
            super(context, R.id.rsslist);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view only if it is already an RSSFeedCell, otherwise builds a new
            // one.
            RSSFeedCell rssFeedCell = (convertView instanceof RSSFeedCell) ? (RSSFeedCell)convertView : new RSSFeedCell(getContext());

            // Rows 0, 2, 4 and so on get true, the shaded style.
            rssFeedCell.setLayout(getItem(position), (position % 2) == 0);

            return rssFeedCell;
        }
    }

    /**
     * The feed's own title names this screen, so it gives no title resource.
     */
    public RSSFeedFragment() {
        // A zero resource id is never looked up, because getScreenTitle is overridden to return
        // the bundle's title.
        super(0);
    }

    public static RSSFeedFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        RSSFeedFragment rssFeedFragment = new RSSFeedFragment();
        rssFeedFragment.setArguments(args);

        return rssFeedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        View rssFeedFragmentView = inflater.inflate(R.layout.rss_feed_fragment, container, false);

        mProgressBar = (ProgressBar)rssFeedFragmentView.findViewById(R.id.progress_bar);

        // Kept across view re-creation, so items already loaded reappear on the new ListView
        // without a second fetch.
        if (mRSSItemsAdapter == null) {
            mRSSItemsAdapter = new RSSItemsAdapter(getMainActivity());
        }
        mRSSList = (ListView)rssFeedFragmentView.findViewById(R.id.rsslist);
        mRSSList.setAdapter(mRSSItemsAdapter);
        mRSSList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try { General.Log.v(); } catch(Exception e) { }

                RSSFeedCell rssFeedCell = (RSSFeedCell)view;
                rssFeedCell.setSelected();

                if (rssFeedCell.isHapticFeedbackEnabled()) {
                    rssFeedCell.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }

                Bundle b = new Bundle();
                // The cell's title is the item's date; the page is titled with its headline.
                b.putString("title", rssFeedCell.getSubtitle());
                b.putString("url", rssFeedCell.getURL());

                getMainActivity().displayWebViewFragment(b);
            }
        });

        return rssFeedFragmentView;
    }

    @Override
    public void onEnable() {
        // ScreenFragment.onEnable is not called; the same three configuration steps run at the end
        // instead. This comes after reading the title, so the action bar shows it.
        try { General.Log.v(); } catch(Exception e) { }

        Bundle args = getArguments();

        if (args != null) {
            mTitle = args.getString("title");

            // The feed is fetched once; coming back from an item shows the same list.
            if (!mLoaded && (args.getString("url") != null)) {
                mLoaded = true;
                // mProgressBar is already set because ScreenFragment.onViewCreated calls onEnable
                // after onCreateView.
                mProgressBar.setVisibility(View.VISIBLE);
                new RSS(this).fetchRSS(getMainActivity(), getResources().getString(R.string.rssAdapterName), args.getString("url"));
            }
        }

        hideAudioPlayerBar();
        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    public void onRSS(Vector<JSONObject> items) {
        try { General.Log.v(); } catch(Exception e) { }

        // Cleared first, so a null result leaves an empty list instead of stale items.
        mRSSItemsAdapter.clear();

        if (items != null) {
            mRSSItemsAdapter.addAll(items);
        }

        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected String getScreenTitle() {
        try { General.Log.v(); } catch(Exception e) { }

        return mTitle;
    }
}
