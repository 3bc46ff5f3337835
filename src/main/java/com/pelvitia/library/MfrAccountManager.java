/*
 * Wraps Android's AccountManager for the app's single account type; the first account of that type
 * counts as the logged-in one. initialize stores a manager bound to the application context, which
 * every other call here reads, so it must run first. AccessTokenFetcher requests a token for that
 * account and reports the result through a callback. It turns Android's exceptions and error
 * bundles into TokenError values.
 */
package com.pelvitia.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public abstract class MfrAccountManager {
    /**
     * Package-visible so other library classes such as AccountRemover can use it directly; it is
     * null until initialize runs.
     */
    static AccountManager accountManager;

    public static void initialize(final Context context) {
        // Using the application context keeps the stored manager from holding on to a short-lived
        // activity.
        MfrAccountManager.accountManager = AccountManager.get(context.getApplicationContext());
    }

    static Account getAccount() {
        final Account[] accounts = MfrAccountManager.accountManager.getAccountsByType("com.morningfarmreport");
        // When there are several accounts of the type, only the first in the returned array is
        // used; when there are none, the result is null.
        return (accounts.length > 0) ? accounts[0] : null;
    }

    public static boolean hasAccount() {
        return (MfrAccountManager.getAccount() != null);
    }

    public static String getAccountName() {
        final Account account = MfrAccountManager.getAccount();
        return (account != null) ? account.name : null;
    }

    public static class AccessTokenFetcher {
        public enum TokenError {
            SERVER_ERROR,
            CONNECTIVITY_ERROR,
            FAILURE,
            NOT_LOGGED_IN,
            AUTHENTICATOR_ERROR,
            CANCELED
        }

        public interface TokenCallback {
            void onToken(String token);

            void onError(TokenError error);
        }

        public static void fetchAccessToken(final Activity activity, final TokenCallback callback) {
            final Account account = MfrAccountManager.getAccount();

            if (account == null) {
                callback.onError(TokenError.NOT_LOGGED_IN);
                return;
            }

            // Passing the activity lets the authenticator start its own screen if it needs one.
            // With no handler given, the callback runs on the main thread.
            MfrAccountManager.accountManager.getAuthToken(account, "mfr_access_token", null, activity, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(final AccountManagerFuture<Bundle> future) {
                    try {
                        final Bundle result = future.getResult();
                        final String token = result.getString(AccountManager.KEY_AUTHTOKEN);

                        if (token != null) {
                            callback.onToken(token);
                        } else {
                            // Error codes as MFRAuthenticatorService puts them in its error bundles
                            final int errorCode = result.getInt(AccountManager.KEY_ERROR_CODE);
                            // For example, ERROR_CODE_NETWORK_ERROR maps to CONNECTIVITY_ERROR. A
                            // bundle with no error code reads as 0, which matches neither constant
                            // and yields FAILURE.
                            callback.onError((errorCode == AccountManager.ERROR_CODE_REMOTE_EXCEPTION) ? TokenError.SERVER_ERROR : (errorCode == AccountManager.ERROR_CODE_NETWORK_ERROR) ? TokenError.CONNECTIVITY_ERROR : TokenError.FAILURE);
                        }
                    } catch (OperationCanceledException e) {
                        callback.onError(TokenError.CANCELED);
                    } catch (IOException e) {
                        callback.onError(TokenError.CONNECTIVITY_ERROR);
                    } catch (AuthenticatorException e) {
                        callback.onError(TokenError.AUTHENTICATOR_ERROR);
                    }
                }
            }, null);
        }
    }
}
