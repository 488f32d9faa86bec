/*
 * Shows one child fragment per element of a JSON array in a ViewPager, with a row of tappable dot
 * indicators underneath. onCreateView inflates the layout, wires the pager and creates the
 * adapter. setViewer then loads the child classes by name and attaches the adapter, and setItems
 * supplies the data and builds the dots. The adapter's getItem reads the shared mItems and
 * mFragmentViewerClass to build each child, and caches it by position. When a page is selected,
 * mPosition is updated, that child is enabled, the dots are re-highlighted and the subclass's
 * onPageSelected is called. Two PageTransformer implementations are included for callers to pass
 * to setPageTransformer.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.Ifragment.IPagingFragment;
import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply onPageSelected, which runs only after the new child has been enabled and the
 * indicators refreshed.
 */
@SuppressWarnings("unused")
public abstract class PagingFragment extends BaseFragment implements IPagingFragment {

    /**
     * Created lazily in initializeState, and set back to null when setViewer cannot load one of
     * its classes.
     */
    private FragmentPagingAdapter mfragmentPagingAdapter;
    /**
     * One page per element; stays null until setItems, which turns a null argument into an empty
     * array.
     */
    private JSONArray mItems;
    /**
     * Indexed by page position; positions past the end of the list use the first class, so with
     * classes [A] and three items every page is an A.
     */
    private ArrayList<Class> mFragmentViewerClass;
    /**
     * Index of the selected page; the highlight and getCurrentItem read it, and only the
     * page-change listener and setItems write it.
     */
    private int mPosition;
    private ViewPager mViewPager;
    private View mPagingView;
    private ViewGroup mPagingHorizontalView;

    /**
     * These hold resource IDs, not color values; the background ID is later read as a string
     * resource and parsed.
     */
    private int mPageIndicatorBackgroundColor = R.color.color_black;
    private int mPageIndicatorColor           = R.color.color_white;

    // Events
    protected abstract void onPageSelected(int position);

    // Fragment Overrides
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mPagingView = inflater.inflate(R.layout.paging_fragment, container, false);

        // The views are looked up first so every setter can use mViewPager and
        // mPagingHorizontalView; the adapter is only created here and is attached later by
        // setViewer.
        initializeControls();
        initializeState();

