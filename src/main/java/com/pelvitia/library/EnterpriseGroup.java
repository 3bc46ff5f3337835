/*
 * Holds one enterprise group parsed from JSON: its uuid, its name and its farms. The farms are
 * wrapped in a FarmContainer built from either a paginated object or a legacy array. Parse
 * failures are logged and rethrown to the caller.
 */
package com.pelvitia.library;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MFREnterpriseGroup
 */

public class EnterpriseGroup {

    private String uuid;

    private String name;

    /**
     * Stays null when a paginated group has a null farms value, so readers such as
     * EnterpriseGroupContainer.loadAll check for null before using it.
     */
    private FarmContainer farms;

    // Paginated: "farms" is an object with "next" and "results", or null. Legacy: an array.
    public EnterpriseGroup(JSONObject json, boolean paginated) throws JSONException {
        try {
            this.uuid = json.getString("uuid");
            this.name = json.getString("name");

            if (paginated) {
                if (!json.isNull("farms")) {
                    this.farms = new FarmContainer(json.getJSONObject("farms"));
                }
            } else {
                JSONArray farmsJson = json.getJSONArray("farms");
                this.farms = new FarmContainer(farmsJson);
            }
        } catch (JSONException e) {
            Log.e("MFRLibrary", "MFREnterpriseGroup constructor FAILURE: " + e.getMessage());
            throw e;
        }
    }

    public FarmContainer getFarms() {
        return this.farms;
    }

}
