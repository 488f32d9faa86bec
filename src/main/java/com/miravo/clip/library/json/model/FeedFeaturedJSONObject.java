package com.miravo.clip.library.json.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object representing the featured item
 */
public class FeedFeaturedJSONObject extends JSONObject {
    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public FeedFeaturedJSONObject() {
        // Call the super class
        super();
    }

    /**
     * Constructor.
     * @param json String representing the feed object
     * @throws JSONException If the string is not a valid JSON object
     */
    public FeedFeaturedJSONObject(String json) throws JSONException {
        // Call the super class
        super(json);
    }
}
