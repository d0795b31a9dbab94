/*
 * Drives PracticeMenuActivity under Robolectric, building a fresh activity with focus for each
 * test and then clicking its views. The tests check three things: the drawable resource behind
 * Start, the Intent the activity launches, and the colour spans on the BEEP text. Timed effects
 * are given room with idle() before the next assertion, and nextStarted() supplies the Intent each
 * action launched.
 */
package com.melnenix.apps.beeptest;

import android.content.Intent;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PracticeMenuActivity: the cardiogram, the kind toggles, Start, exit, Back and the BEEP egg. */
public class PracticeMenuTest extends AppTestBase {

    /**
     * Runs the full setup, gives the window focus and lets 100 ms pass before returning the
     * activity, so work done on focus or shortly after has already run when the first assertion
     * reads the screen.
     */
    private static PracticeMenuActivity start() {
        ActivityController<PracticeMenuActivity> controller =
                Robolectric.buildActivity(PracticeMenuActivity.class).setup();
        controller.windowFocusChanged(true);
        idle(100);
        return controller.get();
    }

    /**
     * Tells button states apart by the drawable resource id the background was created from, so
     * tests compare against R.drawable constants rather than pixels.
     */
    private static int background(Button b) {
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    @Test
    public void togglesChooseTheKindsAndStartOpensPracticeWithThem() {
        PracticeMenuActivity a = start();
        // The cardiogram view must already hold a non-empty Path once focus and the 100 ms wait
        // are over; the field is read by reflection under the name "path".
        assertFalse(((Path) ReflectionHelpers.getField(a.findViewById(R.id.PM_cardView), "path")).isEmpty());

        // The harmless mistake: with no kind chosen, Start stays grey and unclickable.
        Button startB = a.findViewById(R.id.PM_start);
        assertEquals(R.drawable.button_gray_unselected, background(startB));
        assertFalse(startB.isClickable());
        // One tap on add selects it and lights Start yellow and clickable, and a second tap
        // deselects it. With no kind left, Start goes grey and unclickable again, which shows the
        // control toggles rather than only adding.
        a.findViewById(R.id.PM_add).performClick();
        assertEquals(R.drawable.button_yellow_selector, background(startB));
        assertTrue(startB.isClickable());
        a.findViewById(R.id.PM_add).performClick();
        assertEquals(R.drawable.button_gray_unselected, background(startB));
        assertFalse(startB.isClickable());

        // Choosing multiply, reflect and target sends their kinds as {1, 5, 7} under TYPES, and
        // add, switched off above, is absent.
        a.findViewById(R.id.PM_multiply).performClick();
        a.findViewById(R.id.PM_reflect).performClick();
        a.findViewById(R.id.PM_target).performClick();
        startB.performClick();
        Intent next = nextStarted(a);
        assertEquals(PracticeActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new int[]{1, 5, 7}, next.getIntArrayExtra(PracticeMenuActivity.TYPES));
        // Besides launching PracticeActivity, Start finishes the menu activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitAndBackOpenTheMenu() {
        PracticeMenuActivity a = start();
        // The exit control is found as the last child of the layout's root view; a change to the
        // layout's child order would make this click land on another view.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals(MenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // A second instance is built so Back is tried on an activity that is not already
        // finishing.
        PracticeMenuActivity b = start();
        b.onBackPressed();
        assertEquals(MenuActivity.class.getName(), nextStarted(b).getComponent().getClassName());
        assertTrue(a.isFinishing() && b.isFinishing());
    }

    @Test
    public void beepColoursOneMoreLetterEachTapThenResets() {
        PracticeMenuActivity a = start();
        TextView beep = a.findViewById(R.id.PM_beepTV);
        // Each of the first three taps reddens one more letter: the red span starts at 0 and ends
        // at n, so tap 2 covers "BE". While the effect plays the text takes no clicks, and after
        // 600 ms it is clickable again.
        for (int n = 1; n <= 3; n++) {
            beep.performClick();
            assertFalse(beep.isClickable());
            Spanned s = (Spanned) beep.getText();
            ForegroundColorSpan red = s.getSpans(0, 1, ForegroundColorSpan.class)[0];
            assertEquals(n, s.getSpanEnd(red));
            idle(600);
            assertTrue(beep.isClickable());
        }
        // The fourth tap leaves plain "BEEP" with no span. After 1200 ms the text is orange and
        // clickable, and the next tap starts over with one red letter.
        beep.performClick();
        assertEquals("BEEP", beep.getText().toString());
        idle(1200);
        assertEquals(ContextCompat.getColor(a, R.color.orange), beep.getCurrentTextColor());
        assertTrue(beep.isClickable());
        beep.performClick();
        assertEquals(1, ((Spanned) beep.getText()).getSpanEnd(((Spanned) beep.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0]));
    }
}
