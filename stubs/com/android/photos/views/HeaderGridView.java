package com.android.photos.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Stand-in for the Android Open Source Project's HeaderGridView (from the Gallery app), which no
 * registry here serves: a GridView with header views above its items. As in the original, each
 * header fills a whole row, so it takes as many positions as the grid has columns (the header in
 * the first, empty cells in the rest) and the adapter's items follow them.
 */
public class HeaderGridView extends GridView {

    private final ArrayList<Header> mHeaders = new ArrayList<Header>();

    private HeaderAdapter mHeaderAdapter;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In this stub a header may be added after setAdapter, and the grid is refreshed. AOSP's
     * HeaderGridView throws IllegalStateException when the adapter already set is not its header
     * wrapper.
     */
    public void addHeaderView(View view, Object data, boolean isSelectable) {
        mHeaders.add(new Header(view, data, isSelectable));
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    public void removeHeaderView(View view) {
        for (int index = 0; index < mHeaders.size(); index++) {
            Header header = mHeaders.get(index);
            if (header.mView == view) {
                // The view leaves its row, so that it can be added again later.
                header.mRow.removeView(view);
                mHeaders.remove(index);
                if (mHeaderAdapter != null) {
                    mHeaderAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // This stub wraps every non-null adapter, with or without headers, so getAdapter never
        // returns the app's own adapter. AOSP's HeaderGridView wraps it only when headers were
        // added before setAdapter.
        mHeaderAdapter = adapter != null ? new HeaderAdapter(adapter) : null;
        super.setAdapter(mHeaderAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The number of columns is known only once the grid is measured.
        if (mHeaderAdapter != null) {
            mHeaderAdapter.setNumColumns(getNumColumns());
        }
    }

    private final class Header {

        final View mView;

        final Object mData;

        final boolean mIsSelectable;

        final FrameLayout mRow;

        Header(View view, Object data, boolean isSelectable) {
            mView = view;
            mData = data;
            mIsSelectable = isSelectable;
            mRow = new HeaderRow(getContext());
            mRow.addView(view);
        }
    }

    /** Holds a header and is as wide as the grid's content, though it sits in the first column. */
    private final class HeaderRow extends FrameLayout {

        HeaderRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = Math.max(0, HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight());
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell beside a header, as tall as the header, so that the row below starts under
     * the header.
     */
    private static final class HeaderCell extends View {

        private final View mRow;

        HeaderCell(Context context, View row) {
            super(context);
            mRow = row;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRow.getMeasuredHeight());
        }
    }

    /** The grid's adapter: the header rows, then the items of the app's adapter. */
    private final class HeaderAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;

        private int mNumColumns = 1;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        void setNumColumns(int numColumns) {
            if (numColumns > 0 && numColumns != mNumColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int getHeaderPositions() {
            return mHeaders.size() * mNumColumns;
        }

        @Override
        public int getCount() {
            return getHeaderPositions() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < getHeaderPositions()) {
                return position % mNumColumns == 0 ? mHeaders.get(position / mNumColumns).mData : null;
            }
            return mAdapter.getItem(position - getHeaderPositions());
        }

        @Override
        public long getItemId(int position) {
            if (position < getHeaderPositions()) {
                return -1;
            }
            return mAdapter.getItemId(position - getHeaderPositions());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaders.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < getHeaderPositions()) {
                return position % mNumColumns == 0 && mHeaders.get(position / mNumColumns).mIsSelectable;
            }
            return mAdapter.isEnabled(position - getHeaderPositions());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows and their empty cells are never recycled as item views.
            if (position < getHeaderPositions()) {
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return mAdapter.getItemViewType(position - getHeaderPositions());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < getHeaderPositions()) {
                FrameLayout row = mHeaders.get(position / mNumColumns).mRow;
                return position % mNumColumns == 0 ? row : new HeaderCell(parent.getContext(), row);
            }
            return mAdapter.getView(position - getHeaderPositions(), convertView, parent);
        }
    }
}
