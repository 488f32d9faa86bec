package com.miravo.clip.library.json.model;

import org.json.JSONObject;

/**
 * A JSON object marking an empty favourite slot of the portal list, drawn as an add cell; it holds no data.
 */
public class PortalStationAddJSONObject extends JSONObject {
    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public PortalStationAddJSONObject() {
        // Call the super class
        super();
    }
}
