/*
 * Plays ReasoningActivity levels under Robolectric, from the level menu through the instructions
 * and countdown to the tile grid and its results. fromMenu() launches a level and then pauses the
 * Choreographer so step() can advance animations in 16 ms frames. cells() collects the grid tiles
 * in reading order, and drag() drops one tile onto another by sending ACTION_DROP with the dragged
 * tile as local state. Tests check move counts, stars, the "Gold" and "REASONING_LEVEL<n>"
 * preferences, and where forward, back and exit lead.
 */
package com.melnenix.apps.beeptest;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reasoning levels played as on a phone: started from the level menu's tile, the tiles dragged by
 * handing the drop to the target tile as the platform would (Robolectric delivers no drags).
 */
public class ReasoningActivityTest extends AppTestBase {

    /**
     * Runs after every test: the Choreographer pause is set through a static call, so leaving it
     * on would hold back frames in the next test.
     */
    @After
    public void framesRunFreeAgain() {
        ShadowChoreographer.setPaused(false);
    }

    /**
     * Opens the level menu and taps the level's tile. From level 6 on the menu offers the full game
     * instead (the billing stand-in is unpaid), so those levels get the Intent the menu builds.
     */
    private static ReasoningActivity fromMenu(int level) {
        ShadowChoreographer.setPaused(false);   // screens are laid out at once
        idle(16);
        Intent intent;
        // Below level 6 the real menu is used: the clickable tile labelled with the level number
        // is clicked, and the Intent it started is checked and reused.
        if (level < 6) {
            ActivityController<ReasoningLevelMenuActivity> menu =
                    Robolectric.buildActivity(ReasoningLevelMenuActivity.class).setup();
            menu.windowFocusChanged(true);
            idle(100);
            findTile(menu.get().getWindow().getDecorView(), Integer.toString(level)).performClick();
            intent = nextStarted(menu.get());
            assertEquals(ReasoningActivity.class.getName(), intent.getComponent().getClassName());
        } else {
            // From level 6 the Intent carries LEVEL, and for levels 11 and 16 also the instruction
            // text and the GIF those levels open with.
            Context c = RuntimeEnvironment.getApplication();
            intent = new Intent(c, ReasoningActivity.class).putExtra("LEVEL", level);
            if (level == 11) intent.putExtra("MESSAGE", c.getString(R.string.reasoninginstructions3)).putExtra("GIF", R.drawable.brushstroke_gray);
            if (level == 16) intent.putExtra("MESSAGE", c.getString(R.string.reasoninginstructions4)).putExtra("GIF", R.drawable.brushstroke_blackmirror);
        }
        ActivityController<ReasoningActivity> game = Robolectric.buildActivity(ReasoningActivity.class, intent).setup();
        game.windowFocusChanged(true);
        // From here animation frames wait for the clock, so step(ms) shows the screen at that moment.
        ShadowChoreographer.setPaused(true);
        return game.get();
    }

    /** Runs the clock forward frame by frame (a paused Choreographer draws one frame per idle). */
    private static void step(long ms) {
        // Advances in slices of at most 16 ms so that each idle draws one frame; 250 ms becomes
        // fifteen 16 ms steps and a final 10 ms one.
        for (long t = 0; t < ms; t += 16) idle(Math.min(16, ms - t));
    }

