/*
 * Declares three calls: the drawer's item list is replaced as a whole, items are read back by
 * position, and the footer logo can be hidden.
 */
package com.miravo.clip.library.Ifragment;

import com.miravo.clip.library.view.MenuDrawerItem;

import java.util.ArrayList;

/**
 * The navigation drawer's content fragment as BaseActivity fills and reads it.
 */
public interface IMenuDrawerFragment {
    public void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems);
    public MenuDrawerItem getMenuDrawerItem(int position);
    public void customizeMenuDrawerFooter(boolean hideLogo);
}
