/*
 * Plays Memory levels end to end while the choreographer is paused, so the clock moves only
 * through idle and frames. Levels 1 to 5 are reached by clicking the level menu's tiles through
 * tile(). Later levels use the Intent that menuIntent() rebuilds from the SPEED table. start()
 * opens a level, watch() records the cells shown pressed during playback until the prompt for the
 * player's turn, and play() taps them back round by round, optionally wrong, until the results
 * panel appears. The tests then read the results texts, the stored best (MEMORY_LEVELn) and Gold
 * from the preferences, and the Intent each button starts.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import static com.melnenix.apps.beeptest.ChallengesTest.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Memory, started from its level menu's tiles (from level 6 on, which the menu keeps for the full
 * game, with the Intent the menu builds): the player watches each round's cells light up and taps
 * them back.
 */
public class MemoryTest extends AppTestBase {

    /** SPEEDFACTOR the Memory level menu gives levels 1..40. */
    static final float[] SPEED = {1, 1, 1.5f, 2.5f, 1, 1.5f, 1.5f, 1, 1.5f, 2, 1.5f, 2, 1.5f, 3, 1, 2, 2, 2, 2, 2, 2,
            0.5f, 5, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    /** The clock moves only by idle(ms): the level menu's endless animator would otherwise run it on. */
    @Before
    public void pauseFrames() {
        // With frames paused, idle(ms) and frames(ms) are the only way time passes, so every wait
        // in these tests is an exact step of the screens' timers.
        ShadowChoreographer.setPaused(true);
    }

    /** Taps level n's tile on a fresh Memory level menu and returns the Intent it starts. */
    static Intent tile(int n) {
        MemoryLevelMenuActivity menu = Robolectric.buildActivity(MemoryLevelMenuActivity.class).setup().get();
        // The first 20 ms let the first frame lay the menu out; focus is then given by hand, in
        // the same order start() uses for a level screen.
        idle(20);
        menu.onWindowFocusChanged(true);
        ChallengesTest.tile(menu, n).performClick();
        // The result may be null if the tile started nothing; the every-level test asserts it is
        // non-null for levels 1 to 5.
        return nextStarted(menu);
    }

    /** The Intent the level menu builds for level n (6 and up: the menu offers the full game instead). */
    static Intent menuIntent(int n) {
        // LEVEL is always set; SPEED is indexed from 0, so n must lie in 1..40, and any other n
        // throws ArrayIndexOutOfBoundsException.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoryActivity.class).putExtra("LEVEL", n);
        // Level 3's entry is 1.5, so its Intent carries SPEEDFACTOR 1.5; level 1's entry is 1, so
        // it gets no extra and readers fall back to their default of 1f.
        if (SPEED[n - 1] != 1) intent.putExtra("SPEEDFACTOR", SPEED[n - 1]);
        // Among the levels this builds, only level 8 carries MESSAGE, so only it shows an
        // instructions panel the caller must dismiss before the countdown.
        if (n == 8) intent.putExtra("MESSAGE", RuntimeEnvironment.getApplication().getString(R.string.memoryinstructions3));
        return intent;
    }

    static MemoryActivity start(Intent intent) {
        ActivityController<MemoryActivity> c = Robolectric.buildActivity(MemoryActivity.class, intent).setup();
        idle(20); // the first frame lays the screen out, then the window gets focus
        c.windowFocusChanged(true);
        return c.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Button cell(MemoryActivity a, int index) {
        // The grid is a vertical stack of row layouts and is square, so its child count is both
        // the number of rows and the length of each row.
        LinearLayout grid = a.findViewById(R.id.MemoryA_grid);
        int rank = grid.getChildCount();
        // For index 5 in a 3 by 3 grid this picks row 5 / 3 = 1 and column 5 % 3 = 2.
        return (Button) ((LinearLayout) grid.getChildAt(index / rank)).getChildAt(index % rank);
    }

    static boolean resultsShown(Activity a) {
        return a.findViewById(R.id.MemoryA_results).getVisibility() == View.VISIBLE;
    }

    /** Watches one round's playback and returns the cells lit, in order (grid index). */
    static List<Integer> watch(MemoryActivity a, long slot) {
        int n = ((LinearLayout) a.findViewById(R.id.MemoryA_grid)).getChildCount();
        List<Integer> seen = new ArrayList<>();
        // Polls until the commands line reads the prompt for the player's turn; until then the
        // playback marks each lit cell as pressed.
        while (!text(a, R.id.MemoryA_commands).equals("Your turn!")) {
            int lit = -1;
            // If several cells were pressed at once, the last index wins; the recorded sequence
            // assumes one lit cell per step.
            for (int i = 0; i < n * n; i++) if (cell(a, i).isPressed()) lit = i;
            // With nothing lit, the clock steps 10 ms and the cells are scanned again, so gaps
            // between lights add nothing to the sequence.
            if (lit < 0) { frames(10); continue; }
            seen.add(lit);
            // After a light is recorded, the clock jumps a whole slot so the same light is not
            // seen twice. A slot shorter than the playback's step would count one light twice, and
            // a longer one would skip the next.
            frames(slot);
        }
        return seen;
    }

    /**
     * From the end of the countdown, plays the level to its results, repeating each round as shown
     * but tapping a wrong cell at the overall move numbers `wrong` picks. Returns the rounds' lengths.
     */
    static List<Integer> play(MemoryActivity a, long slot, IntPredicate wrong) {
        List<Integer> rounds = new ArrayList<>();
        // move counts taps across all rounds, so a predicate such as m -> m == 1 targets the
        // second tap of the whole level, not of each round.
        int move = 0;
        while (!resultsShown(a)) {
            List<Integer> seq = watch(a, slot);
            rounds.add(seq.size());
            for (int i = 0; i < seq.size(); i++, move++) {
                // Before each tap, the turns counter shows the taps left in this round; for a
                // 3-cell round it reads 3, 2 and then 1.
                assertEquals(String.valueOf(seq.size() - i), text(a, R.id.MemoryA_turns));
                // A wrong tap goes to (shown + 1) % 4. This always differs from the shown index
                // and lies in cells 0..3, which exist in any grid of side 2 or more.
                Button b = cell(a, wrong.test(move) ? (seq.get(i) + 1) % 4 : seq.get(i));
                assertTrue(b.isClickable());
                b.performClick();
            }
            // After the last round the results show instead, which ends the loop; otherwise cells
            // are locked under New round, and 1000 ms moves on to the next playback.
            if (!resultsShown(a)) {
                assertEquals("New round", text(a, R.id.MemoryA_commands));
                assertTrue(!cell(a, 0).isClickable());
                frames(1000);
            }
        }
        // Holds each round's length in order, for example [2, 3, 4] for level 1.
        return rounds;
    }

    static Fragment dialog(Activity a, Class<?> kind) {
        // Returns the first attached fragment of the given class, or null when there is none.
        for (Fragment f : a.getFragmentManager().getFragments()) if (kind.isInstance(f)) return f;
        return null;
    }

    @Test
    public void levelOnePlaysFromItsTileToPerfectAndNext() {
        Intent intent = tile(1);
        assertEquals(MemoryActivity.class.getName(), intent.getComponent().getClassName());
        MemoryActivity a = start(intent);
        // Instructions: the message, no GIF view (Memory gives none), then OK starts the countdown.
        LinearLayout panel = a.findViewById(R.id.MemoryA_instructions);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(a.getString(R.string.memoryinstructions1), text(a, R.id.MemoryA_instructionsTV));
        // The two children are the text and the OK button; a GIF view would have made a third.
        assertEquals(2, panel.getChildCount());
        a.findViewById(R.id.MemoryA_instructionsB).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Timeline after OK: 600 ms to Ready?, 1000 more to BEEP, and 1500 more until the first
        // playback with the cells locked.
        frames(600);
        assertEquals("Ready?", text(a, R.id.MemoryA_countdownTV));
        frames(1000);
        assertEquals("BEEP", text(a, R.id.MemoryA_countdownTV));
        frames(1500);
        assertEquals("Watch carefully", text(a, R.id.MemoryA_commands));
        assertTrue(!cell(a, 0).isClickable());

        // Level 1 has three rounds of 2, 3 and 4 cells, all repeated correctly at a 1000 ms slot.
        assertEquals("[2, 3, 4]", play(a, 1000, m -> false).toString());
        assertEquals("Perfect!", text(a, R.id.MemoryA_resultsTV));
        assertEquals("100%", text(a, R.id.MemoryA_percent));
        // The gold line reads stored total + reward, here 0 + 150, before the on-screen count
        // starts.
        assertEquals("0 + 150", text(a, R.id.MemoryA_gold));
        // The best (4 for a perfect run) and the new Gold total are already stored while the
        // screen is still counting.
        assertEquals(4, prefs().getInt("MEMORY_LEVEL1", 0));
        assertEquals(150, prefs().getInt("Gold", 0));
        // 1500 ms in, part of the reward has moved to the total while the two still sum to 150;
        // 600 ms later only the total 150 is shown.
        frames(1500);
        String[] counting = text(a, R.id.MemoryA_gold).split(" \\+ ");
        assertEquals(150, Integer.parseInt(counting[0]) + Integer.parseInt(counting[1]));
        assertTrue(Integer.parseInt(counting[0]) > 0);
        frames(600);
        assertEquals("150", text(a, R.id.MemoryA_gold));
        assertEquals("Next", text(a, R.id.MemoryA_forwardB));
        a.findViewById(R.id.MemoryA_forwardB).performClick();
        Intent next = nextStarted(a);
        assertEquals(MemoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("LEVEL", 0));
        // Next starts level 2 and finishes this screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void aWrongCellUsesUpItsMoveAndTheLevelIsRatedOnTheRightOnes() {
        // Seeds a best of 2 for level 2 and 500 gold, so the new best and the gold paid can be
        // measured against them.
        prefs().edit().putInt("MEMORY_LEVEL1", 1).putInt("MEMORY_LEVEL2", 2).putInt("Gold", 500).apply();
        Intent intent = tile(2);
        // With no message, the instructions panel stays hidden and the countdown starts at once;
        // frames(2980) brings the level to its first playback.
        assertNull(intent.getStringExtra("MESSAGE"));
        MemoryActivity a = start(intent);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.MemoryA_instructions).getVisibility());
        frames(2980);
        // Level 2 has 14 moves: one wrong tap leaves 13 right ones, 93 %: three stars, paid 100 - 75.
        assertEquals("[2, 3, 4, 5]", play(a, 1000, m -> m == 1).toString());
        assertEquals("Passed!", text(a, R.id.MemoryA_resultsTV));
        // 13 of 14 is 92.86 %, shown as 93%; the best rises from 2 to 3 and gold from 500 to 525,
        // a gain of 25.
        assertEquals("93%", text(a, R.id.MemoryA_percent));
        assertEquals(3, prefs().getInt("MEMORY_LEVEL2", 0));
        assertEquals(525, prefs().getInt("Gold", 0));
    }

