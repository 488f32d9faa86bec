package com.miravo.clip.library.fragment;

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
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom fragment
 */
public class WebViewFragment extends BaseWebViewFragment {
    /**
     * The action bar title
     */
    private TextView mActionBarTitle;

    /**
     * Actionbar text
     */
    private String mTitle;

     /**
     * If the fragment is/was initialized, used to see if we should reinitialize or not
     */
    private boolean mInitialized = false;

    /**
     * Flag to indicate if we display our custom action bar
     */
    private boolean mShowActionBar = true;
    /**
     * Flag to indicate if we handle external urls
     */
    private boolean mOpenExternal = true;

    /**
     * Flag to indicate if we should show the location dialog
     */
    private boolean mShowLocationDialog = false;

    // ---------------------------------------------------------------------------------------------
    // Factory Methods
    // ---------------------------------------------------------------------------------------------
    /**
     * Creates a new instance of the Fragment
     * @param bundle the arguments passed to the fragment
     */
    public static WebViewFragment create(Bundle bundle) {
        // Arguments are stored rather than read here; loadPayload reads them once, on the first
        // onEnable.
        try { General.Log.v(); } catch (Exception ex) { }
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * On view created
     * @param view The view
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onEnable runs only after the superclass has set up the view, since it configures the
        // action bar and loads the initial URL.
        super.onViewCreated(view, savedInstanceState);
        try { General.Log.v(); } catch (Exception ex) { }

        // Handle enable
        onEnable();
    }

    /**
     * On enable fragment called from main activity
     */
    @Override
    public void onEnable() {
        try { General.Log.v(); } catch (Exception ex) { }

        // Not web launch app?
        if (LocalModel.getMAMSIsWebLaunchApp() == false) {
            // Hide the media bar
            hideAudioPlayerBar();
        }

        // Should be initializing from the bundle?
        if (mInitialized == false) {
            // Set the initialization flag
            mInitialized = !mInitialized;

            // Call load the payload from the bundle
            loadPayload();
        }

        // Configure the action bar
        configureActionBar();

        // Configure the navigation menu
        configureNavigationMenu();
    }

    /**
     * Private helper method to load the fragment payload from the bundle
     */
    private void loadPayload() {
        try { General.Log.v(); } catch (Exception ex) { }

        // Do we have arguments from bundle?
        Bundle bundle = this.getArguments();

        // Valid bundle?
        if (bundle != null) {
            // Any arguments?
            String argument;

            // Title?
            argument = bundle.getString("title");
            if (argument != null) {
                // A missing title leaves mTitle null, so configureActionBar never looks up or sets
                // the custom title view.
                mTitle = argument;
            }

            // Show action bar?
            argument = bundle.getString("show_action_bar");
            if ((argument != null) && (!argument.isEmpty())) {
                // Boolean.valueOf yields true only for "true" in any case; any other non-empty
                // text such as "yes" or "1" sets the flag to false, while a missing or empty value
                // keeps the default.
                mShowActionBar = Boolean.valueOf(argument);
            }

            // Open external?
            argument = bundle.getString("open_external");
            if ((argument != null) && (!argument.isEmpty())) {
                mOpenExternal = Boolean.valueOf(argument);
            }

            // Show location dialog?
            argument = bundle.getString("show_location_dialog");
            // The location dialog is requested only when this argument is present and non-empty;
            // the parsed value, true or false, is passed on as given.
            if ((argument != null) && (!argument.isEmpty())) {
                mShowLocationDialog = Boolean.valueOf(argument);

                // Show the location dialog
                super.showLocationDialog(mShowLocationDialog);
            }

            // Get the url within the bundle
            argument = bundle.getString("url");
            // The same URL seeds the web view and the main activity's open-external action, so
            // both refer to the page this fragment was created with.
            if (argument != null) {
                // Set the url from the payload
                this.setInitialURL(argument);

                // Setup the open with action button
                getMainActivity().setOpenExternalURL(argument);
            }
        }

    }

    /**
     * On back pressed event handled my parent class (Return true if the event has been processed)
     * @param forced a value indicating if the back action is forced
     * @return true if the action has been processed or false otherwise
     */
    @Override
    public boolean onBackPressed(boolean forced) {
        // A forced back clears history and hands the result to the superclass; otherwise the web
        // view steps back, and the fragment reports the event as unhandled only when goBack
        // returns false.
        try { General.Log.v(); } catch (Exception ex) { }
        // Check for special cases

        return (forced) ? super.onBackPressed(clearHistory()) :  !goBack();
    }

