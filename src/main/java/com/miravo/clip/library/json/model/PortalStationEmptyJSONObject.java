package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * A JSON object marking an empty row of the portal list; it holds no data.
 */
public class PortalStationEmptyJSONObject extends JSONObject {
    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public PortalStationEmptyJSONObject() {
        // Call the super class
        super();
    }
}