    @Test
    public void everyLevelPlaysThroughGrowingGentlyAndTheOpenersShowWhatTheySay() {
        prefs().edit().putInt("MEMORY_LEVEL1", 1).putInt("MEMORY_LEVEL3", 1).apply();
        int[] rank = new int[41];
        int[] longest = new int[41];
        long[] slot = new long[41];
        for (int n = 1; n <= 40; n++) {
            // Array slots 1..40 are used and slot 0 stays empty; levels 1..5 come from real tiles,
            // and 6..40 from menuIntent.
            Intent intent = n <= 5 ? tile(n) : menuIntent(n);
            assertNotNull("level " + n, intent);
            MemoryActivity a = start(intent);
            // Only an Intent with MESSAGE needs its instructions dismissed before the 3000 ms
            // countdown.
            if (intent.hasExtra("MESSAGE")) a.findViewById(R.id.MemoryA_instructionsB).performClick();
            frames(3000);
            rank[n] = ((LinearLayout) a.findViewById(R.id.MemoryA_grid)).getChildCount();
            // The slot is 1000 / SPEEDFACTOR, truncated: 1.5 gives 666, 2.5 gives 400 and 0.5
            // gives 2000; without the extra, the factor is 1 and the slot 1000.
            slot[n] = (long) (1000 / intent.getFloatExtra("SPEEDFACTOR", 1f));
            List<Integer> rounds = play(a, slot[n], m -> false);
            // longest keeps each level's longest round for the comparison at the end.
            for (int r : rounds) longest[n] = Math.max(longest[n], r);
            assertEquals("level " + n, "100%", text(a, R.id.MemoryA_percent));
            a.finish();
        }
        // 3: faster than 2; 8: a bigger grid and a longer sequence than 7.
        assertTrue(slot[3] < slot[2]);
        assertTrue(rank[8] > rank[7] && longest[8] > longest[7]);
    }

