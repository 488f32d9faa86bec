package com.miravo.clip.library.activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.View;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.mopub.mobileads.MoPubInterstitial;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, MoPubInterstitial.InterstitialAdListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback
    {
    private boolean mClipListArtistActionEnabled = false;
    private boolean mArtistListActionEnabled = false;
    private boolean mClipListActionEnabled = false;
    private boolean mClipListActionOverflow = false;
    private boolean mSearchActionEnabled = false;
    private boolean mOpenExternalActionEnabled = false;
    private String mOpenExternalURL = null;
    private boolean mUpActionEnabled = false;
    private boolean mOutputRadioToHeadphonesActionEnabled = false;
    private boolean mOutputRadioToSpeakerActionEnabled = false;
    private Bundle mPINBundle = null;
    private View mMainFragmentView = null;

    ArrayList<JSONObject> mClipList = null;


    public void signedOut()
        {
        try{General.Log.v();}catch (Exception e){}
        
        mClipList = null;

        //Sign back in.
        SessionModelAdapter sessionModelAdapter = new SessionModelAdapter(null);
        String url = resolveMAMSAppDevicesHost(getBaseContext().getResources().getString(R.string.mobileDevicesConfigureQuery));
        sessionModelAdapter.signIn(url);
        }


    public boolean doesClipExist(String clipID)
        {
        try{General.Log.v();}catch (Exception e){}
        if (mClipList != null)
            {
            for (int i = 0; i < mClipList.size(); i++)
                {
                if (General.getText(mClipList.get(i), "clip-id").equals(clipID) == true)
                    {
                    return true;
                    }
                }
            }   
        return false;
        }   
    

    public void webviewScrolledVerticle(boolean scrolledVertical)
        {
        try{General.Log.v();}catch (Exception e){}
        IBaseFragment iBaseFragment = getCurrentFragment();
        if (iBaseFragment != null)
            {
            if (iBaseFragment.getClass().getName().equals(ClipListFragment.class.getName()) == true)
                {
                ((ClipListFragment)iBaseFragment).webviewScrolledVerticle(scrolledVertical);
                }
            }
        }
    

    private JSONObject getPrimaryMaterializedClip(JSONArray jsonArrayClips)
        {
        try{General.Log.v();}catch (Exception e){}
        JSONObject clip = null;
        
        try
           {
            // Treats the last element of the array as the primary clip. On an empty array
            // getJSONObject throws JSONException, which is swallowed, so null is returned and the
            // caller falls through to the detail view.
            clip = jsonArrayClips.getJSONObject(jsonArrayClips.length() - 1);
            }
            catch (JSONException e)
            {
            }
            
        return clip;
        }
    

    private boolean processCustomClip(JSONObject clip)
        {
        try{General.Log.v();}catch (Exception e){}
        boolean goneCustom = false;
        
        if (clip != null)
            {
            // Custom URLs reached from a clip tap always start with START_SOURCE_FEED and animate.
            // openCustomURLCommandCustomFeed can still override the source when the URL carries a
            // launch_source argument.
            goneCustom = openCustomURL(StationFeedStartSource.START_SOURCE_FEED, General.getText(clip, "on-click-custom-url"), true);
            }
            
        return goneCustom;
        }   
    

    public boolean openCustomURL(StationFeedStartSource source, String data, boolean animate)
        {
        try{General.Log.v();}catch (Exception e){}
        if (data != null && data.length() > 0)
            {
            // Decodes the whole URL once before parsing. openCustomURLCommandPodcasts decodes its
            // url argument again, so a url value that was percent-encoded twice arrives fully
            // decoded.
            data = URLDecoder.decode(data);
            
            String cmd = Network.parseURLCommand(data);
            if (cmd != null)
                {
                // The command is matched with contains, not equals, so the order of these tests
                // matters. A command holding more than one keyword goes to the first branch that
                // matches.
                if (cmd.contains("open-feed") == true)
                    {
                    openCustomURLCommandCustomFeed(source, cmd, data, animate);
                    return true;
                    }
                else if (cmd.contains("open-artist-music-screen") == true)
                    {
                    openCustomURLCommandArtistMusic(source, cmd, data, animate);
                    return true;
                    }
                else if (cmd.contains("open-podcasts") == true)
                    {
                    openCustomURLCommandPodcasts(data);
                    return true;
                    }
                }
            }
            
        // Returns false for null or empty data, an unparsable command, or an unknown command. The
        // caller then shows the clip detail view instead.
        return false;
        }   
    

    public void openCustomURLCommandCustomFeed(StationFeedStartSource source, String command, String data, boolean animate)
        {
        try{General.Log.v();}catch (Exception e){}
        try
            {
            // Expects a command shaped like "open-feed/<station>", where the station is the second
            // path segment. Without a "/" the parts[1] lookup throws, the outer catch swallows it,
            // and no fragment is shown.
            String[] parts = command.split("/");
            
            String station = parts[1]; 
    
            Map<String, String> params = Network.parseAndDecodeURLArguments(data);
            
            String launchSource = params.get("launch_source");   //LOOK, LISTEN_NOW_PLAYING, LISTEN_LOCAL, LISTEN_TOP_STATIONS, SIMILAR_ARTISTS
            String type = params.get("feed_type");
            String title = params.get("title");
            String autoStart = params.get("autoplay");
            String onlyNowPlaying = params.get("only_now_playing");
            String streaming = params.get("streaming");
            String playlistFeedCode = params.get("playlist_feed_code");
            String themeLayout = params.get("layout");
            String themeColor = params.get("theme_color");
            String themeBackgroundColor = params.get("theme_background_color");
            
            // Only these five launch_source values override the incoming source. Any other value,
            // or an absent one, keeps the source the caller passed in.
            if (launchSource != null && launchSource.isEmpty() == false)
                {
                if (launchSource.equals("LOOK") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_LOOK;
                    }
                else if (launchSource.equals("LISTEN_NOW_PLAYING") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_NOW_PLAYING;
                    }
                else if (launchSource.equals("LISTEN_LOCAL") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_LOCAL;
                    }
                else if (launchSource.equals("LISTEN_TOP_STATIONS") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_LISTEN_TOP_STATIONS;
                    }
                else if (launchSource.equals("SIMILAR_ARTISTS") == true)
                    {
                    source = StationFeedStartSource.START_SOURCE_URL_SIMILAR_ARTISTS;
                    }
                }
    
            Bundle arguments = new Bundle();
    
            // Optional URL arguments are copied only when present, so the feed fragment can tell a
            // missing key from an empty value. Note the renames: autoplay becomes auto_start,
            // theme_color becomes themeColor, and theme_background_color becomes
            // themeBackgroundColor.
            arguments.putSerializable("source", source);
            arguments.putString("station", station);
            
            if (type != null)
                {
                arguments.putString("type", type);
                }
                
            if (title != null)
                {
                arguments.putString("title", title);
                }
    
            if (autoStart != null)
                {
                arguments.putString("auto_start", autoStart);
                }
            
            if (onlyNowPlaying != null)
                {
                arguments.putString("only_now_playing", onlyNowPlaying);
                }
                
            if (streaming != null)
                {
                arguments.putString("streaming", streaming);
                }
            
            if (playlistFeedCode != null)
                {
                arguments.putString("playlist_feed_code", playlistFeedCode);
                }
            
            if (themeLayout != null)
                {
                arguments.putString("layout", themeLayout);
                }
            
            if (themeColor != null)
                {
                arguments.putString("themeColor", themeColor);
                }
        
            if (themeBackgroundColor != null)
                {
                arguments.putString("themeBackgroundColor", themeBackgroundColor);
                }
    
            displayProminentContentPagingFeedFragment(arguments, true, animate);
            }
            catch (Exception e)
            {
            }
        }   
    

    public void openCustomURLCommandArtistMusic(StationFeedStartSource source, String command, String data, boolean animate)
    {
    try{General.Log.v();}catch (Exception e){}
    try
        {
        // Uses the same "<command>/<station>" layout as open-feed. A malformed command is
        // swallowed by the catch and has no effect.
        String[] parts = command.split("/");
        
        String station = parts[1]; 

        Bundle arguments = new Bundle();

        arguments.putString("station", station);

        displayCatalogFragment(arguments);
        }
        catch (Exception e)
        {
        }
        
    }
    public void openCustomURLCommandOpenSite(String url, String title, boolean useExternalBrowser, boolean showMenu)
        {
        try{General.Log.v();}catch (Exception e){}
        //Open in full screen browser.
        if (useExternalBrowser == true)
            {
            openExternalURL(url, false);
            }
        //Open in embedded browser.
        else
            {
            Bundle argument = new Bundle();
            // The fragment receives showMenu as the string "true" or "false", not as a boolean
            // extra.
            argument.putString("open_external", String.valueOf(showMenu));
            argument.putString("url", url);
            
            if (title != null)
                {
                argument.putString("title", title);
                }
                
            displayWebViewFragment(argument);
            }
        }   
    

    public void openCustomURLCommandPodcasts(String data)
        {
        try{General.Log.v();}catch (Exception e){}
        Map<String, String> params = Network.parseAndDecodeURLArguments(data);
 
        String title = params.get("title");
        String url = params.get("url");
        String backgroundColor = params.get("background_color");
        String textColor = params.get("text_color");

        if (url != null)
            {
            // parseAndDecodeURLArguments has already produced this value, and it is decoded once
            // more here. This can turn a literal "%" or "+" in the target URL into other
            // characters.
            url = URLDecoder.decode(url);
            }

        Bundle arguments = new Bundle();
        if (title != null)
            {
            arguments.putString("title", title);
            }
        
        if (url != null)
            {
            arguments.putString("url", url);
            }

        if (backgroundColor != null)
            {
            arguments.putString("background_color", backgroundColor);
            }
        
        if (textColor != null)
            {
            arguments.putString("text_color", textColor);
            }

    
        displayPodcastCategoryFragment(arguments);
        }
    

    private boolean mPodcast = false;
    public void processClips(String clipID, JSONArray jsonArrayClips, String sectionTitle, String prominentContentTitle)
    {
    try{General.Log.v();}catch (Exception e){}
    //Test for a tapped on a custom URL.
    boolean goneCustom = processCustomClip(getPrimaryMaterializedClip(jsonArrayClips));

    //If it was not a custom URL, send it on the content detail view fragment.
    if (goneCustom == false)
        {
        // The detail fragment starts with empty arguments and receives its clips by a direct call
        // below. That is why pending transactions must run first; otherwise getCurrentFragment
        // would still return the previous fragment and the clips would be dropped.
        displayClipDetailWebFragment(new Bundle());

        //Execute any pending transactions.
        executePendingTransactions();
        
        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null)
            {
            if (fragment.getClass().getName().equals(ClipDetailWebFragment.class.getName()) == true)
                {
                ((ClipDetailWebFragment)fragment).viewMaterializedClips(jsonArrayClips, clipID, sectionTitle, prominentContentTitle);
                }
            }
        }
}
    

    public void processSharedClip(String shareID)
        {
        try{General.Log.v();}catch (Exception e){}
        // This follows the same order as processClips: add the fragment, flush the transactions,
        // then hand over the share ID.
        displayClipDetailWebFragment(new Bundle());
        
        //Execute any pending transactions.
        executePendingTransactions();   
        
        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null)
            {
            if (fragment.getClass().getName().equals(ClipDetailWebFragment.class.getName()) == true)
                {
                ((ClipDetailWebFragment)fragment).viewSharedClip(shareID);
                }
            }
        }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        try{General.Log.v();}catch (Exception e){}
        // While the navigation drawer is open, every action item is hidden, whatever its enabled
        // flag says.
        boolean isDrawerOpen = isDrawerOpen();

        menu.findItem(R.id.action_clip_list_artist).setVisible(isClipListArtistActionEnabled() && !isDrawerOpen);
        
        // action_clip_list and action_clip_list_overflow are mutually exclusive, chosen by
        // mClipListActionOverflow. The same pattern selects between action_up_artist and action_up
        // using the artist-list flag.
        menu.findItem(R.id.action_clip_list).setVisible(isClipListActionEnabled() && !mClipListActionOverflow && !isDrawerOpen);
            
        menu.findItem(R.id.action_clip_list_overflow).setVisible(isClipListActionEnabled() && mClipListActionOverflow && !isDrawerOpen);

        menu.findItem(R.id.action_search).setVisible(isSearchActionEnabled() && !isDrawerOpen);
        
        menu.findItem(R.id.action_open_external).setVisible(isOpenExternalActionEnabled() && !isDrawerOpen);

        menu.findItem(R.id.action_up_artist).setVisible(isUpActionEnabled() && isArtistListActionEnabled() && !isDrawerOpen);

        menu.findItem(R.id.action_up).setVisible(isUpActionEnabled() && !isArtistListActionEnabled() && !isDrawerOpen);
        
        menu.findItem(R.id.action_output_radio_to_headphones).setVisible(isOutputRadioToHeadphonesActionEnabled() && !isDrawerOpen);

        menu.findItem(R.id.action_output_radio_to_speaker).setVisible(isOutputRadioToSpeakerActionEnabled() && !isDrawerOpen);

        return super.onPrepareOptionsMenu(menu);
        }
    
    public boolean isClipListArtistActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mClipListArtistActionEnabled;
        }
    
    public boolean isClipListActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mClipListActionEnabled;
        }
    
    public void setClipListArtistActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mClipListArtistActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        }

    public void setClipListActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        // This one-argument form also toggles the artist action, and always puts the clip list
        // action in the overflow menu.
        setClipListArtistActionEnabled(enabled);
        setClipListActionEnabled(enabled, true);
        }
    
    public void setClipListActionEnabled(boolean enabled, boolean showAsOverflow)
        {
        try{General.Log.v();}catch (Exception e){}
        mClipListActionEnabled = enabled;
        mClipListActionOverflow = showAsOverflow;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 

    public boolean isArtistListActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mArtistListActionEnabled;
        }
    
    public void setArtistListActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mArtistListActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        }
    
    public boolean isSearchActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mSearchActionEnabled;
        }   

    public void setSearchActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mSearchActionEnabled = enabled;
        // The search action also updates the base class's search support, so the two stay in step.
        setSearchSupported(enabled);
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        }
    
    private void onActionSearch(String searchText)
        {
        try{General.Log.v(searchText);}catch (Exception e){}
        IBaseFragment baseFragment = getCurrentFragment();
        if (baseFragment != null)
            {
            // Fragments are compared by exact class name, so a subclass of these fragments does
            // not receive search text.
            if (baseFragment.getClass().getName().equals(ClipListFragment.class.getName()) == true)
                {
                ((ClipListFragment)baseFragment).searchClips(searchText);
                }
            else if (baseFragment.getClass().getName().equals(StationSearchFragment.class.getName()) == true)
                {
                ((StationSearchFragment)baseFragment).searchStations(searchText);
                }
            else if (baseFragment.getClass().getName().equals(PodcastFragment.class.getName()) == true)
                {
                ((PodcastFragment)baseFragment).search(searchText);
                }
            }
        }
    
    @Override
    public void setSearchHint(String searchHint)
        {
        try{General.Log.v(searchHint);}catch (Exception e){}
        super.setSearchHint(searchHint);
        } 
    
    @Override
    public boolean onQueryTextChange(String searchText)
        {
        try{General.Log.v(searchText);}catch (Exception e){}
        onActionSearch(searchText);
        // Searching runs on every keystroke. Submitting does nothing extra, and both handlers
        // return false so the default SearchView handling still runs.
        return false;
        }
    
    @Override 
    public boolean onQueryTextSubmit(String query) 
        { 
        try{General.Log.v(query);}catch (Exception e){}
        return false; 
        } 

    public boolean isOpenExternalActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mOpenExternalActionEnabled;
        }   

    public void setOpenExternalActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mOpenExternalActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 

    public void setOpenExternalURL(String URL)
        {
        try{General.Log.v();}catch (Exception e){}
        mOpenExternalURL = URL;
        } 
    
    public boolean isUpActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mUpActionEnabled;
        }

    public void setUpActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mUpActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 

    public boolean isOutputRadioToHeadphonesActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mOutputRadioToHeadphonesActionEnabled;
        }

    public void setOutputRadioToHeadphonesActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mOutputRadioToHeadphonesActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 

    public boolean isOutputRadioToSpeakerActionEnabled()
        {
        try{General.Log.v();}catch (Exception e){}
        return mOutputRadioToSpeakerActionEnabled;
        }

    public void setOutputRadioToSpeakerActionEnabled(boolean enabled)
        {
        try{General.Log.v();}catch (Exception e){}
        mOutputRadioToSpeakerActionEnabled = enabled;
        
        //Calls onPrepareOptionsMenu.
        invalidateOptionsMenu();
        } 
    
    public void onActionView(StationFeedStartSource source, String type, String feedCode)
    {
    try{General.Log.v();}catch (Exception e){}
    onActionView(source, type, feedCode, null, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String type, String feedCode, String clipShareID)
    {
    try{General.Log.v();}catch (Exception e){}
    onActionView(source, type, feedCode, clipShareID, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String type, String feedCode, String stationTheme, String stationThemeColor, String stationThemeBackgroundColor)
    {
    try{General.Log.v();}catch (Exception e){}
    onActionView(source, type, feedCode, null, stationTheme, stationThemeColor, stationThemeBackgroundColor);
    }


    
    public void onActionView(StationFeedStartSource source, String type, String feedCode, String clipShareID, String stationTheme, String stationThemeColor, String stationThemeBackgroundColor)
        {
        try{General.Log.v();}catch (Exception e){}
        try
            {
            // mMainFragmentView may still be null at this point. The resulting exception is logged
            // and does not stop navigation.
            if (mMainFragmentView.isHapticFeedbackEnabled() == true)
                {
                mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
            catch (Exception e)
            {
            try{General.Log.w(e.getMessage());}catch (Exception e1){}
            }
        
        // Nothing is done while mPodcast is true.
        if (mPodcast == false)
            {
            try
                {
                // The back stack is reset only for portal apps or for URL-started views. Other
                // apps keep their navigation unchanged.
                if (LocalModel.getIsPortalApp() == true || source == StationFeedStartSource.START_SOURCE_URL)
                    {
                    clearFragmentBackStack();
                        
                    // A stored PIN bundle takes priority and opens the catalog instead of a feed.
                    if (mPINBundle != null)
                        {
                        displayCatalogFragment(mPINBundle);
                        }
                    else
                        {
                        Bundle feedArgument = new Bundle();

                        feedArgument.putSerializable("source", source);
        
                        String streaming = null;
                        JSONObject jsonObjectStation = null;
                        String playlistFeedCode = null;
                        String title = null;
                        
                        if (feedCode != null)
                            {
                            // With no explicit feed code, the feed station falls back to the
                            // station that is currently streaming. This must happen before
                            // resolveCurrentStationJSON, which is assumed to read that code.
                            LocalModel.setFeedStationCode(feedCode);
                            }
                        else
                            {
                            String streamingStationCode = LocalModel.getCurrentStreamingStationCode();
                            LocalModel.setFeedStationCode(streamingStationCode);
                            }
                            
                        jsonObjectStation = LibraryFragment.resolveCurrentStationJSON();
                        if (jsonObjectStation != null)
                            {
                            //In DJ mode, show the default portal feed with the current station's feed as its playlist.
                            String mode = LocalModel.getMAMSAppType("STATION");
                            // DJ mode replaces the caller's type and feed code. It shows the
                            // default portal feed, with the station's own feed code passed as
                            // playlist_feed_code and streaming forced to "true".
                            if (mode.equals("DJ") == true)
                                {
                                type = "DJ";
                                feedCode = LocalModel.getMAMSDefaultPortalFeedCode(null);
                                playlistFeedCode = General.getText(jsonObjectStation, "feed_code", null);
                                JSONObject menuStationJSONObject = LibraryFragment.resolveStationMenuJSON();
                                title = General.getText(menuStationJSONObject, "name");
                                
                                streaming = String.valueOf(true);
                                }
                            
                            // The caller's type and feed code are kept when given; only missing
                            // values are filled in from the station JSON.
                            if (type == null)
                                {
                                type = General.getText(jsonObjectStation, "feed_type", null);
                                }
                                
                            if (feedCode == null)
                                {
                                feedCode = General.getText(jsonObjectStation, "feed_code", null);
                                }
                            }

                        if (streaming != null)
                            {
                            feedArgument.putString("streaming", streaming);
                            }
                            
                        if (playlistFeedCode != null)
                            {
                            feedArgument.putString("playlist_feed_code", playlistFeedCode);
                            }
                            
                        if (title != null)
                            {
                            feedArgument.putString("title", title);
                            }
                        
                        if (type != null)
                            {
                            feedArgument.putString("type", type);
                            }

                        if (clipShareID != null)
                            {
                            feedArgument.putString("clip_share_id", clipShareID);
                            }

                        if (stationTheme != null)
                            {
                            feedArgument.putString("layout", stationTheme);
                            }
                        
                        if (stationThemeColor != null)
                            {
                            feedArgument.putString("themeColor", stationThemeColor);
                            }

                        if (stationThemeBackgroundColor != null)
                            {
                            feedArgument.putString("themeBackgroundColor", stationThemeBackgroundColor);
                            }
                        
                        // If no feed code can be resolved, no feed fragment is shown, yet the view
                        // below is still faded in.
                        if (feedCode != null)
                            {                       
                            feedArgument.putString("station", feedCode);
                            displayProminentContentPagingFeedFragment(feedArgument, false);
                            }
                        }

                    // The view is hidden first so that it fades in from invisible over 2000 ms.
                    mMainFragmentView.setVisibility(View.INVISIBLE);
                    General.fadeViewIn(this, mMainFragmentView, 2000L, false);
                    }
                }
                catch (Exception e)
                {
                try{General.Log.w(e.getMessage());}catch (Exception e1){}
                }
            }
        }


    }
