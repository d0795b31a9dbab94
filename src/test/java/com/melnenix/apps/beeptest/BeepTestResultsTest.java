/*
 * Drives ResultsActivity under Robolectric from the extras the game sends, then checks what the
 * screen shows, what it stores in the shared preferences and what each button starts. Every test
 * builds the screen from resultsIntent, mostly through results(), which pauses the Choreographer
 * so that time moves only as the test runs it. prefs() is seeded before the screen is built,
 * because the screen reads and updates those values while it loads. Dialogs are found by the tag
 * "w" on the fragment manager. Started screens are read one at a time with nextStarted, and
 * sign-in and leaderboard results are fed back with receiveResult.
 */
package com.melnenix.apps.beeptest;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.melnenix.apps.beeptest.BeepTestGameTest.run;
import static com.melnenix.apps.beeptest.BeepTestGameTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ResultsActivity as the game starts it: score, gold, stats and trophies, the rate and donate
 * prompts, try again and home, the store and social links, and the leaderboard.
 */
public class BeepTestResultsTest extends AppTestBase {

    /**
     * Result data for a successful sign-in, carrying only the account-name extra. It is handed
     * back as the sign-in activity's result, and the last test passes it in as an earlier sign-in.
     */
    private static final Intent SIGNED_IN = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com");