    @Test
    public void levelFlowRetryBackAdShopDonateDoneAndExit() {
        // Level 3's stored best of 2 and the 80 gold are the baseline for both runs below.
        prefs().edit().putInt("MEMORY_LEVEL1", 1).putInt("MEMORY_LEVEL3", 2).putInt("Gold", 80).apply();
        // Level 3 failed: nothing saved; Retry shows the interstitial, then replays the level.
        MemoryActivity a = start(tile(3));
        a.findViewById(R.id.MemoryA_instructionsB).performClick();
        frames(3000);
        // Every tap is wrong (m -> true) at the 666 ms slot for factor 1.5, so no move is right
        // and the score is 0%.
        play(a, 666, m -> true);
        assertEquals("Failed", text(a, R.id.MemoryA_resultsTV));
        assertEquals("0%", text(a, R.id.MemoryA_percent));
        assertEquals("Retry", text(a, R.id.MemoryA_forwardB));
        assertEquals(2, prefs().getInt("MEMORY_LEVEL3", 0));
        assertEquals(80, prefs().getInt("Gold", 0));
        a.findViewById(R.id.MemoryA_forwardB).performClick();
        assertNull(nextStarted(a));
        // Retry starts nothing at once; the replay Intent for level 3 only appears after 20 more
        // ms of frames.
        frames(20);
        Intent retry = nextStarted(a);
        assertEquals(3, retry.getIntExtra("LEVEL", 0));
        // The replay, passed, beats the stored best; Back shows the interstitial, then the menu.
        a = start(retry);
        a.findViewById(R.id.MemoryA_instructionsB).performClick();
        frames(3000);
        play(a, 666, m -> false);
        // The perfect replay raises the best from 2 to 4 and pays 75, taking gold from 80 to 155.
        assertEquals(4, prefs().getInt("MEMORY_LEVEL3", 0));
        assertEquals(80 + 75, prefs().getInt("Gold", 0));
        a.findViewById(R.id.MemoryA_backB).performClick();
        assertNull(nextStarted(a));
        frames(20);
        assertEquals(MemoryLevelMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // Level 5 passed: Next offers the shop for level 6, and its button opens the shop.
        a = start(tile(5));
        // Level 5 carries no instructions, so 2980 ms reaches its first playback.
        frames(2980);
        play(a, 1000, m -> false);
        a.findViewById(R.id.MemoryA_forwardB).performClick();
        assertNull(nextStarted(a));
        // Next after level 5 opens no screen itself; the shop dialog is found among the fragments
        // by class, and its button starts ShopActivity.
        GoToShopDialog shop = (GoToShopDialog) dialog(a, GoToShopDialog.class);
        shop.getView().findViewById(R.id.GTSD_button).performClick();
        assertEquals(ShopActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // Level 10: its result opens the donation dialog.
        a = start(menuIntent(10));
        frames(2980);
        // Level 10 runs at factor 2, a 500 ms slot, with every even-numbered move tapped wrong.
        play(a, 500, m -> m % 2 == 0);
        // The donation dialog is only checked after 20 ms of frames following the results.
        frames(20);
        assertNotNull(dialog(a, DonateDialog.class));

        // Level 40 passed: Done returns to the challenges; exit leaves a level for its menu.
        a = start(menuIntent(40));
        frames(2980);
        // Level 40's factor is 3, so its slot is 1000 / 3 = 333 ms.
        play(a, 333, m -> false);
        assertEquals("Done", text(a, R.id.MemoryA_forwardB));
        a.findViewById(R.id.MemoryA_forwardB).performClick();
        assertEquals(ChallengesActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // The exit arrow is reached as child 6 of the root layout, by position alone, so a change
        // in that layout's child order would click something else.
        a = start(tile(1));
        ((ViewGroup) a.findViewById(R.id.MemoryA_layout)).getChildAt(6).performClick(); // the exit arrow
        assertEquals(MemoryLevelMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
