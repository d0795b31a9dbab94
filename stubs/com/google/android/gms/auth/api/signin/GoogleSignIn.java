// Stand-in for Play services' GoogleSignIn (com.google.android.gms.auth.api.signin); keeps the account in memory.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

/** Nobody is signed in at first; the account lives in a static field for the life of the process. */
public final class GoogleSignIn {

    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    /** The signed-in account, or null when signed out. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    /**
     * The options are ignored here, while the library's client signs in with the scopes they
     * request.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    static GoogleSignInAccount getAccount() {
        return account;
    }

    static void setAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
    }
}
