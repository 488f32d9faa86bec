package com.miravo.clip.library.json.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object representing one clip of a station's feed stream; the feed adapters pick its cell by this type.
 */
public class FeedStreamJSONObject extends JSONObject {
    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public FeedStreamJSONObject() {
        // Call the super class
        super();
    }

    /**
     * Constructor.
     * @param json String representing the object
     * @throws JSONException If the string is not a valid JSON object
     */
    public FeedStreamJSONObject(String json) throws JSONException {
        // Call the super class
        super(json);
    }
}
