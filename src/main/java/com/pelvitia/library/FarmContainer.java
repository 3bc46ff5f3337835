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
 * MFRFarmContainer
 */

public class FarmContainer {

    private String nextUrl;

    private ArrayList<Farm> farms;

    /**
     * Legacy form: a bare array of farms with no further pages, so hasNext() is false from the
     * start.
     */
    public FarmContainer(JSONArray json) throws JSONException {

        try {

            // Assume that next == null because this is the legacy constructor
            this.nextUrl = null;

            // Loop through the list and construct a list of MFRFarm objects
            this.farms = new ArrayList<Farm>(json.length());

            for (int i = 0; i < json.length(); i++) {

                this.farms.add(new Farm(json.getJSONObject(i), false));

            }

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFRFarmContainer legacy constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    /**
     * Paginated form: "next" may be null, meaning this is the last page. Each farm is parsed in
     * paginated mode, so its fields may be null.
     */
    public FarmContainer(JSONObject json) throws JSONException {

        try {

            // Read the "next" URL, if there is another set of farms to get
            this.nextUrl = (json.isNull("next") ? null : Utils.normalizeNextUrl(json.getString("next")));

            // Here, we are assuming that the "results" portion of the response is an
            // array. This is the new expected format
            JSONArray resultsJSON = json.getJSONArray("results");

            this.farms = new ArrayList<Farm>(resultsJSON.length());

            // Loop through the list of farms
            for (int i = 0; i < resultsJSON.length(); i++) {

                this.farms.add(new Farm(resultsJSON.getJSONObject(i), true));

            }

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFRFarmContainer paginated constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    public ArrayList<Farm> getFarms() {

        return this.farms;

    }

    /**
     * First follows "next" links until they run out, appending each page to this list. Then it
     * loads every farm's remaining field pages. A failed page stops the page loop, but the farms
     * already held still get their fields loaded. Returns false if any step failed.
     */
    public boolean loadAll(Activity activity, String token) {

        boolean success = true;

        // nextUrl is relative once normalized, so it is joined to the current base URL.
        while (this.hasNext()) {

            // Fetch the next set
            RequestResult response = AuthenticatedRequestClient.Sync.synchronousGet(activity, token, LibraryConfig.getCurrentBaseUrl() + this.nextUrl, true);

            if (response.getStatus() == RequestResult.ResultStatus.SUCCESS) {

                try {

                    // Parse the fetched set
                    String responseString = new String(response.getBody(), Charset.forName("UTF-8"));
                    JSONObject responseJson = new JSONObject(responseString);

                    // Later pages wrap the paginated object under a "farms" key, unlike the object
                    // this container was built from.
                    FarmContainer nextSet = new FarmContainer(responseJson.getJSONObject("farms"));

                    // Add the newly fetched farms to our current set
                    this.nextUrl = nextSet.nextUrl;
                    this.farms.addAll(nextSet.farms);

                } catch (JSONException e) {

                    success = false;

                    Log.e("MFRLibrary", "MFRFarmContainer.loadAll() FAILURE: " + e.getMessage());
                    break;

                }

            } else {

                success = false;

                Log.e("MFRLibrary", "MFRFarmContainer.loadAll() FAILURE: " + response.getStatus().name());
                break;

            }

        }

        // Loop through all of the farms, and load each farm's field container
        for (Farm farm : this.farms) {

            FieldContainer fields = farm.getFields();

            if (fields != null) {

                boolean subSuccess = fields.loadAll(activity, token);
                // Keeps going after a failure, so later farms still load even though the overall
                // result stays false.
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
