/*
 * Supplies MenuDrawerItem entries to a list, inflating one row layout per item. It styles each
 * row's icon and title with typefaces from LocalModel and with the sizes, text and color strings
 * taken from the item. The list is held by reference and replaced through setMenuDrawerItems,
 * which notifies the list to redraw.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class MenuListViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<MenuDrawerItem> mMenuDrawerItems;

    public MenuListViewAdapter(Context context) {
    	
    	try { General.Log.v(); } catch (Exception exception) { }
    	
        // Starting with an empty list lets getCount and getView work before any items are set.
        this.context = context;
        setMenuDrawerItems(new ArrayList<MenuDrawerItem>());
    }
    
    public ArrayList<MenuDrawerItem> getMenuDrawerItems() {
    	
    	try { General.Log.v(); } catch (Exception exception) { }
    	
		return mMenuDrawerItems;
	}

	public void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems) {
		
    	try { General.Log.v(); } catch (Exception exception) { }
    	
		// The given list is stored itself, not a copy, and passing null would make getCount throw.
		this.mMenuDrawerItems = menuDrawerItems;
		super.notifyDataSetChanged();
	}

	@Override
    public int getCount() {
    	
    	try { General.Log.v(); } catch (Exception exception) { }
    	
        return mMenuDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
    	
    	try { General.Log.v(); } catch (Exception exception) { }
    	
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= mMenuDrawerItems.size()){
			return null;
		}

        return mMenuDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
    	
    	try { General.Log.v(); } catch (Exception exception) { }
    	
        // The position doubles as the ID, so an ID changes whenever the list is reordered.
        return position;
    }

    @Override          
    public View getView(int position, View convertView, ViewGroup viewGroup) {
    	
    	try { General.Log.v(); } catch (Exception exception) { }
    	
        MenuDrawerItem menuDrawerItem = mMenuDrawerItems.get(position);
        
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // Inflation happens only when there is no recycled row to reuse.
            convertView = inflater.inflate(R.layout.menu_drawer_list_item, null);
        }
        
        TextView txtIcon = (TextView) convertView.findViewById(R.id.icon);
        txtIcon.setTypeface(LocalModel.getClipAppTypeface());
        txtIcon.setText(menuDrawerItem.getIcon());
        txtIcon.setTextSize(menuDrawerItem.getIconSize());
        // The icon is hidden when the item has no icon text.
        txtIcon.setVisibility(menuDrawerItem.getIcon() != null ? TextView.VISIBLE : TextView.GONE);
        
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        txtTitle.setTypeface(LocalModel.getTypeface());
        txtTitle.setText(menuDrawerItem.getTitle());

        // A color string that Color.parseColor rejects, including null, falls back to a color
        // resource; for the background this is the orange resource.
        try { convertView.setBackgroundColor(Color.parseColor(menuDrawerItem.getBackgroundColor())); } catch (Exception exception) { convertView.setBackgroundColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_orange))); }
        // If the icon color fails to parse, the catch paints the row background with the yellow
        // resource; the title color line below does the same.
        try { txtIcon.setTextColor(Color.parseColor(menuDrawerItem.getIconColor())); } catch (Exception exception) { convertView.setBackgroundColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_yellow))); }
        try { txtTitle.setTextColor(Color.parseColor(menuDrawerItem.getTextColor())); } catch (Exception exception) { convertView.setBackgroundColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_yellow))); }

        return convertView;
    }
}
