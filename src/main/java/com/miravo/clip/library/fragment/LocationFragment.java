/*
 * Shows the supported locations in a single-choice list and records the user's pick. onEnable
 * reads an optional title from the arguments. refreshLocations then reloads the list, binds it to
 * the ListView and checks the row of the stored selection. A tap writes that row's string to the
 * preferences and has LibraryActivity update the coordinates. mLocations is shared by the adapter
 * and the click listener, so a row position indexes it directly, while distanceWithin is static
 * and works apart from the screen.
 */
package com.miravo.clip.library.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.task.ClipTask;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * Lets the user choose the app's location: "Automatic" (the device's own) or one of the locations
 * the app supports. The choice is kept in the location settings, and the coordinates the requests
 * send follow it.
 */
public class LocationFragment extends ScreenFragment {
    private View mLocationFragmentView              = null;
    private ListView mLocationList                  = null;
    private ArrayList<String> mLocations            = null;
    private String mTitle                           = null;

    public LocationFragment() {
        super(R.string.screen_title_location);
    }

    public static LocationFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        LocationFragment locationFragment = new LocationFragment();
        locationFragment.setArguments(args);

        return locationFragment;
    }

    /**
     * Tells whether the location the requests use lies within radius meters of the given point.
     * With no known location (both coordinates "0") it lies within no area.
     */
    public static boolean distanceWithin(double radius, double latitude, double longitude) {
        try { General.Log.v(); } catch(Exception e) { }

        // Both getters are given "0" as their argument, which is the same value the check below
        // treats as no known location.
        String currentLatitude = ClipTask.getLatitued("0");
        String currentLongitude = ClipTask.getLongitued("0");

        if (currentLatitude.equals("0") && currentLongitude.equals("0")) {
            return false;
        }

        // Location.distanceBetween writes the distance in meters into distance[0], so radius is in
        // meters as well. For a point 800 m away, radius 1000 returns true and radius 500 returns
        // false. A coordinate string that is not a number makes Double.valueOf throw.
        float[] distance = new float[1];
        Location.distanceBetween(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude), latitude, longitude, distance);

        return distance[0] <= radius;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        mLocationFragmentView = inflater.inflate(R.layout.location_fragment, container, false);

        mLocationList = (ListView)mLocationFragmentView.findViewById(R.id.locationlist);
        // Single choice mode lets setItemChecked in refreshLocations mark exactly one row, the
        // current selection.
        mLocationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try { General.Log.v(); } catch(Exception e) { }

                // The list has rows only after refreshLocations has set its adapter, so mLocations
                // is filled by the time a row can be tapped, and position indexes that same list.
                LocalModel.setSharedPreference(LocalModel.SELECTED_LOCATION_KEY, mLocations.get(position));
                LibraryActivity.updateLocationCoordinates(getMainActivity());
            }
        });

        return mLocationFragmentView;
    }

    @Override
    public void onEnable() {
        try { General.Log.v(); } catch(Exception e) { }

        Bundle args = getArguments();

        if (args != null) {
            mTitle = args.getString("title");
        }

        // refreshLocations uses mLocationList, so onCreateView has to have run before onEnable.
        hideAudioPlayerBar();
        refreshLocations();
        configureActionBar();
        configureNavigationMenu();
    }

    private void refreshLocations() {
        try { General.Log.v(); } catch(Exception e) { }

        // Forcing the list also resolves the name of the automatic location again.
        mLocations = LibraryActivity.loadSupportedLocationsList(getMainActivity(), true);

        mLocationList.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_single_choice, mLocations));
        mLocationList.setItemChecked(LibraryActivity.getSelectedLocationPosition(mLocations), true);
    }

    @Override
    protected String getScreenTitle() {
        try { General.Log.v(); } catch(Exception e) { }

        // A title passed in the arguments replaces the superclass's title for this screen.
        return (mTitle != null) ? mTitle : super.getScreenTitle();
    }
}
