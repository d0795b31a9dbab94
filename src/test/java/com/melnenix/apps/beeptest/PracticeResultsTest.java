/*
 * Checks PracticeResultsActivity given the three per-kind arrays PracticeActivity sends: rounds
 * played, rounds won and total time. start() supplies one fixed set of data for six kinds and
 * waits 400 ms after focus. cell() reads one column of a result row, and the tests compare the row
 * texts and colours and the activity that each way out launches.
 */
package com.melnenix.apps.beeptest;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** PracticeResultsActivity as PracticeActivity opens it: the rows, their colours and the ways out. */
public class PracticeResultsTest extends AppTestBase {

    /**
     * Kinds 0, 1 and 3 are chosen (not -1), and kind 3 was chosen but never played. The times are
     * nanoseconds: 3,000,000,000 is 3 s, which over 4 rounds played is 0.75 s a round, and 4 s
     * over 2 rounds is 2.0 s.
     */
    private static PracticeResultsActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeResultsActivity.class)
                .putExtra(PracticeActivity.ROUNDSPLAYED, new int[]{4, 2, -1, 0, -1, -1})
                .putExtra(PracticeActivity.ROUNDSWON, new int[]{3, 1, 0, 0, 0, 0})
                .putExtra(PracticeActivity.TOTALTIME, new long[]{3000000000L, 4000000000L, 0, 0, 0, 0});
        ActivityController<PracticeResultsActivity> controller =
                Robolectric.buildActivity(PracticeResultsActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        idle(400);
        return controller.get();
    }

    private static TextView cell(ViewGroup content, int row, int column) {
        return (TextView) ((ViewGroup) content.getChildAt(row)).getChildAt(column);
    }

    @Test
    public void oneRowPerChosenKindWithTheBestAndWorstColoured() {
        PracticeResultsActivity a = start();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.PRA_top).getVisibility());
        ViewGroup content = a.findViewById(R.id.PRA_scrollViewContent);
        // One row per chosen kind in kind order gives three rows, the third being kind 3's
        // PRA_row_shapes.
        assertEquals(3, content.getChildCount());
        assertEquals(R.id.PRA_row_shapes, content.getChildAt(2).getId());
        // Each row shows wins over rounds played with a percentage, then the time per played
        // round; an unplayed kind shows dashes. The best rate (75%) is green, the worst (50%) red,
        // and the empty row black.
        String[][] expected = {{"3/4 (75%)", "0.75 s"}, {"1/2 (50%)", "2.0 s"}, {"0/0 (-)", "-"}};
        int[] colour = {R.color.green, R.color.red, R.color.black};
        for (int row = 0; row < 3; row++)
            for (int column = 1; column <= 2; column++) {
                assertEquals(expected[row][column - 1], cell(content, row, column).getText().toString());
                assertEquals(ContextCompat.getColor(a, colour[row]), cell(content, row, column).getCurrentTextColor());
            }
    }

    @Test
    public void tryAgainAndHomeLeaveAfterTheAdAndBackOpensThePracticeMenu() {
        ViewGroup buttons;
        PracticeResultsActivity a = start();
        buttons = a.findViewById(R.id.PRA_buttons);
        // Try again (first button) and home (third button) start nothing at first; their activity
        // is launched only after a further 100 ms.
        buttons.getChildAt(0).performClick();
        assertNull(nextStarted(a));
        idle(100);
        assertEquals(PracticeMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        PracticeResultsActivity b = start();
        buttons = b.findViewById(R.id.PRA_buttons);
        buttons.getChildAt(2).performClick();
        assertNull(nextStarted(b));
        idle(100);
        assertEquals(MenuActivity.class.getName(), nextStarted(b).getComponent().getClassName());

        PracticeResultsActivity c = start();
        // Back, unlike the buttons, opens the practice menu with no wait.
        c.onBackPressed();
        assertEquals(PracticeMenuActivity.class.getName(), nextStarted(c).getComponent().getClassName());
        assertTrue(a.isFinishing() && b.isFinishing() && c.isFinishing());
    }
}
