/*
 * Builds the app's slide-out menu drawer. It has a HeaderGridView of tiles backed by
 * MenuGridViewAdapter, a strip of social network icons laid over the grid's header, and either a
 * sign-in or a signed-in account section, picked from the stored authentication token.
 * onCreateView inflates the layout, reads the title argument and wires every control. Later,
 * setMenuDrawerItems sorts the supplied items: recognised social links become icons, the account
 * settings page is dropped, and everything else becomes grid tiles, padded to an even count of at
 * least ten. Selections go to the main activity as an index or an icon hash code, which
 * getMenuDrawerItem maps back to an item.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.MenuGridViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class MenuDrawerGridFragment extends BaseFragment implements IMenuDrawerFragment {

    // ui controls
    private View mMenuDrawerView;
    /**
     * Title from the "title" argument, shown as "CONNECT WITH <TITLE>" in both account sections;
     * null when no argument was given.
     */
    private String mTitle;

    /**
     * Grid of menu tiles; its first header is the social or no-social header view, and item click
     * positions count that header.
     */
    private HeaderGridView mMenuDrawerGrid;
    /**
     * Header used while at least one social item exists; it leaves room for the social strip drawn
     * over it.
     */
    private View mMenuDrawerGridHeaderSocialView;
    /**
     * Replacement header swapped in by filterMenuDrawerItems when no social item is found.
     */
    private View mMenuDrawerGridHeaderNoSocialView;

    /**
     * Social icon strip; onScrollChanged moves it with the grid header and hides it once the
     * header scrolls out of view.
     */
    private View mMenuDrawerSocialView;
    private TextView mMenuDrawerSocialFacebookIcon;
    private View mMenuDrawerFacebookDivider;
    private TextView mMenuDrawerSocialTwitterIcon;
    private View mMenuDrawerTwitterDivider;
    private TextView mMenuDrawerSocialYoutubeIcon;
    private View mMenuDrawerYoutubeDivider;
    private TextView mMenuDrawerSocialInstagramIcon;

    private View mMenuDrawerSignUpView;
    private TextView mMenuDrawerSignUpFacebookIcon;
    private TextView mMenuDrawerSignUpFacebookText;
    private TextView mMenuDrawerSignUpEmialIcon;
    private TextView mMenuDrawerSignUpEmailText;
    private TextView mMenuDrawerSignInText;

    private View mMenuDrawerSignOutView;
    private TextView mMenuDrawerUpdateProfileIcon;
    private TextView mMenuDrawerUpdateProfileText;
    private TextView mMenuDrawerChangePasswordIcon;
    private TextView mMenuDrawerChangePasswordText;
    private TextView mMenuDrawerSignOutText;

    /**
     * Social items pulled out of the last list given to setMenuDrawerItems; null when the list had
     * no link for that network. getMenuDrawerItem and onScrollChanged both read them.
     */
    private MenuDrawerItem mFacebookSocialMenuDrawerItem;
    private MenuDrawerItem mTwitterSocialMenuDrawerItem;
    private MenuDrawerItem mYoutubeSocialMenuDrawerItem;
    private MenuDrawerItem mInstagramSocialMenuDrawerItem;

    // events
    private AbsListView.OnScrollListener mMenuDrawerOnScrollListener = new AbsListView.OnScrollListener() {

        // Only logs the new scroll state; moving the social strip is left to onScroll.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            try {
                General.Log.v(String.format("Scroll : %d", scrollState));
            } catch (Exception ignored) {
            }
        }

        // Runs on every scroll step and also when the list contents change, so the social strip
        // stays aligned with the header.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            try {
                General.Log.v(String.format("First Visible: %d Visible Count: %d Total Items: %d", firstVisibleItem, visibleItemCount, totalItemCount));
            } catch (Exception ignored) {
            }

            // Called after the logging block, so the strip is repositioned even if logging throws.
            onScrollChanged();
        }
    };

    // static methods

    public static MenuDrawerGridFragment create(Bundle arguments) {

        // Each logging call in this class sits in its own try/catch so that a logging failure can
        // never stop the UI work that follows.
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // The Bundle is kept as fragment arguments, where it survives recreation; loadPayload
        // reads "title" from it.
        MenuDrawerGridFragment menuDrawerGridFragment = new MenuDrawerGridFragment();

        // save arguments
        menuDrawerGridFragment.setArguments(arguments);

        return menuDrawerGridFragment;
    }

    // [activity] events

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class's return value is ignored; this fragment always returns its own inflated
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // inflate the layout and grab the controls
        mMenuDrawerView = inflater.inflate(R.layout.menu_drawer_grid_fragment, container, false);

        // load payload
        loadPayload();

        // initialize controls
        initializeControls(inflater);

        return mMenuDrawerView;
    }

    /**
     * Copies "title" into mTitle only when both the arguments and the string are non-null, so an
     * absent title leaves mTitle null and the sections fall back to "US". Must run before
     * configureSignIn and configureSignOut, which format that text.
     */
    private void loadPayload() {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        Bundle arguments = getArguments();
        if (arguments != null) {

            String title = arguments.getString("title");
            if (title != null) {

                mTitle = title;
            }
        }
    }

    // helpers

    private void initializeControls(LayoutInflater inflater) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // configure the ui controls
        configureHeader(inflater);
        // configureHeader must run first because configureGrid attaches the header view it
        // inflates. configureSocial must run before any call to setMenuDrawerItems, whose filter
        // writes to the social icons.
        configureGrid(inflater);
        configureSocial(inflater);
        configureSignIn(inflater);
        configureSignOut(inflater);
    }

    /**
     * Both header variants are inflated up front without a parent, so filterMenuDrawerItems can
     * swap them later without inflating again.
     */
    private void configureHeader(LayoutInflater inflater) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // get the required layouts
        mMenuDrawerGridHeaderNoSocialView = inflater.inflate(R.layout.menu_drawer_grid_tiled_header_no_social, null);
        mMenuDrawerGridHeaderSocialView = inflater.inflate(R.layout.menu_drawer_grid_tiled_header_social, null);
    }

    /**
     * Builds the grid with the social header in place; the no-social header only replaces it if a
     * later item list has no social links.
     */
    private void configureGrid(LayoutInflater inflater) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // get the required views
        mMenuDrawerGrid = (HeaderGridView) mMenuDrawerView.findViewById(R.id.drawer_grid_tiled_section);

        // The header is added before setAdapter, so the grid wraps the adapter with its header
        // from the start.
        mMenuDrawerGrid.addHeaderView(mMenuDrawerGridHeaderSocialView, null, true);
        mMenuDrawerGrid.setSmoothScrollbarEnabled(true);
        mMenuDrawerGrid.setOnScrollListener(mMenuDrawerOnScrollListener);
        // Tile clicks go through SlideMenuClickListener, which takes the header cells off the
        // position.
        mMenuDrawerGrid.setOnItemClickListener(new SlideMenuClickListener());
        // Creates the adapter and keeps it in mMenuDrawerAdapter; setMenuDrawerItems does nothing
        // until this has run.
        mMenuDrawerGrid.setAdapter(menuDrawerAdapter());
    }

    /**
     * Sets up the four social icons with the app's icon typeface and a click handler each, then
     * hides them and their dividers. filterMenuDrawerItems shows only the ones whose network is
     * present.
     */
    private void configureSocial(LayoutInflater inflater) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // get the required views
        mMenuDrawerSocialView = mMenuDrawerView.findViewById(R.id.drawer_grid_social);

        // Each icon's text is filled in later from the matching item's icon string; here it only
        // gets the icon typeface and a size of 38 (scaled pixels by default).
        mMenuDrawerSocialFacebookIcon = (TextView) mMenuDrawerSocialView.findViewById(R.id.facebook_icon);
        mMenuDrawerSocialFacebookIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMenuDrawerSocialFacebookIcon.setTextSize(38);
        mMenuDrawerSocialFacebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                // The icon's hash code is passed as the selection id instead of a grid index;
                // getMenuDrawerItem compares positions against the same hash codes to return the
                // social item.
                getMainActivity().onMenuItemSelected(mMenuDrawerSocialFacebookIcon.hashCode());
            }
        });
        mMenuDrawerSocialFacebookIcon.setVisibility(View.GONE);

        // Each divider sits after its icon; all start hidden, and filterMenuDrawerItems shows one
        // only when a later icon is also present.
        mMenuDrawerFacebookDivider = mMenuDrawerSocialView.findViewById(R.id.facebook_divider);
        mMenuDrawerFacebookDivider.setVisibility(View.GONE);

        mMenuDrawerSocialTwitterIcon = (TextView) mMenuDrawerSocialView.findViewById(R.id.twitter_icon);
        mMenuDrawerSocialTwitterIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMenuDrawerSocialTwitterIcon.setTextSize(38);
        mMenuDrawerSocialTwitterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                getMainActivity().onMenuItemSelected(mMenuDrawerSocialTwitterIcon.hashCode());
            }
        });
        mMenuDrawerSocialTwitterIcon.setVisibility(View.GONE);

        mMenuDrawerTwitterDivider = mMenuDrawerSocialView.findViewById(R.id.twitter_divider);
        mMenuDrawerTwitterDivider.setVisibility(View.GONE);

        mMenuDrawerSocialYoutubeIcon = (TextView) mMenuDrawerSocialView.findViewById(R.id.youtube_icon);
        mMenuDrawerSocialYoutubeIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMenuDrawerSocialYoutubeIcon.setTextSize(38);
        mMenuDrawerSocialYoutubeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                getMainActivity().onMenuItemSelected(mMenuDrawerSocialYoutubeIcon.hashCode());
            }
        });
        mMenuDrawerSocialYoutubeIcon.setVisibility(View.GONE);

        mMenuDrawerYoutubeDivider = mMenuDrawerSocialView.findViewById(R.id.youtube_divider);
        mMenuDrawerYoutubeDivider.setVisibility(View.GONE);

        // Instagram is last in the strip, so it has no divider after it.
        mMenuDrawerSocialInstagramIcon = (TextView) mMenuDrawerSocialView.findViewById(R.id.instagram_icon);
        mMenuDrawerSocialInstagramIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMenuDrawerSocialInstagramIcon.setTextSize(38);
        mMenuDrawerSocialInstagramIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                getMainActivity().onMenuItemSelected(mMenuDrawerSocialInstagramIcon.hashCode());
            }
        });
        mMenuDrawerSocialInstagramIcon.setVisibility(View.GONE);
    }

    /**
     * Prepares the section shown to guests. It is visible when no authentication token is stored
     * or the token is "guest", the exact opposite of configureSignOut's test, so exactly one of
     * the two sections shows. The choice is made once per view creation.
     */
    private void configureSignIn(LayoutInflater inflater) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);

        mMenuDrawerSignUpView = mMenuDrawerView.findViewById(R.id.drawer_grid_sign_in_section);
        mMenuDrawerSignUpView.setVisibility(authenticationToken == null || authenticationToken.equals("guest") ? View.VISIBLE : View.GONE);

        // The sign-in and signed-out sections each hold a view with this id; the lookup is scoped
        // to this section so each gets its own copy. With a title of "News" it reads "CONNECT WITH
        // NEWS".
        TextView connectWithText = (TextView) mMenuDrawerSignUpView.findViewById(R.id.connect_with_text);
        connectWithText.setTypeface(LocalModel.getArtistTypefaceBold());
        connectWithText.setText(String.format("CONNECT WITH %s", mTitle != null ? mTitle.toUpperCase() : "US"));
        connectWithText.setTextSize(26);
        connectWithText.setSelected(true);

        mMenuDrawerSignUpFacebookIcon = (TextView) mMenuDrawerSignUpView.findViewById(R.id.facebook_sign_up_icon);
        mMenuDrawerSignUpFacebookIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMenuDrawerSignUpFacebookIcon.setText(getMainActivity().getResources().getString(R.string.icon_facebook));
        mMenuDrawerSignUpFacebookIcon.setTextSize(30);

        mMenuDrawerSignUpFacebookText = (TextView) mMenuDrawerSignUpView.findViewById(R.id.facebook_sign_up_text);
        mMenuDrawerSignUpFacebookText.setTypeface(LocalModel.getTypeface());
        mMenuDrawerSignUpFacebookText.setTextSize(15);

        // Each account action builds a fresh Bundle with the title "My Account" and a URL from
        // LocalModel, then asks the main activity to show it in the account screen.
        View facebookSignUpView = mMenuDrawerSignUpView.findViewById(R.id.facebook_sign_up);
        facebookSignUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                Bundle arguments = new Bundle();

                arguments.putString("title", "My Account");
                // Facebook sign-in URL; the email row below uses the sign-up URL and the plain
                // text link uses the sign-in URL.
                arguments.putString("url", LocalModel.getMAMSAccountSignInFacebookURL(null));

                getMainActivity().displayAccountFragment(arguments);
            }
        });

        mMenuDrawerSignUpEmialIcon = (TextView) mMenuDrawerSignUpView.findViewById(R.id.email_sign_up_icon);
        mMenuDrawerSignUpEmialIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMenuDrawerSignUpEmialIcon.setText(getMainActivity().getResources().getString(R.string.icon_email));
        mMenuDrawerSignUpEmialIcon.setTextSize(30);

        mMenuDrawerSignUpEmailText = (TextView) mMenuDrawerSignUpView.findViewById(R.id.email_sign_up_text);
        mMenuDrawerSignUpEmailText.setTypeface(LocalModel.getTypeface());
        mMenuDrawerSignUpEmailText.setTextSize(15);

        View emailSignUpView = mMenuDrawerSignUpView.findViewById(R.id.email_sign_up);
        emailSignUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                Bundle arguments = new Bundle();

                arguments.putString("title", "My Account");
                arguments.putString("url", LocalModel.getMAMSAccountSignUpURL(null));

                getMainActivity().displayAccountFragment(arguments);
            }
        });

        // The sign-in link is a plain text view, so the click listener is set on the text itself
        // rather than on a row container.
        mMenuDrawerSignInText = (TextView) mMenuDrawerSignUpView.findViewById(R.id.sign_in_text);
        mMenuDrawerSignInText.setTypeface(LocalModel.getTypeface());
        mMenuDrawerSignInText.setTextSize(15);
        mMenuDrawerSignInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                Bundle arguments = new Bundle();

                arguments.putString("title", "My Account");
                arguments.putString("url", LocalModel.getMAMSAccountSignInURL(null));

                getMainActivity().displayAccountFragment(arguments);
            }
        });
    }

    /**
     * Prepares the section for signed-in users. It is visible when the stored token is non-null
     * and not "guest", and shows a welcome line, profile and password actions and sign-out.
     */
    private void configureSignOut(LayoutInflater inflater) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);

        mMenuDrawerSignOutView = mMenuDrawerView.findViewById(R.id.drawer_grid_sign_out_section);
        mMenuDrawerSignOutView.setVisibility(authenticationToken == null || authenticationToken.equals("guest") ? View.GONE : View.VISIBLE);

        TextView connectWithText = (TextView) mMenuDrawerSignOutView.findViewById(R.id.connect_with_text);
        connectWithText.setTypeface(LocalModel.getArtistTypefaceBold());
        connectWithText.setText(String.format("CONNECT WITH %s", mTitle != null ? mTitle.toUpperCase() : "US"));
        connectWithText.setTextSize(26);
        connectWithText.setSelected(true);

        // Stored username, upper-cased for the greeting; without one it reads "Welcome back,
        // USER!".
        String userName = LocalModel.getSharedPreference("username", null);

        TextView welcomeBackText = (TextView) mMenuDrawerSignOutView.findViewById(R.id.welcome_back);
        welcomeBackText.setTypeface(LocalModel.getArtistTypefaceBold());
        welcomeBackText.setText(String.format("Welcome back, %s!", userName != null ? userName.toUpperCase() : "User".toUpperCase()));
        welcomeBackText.setTextSize(17);
        welcomeBackText.setSelected(true);

        mMenuDrawerUpdateProfileIcon = (TextView) mMenuDrawerSignOutView.findViewById(R.id.update_your_profile_icon);
        mMenuDrawerUpdateProfileIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMenuDrawerUpdateProfileIcon.setText(getMainActivity().getResources().getString(R.string.icon_account));
        mMenuDrawerUpdateProfileIcon.setTextSize(30);

        mMenuDrawerUpdateProfileText = (TextView) mMenuDrawerSignOutView.findViewById(R.id.update_your_profile_text);
        mMenuDrawerUpdateProfileText.setTypeface(LocalModel.getTypeface());
        mMenuDrawerUpdateProfileText.setTextSize(15);

        View updateProfileView = mMenuDrawerSignOutView.findViewById(R.id.update_your_profile);
        updateProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                Bundle arguments = new Bundle();

                arguments.putString("title", "My Account");
                arguments.putString("url", LocalModel.getMAMSAccountUpdateProfileURL(null));

                getMainActivity().displayAccountFragment(arguments);
            }
        });

        mMenuDrawerChangePasswordIcon = (TextView) mMenuDrawerSignOutView.findViewById(R.id.change_your_password_icon);
        mMenuDrawerChangePasswordIcon.setTypeface(LocalModel.getClipAppTypeface());
        mMenuDrawerChangePasswordIcon.setText(getMainActivity().getResources().getString(R.string.icon_privacy));
        mMenuDrawerChangePasswordIcon.setTextSize(30);

        mMenuDrawerChangePasswordText = (TextView) mMenuDrawerSignOutView.findViewById(R.id.change_your_password_text);
        mMenuDrawerChangePasswordText.setTypeface(LocalModel.getTypeface());
        mMenuDrawerChangePasswordText.setTextSize(15);

        // The flag is stored as a string; Boolean.valueOf gives true only for "true" in any letter
        // case, so a missing preference (default "false") or any other value means not a Facebook
        // user.
        boolean facebookUser = Boolean.valueOf(LocalModel.getSharedPreference("facebook_user", "false"));
        if (facebookUser) {

            // Facebook users see the change-password row grayed out, and no click listener is
            // attached to it in this branch.
            mMenuDrawerChangePasswordIcon.setTextColor(getResources().getColor(R.color.color_gray));
            mMenuDrawerChangePasswordText.setTextColor(getResources().getColor(R.color.color_gray));
        }
        else {

            mMenuDrawerChangePasswordIcon.setTextColor(getResources().getColor(R.color.color_white));
            mMenuDrawerChangePasswordText.setTextColor(getResources().getColor(R.color.color_white));

            // Only non-Facebook users get a working change-password action.
            View changePasswordView = mMenuDrawerSignOutView.findViewById(R.id.change_your_password);
            changePasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        General.Log.v();
                    } catch (Exception ignored) {
                    }

                    Bundle arguments = new Bundle();

                    arguments.putString("title", "My Account");
                    arguments.putString("url", LocalModel.getMAMSAccountChangePasswordURL(null));

                    getMainActivity().displayAccountFragment(arguments);
                }
            });
        }

        // Signing out also opens the account screen, with the sign-out URL.
        mMenuDrawerSignOutText = (TextView) mMenuDrawerSignOutView.findViewById(R.id.sign_out_text);
        mMenuDrawerSignOutText.setTypeface(LocalModel.getTypeface());
        mMenuDrawerSignOutText.setTextSize(15);
        mMenuDrawerSignOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {
                }

                Bundle arguments = new Bundle();

                arguments.putString("title", "My Account");
                arguments.putString("url", LocalModel.getMAMSAccountSignOutURL(null));

                getMainActivity().displayAccountFragment(arguments);
            }
        });
    }

    // UI
    private MenuGridViewAdapter mMenuDrawerAdapter;

    /**
     * Replaces mMenuDrawerAdapter with a new, empty adapter each time it is called; items arrive
     * later through setMenuDrawerItems.
     */
    private MenuGridViewAdapter menuDrawerAdapter() {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        mMenuDrawerAdapter = new MenuGridViewAdapter(getMainActivity(), R.layout.menu_drawer_grid_tiled_section);
        return mMenuDrawerAdapter;
    }

    /**
     * Makes the social strip follow the grid header. It acts only when the strip exists and at
     * least one social item was found. While grid position 0 is visible, the strip is shown again
     * if scrolling had hidden it and is shifted by the first child's top offset. Once the header
     * scrolls off, the strip is made INVISIBLE.
     */
    private void onScrollChanged() {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        if (mMenuDrawerSocialView != null && (mFacebookSocialMenuDrawerItem != null || mTwitterSocialMenuDrawerItem != null || mYoutubeSocialMenuDrawerItem != null || mInstagramSocialMenuDrawerItem != null)) {

            if (mMenuDrawerGrid.getFirstVisiblePosition() == 0) {

                // Only INVISIBLE, the state this method sets, is undone here; a strip set to GONE
                // by filterMenuDrawerItems is left alone.
                if (mMenuDrawerSocialView.getVisibility() == View.INVISIBLE) {

                    mMenuDrawerSocialView.setVisibility(View.VISIBLE);
                }

                View gridFirstChildView = mMenuDrawerGrid.getChildAt(0);
                // No child is laid out before the first layout pass; the offset then defaults to
                // 0. For example, a first child at top -40 moves the strip up 40 pixels, keeping
                // it on top of the header as it scrolls.
                int top = gridFirstChildView != null ? gridFirstChildView.getTop() : 0;

                mMenuDrawerSocialView.setTranslationY(top);
            }
            else {

                mMenuDrawerSocialView.setVisibility(View.INVISIBLE);
            }
        }
    }

    // IMenuDrawerFragment members

    @Override
    public void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // Before onCreateView has created the adapter, the list is ignored. Clearing first means
        // each call replaces the tiles rather than adding to them.
        if (mMenuDrawerAdapter != null) {

            mMenuDrawerAdapter.clear();

            ArrayList<MenuDrawerItem> filteredMenuDrawerItems = filterMenuDrawerItems(menuDrawerItems);
            mMenuDrawerAdapter.addAll(filteredMenuDrawerItems);
        }
    }

    @Override
    public MenuDrawerItem getMenuDrawerItem(int position) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // Social icons are checked first, by comparing position with each icon's hash code as
        // passed by their click handlers. Any other value is treated as an adapter index. Without
        // an adapter the result is null.
        MenuDrawerItem gridMenuDrawerItem = mFacebookSocialMenuDrawerItem != null && mMenuDrawerSocialFacebookIcon.hashCode() == position ? mFacebookSocialMenuDrawerItem :
            mTwitterSocialMenuDrawerItem != null && mMenuDrawerSocialTwitterIcon.hashCode() == position ? mTwitterSocialMenuDrawerItem :
            mYoutubeSocialMenuDrawerItem != null && mMenuDrawerSocialYoutubeIcon.hashCode() == position ? mYoutubeSocialMenuDrawerItem :
            mInstagramSocialMenuDrawerItem != null && mMenuDrawerSocialInstagramIcon.hashCode() == position ? mInstagramSocialMenuDrawerItem :
            mMenuDrawerAdapter != null ? mMenuDrawerAdapter.getItem(position) : null;

        return gridMenuDrawerItem;
    }

    /**
     * Does nothing before the view exists. With hideLogo true, the "powered by" line is hidden and
     * the version block shown; with false, the reverse.
     */
    @Override
    public void customizeMenuDrawerFooter(boolean hideLogo) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        if (mMenuDrawerView != null) {

            TextView textView;
            View view;

            textView = (TextView) mMenuDrawerView.findViewById(R.id.title_powered_by);
            textView.setTypeface(LocalModel.getTypeface());
            textView.setVisibility(hideLogo ? View.GONE : View.VISIBLE);

            textView = (TextView) mMenuDrawerView.findViewById(R.id.title);
            textView.setTypeface(LocalModel.getTypeface());
            // The app name is used only for a non-portal app that hides the logo; every other case
            // uses the main action bar title.
            if (!LocalModel.getIsPortalApp() && hideLogo) {
                textView.setText(R.string.app_name);
            }
            else {
                textView.setText(getMainActivity().getResources().getString(R.string.action_bar_title_main));
            }

            view = mMenuDrawerView.findViewById(R.id.title_version);
            view.setVisibility(hideLogo ? View.VISIBLE : View.GONE);

            textView = (TextView)view.findViewById(R.id.title_version_left);
            textView.setTypeface(LocalModel.getTypeface());

            // The version text is read from the layout and set back unchanged, so the version
            // shown is the text the layout already holds.
            textView = (TextView)view.findViewById(R.id.title_version_text);
            String leftVersion = textView.getText().toString();
            textView.setText(leftVersion);
            textView.setTypeface(LocalModel.getTypeface());
        }
    }

    // base fragment members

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

    // inner types

    private class SlideMenuClickListener implements AdapterView.OnItemClickListener {

        /**
         * Receives positions that include the header cells in front of the first tile, so a fixed
         * offset of 2 is taken off before passing the index on. The activity can hand that index
         * back to getMenuDrawerItem as an adapter position; changing the header or grid shape
         * shifts every index.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {
                General.Log.v();
            } catch (Exception ignored) {
            }

            getMainActivity().onMenuItemSelected(position - 2); // note we must disregard the header
        }
    }

    // helpers

    private ArrayList<MenuDrawerItem> filterMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems) {

        // Splits the supplied items into social icons (section 1) and grid tiles (section 2), then
        // pads the tiles. Every call first clears the four social fields and hides all icons and
        // dividers, so nothing from an earlier list survives.
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        int socialCount = 0;
        ArrayList<MenuDrawerItem> filteredMenuDrawerItems = new ArrayList<>();

        mFacebookSocialMenuDrawerItem = null;
        mTwitterSocialMenuDrawerItem = null;
        mYoutubeSocialMenuDrawerItem = null;
        mInstagramSocialMenuDrawerItem = null;

        mMenuDrawerSocialFacebookIcon.setVisibility(View.GONE);
        mMenuDrawerFacebookDivider.setVisibility(View.GONE);
        mMenuDrawerSocialTwitterIcon.setVisibility(View.GONE);
        mMenuDrawerTwitterDivider.setVisibility(View.GONE);
        mMenuDrawerSocialYoutubeIcon.setVisibility(View.GONE);
        mMenuDrawerYoutubeDivider.setVisibility(View.GONE);
        mMenuDrawerSocialInstagramIcon.setVisibility(View.GONE);

        for (MenuDrawerItem menuDrawerItem : menuDrawerItems) {

            // getResourcePath is dereferenced without a null check, so every item must have a
            // resource path.
            String resourcePath = menuDrawerItem.getResourcePath();
            String resourceValue = menuDrawerItem.getResourceValue();

            // see if this item is facebook

            if (resourcePath.equals("feed:facebook_url") || resourcePath.equals("application:facebook_url")) {

                menuDrawerItem.setSection(1);
                menuDrawerItem.setPosition(++socialCount);

                mFacebookSocialMenuDrawerItem = menuDrawerItem;

                mMenuDrawerSocialFacebookIcon.setText(menuDrawerItem.getIcon());
                mMenuDrawerSocialFacebookIcon.setVisibility(View.VISIBLE);
            }

            // see if this item is twitter

            else if ((resourcePath.equals("feed:twitter_url") || resourcePath.equals("application:twitter_url")) && resourceValue != null && resourceValue.contains("twitter.com")) {

                menuDrawerItem.setSection(1);
                menuDrawerItem.setPosition(++socialCount);

                mTwitterSocialMenuDrawerItem = menuDrawerItem;

                mMenuDrawerSocialTwitterIcon.setText(menuDrawerItem.getIcon());
                mMenuDrawerSocialTwitterIcon.setVisibility(View.VISIBLE);
            }

            // see if this item is youtube

            else if ((resourcePath.equals("feed:youtube_url") || resourcePath.equals("application:youtube_url")) || (resourcePath.equals("feed:twitter_url") && resourceValue != null && resourceValue.contains("youtube.com"))) {

                menuDrawerItem.setSection(1);
                menuDrawerItem.setPosition(++socialCount);

                mYoutubeSocialMenuDrawerItem = menuDrawerItem;

                mMenuDrawerSocialYoutubeIcon.setText(menuDrawerItem.getIcon());
                mMenuDrawerSocialYoutubeIcon.setVisibility(View.VISIBLE);
            }

            // see if this item is instagram

            else if ((resourcePath.equals("feed:instagram_url") || resourcePath.equals("application:instagram_url")) || (resourcePath.equals("feed:twitter_url") && resourceValue != null && resourceValue.contains("instagram.com"))) {

                menuDrawerItem.setSection(1);
                menuDrawerItem.setPosition(++socialCount);

                mInstagramSocialMenuDrawerItem = menuDrawerItem;

                mMenuDrawerSocialInstagramIcon.setText(menuDrawerItem.getIcon());
                mMenuDrawerSocialInstagramIcon.setVisibility(View.VISIBLE);
            }

            // we want all other items, except the account settings page
            else if (!resourcePath.equals("page:account_settings")) {

                if (resourcePath.equals("page:clip_list")) {

                    // The clip list page is shown as "My Bookmarks" with the bookmark icon,
                    // whatever title and icon it came with.
                    menuDrawerItem.setIcon(getMainActivity().getResources().getString(R.string.icon_bookmark_2));
                    menuDrawerItem.setTitle("My Bookmarks");
                }

                menuDrawerItem.setSection(2);
                // Positions are 1-based in the order kept; the third tile kept gets position 3,
                // whatever its place in the input list.
                menuDrawerItem.setPosition(filteredMenuDrawerItems.size() + 1);

                filteredMenuDrawerItems.add(menuDrawerItem);
            }
        }

        // adjust social divider visibilities

        if (mFacebookSocialMenuDrawerItem != null && (mTwitterSocialMenuDrawerItem != null || mYoutubeSocialMenuDrawerItem != null || mInstagramSocialMenuDrawerItem != null)) {

            mMenuDrawerFacebookDivider.setVisibility(View.VISIBLE);
        }

        if (mTwitterSocialMenuDrawerItem != null && (mYoutubeSocialMenuDrawerItem != null || mInstagramSocialMenuDrawerItem != null)) {

            mMenuDrawerTwitterDivider.setVisibility(View.VISIBLE);
        }

        if (mYoutubeSocialMenuDrawerItem != null && mInstagramSocialMenuDrawerItem != null) {

            mMenuDrawerYoutubeDivider.setVisibility(View.VISIBLE);
        }

        // With no social items, the strip is hidden and the no-social header replaces the social
        // one. The GONE check means the swap happens at most once; later lists find the strip
        // already GONE and leave the headers as they are.
        if (mFacebookSocialMenuDrawerItem == null && mTwitterSocialMenuDrawerItem == null && mYoutubeSocialMenuDrawerItem == null && mInstagramSocialMenuDrawerItem == null && mMenuDrawerSocialView.getVisibility() != View.GONE) {

            mMenuDrawerSocialView.setVisibility(View.GONE);
            mMenuDrawerGrid.removeHeaderView(mMenuDrawerGridHeaderSocialView);
            mMenuDrawerGrid.addHeaderView(mMenuDrawerGridHeaderNoSocialView, null, true);
        }

        // pad the remaining items (there must be at least 10 items)
        filteredMenuDrawerItems = padMenuDrawerItems(filteredMenuDrawerItems);

        return filteredMenuDrawerItems;
    }

    /**
     * Adds one blank item when the count is odd, then blank items until there are ten. For
     * example, 7 becomes 8 and then 10; 13 becomes 14 and nothing more; an empty list becomes ten
     * blanks. The blanks get no section or position.
     */
    private ArrayList<MenuDrawerItem> padMenuDrawerItems(ArrayList<MenuDrawerItem> filteredMenuDrawerItems) {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        if (General.isOdd(filteredMenuDrawerItems.size())) {

            filteredMenuDrawerItems.add(new MenuDrawerItem(null, 0, "", 0));
        }

        for (int i = filteredMenuDrawerItems.size(); i < 10; ++i) {

            filteredMenuDrawerItems.add(new MenuDrawerItem(null, 0, "", 0));
        }

        return filteredMenuDrawerItems;
    }
}
