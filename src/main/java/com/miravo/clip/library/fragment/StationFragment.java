/*
 * A station list for apps that have search turned off. It keeps all of StationSearchFragment's
 * behaviour and only changes the action bar: after the parent builds it, the search icon beside
 * the title is hidden and MainActivity's search action is disabled.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.View;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

/**
 * The station list opened when the app has search turned off: the same list, browsing and adding
 * as the station search screen, without the search action and its icon.
 */
public class StationFragment extends StationSearchFragment {

    public static StationFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        StationFragment stationFragment = new StationFragment();
        stationFragment.setArguments(args);

        return stationFragment;
    }

    @Override
    protected void configureActionBar() {
        // Must run first: the parent sets the custom view that holds R.id.search_icon.
        super.configureActionBar();

        try { General.Log.v(); } catch(Exception e) { }

        // Search is off for this app, so the search action and the icon beside the title go.
        getActionbar().getCustomView().findViewById(R.id.search_icon).setVisibility(View.GONE);
        getMainActivity().setSearchActionEnabled(false);
    }
}
