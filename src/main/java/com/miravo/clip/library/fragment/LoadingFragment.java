/*
 * Builds the loading screen: create stores the bundle as the fragment's arguments, and
 * onCreateView inflates the loading layout with attachToRoot false, because the fragment system
 * adds the returned view to the container itself.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

/**
 * The screen shown while the app starts, until MainActivity replaces it with the first screen.
 */
public class LoadingFragment extends BaseFragment {

    public static LoadingFragment create(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ex) { }

        LoadingFragment fragment = new LoadingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try { General.Log.v(); } catch (Exception ex) { }

        return inflater.inflate(R.layout.loading_fragment, container, false);
    }

    /**
     * The network, preference and navigation menu hooks are all empty, so nothing on this screen
     * changes when they fire.
     */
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
