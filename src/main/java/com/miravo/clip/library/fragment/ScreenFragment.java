/*
 * Base for full screens opened over the feed. onViewCreated calls onEnable. onEnable hides the
 * audio player bar, puts up a white action bar with a back arrow and the screen's title in the app
 * typeface, and sets an empty navigation menu. The title comes from getScreenTitle. By default
 * that resolves the string resource given to the constructor, and subclasses whose bundle carries
 * a title override it. The network and preference hooks do nothing here.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * A screen opened over the feed: it hides the audio player bar, shows the white action bar with
 * the screen's title and an empty navigation menu. The subclass names the title's string resource.
 */
public abstract class ScreenFragment extends BaseFragment {
    /**
     * A string resource id, resolved only inside getScreenTitle each time the action bar is built.
     */
    private final int mTitleResourceId;

    protected ScreenFragment(int titleResourceId) {
        mTitleResourceId = titleResourceId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        // Enabling right after the view exists means subclass view fields are set before their
        // onEnable reads them.
        onEnable();
    }

    @Override
    public void onEnable() {
        try { General.Log.v(); } catch(Exception e) { }

        hideAudioPlayerBar();
        configureActionBar();
        configureNavigationMenu();
    }

    /**
     * The title the action bar shows; a screen whose bundle may name it overrides this.
     */
    protected String getScreenTitle() {
        try { General.Log.v(); } catch(Exception e) { }

        return getResources().getString(mTitleResourceId);
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {
    }

    @Override
    protected void onNetworkAvailable() {
    }

    @Override
    protected void onNetworkUnvailable() {
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        try { General.Log.v(); } catch(Exception e) { }

        // DISPLAY_HOME_AS_UP shows the back arrow beside the home icon, and DISPLAY_SHOW_CUSTOM
        // lets screen_action_bar replace the standard title.
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.screen_action_bar);

        TextView title = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        title.setTypeface(LocalModel.getTypeface());
        // The title is read on every configuration, so an override that depends on arguments sees
        // them.
        title.setText(getScreenTitle());

        getActionbar().show();
    }

    @Override
    protected void configureNavigationMenu() {
        try { General.Log.v(); } catch(Exception e) { }

        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>());
    }
}
