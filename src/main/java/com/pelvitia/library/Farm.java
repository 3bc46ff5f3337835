/*
 * Builds a farm from one JSON object in an API response, reading its identifier, name, optional
 * enterprise identifier and its fields. The caller's flag picks the shape of "fields": a paginated
 * object handed to FieldContainer's object constructor, which may still have pages for loadAll to
 * fetch, or a plain array handed to the legacy array constructor.
 */
package com.pelvitia.library;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MFRFarm
 */

public class Farm {

    private String uuid;

    private String name;

    private String enterpriseUuid;

    private FieldContainer fields;

    public Farm(JSONObject json, boolean paginated) throws JSONException {

        try {

            this.uuid = json.getString("uuid");
            this.name = json.getString("name");
            // A missing key leaves the enterprise identifier null instead of throwing as getString
            // would.
            this.enterpriseUuid = (json.has("enterprise_uuid") ? json.getString("enterprise_uuid") : null);

            if (paginated) {

                // A null or absent "fields" leaves fields null, which FarmContainer.loadAll checks
                // before loading.
                if (!json.isNull("fields")) {

                    JSONObject fieldsJson = json.getJSONObject("fields");
                    this.fields = new FieldContainer(fieldsJson);

                }

            } else {

                // The legacy form requires the array; a missing key throws.
                JSONArray fieldsJson = json.getJSONArray("fields");
                this.fields = new FieldContainer(fieldsJson);

            }

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFRFarm constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    public String getUuid() {

        return this.uuid;

    }

    public String getName() {

        return this.name;

    }

    public FieldContainer getFields() {

        return this.fields;

    }

}