    /**
     * Depth-first search for the first clickable TextView whose text equals label; returns null if
     * none matches, so a missing tile ends in a null click.
     */
    private static View findTile(View v, String label) {
        if (v instanceof TextView && v.isClickable() && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTile(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** From the menu, through the instructions (if any) and the countdown, to the grid. */
    private static ReasoningActivity play(int level) {
        ReasoningActivity a = fromMenu(level);
        // Instructions are dismissed only when shown, then 3500 ms covers the countdown up to the
        // grid.
        if (a.findViewById(R.id.ReaA_instructions).getVisibility() == View.VISIBLE) {
            a.findViewById(R.id.ReaA_instructionsB).performClick();
        }
        step(3500);
        return a;
    }

    /** The grid's tiles in reading order (tiles sit on the root, placed by position). */
    private static List<ImageView> cells(ReasoningActivity a) {
        ViewGroup root = a.findViewById(R.id.ReaA_layout);
        List<ImageView> cells = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // Tiles are told apart from the root's other children as ImageViews with no id that
            // take no clicks; the exit cross is clickable and so is left out.
            if (v instanceof ImageView && v.getId() == View.NO_ID && !v.isClickable()) cells.add((ImageView) v);
        }
        // Sorted by y, then x, so index 0 is top-left; on the 2×2 grid of level 1, indices 2 and 3
        // are the bottom row.
        cells.sort((x, y) -> x.getY() != y.getY() ? Float.compare(x.getY(), y.getY()) : Float.compare(x.getX(), y.getX()));
        return cells;
    }

    /** Each "t,d" drops tile d onto tile t (indices in reading order). */
    private static void drag(ReasoningActivity a, String moves) {
        for (String move : moves.split(" ")) {
            // The list is read again before each move, since an earlier swap may have changed what
            // each position shows.
            List<ImageView> cells = cells(a);
            ImageView target = cells.get(Integer.parseInt(move.split(",")[0]));
            ImageView dragged = cells.get(Integer.parseInt(move.split(",")[1]));
            // The drop goes straight to the target tile with the dragged tile as local state, and
            // 250 ms of frames then let the swap finish.
            target.dispatchDragEvent(DragEventBuilder.newBuilder()
                    .setAction(DragEvent.ACTION_DROP).setLocalState(dragged).build());
            step(250);
        }
    }

    private static String text(ReasoningActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int res(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * Resource of the i-th image in the stars row; index 2 is the third star.
     */
    private static int star(ReasoningActivity a, int i) {
        return res(((LinearLayout) a.findViewById(R.id.ReaA_stars)).getChildAt(i));
    }

    @Test
    public void levelOneOpensWithInstructionsCountsDownIsSolvedAndGoesOnToLevelTwo() {
        ReasoningActivity a = fromMenu(1);
        View instructions = a.findViewById(R.id.ReaA_instructions);
        assertEquals(View.VISIBLE, instructions.getVisibility());
        assertEquals(a.getString(R.string.reasoninginstructions1), text(a, R.id.ReaA_instructionsTV));
        assertEquals(instructions, a.findViewById(R.id.ReaA_gif).getParent());
        a.findViewById(R.id.ReaA_instructionsB).performClick();
        assertEquals(View.INVISIBLE, instructions.getVisibility());
        // 600 ms after the instructions close the countdown reads Ready, 1000 ms later BEEP, and
        // 1700 ms after that the four-tile grid is in place with a two-tile target and a minimum
        // of one move.
        step(600);
        assertEquals(a.getString(R.string.ready), text(a, R.id.ReaA_countdownTV));
        step(1000);
        assertEquals(a.getString(R.string.beep), text(a, R.id.ReaA_countdownTV));
        step(1700);
        assertEquals(4, cells(a).size());
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.ReaA_target)).getChildCount());
        assertEquals("1", text(a, R.id.ReaA_minMovesTV));
        assertEquals("0", text(a, R.id.ReaA_nMovesTV));

        // Swapping the bottom-row tiles solves it in the minimum single move. The result is
        // perfect with a brilliant third star, and the gold shows 0 + 150 before counting up to
        // 150 over 2100 ms. A perfect result stores 4, as levels 16 and 40 do below.
        drag(a, "2,3");
        assertEquals("1", text(a, R.id.ReaA_nMovesTV));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ReaA_results).getVisibility());
        assertEquals(a.getString(R.string.perfect2), text(a, R.id.ReaA_resultsTV));
        assertEquals(R.drawable.star_brilliant_levellist, star(a, 2));
        assertEquals("0 + 150", text(a, R.id.ReaA_gold));
        step(2100);
        assertEquals("150", text(a, R.id.ReaA_gold));
        assertEquals(4, prefs().getInt("REASONING_LEVEL1", 0));
        assertEquals(150, prefs().getInt("Gold", 0));

