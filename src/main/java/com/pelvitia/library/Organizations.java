/*
 * Fetches the signed-in user's organizations. An authenticated GET to the current base URL is
 * parsed into an OrganizationContainer. The caller then gets an access token, and the container
 * loads its remaining data on a background thread. Request failures reach OrgCallback.onResult
 * with a null container. Parse failures also give a null container, reported as SERVER_ERROR.
 * Failures after parsing still pass along the parsed container, so callers may receive partial
 * data.
 */
package com.pelvitia.library;

import android.app.Activity;

import org.json.JSONException;

public abstract class Organizations {
    public static class OrgType {
        @SuppressWarnings("unused")
        public enum Kind {
            ORGS,
            ENTERPRISE_GROUPS,
            FARMS
        }
    }

    public static class OrgFetcher {
        @SuppressWarnings("unused")
        public enum OrgStatus {
            INCOMPLETE,
            NOT_LOGGED_IN,
            CONNECTIVITY_ERROR,
            REQUEST_ERROR,
            SERVER_ERROR,
            AUTHENTICATOR_ERROR,
            CANCELED
        }

        @SuppressWarnings("unused")
        public static void fetch(final Activity activity, final OrgCallback callback, final boolean queueRequest) {
            final Requests.AuthenticatedRequestClient.ResponseCallback responseCallback = new Requests.AuthenticatedRequestClient.ResponseCallback() {
                @Override
                public void onSuccess(byte[] content) {
                    try {
                        // queueRequest is passed both to the parser and to the GET request below.
                        final OrganizationContainer container = JsonParser.parse(content, queueRequest);
                        // A separate access token is fetched because loadAll needs one for its own
                        // follow-up loading.
                        MfrAccountManager.AccessTokenFetcher.fetchAccessToken(activity, new MfrAccountManager.AccessTokenFetcher.TokenCallback() {
                            @Override
                            public void onToken(final String token) {
                                // loadAll runs on a new thread, so onSuccess and the INCOMPLETE
                                // result that follows it arrive off the main thread; callbacks
                                // that touch views must switch threads themselves.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A true result means the container loaded fully;
                                        // otherwise the partly filled container is reported as
                                        // INCOMPLETE.
                                        if (container.loadAll(activity, token)) {
                                            callback.onSuccess(container);
                                        } else {
                                            callback.onResult(OrgStatus.INCOMPLETE, container);
                                        }
                                    }
                                }).start();
                            }

                            @Override
                            public void onError(final MfrAccountManager.AccessTokenFetcher.TokenError error) {
                                // Only server and connectivity failures are passed through; every
                                // other token failure is reported as INCOMPLETE, still with the
                                // parsed container.
                                switch (error) {
                                    case SERVER_ERROR:
                                        callback.onResult(OrgStatus.SERVER_ERROR, container);
                                        break;

                                    case CONNECTIVITY_ERROR:
                                        callback.onResult(OrgStatus.CONNECTIVITY_ERROR, container);
                                        break;

                                    case FAILURE:
                                    case NOT_LOGGED_IN:
                                    case AUTHENTICATOR_ERROR:
                                    case CANCELED:
                                        callback.onResult(OrgStatus.INCOMPLETE, container);
                                        break;
                                }
                            }
                        });

                    } catch (JSONException e) {
                        // Unparseable content is treated as a server fault, with no container.
                        callback.onResult(OrgStatus.SERVER_ERROR, null);
                    }
                }

                @Override
                public void onError(Requests.AuthenticatedRequestClient.RequestError error, final int responseCode) {
                    // Each request error maps to the OrgStatus of the same name, always with a
                    // null container.
                    switch (error) {
                        case SERVER_ERROR:
                            callback.onResult(OrgStatus.SERVER_ERROR, null);
                            break;

                        case REQUEST_ERROR:
                            callback.onResult(OrgStatus.REQUEST_ERROR, null);
                            break;

                        case CONNECTIVITY_ERROR:
                            callback.onResult(OrgStatus.CONNECTIVITY_ERROR, null);
                            break;

                        case NOT_LOGGED_IN:
                            callback.onResult(OrgStatus.NOT_LOGGED_IN, null);
                            break;

                        case AUTHENTICATOR_ERROR:
                            callback.onResult(OrgStatus.AUTHENTICATOR_ERROR, null);
                            break;

                        case CANCELED:
                            callback.onResult(OrgStatus.CANCELED, null);
                            break;
                    }
                }
            };

            // The URL follows the signed-in account's environment through
            // LibraryConfig.getCurrentBaseUrl, which throws LibraryException if the library is not
            // initialized.
            Requests.AuthenticatedRequestClient.get(activity, LibraryConfig.getCurrentBaseUrl() + "users/my-account/orgs/", responseCallback, queueRequest);
        }

        /**
         * A result is delivered through onSuccess for a complete load, or through onResult with a
         * status and a container that may be null or partly filled.
         */
        public interface OrgCallback {
            void onSuccess(@SuppressWarnings("unused") OrganizationContainer container);

            void onResult(@SuppressWarnings("unused") final OrgStatus status, @SuppressWarnings("unused") OrganizationContainer container);
        }
    }
}
