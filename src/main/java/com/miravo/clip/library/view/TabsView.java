/*
 * Builds a strip of text tabs inside an inflated container and marks the chosen one with selected
 * colours. Typeface, text size and colours are kept in fields. Size and typeface are read only
 * when addTab creates a tab, so they must be set first. Colours are read whenever a tab is
 * repainted. Each tab gets its own click listener that repaints every tab and fires that tab's
 * callback only when the selection moves. The selection is tracked by the 1-based mCurrentTab,
 * which tabSelected and clearTabs also update.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

//class TabsView:
//
//Provides a row of selectable tabs.
//
public class TabsView extends RelativeLayout {
    /**
     * Kept so addTab can create tab TextViews after construction.
     */
    private Context mContext = null;

    // Currently selected tab.
    private int mCurrentTab;

    // Colors (text and background) for the selected and unselected tabs.
    private String mTabSelectedBackgroundColor;
    /**
     * Stored as '#'-prefixed strings and parsed only when a tab is repainted; null means a
     * resource default is filled in on first use.
     */
    private String mTabSelectedTextColor;
    private String mTabUnselectedBackgroundColor;
    private String mTabUnselectedTextColor;

    // Optional text typeface (font).
    private Typeface mTextTypeface;

    // Optional text size.
    private float mTextSize;

    // Container holding the tab views.
    private LinearLayout mTabs;

    /**
     * Fired when the user moves the selection onto a tab; it takes no arguments, so each tab needs
     * its own instance to tell tabs apart.
     */
    public interface ITabsCallbackInterface {
        public void onClick();
    }

    /***********************************************************************************************
     * Constructors and initializers.
     **********************************************************************************************/
    public TabsView(Context context) {
        super(context);
        mContext = context;
        configureView(context);
    }

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        configureView(context);
    }

    public TabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        configureView(context);
    }

    /***********************************************************************************************
     * Configures (inflates) the view, finds screen elements.
     **********************************************************************************************/
    private void configureView(Context context) {
        // Inflate the view.
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Passing this as the root attaches the inflated layout, so findViewById can locate the
        // tab container that every other method uses.
        LayoutInflater.from(context).inflate(R.layout.tabs, this);

        // Configure the screen elements.
        mTabs = (LinearLayout) findViewById(R.id.tabs_layout);
    }

    /**********************************************************************************************
     * Adds a tab with the specified text, using the specified callback for when the tab is
     * selected.
     **********************************************************************************************/
    public void addTab(boolean selected, String text, final ITabsCallbackInterface tabsCallbackInterface) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Calculate the layout parameters.
        TextView tab = new TextView(mContext);
        // Zero, the field's default, means no size was set, so the TextView keeps its platform
        // default; a null typeface is likewise left alone.
        if (mTextSize > 0) {
            tab.setTextSize(mTextSize);
        }
        if (mTextTypeface != null) {
            tab.setTypeface(mTextTypeface);
        }

        tab.setGravity(Gravity.CENTER);
        // Every tab fills the container with the same weight of 1, so the space is shared equally
        // among all tabs present.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        // Only the first tab gets a left margin. With three tabs the margins are (5,5,5,5),
        // (0,5,5,5) and (0,5,5,5), so in a row each tab's 5 px right margin is the gap to the
        // next. The container background set by setBorderColor shows through these gaps.
        params.setMargins(mTabs.getChildCount() > 0 ? 0 : 5, 5, 5, 5);
        tab.setLayoutParams(params);

        // Set the tab text and add the tab.
        selectTab(selected, tab);
        tab.setText(text);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                // Rescans all tabs instead of tracking the previous one, so any tab shown as
                // selected, even several added with selected true, is repainted and only the
                // clicked tab stays highlighted.
                for (int i = 0; i < mTabs.getChildCount(); i++) {
                    TextView currTab = (TextView) mTabs.getChildAt(i);
                    boolean isCurrentTab = currTab.equals(view);

                    selectTab(isCurrentTab, currTab);
                    // mCurrentTab is 1-based, with 0 meaning no selection; clicking the
                    // already-current tab only repaints. Example: with tab 2 current, clicking the
                    // first tab (i = 0) gives 2 != 1, so it fires that tab's callback and stores
                    // 1.
                    if (isCurrentTab && mCurrentTab != (i + 1)) {
                        if (tabsCallbackInterface != null) {
                            tabsCallbackInterface.onClick();
                        }
                        mCurrentTab = (i + 1);
                    }
                }
            }
        });
        mTabs.addView(tab);

        // After addView the child count equals this tab's 1-based position, so the third tab added
        // stores 3; a later selected tab overwrites an earlier one here.
        if (selected) {
            mCurrentTab = mTabs.getChildCount();
        }
    }

    /**********************************************************************************************
     * Updates tab appearance.
     **********************************************************************************************/
    private void selectTab(boolean selected, TextView tab) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Selected tab?
        if (selected) {
            // Colours are parsed on every repaint, so an invalid colour string makes
            // Color.parseColor throw IllegalArgumentException here rather than in the setter.
            tab.setBackgroundDrawable(new ColorDrawable(getTabSelectedBackgroundColor()));
            tab.setTextColor(getTabSelectedTextColor());
        }
        // Unselected tab.
        else {
            tab.setBackgroundDrawable(new ColorDrawable(getTabUnselectedBackgroundColor()));
            tab.setTextColor(getTabUnselectedTextColor());
        }
    }

    /**********************************************************************************************
     * Sets the selected tab programmatically, without invoking the callback.
     **********************************************************************************************/
    public void tabSelected(int tabIndex) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // tabIndex is 0-based, unlike mCurrentTab, and i + 1 converts between them. An index
        // outside 0..count-1 makes getChildAt return null, so no tab matches and every tab is
        // shown unselected while mCurrentTab keeps its old value.
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView currTab = (TextView) mTabs.getChildAt(i);
            TextView thisTab = (TextView) mTabs.getChildAt(tabIndex);
            boolean isCurrentTab = currTab.equals(thisTab);

            selectTab(isCurrentTab, currTab);
            if (isCurrentTab && mCurrentTab != (i + 1)) {
                mCurrentTab = (i + 1);
            }
        }
    }

    /**********************************************************************************************
     * Retrieves a count of the tabs.
     **********************************************************************************************/
    public int getTabCount() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mTabs.getChildCount();
    }

    /**********************************************************************************************
     * Removes all tabs from the tab view.
     **********************************************************************************************/
    public void clearTabs() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Resetting to 0 means the next click on any new tab counts as a change and fires its
        // callback, unless addTab with selected true sets the value first.
        mTabs.removeAllViews();
        mCurrentTab = 0;
    }

    /***********************************************************************************************
     * Sets the text size for the tabs (must be set up before any tabs are added.)
     **********************************************************************************************/
    public void setTextSize(float textSize) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Read only inside addTab, so tabs already added keep their size; zero or less leaves new
        // tabs at the default size.
        mTextSize = textSize;
    }

    /***********************************************************************************************
     * Sets the text typeface for the tabs (must be set up before any tabs are added.)
     **********************************************************************************************/
    public void setTextTypeface(Typeface textTypeface) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Read only inside addTab; tabs already added keep their typeface.
        mTextTypeface = textTypeface;
    }

    /***********************************************************************************************
     * Sets the border color for around tabs.
     **********************************************************************************************/
    public void setBorderColor(String borderColor) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // The border is the container's background, visible only through the 5 px tab margins. The
        // string must be accepted by Color.parseColor, and unlike the tab colours no '#' is
        // prepended here.
        mTabs.setBackgroundDrawable(new ColorDrawable(Color.parseColor(borderColor)));
    }

    /**********************************************************************************************
     * Sets the color for the selected tab.
     **********************************************************************************************/
    public void setTabSelectedColors(String tabSelectedBackgroundColor, String tabSelectedTextColor) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mTabSelectedBackgroundColor = tabSelectedBackgroundColor;
        // A value without '#' gets one prepended, so 'FF8800' becomes '#FF8800'; a value
        // containing '#' anywhere is kept as is. Arguments must be non-null because contains is
        // called on them. Existing tabs keep their old colours until a click or tabSelected
        // repaints them.
        mTabSelectedBackgroundColor = !mTabSelectedBackgroundColor.contains("#") ? String.format("#%s", tabSelectedBackgroundColor) : tabSelectedBackgroundColor;
        mTabSelectedTextColor = tabSelectedTextColor;
        mTabSelectedTextColor = !mTabSelectedTextColor.contains("#") ? String.format("#%s", tabSelectedTextColor) : tabSelectedTextColor;
    }

    /***********************************************************************************************
     * Sets the color for any unselected tabs.
     **********************************************************************************************/
    public void setTabUnselectedColors(String tabUnselectedBackgroundColor, String tabUnselectedTextColor) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        mTabUnselectedBackgroundColor = tabUnselectedBackgroundColor;
        // Same '#' handling as the selected colours: 'ffffff' is stored as '#ffffff'.
        mTabUnselectedBackgroundColor = !mTabUnselectedBackgroundColor.contains("#") ? String.format("#%s", tabUnselectedBackgroundColor) : tabUnselectedBackgroundColor;
        mTabUnselectedTextColor = tabUnselectedTextColor;
        mTabUnselectedTextColor = !mTabUnselectedTextColor.contains("#") ? String.format("#%s", tabUnselectedTextColor) : tabUnselectedTextColor;
    }

    /***********************************************************************************************
     * Return the configured color or a default if not set.
     **********************************************************************************************/
    private int getTabSelectedBackgroundColor() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // A null field is replaced once by the resource default and kept, so later calls parse the
        // same string without another resource lookup.
        if (mTabSelectedBackgroundColor == null) {
            mTabSelectedBackgroundColor = getResources().getString(R.color.color_gray);
        }

        return Color.parseColor(mTabSelectedBackgroundColor);
    }

    private int getTabSelectedTextColor() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mTabSelectedTextColor == null) {
            mTabSelectedTextColor = getResources().getString(R.color.color_white);
        }

        return Color.parseColor(mTabSelectedTextColor);
    }

    private int getTabUnselectedBackgroundColor() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mTabUnselectedBackgroundColor == null) {
            mTabUnselectedBackgroundColor = getResources().getString(R.color.color_white);
        }

        return Color.parseColor(mTabUnselectedBackgroundColor);
    }

    private int getTabUnselectedTextColor() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mTabUnselectedTextColor == null) {
            mTabUnselectedTextColor = getResources().getString(R.color.color_black);
        }

        return Color.parseColor(mTabUnselectedTextColor);
    }
}
