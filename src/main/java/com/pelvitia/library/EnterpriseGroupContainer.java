/*
 * Collects enterprise groups from the server's JSON, either from a legacy bare array or from a
 * paginated page that holds results and a next link. loadAll then fetches the rest synchronously,
 * blocking on each request. It requests each next page with the given token, appends that page's
 * groups and takes over its next link. Afterwards it asks each group's farm container to load its
 * own pages.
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
 * MFREnterpriseGroupContainer
 */

public class EnterpriseGroupContainer {

    /**
     * Appended to the current base URL when fetched, so it holds what Utils.normalizeNextUrl
     * returns for that use. Null means there are no further pages.
     */
    private String nextUrl;

    private ArrayList<EnterpriseGroup> groups;

    // Legacy form: a bare array with no further pages.
    public EnterpriseGroupContainer(JSONArray json) throws JSONException {
        try {
            this.nextUrl = null;
            // Presized to the array length; an empty array gives an empty list, not null.
            this.groups = new ArrayList<EnterpriseGroup>(json.length());

            for (int i = 0; i < json.length(); i++) {
                this.groups.add(new EnterpriseGroup(json.getJSONObject(i), false));
            }
        } catch (JSONException e) {
            Log.e("MFRLibrary", "MFREnterpriseGroupContainer legacy constructor FAILURE: " + e.getMessage());
            throw e;
        }
    }

    // Paginated form: a null "next" ends the paging.
    public EnterpriseGroupContainer(JSONObject json) throws JSONException {
        try {
            this.nextUrl = (json.isNull("next") ? null : Utils.normalizeNextUrl(json.getString("next")));

            JSONArray resultsJson = json.getJSONArray("results");
            this.groups = new ArrayList<EnterpriseGroup>(resultsJson.length());

            for (int i = 0; i < resultsJson.length(); i++) {
                this.groups.add(new EnterpriseGroup(resultsJson.getJSONObject(i), true));
            }
        } catch (JSONException e) {
            Log.e("MFRLibrary", "MFREnterpriseGroupContainer paginated constructor FAILURE: " + e.getMessage());
            throw e;
        }
    }

    public ArrayList<EnterpriseGroup> getGroups() {
        return this.groups;
    }

    // Follows "next" links, then loads every group's farms; true only if every step succeeded.
    public boolean loadAll(Activity activity, String token) {
        boolean success = true;

        // Each pass replaces nextUrl with the fetched page's link. The loop ends when a page
        // reports no next link or when a request or parse fails.
        while (this.hasNext()) {
            RequestResult response = AuthenticatedRequestClient.Sync.synchronousGet(activity, token, LibraryConfig.getCurrentBaseUrl() + this.nextUrl, true);

            if (response.getStatus() == RequestResult.ResultStatus.SUCCESS) {
                try {
                    String responseString = new String(response.getBody(), Charset.forName("UTF-8"));
                    JSONObject responseJson = new JSONObject(responseString);

                    // Later pages wrap the paginated object under an "enterprise_groups" key.
                    EnterpriseGroupContainer nextSet = new EnterpriseGroupContainer(responseJson.getJSONObject("enterprise_groups"));

                    this.nextUrl = nextSet.nextUrl;
                    this.groups.addAll(nextSet.groups);
                } catch (JSONException e) {
                    success = false;
                    Log.e("MFRLibrary", "MFREnterpriseGroupContainer.loadAll() FAILURE: " + e.getMessage());
                    break;
                }
            } else {
                success = false;
                Log.e("MFRLibrary", "MFREnterpriseGroupContainer.loadAll() FAILURE: " + response.getStatus().name());
                break;
            }
        }

        // Farms still load after a page failure, so groups gathered so far get their farms, while
        // success stays false.
        for (EnterpriseGroup group : this.groups) {
            FarmContainer farms = group.getFarms();

            if (farms != null) {
                // loadAll is called before the values are combined, so an earlier failure cannot
                // short-circuit and skip this group's loading.
                boolean subSuccess = farms.loadAll(activity, token);
                success = (success && subSuccess);
            }
        }

        return success;
    }

    public boolean hasNext() {
        return (this.nextUrl != null);
    }

}