    /**
     * On custom sign in logic executed when user logs in to the application
     */
    @Override
    protected void onCustomSignIn() {
        try { General.Log.v(); } catch (Exception ex) { }
        // Clear history on login
        clearHistory();
    }

    /**
     * On custom sign out executed when the user logs out of the application
     */
    @Override
    protected void onCustomSignOut() {

    }

    /**
     * On custom close modal
     */
    @Override
    protected void onCustomCloseModal() {

    }

    // ---------------------------------------------------------------------------------------------
    // Action Bar Methods
    // ---------------------------------------------------------------------------------------------
    /**
     * Configure the action bar
     */
    @Override
    protected void configureActionBar() {
        // Call the super class
        super.configureActionBar();

        try { General.Log.v(); } catch (Exception ex) { }

        // Configure the action bar
        getActionbar().setDisplayOptions(android.app.ActionBar.DISPLAY_HOME_AS_UP | android.app.ActionBar.DISPLAY_SHOW_CUSTOM | android.app.ActionBar.DISPLAY_SHOW_HOME);
        // The color resource is read as a string and parsed, so it must hold a form
        // Color.parseColor accepts, such as "#RRGGBB"; anything else throws here.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.clip_web_fragment_action_bar);

        // Hookup the title
        if (mTitle != null) {
            // The custom view is set on the line above, so the title lookup always searches this
            // layout's view.
            mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
            mActionBarTitle.setTypeface(LocalModel.getTypeface());
            // The title is shown upper-cased in the default locale, and setSelected lets a long
            // title marquee if the layout allows it.
            mActionBarTitle.setText(mTitle.toUpperCase());
            mActionBarTitle.setSelected(true);
        }

        // Disable actions
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setSearchActionEnabled(false);
        // Only the open-external action follows a payload flag; the other actions are always
        // disabled while this fragment shows.
        getMainActivity().setOpenExternalActionEnabled(mOpenExternal);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);

        // Should show our own custom action bar?
        if (mShowActionBar) {
            // Show the action bar
            getActionbar().show();
        } else {
            // Hide the default action bar
            getActionbar().hide();
            // Set the action bar icon
            getActionbar().setIcon(R.drawable.radio_icon);
        }
    }

    /**
     * Configure the navigation menu
     */
    @Override
    protected void configureNavigationMenu() {
        try { General.Log.v(); } catch (Exception ex) { }

        // Create a new list of menu items
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<>();

        // Main activity configures menu items
        if (mShowActionBar) {
            // Setup the navigation menu
            getMainActivity().configureNavigationMenu(menuDrawerItems, true);

        }
        // Othrwise use feed based menu items
        else {
            // A malformed menu JSON string is logged and skipped, leaving the list empty rather
            // than failing the menu setup.
            try {
                // Get the mams feed menu items collection as string
                String mamsFeedMenuItems = LocalModel.getMAMSFeedMenuItems(null);

                // Do we have any valid mams feed menu items?
                if ((mamsFeedMenuItems != null) && (mamsFeedMenuItems.length() > 0)) {
                    // Get the complete mams feed menu item object
                    JSONObject mamsFeedMenuItemsObject = new JSONObject(mamsFeedMenuItems);

                    // Do we have a mams feed menu item object?
                    if (mamsFeedMenuItemsObject != null) {
                        // Extract the menu items based on the mams feed menu item object
                        Collection<MenuDrawerItem> mamsFeedMenuItemsCollection = getMainActivity().menuDrawerFeedItemsAt(mamsFeedMenuItemsObject);
                        // Is the collection valid?
                        if ((mamsFeedMenuItemsCollection != null) && (mamsFeedMenuItemsCollection.size() > 0)) {
                            // Add the menu items
                            menuDrawerItems.addAll(mamsFeedMenuItemsCollection);
                        }
                    }
                }
            } catch (JSONException ex) {
                try { General.Log.w(ex.getMessage()); } catch (Exception e) { }
            }

            // Is this a webview application and has no history?
            if (LocalModel.getMAMSIsWebLaunchApp() && (getMainActivity().getSupportFragmentManager().getBackStackEntryCount() == 0)) {
                // With no back stack in a web-launch app, this fragment is the root screen, so the
                // menu gets the app name as its title.
                getMainActivity().configureNavigationMenu(menuDrawerItems, getResources().getString(R.string.app_name), false, true);
            } else {
                // Feed items found above, or an empty list, go to the default menu setup.
                getMainActivity().configureNavigationMenu(menuDrawerItems);
            }
        }
    }

}
