// Stand-in for Google's sign-in service: hands out the intent that asks for an account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        // The action and the extra are this stub's own; the library's intent opens Google's
        // sign-in screen.
        return new Intent(ACTION_SIGN_IN).putExtra("scopes", options.getScopes());
    }
}
