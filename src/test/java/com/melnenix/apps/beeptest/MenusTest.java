/*
 * Walks the app's menus screen by screen with Robolectric, starting each one as the app would.
 * startControlled() sets up an activity, lets it lay out, pauses the choreographer and gives
 * focus; from then on run(ms) moves the clock in 16 ms steps, so animations see every frame. The
 * @After hook unpauses it for the next test. answerSignIn() answers the sign-in request a host
 * started, and assertOpened() checks which screen came next and that the old one is finishing. The
 * tests cover the launcher's sign-in paths, the title screen, settings, both menus, the
 * leaderboard's sign-in dialog, animations ending with their screens, and the trophies.
 */
package com.melnenix.apps.beeptest;

import android.accounts.AccountManager;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the launcher through the title screen, settings, the main menu, the test menu with its
 * sign-in dialog, and the trophies, each screen started as the app starts it.
 */
public class MenusTest extends AppTestBase {

    /**
     * Result data for a successful sign-in, carrying only the account-name extra; cancelled
     * answers pass null instead.
     */
    private static final Intent SIGNED_IN =
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com");

    /** Moves the clock a frame at a time (one long step would skip the frames of animations). */
    private static void run(long ms) {
        // Each step is 16 ms, and ms is rounded up to the next multiple of 16, so run(50) moves
        // the clock 64 ms in four steps.
        for (long t = 0; t < ms; t += 16) idle(16);
    }

    @After
    public void unpauseFrames() { // start() pauses them
        ShadowChoreographer.setPaused(false);
    }

    /** Starts a screen; frames then come only as run(ms) moves the clock, so its timing shows. */
    private static <T extends Activity> ActivityController<T> startControlled(Class<T> screen, Intent intent) {
        // The paused flag is read before setup. On a test's first start, frames still run and
        // setup lays the window out itself; once a previous start has paused them, run(50) must do
        // it.
        boolean paused = ShadowChoreographer.isPaused();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        if (paused) run(50); // lays the window out
        // From here the choreographer stays paused until the @After hook, so every later start in
        // the same test takes the run(50) branch.
        ShadowChoreographer.setPaused(true);
        controller.windowFocusChanged(true);
        return controller;
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return startControlled(screen, intent).get();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // The default is a plain explicit Intent with no extras.
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static void assertOpened(Activity from, Class<?> screen) {
        Intent next = nextStarted(from);
        assertNotNull("nothing started from " + from, next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Demands that a start happened, that it names the expected class, and that the old screen
        // is finishing, so a screen that opens the next one but stays alive fails.
        assertTrue(from.isFinishing());
    }

    /** Answers the sign-in screen the host opened (request 9001) with the given result. */
    private static void answerSignIn(Activity host, int resultCode, Intent data) {
        // Takes the host's next start-for-result and checks it is the sign-in action with request
        // code 9001 before feeding back the result; the 100 ms run lets the host handle that
        // result.
        ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(9001, signIn.requestCode);
        shadowOf(host).receiveResult(signIn.intent, resultCode, data);
        run(100);
    }

    private static void clickOk(android.app.AlertDialog message) {
        // The neutral button is the one pressed, and the dialog must be closed after 100 ms.
        message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        run(100);
        assertFalse(message.isShowing());
    }

    /** Four taps colour BEEP a letter at a time red, then it fades from red to orange. */
    private static void beepEasterEgg(TextView beep) {
        // After tap i, the first span ends at letter i and its colour, taken from the low 24 bits,
        // is 0xc90000; 600 ms passes between taps.
        for (int i = 1; i <= 3; i++) {
            beep.performClick();
            Spanned text = (Spanned) beep.getText();
            ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
            assertEquals(i, text.getSpanEnd(spans[0]));
            assertEquals(0xc90000, spans[0].getForegroundColor() & 0xffffff);
            run(600);
        }
        // The fourth tap colours the whole word through the text colour instead of a span; 1100 ms
        // later it has reached 0xffffa63a and the view is clickable.
        beep.performClick();
        assertEquals("BEEP", beep.getText().toString());
        assertEquals(0xffc90000, beep.getCurrentTextColor());
        run(1100);
        assertEquals(0xffffa63a, beep.getCurrentTextColor());
        assertTrue(beep.isClickable());
    }

    @Test
    public void launchWithSignInResultSignsInAndHandsOn() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        idle(100);
        // The 100 ms idle lets the launcher request sign-in before the request is answered.
        answerSignIn(logo, Activity.RESULT_OK, SIGNED_IN);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(logo));
        // A successful sign-in leaves no dialog and keeps SignedOut false, and the first run then
        // goes to the tutorial.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prefs().getBoolean("SignedOut", false));
        idle(2500);
        assertOpened(logo, TutorialActivity.class);
    }

