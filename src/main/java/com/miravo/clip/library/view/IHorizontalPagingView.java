/*
 * Lets a page fragment receive the fragment that hosts its pager.
 */
package com.miravo.clip.library.view;

import android.support.v4.app.Fragment;

public interface IHorizontalPagingView {
    void set(Fragment fragment);
}
