/*
 * Builds the drawer's list and links it to the activity in both directions. onCreateView shows the
 * optional title from the arguments, creates the MenuListViewAdapter and sends row taps to
 * getMainActivity().onMenuItemSelected. The activity later supplies items through
 * setMenuDrawerItems, reads them back by position with getMenuDrawerItem, and sets up the footer
 * with customizeMenuDrawerFooter. All three depend on the views and adapter made in onCreateView,
 * so calls made before it are ignored or return null.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.MenuListViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * The navigation drawer as a list: a title, one row per menu item and a footer.
 */
public class MenuDrawerListFragment extends BaseFragment implements IMenuDrawerFragment {

    /**
     * mMenuDrawerView stays null until onCreateView runs, which is why customizeMenuDrawerFooter
     * checks it.
     */
    private View mMenuDrawerView;
    private ListView mMenuDrawerList;
    private MenuListViewAdapter mMenuDrawerAdapter;

    public static MenuDrawerListFragment create(Bundle arguments) {
        try { General.Log.v(); } catch (Exception ex) { }

        MenuDrawerListFragment menuDrawerListFragment = new MenuDrawerListFragment();
        menuDrawerListFragment.setArguments(arguments);
        return menuDrawerListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try { General.Log.v(); } catch (Exception ex) { }

        mMenuDrawerView = inflater.inflate(R.layout.menu_drawer_list_fragment, container, false);

        // The title is left out of the arguments when the caller has none, and the row stays hidden.
        TextView title = (TextView) mMenuDrawerView.findViewById(R.id.drawer_title);
        title.setTypeface(LocalModel.getTypeface());
        Bundle arguments = getArguments();
        // Both the arguments and the "title" string are checked, so a bundle without a title is no
        // error.
        if (arguments != null && arguments.getString("title") != null) {
            title.setText(arguments.getString("title"));
            title.setVisibility(View.VISIBLE);
        }

        mMenuDrawerAdapter = new MenuListViewAdapter(getMainActivity());
        mMenuDrawerList = (ListView) mMenuDrawerView.findViewById(R.id.drawer_list);
        mMenuDrawerList.setAdapter(mMenuDrawerAdapter);
        mMenuDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try { General.Log.v(); } catch (Exception ex) { }

                // The list has no header rows, so the row position is the item's index.
                getMainActivity().onMenuItemSelected(position);
            }
        });

        return mMenuDrawerView;
    }

    // IMenuDrawerFragment members

    @Override
    public void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Items passed before onCreateView are dropped rather than kept for later, so the caller
        // has to set them after the view exists.
        if (mMenuDrawerAdapter != null) {
            mMenuDrawerAdapter.setMenuDrawerItems(menuDrawerItems);
        }
    }

    @Override
    public MenuDrawerItem getMenuDrawerItem(int position) {
        try { General.Log.v(); } catch (Exception ex) { }

        // Returns null while the view is not yet created; otherwise the position goes straight to
        // the adapter.
        return (mMenuDrawerAdapter != null) ? (MenuDrawerItem) mMenuDrawerAdapter.getItem(position) : null;
    }

    @Override
    public void customizeMenuDrawerFooter(boolean hideLogo) {
        try { General.Log.v(); } catch (Exception ex) { }

        if (mMenuDrawerView != null) {
            TextView poweredBy = (TextView) mMenuDrawerView.findViewById(R.id.title_powered_by);
            poweredBy.setTypeface(LocalModel.getTypeface());
            poweredBy.setVisibility(hideLogo ? View.GONE : View.VISIBLE);

            // As in the grid drawer, a station app with the logo hidden names itself; every other
            // app shows the main title.
            TextView title = (TextView) mMenuDrawerView.findViewById(R.id.title);
            // The typeface and the title text are set again on every call, so calling this again
            // with another hideLogo value updates both footer rows.
            title.setTypeface(LocalModel.getTypeface());
            if (!LocalModel.getIsPortalApp() && hideLogo) {
                title.setText(R.string.app_name);
            } else {
                title.setText(getMainActivity().getResources().getString(R.string.action_bar_title_main));
            }
        }
    }

    // base fragment members

    @Override
    protected void onAppPreferencesChanged(String key, String value) {
    }

    /**
     * Network changes, preference changes and menu configuration all leave the drawer untouched.
     */
    @Override
    protected void onNetworkAvailable() {
    }

    @Override
    protected void onNetworkUnvailable() {
    }

    @Override
    protected void configureNavigationMenu() {
    }
}
