/*
 * A screen fragment built through create, which stores the caller's bundle as its arguments.
 * onCreateView inflates announcement_fragment and starts the image download into its ImageView
 * from the bundle's url.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * Shows an image announcement from the app's configuration; the bundle's "url" is the image.
 * Back closes it.
 */
public class AnnouncementFragment extends ScreenFragment {
    private View mAnnouncementFragmentView          = null;
    private ImageView mImage                        = null;

    public AnnouncementFragment() {
        // The screen title comes from the string resource passed to ScreenFragment.
        super(R.string.screen_title_announcement);
    }

    public static AnnouncementFragment create(Bundle args) {
        try { General.Log.v(); } catch(Exception e) { }

        AnnouncementFragment announcementFragment = new AnnouncementFragment();
        announcementFragment.setArguments(args);

        return announcementFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try { General.Log.v(); } catch(Exception e) { }

        mAnnouncementFragmentView = inflater.inflate(R.layout.announcement_fragment, container, false);
        mImage = (ImageView)mAnnouncementFragmentView.findViewById(R.id.image);

        Bundle args = getArguments();

        // Without arguments the image view stays empty; nothing else reads the bundle.
        if (args != null) {
            LocalModel.getSharedImageManager().download(args.getString("url"), -1, -1, mImage, null, null);
        }

        return mAnnouncementFragmentView;
    }
}
