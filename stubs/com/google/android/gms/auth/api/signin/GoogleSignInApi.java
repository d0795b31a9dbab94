// Stand-in for Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin); reads a simulated result.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    /** The failure message when the result Intent names no account. */
    public static final String CANCELLED_MESSAGE = "Sign-in cancelled";

    public GoogleSignInApi() {
    }

    /**
     * Null for null data (a sign-in screen left with Back returns none), as the real API. Succeeds,
     * and stores the account, when data carries an account name in the extra
     * AccountManager.KEY_ACCOUNT_NAME ("authAccount"); otherwise fails with
     * CommonStatusCodes.CANCELED and the message CANCELLED_MESSAGE.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return new GoogleSignInResult(null,
                    new Status(CommonStatusCodes.CANCELED, CANCELLED_MESSAGE));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name);
        GoogleSignIn.setAccount(account);
        return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
    }
}
