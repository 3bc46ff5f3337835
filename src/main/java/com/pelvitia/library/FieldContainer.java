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
 * MFRFieldContainer
 */

public class FieldContainer {

    private String nextUrl;

    private ArrayList<Field> fields;

    /**
     * Legacy form: a bare array of fields with no further pages.
     */
    public FieldContainer(JSONArray json) throws JSONException {

        try {

            // Assume that next == null because this is the legacy constructor
            this.nextUrl = null;

            // Loop through the list and construct a list of MFRField objects
            this.fields = new ArrayList<Field>(json.length());

            for (int i = 0; i < json.length(); i++) {

                this.fields.add(new Field(json.getJSONObject(i)));

            }

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFRFarmContainer legacy constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    /**
     * Paginated form: a null "next" marks the last page, and "results" must be an array.
     */
    public FieldContainer(JSONObject json) throws JSONException {

        try {

            // Read the "next" URL, if there is another set of fields to get
            this.nextUrl = (json.isNull("next") ? null : Utils.normalizeNextUrl(json.getString("next")));

            // Here, we are assuming that the "results" portion of the response is an
            // array. This is the new expected format
            JSONArray resultsJSON = json.getJSONArray("results");

            this.fields = new ArrayList<Field>(resultsJSON.length());

            // Loop through the list of fields
            for (int i = 0; i < resultsJSON.length(); i++) {

                this.fields.add(new Field(resultsJSON.getJSONObject(i)));

            }

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFRFarmContainer paginated constructor FAILURE: " + e.getMessage());
            throw e;

        }

    }

    public ArrayList<Field> getFields() {

        return this.fields;

    }

    /**
     * Follows "next" links, appending each page to this list. It returns false at the first failed
     * request or parse error. Fields from pages that already loaded are kept, and nextUrl still
     * points at the page that failed, so calling again retries from there.
     */
    public boolean loadAll(Activity activity, String token) {

        while (this.hasNext()) {

            // Fetch the next set
            RequestResult response = AuthenticatedRequestClient.Sync.synchronousGet(activity, token, LibraryConfig.getCurrentBaseUrl() + this.nextUrl, true);

            if (response.getStatus() == RequestResult.ResultStatus.SUCCESS) {

                try {

                    // Parse the fetched set
                    String responseString = new String(response.getBody(), Charset.forName("UTF-8"));
                    JSONObject responseJson = new JSONObject(responseString);

                    // Later pages wrap the paginated object under a "fields" key.
                    FieldContainer nextSet = new FieldContainer(responseJson.getJSONObject("fields"));

                    // Add the newly fetched fields to our current set
                    this.nextUrl = nextSet.nextUrl;
                    this.fields.addAll(nextSet.fields);

                } catch (JSONException e) {

                    Log.e("MFRLibrary", "MFRFieldContainer.loadAll() FAILURE: " + e.getMessage());
                    return false;

                }

            } else {

                Log.e("MFRLibrary", "MFRFieldContainer.loadAll() FAILURE: " + response.getStatus().name());
                return false;

            }

        }

        // Return true by default
        return true;

    }

    public boolean hasNext() {

        return (this.nextUrl != null);

    }

}
