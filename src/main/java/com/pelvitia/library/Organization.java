/*
 * Builds an organization from a JSON object holding identifier, name and enterprise groups. In
 * paginated form "enterprise_groups" is an object for EnterpriseGroupContainer's object
 * constructor, and a null or absent value leaves the groups null. In legacy form the key must hold
 * an array. Parse errors are logged and rethrown.
 */
package com.pelvitia.library;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Organization
 */

public class Organization {

    private String uuid;

    private String name;

    private EnterpriseGroupContainer enterpriseGroups;

    public Organization(JSONObject json, boolean paginated) throws JSONException {

        try {

            this.uuid = json.getString("uuid");
            this.name = json.getString("name");

            if (paginated) {

                if (!json.isNull("enterprise_groups")) {

                    JSONObject egJSON = json.getJSONObject("enterprise_groups");
                    this.enterpriseGroups = new EnterpriseGroupContainer(egJSON);

                }

            } else {

                JSONArray egJSON = json.getJSONArray("enterprise_groups");
                this.enterpriseGroups = new EnterpriseGroupContainer(egJSON);

            }

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFROrganization constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    /**
     * Null when a paginated response had no groups; OrganizationContainer.loadAll skips those.
     */
    public EnterpriseGroupContainer getEnterpriseGroups() {

        return this.enterpriseGroups;

    }

}