    /** The extras TestActivity.startResults sends: stage 5 level 3, 2.5 s average, 60 bonus gold. */
    private static Intent resultsIntent() {
        // Both arrays have five entries, one for each index of the RoundsPlayed_ keys checked
        // below. The first test's 44 stored rounds at index 0 plus the 6 here give 50, and index 4
        // goes from 0 to 1.
        return new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class)
                .putExtra(TestActivity.STAGE, 5).putExtra(TestActivity.LEVEL, 3)
                .putExtra(TestActivity.BEEPH, 100f).putExtra(TestActivity.AVERAGETIME, 2.5f)
                .putExtra(TestActivity.WRONGANSWERS, new int[]{1, 2, 3, 4, 5})
                .putExtra(TestActivity.ROUNDSPLAYED, new int[]{6, 5, 3, 2, 1})
                .putExtra(TestActivity.WHATHOW, true).putExtra(TestActivity.BONUSGOLD, 60);
    }

    /**
     * Builds the screen with frames running, then pauses the Choreographer with a 50 ms frame
     * delay, so later frames come only as time is run. The reset first clears pause state that an
     * earlier test may have left. Focus is given before run(3200), so whatever the screen starts
     * on focus happens within that time and every later assertion sees the settled screen.
     */
    private static ActivityController<ResultsActivity> results() {
        ShadowChoreographer.reset();
        ActivityController<ResultsActivity> controller = Robolectric.buildActivity(ResultsActivity.class, resultsIntent()).setup();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(50));
        controller.windowFocusChanged(true);
        run(3200);
        return controller;
    }

    /**
     * Takes the next Intent recorded for from and checks that it targets screen. It also requires
     * from to be finishing, so a screen left on the stack under the new one fails; a null Intent
     * fails on getComponent.
     */
    private static void assertOpened(Activity from, Class<?> screen) {
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void scoreGoldStatsAndTrophiesThenRateAndTryAgain() {
        // Gold starts at 200, so the 315 earned in this game shows as 515. The 44 stored rounds at
        // index 0 plus the intent's 6 reach exactly 50, the count the multiply/add trophy needs.
        prefs().edit().putInt("Gold", 200).putInt("RoundsPlayed_0", 44).commit();
        ActivityController<ResultsActivity> controller = results();
        ResultsActivity r = controller.get();
        // 5·100000 + 3·10000 + (10000 - 2500); 18 levels: 180 gold + 75 for speed + 60 bonus.
        assertEquals("Score\n537500", view(r, R.id.RA_scoreTV).getText().toString());
        assertEquals("High score\n537500", view(r, R.id.RA_highScore).getText().toString());
        assertEquals("5", view(r, R.id.RA_stageNumber).getText().toString());
        assertEquals("3", view(r, R.id.RA_levelNumber).getText().toString());
        assertEquals("515", view(r, R.id.RA_goldValueTV).getText().toString());
        assertEquals(515, prefs().getInt("Gold", 0));
        assertEquals(537500, prefs().getInt("HighScore", 0));
        // GamesPlayed goes from 0 to 1, which makes this the first game. The rate prompt below
        // depends on that count, as the third-game donate test shows.
        assertEquals(1, prefs().getInt("GamesPlayed", 0));
        assertEquals(50, prefs().getInt("RoundsPlayed_0", 0));
        assertEquals(1, prefs().getInt("RoundsPlayed_4", 0));

        // New trophies: first game, under a second on a target, stage 5, 50 multiply/add rounds
        // (and the night owl before 5 am). The first is shown; "+N" lists them all.
        int won = 4 + (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 5 ? 1 : 0);
        for (int t : new int[]{0, 1, 7, 8}) assertTrue(prefs().getBoolean("TrophiesObtained_" + t, false));
        GameSettings settings = new GameSettings(r);
        assertEquals(settings.trophyNames.get(0), view(r, R.id.RA_awardNameTV).getText().toString());
        assertEquals(View.VISIBLE, r.findViewById(R.id.RA_extraTrophiesTV).getVisibility());
        assertEquals("+" + (won - 1) + " more", view(r, R.id.RA_extraTrophiesTV).getText().toString());
        r.findViewById(R.id.RA_extraTrophiesTV).performClick();
        DialogFragment trophies = (DialogFragment) r.getFragmentManager().findFragmentByTag("w");
        // The trophies dialog has one row in TD_content for each trophy won in this game.
        assertEquals(won, ((LinearLayout) trophies.getView().findViewById(R.id.TD_content)).getChildCount());
        trophies.dismiss();
        // The dismissal is let run before try again is pressed, because the next dialog is looked
        // up under the same tag.
        idle(100);

        // Game 1: try again first asks for a rating; the stars pay 1000 gold and open the store.
        r.findViewById(R.id.RA_tryAgainTV).performClick();
        DialogFragment rate = (DialogFragment) r.getFragmentManager().findFragmentByTag("w");
        assertTrue(rate instanceof RateDialog);
        rate.getView().findViewById(R.id.RD_stars).performClick();
        // 1515 is the 515 held after this game plus the 1000 paid for the rating.
        assertEquals(1515, prefs().getInt("Gold", 0));
        Intent store = nextStarted(r);
        assertEquals("market://details?id=com.melnenix.apps.beeptest", store.getDataString());
        // Only the store Intent has been started so far; try again has not yet moved on to the
        // game.
        assertNull(nextStarted(r));
        controller.pause().resume();   // back from the store: the prompt closes, try again goes on
        idle(100);
        assertOpened(r, TestActivity.class);
    }

    /** Fault: the trophies dialog the system recreated (on rotation, say) had lost its list and crashed. */
    @Test
    public void trophiesDialogListsTheTrophiesAgainWhenRecreated() {
        // Unlike results(), this leaves the Choreographer unpaused and moves time with idle(3200).
        ActivityController<ResultsActivity> controller =
                Robolectric.buildActivity(ResultsActivity.class, resultsIntent()).setup();
        controller.windowFocusChanged(true);
        idle(3200);
        controller.get().findViewById(R.id.RA_extraTrophiesTV).performClick();
        DialogFragment trophies = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("w");
        // The count is taken before recreate, so that the restored dialog can be compared with
        // what the first instance listed.
        int listed = ((LinearLayout) trophies.getView().findViewById(R.id.TD_content)).getChildCount();
        // recreate builds a new ResultsActivity whose fragment manager restores the dialog under
        // the same tag. The dialog must therefore be fetched again from controller.get().
        controller.recreate();
        trophies = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("w");
        assertEquals(listed, ((LinearLayout) trophies.getView().findViewById(R.id.TD_content)).getChildCount());
    }

    @Test
    public void donateOfferOnTheThirdGameThenHome() {
        // GamesPlayed 2 makes this the third game, where home offers the donate dialog. Trophies
        // 0, 1, 7 and 13 are marked as won before the screen loads.
        prefs().edit().putInt("GamesPlayed", 2).putBoolean("TrophiesObtained_0", true).putBoolean("TrophiesObtained_1", true)
                .putBoolean("TrophiesObtained_7", true).putBoolean("TrophiesObtained_13", true).commit();
        ResultsActivity r = results().get();
        assertEquals(View.VISIBLE, view(r, R.id.RA_tryAgainTV).getVisibility());
        // With those trophies already stored, RA_trophy is expected to show the tryagain drawable.
        assertEquals(R.drawable.tryagain, BeepTestGameTest.resId(((android.widget.ImageView) r.findViewById(R.id.RA_trophy)).getDrawable()));
        r.findViewById(R.id.RA_homeTV).performClick();
        DialogFragment donate = (DialogFragment) r.getFragmentManager().findFragmentByTag("w");
        assertTrue(donate instanceof DonateDialog);
        // Home starts nothing while the donate dialog is open; cancelling the dialog lets
        // MainActivity start.
        assertNull(nextStarted(r));
        donate.getDialog().cancel();   // closed with Back
        idle(100);
        Intent home = nextStarted(r);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The extra is read with a default of false, so an Intent that lacks RTNHOME fails the
        // check.
        assertTrue(home.getBooleanExtra("com.melnenix.apps.beeptest.RTNHOME", false));
    }

    @Test
    public void laterGamesGoStraightOnAndTheStoreAndSocialButtonsOpenTheirPages() {
        // From the fourth game on, neither prompt appears, so try again below goes straight to
        // TestActivity.
        prefs().edit().putInt("GamesPlayed", 3).commit();
        ResultsActivity r = results().get();
        r.findViewById(R.id.RA_rateTV).performClick();
        assertEquals("market://details?id=com.melnenix.apps.beeptest", nextStarted(r).getDataString());
        r.findViewById(R.id.RA_twitterB).performClick();
        assertEquals("http://www.twitter.com/SampleAppPage", nextStarted(r).getDataString());
        // checkActivities(true) makes Robolectric refuse Intents that no installed activity can
        // handle. The Instagram link therefore cannot open and the screen shows its toast instead;
        // the Twitter link above was checked while this was off.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no browser
        r.findViewById(R.id.RA_instagramB).performClick();
        assertEquals("Web browser not found", ShadowToast.getTextOfLatestToast());
        r.findViewById(R.id.RA_tryAgainTV).performClick();
        assertOpened(r, TestActivity.class);
    }

    /** Fault: after signing in here, the leaderboard was asked of a client that was never made. */
    @Test
    public void leaderboardOpensAfterSigningInHere() {
        ResultsActivity r = results().get();
        // The player is not signed in at the start, so the leaderboard button opens SigninDialog
        // (tag "w") instead of the board.
        r.findViewById(R.id.RA_leaderboardB).performClick();
        SigninDialog signin = (SigninDialog) r.getFragmentManager().findFragmentByTag("w");
        signin.getView().findViewById(R.id.SID_signInOutB).performClick();
        idle(100);
        ShadowActivity.IntentForResult signIn = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        // Hands SIGNED_IN back as the sign-in activity's result with RESULT_OK. From it the screen
        // is expected to go on to the board without another tap.
        shadowOf(r).receiveResult(signIn.intent, Activity.RESULT_OK, SIGNED_IN);
        idle(100);
        ShadowActivity.IntentForResult board = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.intent.getAction());
        // Both routes, the one after sign-in and the direct one below, must use request code 9004.
        assertEquals(9004, board.requestCode);
        r.findViewById(R.id.RA_leaderboardB).performClick();   // signed in now: straight there
        idle(100);
        assertEquals(9004, shadowOf(r).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signedInTheScoreGoesToTheBoardAndABetterBoardScoreComesBack() {
        // Both calls run before the screen is built, so the screen loads with a signed-in account
        // and 99000000 already on the board.
        Auth.GoogleSignInApi.getSignInResultFromIntent(SIGNED_IN);   // signed in earlier
        Games.getLeaderboardsClient(null, GoogleSignIn.getLastSignedInAccount(null))
                .submitScoreImmediate("leaderboard_placeholder_id", 99000000L);
        ResultsActivity r = results().get();
        // The board's 99000000 beats this game's 537500, so it replaces both the stored high score
        // and the label.
        assertEquals(99000000, prefs().getInt("HighScore", 0));
        assertEquals("High score\n99000000", view(r, R.id.RA_highScore).getText().toString());
    }
}
