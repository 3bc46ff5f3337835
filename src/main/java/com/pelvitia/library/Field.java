/*
 * Builds a field from one JSON object, reading identifier, name, an optional farm identifier, a
 * centroid and a required boolean flag. Every key but "farm_uuid" is required, so a missing key or
 * a centroid with fewer than two entries throws JSONException. The exception is logged and
 * rethrown so the FieldContainer constructor building the list fails too.
 */
package com.pelvitia.library;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MFRField
 */

public class Field {

    private String uuid;

    private String name;

    private String farmUuid;

    private double centroidX;

    private double centroidY;

    private boolean storyPopulated;

    public Field(JSONObject json) throws JSONException {

        try {

            this.uuid = json.getString("uuid");
            this.name = json.getString("name");
            this.farmUuid = (json.has("farm_uuid") ? json.getString("farm_uuid") : null);
            // Index 0 becomes X and index 1 becomes Y, so [12.5, 48.1] gives X 12.5 and Y 48.1.
            this.centroidX = json.getJSONArray("centroid").getDouble(0);
            this.centroidY = json.getJSONArray("centroid").getDouble(1);
            this.storyPopulated = json.getBoolean("field_story_populated");

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFRField constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    public String getUuid() {

        return this.uuid;

    }

    public String getName() {

        return this.name;

    }

    public double getCentroidX() {

        return this.centroidX;

    }

    public double getCentroidY() {

        return this.centroidY;

    }

}
