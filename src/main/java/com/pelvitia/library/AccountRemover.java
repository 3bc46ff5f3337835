package com.pelvitia.library;

import android.accounts.Account;

public abstract class AccountRemover {
    // Goes through the authenticator, whose getAccountRemovalAllowed logs the account out
    public static void removeAccount() {
        final Account account = MfrAccountManager.getAccount();

        if (account != null) {
            MfrAccountManager.accountManager.removeAccount(account, null, null, null);
        }
    }
}
