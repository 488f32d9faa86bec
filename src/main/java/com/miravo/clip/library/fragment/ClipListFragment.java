/*
 * Lists the materialized clips the app has cached, filtered by the last search text. refreshClips
 * re-reads and re-parses the cache on every enable and search. It fills the rows and mClips
 * together, so a list position indexes the filtered mClips. A tap passes that single clip to
 * processClips with the list's title.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The clip list: the clips the app keeps in its clip cache, searchable by title and subtitle; a
 * tapped clip opens as the feed opens one.
 */
public class ClipListFragment extends ScreenFragment {
    private ListView mClipList                      = null;
    /**
     * Only the clips that passed the filter, in row order.
     */
    private JSONArray mClips                        = new JSONArray();
    /**
     * The last search text, kept so each onEnable applies it again.
     */
    private String mCriteria                        = null;

    public ClipListFragment() {
        super(R.string.screen_title_clip_list);
    }

    public static ClipListFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        ClipListFragment clipListFragment = new ClipListFragment();
        clipListFragment.setArguments(args);

        return clipListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        View clipListFragmentView = inflater.inflate(R.layout.clip_list_fragment, container, false);

        TextView empty = (TextView)clipListFragmentView.findViewById(R.id.empty);
        empty.setTypeface(LocalModel.getTypeface());

        mClipList = (ListView)clipListFragmentView.findViewById(R.id.cliplist);
        // Shown when no rows remain: the cache is empty or nothing matches.
        mClipList.setEmptyView(empty);
        mClipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try { General.Log.v(); } catch(Exception e) { }

                try {
                    JSONObject clip = mClips.getJSONObject(position);

                    // A one-clip array, so the detail view opens exactly that clip. No prominent
                    // title is given.
                    getMainActivity().processClips(General.getText(clip, "clip-id"), new JSONArray().put(clip), getResources().getString(R.string.screen_title_clip_list), null);
                } catch (Exception e) {
                    try { General.Log.w(e.getMessage()); } catch(Exception ex) { }
                }
            }
        });

        return clipListFragmentView;
    }

    @Override
    public void onEnable() {
        super.onEnable();

        try { General.Log.v(); } catch(Exception e) { }

        getMainActivity().setSearchHint(getResources().getString(R.string.screen_search_clips_hint));

        // Re-read on every enable, so clips cached since the last visit appear.
        refreshClips();
    }

    /**
     * Shows only the clips whose title or subtitle holds the text, ignoring case; empty text shows
     * them all.
     */
    public void searchClips(String criteria) {
        try { General.Log.v(criteria); } catch(Exception e) { }

        mCriteria = criteria;

        refreshClips();
    }

    /**
     * This list has no web view of its own, so a scroll reported from one changes nothing here.
     */
    public void webviewScrolledVerticle(boolean scrolledVertical) {
        try { General.Log.v(); } catch(Exception e) { }
    }

    private void refreshClips() {
        try { General.Log.v(); } catch(Exception e) { }

        // For example, "  Rain " becomes "rain" and matches the title "Purple Rain".
        String filter = (mCriteria == null) ? "" : mCriteria.trim().toLowerCase();
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        mClips = new JSONArray();

        try {
            String cached = LocalModel.getMaterializedClips();
            // A null cache gives an empty list. A cache without "chits" gives null, which the
            // loop's guard treats as empty.
            JSONArray clips = (cached == null) ? new JSONArray() : new JSONObject(cached).optJSONArray("chits");

            for (int i = 0; (clips != null) && (i < clips.length()); i++) {
                JSONObject clip = clips.getJSONObject(i);
                String title = General.getText(clip, "clip-title");
                String subtitle = General.getText(clip, "clip-subtitle");

                // contains("") is always true, so an empty filter keeps every clip.
                if (title.toLowerCase().contains(filter) || subtitle.toLowerCase().contains(filter)) {
                    Map<String, String> row = new HashMap<String, String>();
                    row.put("clip-title", title);
                    row.put("clip-subtitle", subtitle);

                    rows.add(row);
                    mClips.put(clip);
                }
            }
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch(Exception ex) { }
        }

        // A fresh adapter each refresh, built from the rows just filtered.
        mClipList.setAdapter(new SimpleAdapter(getMainActivity(), rows, R.layout.clip_list_cell, new String[] { "clip-title", "clip-subtitle" }, new int[] { R.id.title, R.id.subtitle }));
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        try { General.Log.v(); } catch(Exception e) { }

        // Turns the activity's search action on so searchClips can be reached.
        getMainActivity().setSearchActionEnabled(true);
    }
}
