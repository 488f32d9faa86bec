/*
 * Shows the clips of one station stream, named by the "station" argument, and plays a tapped clip.
 * onEnable asks for the stream once, guarded by mLoaded. onClipStreamResult rebuilds the rows and
 * mClips in the same order, so a list position indexes mClips directly. A failed request clears
 * mLoaded so the next enable asks again. A tap goes to the activity through prepareToStartPIN,
 * then clipStream, then PINStarted.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.miravo.clip.library.R;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The play-it-now catalogue of an artist's music (the bundle's "station"): the clips of that
 * stream, each played on a tap. Its bundle is handed to the activity with the play, so the
 * activity can bring this catalogue back while the play goes on.
 */
public class CatalogFragment extends ScreenFragment implements IClipStreamModelCallback {
    private ListView mCatalogList                   = null;
    /**
     * Kept after a result so a rebuilt view can reuse it. It is null until the first fresh answer.
     */
    private SimpleAdapter mCatalogAdapter           = null;
    private ProgressBar mProgressBar                = null;
    /**
     * Parallel to the adapter's rows: entry i is the clip shown at position i.
     */
    private JSONArray mClips                        = new JSONArray();
    private String mStation                         = null;
    /**
     * Set before the request, so enabling again while one is in flight does not ask twice.
     */
    private boolean mLoaded                         = false;

    public CatalogFragment() {
        super(R.string.screen_title_catalog);
    }

    public static CatalogFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        CatalogFragment catalogFragment = new CatalogFragment();
        catalogFragment.setArguments(args);

        return catalogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        View catalogFragmentView = inflater.inflate(R.layout.catalog_fragment, container, false);

        mProgressBar = (ProgressBar)catalogFragmentView.findViewById(R.id.progress_bar);

        mCatalogList = (ListView)catalogFragmentView.findViewById(R.id.cataloglist);
        // Before any result this is null and the list stays empty. On a view rebuilt after a
        // result, it restores the earlier rows.
        mCatalogList.setAdapter(mCatalogAdapter);
        mCatalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try { General.Log.v(); } catch(Exception e) { }

                try {
                    // Valid because rows and mClips are filled together in one loop.
                    play(mClips.getJSONObject(position));
                } catch (Exception e) {
                    try { General.Log.w(e.getMessage()); } catch(Exception ex) { }
                }
            }
        });

        return catalogFragmentView;
    }

    @Override
    public void onEnable() {
        try { General.Log.v(); } catch(Exception e) { }

        configureActionBar();
        configureNavigationMenu();

        // The catalogue is fetched once; coming back shows the same list.
        if (!mLoaded && (getArguments() != null)) {
            // Set before the request goes out, not when it answers, so a slow answer is not asked
            // for twice.
            mLoaded = true;
            mStation = getArguments().getString("station");
            mProgressBar.setVisibility(View.VISIBLE);
            getClipStream(this, mStation, "", String.valueOf(false), String.valueOf(false));
        }
    }

    /**
     * Plays the clip as the feed plays one, unless a station stream is playing.
     */
    private void play(JSONObject clip) {
        try { General.Log.v(); } catch(Exception e) { }

        String clipID = General.getText(clip, "clip-id");

        // Nothing is streamed or recorded unless the activity agrees to start the play.
        if (getMainActivity().prepareToStartPIN(this, null, General.getText(clip, "inline-play-url"), clipID, General.getText(clip, "playlist_id"), General.getText(clip, "clip-type-text"))) {
            clipStream(getResources(), getMainActivity(), clip.toString(), clipID, mStation, "", "");
            // The arguments go with the play so the activity can recreate this catalogue from
            // them.
            getMainActivity().PINStarted(General.getText(clip, "thumbnail-image"), getArguments());
        }
    }

    @Override
    public void onClipStreamResult(String stationCode, String clipStreamJSON, boolean isFromCache) {
        try { General.Log.v(); } catch(Exception e) { }

        // As the activity does with now playing, only the server's own answer is shown, not the
        // cached one that comes first.
        if (isFromCache) {
            return;
        }

        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        // Replaced before parsing. If parsing fails partway, the rows shown so far still line up
        // with mClips.
        mClips = new JSONArray();

        try {
            // A missing "chits" array throws into the catch, leaving an empty list with the
            // spinner hidden.
            JSONArray chits = new JSONObject(clipStreamJSON).getJSONArray("chits");

            for (int i = 0; i < chits.length(); i++) {
                JSONObject clip = chits.getJSONObject(i);

                Map<String, String> row = new HashMap<String, String>();
                row.put("clip-title", General.getText(clip, "clip-title"));
                row.put("clip-subtitle", General.getText(clip, "clip-subtitle"));

                rows.add(row);
                mClips.put(clip);
            }
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch(Exception ex) { }
        }

        // A new adapter for each answer, kept in the field so onCreateView can reuse it.
        mCatalogAdapter = new SimpleAdapter(getMainActivity(), rows, R.layout.clip_list_cell, new String[] { "clip-title", "clip-subtitle" }, new int[] { R.id.title, R.id.subtitle });
        mCatalogList.setAdapter(mCatalogAdapter);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClipStreamException(Exception exception) {
        try { General.Log.w(); } catch(Exception e) { }

        // Allows the next onEnable to request the stream again.
        mLoaded = false;
        mProgressBar.setVisibility(View.GONE);
    }
}
