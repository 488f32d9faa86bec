/*
 * A streaming panel showing the station thumbnail, the playing title, a play/stop button and a
 * buffering indicator. MainActivity drives it through setters. Each setter stores its value in a
 * field and calls refreshView, which copies all fields into the views once they exist. Values set
 * before onCreateView therefore still appear. The button only reports the press to MainActivity;
 * the panel never changes its own streaming state.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * The streaming panel that slides down from the top: the station's thumbnail, what it plays, the
 * stream button and buffering. MainActivity keeps its state; the button goes back to MainActivity.
 */
public class StreamingPlayerFragment extends BaseFragment {
    private ImageView mStationThumbnail;
    private TextView mStreamingTitle;
    private TextView mStream;
    private ProgressBar mProgressBar;

    /**
     * Null means no song title; refreshView then shows the station name.
     */
    private String mTitle = null;
    private boolean mEnabled = true;
    private boolean mStreaming = false;
    private boolean mProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try { General.Log.v(); } catch (Exception ex) { }

        View view = inflater.inflate(R.layout.streaming_player_fragment, container, false);

        mStationThumbnail = (ImageView) view.findViewById(R.id.station_thumbnail);
        mStreamingTitle = (TextView) view.findViewById(R.id.title);
        mStreamingTitle.setTypeface(LocalModel.getTypeface());
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mStream = (TextView) view.findViewById(R.id.stream);
        mStream.setTypeface(LocalModel.getClipAppTypeface());
        mStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { if (v.isHapticFeedbackEnabled()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } catch (Exception ex) { }

                // The panel waits for MainActivity to call setStreaming or setProgress instead of
                // toggling the icon itself.
                getMainActivity().onStreamingButtonPressed(true);
            }
        });

        // Applies any state set before the view was created.
        refreshView();
        return view;
    }

    public String getStreamingTitle() {
        try { General.Log.v(); } catch (Exception ex) { }

        return mTitle;
    }

    /**
     * A null title shows the current station's name until the next song arrives.
     */
    public void setStreamingTitle(String title) {
        try { General.Log.v(title); } catch (Exception ex) { }

        mTitle = title;
        refreshView();
    }

    public void setStationThumbnail(String url) {
        try { General.Log.v(url); } catch (Exception ex) { }

        // The thumbnail is not stored in a field, so a URL given before the view exists is
        // dropped. A null or empty URL leaves the current image.
        if (mStationThumbnail != null && !TextUtils.isEmpty(url)) {
            LocalModel.getSharedImageManager().download(url, -1, -1, mStationThumbnail, null, null);
        }
    }

    public boolean isEnabled() {
        try { General.Log.v(); } catch (Exception ex) { }

        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        try { General.Log.v(String.valueOf(enabled)); } catch (Exception ex) { }

        mEnabled = enabled;
        refreshView();
    }

    public boolean isStreaming() {
        try { General.Log.v(); } catch (Exception ex) { }

        return mStreaming;
    }

    public void setStreaming(boolean streaming) {
        try { General.Log.v(String.valueOf(streaming)); } catch (Exception ex) { }

        mStreaming = streaming;
        refreshView();
    }

    public boolean isProgress() {
        try { General.Log.v(); } catch (Exception ex) { }

        return mProgress;
    }

    public void setProgress(boolean buffering) {
        try { General.Log.v(String.valueOf(buffering)); } catch (Exception ex) { }

        mProgress = buffering;
        refreshView();
    }

    private void refreshView() {
        // mStream is null until onCreateView, so before then setters only record state.
        if (mStream != null) {
            String title = mTitle;
            if (title == null) {
                // A null station name as well gives an empty title.
                title = LibraryFragment.resolveCurrentStationName();
            }
            mStreamingTitle.setText((title != null) ? title : "");
            // Stop icon while streaming, play otherwise.
            mStream.setText(getResources().getString(mStreaming ? R.string.icon_stop_big : R.string.icon_play_big));
            mStream.setEnabled(mEnabled);
            // INVISIBLE rather than GONE, so the layout does not shift when buffering starts or
            // ends.
            mProgressBar.setVisibility(mProgress ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onNetworkAvailable() {
    }

    @Override
    protected void onNetworkUnvailable() {
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {
    }

    @Override
    protected void configureNavigationMenu() {
    }
}
