/*
 * Drives the Reflex game under Robolectric, opening a level either by clicking its tile in the
 * level menu or with an Intent built the same way the menu builds it, and running it until its
 * results panel shows. Frame callbacks stay paused, so only idle, frames and live move the
 * looper's clock. live keeps that clock level with real time so that rows released in real time
 * meet the animations. The helpers read what the tests act on: targets are the layout's children
 * past a static count, their kind comes from drawable constant state, and their lane from x. The
 * tests then tap bins and check messages, saved prefs, gold and the next screen started.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static com.melnenix.apps.beeptest.MemoryTest.dialog;
import static com.melnenix.apps.beeptest.ChallengesTest.frames;
import static com.melnenix.apps.beeptest.MemoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Reflex, started from its level menu's tiles (from level 6 on, which the menu keeps for the full
 * game, with the Intent the menu builds). Rows are released by a java.util.Timer in real time, so
 * the main looper's clock is kept level with the wall clock while a level runs.
 */
public class ReflexTest extends AppTestBase {

    /** SPEEDFACTOR the Reflex level menu gives levels 1..40. */
    static final float[] SPEED = {1, 1, 1, 1, 1.2f, 1.4f, 3, 1, 1.2f, 1, 1.5f, 1, 2, 2, 3, 2, 3, 4, 1, 2, 2, 3, 3, 3,
            2, 3, 4, 3, 5, 4.5f, 3, 4, 4, 4, 5, 5, 4, 4, 4, 4};
    /**
     * Target drawables in kind order 0..3 (blue, orange, red, white). kind compares against these,
     * and menuIntent uses entries 1..3 as the opening GIF.
     */
    static final int[] KINDS = {R.drawable.reflex_target_levellist, R.drawable.reflex_target_orange_levellist,
            R.drawable.reflex_target_red_levellist, R.drawable.reflex_target_white_levellist};

