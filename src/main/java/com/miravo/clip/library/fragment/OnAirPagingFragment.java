/*
 * Shows the station's on-air schedule as a pager with one page per day. The fragment is made by
 * create with the schedule bundle. After its view exists, it posts a task that sets
 * OnAirDayFragment as the page class and hands the parsed "days" array to the pager. It then hides
 * the busy view. Each day page parses its own "item" JSON into a list of time and title rows.
 * Enabling the screen hides the audio player bar and puts up the white action bar with the
 * schedule title and an empty navigation menu.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The station's on-air schedule, one page per day. The bundle's "calendar" is the schedule as
 * the server answers it: {"days":[{"day", "shows":[{"title","start_time","end_time"}]}]}.
 */
public class OnAirPagingFragment extends PagingFragment {

    /**
     * One day's page: the day and its shows in order. Built by the pager from the day's JSON.
     */
    public static class OnAirDayFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            try { General.Log.v(); } catch(Exception e) { }

            View onAirDayView = inflater.inflate(R.layout.on_air_day_fragment, container, false);
            TextView day = (TextView)onAirDayView.findViewById(R.id.day);
            day.setTypeface(LocalModel.getTypefaceBold());

            ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

            try {
                // The "item" argument is one day's JSON held as a string. Any parse error or
                // missing field jumps to the catch. Rows built before the error stay in the list,
                // and if "shows" is missing the day label is never set.
                JSONObject item = new JSONObject(getArguments().getString("item"));
                JSONArray shows = item.getJSONArray("shows");

                day.setText(General.getText(item, "day"));

                for (int i = 0; i < shows.length(); i++) {
                    JSONObject show = shows.getJSONObject(i);

                    Map<String, String> row = new HashMap<String, String>();
                    // The time cell joins both ends with a dash, so a start of "6:00" and an end
                    // of "9:00" gives "6:00 - 9:00".
                    row.put("time", String.format("%s - %s", General.getText(show, "start_time"), General.getText(show, "end_time")));
                    row.put("title", General.getText(show, "title"));

                    rows.add(row);
                }
            } catch (Exception e) {
                try { General.Log.w(e.getMessage()); } catch(Exception ex) { }
            }

            ((ListView)onAirDayView.findViewById(R.id.showlist)).setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.on_air_show_cell, new String[] { "time", "title" }, new int[] { R.id.time, R.id.title }));

            return onAirDayView;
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
        protected void configureNavigationMenu() {
        }
    }

    public static OnAirPagingFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        OnAirPagingFragment onAirPagingFragment = new OnAirPagingFragment();
        onAirPagingFragment.setArguments(args);

        return onAirPagingFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        // Runs after the current message, so the pager is ready; the activity kept the busy view
        // up while the schedule was requested.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The page class is set before the items, so the pager builds every page as an
                // OnAirDayFragment.
                setViewer(OnAirDayFragment.class.getName());

                try {
                    setItems(new JSONObject(getArguments().getString("calendar")).getJSONArray("days"));
                } catch (Exception e) {
                    // A missing or unparsable calendar gives the pager null instead of a days
                    // array.
                    setItems(null);
                }

                // Reached on both paths, so the busy view never stays up after a bad schedule.
                BusyView.Hide();
            }
        });

        // onEnable is called here directly, so the bars and menu are set on first display as well
        // as on later enables.
        onEnable();
    }

    @Override
    public void onEnable() {
        super.onEnable();

        try { General.Log.v(); } catch(Exception e) { }

        hideAudioPlayerBar();
        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    protected void onPageSelected(int position) {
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
        title.setText(getResources().getString(R.string.screen_title_on_air_schedule));

        getActionbar().show();
    }

    @Override
    protected void configureNavigationMenu() {
        try { General.Log.v(); } catch(Exception e) { }

        // An empty list leaves the drawer with no entries on this screen.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>());
    }
}
