/*
 * Inflates the tile layout given at construction, or reuses a recycled tile, and fills the icon
 * glyph, size, title and colours from the MenuDrawerItem at each position. Each colour is parsed
 * inside its own try, so one bad value falls back on its own without affecting the others.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * Adapter for the tiles of the full-screen menu drawer grid; each tile shows the item's icon glyph
 * above its title, in the item's colours, like the rows of MenuListViewAdapter. The drawer pads
 * the grid with blank items (no icon, empty title), which draw as empty tiles.
 */
public class MenuGridViewAdapter extends ArrayAdapter<MenuDrawerItem> {
    private Context mContext;
    /**
     * Layout inflated for each new tile; it must contain the icon and title views.
     */
    private int mResource;

    public MenuGridViewAdapter(Context context, int resource) {
        super(context, resource);

        try { General.Log.v(); } catch (Exception exception) { }

        mContext = context;
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        try { General.Log.v(); } catch (Exception exception) { }

        MenuDrawerItem menuDrawerItem = getItem(position);

        if (convertView == null) {
            // A recycled tile is refilled in full below, colours included, so no earlier item
            // shows through.
            convertView = LayoutInflater.from(mContext).inflate(mResource, viewGroup, false);
        }

        TextView txtIcon = (TextView) convertView.findViewById(R.id.icon);
        txtIcon.setTypeface(LocalModel.getClipAppTypeface());
        txtIcon.setText(menuDrawerItem.getIcon());
        // The one-argument setTextSize takes scaled pixels.
        txtIcon.setTextSize(menuDrawerItem.getIconSize());
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up across tiles, blank
        // ones included.
        txtIcon.setVisibility(menuDrawerItem.getIcon() != null ? TextView.VISIBLE : TextView.INVISIBLE);

        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        txtTitle.setTypeface(LocalModel.getTypeface());
        txtTitle.setText(menuDrawerItem.getTitle());

        // Items without colours (the blank padding tiles among them) take the drawer's white
        // tile with dark text.
        try { convertView.setBackgroundColor(Color.parseColor(menuDrawerItem.getBackgroundColor())); } catch (Exception exception) { convertView.setBackgroundColor(Color.parseColor(mContext.getResources().getString(R.color.color_white))); }
        // As with the background, a null or malformed colour makes parseColor throw, and the icon
        // then falls back to dark gray; the title on the next line does the same.
        try { txtIcon.setTextColor(Color.parseColor(menuDrawerItem.getIconColor())); } catch (Exception exception) { txtIcon.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_dark_gray))); }
        try { txtTitle.setTextColor(Color.parseColor(menuDrawerItem.getTextColor())); } catch (Exception exception) { txtTitle.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_dark_gray))); }

        return convertView;
    }
}
