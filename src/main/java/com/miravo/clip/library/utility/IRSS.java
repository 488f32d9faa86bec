package com.miravo.clip.library.utility;

import android.content.Context;

/**
 * RSS Interface
 */
public interface IRSS {
    /**
     * Fetch RSS (Latest 200 RSS Feed Items)
     * @param context Context of the calling application
     * @param rssClassName The RSS adapter class name
     * @param rssURL The RSS URL to use
     */
    public void fetchRSS(Context context, String rssClassName, String rssURL);

    /**
     * Fetch RSS
     * @param context Context of the calling application
     * @param rssClassName The RSS adapter class name
     * @param rssURL The RSS URL to use
     * @param rssMaxItems The RSS max items in collection
     */
    public void fetchRSS(Context context, String rssClassName, String rssURL, String rssMaxItems);
}
