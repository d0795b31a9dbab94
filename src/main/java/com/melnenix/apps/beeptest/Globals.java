/*
 * Holds shared string constants and one lazily created instance.
 */
package com.melnenix.apps.beeptest;

import android.util.Log;

public class Globals {
    public static final String GOLD = "Gold";

    static final String MEMORY_LEVEL = "MEMORY_LEVEL";
    static final String REASONING_LEVEL = "REASONING_LEVEL";
    static final String REFLEX_LEVEL = "REFLEX_LEVEL";
    static final String CALCULATE_LEVEL = "CALCULATE_LEVEL";
    static final String HIGHSCORE = "HighScore";
    static final String GAMESPLAYED = "GamesPlayed";
    static final String FIRSTRUN = "FirstRun";
    static final String SIGNEDOUT = "SignedOut";
    static final String CREATEDNOTIFICATIONS = "CreatedNotifications";
    static final String UPDATENOTIFICATIONS= "UpdateNotifications";
    static final String UNLOCKFULLGAME = "UnlockFullGame";

    private static final String TAG = "Globals";

    private Globals() {
    }

    private static Globals instance;

    /**
     * Synchronized so that two threads making the first call cannot each create an instance; the
     * instance itself carries no state, since all the constants are static.
     */
    public static synchronized Globals getInstance() {
        Log.w(TAG, "getInstance");
        if (instance == null) {
            Log.w(TAG, "instance is null");
            instance = new Globals();
        }
        return instance;
    }
}
