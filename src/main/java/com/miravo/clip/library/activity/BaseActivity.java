/*
 * Abstract base activity that adds a navigation drawer, an action-bar search field and fragment
 * back-stack helpers on top of the web-behaviour activity it extends. A subclass sets its layout,
 * calls initializeControls to find the drawer views, then calls configureNavigationMenu; that
 * installs a list or grid drawer fragment, fills it a moment later, locks or unlocks the drawer,
 * and creates the ActionBarDrawerToggle that onPostCreate, onConfigurationChanged and
 * onOptionsItemSelected forward to. Each options-menu rebuild either wires up the SearchView or
 * drops it, depending on mSearchSupported, and setSearchQuery can mute the query listener while it
 * changes the text. Opening the drawer saves the action bar's display options and custom view, and
 * closing it restores them before calling the subclass hooks. Static helpers delete cache
 * directories recursively, and many small predicates compare a drawer item's type or resource path
 * string.
 */
package com.miravo.clip.library.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.MenuDrawerGridFragment;
import com.miravo.clip.library.fragment.MenuDrawerListFragment;
import com.miravo.clip.library.utility.CustomTypefaceSpan;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers itself as the SearchView's query listener in listenForQueryTextChanges, so query
 * callbacks reach this activity's hierarchy. Subclasses supply the abstract drawer callbacks and
 * the menu-item builder.
 */
public abstract class BaseActivity extends WebExternalBehaviorActivity implements IFullScreenVideoCallback, SearchView.OnQueryTextListener {

    private DrawerLayout                mMenuDrawerLayout;
    private IMenuDrawerFragment         mMenuDrawerFragment;
    private View                        mMenuFrameContainer;
    private ActionBarDrawerToggle       mMenuDrawerToggle;
    private SearchView                  mSearchView;
    private MenuItem                    mSearchMenuItem;
    /**
     * Hint text applied when the search view is built; null means the view's own query hint is
     * kept.
     */
    private String                      mSearchHint;
    /**
     * Read each time the options menu is built; false until a subclass calls
     * setSearchSupported(true).
     */
    private boolean                     mSearchSupported = false;

    /**
     * View kept by saveContentView so that restoreContentView can set it again later.
     */
    private View                        mContentView;

    /**
     * Action-bar display options saved when the drawer opens and restored when it closes; 0 means
     * nothing to restore.
     */
    private int                         mSaveActionBarDisplayOptions;
    /**
     * Action-bar custom view saved alongside the display options; null means nothing to restore.
     */
    private View                        mSaveActionBarCustomView;

    /**
     * Passes getConfig straight to the superclass's two-argument onCreate before relaxing the
     * thread policy.
     */
    protected void onCreate(Bundle savedInstanceState, boolean getConfig) {
        super.onCreate(savedInstanceState, getConfig);

        try {
            // Logging is wrapped so that a failure inside the logger never aborts the method
            // around it; the same pattern repeats throughout the class.
            General.Log.v();
        } catch (Exception e) {}

        // permitAll lifts every StrictMode thread-policy check for the thread running onCreate, so
        // disk or network calls made there are not flagged or penalised.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(threadPolicy);
    }

