/*
 * Holds the display and action settings of one menu drawer entry, plus string constants for entry
 * types and resource keys. The constructor fills the icon, icon size, title and action id, and the
 * other fields are set through setters. The three color setters pass values through formatColor,
 * so a color that has been set is never null and always starts with '#'.
 */
package com.miravo.clip.library.view;

public class MenuDrawerItem {
    /**
     * Entry type values for the type field.
     */
    public static final String APPLICATION_TYPE_PAGE = "application_page";
    public static final String APPLICATION_TYPE_INTERNAL_SITE = "internal_site";
    public static final String APPLICATION_TYPE_EXTERNAL_SITE = "external_site";
    public static final String APPLICATION_TYPE_IN_APP_SITE = "in_app_site";
    public static final String APPLICATION_TYPE_OS_APP_SITE = "os_app_site";

    public static final String APPLICATION_TYPE_RSS_FEED = "rss_feed";

    public static final String APPLICATION_TYPE_PHONE = "phone";
    public static final String APPLICATION_TYPE_SMS = "sms";
    public static final String APPLICATION_TYPE_EMAIL = "email";

    /**
     * Resource keys carry an application:, page: or feed: prefix. This key has the same value as
     * RESOURCE_APPLICATION_CONTACT_EMAIL, so the two cannot be told apart by value.
     */
    public static final String RESOURCE_APPLICATION_SUPPORT_EMAIL = "application:contact_email";
    public static final String RESOURCE_APPLICATION_FACEBOOK_URL = "application:facebook_url";
    public static final String RESOURCE_APPLICATION_TWITTER_URL = "application:twitter_url";
    public static final String RESOURCE_APPLICATION_INSTAGRAM_URL = "application:instagram_url";
    public static final String RESOURCE_APPLICATION_YOUTUBE_URL = "application:youtube_url";
    public static final String RESOURCE_APPLICATION_CONTACT_EMAIL = "application:contact_email";

    public static final String RESOURCE_PAGE_PORTAL = "page:portal";
    public static final String RESOURCE_PAGE_ARTIST_FEED = "page:artist_feed";
    public static final String RESOURCE_PAGE_CLIP_LIST = "page:clip_list";
    public static final String RESOURCE_PAGE_PODCASTS = "page:podcasts";
    public static final String RESOURCE_PAGE_ALARM_CLOCK = "page:alarm_clock";
    public static final String RESOURCE_PAGE_ON_AIR_SCHEDULE = "page:on_air_schedule";
    public static final String RESOURCE_PAGE_NIELSEN_MEASUREMENT = "page:nielsen_measurement";
    public static final String RESOURCE_PAGE_QUANTCAST = "page:quantcast";
    public static final String RESOURCE_PAGE_FAVORITE_ON = "page:favorite_on";
    public static final String RESOURCE_PAGE_FAVORITE_OFF = "page:favorite_off";
    public static final String RESOURCE_PAGE_DEBUG = "page:debug";
    public static final String RESOURCE_PAGE_PRIVACY_POLICY = "page:privacy_policy";
    public static final String RESOURCE_PAGE_LOCATION = "page:location";
    public static final String RESOURCE_PAGE_TALK_BACK = "page:talkback";
    public static final String RESOURCE_PAGE_ACCOUNT_SETTINGS = "page:account_settings";

    /**
     * Feed keys share suffixes with the application: keys, so only the prefix tells them apart.
     */
    public static final String RESOURCE_FEED_FACEBOOK_URL = "feed:facebook_url";
    public static final String RESOURCE_FEED_TWITTER_URL = "feed:twitter_url";
    public static final String RESOURCE_FEED_INSTAGRAM_URL = "feed:instagram_url";
    public static final String RESOURCE_FEED_YOUTUBE_URL = "feed:youtube_url";
    public static final String RESOURCE_FEED_WEBSITE_URL = "feed:website_url";
    public static final String RESOURCE_FEED_CONTACT_PHONE = "feed:contact_phone";
    public static final String RESOURCE_FEED_CONTACT_SMS = "feed:contact_sms";
    public static final String RESOURCE_FEED_CONTACT_EMAIL = "feed:contact_email";
    public static final String RESOURCE_FEED_SUPPORT_EMAIL = "feed:support_email";

    /**
     * Stored as given; this class does not interpret the icon.
     */
    private String mIcon;
    private float mIconSize;
    private String mTitle;

    private String mType;
    private String mResourcePath;
    private String mResourceValue;

    /**
     * Normalized by formatColor. Each is null only until its setter is first called.
     */
    private String mBackgroundColor;
    private String mIconColor;
    private String mTextColor;

    private String mLocalyticsEvent;

    /**
     * These default to 0 until set; the constructor sets only the action id.
     */
    private int mSection;
    private int mPosition;
    private int mActionId;

    /**
     * Type, resource path and value, colors and event stay null until their setters run. The
     * colors are not defaulted to black here.
     */
    public MenuDrawerItem(String icon, float iconSize, String title, int actionId){
        setIcon(icon);
        setIconSize(iconSize);
        setTitle(title);
        setActionId(actionId);
    }

    public String getIcon(){
        return mIcon;
    }

    public void setIcon(String icon){
        mIcon = icon;
    }

    public float getIconSize(){
        return mIconSize;
    }

    public void setIconSize(float size){
        mIconSize = size;
    }

    public String getTitle(){
        return mTitle;
    }

    public void setTitle(String value){
        mTitle = value;
    }

    public String getType(){
        return mType;
    }

    public void setType(String type){
        mType = type;
    }

    public String getResourcePath(){
        return mResourcePath;
    }

    public void setResourcePath(String resourcePath){
        mResourcePath = resourcePath;
    }

    public String getResourceValue(){
        return mResourceValue;
    }

    public void setResourceValue(String value){
        mResourceValue = value;
    }

    public String getBackgroundColor(){
        return mBackgroundColor;
    }

    public void setBackgroundColor(String color){
        mBackgroundColor = formatColor(color);
    }

    public String getIconColor(){
        return mIconColor;
    }

    public void setIconColor(String mIconColor){
        this.mIconColor = formatColor(mIconColor);
    }

    public String getTextColor(){
        return mTextColor;
    }

    public void setTextColor(String color){
        mTextColor = formatColor(color);
    }

    public String getLocalyticsEvent(){
        return mLocalyticsEvent;
    }

    public void setLocalyticsEvent(String event){
        mLocalyticsEvent = event;
    }

    public int getSection(){
        return mSection;
    }

    public void setSection(int section){
        mSection = section;
    }

    public int getPosition(){
        return mPosition;
    }

    public void setPosition(int position){
        mPosition = position;
    }

    public int getActionId(){
        return mActionId;
    }

    public void setActionId(int actionId){
        mActionId = actionId;
    }

    // Defaults to black and makes sure the color starts with '#'
    private String formatColor(String color){
        String formattedColor = color;

        if(formattedColor == null){
            formattedColor = "#000000";
        }
        else if(!formattedColor.startsWith("#")){
            // For example, "FF8800" becomes "#FF8800". The text is not checked to be valid hex.
            formattedColor = String.format("#%s", formattedColor);
        }

        return formattedColor;
    }
}
