/*
 * Bound service that exposes an AbstractAccountAuthenticator for the "com.morningfarmreport"
 * account type. addAccount returns an intent for the login screen, or for an alert screen when an
 * account already exists. getAuthToken tries the cached access token first, then the refresh
 * token, then a re-login with the stored password, and finally asks the caller to show the login
 * screen. Tokens and their expirations are stored as account user data under the same keys the
 * login activity writes. The asynchronous paths return null and deliver their bundle later through
 * the AccountAuthenticatorResponse.
 */
package com.pelvitia.library;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class MFRAuthenticatorService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        // A new Authenticator is built on every bind, and its binder is handed to the framework.
        final MFRAuthenticatorService.Authenticator authenticator = new MFRAuthenticatorService.Authenticator(this);
        return authenticator.getIBinder();
    }

    public class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;
        private AccountManager accountManager;

        public Authenticator(final Context context) {
            super(context);
            this.context = context;
            this.accountManager = AccountManager.get(context);
        }

        /**
         * Gets a token without a refresh token. A non-empty stored password triggers a background
         * login. An empty password, which is what the login screen stores when remember is
         * unchecked, replies at once with a login-screen intent. Every path returns null, because
         * the result always goes through response.
         */
        private Bundle fetchAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) {
            if (!this.accountManager.getPassword(account).isEmpty()) {
                // LibraryConfig is initialized here when needed because onSuccess calls getClient,
                // which throws otherwise. The client comes from the stored
                // "mfr_generating_app_name", and clientFromString maps a null or unknown value to
                // MORNING_FARM_REPORT.
                if (!LibraryConfig.isInitialized()) {
                    LibraryConfig.initialize(LibraryConfig.clientFromString(this.accountManager.getUserData(account, "mfr_generating_app_name")), LibraryConfig.Environment.PRODUCTION, this.context);
                }

                MfrAuthentication.Login.login(this.context, account.name, this.accountManager.getPassword(account), new MfrAuthentication.Login.LoginCallback() {
                    @Override
                    public void onError(final MfrAuthentication.Login.LoginError error) {
                        Bundle errorBundle = new Bundle();

                        switch (error) {
                            case INVALID_CREDENTIALS:
                                // Wrong stored credentials turn into an intent for the login
                                // screen, so the caller can prompt the user instead of getting an
                                // error code.
                                errorBundle = Authenticator.this.createLoginBundle(Authenticator.this.context, account, response);
                                break;

                            case SERVER_ERROR:
                                errorBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
                                errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, error.name());
                                break;

                            case CONNECTIVITY_ERROR:
                                errorBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                                errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, error.name());
                                break;
                        }

                        response.onResult(errorBundle);
                    }

                    @Override
                    public void onSuccess(final String accountName, final String accessToken, final String tokenType, final int expiresIn, final String refreshToken) {
                        Authenticator.this.storeTokens(account, accessToken, tokenType, expiresIn, refreshToken, LibraryConfig.getClient().name());

                        final Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);

                        response.onResult(result);
                    }
                });

                return null;

            } else {
                response.onResult(Authenticator.this.createLoginBundle(this.context, account, response));
            }

            return null;
        }

        /**
         * The intent carries the response, so the login activity can answer the original caller
         * when it finishes. It also carries the account e-mail, which the login screen uses to
         * prefill its field.
         */
        private Bundle createLoginBundle(final Context context, final Account account, final AccountAuthenticatorResponse response) {
            final Bundle authenticatorBundle = new Bundle();
            final Intent loginIntent = new Intent(context, MFRAuthenticatorLoginActivity.class);
            loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            loginIntent.putExtra("mfr_email_address", account.name);
            loginIntent.putExtra("mfr_expired_session", true);
            authenticatorBundle.putParcelable(AccountManager.KEY_INTENT, loginIntent);

            return authenticatorBundle;
        }

        /**
         * Writes the same keys, with the same 300 offset on expiresIn, as the login activity.
         * getAuthToken parses both expiration values with Long.parseLong.
         */
        private void storeTokens(final Account account, final String accessToken, final String tokenType, final int expiresIn, final String refreshToken, final String clientName) {
            this.accountManager.setAuthToken(account, "mfr_access_token", accessToken);
            this.accountManager.setUserData(account, "mfr_refresh_token", refreshToken);
            this.accountManager.setUserData(account, "mfr_token_type", tokenType);
            this.accountManager.setUserData(account, "mfr_access_token_expiration", String.valueOf(Utils.futureMillis(expiresIn - 300)));
            this.accountManager.setUserData(account, "mfr_refresh_token_expiration", String.valueOf(Utils.futureMillis(345300)));
            this.accountManager.setUserData(account, "mfr_generating_app_name", clientName);
        }

        @Override
        public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options) throws NetworkErrorException {
            final Intent intent;

            // Only one account is allowed: if one already exists, an alert screen with the
            // "already exists" message is shown instead of the login screen.
            if (this.accountManager.getAccountsByType("com.morningfarmreport").length > 0) {
                intent = new Intent(this.context, MFRAuthenticatorAlertDialog.class);
                intent.putExtra("mfr_authenticater_alert_dialog_message", MFRAuthenticatorService.this.getString(R.string.mfr_account_already_exists));
            } else {
                intent = new Intent(this.context, MFRAuthenticatorLoginActivity.class);
            }

            // The "Client" option is passed along so the login screen can choose its logo.
            intent.putExtra("Client", options.getString("Client"));
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);

            return bundle;
        }

        /**
         * This override and the four other unsupported ones below throw
         * UnsupportedOperationException if the framework calls them.
         */
        @Override
        public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) throws NetworkErrorException {
            // The cached token is returned directly only while its stored expiration lies in the
            // future. An expired token is invalidated and the method falls through to the refresh
            // step.
            final String accessToken = this.accountManager.peekAuthToken(account, authTokenType);

            if (accessToken != null) {
                if (Utils.isInFuture(Long.parseLong(this.accountManager.getUserData(account, "mfr_access_token_expiration")))) {
                    final Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
                    response.onResult(result);
                    return null;

                } else {
                    this.accountManager.invalidateAuthToken("com.morningfarmreport", accessToken);
                }
            }

            // A still-valid refresh token is exchanged for new tokens in the background. Once it
            // has expired, the password or login-screen path in fetchAuthToken is used instead.
            if (Utils.isInFuture(Long.parseLong(this.accountManager.getUserData(account, "mfr_refresh_token_expiration")))) {
                if (!LibraryConfig.isInitialized()) {
                    LibraryConfig.initialize(LibraryConfig.clientFromString(this.accountManager.getUserData(account, "mfr_generating_app_name")), LibraryConfig.Environment.PRODUCTION, this.context);
                }

                MfrAuthentication.TokenRefresher.refresh(this.context, this.accountManager.getUserData(account, "mfr_refresh_token"), new MfrAuthentication.TokenRefresher.RefreshCallback() {
                    @Override
                    public void onError(final MfrAuthentication.TokenRefresher.RefreshError error) {
                        final Bundle errorBundle = new Bundle();

                        switch (error) {
                            case NOT_REFRESHABLE:
                                // A token that cannot be refreshed falls back to fetchAuthToken,
                                // which answers response itself.
                                Authenticator.this.fetchAuthToken(response, account, authTokenType, options);
                                break;

                            case SERVER_ERROR:
                                errorBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
                                errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, error.toString());
                                response.onResult(errorBundle);
                                break;

                            case CONNECTIVITY_ERROR:
                                errorBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                                errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, error.toString());
                                response.onResult(errorBundle);
                                break;
                        }
                    }

                    @Override
                    public void onSuccess(final String accessToken, final String tokenType, final int expiresIn, final String refreshToken) {
                        Authenticator.this.storeTokens(account, accessToken, tokenType, expiresIn, refreshToken, LibraryConfig.getClient().name());

                        final Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);

                        response.onResult(result);
                    }
                });

                return null;

            } else {
                // fetchAuthToken always returns null here, since it answers through response.
                return this.fetchAuthToken(response, account, authTokenType, options);
            }
        }

        @Override
        public String getAuthTokenLabel(final String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        /**
         * Logs out on the server when an access token is cached. A LibraryException is only
         * logged, so removal is allowed in every case.
         */
        @Override
        public Bundle getAccountRemovalAllowed(final AccountAuthenticatorResponse response, final Account account) {
            final String accessToken = this.accountManager.peekAuthToken(account, "mfr_access_token");

            if (accessToken != null) {
                try {
                    MfrAuthentication.Logout.logout(accessToken);
                } catch (LibraryException e) {
                    Log.e("HarvestlyLibrary", "MFRAuthenticatorService.getAccountRemovalAllowed() FAILURE: " + e.getMessage());
                }
            }

            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);

            return result;
        }
    }
}
