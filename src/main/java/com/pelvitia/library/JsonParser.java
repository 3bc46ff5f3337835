package com.pelvitia.library;

import android.util.Log;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to parse JSON API responses
 */

abstract class JsonParser {

    /**
     * Parses the body of API responses into a MFROrganizationContainer
     * @param body The byte array containing the information present in the
     *             body of the response
     * @param usesSortAndExpandFormat True if the response contains a "next"
     *                                and a "results" array, false otherwise
     * @return A MFROrganizationContainer object containing the user's
     *          organizations
     * @throws JSONException An error occurred that prevented the JSON from
     *          parsing properly
     */
    protected static OrganizationContainer parse(byte[] body, boolean usesSortAndExpandFormat) throws JSONException {

        // The body is decoded as UTF-8 in both branches. With the sort-and-expand format it must
        // be a JSON object holding "next" and "results". Otherwise it must be a bare JSON array. A
        // mismatch between the flag and the body throws a JSONException, which is logged and
        // rethrown.
        try {

            OrganizationContainer container;

            if (usesSortAndExpandFormat) {

                // Parse the OrganizationContainer if the format uses sort and expand
                String stringResponse = new String(body, Charset.forName("UTF-8"));

                JSONObject jsonResponse = new JSONObject(stringResponse);

                container = new OrganizationContainer(jsonResponse);

            } else {

                // Parse the OrganizationContainer if the format does not use sort and expand
                String stringResponse = new String(body, Charset.forName("UTF-8"));

                JSONArray jsonResponse = new JSONArray(stringResponse);

                container = new OrganizationContainer(jsonResponse);

            }

            return container;

        } catch (JSONException e) {

            Log.e("MFRLibrary", "MFRJSONParser.parseMFROrganizations() FAILURE: " + e.getMessage());
            throw e;

        }

    }

}
