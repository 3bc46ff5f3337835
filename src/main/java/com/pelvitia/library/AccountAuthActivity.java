/*
 * Base activity for screens started by an account authenticator. onCreate takes the
 * AccountAuthenticatorResponse from the launching intent. Subclasses store a result through
 * setResult. finish then sends that result to the waiting caller, or sends a cancellation when no
 * result was stored.
 */
package com.pelvitia.library;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class AccountAuthActivity extends AppCompatActivity
{
	private AccountAuthenticatorResponse pendingResponse = null;
	private Bundle resultBundle = null;

	public final void setResult(final Bundle bundle)
	{
		this.resultBundle = bundle;
	}

	@Override
	public void finish()
	{
		if (this.pendingResponse != null) {
			if (this.resultBundle != null) {
				this.pendingResponse.onResult(this.resultBundle);
			} else {
				this.pendingResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Clearing the response means a second finish call does not answer the caller again.
			this.pendingResponse = null;
		}
		super.finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.pendingResponse = this.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (this.pendingResponse != null) {
			this.pendingResponse.onRequestContinued();
		}
	}
}
