/*
 * Declares the setup and access calls of a pager. Items and viewer class names decide the pages,
 * and the other setters tune page transitions, indicator colours and visibility, and how many
 * pages stay alive off screen. getItem returns a page as an IBaseFragment.
 */
package com.miravo.clip.library.Ifragment;

import android.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pager of fragment pages (PagingFragment, HorizontalPagingView): each item of setItems becomes a
 * page shown by the viewer class set for its position.
 */
public interface IPagingFragment {
    public void setItems(JSONArray items);
    public void setViewer(String className);
    public void setViewer(String[] classNames);
    public void addViewerItem(String className, JSONObject item);
    public void setPageTransformer(ViewPager.PageTransformer pageTransformer);
    public void setPageIndicatorColors(int backgroundColor, int indicatorColor);
    public void setOffscreenPageLimit(int limit);
    public void setPageIndicatorVisibility(boolean visible);
    public IBaseFragment getItem(int position);
}
