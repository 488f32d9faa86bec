/*
 * Declares only methods and holds no state; each screen's behaviour lives in its implementation.
 * setAudioProgress comes in two overloads, and the second adds left and right text around the
 * duration and progress.
 */
package com.miravo.clip.library.Ifragment;

/**
 * What the activity asks of every screen fragment in its main container (BaseFragment implements
 * it): enable/disable as screens change, drawer and audio player bar notices, PIN audio progress
 * and the back key (true lets the activity pop the screen).
 */
public interface IBaseFragment {
    public void onEnable();
    public void onDisable();
    public void onMenuDrawerOpened();
    public void onMenuDrawerClosed();
    public void audioPlayerBarVisibilityChanged();
    public boolean canShowAudioPlayerBar();
    public void hideAudioPlayerBar();
    public void restoreAudioPlayerBar();
    public void setAudioProgress(String uniqueCode, int duration, int progress);
    public void setAudioProgress(String uniqueCode, String leftText, int duration, int progress, String rightText);
    public boolean onBackPressed(boolean forced);
}
