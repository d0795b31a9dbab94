// Stand-in for Play services' GoogleApiAvailability (com.google.android.gms.common): always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Answers ConnectionResult.SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        // The real check can report Play services missing or outdated.
        return ConnectionResult.SUCCESS;
    }
}
