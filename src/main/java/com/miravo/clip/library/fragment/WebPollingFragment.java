/*
 * Connects the generic polling base class to MainActivity: poll starts or stops polling the clip
 * stream for a station code, and the base class's feed-expiry callbacks go unchanged to
 * MainActivity. The network, preference and navigation hooks are left empty, so those events
 * change nothing in this fragment.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

/**
 * The polling fragment of the main layout: it polls the stream of the station the player plays
 * for MainActivity and hands the expiry of its now playing on to MainActivity.
 */
public class WebPollingFragment extends BaseWebPollingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view the base class returns is dropped in favour of this fragment's own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        try { General.Log.v(); } catch (Exception ex) { }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.web_polling_fragment, container, false);
    }

    /**
     * Polls the clip stream of the station for MainActivity, or stops polling when the code is null.
     */
    public void poll(String stationCode) {
        try { General.Log.v(stationCode); } catch (Exception ex) { }

        // Passing null is the only way to stop polling through this fragment.
        if (stationCode == null) {
            stopPollingClipStream(getMainActivity());
        } else {
            startPollingClipStream(getMainActivity(), stationCode);
        }
    }

    @Override
    protected void onFeedExpiringSoon(int tag, Long millisecondsLeft) {
        try { General.Log.v(); } catch (Exception ex) { }

        getMainActivity().onFeedExpiringSoon(tag, millisecondsLeft);
    }

    @Override
    protected void onFeedExpired(String[] stationCodes) {
        try { General.Log.v(); } catch (Exception ex) { }

        getMainActivity().onFeedExpired(stationCodes);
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
