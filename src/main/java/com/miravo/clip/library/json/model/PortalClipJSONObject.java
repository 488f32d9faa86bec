package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * A JSON object marking the clip row of the portal list; it holds no data.
 */
public class PortalClipJSONObject extends JSONObject {
    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public PortalClipJSONObject() {
        // Call the super class
        super();
    }
}
