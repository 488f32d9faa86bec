/*
 * Shows a list of JSON items as swipeable fragment pages that loop, with a row of dot indicators.
 * setItems and addViewerItem pad the list with a copy of the last item in front and a copy of the
 * first item at the end. The pager adapter builds one fragment per padded position from the viewer
 * classes given to setViewer. When scrolling settles on a copy, the pager jumps to the real page
 * it mirrors. mPosition holds the padded index of the selected page and drives dot highlighting,
 * getCurrentItem and onEnable. The adapter is created in the constructor but is attached to the
 * pager only by setViewer, so setViewer must succeed before any page appears.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.Ifragment.IPagingFragment;
import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply scrollStateChanged. The host fragment passed in owns the child fragment
 * manager that holds the pages, and the arguments Bundle that every page copies.
 */
public abstract class HorizontalPagingView extends RelativeLayout implements IPagingFragment {

    /**
     * Viewer classes in the order given to setViewer. The page for real item k uses entry k, or
     * entry 0 when the list is shorter than that.
     */
    private ArrayList<Class> mFragmentViewerClass;

    /**
     * These are color resource ids, not color values. The indicator color is read as each dot is
     * created, so a change reaches only dots built by the next setItems or addViewerItem.
     */
    private int mPageIndicatorBackgroundColor = R.color.color_black;
    private int mPageIndicatorColor = R.color.color_white;

    private ViewGroup mPagingHorizontalView;
    private ViewPager mViewPager;
    private View mPagingView;

    private FragmentPagingAdapter mfragmentPagingAdapter;

    /**
     * Padded item list: for n > 1 real items it holds n + 2 entries, e.g. [C, A, B, C, A] for A,
     * B, C. With 0 or 1 items it is unpadded.
     */
    private JSONArray mItems;
    /**
     * Padded index of the selected page, so 1 is the first real item.
     */
    private int mPosition;

    private Fragment mFragment = null;
    private Context mContext = null;

    public HorizontalPagingView (Context context, Fragment fragment){
        super(context);
        mContext = context;
        mFragment = fragment;

        // Inflating with this as root attaches the layout and returns this, so mPagingView is this
        // view itself.
        mPagingView = LayoutInflater.from(context).inflate(R.layout.paging_fragment, this);
        // Must follow the inflate because it looks up the pager and the indicator row in it.
        // initializeState needs mFragment, which is set above.
        initializeControls(context);
        initializeState();
    }

    public void initialize(){
        // Logging failures are swallowed so they never interrupt the call; the same guard opens
        // most methods here.
        try{General.Log.v();}catch(Exception e){}

        // Resets to an empty, unpadded list, which leaves no pages and no dots.
        setItems(null);
    }

    public void onEnable(){
        try{General.Log.v();}catch(Exception e){}

        mPagingView.invalidate();

        // Returns the fragment cached at the current padded index, or builds and caches one if
        // none exists yet.
        IBaseFragment fragment = (IBaseFragment)mfragmentPagingAdapter.getItem(mPosition);
        if(fragment != null){
            fragment.onEnable();
        }
    }

    /**
     * Pages moving left slide normally, while the page coming in from the right stays in place,
     * fading and shrinking. At position 0.5 the page has alpha 0.5, is shifted back by half its
     * width, and scales to 0.75 + 0.25 × 0.5 = 0.875.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Pages within one width of center shrink to no less than 0.85 and fade to no less than 0.5.
     * At position 0.1 the scale is 0.9 and alpha is 0.5 + (0.05 / 0.15) × 0.5 ≈ 0.67. From
     * |position| 0.15 on, both stay at their minimum.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Each margin is half the space lost by scaling on that axis. The translation
                // pulls the page toward center by the horizontal margin less half the vertical
                // one.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Called on every pager scroll state change, after any wrap-around jump has been requested.
     */
    protected abstract void scrollStateChanged();

