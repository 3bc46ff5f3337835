/*
 * Makes authenticated GET requests with a bearer token. The asynchronous get checks connectivity
 * and then fetches a token for the existing account. If there is no account and queueRequest
 * allows it, get first asks the account manager to add one. It then runs the request on OkHttp and
 * reports through ResponseCallback. Sync.synchronousGet instead takes a token already in hand and
 * blocks for the reply. Both paths use requestFor to build the request and resultOf to turn the
 * HTTP status into a RequestResult.
 */
package com.pelvitia.library;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Requests {
    public static class AuthenticatedRequestClient {
        /**
         * These names must match RequestResult.ResultStatus (apart from SUCCESS) and the
         * TokenError values other than FAILURE, because conversions use valueOf on the name. A
         * name with no match would throw IllegalArgumentException.
         */
        public enum RequestError {
            SERVER_ERROR,
            REQUEST_ERROR,
            CONNECTIVITY_ERROR,
            NOT_LOGGED_IN,
            AUTHENTICATOR_ERROR,
            CANCELED
        }

        public interface ResponseCallback {
            void onSuccess(byte[] content);

            void onError(RequestError error, int responseCode);
        }

        // The one mapping of HTTP status codes, shared by get and Sync.synchronousGet
        private static RequestResult resultOf(final Response response) throws IOException {
            final int code = response.code();
            final RequestResult.ResultStatus status;

            // Worked cases: 204 is SUCCESS, 401 is NOT_LOGGED_IN and 503 is SERVER_ERROR. A 403, a
            // 404, or a 3xx that OkHttp did not follow becomes REQUEST_ERROR.
            if (code >= 200 && code < 300) {
                status = RequestResult.ResultStatus.SUCCESS;
            } else if (code == 401) {
                status = RequestResult.ResultStatus.NOT_LOGGED_IN;
            } else if (code >= 500) {
                status = RequestResult.ResultStatus.SERVER_ERROR;
            } else {
                status = RequestResult.ResultStatus.REQUEST_ERROR;
            }

            // Only a success reads the body. That read can throw IOException, which both callers
            // report as a connectivity error.
            return new RequestResult(status, (status == RequestResult.ResultStatus.SUCCESS) ? response.body().bytes() : null);
        }

        private static Request requestFor(final String token, final String url) {
            return new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
        }

        public static void get(final Activity activity, final String url, final ResponseCallback callback, final boolean queueRequest) {
            // When offline, the call fails at once with code 0, which here and below means no HTTP
            // response was received.
            if (!Utils.isNetworkAvailable(activity)) {
                callback.onError(RequestError.CONNECTIVITY_ERROR, 0);
                return;
            }

            if (MfrAccountManager.hasAccount()) {
                AuthenticatedRequestClient.fetchAndGet(activity, url, callback);
            } else if (queueRequest) {
                final Bundle options = new Bundle();
                options.putString("Client", LibraryConfig.getClient().name());

                // The authenticator may start its own login screen from the activity. With no
                // handler passed, the callback runs on the main thread.
                AccountManager.get(activity).addAccount("com.morningfarmreport", "mfr_access_token", null, options, activity, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(final AccountManagerFuture<Bundle> future) {
                        try {
                            // A result that names an account means one was added, so the original
                            // request goes ahead; any other result counts as not logged in.
                            if (future.getResult().containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                                AuthenticatedRequestClient.fetchAndGet(activity, url, callback);
                            } else {
                                callback.onError(RequestError.NOT_LOGGED_IN, 0);
                            }
                        } catch (OperationCanceledException e) {
                            callback.onError(RequestError.CANCELED, 0);
                        } catch (IOException e) {
                            callback.onError(RequestError.CONNECTIVITY_ERROR, 0);
                        } catch (AuthenticatorException e) {
                            callback.onError(RequestError.AUTHENTICATOR_ERROR, 0);
                        }
                    }
                }, null);
            } else {
                callback.onError(RequestError.NOT_LOGGED_IN, 0);
            }
        }

        private static void fetchAndGet(final Activity activity, final String url, final ResponseCallback callback) {
            MfrAccountManager.AccessTokenFetcher.fetchAccessToken(activity, new MfrAccountManager.AccessTokenFetcher.TokenCallback() {
                @Override
                public void onToken(final String token) {
                    LibraryConfig.getApiClient().newCall(AuthenticatedRequestClient.requestFor(token, url)).enqueue(new Callback() {
                        @Override
                        public void onFailure(final Call call, final IOException e) {
                            Log.e("HarvestlyLibrary", "AuthenticatedRequestClient.get() FAILURE: " + e.getMessage());
                            callback.onError(RequestError.CONNECTIVITY_ERROR, 0);
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) {
                            final RequestResult result;

                            try {
                                result = AuthenticatedRequestClient.resultOf(response);
                            } catch (IOException e) {
                                callback.onError(RequestError.CONNECTIVITY_ERROR, 0);
                                return;
                            } finally {
                                // The response is closed in finally, even on error; its code is
                                // still read afterwards for the error callback.
                                response.close();
                            }

                            if (result.getStatus() == RequestResult.ResultStatus.SUCCESS) {
                                callback.onSuccess(result.getBody());
                            } else {
                                // Maps by name, so REQUEST_ERROR stays REQUEST_ERROR, and the real
                                // HTTP code, such as 404, is passed along.
                                callback.onError(RequestError.valueOf(result.getStatus().name()), response.code());
                            }
                        }
                    });
                }

                @Override
                public void onError(final MfrAccountManager.AccessTokenFetcher.TokenError error) {
                    // FAILURE has no RequestError of the same name, so it becomes
                    // AUTHENTICATOR_ERROR. Every other token error maps by name, for example
                    // CANCELED to CANCELED.
                    callback.onError((error == MfrAccountManager.AccessTokenFetcher.TokenError.FAILURE) ? RequestError.AUTHENTICATOR_ERROR : RequestError.valueOf(error.name()), 0);
                }
            });
        }

        public static class Sync {
            // Blocks the calling thread, so it must not run on the main thread
            public static RequestResult synchronousGet(final Activity activity, final String token, final String url, final boolean queueRequest) {
                // try-with-resources closes the response after resultOf has read the body, both on
                // success and on error.
                try (Response response = LibraryConfig.getApiClient().newCall(AuthenticatedRequestClient.requestFor(token, url)).execute()) {
                    return AuthenticatedRequestClient.resultOf(response);
                } catch (IOException e) {
                    Log.e("HarvestlyLibrary", "AuthenticatedRequestClient.Sync.synchronousGet() FAILURE: " + e.getMessage());
                    // Any IOException, whether from the call or from reading the body, becomes
                    // CONNECTIVITY_ERROR with no body.
                    return new RequestResult(RequestResult.ResultStatus.CONNECTIVITY_ERROR, null);
                }
            }
        }
    }
}
