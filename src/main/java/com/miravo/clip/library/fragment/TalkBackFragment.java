/*
 * Records a voice message and uploads it to the station. The record button toggles AudioRecorder.
 * A recording ends when the user stops it, when the screen is disabled, or when the optional
 * maximum duration elapses on mHandler. A finished recording's path enables the send button.
 * Sending builds the upload URL with station code, app key and device id, shows the busy view and
 * runs TalkBackTask. Its result comes back to onSent, which hides the busy view and either toasts
 * and goes back or shows an error dialog.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.LocalModel;
import com.miravo.library.task.ClipTask;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * Records a talk-back message and sends it to the station. The bundle gives the upload "url" (the
 * app's talk-back URL, or a page's), the "station_code" when known, the "max_duration" in seconds
 * (empty for none), "auto_start" ("true" starts recording at once) and, from the menu, a "title".
 */
public class TalkBackFragment extends ScreenFragment {
    private AudioRecorder mAudioRecorder            = null;
    private TextView mStatus                        = null;
    private Button mRecord                          = null;
    private Button mSend                            = null;
    /**
     * Path of the last finished recording; null while recording or when the last stop gave no
     * file.
     */
    private String mRecording                       = null;
    /**
     * Makes auto_start act only on the first enable, not on every return to the screen.
     */
    private boolean mInitialized                    = false;
    private final Handler mHandler                  = new Handler();

    private final Runnable mMaxDurationReached      = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    /**
     * Uploads the recording as ClipTask's audio form; the answer's status alone tells if it was
     * sent.
     */
    private static class TalkBackTask extends ClipTask<Boolean> {
        private final TalkBackFragment mFragment;

        TalkBackTask(TalkBackFragment fragment) {
            mFragment = fragment;
        }

        /**
         * strings[0] = current retry count
         * strings[1] = upload URL
         * strings[2] = path of the recording
         */
        @Override
        protected Boolean doInBackground(String... params) {
            super.doInBackground(params);

            try { General.Log.v(); } catch(Exception e) { }

            boolean sent = false;

            try {
                // If the connection cannot be prepared, the upload is not tried and the result
                // stays false.
                if (prepareHttpURLConnection(params[1], "POST", true, false)) {
                    sent = getAudioPostRequest(params[2]);
                }
            } catch (Exception e) {
                try { General.Log.w(e.getMessage()); } catch(Exception ex) { }
            } finally {
                // Runs after success and failure alike.
                closeConnection();
            }

            return sent;
        }

        /**
         * The user sends again from the screen, so a failed upload is not retried here.
         */
        @Override
        protected void retry() throws Exception {
            try { General.Log.w(); } catch(Exception e) { }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);

