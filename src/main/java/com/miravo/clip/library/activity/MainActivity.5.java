package com.miravo.clip.library.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AccountWebFragment;
import com.miravo.clip.library.fragment.AlarmFragment;
import com.miravo.clip.library.fragment.AnnouncementFragment;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.LocationFragment;
import com.miravo.clip.library.fragment.LyricsFragment;
import com.miravo.clip.library.fragment.NotDetectedFragment;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.PodcastCategoryFragment;
import com.miravo.clip.library.fragment.PodcastDetailFragment;
import com.miravo.clip.library.fragment.PodcastEpisodesFragment;
import com.miravo.clip.library.fragment.PodcastFeedFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.RSSFeedFragment;
import com.miravo.clip.library.fragment.RadioactiveFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StationFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.TalkBackFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.mopub.mobileads.MoPubInterstitial;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener,
        MoPubInterstitial.InterstitialAdListener,
        IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback,
        IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback,
        IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback,
        IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback,ISummaryModelCallback {

    private View mAudioPlayerBarFragmentView;
    private View mPodcastFragmentView;
    private View mStreamingFragmentView;

    private boolean mStreamingPlayerVisible = false;
    private PodcastPlayerFragment mPodcastFragment = null;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
    private Bundle mTalkbackBundle = null;

    private void onInternalSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        Bundle bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));
        bundle.putString("open_external", String.valueOf(false));
        bundle.putString("url", getResourceValue(menuDrawerItem));

        displayWebViewFragment(bundle);
    }

    private void onPhoneMenuItemSelected(final MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (isDrawerOpen())
            closeDrawer(false);

        // Open the phone dialer after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String resourcePhonenValue = getResourceValue(menuDrawerItem);
                if (resourcePhonenValue == null || resourcePhonenValue.length() == 0)
                    resourcePhonenValue = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_phone");

                String string = String.format("tel:%s", resourcePhonenValue);
                startActivity(General.getDialIntent(string));
            }
        }, 500);
    }

    private void onRSSMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        Bundle bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));
        bundle.putString("url", getResourceValue(menuDrawerItem));

        displayRSSFeedFragment(bundle);
    }

    private void onSMSMenuItemSelected(final MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (isDrawerOpen())
            closeDrawer(false);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Attempt to launch SMS
                try {
                    String resourceSMSValue = getResourceValue(menuDrawerItem);

                    if (resourceSMSValue == null || resourceSMSValue.length() == 0)
                        resourceSMSValue = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_sms");

                    Intent intent = General.getSMSIntent(resourceSMSValue, "");
                    if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
                        startActivity(intent);
                    else
                        throw new Exception(getResources().getString(R.string.error_app_not_available));
                }
                catch (Exception e) {
                    onGeneralErrorDialog(
                            getResources().getString(R.string.error_sms),
                            e.getMessage()
                    );
                }
            }
        }, 500);
    }

    @Override
    public void onMenuItemSelected(int position) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        onMenuItemSelected(getMenuDrawerItem(position));
    }

    @Override
    public void onMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        try {
            if (getIsTypeApplicationPage(menuDrawerItem))
                onApplicationPageMenuItemSelected(menuDrawerItem);
            else if (getIsTypeInAppSite(menuDrawerItem))
                onInAppSiteMenuItemSelected(menuDrawerItem);
            else if (getIsTypeEmail(menuDrawerItem))
                onEmailMenuItemSelected(menuDrawerItem);
            else if (getIsTypeExternalSite(menuDrawerItem))
                onExternalSiteMenuItemSelected(menuDrawerItem);
            else if (getIsTypeInternalSite(menuDrawerItem))
                onInternalSiteMenuItemSelected(menuDrawerItem);
            else if (getIsTypePhone(menuDrawerItem))
                onPhoneMenuItemSelected(menuDrawerItem);
            else if (getIsTypeRSS(menuDrawerItem))
                onRSSMenuItemSelected(menuDrawerItem);
            else if (getIsTypeSMS(menuDrawerItem))
                onSMSMenuItemSelected(menuDrawerItem);

            String localyticsEvent = getLocalyticsEvent(menuDrawerItem);
            tagLocalyticsEvent(localyticsEvent);

            IBaseFragment fragment = getCurrentFragment();
            if(fragment != null) {
                String callSign = ((fragment instanceof PodcastFragment)
                        || (fragment instanceof PortalFragment)
                        || (fragment instanceof StationSearchFragment)
                        || (fragment instanceof WebViewFragment)) ? null : LocalModel.getFeedStationCode();

                eventMenuItemSelected(
                        callSign,
                        false,
                        menuDrawerItem.getTitle(),
                        menuDrawerItem.getSection(),
                        menuDrawerItem.getPosition()
                );
            }
        }
        catch (Exception e) {
            try { General.Log.w(e.getMessage()); }
            catch (Exception e2) {}
        }
    }

    public void displayClipFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayClipFragment(new Bundle(), true);
    }

    public void displayClipFragment(Bundle bundleArgs, boolean animate) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(ClipListFragment.create(bundleArgs), true, animate);
        super.eventButtonClick("Clip List Show");
    }

    public void displayClipDetailWebFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayClipDetailWebFragment(new Bundle());
    }

    public void displayClipDetailWebFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(ClipDetailWebFragment.create(bundleArgs), true);
    }

    public void displayAccountFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(AccountWebFragment.create(bundleArgs), true);
    }

    public void displayAlarmFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(AlarmFragment.create(bundleArgs), true);
    }

    public void displayAnnouncementFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(AnnouncementFragment.create(bundleArgs), true);
    }

    public void displayArtistListFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(ArtistListFragment.create(bundleArgs), true);
    }

    public void displayCatalogFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(CatalogFragment.create(bundleArgs), true);
    }

    public void displayRSSFeedFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(RSSFeedFragment.create(bundleArgs), true);
    }

    public void displayFeedFragment(Bundle bundleArgs, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFeedFragment(bundleArgs, LocalModel.getIsPortalApp(), fadeIn);
    }

    public void displayFeedFragment(Bundle bundleArgs, boolean addToBackStack, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        BusyView.Show(this, true, null);
        displayFragment(FeedFragment.create(bundleArgs), addToBackStack, false);
    }

    public void displayLoadingFragment(Bundle bundleArgs, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(LoadingFragment.create(bundleArgs), false, fadeIn);
    }

    public void displayLocationFragment(Bundle bundleArgs, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(LocationFragment.create(bundleArgs), true, fadeIn);
    }

    public void displayLyricsFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(LyricsFragment.create(bundleArgs), true);
    }

    public void displayNotDetectedFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(NotDetectedFragment.create(bundleArgs), true);
    }

    public void displayOnAirPagingFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(OnAirPagingFragment.create(bundleArgs), true);
    }

    public void displayPortalFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayPortalFragment(bundleArgs, true);
    }

    public void displayPortalFragment(Bundle bundleArgs, boolean showBusy) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (showBusy)
            BusyView.Show(this, true, null);

        displayFragment(PortalFragment.create(bundleArgs), false);
    }

    public void displayPodcastFragment(Bundle bundleArgs, boolean addToBackStack) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(PodcastFragment.create(bundleArgs), addToBackStack);
    }

    public void displayPodcastCategoryFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        eventPodcastView();
        displayFragment(PodcastCategoryFragment.create(bundleArgs), true);
    }

    public void displayPodcastEpisodesFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(PodcastEpisodesFragment.create(bundleArgs), true);
    }

    public void displayPodcastFeedFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(PodcastFeedFragment.create(bundleArgs), true);
    }

    public void displayPodcastDetailFragment(Bundle bundleArgs) {
        // Logger
        try {
            General.Log.v();
        }
        catch (Exception e) {}

        displayFragment(PodcastDetailFragment.create(bundleArgs), true);
    }

    private void hidePodcastPlayerFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mPodcastFragmentView.getVisibility() == View.VISIBLE) {
            mPodcastFragment.audioServiceInitialized();
            General.fadeViewOut(
                    this, mPodcastFragmentView,
                    0.0f, 500, false
            );
        }
    }

    public void displayPodcastPlayerFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mPodcastFragmentView.getVisibility() != View.VISIBLE) {
            General.fadeViewIn(
                    this, mPodcastFragmentView,
                    500, false);
        }
    }

    public void displayProminentContentPagingFeedFragment(Bundle bundleArgs, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayProminentContentPagingFeedFragment(bundleArgs, LocalModel.getIsPortalApp(), fadeIn);
    }

    public void displayProminentContentPagingFeedFragment(Bundle bundleArgs, boolean addToBackStack, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        BusyView.Show(this, true, null);
        displayFragment(ProminentContentPagingFeedFragment.create(bundleArgs), addToBackStack, false);
    }

    public void hideAudioPlayerBarFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE) {
            General.slideViewDown(
                    this, mAudioPlayerBarFragmentView,
                    250, 90,
                    false);
        }
    }

    public void displayAudioPlayerBarFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mAudioPlayerBarFragmentView.getVisibility() != View.VISIBLE) {
            IBaseFragment baseFragment = getCurrentFragment();
            if (baseFragment == null || baseFragment.canShowAudioPlayerBar()) {
                General.slideViewUp(
                        this,
                        mAudioPlayerBarFragmentView,
                        500, 90, 0,
                        false);
            }
        }
    }

    public boolean isAudioPlayBarActive() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        return (mAudioPlayerBarFragment.isCurrentlyActive());
    }

    public boolean isAudioPlayBarVisible() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        return (mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE);
    }

    public boolean isAudioPlayerBarDurationSeekVisible() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        return (mAudioPlayerBarFragment.isDurationSeekVisible());
    }

    public void displayRadioactiveFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(RadioactiveFragment.create(bundleArgs), true);
    }

    public void displaySignInWebFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displaySignInWebFragment(bundleArgs, false, true);
    }

    public void displaySignInWebFragment(Bundle bundleArgs, boolean addToBackStack, boolean animate) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(SignInWebFragment.create(bundleArgs), addToBackStack, animate);
    }

    public void displayStationFragment(boolean add) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        Bundle bundleArgs = new Bundle();
        bundleArgs.putBoolean("add", add);

        displayFragment(StationFragment.create(bundleArgs), true);
    }

    public void displayStationSearchFragment(boolean add) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayStationSearchFragment(add, true);
    }

    public void displayStationSearchFragment(boolean add, boolean addToBackStack) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        Bundle bundleArgs = new Bundle();
        bundleArgs.putBoolean("add", add);

        displayFragment(StationSearchFragment.create(bundleArgs), addToBackStack);
    }

    private void hideStreamingPlayerFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        mStreamingPlayerVisible = !mStreamingPlayerVisible;

        if (mStreamingFragmentView.getVisibility() == View.VISIBLE) {
            General.slideViewUp(
                    this, mStreamingFragmentView,
                    250, 350,
                    false);
        }
    }
    
    public void displayStreamingPlayerFragment() {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (mStreamingFragmentView.getVisibility() != View.VISIBLE) {
            General.slideViewDown(
                    this, mStreamingFragmentView,
                    250, 350,
                    false);
        }
    }

    public void displayTalkBackFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        // Request microphone permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mTalkbackBundle = bundleArgs;
            generalWarning(
                    getResources().getString(R.string.general_warning_microphone_access_required_title),
                    getResources().getString(R.string.general_warning_microphone_access_required_message));

            ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.RECORD_AUDIO},
                    2
            );
        }
        else {
            displayFragment(TalkBackFragment.create(bundleArgs), true);
        }
    }

    public void displayWebViewFragment(Bundle bundleArgs) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayWebViewFragment(bundleArgs, true);
    }

    public void displayWebViewFragment(Bundle bundleArgs, boolean addToBackStack) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(WebViewFragment.create(bundleArgs), addToBackStack, true);
    }

    public void displayWebViewFragment(Bundle bundleArgs, boolean addToBackStack, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        displayFragment(WebViewFragment.create(bundleArgs), addToBackStack);
    }

    public void displayFragment(Fragment fragment, boolean addToBackStack) {
        displayFragment(fragment, addToBackStack, true);
    }

    public void displayFragment(Fragment fragment, boolean addToBackStack, boolean fadeIn) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        // Disable the fragment being replaced
        IBaseFragment fragmentOut = getCurrentFragment();
        disableFragment(fragmentOut);

        configureActionBar(fragment);
        hideProminentContentTabs(false);

        if (fragment != null) {
            if (!addToBackStack)
                clearFragmentBackStack();

            if (addToBackStack)
                addToFragmentBackStack(fragment, false);
            else
                replaceFragmentInBackStack(R.id.frame_container, fragment);
        }

        // Close the drawer shortly afterwards
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDrawerOpen())
                    closeDrawer(true);
            }
        }, 100);
    }

    private void enableFragment(IBaseFragment fragment) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (fragment != null)
            fragment.onEnable();
    }

    private void disableFragment(IBaseFragment fragment) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (fragment != null)
            fragment.onDisable();
    }

    private void fragmentOnMenuDrawerOpened(IBaseFragment fragment) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (fragment != null)
            fragment.onMenuDrawerOpened();
    }

    private void fragmentOnMenuDrawerClosed(IBaseFragment fragment) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        if (fragment != null)
            fragment.onMenuDrawerClosed();
    }

    //
    // General.IFadeViewCallback
    //

    @Override
    public void onFadeViewInEnd(View view) {
        // Logger
        try { General.Log.v(); }
        catch (Exception e) {}

        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
    }
}
