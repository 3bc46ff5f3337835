/*
 * Holds the library's process-wide configuration in static fields: the calling client app, the
 * default server environment and a shared OkHttpClient. initialize must run before any getter,
 * because each getter calls requireInitialized, which throws LibraryException otherwise. Base URLs
 * are chosen per account: a test e-mail suffix selects its own environment, and any other account
 * uses the configured one. getCurrentBaseUrl asks MfrAccountManager whether an account exists and
 * picks the URL from that account or from the default environment.
 */
package com.pelvitia.library;

import okhttp3.OkHttpClient;

import android.content.Context;
import android.util.Log;

abstract public class LibraryConfig {

    ///////////////////////////////////////////////////////////////////////////
    // Public inner classes
    ///////////////////////////////////////////////////////////////////////////

    public enum Client {
        @SuppressWarnings("unused") MORNING_FARM_REPORT,
        @SuppressWarnings("unused") POCKET_RAIN_GAUGE,
        @SuppressWarnings("unused") POCKET_SPRAY_SMART
    }

    public enum Environment {
        @SuppressWarnings("unused") PRODUCTION,
        BETA,
        PREVIEW,
        DEV,
        LOCAL
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private static fields
    ///////////////////////////////////////////////////////////////////////////

    private static boolean initialized;
    /**
     * Created once, in the first initialize call, and shared by every later request.
     */
    private static OkHttpClient apiClient;
    private static Client client;
    private static Environment environment;

    /**
     * A null or unrecognised name falls back to MORNING_FARM_REPORT instead of failing; the
     * failure case is logged. For example, "POCKET_RAIN_GAUGE" maps to its constant and "unknown"
     * maps to MORNING_FARM_REPORT.
     */
    public static Client clientFromString(final String value) {
        if (value == null) {
            return Client.MORNING_FARM_REPORT;
        }

        try {
            return Client.valueOf(value);

        } catch (IllegalArgumentException e) {
            Log.e("HarvestlyLibrary", "Pelvitia.getClientFromString() FAILURE: " + e.getMessage());
            return Client.MORNING_FARM_REPORT;
        }
    }

    public static String baseUrlFor(final Environment env) {
        switch (env) {
            case PRODUCTION:
                return "https://prod.api.harvestly.example/";
            case BETA:
                return "https://beta.api.harvestly.example/";
            case PREVIEW:
                return "https://preview.api.harvestly.example/";
            case DEV:
                return "https://dev.api.harvestly.example/";
            case LOCAL:
                return "http://localhost:8000/";
        }

        // Reached only if the switch matches no case, so the production URL is the default.
        return "https://prod.api.harvestly.example/";
    }

    /**
     * Every call overwrites client and environment, but the HTTP client and MfrAccountManager are
     * set up only on the first call. A second call with a new environment changes URLs without
     * replacing the HTTP client.
     */
    public static void initialize(final Client client, final Environment environment, final Context context) {
        LibraryConfig.client = client;
        LibraryConfig.environment = environment;

        if (!LibraryConfig.initialized) {
            LibraryConfig.apiClient = new OkHttpClient();
            MfrAccountManager.initialize(context);
            LibraryConfig.initialized = true;
        }
    }

    public static boolean isInitialized() {
        return LibraryConfig.initialized;
    }

    public static Client getClient() {
        LibraryConfig.requireInitialized();
        return LibraryConfig.client;
    }

    @SuppressWarnings("unused")
    public static String getBaseUrlFor(final String accountName) {
        LibraryConfig.requireInitialized();
        return baseUrlFor(environmentFor(accountName));
    }

    /**
     * Protected, so only this package and subclasses can reach the shared HTTP client.
     */
    protected static OkHttpClient getApiClient() {
        LibraryConfig.requireInitialized();
        return LibraryConfig.apiClient;
    }

    // Test accounts select their environment by the suffix of the e-mail address
    private static Environment environmentFor(String accountName) {
        if (accountName.endsWith("+dev@harvestly.example")) {
            return Environment.DEV;
        } else if (accountName.endsWith("+preview@harvestly.example")) {
            return Environment.PREVIEW;
        } else if (accountName.endsWith("+beta@harvestly.example")) {
            return Environment.BETA;
        } else if (accountName.endsWith("+local@harvestly.example")) {
            return Environment.LOCAL;
        } else {
            return LibraryConfig.environment;
        }
    }

    public static String getCurrentBaseUrl() {
        LibraryConfig.requireInitialized();

        if (MfrAccountManager.hasAccount()) {
            return getBaseUrlFor(MfrAccountManager.getAccountName());
        } else {
            return baseUrlFor(LibraryConfig.environment);
        }
    }

    private static void requireInitialized() {
        if (!LibraryConfig.initialized) {
            throw new LibraryException("The Harvestly library must be initialized before use.");
        }
    }
}
