// Stand-in for Play services' GoogleSignInClient (com.google.android.gms.auth.api.signin); no Play services app here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * getSignInIntent builds its own Intent here; nothing resolves it, so starting it unchecked throws
 * ActivityNotFoundException.
 */
public class GoogleSignInClient {

    /** Action of the Intent getSignInIntent returns; nothing on this device handles it. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    GoogleSignInClient() {
    }

    /** Succeeds with the stored account; fails with SIGN_IN_REQUIRED while none is stored. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getAccount();
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    /** Forgets the stored account. */
    public Task<Void> signOut() {
        GoogleSignIn.setAccount(null);
        return Tasks.forResult(null);
    }

    /**
     * The sign-in screen's Intent. Its result goes to Auth.GoogleSignInApi.getSignInResultFromIntent,
     * which succeeds when the result carries AccountManager.KEY_ACCOUNT_NAME ("authAccount").
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