    /**
     * Must run after a layout containing menu_drawer_layout has been set, because openDrawer,
     * closeDrawer and configureNavigationMenu use both views found here without null checks.
     */
    protected void initializeControls() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        mMenuDrawerLayout = (DrawerLayout)findViewById(R.id.menu_drawer_layout);
        mMenuFrameContainer = mMenuDrawerLayout.findViewById(R.id.frame_menu_drawer_container);
    }

    /**
     * Returns the same view it stores, so the call can be nested inside an expression such as a
     * setContentView argument.
     */
    protected View saveContentView(View contentView) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        mContentView = contentView;
        return contentView;
    }

    /**
     * Re-applies the view stored by saveContentView, so saveContentView has to have been called
     * first.
     */
    public void restoreContentView() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        setContentView(mContentView);
    }

    /**
     * mMenuDrawerToggle is null until configureNavigationMenu has run. Syncing after restore makes
     * the indicator match whether the drawer is open.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception e) {}

        if (mMenuDrawerToggle != null) {
            mMenuDrawerToggle.syncState();
        }
    }

    /**
     * Forwarding lets the toggle reload its configuration-dependent state after rotation or a
     * similar change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            General.Log.v();
        } catch (Exception e) {}

        if (mMenuDrawerToggle != null) {
            mMenuDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * This runs again after every invalidateOptionsMenu, including the calls made on drawer open
     * and close and in configureNavigationMenu. A change to mSearchSupported therefore shows up
     * only at the next rebuild.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Put items in the action bar.
        getMenuInflater().inflate(R.menu.options, menu);

        // Search option is enabled.
        if (isSearchSupported()) {
            initializeSearchAction(menu);
        }

        // Search option is not enabled.
        else {
            deinitializeSearchAction();
        }

        return true;
    }

    /**
     * Dismissing the keyboard has to come before the references are dropped, because
     * dismissSearchKeyboard does nothing once mSearchView is null.
     */
    private void deinitializeSearchAction() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Clean up the search references
        dismissSearchKeyboard();

        mSearchView = null;
        mSearchMenuItem = null;
        mSearchHint = null;
    }

    /**
     * Requires the options menu to contain action_search with a SearchView as its action view. The
     * hint from setSearchHint must already be set, because customizeSearchHint reads it here.
     */
    private void initializeSearchAction(Menu menu) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView)mSearchMenuItem.getActionView();

        // Loads this activity's searchable configuration from the SearchManager into the view.
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the field expanded inside the action item instead of showing only an icon, and
        // hides the submit button.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        // All the cosmetic steps share one try block, so if any internal view can't be found, only
        // a warning is logged and the query listener below is still attached.
        try {
            customizeSearchHint();
            customizeSearchHintColor();
            customizeSearchPlate();
            customizeSearchCloseIcon();
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }
        listenForQueryTextChanges(true);
    }

    /**
     * Takes effect only when the search action is next built, because the hint is read during
     * initializeSearchAction.
     */
    protected void setSearchHint(String searchHint) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        mSearchHint = searchHint;
    }

    /**
     * Only applies on API 16 and above. The span covers the whole hint: a six-character hint gets
     * the typeface span over the range 0 to 6. EXCLUSIVE_EXCLUSIVE keeps text inserted at either
     * edge from inheriting the span.
     */
    protected void customizeSearchHint() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append((mSearchHint != null) ? mSearchHint : mSearchView.getQueryHint());
            spannableStringBuilder.setSpan(new CustomTypefaceSpan(this, LocalModel.getTypeface()), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSearchView.setQueryHint(spannableStringBuilder);
        }
    }

    private void customizeSearchHintColor() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // The platform's internal view id is looked up by name at runtime. If the lookup returns
        // 0, findViewById yields null and the call on the next line throws, which the catch in
        // initializeSearchAction turns into a warning.
        EditText searchText = (EditText)mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        searchText.setHintTextColor(getResources().getColor(R.color.color_dark_gray));
    }

    private void customizeSearchPlate() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Uses the same name-based id lookup to find the search plate, then gives it a white
        // background.
        View searchPlate = mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
        searchPlate.setBackgroundResource(R.color.color_white);
    }

    private void customizeSearchCloseIcon() {
        try {
            General.Log.v();
        } catch (Exception e) {}

    }

    /**
     * Logs the current flag value before returning it.
     */
    protected boolean isSearchSupported() {
        try {
            General.Log.v(String.valueOf(mSearchSupported));
        } catch (Exception e) {}

        return mSearchSupported;
    }

    /**
     * Doesn't rebuild the menu itself, so the search action appears or disappears only at the next
     * onCreateOptionsMenu.
     */
    protected void setSearchSupported(boolean searchSupported) {
        try {
            General.Log.v(String.valueOf(searchSupported));
        } catch (Exception e) {}

        mSearchSupported = searchSupported;

        // An expanded search field is closed at once: left open, the rebuilt menu would keep it
        // over the bar, and closing it later would bring back the old screen's bar.
        if (!searchSupported && mSearchMenuItem != null) {
            mSearchMenuItem.collapseActionView();
        }
    }

    /**
     * Does nothing before the search view exists or after deinitializeSearchAction has cleared it.
     */
    private void listenForQueryTextChanges(boolean enabled) {
        try {
            General.Log.v(String.valueOf(enabled));
        } catch (Exception e) {}

        if (mSearchView != null) {
            if (enabled) {
                mSearchView.setOnQueryTextListener(this);
            }

            else {
                mSearchView.setOnQueryTextListener(null);
            }
        }
    }

    /**
     * Clearing focus hides the keyboard, and the view is also marked not focusable. Does nothing
     * when search isn't set up.
     */
    public void dismissSearchKeyboard() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        if (mSearchView != null) {
            mSearchView.clearFocus();
            mSearchView.setFocusable(false);
        }
    }

    /**
     * Sets an empty query; "slient" has the same meaning as in setSearchQuery.
     */
    public String clearSearchQuery(boolean slient) {
        try {
            General.Log.v(String.format("Silently: %s", String.valueOf(slient)));
        } catch (Exception e) {}

        return setSearchQuery("", slient);
    }

    /**
     * When silent, the listener is detached around setQuery so this activity gets no query-change
     * callback for the programmatic change, then it is reattached. Passing false to setQuery means
     * the query is never submitted. The return value is String.valueOf(searchQuery), so a null
     * query returns "null", and the value is returned even when there is no search view.
     */
    public String setSearchQuery(String searchQuery, boolean slient) {
        try {
            General.Log.v(String.format("Query: \"%s\" Silently: %s", searchQuery, String.valueOf(slient)));
        } catch (Exception e) {}

        if (mSearchView != null) {
            if (slient) {
                listenForQueryTextChanges(false);
            }

            mSearchView.setQuery(searchQuery, false);

            if (slient) {
                listenForQueryTextChanges(true);
            }
        }

        return String.valueOf(searchQuery);
    }

    /**
     * Returns false rather than throwing when initializeControls hasn't found the drawer views.
     */
    public boolean isDrawerOpen() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return (((mMenuDrawerLayout != null) && (mMenuFrameContainer != null)) ? mMenuDrawerLayout.isDrawerOpen(mMenuFrameContainer) : false);
    }

    /**
     * Needs initializeControls to have run, since neither field is checked for null here.
     */
    public void openDrawer() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        mMenuDrawerLayout.openDrawer(mMenuFrameContainer);
    }

    /**
     * When forceInvalidateOptionsMenu is true, the saved action-bar state is cleared first, so
     * onDrawerClosed skips its restore guards and the bar keeps whatever the current screen has
     * set.
     */
    public void closeDrawer(boolean forceInvalidateOptionsMenu) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        if (forceInvalidateOptionsMenu) {
            mSaveActionBarDisplayOptions = 0;
            mSaveActionBarCustomView = null;
        }

        mMenuDrawerLayout.closeDrawer(mMenuFrameContainer);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        if (mMenuDrawerToggle != null) {
            mMenuDrawerToggle.setDrawerIndicatorEnabled(enabled);
        }
    }

    /**
     * Width comes from the default display in pixels. On a 1080-pixel-wide screen, full screen
     * gives 1080 and otherwise 1080 - 360 = 720. Integer division rounds: 1000 gives 1000 - 333 =
     * 667. Only the layout params are changed; no relayout is requested here.
     */
    protected void setDrawerWidth(boolean fullScreen) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        if (mMenuFrameContainer != null) {
            Point sizePoint = new Point();
            getWindowManager().getDefaultDisplay().getSize(sizePoint);
            int itemWidth = sizePoint.x;

            if (fullScreen) {
                ((ViewGroup.MarginLayoutParams)mMenuFrameContainer.getLayoutParams()).width = itemWidth;
            }

            else {
                ((ViewGroup.MarginLayoutParams)mMenuFrameContainer.getLayoutParams()).width = itemWidth - (itemWidth / 3);
            }
        }
    }

    /**
     * Returns false when no toggle exists, so a subclass can treat the item itself. An override
     * should check this result first, so that the home-icon tap reaches the toggle.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch
        return (mMenuDrawerToggle != null) && mMenuDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * Delegates to the current drawer fragment, which is null until configureNavigationMenu has
     * run.
     */
    protected MenuDrawerItem getMenuDrawerItem(int position) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return mMenuDrawerFragment.getMenuDrawerItem(position);
    }

    /**
     * Returns -1 when the fragment has no item at that position.
     */
    protected int getActionId(int position) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        MenuDrawerItem menuDrawerItem = getMenuDrawerItem(position);
        return ((menuDrawerItem != null) ? menuDrawerItem.getActionId() : -1);
    }

    protected String getTitle(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return ((menuDrawerItem != null) ? menuDrawerItem.getTitle() : null);
    }

    /**
     * Uses an exact, case-sensitive match, and returns false for a null item or a null type. The
     * getIsType predicates below all pass their own fixed string.
     */
    private boolean getIsType(MenuDrawerItem menuDrawerItem, String type) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        boolean result = false;

        if (menuDrawerItem != null) {
            result = (((menuDrawerItem.getType() != null) && menuDrawerItem.getType().equals(type)) ? true : false);
        }

        return result;
    }

    protected boolean getIsTypeApplicationPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsType(menuDrawerItem, "application_page");
    }

    protected boolean getIsTypeInAppSite(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsType(menuDrawerItem, "in_app_site");
    }

    protected boolean getIsTypeEmail(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsType(menuDrawerItem, "email");
    }

    protected boolean getIsTypeExternalSite(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Two different type strings both count as an external site.
        return getIsType(menuDrawerItem, "external_site") || getIsType(menuDrawerItem, "os_app_site");
    }

    protected boolean getIsTypeInternalSite(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsType(menuDrawerItem, "internal_site");
    }

    protected boolean getIsTypePhone(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsType(menuDrawerItem, "phone");
    }

    protected boolean getIsTypeRSS(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsType(menuDrawerItem, "rss_feed");
    }

    protected boolean getIsTypeSMS(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsType(menuDrawerItem, "sms");
    }

    /**
     * Compares the whole resource path, prefix included, so "page:debug" matches only that exact
     * string. A null item or path gives false. The getIsResource predicates below each pass one
     * fixed path.
     */
    private boolean getIsResource(MenuDrawerItem menuDrawerItem, String resource) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        boolean result = false;

        if (menuDrawerItem != null) {
            result = (((menuDrawerItem.getResourcePath() != null) && menuDrawerItem.getResourcePath().equals(resource)) ? true : false);
        }

        return result;
    }

    protected boolean getIsResourceApplicationFacebook(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "application:facebook_url");
    }

    protected boolean getIsResourceApplicationTwitter(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "application:twitter_url");
    }

    protected boolean getIsResourceApplicationContactEmail(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "application:contact_email");
    }

    protected boolean getIsResourceApplicationSupportEmail(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "application:support_email");
    }

    protected boolean getIsResourceDebugPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:debug");
    }

    protected boolean getIsResourcePortalPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:portal");
    }

    protected boolean getIsResourceTalkBackPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:talkback");
    }

    protected boolean getIsResourceAccountSettingsPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:account_settings");
    }

    protected boolean getIsResourceAlarmClockPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:alarm_clock");
    }

    protected boolean getIsResourceArtistFeedPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:artist_feed");
    }

    protected boolean getIsResourceClipListPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:clip_list");
    }

    protected boolean getIsResourceLocationPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:location");
    }

    protected boolean getIsResourceOnAirSchedule(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:on_air_schedule");
    }

    protected boolean getIsResourceFavoriteOnPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:favorite_on");
    }

    protected boolean getIsResourceFavoriteOffPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:favorite_off");
    }

    protected boolean getIsResourcePodcastsPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:podcasts");
    }

    protected boolean getIsResourcePrivacyPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:privacy_policy");
    }

    protected boolean getIsResourceNielsenMeasurementPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:nielsen_measurement");
    }

    protected boolean getIsResourceQuantcastPage(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "page:quantcast");
    }

    protected boolean getIsResourceFeedWebsite(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "feed:website_url");
    }

    protected boolean getIsResourceFeedFacebook(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "feed:facebook_url");
    }

    protected boolean getIsResourceFeedContactEmail(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "feed:contact_email");
    }

    protected boolean getIsResourceFeedSupportEmail(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "feed:support_email");
    }

    protected boolean getIsResourceFeedTwitter(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return getIsResource(menuDrawerItem, "feed:twitter_url");
    }

    /**
     * Null-safe accessor: returns null when no item is given.
     */
    protected String getResourceValue(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return ((menuDrawerItem != null) ? menuDrawerItem.getResourceValue() : null);
    }

    /**
     * Null-safe accessor for the item's event name, with null for no item.
     */
    protected String getLocalyticsEvent(MenuDrawerItem menuDrawerItem) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return ((menuDrawerItem != null) ? menuDrawerItem.getLocalyticsEvent() : null);
    }

    public abstract void onMenuItemSelected(MenuDrawerItem menuDrawerItem);

    public abstract void onMenuItemSelected(int id);

    /**
     * Called from the toggle's onDrawerOpened after the action-bar state has been saved and before
     * the menu is invalidated.
     */
    protected abstract void onMenuDrawerOpened();

    /**
     * Called from the toggle's onDrawerClosed after any saved action-bar state has been restored
     * and before the menu is invalidated.
     */
    protected abstract void onMenuDrawerClosed();

    public abstract ArrayList<MenuDrawerItem> configureNavigationMenu(boolean menuHeaderVersion);

    /**
     * Uses the current station name from LibraryFragment as the title, no gray icon and the footer
     * version, and through the four-argument overload the full-screen grid.
     */
    public void configureNavigationMenu(final ArrayList<MenuDrawerItem> menuDrawerItems) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        configureNavigationMenu(menuDrawerItems, LibraryFragment.resolveCurrentStationName(), false, true);
    }

    public void configureNavigationMenu(final ArrayList<MenuDrawerItem> menuDrawerItems, final boolean menuDrawerFooterVersion) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        configureNavigationMenu(menuDrawerItems, LibraryFragment.resolveCurrentStationName(), false, menuDrawerFooterVersion);
    }

    /**
     * Forwards with fullScreen true, so every shorter overload ends with the grid drawer and a
     * transparent scrim.
     */
    public void configureNavigationMenu(final ArrayList<MenuDrawerItem> menuDrawerItems, String menuDrawerTitle, boolean menuDrawerGrayItem, final boolean menuDrawerFooterVersion) {
        configureNavigationMenu(menuDrawerItems, menuDrawerTitle, menuDrawerGrayItem, menuDrawerFooterVersion, true);
    }

    /**
     * A title is added to the fragment's arguments only when it is non-null and non-empty. Calling
     * this again replaces both the drawer fragment and the toggle.
     */
    public void configureNavigationMenu(final ArrayList<MenuDrawerItem> menuDrawerItems, String menuDrawerTitle, boolean menuDrawerGrayItem, final boolean menuDrawerFooterVersion, boolean fullScreen) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        setDrawerWidth(fullScreen);

        Bundle bundle = new Bundle();
        if ((menuDrawerTitle != null) && (menuDrawerTitle.length() > 0)) {
            bundle.putString("title", menuDrawerTitle);
        }

        // Full screen pairs the grid fragment with no scrim. Otherwise the list fragment is used,
        // and the content behind it is dimmed with a partly transparent black ARGB scrim.
        if (fullScreen) {
            mMenuDrawerLayout.setScrimColor(Color.TRANSPARENT);
            mMenuDrawerFragment = MenuDrawerGridFragment.create(bundle);
            // The replace commits asynchronously, so the new fragment isn't ready to receive items
            // at this point.
            replaceFragmentInBackStack(R.id.frame_menu_drawer_container, (Fragment)mMenuDrawerFragment, true);
        }

        else {
            mMenuDrawerLayout.setScrimColor(Color.parseColor("#99000000"));
            mMenuDrawerFragment = MenuDrawerListFragment.create(bundle);
            replaceFragmentInBackStack(R.id.frame_menu_drawer_container, (Fragment)mMenuDrawerFragment, true);
        }

        // Populate the drawer fragment once its transaction has been committed
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The footer is customised only when there are items; the item list is handed over
                // even when it is empty.
                if (menuDrawerItems.size() > 0) {
                    mMenuDrawerFragment.customizeMenuDrawerFooter(menuDrawerFooterVersion);
                }
                mMenuDrawerFragment.setMenuDrawerItems(menuDrawerItems);
            }
        }, 100);

        mMenuDrawerLayout.setDrawerLockMode((menuDrawerItems.size() > 0) ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        boolean setDrawerIndicatorEnabled = (menuDrawerItems.size() > 0);
        // The gray variant uses the drawer_artist icon; otherwise the default drawer icon is used.
        int menuDrawerDimensionId = (menuDrawerGrayItem ? R.drawable.drawer_artist : R.drawable.drawer);
        // app_name serves as both the open and the close accessibility description.
        mMenuDrawerToggle = new ActionBarDrawerToggle(this, mMenuDrawerLayout, true, menuDrawerDimensionId, R.string.app_name, R.string.app_name) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                try {
                    General.Log.v();
                } catch (Exception e) {}

                // Restores only what onDrawerOpened saved and closeDrawer(true) didn't clear.
                if (mSaveActionBarDisplayOptions > 0) {
                    getActionBar().setDisplayOptions(mSaveActionBarDisplayOptions);
                }

                if (mSaveActionBarCustomView != null) {
                    getActionBar().setCustomView(mSaveActionBarCustomView);
                }

                onMenuDrawerClosed();
                // Rebuilding the menu lets onCreateOptionsMenu set the search action up again for
                // the restored screen.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                try {
                    General.Log.v();
                } catch (Exception e) {}

                // The bar state is saved before the subclass hook runs, since that hook may change
                // the bar.
                mSaveActionBarDisplayOptions = getActionBar().getDisplayOptions();
                mSaveActionBarCustomView = getActionBar().getCustomView();
                onMenuDrawerOpened();
                invalidateOptionsMenu();
            }
        };

        // The new toggle becomes the drawer's listener. syncState then draws the indicator for the
        // current open or closed state, and the menu is rebuilt.
        mMenuDrawerLayout.setDrawerListener(mMenuDrawerToggle);
        setDrawerIndicatorEnabled(setDrawerIndicatorEnabled);
        mMenuDrawerToggle.syncState();
        invalidateOptionsMenu();
    }

    /**
     * Each trim helper resolves one cache directory from LocalModel and deletes it, including the
     * directory itself. It does nothing when the directory is null or is not a directory.
     */
    public static void trimSharedPhotoCache(Context context) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        File directory = LocalModel.getSharedPhotoCacheDirectory(context);
        if ((directory != null) && directory.isDirectory()) {
            deleteDir(directory);
        }
    }

    public static void trimSharedVideoCache(Context context) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        File directory = LocalModel.getSharedVideoCacheDirectory(context);
        if ((directory != null) && directory.isDirectory()) {
            deleteDir(directory);
        }
    }

    public static void trimSharedAudioCache(Context context) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        File directory = LocalModel.getSharedAudioCacheDirectory(context);
        if ((directory != null) && directory.isDirectory()) {
            deleteDir(directory);
        }
    }

    public static void trimSharedCache(Context context) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        File directory = LocalModel.getSharedWebCacheDirectory(context);
        if ((directory != null) && directory.isDirectory()) {
            deleteDir(directory);
        }
    }

    public static void trimPrivateCache(Context context) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        File directory = LocalModel.getPrivateWebCacheDirectory(context);
        if ((directory != null) && directory.isDirectory()) {
            deleteDir(directory);
        }
    }

    /**
     * Deletes depth-first, children before their parent. It stops at the first child that fails
     * and returns false, leaving the remaining entries in place. A plain file goes straight to
     * delete, and a null listing, which File.list returns on an I/O error, also gives false.
     */
    private static boolean deleteDir(File directory) {
        boolean result = false;

        try {
            General.Log.v();
        } catch (Exception e) {}

        if ((directory != null) && directory.isDirectory()) {
            String[] children = directory.list();
            if (children == null) {
                return result;
            }

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(directory, children[i]));
                if (!success) {
                    return result;
                }
            }
        }

        // The directory is now empty so delete it
        result = directory.delete();
        return result;
    }

    /**
     * Returns null when the container holds no fragment.
     */
    public Fragment getFragmentById(int resource) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return (Fragment)getSupportFragmentManager().findFragmentById(resource);
    }

    /**
     * The cast throws ClassCastException if the fragment in frame_container doesn't implement
     * IBaseFragment.
     */
    protected IBaseFragment getCurrentFragment() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        return (IBaseFragment)getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    protected void clearFragmentBackStack() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        clearFragmentBackStack(null);
    }

    /**
     * With a null tag, every entry is popped. With a tag that isn't on the stack, nothing is
     * popped and false is returned. Example: for the stack Feed, A, B, C with tag A, C and B are
     * popped while A and Feed stay. Entry names and fragment tags are both the fragment's class
     * name, as set in addToFragmentBackStack. An exception is only logged, and true is still
     * returned.
     */
    protected boolean clearFragmentBackStack(String tag) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        try {
            if (tag != null) {
                boolean tagIsPushed = false;
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                    String name = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                    if (tag.equals(name)) {
                        tagIsPushed = true;
                        break;
                    }
                }

                if (!tagIsPushed) {
                    return false;
                }
            }

            // Pop every entry except the feed and the requested one, from the top down, so each
            // popped fragment is told first
            for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
                if ((tag == null) || (!getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(FeedFragment.class.getName()) && (!tag.equals(getSupportFragmentManager().getBackStackEntryAt(i).getName())))) {
                    IBaseFragment fragment = (IBaseFragment)getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(i).getName());
                    fragment.onDisable();
                    // POP_BACK_STACK_INCLUSIVE pops this entry together with every entry above it,
                    // so a kept entry above a popped one goes too, and popBackStackImmediate
                    // applies the pop before the loop moves down.
                    getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }

        return true;
    }

    /**
     * Adds the fragment on top of frame_container instead of replacing it. The class name is used
     * as both the tag and the back-stack name, which is what clearFragmentBackStack matches; two
     * instances of the same class therefore share one name. Slide animations play on push and
     * fades on pop. commitAllowingStateLoss lets the commit go through even after the state has
     * been saved.
     */
    protected void addToFragmentBackStack(Fragment fragment, boolean animate) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if (animate) {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right_anim, R.anim.slide_out_left_anim, R.anim.fade_in_anim, R.anim.fade_out_anim);
            }

            fragmentTransaction.add(R.id.frame_container, fragment, fragment.getClass().getName());
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }
    }

    /**
     * Uses false for commit. The replace is never added to the back stack, so back navigation
     * doesn't undo it.
     */
    protected void replaceFragmentInBackStack(int container, Fragment fragment) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        replaceFragmentInBackStack(container, fragment, false);
    }

    protected void replaceFragmentInBackStack(int container, Fragment fragment, boolean commit) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(container, fragment, fragment.getClass().getName());

            if (commit) {
                fragmentTransaction.commitAllowingStateLoss();
            }

            else {
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }
    }

    /**
     * Runs queued transactions at once, for example so that a fragment just replaced can be found
     * by id straight away; any exception is logged as a warning.
     */
    protected void executePendingTransactions() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        try {
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }
    }
}
