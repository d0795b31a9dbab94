// Stand-in for Play services' GoogleSignInResult (com.google.android.gms.auth.api.signin).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        // Judged by account, not status as in Play services.
        return account != null;
    }

    public Status getStatus() {
        return status;
    }
}
