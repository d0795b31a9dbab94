/*
 * Plays CalculateActivity levels by dropping option tiles on the central, left or right box. It
 * checks the resulting number, stars, result text, stored best and gold, then where each button
 * leads. A game starts either from the level menu's tile (fromMenu) or from an Intent carrying
 * LEVEL (level). begin then clears the instructions and waits out the countdown, and drop delivers
 * each move as an ACTION_DROP. All timing goes through ChallengesTest.frames, so moves and
 * animations advance only by the milliseconds the test runs. Results are read from
 * CALCULATE_LEVELn, where 4 marks a perfect.
 */
package com.melnenix.apps.beeptest;

import android.app.Fragment;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

import java.util.ArrayList;

import static com.melnenix.apps.beeptest.ChallengesTest.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8: Calculate, from the level menu's tile: play, the forty level files, the level flow,
 * and the two mended faults (restart's tile count, division's star bands).
 */
public class CalculateTest extends AppTestBase {

    /** A shortest winning play per level: tile index, then the box (c central, l left, r right). */
    private static final String[] SOLUTIONS = {"0c", "0c1c2c", "0c2c3c", "2c3c", "2c3c", "0c1c", "0l2l", "0l2l",
            "0r2r", "1l2r", "3c1c", "2l0l", "0r1l", "0r1l", "3c0c", "1l2r4l", "0l1l5r", "1c3c0c", "0l1l4r",
            "0c3c2c", "0r2r1r", "0l1r4r", "0c3c2c", "0r2r4l", "0c5c3c", "0l3r4l", "1l2r3l5r", "2c3c0c4c",
            "0l1l2r6l", "0c3c6c4c", "0l3l4r1r", "1c2c3c6c", "0l1l2r3l", "1c0c2c3c", "0l2l4r5r", "0r1l6l2l",
            "0c2c3c4c1c", "0r1r3l4r5l", "0l4l5l7r2r", "0c3c4c1c5c"};

    /**
     * Goes through ChallengesTest.focused, so the screen is set up, focused and given 100 ms of
     * frames before the test sees it.
     */
    private static CalculateActivity game(Intent intent) {
        return ChallengesTest.focused(CalculateActivity.class, intent);
    }

    /** The game as the menu's tile starts it (levels 1 to 5 need no full game). */
    private static CalculateActivity fromMenu(int n) {
        // The menu starts the game itself, and the Intent it recorded is then used to build the
        // game. Extras such as MESSAGE are therefore the menu's own.
        CalculateLevelMenuActivity menu = ChallengesTest.focused(CalculateLevelMenuActivity.class);
        ChallengesTest.tile(menu, n).performClick();
        return game(nextStarted(menu));
    }

    /** From level 6 on the menu needs the full game: the game as next/retry would start it. */
    private static CalculateActivity level(int n) {
        // Only LEVEL is set here; no MESSAGE or GIF extra is added.
        return game(new Intent(RuntimeEnvironment.getApplication(), CalculateActivity.class).putExtra("LEVEL", n));
    }

    /** Reads the instructions if shown, then waits out the countdown. */
    private static void begin(CalculateActivity a) {
        // The instructions panel is clicked only when the screen shows it. Clicking OK hides it
        // and starts the countdown, which frames(3100) then lets run.
        if (a.findViewById(R.id.CalcA_instructions).getVisibility() == View.VISIBLE)
            a.findViewById(R.id.CalcA_instructionsB).performClick();
        frames(3100);
    }

    /** Ends the round on the answer box before any move. */
    private static void endAtOnce(CalculateActivity a) {
        begin(a);
        // Clicking the answer box before any move ends the round on the starting number, and the
        // 600 ms lets the results appear. The box is clickable only from level 3 on (level 2
        // refuses it below), which is why this helper is used on levels 3 and higher.
        a.findViewById(R.id.CalcA_answer).performClick();
        frames(600);
    }

    private static TextView optionTile(CalculateActivity a, int i) {
        ViewGroup row1 = a.findViewById(R.id.CalcA_optionBox1);
        ViewGroup row2 = a.findViewById(R.id.CalcA_optionBox2);
        // Indices run across both rows. With k tiles in the first row, an index i of k or more is
        // child i − k of the second row; with k = 4, index 5 is the second row's child 1.
        return (TextView) (i < row1.getChildCount() ? row1.getChildAt(i) : row2.getChildAt(i - row1.getChildCount()));
    }

