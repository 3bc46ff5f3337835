/*
 * Login screen for the account authenticator. The button sends the e-mail and password to
 * MfrAuthentication.Login, and this activity receives the LoginCallback results. On success it
 * creates the device account, stores the tokens and their expirations as account data, and returns
 * the account bundle through AccountAuthActivity. On failure it shows a dialog that matches the
 * error. onCreate makes sure LibraryConfig is initialized, picks a logo from the "Client" extra,
 * and removes any existing accounts of the type, so a successful login leaves one account.
 */
package com.pelvitia.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class MFRAuthenticatorLoginActivity extends AccountAuthActivity implements
        MfrAuthentication.Login.LoginCallback {

    private AccountManager accountManager;
    private EditText emailField;
    private EditText passwordField;
    private CompoundButton rememberPasswordBox;
    private Button loginButton;
    private ProgressBar progressBar;
    private boolean inProgress = false;
    private ImageView logoView;

    /**
     * Locks every input during a request and swaps the login button for the progress bar; passing
     * false undoes this.
     */
    private void setLoading(final boolean loading) {
        this.emailField.setEnabled(!loading);
        this.passwordField.setEnabled(!loading);
        this.rememberPasswordBox.setEnabled(!loading);
        this.loginButton.setEnabled(!loading);
        this.loginButton.setVisibility((!loading) ? View.VISIBLE : View.GONE);
        this.progressBar.setVisibility((loading) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(final MfrAuthentication.Login.LoginError error) {
        // Posted to the main looper so dialogs and views are touched on the main thread, whichever
        // thread delivers the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MFRAuthenticatorLoginActivity.this, R.style.MFRAlertDialog);
                builder.setCancelable(false);

                switch (error) {
                    case INVALID_CREDENTIALS:
                        builder.setTitle(R.string.mfr_login_invalid_credentials);
                        builder.setMessage(R.string.mfr_login_invalid_credentials_message);
                        builder.setPositiveButton(R.string.mfr_button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                        break;

                    case SERVER_ERROR:
                        builder.setTitle(R.string.mfr_server_error);
                        builder.setMessage(R.string.mfr_server_error_message);
                        builder.setPositiveButton(R.string.mfr_button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                        break;

                    case CONNECTIVITY_ERROR:
                        builder.setTitle(R.string.mfr_connectivity_error);
                        builder.setMessage(R.string.mfr_connectivity_error_message);
                        // Try again calls onClick with the login button, so the id check passes
                        // and login runs again with the current field values.
                        builder.setPositiveButton(R.string.mfr_button_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                MFRAuthenticatorLoginActivity.this.onClick(MFRAuthenticatorLoginActivity.this.loginButton);
                            }
                        });
                        builder.setNegativeButton(R.string.mfr_button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                        break;
                }

                builder.create().show();

                // Inputs are re-enabled after the dialog is shown, so the user can edit and
                // resubmit.
                MFRAuthenticatorLoginActivity.this.setLoading(false);
            }
        });
    }

    @Override
    public void onSuccess(final String accountName, final String accessToken, final String tokenType,
                          final int expiresIn, final String refreshToken) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Account account = new Account(accountName, "com.morningfarmreport");
                // The password is stored only when the remember box is checked; otherwise it is
                // stored as an empty string. The authenticator service reads that emptiness later
                // to choose between a silent re-login and sending the user to this screen.
                MFRAuthenticatorLoginActivity.this.accountManager.addAccountExplicitly(account, (MFRAuthenticatorLoginActivity.this.rememberPasswordBox.isChecked()) ? MFRAuthenticatorLoginActivity.this.passwordField.getText().toString() : "", null);
                MFRAuthenticatorLoginActivity.this.accountManager.setAuthToken(account, "mfr_access_token", accessToken);
                MFRAuthenticatorLoginActivity.this.accountManager.setUserData(account, "mfr_refresh_token", refreshToken);
                MFRAuthenticatorLoginActivity.this.accountManager.setUserData(account, "mfr_token_type", tokenType);
                // The access expiration is computed from 300 less than the server's expiresIn; for
                // example, 3600 becomes 3300. These keys must match those written by storeTokens
                // and read by getAuthToken in the authenticator service.
                MFRAuthenticatorLoginActivity.this.accountManager.setUserData(account, "mfr_access_token_expiration", String.valueOf(Utils.futureMillis(expiresIn - 300)));
                MFRAuthenticatorLoginActivity.this.accountManager.setUserData(account, "mfr_refresh_token_expiration", String.valueOf(Utils.futureMillis(345300)));
                // Records which client app created the account, so the authenticator service can
                // initialize LibraryConfig with the same client later.
                MFRAuthenticatorLoginActivity.this.accountManager.setUserData(account, "mfr_generating_app_name", LibraryConfig.getClient().name());

                final Bundle authenticatorResponseBundle = new Bundle();
                authenticatorResponseBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
                authenticatorResponseBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.morningfarmreport");
                authenticatorResponseBundle.putString(AccountManager.KEY_AUTHTOKEN, accessToken);

                // setResult must come before finish: AccountAuthActivity.finish sends this bundle
                // to the pending response, and it sends a cancellation when no bundle is set.
                MFRAuthenticatorLoginActivity.this.setResult(authenticatorResponseBundle);
                MFRAuthenticatorLoginActivity.this.finish();
            }
        });
    }

    public void onClick(final View view) {
        if (view.getId() == R.id.btnLogin) {
            this.setLoading(true);
            // The request is asynchronous; this activity receives the outcome through onSuccess or
            // onError.
            MfrAuthentication.Login.login(this, this.emailField.getText().toString(), this.passwordField.getText().toString(), this);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mfr_authenticator_login);
        ViewStyler.setUpToolbar(this);
        ViewStyler.applyFonts(this);

        // The activity can be started by the authenticator service without the host app having
        // configured the library. onSuccess calls LibraryConfig.getClient, which throws if the
        // library is not initialized.
        if (!LibraryConfig.isInitialized()) {
            LibraryConfig.initialize(LibraryConfig.Client.MORNING_FARM_REPORT, LibraryConfig.Environment.PRODUCTION, this);
        }

        this.accountManager = AccountManager.get(this);

        this.emailField = (EditText) this.findViewById(R.id.etEmailAddress);
        this.passwordField = (EditText) this.findViewById(R.id.etPassword);
        this.rememberPasswordBox = (CompoundButton) this.findViewById(R.id.cbSavePassword);
        this.loginButton = (Button) this.findViewById(R.id.btnLogin);
        this.progressBar = (ProgressBar) this.findViewById(R.id.pbLogin);
        this.logoView = (ImageView) this.findViewById(R.id.ivProductLogo);

        // A missing "Client" extra means MORNING_FARM_REPORT, which shows no logo through the
        // default branch.
        final LibraryConfig.Client client = (this.getIntent().getStringExtra("Client") != null) ? LibraryConfig.Client.valueOf(this.getIntent().getStringExtra("Client")) : LibraryConfig.Client.MORNING_FARM_REPORT;
        switch (client) {
            case POCKET_RAIN_GAUGE:
                this.logoView.setImageResource(R.drawable.prg_logo_text);
                this.logoView.setVisibility(View.VISIBLE);
                break;

            case POCKET_SPRAY_SMART:
                this.logoView.setImageResource(R.drawable.pss_logo_stacked);
                this.logoView.setVisibility(View.VISIBLE);
                break;

            default:
                this.logoView.setVisibility(View.GONE);
                break;
        }

        // When the service passes a known e-mail, the field is prefilled and focus goes to the
        // password.
        if (this.getIntent().hasExtra("mfr_email_address")) {
            this.emailField.setText(this.getIntent().getStringExtra("mfr_email_address"));
            this.passwordField.requestFocus();
        } else {
            this.emailField.requestFocus();
        }

        // Existing accounts of this type are removed without waiting for the result, so the login
        // creates the only account.
        final Account[] accounts = this.accountManager.getAccountsByType("com.morningfarmreport");
        if (accounts.length > 0) {
            for (final Account account : accounts) {
                this.accountManager.removeAccount(account, null, null);
            }
        }
    }
}
