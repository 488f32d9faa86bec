package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * A JSON object marking the search row of the portal list; it holds no data.
 */
public class PortalSearchJSONObject extends JSONObject {
    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public PortalSearchJSONObject() {
        // Call the super class
        super();
    }
}
