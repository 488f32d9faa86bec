package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * Tells the user that station detection found no station on air where they are. Back returns.
 */
public class NotDetectedFragment extends BaseFragment {

    public static NotDetectedFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        NotDetectedFragment notDetectedFragment = new NotDetectedFragment();
        notDetectedFragment.setArguments(args);

        return notDetectedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        View notDetectedFragmentView = inflater.inflate(R.layout.not_detected_fragment, container, false);

        ((TextView)notDetectedFragmentView.findViewById(R.id.message)).setTypeface(LocalModel.getTypeface());

        return notDetectedFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        onEnable();
    }

    @Override
    public void onEnable() {
        try { General.Log.v(); } catch(Exception e) { }

        hideAudioPlayerBar();
        configureActionBar();
        configureNavigationMenu();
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

        getActionbar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.screen_action_bar);

        TextView title = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        title.setTypeface(LocalModel.getTypeface());
        title.setText(getResources().getString(R.string.screen_title_station_detection));

        getActionbar().show();
    }

    @Override
    protected void configureNavigationMenu() {
        try { General.Log.v(); } catch(Exception e) { }

        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>());
    }
}
