// Stand-in for Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin): an account name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /** The account name the sign-in result carried. */
    public String getEmail() {
        return email;
    }
}