        return mPagingView;
    }

    /**
     * Enables only the fragment at the current position.
     */
    public void onEnable()
    {
        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // The adapter returns the cached child or builds and caches a new one; it returns null
        // when construction fails, hence the check.
        IBaseFragment fgm = (IBaseFragment) mfragmentPagingAdapter.getItem(mPosition);

        if(fgm != null){
            fgm.onEnable();
        }
    }

    /**
     * We are disabling all the fragments available
     */
    public void onDisable()
    {
        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // Before setItems mItems is null and nothing is disabled; otherwise getItem is asked for
        // every index, which builds children for pages never shown.
        if (mItems != null){
            for (int index = 0; index < mItems.length(); index++) {
                IBaseFragment fgm = (IBaseFragment) mfragmentPagingAdapter.getItem(index);

                if(fgm != null){
                    fgm.onDisable();
                }
            }
        }
    }

    // controls
    private void initializeControls() {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        mViewPager = (ViewPager)mPagingView.findViewById(R.id.pager);

        // ViewPager raises limits below 1 to its default of one page on each side.
        mViewPager.setOffscreenPageLimit(0);

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                try {
                    General.Log.v(String.valueOf(position));
                } catch (Exception ignored) {}

                // mPosition must change before highlighting, because highlighCurrentPageIndicator
                // reads it.
                setCurrentItem(position);

                IBaseFragment fgm = (IBaseFragment) mfragmentPagingAdapter.getItem(position);

                if(fgm != null){
                    fgm.onEnable();
                    highlighCurrentPageIndicator();
                }

                // The qualified call reaches the outer abstract method, which this listener method
                // of the same name would otherwise shadow.
                PagingFragment.this.onPageSelected(position);

            }
        });

        mPagingHorizontalView = (ViewGroup)mPagingView.findViewById(R.id.page_indicators);
    }
    private void initializeState() {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        if (mfragmentPagingAdapter == null){
            mfragmentPagingAdapter = new FragmentPagingAdapter(getChildFragmentManager());
        }
    }
    private void initializePageIndicators() {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // Clearing first keeps repeated setItems or addViewerItem calls from stacking duplicate
        // dots.
        mPagingHorizontalView.removeAllViews();

        for (int position = 0; position < mItems.length();position++){
            mPagingHorizontalView.addView(createPageIndicator(position));
        }

        highlighCurrentPageIndicator();
    }

    // Services
    private View createPageIndicator(final int position){

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        ImageView pagingCell = new ImageView(getMainActivity());

        // TableRow.LayoutParams is a LinearLayout.LayoutParams subclass; 45 by 45 pixels with zero
        // weight, so dots never stretch.
        LinearLayout.LayoutParams layoutParmas = new TableRow.LayoutParams(45, 45, 0.0f);
        layoutParmas.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        pagingCell.setLayoutParams(layoutParmas);
        pagingCell.setPadding(12,0,12,0);

        pagingCell.setImageResource(R.drawable.ellipse_closed);
        // The tint is fixed at creation, so a later setPageIndicatorColors only affects dots built
        // after it.
        pagingCell.setColorFilter(getResources().getColor(mPageIndicatorColor));

        pagingCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    General.Log.v();
                } catch (Exception ignored) {}

                // Tapping the current dot does nothing; otherwise the pager scrolls, and its
                // page-change listener updates mPosition and the highlight.
                if (position != mPosition){
                    mViewPager.setCurrentItem(position, true);
                }
            }
        });

        return pagingCell;
    }
    private void highlighCurrentPageIndicator() {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // A single dot is fully hidden; with three dots and mPosition 1 the alphas become 0.5,
        // 1.0, 0.5.
        if (mPagingHorizontalView.getChildCount() == 1){
            ((ImageView)mPagingHorizontalView.getChildAt(0)).setAlpha(0f);
        } else {
            for (int iter = 0; iter < mPagingHorizontalView.getChildCount();iter ++){
                ImageView pagingCell = (ImageView)mPagingHorizontalView.getChildAt(iter);

                if (iter == mPosition){
                    pagingCell.setAlpha(1.0f);
                } else {
                    pagingCell.setAlpha(0.5f);
                }
            }
        }
    }

    private void setCurrentItem(int position) {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        mPosition = position;
    }

    // IPaging Fragment
    public void setItems(JSONArray items) {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        mItems = items == null?new JSONArray():items;

        // The current adapter is captured and set again after notifying, which makes the pager
        // rebuild its pages from the new data; if setViewer never attached one, the pager stays
        // without an adapter.
        PagerAdapter pagerAdapter = mViewPager.getAdapter();

        mfragmentPagingAdapter.notifyDataSetChanged();

        mViewPager.setAdapter(pagerAdapter);

        // Reads the pager's index back so mPosition matches it after the adapter reset.
        setCurrentItem(mViewPager.getCurrentItem());

        this.initializePageIndicators();
    }
    public void setViewer(String className) {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // A single class becomes a one-element list, so through the adapter's fallback every page
        // uses it.
        setViewer(new String[]{className});
    }
    public void setViewer(String[] classNames) {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // Any class that fails to load, or a null array, lands in the catch, which tears down the
        // class list, the pager's adapter and the adapter field.
        try{
            mFragmentViewerClass = new ArrayList<>();

            for(int iter = 0; iter < classNames.length;iter++){
                mFragmentViewerClass.add(Class.forName(classNames[iter]));
            }

            // Recreates the adapter if an earlier failure set it to null.
            initializeState();

            mViewPager.setAdapter(mfragmentPagingAdapter);

        }catch (Exception ex){
            mFragmentViewerClass = null;
            mViewPager.setAdapter(null);
            mfragmentPagingAdapter = null;
        }
    }
    public void addViewerItem(final String className, final JSONObject item) {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        try{
            // A class that cannot be loaded is skipped while the item is still appended; the class
            // lines up with the new page only when the class list was as long as the item list.
            mFragmentViewerClass.add(Class.forName(className));
        }catch (Exception ignored){}

        // Requires an earlier setItems, since mItems is otherwise null.
        mItems.put(item);

        mfragmentPagingAdapter.notifyDataSetChanged();

        initializePageIndicators();
    }
    public void setPageTransformer(ViewPager.PageTransformer pageTransformer) {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // true draws pages in reverse order, so the page being left is drawn above the one coming
        // in.
        mViewPager.setPageTransformer(true, pageTransformer);
    }
    public void setPageIndicatorColors(int backgroundColor, int indicatorColor){

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        mPageIndicatorBackgroundColor = backgroundColor;
        mPageIndicatorColor = indicatorColor;

        // The background resource must be a color string that Color.parseColor accepts, such as
        // "#000000", because it is read with getString rather than getColor.
        mPagingHorizontalView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(mPageIndicatorBackgroundColor))));
    }
    public void setPageIndicatorVisibility(boolean visibility){

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // GONE also frees the row's layout space, unlike INVISIBLE.
        mPagingHorizontalView.setVisibility(visibility?View.VISIBLE:View.GONE);
    }
    public void setOffscreenPageLimit(int pagesCount){

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // Replaces the limit of 0 set in initializeControls.
        mViewPager.setOffscreenPageLimit(pagesCount);
    }
    public IBaseFragment getItem(int position) {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // May construct and cache a child through the adapter; returns null if construction fails.
        return (IBaseFragment) mfragmentPagingAdapter.getItem(position);
    }
    public IBaseFragment getCurrentItem() {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        return getItem(mPosition);
    }
    public void setCurrentItem(int position, boolean smoothScroll) {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // A request for the page already shown is ignored; otherwise the pager's listener updates
        // the state.
        if(position != mPosition){
            mViewPager.setCurrentItem(position, smoothScroll);
        }

    }
    public int getItemCount() {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        return mItems == null?0:mItems.length();
    }
    public void onPrevious() {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        // ViewPager clamps the index to the valid range, so onPrevious on the first page and
        // onNext on the last page leave the page unchanged.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() -1, true);
    }
    public void onNext() {

        try {
            General.Log.v();
        } catch (Exception ignored) {}

        mViewPager.setCurrentItem(mViewPager.getCurrentItem() +1, true);
    }

    // main override
    protected void onAppPreferencesChanged(String attribute, String value) {

    }
    protected void configureNavigationMenu() {

    }
    protected void onNetworkAvailable() {

    }
    protected void onNetworkUnvailable() {

    }

    // Classes
    private class FragmentPagingAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by position so repeated getItem calls return the same instance until the pager
         * destroys that page.
         */
        private final SparseArray<Fragment> fragments;

        public FragmentPagingAdapter(FragmentManager fm) {
            super(fm);

            try {
                General.Log.v();
            }catch (Exception ignored){}

            fragments = new SparseArray<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);

            try {
                General.Log.v(String.valueOf(position));
            }catch (Exception ignored){}

            // Dropping the entry after the super call makes the next getItem for this position
            // build a new child with fresh arguments.
            fragments.remove(position);
        }

        @Override
        public Fragment getItem(int position) {

            try {
                General.Log.v(String.valueOf(position));
            }catch (Exception ignored){}

            Fragment fragment = null;

            try {

                fragment = fragments.get(position);

                if(fragment == null){
                    // With classes [A, B, C], position 1 uses B and position 4 falls back to A.
                    if (mFragmentViewerClass.size() > position){
                        fragment = (Fragment) mFragmentViewerClass.get(position).newInstance();
                    } else {
                        fragment = (Fragment) mFragmentViewerClass.get(0).newInstance();
                    }

                    // Each child gets its own copy of this fragment's arguments, plus its item as
                    // JSON text under "item".
                    Bundle bundle = (Bundle) getArguments().clone();
                    bundle.putString("item", mItems.getJSONObject(position).toString());

                    fragment.setArguments(bundle);

                    fragments.put(position, fragment);
                }

            } catch (Exception ignored) {
                // Any failure (a class that is not a Fragment, no public no-argument constructor,
                // a missing item, or null arguments) yields null, which callers check for.
                fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {

            // This count is only logged; the return recomputes the same value.
            int itemCount = (mItems == null)?0:mItems.length();

            try{
                General.Log.v(String.valueOf(itemCount));
            }catch (Exception ignored){}

            return mItems != null?mItems.length():0;
        }
    }
    /**
     * position is the page's offset from the centered page: 0 centered, -1 one page left, 1 one
     * page right.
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
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                // With a width of 1000, a height of 1600 and scale 0.85, horzMargin is 75 and
                // vertMargin 120, so a page on the left moves 15 pixels right.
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
}