    /** Each move drops a tile on a box as the platform delivers a drop: to the box's drag listener. */
    private static void drop(CalculateActivity a, String moves) {
        // Moves are two characters each, so k steps by 2. The tile index is a single digit read
        // with charAt(k) − '0', which limits indices to 0–9, and any box letter other than c or l
        // means the right box. For example, "2c3c" drops tile 2 and then tile 3 on the central
        // number.
        for (int k = 0; k < moves.length(); k += 2) {
            char box = moves.charAt(k + 1);
            int id = box == 'c' ? R.id.CalcA_centralNumber : box == 'l' ? R.id.CalcA_leftNumber : R.id.CalcA_rightNumber;
            // The tile view travels as the event's local state. The event is dispatched straight
            // to the box view, with no drag start before it.
            DragEvent event = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                    .setLocalState(optionTile(a, moves.charAt(k) - '0')).build();
            a.findViewById(id).dispatchDragEvent(event);
            // 600 ms after every drop lets the move's animation, and any end of round, settle
            // before the next move or assertion.
            frames(600);
        }
    }

    private static String text(CalculateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The result's stars: b brilliant, o orange, e empty. */
    private static String stars(CalculateActivity a) {
        ViewGroup stars = a.findViewById(R.id.CalcA_stars);
        StringBuilder s = new StringBuilder();
        for (int j = 0; j < 3; j++) {
            int id = ChallengesTest.resId(((ImageView) stars.getChildAt(j)).getDrawable());
            // Any drawable other than the brilliant or the orange star reads as e.
            s.append(id == R.drawable.star_brilliant_levellist ? 'b' : id == R.drawable.star_orange_levellist ? 'o' : 'e');
        }
        return s.toString();
    }

    private static int stored(int level) {
        // Returns 0 for a level never stored. The stored values seen in these tests are 3 for
        // three orange stars and 4 for a perfect.
        return prefs().getInt("CALCULATE_LEVEL" + level, 0);
    }

    private static Fragment dialog(CalculateActivity a) {
        // Uses the same tag "w" as the other screens' dialogs, and returns null when none is
        // showing.
        return a.getFragmentManager().findFragmentByTag("w");
    }

    @Test
    public void tilesChangeTheBoxAndTheRoundEndsOnTheGoalOnTheLastTileOrOnTheAnswerBox() {
        // A perfect stored on level 1 lets the menu open the level-3 tile used below.
        prefs().edit().putInt("CALCULATE_LEVEL1", 4).commit();
        // Level 3: 4 to reach 16 with +5 −2 +4 +3; from level 3 the answer box ends the round.
        Object[][] plays = {
                {"", true, "eee", R.string.fail}, {"0c", true, "oee", R.string.pass},
                {"0c2c", true, "ooe", R.string.pass}, {"0c1c2c3c", false, "ooo", R.string.pass},
                {"0c2c3c", false, "bbb", R.string.perfect2}};
        // Each row gives the moves, whether the round is still open so that the answer box must
        // end it, the expected stars and the result text. From 4: "0c" gives 9 (oee) and "0c2c"
        // gives 13 (ooe). "0c2c3c" gives 16, hits the goal and ends the round at once with bbb.
        // "0c1c2c3c" gives 14 but uses the last tile, so the round ends by itself with ooo.
        for (Object[] play : plays) {
            // A new game from the menu for every row, so the rows share no tile or box state.
            CalculateActivity a = fromMenu(3);
            begin(a);
            assertEquals("4", text(a, R.id.CalcA_centralNumber));
            assertEquals("16", text(a, R.id.CalcA_answer));
            for (int i = 0; i < 4; i++)
                assertEquals(new String[]{"+5", "\u22122", "+4", "+3"}[i], optionTile(a, i).getText().toString());
            assertEquals(2, ((ViewGroup) a.findViewById(R.id.CalcA_optionBox2)).getChildCount());
            String moves = (String) play[0];
            drop(a, moves);
            if (moves.equals("0c")) {
                assertEquals("9", text(a, R.id.CalcA_centralNumber));
                assertEquals(View.INVISIBLE, optionTile(a, 0).getVisibility());
            }
            if ((Boolean) play[1]) {
                assertEquals(View.INVISIBLE, a.findViewById(R.id.CalcA_results).getVisibility());
                assertTrue(a.findViewById(R.id.CalcA_answer).isClickable());
                a.findViewById(R.id.CalcA_answer).performClick();
                frames(600);
            }
            assertEquals(View.VISIBLE, a.findViewById(R.id.CalcA_results).getVisibility());
            assertEquals(play[2], stars(a));
            assertEquals(a.getString((Integer) play[3]), text(a, R.id.CalcA_resultsTV));
        }
        assertEquals(4, stored(3));
    }

    @Test
    public void afterAnOvershootRestartPutsEverythingBackAndTheRoundCanStillBeWon() {
        prefs().edit().putInt("CALCULATE_LEVEL1", 4).commit();
        // Level 2: 3 to reach 9 with +7 −2 +1, all three needed; the answer box is closed below 3.
        CalculateActivity a = fromMenu(2);
        begin(a);
        // Level 2 is below 3, so the answer box cannot end the round; it ends only on the goal or
        // on the last tile.
        assertFalse(a.findViewById(R.id.CalcA_answer).isClickable());
        drop(a, "0c");
        // 3 + 7 = 10 overshoots the goal of 9.
        assertEquals("10", text(a, R.id.CalcA_centralNumber));
        View restart = a.findViewById(R.id.CalcA_restart);
        assertTrue(restart.isClickable());
        restart.performClick();
        // Restart puts back the starting 3 and shows all three tiles again.
        assertEquals("3", text(a, R.id.CalcA_centralNumber));
        for (int i = 0; i < 3; i++)
            assertEquals(View.VISIBLE, optionTile(a, i).getVisibility());
        // Restart counts every tile again: two tiles in, the round goes on.
        drop(a, "0c1c");
        // 3 + 7 − 2 = 8, with two of the three tiles used and the goal missed, so the results stay
        // hidden. Tile 2's +1 then reaches 9 on the last tile, for bbb.
        assertEquals("8", text(a, R.id.CalcA_centralNumber));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.CalcA_results).getVisibility());
        drop(a, "2c");
        assertEquals(View.VISIBLE, a.findViewById(R.id.CalcA_results).getVisibility());
        assertEquals("bbb", stars(a));
        assertEquals(4, stored(2));
    }

    @Test
    public void onDivisionLevelsTheStartIsRatedInTenthsToo() {
        // Level 13 starts at 5 ÷ 2 = 2.5 against 3: ending there at once earns nothing.
        CalculateActivity a = level(13);
        endAtOnce(a);
        // With no move made, the result rests only on the start value 2.5. Rated in tenths, that
        // falls short of 3 and earns no stars and no stored result.
        assertEquals(a.getString(R.string.fail), text(a, R.id.CalcA_resultsTV));
        assertEquals("eee", stars(a));
        assertEquals(0, stored(13));
    }

    @Test
    public void everyLevelFileLoadsAndItsSolutionEarnsAPerfect() {
        // Each level gets its own game built from an Intent, so the menu's gates do not apply.
        // SOLUTIONS[n − 1] must reach the goal exactly for 4 to be stored.
        for (int n = 1; n <= 40; n++) {
            CalculateActivity a = level(n);
            begin(a);
            drop(a, SOLUTIONS[n - 1]);
            assertEquals("level " + n, 4, stored(n));
            assertEquals(a.getString(R.string.perfect2), text(a, R.id.CalcA_resultsTV));
            // Only level 40 is followed on: its forward button reads done and leads to
            // ChallengesActivity.
            if (n == 40) {
                assertEquals(a.getString(R.string.done), text(a, R.id.CalcA_forwardB));
                a.findViewById(R.id.CalcA_forwardB).performClick();
                assertEquals(ChallengesActivity.class.getName(), nextStarted(a).getComponent().getClassName());
            }
        }
    }

    @Test
    public void levelFlowInstructionsCountdownResultsGoldAndWhereEachButtonLeads() {
        // Level 1 from its tile opens with the instructions; OK starts the countdown.
        CalculateActivity a = fromMenu(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.CalcA_instructions).getVisibility());
        assertEquals(a.getString(R.string.calculateinstructions1), text(a, R.id.CalcA_instructionsTV));
        assertEquals(R.drawable.calculate_example1, ChallengesTest.resId(((ImageView) a.findViewById(R.id.CalcA_gif)).getDrawable()));
        a.findViewById(R.id.CalcA_instructionsB).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.CalcA_instructions).getVisibility());
        // Timing from OK: ready is shown by 600 ms, beep by 1600 ms, and the start number 3 by
        // 3200 ms. The central number stays empty until then.
        frames(600);
        assertEquals(a.getString(R.string.ready), text(a, R.id.CalcA_countdownTV));
        frames(1000);
        assertEquals(a.getString(R.string.beep), text(a, R.id.CalcA_countdownTV));
        assertEquals("", text(a, R.id.CalcA_centralNumber));
        frames(1600);
        assertEquals("3", text(a, R.id.CalcA_centralNumber));

        // 3 stars (100 gold), then a perfect pays the difference, then a lesser result changes nothing.
        String[][] plays = {{"1c0c", "ooo", "0 + 100", "100", "3"}, {"0c", "bbb", "100 + 50", "150", "4"},
                {"1c0c", "ooo", "150", "150", "4"}};
        // Each row gives the moves, the stars, the gold text right after the round, the gold text
        // after the 2100 ms count-up, and the stored result. Level 1 starts at 3. The first three
        // stars pay 100 and store 3; the perfect stores 4 but pays only 150 − 100 = 50. Three
        // stars again leave gold at 150 and the stored 4 unchanged.
        for (String[] play : plays) {
            // The first row reuses the game whose countdown was just traced; later rows start
            // level 1 afresh from the menu.
            if (a == null) {
                a = fromMenu(1);
                begin(a);
            }
            drop(a, play[0]);
            assertEquals(play[1], stars(a));
            assertEquals(play[2], text(a, R.id.CalcA_gold));
            frames(2100);
            assertEquals(play[3], text(a, R.id.CalcA_gold));
            assertEquals(Integer.parseInt(play[3]), prefs().getInt("Gold", 0));
            assertEquals(Integer.parseInt(play[4]), stored(1));
            assertEquals(a.getString(R.string.next), text(a, R.id.CalcA_forwardB));
            a.findViewById(R.id.CalcA_forwardB).performClick();
            Intent next = nextStarted(a);
            // Next always targets level 2 here, and the Intent carries no MESSAGE extra.
            assertEquals(2, next.getIntExtra("LEVEL", 0));
            assertNull(next.getStringExtra("MESSAGE"));
            a = null;
        }

        // A fail keeps "retry", which starts the same level again; on levels divisible by 3 the
        // interstitial comes first, for retry (level 3) as for back (level 6).
        a = fromMenu(3);
        endAtOnce(a);
        assertEquals(a.getString(R.string.label_game_retry), text(a, R.id.CalcA_forwardB));
        a.findViewById(R.id.CalcA_forwardB).performClick();
        // Retry on level 3 starts nothing at once. Only after 100 ms does the Intent for level 3
        // appear, now carrying the level's MESSAGE.
        assertNull(nextStarted(a));
        frames(100);
        Intent retry = nextStarted(a);
        assertEquals(3, retry.getIntExtra("LEVEL", 0));
        assertEquals(a.getString(R.string.calculateinstructions2), retry.getStringExtra("MESSAGE"));
        a = level(6);
        endAtOnce(a);
        a.findViewById(R.id.CalcA_backB).performClick();
        assertNull(nextStarted(a));
        frames(100);
        assertEquals(CalculateLevelMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // Exit and back open the level menu.
        a = level(4);
        ArrayList<View> exit = new ArrayList<>();
        // The exit view is found by matching its content description against label_game_exit.
        a.getWindow().getDecorView().findViewsWithText(exit, a.getString(R.string.label_game_exit), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        exit.get(0).performClick();
        assertEquals(CalculateLevelMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // Back is tried on the same screen after exit, and each route records its own start of
        // CalculateLevelMenuActivity.
        a.onBackPressed();
        assertEquals(CalculateLevelMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // From level 6 without the full game, retry offers the shop instead.
        a = level(7);
        endAtOnce(a);
        a.findViewById(R.id.CalcA_forwardB).performClick();
        frames(100);
        // Even after 100 ms nothing has started, because level 7 without the full game shows
        // GoToShopDialog; its button opens ShopActivity.
        assertNull(nextStarted(a));
        assertTrue(dialog(a) instanceof GoToShopDialog);
        dialog(a).getView().findViewById(R.id.GTSD_button).performClick();
        assertEquals(ShopActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // A level-10 result without the full game opens the donate dialog.
        a = level(10);
        endAtOnce(a);
        // The donate dialog appears as soon as the round ends, with no button pressed.
        assertTrue(dialog(a) instanceof DonateDialog);
    }
}
