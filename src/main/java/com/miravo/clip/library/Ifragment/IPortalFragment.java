/*
 * Declares a paired on and off switch for swipe-to-dismiss and holds no state.
 */
package com.miravo.clip.library.Ifragment;

/**
 * The portal (My Stations) screen: swiping a favourite away can be switched on and off.
 */
public interface IPortalFragment {
    public void enableSwipeToDismiss();
    public void disableSwipeToDismiss();
}