        assertEquals(a.getString(R.string.next), text(a, R.id.ReaA_forwardB));
        a.findViewById(R.id.ReaA_forwardB).performClick();
        Intent next = nextStarted(a);
        assertEquals(ReasoningActivity.class.getName(), next.getComponent().getClassName());
        // Next leads to level 2 and carries no MESSAGE extra.
        assertEquals(2, next.getIntExtra("LEVEL", 0));
        assertNull(next.getStringExtra("MESSAGE"));
    }

    @Test
    public void restartAndExtraMovesCostStarsGoldIsPaidForTheDifferenceAndLevelThreeShowsTheAd() {
        // Level 3 starts with a stored 1 and 500 gold. The pay is the gap between what the new and
        // the stored results are worth: 1 was worth 50 and 2 is worth 75, so 25 is paid, and a
        // later 4, worth 150, pays 75 more.
        prefs().edit().putInt("REASONING_LEVEL1", 4).putInt("REASONING_LEVEL3", 1).putInt("Gold", 500).commit();
        ReasoningActivity a = fromMenu(3);
        assertEquals(a.getString(R.string.reasoninginstructions2), text(a, R.id.ReaA_instructionsTV));
        // Level 3's instruction panel has no GIF view at all.
        assertNull(a.findViewById(R.id.ReaA_gif));
        a.findViewById(R.id.ReaA_instructionsB).performClick();
        step(3500);
        int first = res(cells(a).get(0));
        int second = res(cells(a).get(1));
        // One swap of tiles 0 and 1 puts the second tile's image in the first cell. Restart then
        // brings back the first image and sets the move count to 0.
        drag(a, "0,1");
        assertEquals(second, res(cells(a).get(0)));
        assertEquals("1", text(a, R.id.ReaA_nMovesTV));
        a.findViewById(R.id.ReaA_restart).performClick();
        assertEquals("0", text(a, R.id.ReaA_nMovesTV));
        assertEquals(first, res(cells(a).get(0)));

        // Two moves over the minimum of 2: two stars, 75 gold less the 50 already paid.
        drag(a, "0,1 0,1 5,8 0,3");
        assertEquals(a.getString(R.string.pass), text(a, R.id.ReaA_resultsTV));
        assertEquals(R.drawable.star_orange_levellist, star(a, 1));
        assertEquals(R.drawable.star_empty_levellist, star(a, 2));
        assertEquals("500 + 25", text(a, R.id.ReaA_gold));
        assertEquals(2, prefs().getInt("REASONING_LEVEL3", 0));
        assertEquals(525, prefs().getInt("Gold", 0));

        // Level 3: the interstitial shows first, then the next level starts.
        a.findViewById(R.id.ReaA_forwardB).performClick();
        assertNull(nextStarted(a));
        step(100);
        assertEquals(4, nextStarted(a).getIntExtra("LEVEL", 0));

        // Same for back: the ad, then the level menu.
        a = play(3);
        // The two-move minimum raises the stored result from 2 to 4.
        drag(a, "5,8 0,3");
        assertEquals(4, prefs().getInt("REASONING_LEVEL3", 0));
        assertEquals(525 + 75, prefs().getInt("Gold", 0));
        a.findViewById(R.id.ReaA_backB).performClick();
        assertNull(nextStarted(a));
        step(100);
        assertEquals(ReasoningLevelMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void greyTilesAndDropsOnTilesThatAreNotNeighboursSwapNothing() {
        // Level 11 opens with a grey tile at index 0 on a grid three tiles wide, so indices 1 and
        // 5 are diagonal neighbours.
        ReasoningActivity a = fromMenu(11);
        assertEquals(a.getString(R.string.reasoninginstructions3), text(a, R.id.ReaA_instructionsTV));
        a.findViewById(R.id.ReaA_instructionsB).performClick();
        step(3500);
        assertEquals(R.drawable.brushstroke_gray, res(cells(a).get(0)));
        int tile1 = res(cells(a).get(1));
        drag(a, "1,0 0,1 1,5 2,8");   // grey both ways, then a diagonal and a distant tile
        assertEquals("0", text(a, R.id.ReaA_nMovesTV));
        assertEquals(R.drawable.brushstroke_gray, res(cells(a).get(0)));
        assertEquals(tile1, res(cells(a).get(1)));
        // Tiles 3 and 6 share a column, are adjacent and neither is grey, so this swap counts as a
        // move.
        drag(a, "3,6");
        assertEquals("1", text(a, R.id.ReaA_nMovesTV));

        // The exit cross is the root's clickable child with no id, and it returns to the level
        // menu.
        ViewGroup root = a.findViewById(R.id.ReaA_layout);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v.getId() == View.NO_ID && v.isClickable()) v.performClick();   // the exit cross
        }
        assertEquals(ReasoningLevelMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void aMirrorSwappedWithAColourTakesThatColoursMirror() {
        ReasoningActivity a = fromMenu(16);
        assertEquals(a.getString(R.string.reasoninginstructions4), text(a, R.id.ReaA_instructionsTV));
        a.findViewById(R.id.ReaA_instructionsB).performClick();
        step(3500);
        assertEquals(R.drawable.brushstroke_blackmirror, res(cells(a).get(1)));
        drag(a, "3,6 0,1");   // a blue/red swap, then the black mirror onto blue
        // The mirror in cell 0 has become blue's mirror and blue sits in cell 1, and this solves
        // level 16 perfectly.
        assertEquals(R.drawable.brushstroke_bluemirror, res(cells(a).get(0)));
        assertEquals(R.drawable.brushstroke_blue, res(cells(a).get(1)));
        assertEquals(a.getString(R.string.perfect2), text(a, R.id.ReaA_resultsTV));
        assertEquals(4, prefs().getInt("REASONING_LEVEL16", 0));
    }

    @Test
    public void withoutTheFullGameLevelSixOffersTheShopAndLevelTenTheDonation() {
        // After solving level 5, Next starts no activity and instead shows GoToShopDialog under
        // tag "w", whose button opens ShopActivity.
        prefs().edit().putInt("REASONING_LEVEL1", 1).putInt("REASONING_LEVEL3", 1).commit();
        ReasoningActivity a = play(5);
        drag(a, "4,7 1,2 1,4");
        a.findViewById(R.id.ReaA_forwardB).performClick();
        assertNull(nextStarted(a));
        DialogFragment shop = (DialogFragment) a.getFragmentManager().findFragmentByTag("w");
        assertTrue(shop instanceof GoToShopDialog);
        shop.getDialog().findViewById(R.id.GTSD_button).performClick();
        assertEquals(ShopActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // A result no better than the stored best keeps the stars and gold as they were.
        prefs().edit().putInt("REASONING_LEVEL10", 4).putInt("Gold", 100).commit();
        a = play(10);
        // Gold stays 100 in both the view and the preferences, and finishing level 10 shows
        // DonateDialog under the same tag.
        drag(a, "0,1 1,4 1,2 3,6 6,7 5,8");
        assertEquals("100", text(a, R.id.ReaA_gold));
        assertEquals(100, prefs().getInt("Gold", 0));
        assertTrue(a.getFragmentManager().findFragmentByTag("w") instanceof DonateDialog);
    }

    @Test
    public void afterTheLastLevelDoneOpensTheChallenges() {
        // Level 40 has a 4×4 grid of sixteen tiles, and nine drops solve it perfectly. Next then
        // reads done and opens ChallengesActivity, and restart no longer takes clicks.
        ReasoningActivity a = play(40);
        assertEquals(16, cells(a).size());
        drag(a, "1,2 4,5 8,9 11,15 11,15 10,11 9,10 10,14 8,9");
        assertEquals(4, prefs().getInt("REASONING_LEVEL40", 0));
        assertEquals(a.getString(R.string.done), text(a, R.id.ReaA_forwardB));
        a.findViewById(R.id.ReaA_forwardB).performClick();
        assertEquals(ChallengesActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertFalse(a.findViewById(R.id.ReaA_restart).isClickable());
    }
}