    @Before
    public void pauseFrames() {
        // With frames paused, animations advance only when a test moves the looper's clock, so
        // their progress follows the test's own idle and frames calls.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Returns exactly the Intent the menu sends. The menu is set up, idled 20 ms and focused
     * before tile n is clicked, and the Intent that click started is returned.
     */
    static Intent tile(int n) {
        ReflexLevelMenuActivity menu = Robolectric.buildActivity(ReflexLevelMenuActivity.class).setup().get();
        idle(20);
        menu.onWindowFocusChanged(true);
        ChallengesTest.tile(menu, n).performClick();
        return nextStarted(menu);
    }

    /**
     * Rebuilds the menu's Intent for level n in 1..40, where n-1 indexes SPEED. SPEEDFACTOR is
     * added only when the speed is not 1: n=7 reads SPEED[6]=3 and gets SPEEDFACTOR 3, while n=12
     * reads SPEED[11]=1 and gets none.
     */
    static Intent menuIntent(int n) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReflexActivity.class).putExtra("LEVEL", n);
        if (SPEED[n - 1] != 1) intent.putExtra("SPEEDFACTOR", SPEED[n - 1]);
        int[] openers = {8, 12, 19};
        int[] messages = {R.string.reflexinstructions4, R.string.reflexinstructions5, R.string.reflexinstructions6};
        // openers and messages are parallel. Index k picks the level, its instruction text and the
        // kind one past k, so level 8 opens with orange, 12 with red and 19 with white.
        for (int k = 0; k < 3; k++) if (n == openers[k]) intent.putExtra("GIF", KINDS[k + 1])
                .putExtra("MESSAGE", RuntimeEnvironment.getApplication().getString(messages[k]));
        return intent;
    }

    /** Starts the level and, if it opens with instructions, presses OK. */
    static ReflexActivity start(Intent intent) {
        ActivityController<ReflexActivity> c = Robolectric.buildActivity(ReflexActivity.class, intent).setup();
        idle(20);
        c.windowFocusChanged(true);
        // OK is pressed only when the Intent carries a MESSAGE, which menuIntent adds for levels
        // 8, 12 and 19.
        if (intent.hasExtra("MESSAGE")) c.get().findViewById(R.id.ReflexA_instructionsB).performClick();
        return c.get();
    }

    /** Runs the looper in frames, level with the wall clock, until done says so (at most 60 s). */
    static void live(BooleanSupplier done, Runnable eachFrame) throws InterruptedException {
        // wall is real time and clock is the looper's time, both in ms at the start. The inner
        // loop steps 16 ms frames until the looper has caught up with elapsed real time, running
        // eachFrame after each step. For example, after 40 ms of real time it steps three frames
        // (at 0, 16 and 32, each less than 40) and reaches 48.
        long wall = System.nanoTime() / 1000000, clock = SystemClock.uptimeMillis();
        // The 60 s cap is measured on the looper's clock, so a level that never reaches done ends
        // the wait and the caller's assertions decide.
        while (!done.getAsBoolean() && SystemClock.uptimeMillis() - clock < 60000) {
            while (SystemClock.uptimeMillis() - clock < System.nanoTime() / 1000000 - wall) {
                idle(16);
                eachFrame.run();
            }
            // Sleeping in real time lets the timer thread release rows between catch-up passes.
            Thread.sleep(5);
        }
    }

    static boolean resultsShown(Activity a) {
        // Used as live's stop condition: a level counts as finished once its results panel is
        // VISIBLE.
        return a.findViewById(R.id.ReflexA_results).getVisibility() == View.VISIBLE;
    }

    static void tap(Activity a, int bin) {
        ViewGroup bins = a.findViewById(R.id.ReflexA_binLayout);
        // Only an ACTION_DOWN at (1,1) is sent, straight to the bin child. The tests read the
        // message right afterwards, so the bin reacts to the down alone.
        bins.getChildAt(bin).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The targets falling now (views the game added to the screen), with their kind 0-3 (blue .. white). */
    static List<ImageView> targets(Activity a, int staticViews) {
        ViewGroup root = a.findViewById(R.id.ReflexA_layout);
        List<ImageView> list = new ArrayList<>();
        // Children before staticViews are the layout's own views, counted by the caller. Every
        // later child is taken to be a falling target and cast to ImageView.
        for (int i = staticViews; i < root.getChildCount(); i++) list.add((ImageView) root.getChildAt(i));
        return list;
    }

    static int kind(Activity a, ImageView target) {
        Drawable.ConstantState state = target.getDrawable().getConstantState();
        // Drawables loaded from the same resource share a ConstantState, so identity picks the
        // kind. The method returns -1 when none matches.
        for (int k = 0; k < 4; k++) if (a.getDrawable(KINDS[k]).getConstantState() == state) return k;
        return -1;
    }

    static int lane(Activity a, View target) {
        // The lane is x divided by a quarter of the layout width, truncated. On a 400 px layout, a
        // target at x=250 is in lane 2 (250/100).
        return (int) (target.getX() / (a.findViewById(R.id.ReflexA_layout).getWidth() / 4f));
    }

    /** Where a target's top edge is fully inside a bin ("great"), from the bins' place on screen. */
    static boolean centred(Activity a, View target) {
        View bins = a.findViewById(R.id.ReflexA_binLayout);
        float top = bins.getY() + bins.getPaddingTop(), size = a.getResources().getDimension(R.dimen.targetsize);
        // Both bounds carry a 5 px margin, and the bin's padding is taken off top and bottom. With
        // bins at y 980, padding 20, height 300 and targetsize 100, top is 1000 and y must lie
        // between 1005 and 1155.
        return target.getY() > top + 5 && target.getY() < top + bins.getHeight() - 2 * bins.getPaddingTop() - size - 5;
    }

    @Test
    public void levelOnePlaysFromItsTileAMissNeverGoesBelowZeroAndNextOpensLevelTwo() throws Exception {
        // Known starting values let the run's changes be checked: a perfect run raises
        // REFLEX_LEVEL1 from 2 to 4 and adds 75 gold.
        prefs().edit().putInt("REFLEX_LEVEL1", 2).putInt("Gold", 100).apply();
        Intent intent = tile(1);
        assertEquals(ReflexActivity.class.getName(), intent.getComponent().getClassName());
        // Built by hand rather than through start, so the instruction panel can be checked before
        // OK is pressed.
        ActivityController<ReflexActivity> c = Robolectric.buildActivity(ReflexActivity.class, intent).setup();
        idle(20);
        c.windowFocusChanged(true);
        ReflexActivity a = c.get();
        ViewGroup panel = a.findViewById(R.id.ReflexA_instructions);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(a.getString(R.string.reflexinstructions1), text(a, R.id.ReflexA_instructionsTV));
        // The GIF is the panel's second child.
        assertEquals(a.findViewById(R.id.ReflexA_gif), panel.getChildAt(1));
        a.findViewById(R.id.ReflexA_instructionsB).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        frames(600);
        assertEquals("Ready?", text(a, R.id.ReflexA_countdownTV));
        frames(1000);
        assertEquals("BEEP", text(a, R.id.ReflexA_countdownTV));
        // Counted at BEEP, before any target is added, so every later child is a target.
        int staticViews = ((ViewGroup) a.findViewById(R.id.ReflexA_layout)).getChildCount();
        frames(1500);
        // The harmless mistake: a tap on an empty bin is a miss, and the score stays at 0.
        tap(a, 0);
        assertEquals("Miss!", text(a, R.id.ReflexA_message));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ReflexA_message).getVisibility());

        Set<View> tapped = new HashSet<>();
        // Each target is tapped in its own lane on the first frame it is centred. The set stops a
        // repeat tap while it stays centred over several frames.
        live(() -> resultsShown(a), () -> {
            for (ImageView t : targets(a, staticViews)) {
                if (centred(a, t) && tapped.add(t)) {
                    tap(a, lane(a, t));
                    assertEquals("Great!", text(a, R.id.ReflexA_message));
                }
            }
        });
        // All five targets of level 1 were caught, which rates Perfect, 100% and 100 + 75 gold.
        assertEquals(5, tapped.size());
        assertEquals("Perfect!", text(a, R.id.ReflexA_resultsTV));
        assertEquals("100%", text(a, R.id.ReflexA_percent));
        assertEquals("100 + 75", text(a, R.id.ReflexA_gold));
        assertEquals(4, prefs().getInt("REFLEX_LEVEL1", 0));
        assertEquals(175, prefs().getInt("Gold", 0));
        assertEquals("Next", text(a, R.id.ReflexA_forwardB));
        a.findViewById(R.id.ReflexA_forwardB).performClick();
        // Next starts the following level's Intent.
        assertEquals(2, nextStarted(a).getIntExtra("LEVEL", 0));
    }

    @Test
    @Config(qualifiers = "h1280dp")
    public void levelNineteenTappedInTheBinsIsPerfectAndNoLevelPairsAWhiteWithAnotherColour() throws Exception {
        // On a tall screen (a tablet's) a blue target leaves its bin while a white one released with it
        // still waits in its own: had they shared a row, that row would score 4 of its 2 points.
        ReflexActivity a = start(menuIntent(19));
        // Runs past OK and the countdown in frames before the static views are counted.
        frames(2990);
        int staticViews = ((ViewGroup) a.findViewById(R.id.ReflexA_layout)).getChildCount();
        // Each target but red is tapped once while fully in its bin; a white one late in its wait.
        Map<View, Long> inBin = new HashMap<>();
        Set<View> tapped = new HashSet<>();
        live(() -> resultsShown(a), () -> {
            for (ImageView t : targets(a, staticViews)) {
                int k = kind(a, t);
                // Red targets (kind 2) are never tapped; the others are tapped only while centred.
                if (k == 2 || !centred(a, t)) continue;
                // computeIfAbsent stores the time a target is first seen centred, so since is how
                // long it has stayed there. A white one waits 500 ms, and the others are tapped on
                // their first centred frame.
                long since = SystemClock.uptimeMillis() - inBin.computeIfAbsent(t, v -> SystemClock.uptimeMillis());
                if ((k != 3 || since >= 500) && tapped.add(t)) tap(a, lane(a, t));
            }
        });
        // Eighteen targets are tapped and the reds are left alone, and the run still rates Perfect
        // at 100%.
        assertEquals(18, tapped.size());
        assertEquals("Perfect!", text(a, R.id.ReflexA_resultsTV));
        assertEquals("100%", text(a, R.id.ReflexA_percent));
        // In every level a white target shares its row with no blue or orange one (whites and red may).
        for (int n = 1; n <= 40; n++) {
            try (BufferedReader file = new BufferedReader(new InputStreamReader(a.getAssets().open("ReflexLevels/level" + n + ".txt")))) {
                // Each line is a row. A row holding a 4 may contain only the characters 0, 3 and
                // 4, so whites share a row only with red.
                for (String row; (row = file.readLine()) != null; ) assertTrue("level" + n + ": " + row, !row.contains("4") || row.matches("[034]*"));
            }
        }
    }

    @Test
    public void aDoubleRowRatesEachTappedBinByItsOwnTarget() throws Exception {
        // Level 8 opens with "1200": blue in bin 0, orange in bin 1. Orange hesitates, so it is
        // still at the edge of its bin while the blue one is fully inside.
        ReflexActivity a = start(menuIntent(8));
        frames(2990);
        int staticViews = ((ViewGroup) a.findViewById(R.id.ReflexA_layout)).getChildCount();
        List<String> said = new ArrayList<>();
        live(() -> !said.isEmpty(), () -> {
            List<ImageView> row = targets(a, staticViews);
            // Waits for two targets with the first centred. Once a message is recorded, nothing
            // more is done.
            if (!said.isEmpty() || row.size() < 2 || !centred(a, row.get(0))) return;
            View bins = a.findViewById(R.id.ReflexA_binLayout);
            float top = bins.getY() + bins.getPaddingTop(), y = row.get(1).getY();
            // The second target overlaps the bin's top edge: its top lies between targetsize-2
            // above the bin top and 2 px above it. With top 1000 and size 100, that is 902 < y <
            // 998.
            if (y > top - a.getResources().getDimension(R.dimen.targetsize) + 2 && y < top - 2) {
                tap(a, 0);
                // Both bins are tapped in the same frame, and the single message is recorded.
                tap(a, 1);
                said.add(text(a, R.id.ReflexA_message));
            }
        });
        // One rating results for the pair: Good, not Great and not Miss.
        assertEquals("[Good]", said.toString());
    }

    @Test
    public void exitDuringTheCountdownStopsTheLevelLikeBack() throws Exception {
        ReflexActivity a = start(tile(1));
        ViewGroup root = a.findViewById(R.id.ReflexA_layout);
        int views = root.getChildCount();
        // Still within the countdown, before any target is added.
        frames(600);
        root.getChildAt(6).performClick(); // the exit arrow
        assertEquals(ReflexLevelMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        frames(3000);
        // Real time passes as well as looper time, so any row the timer would release gets its
        // chance. The layout must still hold only its original children.
        Thread.sleep(1500);
        frames(500);
        assertEquals(views, root.getChildCount());
    }

    @Test
    public void everyLevelRunsToItsResultsBringingInItsTargetsAndFailsLeadOn() throws Exception {
        // Saved level and gold are set so the assertions can show that failed runs change neither.
        prefs().edit().putInt("REFLEX_LEVEL1", 1).putInt("REFLEX_LEVEL3", 1).putInt("Gold", 40).apply();
        List<ReflexActivity> levels = new ArrayList<>();
        // Levels 1..5 come from their tiles and 6..40 from menuIntent. All forty levels run
        // together on the same looper.
        for (int n = 1; n <= 40; n++) levels.add(start(n <= 5 ? tile(n) : menuIntent(n)));
        // Taken from level 1 before its countdown and used for every level.
        int staticViews = ((ViewGroup) levels.get(0).findViewById(R.id.ReflexA_layout)).getChildCount();
        frames(3000);
        // firstLevel[k] keeps the lowest level where kind k appeared, with 0 meaning not yet seen.
        int[] firstLevel = {0, 0, 0, 0};
        Set<View> seen = new HashSet<>();
        live(() -> levels.stream().allMatch(ReflexTest::resultsShown), () -> {
            for (int n = 1; n <= 40; n++) {
                for (ImageView t : targets(levels.get(n - 1), staticViews)) {
                    // seen spans all levels, so each target view is counted once.
                    if (!seen.add(t)) continue;
                    int k = kind(levels.get(n - 1), t);
                    if (firstLevel[k] == 0 || firstLevel[k] > n) firstLevel[k] = n;
                }
            }
        });
        // Blue from level 1, orange from 8, red from 12, white from 19.
        assertEquals("[1, 8, 12, 19]", java.util.Arrays.toString(firstLevel));
        // Nothing is tapped, so every level fails and offers Retry.
        for (ReflexActivity a : levels) {
            assertEquals("Failed", text(a, R.id.ReflexA_resultsTV));
            assertEquals("Retry", text(a, R.id.ReflexA_forwardB));
        }
        assertEquals(1, prefs().getInt("REFLEX_LEVEL1", 0));
        assertEquals(40, prefs().getInt("Gold", 0));
        // Level 10's failure shows a DonateDialog.
        assertNotNull(dialog(levels.get(9), DonateDialog.class));
        // Retry replays a level; on level 3 Back waits for the interstitial; from 6 on Retry offers the shop.
        levels.get(0).findViewById(R.id.ReflexA_forwardB).performClick();
        assertEquals(1, nextStarted(levels.get(0)).getIntExtra("LEVEL", 0));
        levels.get(2).findViewById(R.id.ReflexA_backB).performClick();
        // Back on level 3 starts nothing at first. The level menu starts only after 20 ms of
        // frames.
        assertNull(nextStarted(levels.get(2)));
        frames(20);
        assertEquals(ReflexLevelMenuActivity.class.getName(), nextStarted(levels.get(2)).getComponent().getClassName());
        levels.get(6).findViewById(R.id.ReflexA_forwardB).performClick();
        assertNull(nextStarted(levels.get(6)));
        ((GoToShopDialog) dialog(levels.get(6), GoToShopDialog.class)).getView().findViewById(R.id.GTSD_button).performClick();
        assertEquals(ShopActivity.class.getName(), nextStarted(levels.get(6)).getComponent().getClassName());
    }
}
