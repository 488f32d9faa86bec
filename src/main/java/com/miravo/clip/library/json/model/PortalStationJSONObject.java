package com.miravo.clip.library.json.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object representing a favourite station row of the portal list.
 */
public class PortalStationJSONObject extends JSONObject {
    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * @param json String representing the object
     * @throws JSONException If the string is not a valid JSON object
     */
    public PortalStationJSONObject(String json) throws JSONException {
        // Call the super class
        super(json);
    }
}
