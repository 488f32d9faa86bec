/*
 * Shows the no-station-detected message. create stores the bundle as arguments, the constructor
 * passes the station detection title to ScreenFragment, and onCreateView inflates the layout and
 * gives the message text the app's typeface from LocalModel.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * Tells the user that station detection found no station on air where they are. Back returns.
 */
public class NotDetectedFragment extends ScreenFragment {

    public NotDetectedFragment() {
        super(R.string.screen_title_station_detection);
    }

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

        // Only the message text gets a typeface; every other view keeps the style set in the
        // layout.
        View notDetectedFragmentView = inflater.inflate(R.layout.not_detected_fragment, container, false);

        ((TextView)notDetectedFragmentView.findViewById(R.id.message)).setTypeface(LocalModel.getTypeface());

        return notDetectedFragmentView;
    }
}
