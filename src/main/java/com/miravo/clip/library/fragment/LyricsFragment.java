/*
 * Fills the lyrics screen from its bundle and a single clip stream request. onEnable loads the
 * payload once: it sets the song and artist, keeps the clip ID in mClipID and, when lyrics are
 * marked available, shows the progress bar and requests the station's stream with this fragment as
 * the callback. The answer arrives in onClipStreamResult, which searches the stream for the chit
 * with that clip ID, or in onClipStreamException. Both end in showLyrics, which hides the progress
 * bar and sets the text.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the lyrics of the song the feed has now playing. The bundle names the song, its artist,
 * its clip and station, and whether lyrics exist; the lyrics are the "lyrics" of that clip in the
 * station's now-playing stream.
 */
public class LyricsFragment extends ScreenFragment implements IClipStreamModelCallback {
    private TextView mSong                          = null;
    private TextView mArtist                        = null;
    private TextView mLyrics                        = null;
    private ProgressBar mProgressBar                = null;
    private String mClipID                          = null;
    private boolean mLoaded                         = false;

    public LyricsFragment() {
        super(R.string.screen_title_lyrics);
    }

    public static LyricsFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        LyricsFragment lyricsFragment = new LyricsFragment();
        lyricsFragment.setArguments(args);

        return lyricsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        View lyricsFragmentView = inflater.inflate(R.layout.lyrics_fragment, container, false);

        mSong = (TextView)lyricsFragmentView.findViewById(R.id.song);
        mSong.setTypeface(LocalModel.getTypefaceBold());
        mArtist = (TextView)lyricsFragmentView.findViewById(R.id.artist);
        mArtist.setTypeface(LocalModel.getTypeface());
        mLyrics = (TextView)lyricsFragmentView.findViewById(R.id.lyrics);
        mLyrics.setTypeface(LocalModel.getTypeface());
        mProgressBar = (ProgressBar)lyricsFragmentView.findViewById(R.id.progress_bar);

        return lyricsFragmentView;
    }

    @Override
    public void onEnable() {
        super.onEnable();

        try { General.Log.v(); } catch(Exception e) { }

        // The lyrics are fetched once; coming back to this screen shows what was found.
        if (!mLoaded) {
            // mLoaded is set before the request is made, so a failed or empty fetch is not retried
            // when the screen is shown again.
            mLoaded = true;
            loadPayload();
        }
    }

    private void loadPayload() {
        try { General.Log.v(); } catch(Exception e) { }

        Bundle args = getArguments();

        if (args == null) {
            // Without arguments, the song and artist stay blank and only the unavailable message
            // shows.
            showLyrics(null);
            return;
        }

        mSong.setText(args.getString("song"));
        mArtist.setText(args.getString("artist"));
        mClipID = args.getString("clipID");

        if (args.getBoolean("available")) {
            mProgressBar.setVisibility(View.VISIBLE);
            getClipStream(this, args.getString("station"), "", String.valueOf(true), String.valueOf(false));
        } else {
            showLyrics(null);
        }
    }

    /**
     * Shows the lyrics, or the message that there are none when lyrics is null or empty.
     */
    private void showLyrics(String lyrics) {
        try { General.Log.v(); } catch(Exception e) { }

        mProgressBar.setVisibility(View.GONE);
        // For example, a chit whose "lyrics" is "" shows the unavailable message, the same as when
        // no chit matches.
        mLyrics.setText(((lyrics != null) && !lyrics.isEmpty()) ? lyrics : getResources().getString(R.string.screen_lyrics_unavailable));
    }

    @Override
    public void onClipStreamResult(String stationCode, String clipStreamJSON, boolean isFromCache) {
        try { General.Log.v(); } catch(Exception e) { }

        // As the activity does with now playing, only the server's own answer is shown, not the
        // cached one that comes first.
        if (isFromCache) {
            // The progress bar stays visible until the second answer or an exception arrives.
            return;
        }

        String lyrics = null;

        try {
            // A missing "chits" key, or JSON that does not parse, throws into the catch below and
            // leaves lyrics null.
            JSONArray chits = new JSONObject(clipStreamJSON).getJSONArray("chits");

            for (int i = 0; i < chits.length(); i++) {
                JSONObject chit = chits.getJSONObject(i);

                // The first chit whose "clip-id" equals mClipID wins. With no clip ID in the
                // bundle, equals(null) is false, so no chit matches and the unavailable message
                // shows.
                if (General.getText(chit, "clip-id").equals(mClipID)) {
                    lyrics = General.getText(chit, "lyrics");
                    break;
                }
            }
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch(Exception ex) { }
        }

        showLyrics(lyrics);
    }

    @Override
    public void onClipStreamException(Exception exception) {
        try { General.Log.w(); } catch(Exception e) { }

        // Any failure of the request ends the same way as a stream that lacks the clip.
        showLyrics(null);
    }
}
