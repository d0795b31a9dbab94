// Stand-in for Play services' GoogleSignInOptions (com.google.android.gms.auth.api.signin): a token only.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /**
     * Holds no scopes, unlike Play services.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }
}
