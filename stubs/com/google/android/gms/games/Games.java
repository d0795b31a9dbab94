// Stand-in for Play Games' Games entry point (com.google.android.gms.games); there is no game server here.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        // Ignores both arguments, which Play Games uses.
        return new LeaderboardsClient();
    }
}