            // The fragment is held directly, so onSent runs on it even if the user has left the
            // screen.
            mFragment.onSent(sent);
        }
    }

    public TalkBackFragment() {
        super(R.string.screen_title_talk_back);
    }

    public static TalkBackFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        TalkBackFragment talkBackFragment = new TalkBackFragment();
        talkBackFragment.setArguments(args);

        return talkBackFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        View talkBackFragmentView = inflater.inflate(R.layout.talk_back_fragment, container, false);

        mStatus = (TextView)talkBackFragmentView.findViewById(R.id.status);
        mStatus.setTypeface(LocalModel.getTypeface());

        mRecord = (Button)talkBackFragmentView.findViewById(R.id.record);
        mRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioRecorder.isRecording()) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });

        mSend = (Button)talkBackFragmentView.findViewById(R.id.send);
        mSend.setEnabled(false);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        mAudioRecorder = new AudioRecorder(getMainActivity());

        return talkBackFragmentView;
    }

    @Override
    public void onEnable() {
        super.onEnable();

        try { General.Log.v(); } catch(Exception e) { }

        if (!mInitialized) {
            mInitialized = true;

            // Only the exact text "true", ignoring case, starts recording; a missing value does
            // not.
            if ((getArguments() != null) && Boolean.valueOf(getArguments().getString("auto_start"))) {
                startRecording();
            }
        }
    }

    @Override
    public void onDisable() {
        try { General.Log.v(); } catch(Exception e) { }

        // Leaving the screen ends a recording; it can still be sent on return.
        if (mAudioRecorder.isRecording()) {
            stopRecording();
        }
    }

    private void startRecording() {
        try { General.Log.v(); } catch(Exception e) { }

        // On a failed start only the status changes; the previous recording and send state stay.
        if (!mAudioRecorder.start()) {
            mStatus.setText(getResources().getString(R.string.screen_talk_back_record_error));
            return;
        }

        // Cleared so the send button cannot upload an earlier file while a new one records.
        mRecording = null;
        mSend.setEnabled(false);
        mRecord.setText(getResources().getString(R.string.screen_talk_back_stop));
        mStatus.setText(getResources().getString(R.string.screen_talk_back_recording));

        try {
            // A "max_duration" of "30" schedules the stop in 30000 ms. A missing value makes
            // Integer.valueOf throw, which the catch below absorbs.
            int maxDuration = Integer.valueOf(getArguments().getString("max_duration"));

            if (maxDuration > 0) {
                mHandler.postDelayed(mMaxDurationReached, maxDuration * 1000L);
            }
        } catch (Exception e) {
            // No or no numeric maximum: the recording runs until the user stops it.
        }
    }

    private void stopRecording() {
        try { General.Log.v(); } catch(Exception e) { }

        // Removed first, so a manual stop cannot be followed by a second stop when the timer
        // fires.
        mHandler.removeCallbacks(mMaxDurationReached);

        mRecording = mAudioRecorder.stop();

        mRecord.setText(getResources().getString(R.string.screen_talk_back_record));
        // A null path from stop means nothing was recorded, so sending stays off and the status
        // shows the record error.
        mSend.setEnabled(mRecording != null);
        mStatus.setText(getResources().getString((mRecording != null) ? R.string.screen_talk_back_recorded : R.string.screen_talk_back_record_error));
    }

    private void send() {
        try { General.Log.v(); } catch(Exception e) { }

        Bundle args = getArguments();
        String url = args.getString("url");
        String stationCode = args.getString("station_code");

        try {
            // For url "/talk" and station "abc" this builds
            // "/talk?station_code=abc&app_key=…&device_id=…". A URL that already has a query gets
            // "&" instead of "?". A null url throws here and ends in onSent(false).
            StringBuilder uploadURL = new StringBuilder(url).append(url.contains("?") ? "&" : "?");

            if ((stationCode != null) && !stationCode.isEmpty()) {
                uploadURL.append("station_code=").append(URLEncoder.encode(stationCode, "UTF-8")).append("&");
            }

            uploadURL.append("app_key=").append(URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"));
            uploadURL.append("&device_id=").append(URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));

            BusyView.Show(getMainActivity(), true, null);
            // The retry count starts at "0". The busy view is shown first, and onSent hides it.
            new TalkBackTask(this).execute(String.valueOf(0), uploadURL.toString(), mRecording);
        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch(Exception ex) { }

            onSent(false);
        }
    }

    private void onSent(boolean sent) {
        try { General.Log.v(); } catch(Exception e) { }

        BusyView.Hide();

        if (sent) {
            getMainActivity().showToast(getResources().getString(R.string.screen_talk_back_sent), false);
            // On success the screen closes itself. On failure it stays, so the recording can be
            // sent again.
            getMainActivity().onBackPressed();
        } else {
            getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.screen_talk_back_send_error));
        }
    }

    @Override
    protected String getScreenTitle() {
        try { General.Log.v(); } catch(Exception e) { }

        // The menu names the screen; a page that starts a recording does not.
        String screenTitle = (getArguments() != null) ? getArguments().getString("title") : null;
        return (screenTitle != null) ? screenTitle : super.getScreenTitle();
    }
}
