/*
 * Talks to the server's OAuth2 token endpoints over OkHttp, asynchronously. Login exchanges an
 * email and password for tokens, TokenRefresher trades a refresh token for new ones, and Logout
 * revokes an access token. All three post form bodies through the library's shared API client.
 * Login and TokenRefresher read the reply through Tokens.parse, and both turn a 400 or 401 into a
 * credential error before checking whether tokens were parsed.
 */
package com.pelvitia.library;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MfrAuthentication {
    // The tokens of a 200 response to oauth2/token/, shared by Login and TokenRefresher
    private static final class Tokens {
        private final String accessToken;
        private final String tokenType;
        /**
         * Lifetime taken from expires_in and passed on unchanged; a value that is not an integer
         * makes parsing fail.
         */
        private final int expiresIn;
        private final String refreshToken;

        private Tokens(final JSONObject json) throws JSONException {
            this.accessToken = json.getString("access_token");
            this.tokenType = json.getString("token_type");
            this.expiresIn = json.getInt("expires_in");
            this.refreshToken = json.getString("refresh_token");
        }

        // Null unless the response is a 200 with a parsable token body; closes the response
        private static Tokens parse(final Response response) {
            try {
                // A non-200 reply is never read. A 200 whose body lacks any of the four fields
                // throws JSONException and also yields null.
                return (response.code() == 200) ? new Tokens(new JSONObject(response.body().string())) : null;
            } catch (IOException | JSONException e) {
                Log.e("HarvestlyLibrary", "MfrAuthentication token response FAILURE: " + e.getMessage());
                return null;
            } finally {
                // Closing in finally frees the connection on every path, so callers must read the
                // status code before calling parse.
                response.close();
            }
        }
    }

    private static void post(final String url, final RequestBody body, final Callback callback) {
        // enqueue runs the callback on an OkHttp background thread, so callers that update the UI
        // from it must switch threads.
        LibraryConfig.getApiClient().newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    public static class Login {
        public enum LoginError {
            INVALID_CREDENTIALS,
            SERVER_ERROR,
            CONNECTIVITY_ERROR
        }

        public interface LoginCallback {
            void onSuccess(String accountName, String accessToken, String tokenType, int expiresIn, String refreshToken);

            void onError(LoginError error);
        }

        public static void login(final Context context, final String email, final String password, final LoginCallback callback) {
            // Form-encoded password grant; the email is sent as the username.
            final RequestBody body = new FormBody.Builder().add("grant_type", "password").add("username", email).add("password", password).build();

            // The base URL comes from the email through LibraryConfig.getBaseUrlFor, whereas
            // refresh and logout use the current base URL.
            MfrAuthentication.post(LibraryConfig.getBaseUrlFor(email) + "oauth2/token/", body, new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    callback.onError(LoginError.CONNECTIVITY_ERROR);
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    final int code = response.code();
                    final Tokens tokens = Tokens.parse(response);

                    // Checked before tokens, so a 401 gives INVALID_CREDENTIALS even though parse
                    // returned null. Any other failure, such as a 500 or a 200 with an unparsable
                    // body, becomes SERVER_ERROR.
                    if (code == 400 || code == 401) {
                        callback.onError(LoginError.INVALID_CREDENTIALS);
                    } else if (tokens == null) {
                        callback.onError(LoginError.SERVER_ERROR);
                    } else {
                        // The email the user typed becomes the account name.
                        callback.onSuccess(email, tokens.accessToken, tokens.tokenType, tokens.expiresIn, tokens.refreshToken);
                    }
                }
            });
        }
    }

    public static class TokenRefresher {
        public enum RefreshError {
            NOT_REFRESHABLE,
            SERVER_ERROR,
            CONNECTIVITY_ERROR
        }

        public interface RefreshCallback {
            void onSuccess(String accessToken, String tokenType, int expiresIn, String refreshToken);

            void onError(RefreshError error);
        }

        public static void refresh(final Context context, final String refreshToken, final RefreshCallback callback) {
            final RequestBody body = new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken).build();

            MfrAuthentication.post(LibraryConfig.getCurrentBaseUrl() + "oauth2/token/", body, new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    callback.onError(RefreshError.CONNECTIVITY_ERROR);
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    final int code = response.code();
                    final Tokens tokens = Tokens.parse(response);

                    // A 400 or 401 gives NOT_REFRESHABLE. Other failures give SERVER_ERROR, for
                    // example a 503 or a 200 that lacks refresh_token.
                    if (code == 400 || code == 401) {
                        callback.onError(RefreshError.NOT_REFRESHABLE);
                    } else if (tokens == null) {
                        callback.onError(RefreshError.SERVER_ERROR);
                    } else {
                        callback.onSuccess(tokens.accessToken, tokens.tokenType, tokens.expiresIn, tokens.refreshToken);
                    }
                }
            });
        }
    }

    public static class Logout {
        // Throws LibraryException before anything is sent when the library is not initialized
        public static void logout(final String accessToken) {
            final String url = LibraryConfig.getCurrentBaseUrl() + "oauth2/revoke-token/";

            MfrAuthentication.post(url, new FormBody.Builder().add("token", accessToken).build(), new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    // Failure is only logged; logout gives its caller no result either way.
                    Log.e("HarvestlyLibrary", "MfrAuthentication.Logout.logout() FAILURE: " + e.getMessage());
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    // The body is not needed, but closing the response releases the connection.
                    response.close();
                }
            });
        }
    }
}
