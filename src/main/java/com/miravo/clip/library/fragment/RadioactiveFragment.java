/*
 * Detects the user's station and opens its feed. onEnable posts detect. detect marks the screen as
 * used, then picks the first findable station whose market circle holds the user's location. It
 * stores that station's feed code in LocalModel and opens the feed screen with the station's
 * layout, theme and sponsored page fields. If no station matches, it opens the not-detected
 * screen. Once detection has run, enabling this screen again only presses back.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Station detection, opened from the portal's clip cell: finds the first findable station whose
 * market area holds the user's location and opens its feed, or tells that none was detected.
 */
public class RadioactiveFragment extends ScreenFragment {

    /**
     * Set once detection has handed over to another screen; coming back here then returns
     * further, so the user does not land on the finished detection screen.
     */
    private boolean mDetected                       = false;

    public RadioactiveFragment() {
        super(R.string.screen_title_station_detection);
    }

    public static RadioactiveFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        RadioactiveFragment radioactiveFragment = new RadioactiveFragment();
        radioactiveFragment.setArguments(args);

        return radioactiveFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        View radioactiveFragmentView = inflater.inflate(R.layout.radioactive_fragment, container, false);

        ((TextView)radioactiveFragmentView.findViewById(R.id.message)).setTypeface(LocalModel.getTypeface());

        return radioactiveFragmentView;
    }

    @Override
    public void onEnable() {
        try { General.Log.v(); } catch(Exception e) { }

        // super.onEnable is skipped here, so the bars are not reconfigured for a screen that is
        // leaving at once.
        if (mDetected) {
            getMainActivity().onBackPressed();
            return;
        }

        super.onEnable();

        // Posted, so that this screen is in place before the next one is put over it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                detect();
            }
        });
    }

    private void detect() {
        try { General.Log.v(); } catch(Exception e) { }

        // Set before the search, so both outcomes count as detected and a return to this screen
        // passes straight back.
        mDetected = true;

        JSONObject station = detectStation();

        if (station == null) {
            getMainActivity().displayNotDetectedFragment(new Bundle());
            return;
        }

        // The feed code is stored globally before the feed screen opens, and is also passed as
        // "station".
        String feedStationCode = General.getText(station, "feed_code");
        LocalModel.setFeedStationCode(feedStationCode);

        Bundle b = new Bundle();
        b.putSerializable("source", StationFeedStartSource.START_SOURCE_NEAR);
        b.putString("layout", General.getText(station, "layout", null));
        b.putString("themeColor", General.getText(station, "theme_color", null));
        b.putString("themeBackgroundColor", General.getText(station, "theme_background_color", null));
        b.putString("sponsoredURL", General.getText(station, "sponsored_page_url", null));
        b.putString("sponsoredTime", General.getText(station, "sponsored_page_time", null));
        b.putString("station", feedStationCode);

        getMainActivity().displayProminentContentPagingFeedFragment(b, false);
    }

    /**
     * The first findable station whose market (latitude, longitude and radius in miles) holds the
     * user's location, or null. A station whose market gives no such area is skipped.
     */
    private JSONObject detectStation() {
        try { General.Log.v(); } catch(Exception e) { }

        try {
            // The stored list is parsed as a JSON array; an empty array means no station is found
            // and the result is null.
            JSONArray stations = new JSONArray(LocalModel.getMAMSFindableFeeds("[]"));

            for (int i = 0; i < stations.length(); i++) {
                try {
                    JSONObject station = stations.getJSONObject(i);
                    // "market" is itself a JSON object held as text inside the station.
                    JSONObject market = new JSONObject(General.getText(station, "market"));

                    double latitude = Double.valueOf(General.getText(market, "latitude"));
                    double longitude = Double.valueOf(General.getText(market, "longitude"));
                    // Miles to meters, as the feed's radio check converts them.
                    double radius = Double.valueOf(General.getText(market, "radius")) * 1609.344;

                    if (LocationFragment.distanceWithin(radius, latitude, longitude)) {
                        return station;
                    }
                } catch (Exception e) { }
            }
        } catch (Exception e) {
            // Only a failure to parse the whole list lands here; the result is then null.
            try { General.Log.w(e.getMessage()); } catch(Exception ex) { }
        }

        return null;
    }
}