    private void initializeControls(Context context){
        try{General.Log.v();}catch(Exception e){}
        mViewPager = (ViewPager)mPagingView.findViewById(R.id.pager);
        // ViewPager treats a limit below 1 as 1, so one neighbour on each side stays built.
        // setOffscreenPageLimit can raise it.
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try{General.Log.v(String.valueOf(position));}catch(Exception e){}

                // Records the padded index before the dots are repainted, because the highlight
                // reads mPosition.
                setCurrentItem(position);
                IBaseFragment fragment = (IBaseFragment)mfragmentPagingAdapter.getItem(position);
                if(fragment != null){
                    fragment.onEnable();
                    highlighCurrentPageIndicator();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state){
                super.onPageScrollStateChanged(state);

                try{General.Log.v();}catch(Exception e){}

                // When settled on a padding page, jump silently to the real page it mirrors
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    int index = mViewPager.getCurrentItem();
                    if(index == 0) {
                        // Example: with 5 padded entries, settling at 0 moves to 3, the real last
                        // item, and settling at 4 moves to 1.
                        mViewPager.setCurrentItem(mfragmentPagingAdapter.getCount() - 2, false);
                    }
                    else if(index == mfragmentPagingAdapter.getCount()-1) {
                        mViewPager.setCurrentItem(1, false);
                    }
                }
                HorizontalPagingView.this.scrollStateChanged();
            }
        });

        mPagingHorizontalView = (ViewGroup)mPagingView.findViewById(R.id.page_indicators);
    }

    private void initializeState(){
        try{General.Log.v();}catch(Exception e){}

        if(mfragmentPagingAdapter == null){
            // The null check keeps a single adapter per view. Pages live in the host fragment's
            // child fragment manager.
            mfragmentPagingAdapter = new FragmentPagingAdapter(mFragment.getChildFragmentManager());
        }
    }

    private void initializePageIndicators(){
        try{General.Log.v();}catch(Exception e){}
        mPagingHorizontalView.removeAllViews();

        // Dots are made only for real items: the copies at 0 and at the end are skipped. The
        // exception is an unpadded list of 0 or 1 entries, where each entry gets a dot. For [C, A,
        // B, C, A], dots are built for padded indices 1 to 3, so dot k stands for padded index k +
        // 1.
        for(int i=0; i<mItems.length(); i++){
            if(i != 0 && i != (mItems.length() -1) || mItems.length() <= 1)
                mPagingHorizontalView.addView(createPageIndicator(i));
        }
        highlighCurrentPageIndicator();
    }

    private View createPageIndicator(final int position){
        try{General.Log.v();}catch(Exception e){}

        ImageView pagingCell = new ImageView(mContext);
        // Size and padding are raw pixels, not scaled by density. Weight 0 keeps the dots from
        // stretching.
        LinearLayout.LayoutParams layoutParmas = new TableRow.LayoutParams(45, 45, 0);
        layoutParmas.gravity = Gravity.CENTER;
        pagingCell.setLayoutParams(layoutParmas);
        pagingCell.setPadding(12,0,12,0);
        pagingCell.setImageResource(R.drawable.ellipse_closed);
        pagingCell.setColorFilter(getResources().getColor(mPageIndicatorColor));
        pagingCell.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try{General.Log.v();}catch(Exception e){}
                // position is the padded index of this dot's real item. Tapping the dot that is
                // already selected does nothing.
                if(position != mPosition){
                    mViewPager.setCurrentItem(position, true);
                }
            }
        });

        return pagingCell;
    }

    private void highlighCurrentPageIndicator(){
        try{General.Log.v();}catch(Exception e){}
        int noOfIndicators = mPagingHorizontalView.getChildCount();
        // A single dot (one item) is hidden by making it fully transparent.
        if(noOfIndicators == 1){
            ((ImageView)mPagingHorizontalView.getChildAt(0)).setAlpha(0.0f);
        }
        else{
            for(int i=0; i<noOfIndicators; i++){
                ImageView pagingCell = (ImageView)mPagingHorizontalView.getChildAt(i);
                // Dot k is lit when mPosition is k + 1. On a padding copy, the dot of the item it
                // mirrors is lit. Example with 5 padded entries: mPosition 4 lights dot 0 and
                // mPosition 0 lights dot 2. With no dots the loop does nothing.
                if(i == (mPosition - 1))
                    pagingCell.setAlpha(1.0f);
                else if(i == 0 && mPosition == (mItems.length() - 1))
                    pagingCell.setAlpha(1.0f);
                else if(i == (noOfIndicators - 1) && mPosition == 0)
                    pagingCell.setAlpha(1.0f);
                else
                    pagingCell.setAlpha(0.25f);
            }
        }
    }

    private void setCurrentItem(int position){
        try{General.Log.v();}catch(Exception e){}
        // Only updates the field; the public overload is the one that moves the pager.
        mPosition = position;
    }

    // Maps a padded pager position to the index of the real item it shows. A padded list holds at
    // least two items plus the two copies.
    private int getRealIndex(int position){
        // For 3 real items (count 5): 0 maps to 2, 4 maps to 0, and 2 maps to 1. Lists below 4
        // entries are unpadded and map to themselves.
        int count = (mItems == null) ? 0 : mItems.length();
        if(count < 4){
            return position;
        }
        if(position == 0){
            return count - 3;
        }
        if(position == count - 1){
            return 0;
        }
        return position - 1;
    }

    // Wraps the list with the last item in front and the first item at the end so paging can loop
    private JSONArray padItemsForInfinityScrolling(JSONArray items){
        try{General.Log.v();}catch(Exception e){}

        JSONArray returnItems = null;
        if(items != null){
            // A list of 0 or 1 items is returned as the same array, unpadded. null stays null.
            if(items.length() > 1){
                try {
                    returnItems = new JSONArray();
                    returnItems.put(items.get(items.length() - 1));
                    for (int i = 0; i < items.length(); i++) {
                        returnItems.put(items.get(i));
                    }
                    returnItems.put(items.get(0));
                } catch (Exception e) {
                }
            }
            else{
                returnItems = items;
            }
        }
        return returnItems;
    }

    @Override
    public void setItems(final JSONArray items){
        try{General.Log.v();}catch(Exception e){}

        // Both the padded index and the fragment cache are reset. Because getItemPosition answers
        // POSITION_NONE, the notify makes the pager drop and rebuild every page.
        mPosition = 0;

        // null becomes an empty list. Otherwise, e.g., [A, B] becomes [B, A, B, A].
        mItems = (items == null) ? new JSONArray() : padItemsForInfinityScrolling(items);

        mfragmentPagingAdapter.fragments.clear();
        mfragmentPagingAdapter.notifyDataSetChanged();

        initializePageIndicators();

        // This is posted so it runs after the adapter change is applied. It moves the pager to
        // index 1, the real first item. With one item there is no padding, so the pager
        // stays at 0.
        new Handler().post(new Runnable(){
            @Override
            public void run() {
                // Checks the caller's unpadded list rather than mItems.
                if(items != null && items.length() > 1){
                    mViewPager.setCurrentItem(1, false);
                    setCurrentItem(1);
                    highlighCurrentPageIndicator();
                }
            }
        });
    }

    @Override
    public void setViewer(String className){
        try{General.Log.v();}catch(Exception e){}
        // Wraps the single name so every page uses this one class.
        String[] classNames = {className};
        setViewer(classNames);
    }

    @Override
    public void setViewer(String[] classNames){
        try{General.Log.v();}catch(Exception e){}

        try{
            mFragmentViewerClass = new ArrayList<Class>();
            for(int i=0; i<classNames.length; i++){
                // Each name must load as a Fragment that implements IHorizontalPagingView, which
                // the adapter casts to when it builds pages.
                mFragmentViewerClass.add(Class.forName(classNames[i]));
            }

            // Pages appear only once the adapter is attached here.
            mViewPager.setAdapter(mfragmentPagingAdapter);
        }catch(Exception e){
            // If any name fails to load, the class list, the pager's adapter and the adapter field
            // are all cleared. Methods that use mfragmentPagingAdapter rely on this not having
            // happened.
            mFragmentViewerClass = null;
            mViewPager.setAdapter(null);
            mfragmentPagingAdapter = null;
        }
    }

    @Override
    public void addViewerItem(String className, JSONObject item){
        try{General.Log.v();}catch(Exception e){}

        try{
            // A name that fails to load is ignored, and the item is still added.
            mFragmentViewerClass.add(Class.forName(className));
        }catch(Exception e){}

        // A padded list gets the new item before its trailing copy, and both copies are updated so
        // looping still mirrors the true ends. A single item has no padding; with a second item the
        // list is padded as setItems pads it. This throws if mItems is still null.
        int count = mItems.length();
        if(count > 1){
            try{
                // Example: [C, A, B, C, A] plus D first becomes [D, A, B, C, D]. A is then
                // appended, giving [D, A, B, C, D, A].
                Object first = mItems.get(1);
                mItems.put(0, item);
                mItems.put(count - 1, item);
                mItems.put(first);
            }catch(Exception e){}
        }
        else{
            // From an empty list this yields [D], unpadded. From [A] it yields [A, D], padded to
            // [D, A, D, A].
            mItems.put(item);
            mItems = padItemsForInfinityScrolling(mItems);
        }

        // Clearing and notifying rebuilds every page, so each page reads its item from the updated
        // list.
        mfragmentPagingAdapter.fragments.clear();
        mfragmentPagingAdapter.notifyDataSetChanged();

        initializePageIndicators();

        // With the list just padded, the pager moves from the leading copy to the real first item.
        if(count == 1){
            // Unlike the move in setItems, this one is made at once rather than posted.
            mViewPager.setCurrentItem(1, false);
        }
    }

    @Override
    public void setPageTransformer(ViewPager.PageTransformer pageTransformer){
        try{General.Log.v();}catch(Exception e){}

        // true draws pages from last to first. Any earlier transformer is replaced.
        mViewPager.setPageTransformer(true, pageTransformer);
    }

    @Override
    public void setPageIndicatorColors(int backgroundColor, int indicatorColor){
        try{General.Log.v();}catch(Exception e){}
        mPageIndicatorBackgroundColor = backgroundColor;
        mPageIndicatorColor = indicatorColor;
        // The background applies at once, but the indicator color reaches only dots created later.
        mPagingHorizontalView.setBackgroundResource(mPageIndicatorBackgroundColor);
    }

    @Override
    public void setOffscreenPageLimit(int limit){
        try{General.Log.v();}catch(Exception e){}

        mViewPager.setOffscreenPageLimit(limit);
    }

    public void setPageHeight(int height){
        try{General.Log.v();}catch(Exception e){}

        // Height is multiplied by LocalModel.getDensity() and truncated, e.g. 200 with 1.5 gives
        // 300 px. The params type suits a list parent.
        mPagingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, (int)(height * LocalModel.getDensity())));
    }

    public void setPagePadding(int left, int top, int right, int bottom){
        mPagingView.setPadding(left, top, right, bottom);
    }

    @Override
    public void setPageIndicatorVisibility(boolean visible){
        try{General.Log.v();}catch(Exception e){}

        mPagingHorizontalView.setVisibility((visible) ? VISIBLE : GONE);
    }

    @Override
    public IBaseFragment getItem(int position){
        try{General.Log.v();}catch(Exception e){}
        // position is a padded index. The result is null when the list is empty or building the
        // page fails.
        return (IBaseFragment)mfragmentPagingAdapter.getItem(position);
    }

    public IBaseFragment getCurrentItem(){
        try{General.Log.v();}catch(Exception e){}
        return getItem(mPosition);
    }

    public void setCurrentItem(int position, boolean smoothScroll){
        try{General.Log.v();}catch(Exception e){}
        // Skipped when this padded position is already selected; onPageSelected records the
        // change.
        if(position != mPosition){
            mViewPager.setCurrentItem(position, smoothScroll);
        }
    }

    public int getItemCount(){
        try{General.Log.v();}catch(Exception e){}
        // Counts the padded list, so 3 real items report 5.
        return (mItems == null) ? 0 : mItems.length();
    }

    public void onPrevious(){
        try{General.Log.v();}catch(Exception e){}

        if(mItems != null && mItems.length() > 1){
            mViewPager.requestLayout();
            // The move is posted to the calling thread's looper, so it runs after the current
            // message. Creating the Handler needs a looper on that thread.
            new Handler().post(new Runnable() {
                public void run() {
                    try {
                        // At padded index 0 the pager wraps to the last index, without animation
                        // when there are more than two entries.
                        if(mViewPager.getCurrentItem() > 0)
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                        else
                            mViewPager.setCurrentItem(mItems.length() -1, (mItems.length() > 2) ? false : true);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void onNext(){
        try{General.Log.v();}catch(Exception e){}

        if(mItems != null && mItems.length() > 1){
            mViewPager.requestLayout();
            new Handler().post(new Runnable(){
                @Override
                public void run() {
                    try {
                        // Example with 5 entries: next from 3 animates to 4, the trailing copy.
                        // When scrolling settles, the idle handler jumps to 1.
                        if (mViewPager.getCurrentItem() < (mItems.length() - 1))
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                        else
                            mViewPager.setCurrentItem(0, (mItems.length() > 2) ? false : true);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Builds page fragments on demand and caches them by padded position. setItems and
     * addViewerItem clear the cache before each rebuild.
     */
    private class FragmentPagingAdapter extends FragmentStatePagerAdapter{
        private final SparseArray<Fragment> fragments;

        public FragmentPagingAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            try{General.Log.v();}catch(Exception e){}
            fragments = new SparseArray<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            super.destroyItem(container, position, object);
            try{General.Log.v(String.valueOf(position));}catch(Exception e){}
            // Drops the cached fragment with its page, so a later getItem builds a fresh one.
            fragments.remove(position);
        }

        @Override
        public Fragment getItem(int position){
            try{General.Log.v(String.valueOf(position));}catch(Exception e){}
            try{
                if(mItems.length() >  0) {
                    Fragment fragment = fragments.get(position);
                    if(fragment == null) {
                        // An item with no matching viewer class falls back to the first class.
                        // With a single class, every page uses it.
                        int index = getRealIndex(position);
                        if (mFragmentViewerClass.size() > index) {
                            fragment = (Fragment) mFragmentViewerClass.get(index).newInstance();
                        } else {
                            fragment = (Fragment) mFragmentViewerClass.get(0).newInstance();
                        }

                        // Each page gets a copy of the host's arguments plus its entry's JSON text
                        // under "item". The host fragment must have arguments set.
                        Bundle arguments = (Bundle) mFragment.getArguments().clone();
                        arguments.putString("item", mItems.getJSONObject(position).toString());

                        fragment.setArguments(arguments);
                        ((IHorizontalPagingView) fragment).set(mFragment);

                        // Cached under the padded position, so the two copies of an item are
                        // separate fragments.
                        fragments.put(position, fragment);
                    }
                    return fragment;
                } else{
                    return null;
                }
            }catch(Exception e){}
            // Any failure, including a failed cast or instantiation, ends here and returns null,
            // which callers check for.
            return null;
        }

        @Override
        public int getCount(){
            try{General.Log.v();}catch(Exception e){}
            return (mItems == null) ? 0 : mItems.length();
        }

        @Override
        public int getItemPosition(Object object){
            // Makes every notifyDataSetChanged remove and rebuild all pages, matching the cleared
            // cache.
            return POSITION_NONE;
        }
    }
}
