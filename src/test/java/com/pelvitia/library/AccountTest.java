/*
 * Exercises account sign-in under Robolectric against the local API server that LocalApi starts:
 * the login activity, the authenticator service's addAccount, getAuthToken and removal paths, and
 * token refresh. Each test drives the UI or the authenticator, then polls with LocalApi.await,
 * because server answers arrive asynchronously on the main looper. Every result or error sent to
 * the shared AccountAuthenticatorResponse is added to the results list, so tests read answers by
 * their position in that list. setUp must run first, so that the library config points at the
 * local environment and the server is up before AccountManager is used.
 */
package com.pelvitia.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitia.pocketraingauge.LocalApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * TYPE is the account type looked up in AccountManager and TOKEN is the auth token type. USER
     * and PASSWORD must match a user that the local server accepts.
     */
    static final String USER = "grower+local@harvestly.example", PASSWORD = "rain-gauge-1", TYPE = "com.morningfarmreport", TOKEN = "mfr_access_token";
    /**
     * A copy-on-write list lets the test thread poll its size while response callbacks add to it.
     */
    final List<Bundle> results = new CopyOnWriteArrayList<>();
    final AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
        public void onResult(Bundle b) { results.add(b); }
        public void onRequestContinued() { }
        // An error is stored as a bundle holding only errorCode, so tests tell errors apart from
        // results by that key.
        public void onError(int code, String message) { Bundle b = new Bundle(); b.putInt("errorCode", code); results.add(b); }
    });
    Application app;
    AccountManager am;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The config is initialized before LocalApi.start because start re-initializes the account
        // manager only when the config is already initialized.
        LibraryConfig.initialize(LibraryConfig.Client.POCKET_RAIN_GAUGE, LibraryConfig.Environment.LOCAL, app);
        LocalApi.start();
        am = AccountManager.get(app);
    }

    /**
     * Opens the login screen with the given intent, fills in USER and the given password, and taps
     * login. The request then runs asynchronously, so callers must await its outcome.
     */
    private MFRAuthenticatorLoginActivity login(Intent intent, String password) {
        MFRAuthenticatorLoginActivity a = Robolectric.buildActivity(MFRAuthenticatorLoginActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.etEmailAddress)).setText(USER);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    /**
     * Makes an authenticated GET of the user's organizations with the token and returns only the
     * status name, such as SUCCESS or NOT_LOGGED_IN, which is what the tests compare.
     */
    private String orgs(String token) {
        return Requests.AuthenticatedRequestClient.Sync.synchronousGet(null, token, LibraryConfig.getCurrentBaseUrl() + "users/my-account/orgs/", false).getStatus().name();
    }

    @Test
    public void signInStoresAccountAndTokensAndAnswersTheResponse() throws Exception {
        // The Client extra selects the product branding, and the response extra is what the
        // activity answers once login succeeds.
        Intent intent = new Intent(app, MFRAuthenticatorLoginActivity.class).putExtra("Client", "POCKET_RAIN_GAUGE")
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        MFRAuthenticatorLoginActivity a = login(intent, PASSWORD);
        ImageView logo = a.findViewById(R.id.ivProductLogo);
        // The rain gauge logo is shown because the Client extra names POCKET_RAIN_GAUGE.
        assertEquals(R.drawable.prg_logo_text, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, logo.getVisibility());
        // Login completes asynchronously, and the activity finishing marks that the account and
        // tokens have been stored.
        LocalApi.await(a::isFinishing);

        Account account = am.getAccountsByType(TYPE)[0];
        String token = am.peekAuthToken(account, TOKEN);
        assertEquals(USER, account.name);
        assertEquals(PASSWORD, am.getPassword(account));
        assertEquals(token, results.get(0).getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(USER, results.get(0).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("Bearer", am.getUserData(account, "mfr_token_type"));
        assertEquals("POCKET_RAIN_GAUGE", am.getUserData(account, "mfr_generating_app_name"));
        // Both expirations are stored as numeric strings and must lie ahead of the current time.
        assertTrue(Utils.isInFuture(Long.parseLong(am.getUserData(account, "mfr_access_token_expiration"))));
        assertTrue(Utils.isInFuture(Long.parseLong(am.getUserData(account, "mfr_refresh_token_expiration"))));
        assertEquals("SUCCESS", orgs(token));
        String refresh = am.getUserData(account, "mfr_refresh_token");
        // A refresh with the stored refresh token must succeed. onSuccess adds a second entry so
        // that the wait below can see it.
        MfrAuthentication.TokenRefresher.refresh(app, refresh, new MfrAuthentication.TokenRefresher.RefreshCallback() {
            public void onSuccess(String accessToken, String tokenType, int expiresIn, String refreshToken) { results.add(new Bundle()); }
            public void onError(MfrAuthentication.TokenRefresher.RefreshError error) { }
        });
        LocalApi.await(() -> results.size() == 2);
    }

    @Test
    public void wrongPasswordShowsDialogAndUncheckedBoxKeepsNoPassword() throws Exception {
        // Without a Client extra the logo stays hidden, and the wrong password produces an
        // invalid-credentials dialog instead of an account.
        MFRAuthenticatorLoginActivity a = login(new Intent(app, MFRAuthenticatorLoginActivity.class), "wrong");
        assertEquals(View.GONE, a.findViewById(R.id.ivProductLogo).getVisibility());
        LocalApi.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.mfr_login_invalid_credentials), shadowOf(dialog).getTitle().toString());
        // Dismissing the dialog must re-enable the login button and leave no account stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalApi.await(() -> !dialog.isShowing());
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(0, am.getAccountsByType(TYPE).length);

        ((CheckBox) a.findViewById(R.id.cbSavePassword)).setChecked(false);
        ((EditText) a.findViewById(R.id.etPassword)).setText(PASSWORD);
        // With the save-password box cleared, a successful login still creates the account but
        // stores an empty password.
        a.findViewById(R.id.btnLogin).performClick();
        LocalApi.await(a::isFinishing);
        assertEquals("", am.getPassword(am.getAccountsByType(TYPE)[0]));
    }

    @Test
    public void addAccountOffersLoginOrSaysOneExists() throws Exception {
        // Authenticator is an inner class, so it is built from a running service instance.
        MFRAuthenticatorService.Authenticator auth = Robolectric.setupService(MFRAuthenticatorService.class).new Authenticator(app);
        Bundle options = new Bundle();
        options.putString("Client", "POCKET_RAIN_GAUGE");
        // With no account yet, addAccount answers with an intent for the login activity, and that
        // intent carries the Client option.
        Intent intent = auth.addAccount(response, TYPE, TOKEN, null, options).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MFRAuthenticatorLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("POCKET_RAIN_GAUGE", intent.getStringExtra("Client"));

        // Once an account of this type exists, a second addAccount returns an intent for the alert
        // screen instead.
        am.addAccountExplicitly(new Account(USER, TYPE), "", null);
        intent = auth.addAccount(response, TYPE, TOKEN, null, options).getParcelable(AccountManager.KEY_INTENT);
        MFRAuthenticatorAlertDialog alert = Robolectric.buildActivity(MFRAuthenticatorAlertDialog.class, intent).setup().get();
        assertEquals(app.getString(R.string.mfr_account_already_exists), ((TextView) alert.findViewById(R.id.tvMessage)).getText().toString());
        alert.findViewById(R.id.btnOk).performClick();
        assertTrue(alert.isFinishing());
        // Tapping OK finishes the alert and reports errorCode 4 through the shared response.
        assertEquals(4, results.get(0).getInt("errorCode"));
    }

    @Test
    public void getAuthTokenCachesRefreshesLogsInAgainOrAsksAndRemovalRevokes() throws Exception {
        MFRAuthenticatorService.Authenticator auth = Robolectric.setupService(MFRAuthenticatorService.class).new Authenticator(app);
        Account account = new Account(USER, TYPE);
        am.addAccountExplicitly(account, PASSWORD, null);
        am.setUserData(account, "mfr_refresh_token", "unknown");
        // An unaccepted refresh token with a future expiry, together with the saved PASSWORD, sets
        // up the first path below.
        am.setUserData(account, "mfr_refresh_token_expiration", String.valueOf(Utils.futureMillis(60)));
        // Refresh refused, so it logs in with the saved password
        assertNull(auth.getAuthToken(response, account, TOKEN, null));
        LocalApi.await(() -> results.size() == 1);
        String first = results.get(0).getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals(first, am.peekAuthToken(account, TOKEN));
        // Cached
        auth.getAuthToken(response, account, TOKEN, null);
        // A cached token is answered straight away, so the second result is read without awaiting.
        assertEquals(first, results.get(1).getString(AccountManager.KEY_AUTHTOKEN));
        // Expired: refreshed at the stand-in
        am.setUserData(account, "mfr_access_token_expiration", "0");
        auth.getAuthToken(response, account, TOKEN, null);
        LocalApi.await(() -> results.size() == 3);
        String second = results.get(2).getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(first, second);
        assertEquals(second, am.peekAuthToken(account, TOKEN));
        assertEquals("SUCCESS", orgs(second));
        // Removal logs out
        assertTrue(auth.getAccountRemovalAllowed(response, account).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        LocalApi.await(() -> orgs(second).equals("NOT_LOGGED_IN"));
        // No saved password: the login screen
        am.setPassword(account, "");
        // Resetting the refresh token and the expiry closes the refresh and re-login paths, so
        // only the login screen remains. Its intent carries the account name as mfr_email_address.
        am.setUserData(account, "mfr_refresh_token", "unknown");
        am.setUserData(account, "mfr_access_token_expiration", "0");
        auth.getAuthToken(response, account, TOKEN, null);
        LocalApi.await(() -> results.size() == 4);
        Intent intent = results.get(3).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MFRAuthenticatorLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(USER, intent.getStringExtra("mfr_email_address"));
    }
}
