/*
 * Shows the podcast player: a play/pause toggle, elapsed and remaining time labels, and a seek
 * bar. The player's state comes only from calls into this fragment. audioServiceInitialized resets
 * it, audioServicePaused and audioServiceResumed flip the toggle, and audioServiceProgress updates
 * the times and bar. User actions go back to MainActivity's audio service methods. mPlaying is the
 * one piece of shared state: it decides what a tap on the toggle asks for, and setPlaying keeps
 * its icon in step.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * The podcast player MainActivity shows while an episode plays: play/pause, elapsed and remaining
 * time, and a seek bar showing the played and buffered parts.
 */
public class PodcastPlayerFragment extends BaseFragment {
    private TextView mPlay;
    private TextView mElapsed;
    private TextView mRemaining;
    private SeekBar mSeekBar;

    private boolean mPlaying = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try { General.Log.v(); } catch (Exception ex) { }

        View view = inflater.inflate(R.layout.podcast_player_fragment, container, false);

        mPlay = (TextView) view.findViewById(R.id.play);
        mPlay.setTypeface(LocalModel.getClipAppTypeface());
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { if (v.isHapticFeedbackEnabled()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } catch (Exception ex) { }

                // The tap's action depends on the last reported state, not on what was requested.
                // Two quick taps before the service answers therefore both send the same request.
                if (mPlaying) {
                    getMainActivity().pauseAudioService();
                } else {
                    getMainActivity().resumeAudioService();
                }
            }
        });
        mElapsed = (TextView) view.findViewById(R.id.duration_progress_elapsed_text);
        mElapsed.setTypeface(LocalModel.getTypeface());
        mRemaining = (TextView) view.findViewById(R.id.duration_progress_remaining_text);
        mRemaining.setTypeface(LocalModel.getTypeface());
        mSeekBar = (SeekBar) view.findViewById(R.id.duration_progress_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is a percentage, as the audio service takes it for a seek.
                if (fromUser) {
                    getMainActivity().seekAudioService(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Called before the view is returned, so a fresh view starts with the play icon, blank
        // times and an empty bar.
        audioServiceInitialized();
        return view;
    }

    /**
     * Back to the state before an episode plays.
     */
    public void audioServiceInitialized() {
        try { General.Log.v(); } catch (Exception ex) { }

        setPlaying(false);
        mElapsed.setText("");
        mRemaining.setText("");
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
    }

    public void audioServicePaused() {
        try { General.Log.v(); } catch (Exception ex) { }

        setPlaying(false);
    }

    public void audioServiceResumed() {
        try { General.Log.v(); } catch (Exception ex) { }

        setPlaying(true);
    }

    /**
     * Elapsed and remaining time as text, played and buffered parts as percentages.
     */
    public void audioServiceProgress(String elapsed, String progress, String bufferProgress, String remaining) {
        try { General.Log.v(); } catch (Exception ex) { }

        // The times are set before parsing, so they update even when a percentage is not numeric.
        mElapsed.setText(elapsed);
        mRemaining.setText(remaining);
        try {
            // A string such as "42" sets the bar to 42. A non-numeric value throws before
            // secondary progress is set, so both bars keep their last values when the first one
            // fails.
            mSeekBar.setProgress(Integer.parseInt(progress));
            mSeekBar.setSecondaryProgress(Integer.parseInt(bufferProgress));
        } catch (NumberFormatException ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
        }
    }

    private void setPlaying(boolean playing) {
        mPlaying = playing;
        // The icon shows the action a tap would take: pause while playing, play otherwise.
        mPlay.setText(getResources().getString(playing ? R.string.icon_pause : R.string.icon_play));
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
