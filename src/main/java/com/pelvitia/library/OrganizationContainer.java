/*
 * Holds organizations from an API response and can fetch the rest of a paginated list. The object
 * constructor reads "results" and a "next" link normalized by Utils.normalizeNextUrl, and hasNext
 * reports whether that link is set. loadAll follows the links with authenticated GETs against the
 * current base URL, appending each page. It then has each organization's enterprise groups load
 * their own pages.
 */
package com.pelvitia.library;

import android.app.Activity;
import android.util.Log;
import com.pelvitia.library.Requests.AuthenticatedRequestClient;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MFROrganizationContainer
 */

public class OrganizationContainer {

    private String nextUrl;

    private ArrayList<Organization> organizations;

    public OrganizationContainer(JSONArray json) throws JSONException {

        try {

            // A legacy list has no further pages, so loadAll only loads the nested groups.
            this.nextUrl = null;
            this.organizations = new ArrayList<Organization>(json.length());

            for (int i = 0; i < json.length(); i++) {

                this.organizations.add(new Organization(json.getJSONObject(i), false));

            }

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFROrganizationContainer legacy constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    public OrganizationContainer(JSONObject json) throws JSONException {

        try {

            // A null or absent "next" marks the last page.
            this.nextUrl = (json.isNull("next") ? null : Utils.normalizeNextUrl(json.getString("next")));

            JSONArray orgsJson = json.getJSONArray("results");
            this.organizations = new ArrayList<Organization>(orgsJson.length());

            for (int i = 0; i < orgsJson.length(); i++) {

                this.organizations.add(new Organization(orgsJson.getJSONObject(i), true));

            }

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFROrganizationContainer paginated constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    public ArrayList<Organization> getOrganizations() {

        return this.organizations;

    }

    public boolean loadAll(Activity activity, String token) {

        boolean success = true;

        while (this.hasNext()) {

            // Fetch the next set
            RequestResult response = AuthenticatedRequestClient.Sync.synchronousGet(activity, token, LibraryConfig.getCurrentBaseUrl() + this.nextUrl, true);

            // Any status other than SUCCESS stops paging.
            if (response.getStatus() == RequestResult.ResultStatus.SUCCESS) {

                try {

                    // Parse the fetched set
                    String responseString = new String(response.getBody(), Charset.forName("UTF-8"));
                    JSONObject responseJson = new JSONObject(responseString);

                    // Each page is parsed from the top-level object, not from a nested key as in
                    // FarmContainer.
                    OrganizationContainer nextSet = new OrganizationContainer(responseJson);

                    // This advances the loop: with 3 organizations plus a link, then a page of 2
                    // without one, the list ends with 5 and nextUrl is null.
                    this.nextUrl = nextSet.nextUrl;
                    this.organizations.addAll(nextSet.organizations);

                } catch (JSONException e) {

                    // Pages already appended stay, and nextUrl still points at the failed page.
                    success = false;

                    Log.e("MFRLibrary", "MFROrganizationContainer.loadAll() FAILURE: " + e.getMessage());
                    break;

                }

            } else {

                success = false;

                Log.e("MFRLibrary", "MFROrganizationContainer.loadAll() FAILURE: " + response.getStatus().name());
                break;

            }

        }

        // Nested loads still run after a paging failure, over whatever was gathered.
        for (Organization organization : this.organizations) {

            EnterpriseGroupContainer egs = organization.getEnterpriseGroups();

            if (egs != null) {

                boolean subSuccess = egs.loadAll(activity, token);
                // subSuccess is computed first, so every group loads even after an earlier
                // failure.
                success = (success && subSuccess);

            }

        }

        // Return the result
        return success;

    }

    public boolean hasNext() {

        return (this.nextUrl != null);

    }

}
