/*
 * Robolectric base class that every test here extends. Before each test it gives every media
 * source a fixed length, clears the MusicPlayer singleton, resets billing test state and signs out
 * any game account; after each test it clears the singleton again. Its static helpers give tests
 * the app's shared preferences, a way to move the main looper's clock, and the next activity a
 * given activity launched.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup shared by the tests: media the player can "load", a fresh MusicPlayer singleton, and
 * the stand-ins' state (account, billing products) cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void setUpHost() throws Exception {
        // Every data source the shadow MediaPlayer is handed reports a 1000 ms duration and no
        // preparation delay, so the players the game creates can prepare and play on the host.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Cleared before each test too, so the first test in a run starts from the same empty
        // singleton as the rest.
        resetMusicPlayer();
        BillingClient.resetTestState();
        // Signs out any account a previous test signed in, so sign-in state starts empty.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }

    @After
    public void tearDownHost() throws Exception {
        resetMusicPlayer();
    }

    private static void resetMusicPlayer() throws Exception {
        // Reflection reaches MusicPlayer's private static instance field; setting it with a null
        // target (the field is static) to null drops the singleton, so no player object carries
        // over from one test to the next.
        Field instance = MusicPlayer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the file the game keeps its gold in, as hintSoundAndExit
        // shows by seeding Gold here and reading the charge back after a hint.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.melnenix.apps.beeptest", 0);
    }

    /** Runs the main looper's clock forward by ms. */
    static void idle(long ms) {
        // Runs every main-looper task falling due within the next ms milliseconds; with the
        // choreographer paused in BeepTestGameTest.start, animation frames advance only through
        // this.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The next activity the given one started, or null. */
    static Intent nextStarted(Activity activity) {
        // Each call removes the intent it returns from the shadow's queue, so a second call gives
        // the launch after it, or null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
