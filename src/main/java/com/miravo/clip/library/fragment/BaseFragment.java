/*
 * Base class for the app's fragments that keeps the host MainActivity and its ActionBar, stored in
 * onCreateView for subclasses to use. Most lifecycle and player hooks are logging no-ops that
 * subclasses override. configureNavigationMenu is abstract. Real work is done by the action-bar
 * reset, the delayed hide and restore of the audio player bar, and onGeneralException, which shows
 * either a service-error dialog with a retry action or, after a delay, a connection-error dialog.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * 
 * Base fragment for all Clip fragments, implements the IBaseFragment interface which allows for several methods to be overriden.
 * 
 */
public abstract class BaseFragment extends LibraryFragment implements IBaseFragment {
    /**
     * Shared constant for the blank page URL.
     */
    public static final String BLANK_URL = "about:blank";
    /**
     * Null until onCreateView runs, so getMainActivity must not be used before then.
     */
    private MainActivity mMainActivity;
    private ActionBar mActionbar;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // The host activity must be a MainActivity; otherwise this cast throws ClassCastException.
        setMainActivity((MainActivity) getActivity());
        setActionbar(getActivity().getActionBar());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Turns off six of the activity's actions; subclasses call this first and then enable their
     * own.
     */
    protected void configureActionBar() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // Any failure here, for example a null activity before onCreateView, is ignored and the
        // remaining calls are skipped.
        try {
            getMainActivity().setClipListActionEnabled(false);
            getMainActivity().setSearchActionEnabled(false);
            getMainActivity().setOpenExternalActionEnabled(false);
            getMainActivity().setUpActionEnabled(false);
            getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
            getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
        } catch (final Exception exception) {
        }
    }

    /**
     * Default hooks that only log; subclasses override the ones they need.
     */
    public void autoPlayPreviousFeedPIN(final String lastUniqueID) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    public void setPodcastShowSubscribed(final boolean subscribed, final boolean isEventful) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    public void onPlayPodcast(final String category, final String feedCode, final String title, final String subtitle, final String description,
            final String image, final String pubdate, final String url, final String showUrl) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public void onMenuDrawerOpened() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public void onMenuDrawerClosed() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public void audioPlayerBarVisibilityChanged() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public boolean canShowAudioPlayerBar() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // By default the audio player bar may not be shown.
        return false;
    }

    

    @Override
    public void hideAudioPlayerBar() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // Only hide if active.
        if (getMainActivity().isAudioPlayBarActive()) {
            // Whether the bar is active is checked now, but it is hidden 500 ms later on the
            // looper of the calling thread, which must therefore have one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMainActivity().hideAudioPlayerBarFragment();
                }
            }, 500);
        }
    }

    @Override
    public void restoreAudioPlayerBar() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // Only restore if currently active.
        if (getMainActivity().isAudioPlayBarActive()) {
            // Same pattern as the hide: checked now, shown 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMainActivity().displayAudioPlayerBarFragment();
                }
            }, 500);
        }
    }


    @Override
    public void setAudioProgress(final String uniqueCode, final int duration, final int progress) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public void setAudioProgress(final String uniqueCode, final String leftText, final int duration, final int progress, final String rightText) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }
    }

    @Override
    public boolean onBackPressed(final boolean forced) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        // The default returns true whatever forced is.
        return true;
    }

    protected abstract void configureNavigationMenu();

    public MainActivity getMainActivity() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        return mMainActivity;
    }

    private void setMainActivity(final MainActivity mainActivity) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        mMainActivity = mainActivity;
    }

    public ActionBar getActionbar() {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        return mActionbar;
    }

    private void setActionbar(final ActionBar actionbar) {
        try {
            General.Log.v();
        } catch (final Exception exception) {
        }

        mActionbar = actionbar;
    }

    /**
     * Shared error handler. When online it shows a dialog whose try-again button runs the given
     * listener; when offline it shows the connection error instead.
     */
    public void onGeneralException(final Exception exception, final View.OnClickListener onClickListener) {
        try {
            General.Log.v();
        } catch (final Exception exception2) {
        }

        try {
            if (LocalModel.isNetworkAvailable()) {
                getMainActivity().onGeneralDialog(false, null, getResources().getString(R.string.clip_services_error_title),
                        getResources().getString(R.string.general_clip_services_error_message), null, getResources().getString(R.string.action_try_again),
                        true, true, onClickListener, getResources().getString(R.string.action_cancel), null);

            } else {
                // Waits 3000 ms before showing the connection error, giving the network a chance
                // to return; the listener is not used on this path.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            General.Log.v();
                        } catch (final Exception exception) {
                        }
                        // Checked again after the delay, so no dialog appears if the network has
                        // come back.
                        if (!LocalModel.isNetworkAvailable()) {
                            getMainActivity().onGeneralConnectionErrorDialog();
                        }
                    }
                }, 3000);
            }

        } catch (final Exception e) {
        }
    }
}
