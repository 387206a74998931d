// Stand-in for Google's sign-in service (not reachable here): the sign-in activity's result
// intent names the account in its "authAccount" extra; the last account signed in is remembered.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_ACCOUNT = "authAccount";
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // The context is ignored here: the account lives in a static field, null until
        // getSignedInAccountFromIntent succeeds, unlike the library's stored sign-in.
        return lastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (name == null) {
            return Tasks.forException(new IllegalStateException("No account in the sign-in result"));
        }
        lastAccount = new GoogleSignInAccount(new Account(name, "com.google"));
        return Tasks.forResult(lastAccount);
    }
}
