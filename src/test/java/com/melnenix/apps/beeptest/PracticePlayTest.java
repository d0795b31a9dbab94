/*
 * Plays PracticeActivity rounds under Robolectric, started with a TYPES array of kinds just as the
 * practice menu sends it. Helpers read the question image's resource id and the option texts.
 * pair() searches the seven options for two whose product or sum does or does not equal the shown
 * answer, so answer() can click a right or wrong pair whatever numbers the round drew. Tests wait
 * with idle() through the intro, grading and round changes, then check texts, the "Gold"
 * preference, and the per-kind arrays handed to PracticeResultsActivity.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PracticeActivity on activity_test, started as PracticeMenuActivity starts it: the intro, rounds
 * of the chosen kinds in turn graded at once, hint, skip, finish, the sound toggle, exit and Back.
 */
public class PracticePlayTest extends AppTestBase {

    /**
     * The seven option TextViews, in the order pair() indexes them.
     */
    private static final int[] OPTS = {R.id.TA_opt1TV, R.id.TA_opt2TV, R.id.TA_opt3TV,
            R.id.TA_opt4TV, R.id.TA_opt5TV, R.id.TA_opt6TV, R.id.TA_opt7TV};

    /**
     * Builds the Intent by hand with the kinds under PracticeMenuActivity.TYPES and gives the
     * window focus; no wait follows, so each test times the intro itself.
     */
    private static PracticeActivity start(int... types) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeActivity.class)
                .putExtra(PracticeMenuActivity.TYPES, types);
        ActivityController<PracticeActivity> controller =
                Robolectric.buildActivity(PracticeActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private static String text(PracticeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int questionImage(PracticeActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.TA_question)).getDrawable()).getCreatedFromResId();
    }

    /** Options i, j that make (right) or miss (wrong) the answer of a multiply or add round. */
    private static int[] pair(PracticeActivity a, boolean right) {
        // Only a round showing question_multiply uses the product; any other image is treated as a
        // sum, so pair() fits multiply and add rounds only.
        boolean multiply = questionImage(a) == R.drawable.question_multiply;
        int answer = Integer.parseInt(text(a, R.id.TA_answerTV));
        // Tries every unordered pair i < j once. The test (result == answer) == right picks a
        // matching pair when right is true and a missing one when false. With answer 12 and
        // options 3, 4 and 5 on a multiply round, the right pair is 3 and 4 and the first wrong
        // pair is 3 and 5.
        for (int i = 0; i < 7; i++)
            for (int j = i + 1; j < 7; j++) {
                int x = Integer.parseInt(text(a, OPTS[i])), y = Integer.parseInt(text(a, OPTS[j]));
                if ((multiply ? x * y : x + y) == answer == right) return new int[]{i, j};
            }
        // Reached only when no two options fit, which fails the test instead of clicking nothing.
        throw new AssertionError("no pair");
    }

    private static void answer(PracticeActivity a, boolean right) {
        for (int i : pair(a, right)) a.findViewById(OPTS[i]).performClick();
    }

    @Test
    public void roundsOfTheChosenKindsAreGradedAndFinishOpensTheResults() {
        // 100 gold is stored before the activity starts, which pays for exactly two 50-gold hints.
        prefs().edit().putInt("Gold", 100).commit();
        PracticeActivity a = start(1, 2);
        // After 600 ms the countdown reads Ready?, and 1000 ms later it reads BEEP with the first
        // round up. Kinds 1 and 2 then take turns: multiply, add, multiply.
        idle(600);
        assertEquals("Ready?", text(a, R.id.TA_countdownTV));
        idle(1000);
        assertEquals("BEEP", text(a, R.id.TA_countdownTV));
        assertEquals(R.drawable.question_multiply, questionImage(a));
        idle(600);
        // A right pair shows Correct! at once and a wrong one shows Unlucky!; either way the next
        // kind's round appears 1100 ms later.
        answer(a, true);
        assertEquals("Correct!", text(a, R.id.TA_correct));
        idle(1100);
        assertEquals(R.drawable.question_add, questionImage(a));
        answer(a, false);
        assertEquals("Unlucky!", text(a, R.id.TA_correct));
        idle(1100);
        assertEquals(R.drawable.question_multiply, questionImage(a));

        // A hint costs 50 gold, saved to "Gold"; under 50 the button greys out.
        Button hint = a.findViewById(R.id.TA_hint);
        hint.performClick();
        idle(1000);
        assertEquals(50, prefs().getInt("Gold", 0));
        hint.performClick();
        idle(1100);
        assertEquals(0, prefs().getInt("Gold", -1));
        assertEquals("0", text(a, R.id.TA_gold));
        assertEquals(R.drawable.button_gray_unselected, shadowOf(hint.getBackground()).getCreatedFromResId());
        assertFalse(hint.isClickable());

        // Skip moves to the next round without waiting, here back to add.
        a.findViewById(R.id.TA_skip).performClick();
        assertEquals(R.drawable.question_add, questionImage(a));
        idle(600);
        // Finish launches the results only after 400 ms.
        a.findViewById(R.id.TA_finish).performClick();
        idle(400);
        Intent results = nextStarted(a);
        assertEquals(PracticeResultsActivity.class.getName(), results.getComponent().getClassName());
        // Index 0 and 1 hold the chosen kinds, and -1 marks kinds not chosen. One multiply and one
        // add round count as played, only multiply as won, and the lost add round adds no time.
        assertArrayEquals(new int[]{1, 1, -1, -1, -1, -1}, results.getIntArrayExtra(PracticeActivity.ROUNDSPLAYED));
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0}, results.getIntArrayExtra(PracticeActivity.ROUNDSWON));
        long[] time = results.getLongArrayExtra(PracticeActivity.TOTALTIME);
        assertTrue(time[0] > 0);
        assertEquals(0, time[1]);
        assertTrue(a.isFinishing());
    }

    /** Fault: where the locale writes other digits than 0-9, the target (text 0) was never found. */
    @Test
    public void targetRoundIsWonWhereTheLocaleWritesOtherDigits() {
        // Switching the default locale to Arabic makes number formatting use other digits; the
        // finally block puts the old locale back so later tests are unaffected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            // Target rounds only, with 2200 ms to cover the intro countdown.
            PracticeActivity a = start(7);
            idle(2200);
            // The target option is the one whose background is a LayerDrawable with
            // question_target as its second layer. Up to seven passes each click the first such
            // option found before Correct! is expected.
            for (int n = 0; n < 7; n++)
                for (int id : OPTS) {
                    Drawable ring = a.findViewById(id).getBackground();
                    if (ring instanceof LayerDrawable && shadowOf(((LayerDrawable) ring).getDrawable(1))
                            .getCreatedFromResId() == R.drawable.question_target) {
                        a.findViewById(id).performClick();
                        break;
                    }
                }
            assertEquals("Correct!", text(a, R.id.TA_correct));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void soundToggleMutesAndRestoresAndExitAndBackOpenTheMenu() {
        // Music volume is set to 5 first so the toggle has a level to restore: the first tap mutes
        // the stream to 0 and the second puts back 5.
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        PracticeActivity a = start(3);
        a.findViewById(R.id.TA_sound).performClick();
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        a.findViewById(R.id.TA_sound).performClick();
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Exit and Back both lead to MenuActivity; b is a separate instance so Back is tried on an
        // activity that is not already finishing.
        a.findViewById(R.id.TA_exit).performClick();
        assertEquals(MenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        PracticeActivity b = start(4);
        b.onBackPressed();
        assertEquals(MenuActivity.class.getName(), nextStarted(b).getComponent().getClassName());
        assertTrue(a.isFinishing() && b.isFinishing());
    }
}