    /**
     * Faults: with another animation scale the launch went on behind its blocking dialog; left
     * while the silent sign-in was answering, it never signed in or went on.
     */
    @Test
    public void launchWaitsForTheAnimationScaleAndSignsInAfterBeingLeft() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // With an animator duration scale other than 1, after 2500 ms the launcher shows a dialog
        // and has started neither sign-in nor the next screen.
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f);
        ActivityController<LogoActivity> controller = Robolectric.buildActivity(LogoActivity.class).setup();
        idle(2500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertNull(nextStarted(controller.get()));
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // With the scale set back to 1, replaying the return to the foreground makes the launcher
        // request sign-in.
        controller.pause().stop().restart().start().resume();   // back from the settings
        idle(100);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());

        // Left before the silent sign-in answers, then come back to.
        controller = Robolectric.buildActivity(LogoActivity.class).create().start().resume();
        controller.pause().stop();
        idle(100);
        controller.restart().start().resume();
        idle(100);
        answerSignIn(controller.get(), Activity.RESULT_OK, SIGNED_IN);
        idle(2500);
        assertOpened(controller.get(), TutorialActivity.class);
    }

    @Test
    public void titleScreenIntroBeepAndBegin() {
        MainActivity main = start(MainActivity.class);
        TextView beep = main.findViewById(R.id.MA_beepTV);
        View cog = main.findViewById(R.id.MA_settingsIV);
        assertEquals(View.INVISIBLE, beep.getVisibility());
        // BEEP stays hidden through 1500 ms; by 2500 ms all four words and the cog are shown.
        run(1000 + 500);
        assertEquals(View.INVISIBLE, beep.getVisibility());
        run(1000);
        for (int id : new int[]{R.id.MA_theTV, R.id.MA_beepTV, R.id.MA_testTV, R.id.MA_beginTV})
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, cog.getVisibility());

        beepEasterEgg(beep);

        main.findViewById(R.id.MA_beginTV).performClick();
        // Begin starts nothing within 900 ms and the menu by 1100 ms.
        run(900);
        assertNull(nextStarted(main));
        run(200);
        assertOpened(main, MenuActivity.class);

        // A tap on the screen skips the intro; RTNHOME skips it at once.
        main = start(MainActivity.class);
        // One click on the root layout shows BEEP without any clock steps.
        main.findViewById(R.id.MA_layout).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.MA_beepTV).getVisibility());
        // With RTNHOME set, the Begin text and the cog are visible straight after start, with no
        // run at all.
        main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.RTNHOME, true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.MA_beginTV).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.MA_settingsIV).getVisibility());

        // Fault: paused before its first focus (as behind the animation-scale dialog), it crashed;
        // the intro plays once focus comes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The choreographer is still paused from the starts above, so run(50) is what lays this
        // window out before focus arrives.
        controller.pause().resume();
        run(50);
        controller.windowFocusChanged(true);
        run(2600);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.MA_beepTV).getVisibility());
    }

    private static SettingsDialog openSettings(MainActivity main) {
        main.findViewById(R.id.MA_settingsIV).performClick();
        run(100);
        // The settings dialog is looked up by the fragment tag "w", the same tag the leaderboard
        // test uses for its SigninDialog.
        SettingsDialog settings = (SettingsDialog) main.getFragmentManager().findFragmentByTag("w");
        assertTrue(settings.getDialog().isShowing());
        return settings;
    }

    @Test
    public void settingsVolumeVersionAndSignInOut() {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra(MainActivity.RTNHOME, true));
        run(100);
        SettingsDialog settings = openSettings(main);
        View view = settings.getView();
        ((SeekBar) view.findViewById(R.id.SD_soundSB)).setProgress(3);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Version 1.0", ((TextView) view.findViewById(R.id.SD_versionName)).getText().toString());
        TextView button = view.findViewById(R.id.SD_signInOutB);
        assertEquals("Sign in", button.getText().toString());

        // Sign in: SignedOut is cleared, the silent try fails, the sign-in screen answers.
        prefs().edit().putBoolean("SignedOut", true).apply();
        button.performClick();
        // The click clears SignedOut at once, before any result; the 100 ms run that follows lets
        // the sign-in screen be requested.
        assertFalse(prefs().getBoolean("SignedOut", true));
        run(100);
        answerSignIn(main, Activity.RESULT_OK, SIGNED_IN);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(main));
        // After signing in, the settings dialog is either gone or no longer showing, so it is
        // reopened and read fresh below.
        assertFalse(settings.getDialog() != null && settings.getDialog().isShowing());

        // Sign out from the reopened dialog.
        settings = openSettings(main);
        // The button is read again from the new dialog's view; the earlier reference belongs to
        // the dismissed dialog.
        button = settings.getView().findViewById(R.id.SD_signInOutB);
        assertEquals("Sign out", button.getText().toString());
        button.performClick();
        run(100);
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
        // Signing out clears the account and sets SignedOut back to true.
        assertTrue(prefs().getBoolean("SignedOut", false));

        // A cancelled sign-in (no result intent, so no sign-in result) shows the message, and OK
        // closes it.
        settings = openSettings(main);
        settings.getView().findViewById(R.id.SD_signInOutB).performClick();
        run(100);
        answerSignIn(main, Activity.RESULT_CANCELED, null);
        // The message is a framework AlertDialog, taken as the latest one Robolectric recorded.
        android.app.AlertDialog message = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals("You couldn't sign in", shadowOf(message).getMessage().toString());
        clickOk(message);
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
    }

    @Test
    public void mainMenuRowsOpenTheirScreensAndExitGoesHome() {
        int[] rows = {R.id.MenuA_taketestLayout, R.id.MenuA_practiceLayout, R.id.MenuA_challengesLayout,
                R.id.MenuA_shopLayout};
        Class<?>[] screens = {TestMenuActivity.class, PracticeMenuActivity.class, ChallengesActivity.class,
                ShopActivity.class};
        for (int i = 0; i < rows.length; i++) {
            MenuActivity menu = start(MenuActivity.class);
            View row = menu.findViewById(rows[i]);
            // Each row gets a fresh menu. The shop row is hidden at start and shown after 800 ms;
            // a tapped row starts nothing within 600 ms and starts its screen by 750 ms.
            assertEquals(View.INVISIBLE, menu.findViewById(R.id.MenuA_shopLayout).getVisibility());
            run(800);
            assertEquals(View.VISIBLE, menu.findViewById(R.id.MenuA_shopLayout).getVisibility());
            assertTrue(row.isClickable());
            row.performClick();
            run(600);
            assertNull(nextStarted(menu));
            run(150);
            assertOpened(menu, screens[i]);
        }
        MenuActivity menu = start(MenuActivity.class);
        run(800);
        // The same four-tap BEEP colouring is checked on the main menu's title.
        beepEasterEgg((TextView) menu.findViewById(R.id.MenuA_beepTV));
        menu.findViewById(R.id.MenuA_exit).performClick();
        Intent home = nextStarted(menu);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Exit sets RTNHOME true, so the title screen it returns to skips its intro; Back below
        // does the same.
        assertTrue(home.getBooleanExtra(MainActivity.RTNHOME, false));
        menu = start(MenuActivity.class);
        menu.onBackPressed();
        assertTrue(nextStarted(menu).getBooleanExtra(MainActivity.RTNHOME, false));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void testMenuRowsOpenTheirScreensAndExitGoesBack() {
        int[] rows = {R.id.TMA_taketestLayout, R.id.TMA_tutorialLayout, R.id.TMA_trophiesLayout};
        Class<?>[] screens = {TestActivity.class, TutorialActivity.class, AchievementsActivity.class};
        // waits[i] is when each row's screen is due: nothing may start by waits[i] - 100 ms, and
        // it must have started by waits[i] + 50 ms.
        long[] waits = {1000, 1000, 700};
        for (int i = 0; i < rows.length; i++) {
            TestMenuActivity menu = start(TestMenuActivity.class);
            LinearLayout row = menu.findViewById(rows[i]);
            assertEquals(View.INVISIBLE, menu.findViewById(R.id.TMA_leaderboardLayout).getVisibility());
            run(700);
            // After 700 ms the row's second child is visible and the row takes clicks.
            assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
            assertTrue(row.isClickable());
            row.performClick();
            run(waits[i] - 100);
            assertNull(nextStarted(menu));
            run(150);
            assertOpened(menu, screens[i]);
        }
        TestMenuActivity menu = start(TestMenuActivity.class);
        // Both Exit and Back lead to the main menu and finish this screen.
        menu.findViewById(R.id.TMA_exit).performClick();
        assertOpened(menu, MenuActivity.class);
        menu = start(TestMenuActivity.class);
        menu.onBackPressed();
        assertOpened(menu, MenuActivity.class);
    }

    @Test
    public void leaderboardAsksToSignInThenOpens() {
        TestMenuActivity menu = start(TestMenuActivity.class);
        run(700);
        menu.findViewById(R.id.TMA_leaderboardLayout).performClick();
        // With no account signed in, the tap opens a SigninDialog under the tag w instead of the
        // leaderboard.
        SigninDialog signin = (SigninDialog) menu.getFragmentManager().findFragmentByTag("w");
        assertTrue(signin.getDialog().isShowing());
        TextView button = signin.getView().findViewById(R.id.SID_signInOutB);
        assertEquals("Sign in", button.getText().toString());

        // A cancelled sign-in shows the message; the dialog stays.
        button.performClick();
        run(100);
        answerSignIn(menu, Activity.RESULT_CANCELED, null);
        clickOk((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // A cancelled sign-in leaves the SigninDialog showing once OK closes the message, so the
        // user can try again.
        assertTrue(signin.getDialog().isShowing());

        // Signing in dismisses it, and the host's onDismiss opens the leaderboard.
        button.performClick();
        run(100);
        answerSignIn(menu, Activity.RESULT_OK, SIGNED_IN);
        run(100);
        ShadowActivity.IntentForResult board = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.intent.getAction());
        // The leaderboard is started for result with request code 9004, apart from sign-in's 9001.
        assertEquals(9004, board.requestCode);

        // Signed in, the leaderboard opens at once.
        menu = start(TestMenuActivity.class);
        run(700);
        menu.findViewById(R.id.TMA_leaderboardLayout).performClick();
        run(100);
        assertNull(menu.getFragmentManager().findFragmentByTag("w"));
        assertEquals(9004, shadowOf(menu).getNextStartedActivityForResult().requestCode);
    }

    /** Fault: the menus' endless cardiogram animations ran on after their screens were gone. */
    @Test
    public void cardiogramAnimationsEndWithTheirScreens() {
        Class<?>[] screens = {MenuActivity.class, TestMenuActivity.class, AchievementsActivity.class,
                PracticeMenuActivity.class, ChallengesActivity.class, CalculateLevelMenuActivity.class, ShopActivity.class};
        for (Class<?> screen : screens) {
            // asSubclass lets each class in the list be started through the generic
            // startControlled.
            ActivityController<? extends Activity> controller = startControlled(screen.asSubclass(Activity.class),
                    new Intent(RuntimeEnvironment.getApplication(), screen));
            run(2000);
            // After 2000 ms at least one animator must be running on each screen.
            assertTrue(ValueAnimator.getCurrentAnimationsCount() > 0);
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            run(100);
            // ValueAnimator's count is global, so any animator still running from this screen, 100
            // ms after Back and destroy, fails the check.
            assertEquals(screen.getSimpleName(), 0, ValueAnimator.getCurrentAnimationsCount());
        }
    }

    @Test
    public void trophiesShowTicksCrossesAndTheHighScore() {
        // Trophies 0 and 16 are stored as won, and the high score as 312345.
        prefs().edit().putBoolean("TrophiesObtained_0", true).putBoolean("TrophiesObtained_16", true)
                .putInt("HighScore", 312345).apply();
        AchievementsActivity trophies = start(AchievementsActivity.class);
        run(500);
        LinearLayout list = trophies.findViewById(R.id.LG_layout);
        // The list holds one row for each of the 17 trophies, checked here by index.
        assertEquals(17, list.getChildCount());
        for (int i = 0; i < 17; i++) {
            View row = list.getChildAt(i);
            boolean won = i == 0 || i == 16;
            ImageView tick = row.findViewById(R.id.TL_tickBox);
            assertEquals(won ? R.drawable.green_tick : R.drawable.red_cross,
                    shadowOf(tick.getDrawable()).getCreatedFromResId());
            // The row background is a LayerDrawable whose first layer is a ColorDrawable carrying
            // the won or lost colour.
            int colour = ((ColorDrawable) ((LayerDrawable) row.getBackground()).getDrawable(0)).getColor();
            assertEquals(won ? 0xffc8e6c9 : 0xffffcdd2, colour);
        }
        assertEquals("312345", ((TextView) trophies.findViewById(R.id.AA_highscore)).getText().toString());
        // For the stored 312345, the screen shows the number as stored, stage 3 and level 1.
        assertEquals("3", ((TextView) trophies.findViewById(R.id.AA_stage)).getText().toString());
        assertEquals("1", ((TextView) trophies.findViewById(R.id.AA_level)).getText().toString());
        trophies.findViewById(R.id.AA_exit).performClick();
        // Exit and Back both return to the test menu and finish the trophies screen.
        assertOpened(trophies, TestMenuActivity.class);
        trophies = start(AchievementsActivity.class);
        trophies.onBackPressed();
        assertOpened(trophies, TestMenuActivity.class);
    }
}
