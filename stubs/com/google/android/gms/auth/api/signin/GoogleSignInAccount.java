// Stand-in for Google's sign-in service: the account that signed in.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    /**
     * Holds only an account here; the library class also carries email, id and granted scopes.
     */
    public Account getAccount() {
        return account;
    }
}
