/*
 * Drives TutorialActivity under Robolectric with the choreographer paused, so its endless
 * animations move only as run() and await() step time 16 ms at a time. Each test first calls
 * start() to build and resume a fresh tutorial. The chained helpers toRest, toAnswering and
 * toBeeping then play it forward, each from where the previous one ends. Taps go to options and to
 * the countdown as a user's would, and the checks read the texts on screen, the option ring
 * drawables and the cog's rotation. leave() presses Back and stops the screen, so the leaving
 * tests can check that no round, text or activity start follows.
 */
package com.melnenix.apps.beeptest;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The tutorial played from its start as a user would: the welcome, the seven picking steps, the
 * rest, the answering and beeping rounds, "you are ready" and MainActivity; and leaving it part-way.
 */
public class TutorialTest extends AppTestBase {

    /**
     * Option views by index 0 to 6. opt(), tap() and isBg() take these indices, so this order
     * fixes which view each number in the tests means.
     */
    private static final int[] OPTS = {R.id.TA_opt1TV, R.id.TA_opt2TV, R.id.TA_opt3TV,
            R.id.TA_opt4TV, R.id.TA_opt5TV, R.id.TA_opt6TV, R.id.TA_opt7TV};

    /**
     * Controller and activity of the latest start(). Each start() replaces both, so leave() and
     * every later check act only on the newest tutorial.
     */
    private ActivityController<TutorialActivity> c;
    private TutorialActivity a;

    private void start(Intent intent) {
        ShadowChoreographer.setPaused(false);
        c = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        // Frames come only as the clock moves: the rounds' animations never rest, so run()
        // steps time a frame at a time, and a test can tap in the middle of a round.
        ShadowChoreographer.setPaused(true);
        // Focus is reported by hand because setup() alone does not send window focus to the
        // activity.
        c.windowFocusChanged(true);
        a = c.get();
        run(5100); // welcome bubble, then the multiply step spins out
    }

    /**
     * Steps whole 16 ms frames and rounds up. run(600) makes 38 calls, which covers 608 ms.
     */
    private static void run(long ms) {
        for (long t = 0; t < ms; t += 16) {
            idle(16);
        }
    }

    private TextView opt(int i) {
        return a.findViewById(OPTS[i]);
    }

    /** Taps options as a user can: only clickable ones. */
    private void tap(int... indices) {
        // Each index must be clickable before it is clicked, so a tap on a locked option fails the
        // test rather than being ignored.
        for (int i : indices) {
            assertTrue("option " + i + " clickable", opt(i).isClickable());
            opt(i).performClick();
        }
    }

    private void beep() {
        // The countdown text is the beep target, and asserting it clickable keeps the test from
        // beeping where a user could not.
        View beep = a.findViewById(R.id.TA_countdownTV);
        assertTrue(beep.isClickable());
        beep.performClick();
    }

    /** Whether a visible text of the screen reads the string. */
    private boolean shows(int stringId) {
        // Only direct children of TA_layout are searched, so a text nested inside another group
        // never counts as shown.
        ViewGroup layout = a.findViewById(R.id.TA_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            // A view that is VISIBLE but faded to alpha 0 does not count, so a text mid-fade-in
            // passes once its alpha rises above 0.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && v.getAlpha() > 0
                    && ((TextView) v).getText().toString().equals(a.getString(stringId))) {
                return true;
            }
        }
        return false;
    }

    /** Runs frames until cond holds, failing after maxMs. */
    private static void await(BooleanSupplier cond, long maxMs) {
        // The condition is checked before each frame, so one that already holds costs no time.
        // With maxMs 600, 38 frames run and the assertion fails at t = 608.
        for (long t = 0; !cond.getAsBoolean(); t += 16) {
            assertTrue("timed out", t < maxMs);
            idle(16);
        }
    }

    /** The 10 s answer window: the cog turns back from 0 to -360. */
    private boolean cogTurning() {
        // A rotation of -180 counts, while 0 before a round and -360 after it do not. That lets
        // await(cogTurning) wait for a round to actually begin.
        float r = a.findViewById(R.id.TA_cog).getRotation();
        return r < 0 && r > -360;
    }

    /** Plays the steps from multiply to the targets right, up to the rest screen. */
    private void toRest() {
        assertTrue(shows(R.string.multiplytwonumbers) && shows(R.string.for12));
        // Each step follows the same pattern: assert its prompt, tap its right answer, then run
        // 1600 ms so the next prompt is up before its own assertion.
        tap(1, 5);       // 3 x 4
        run(1600);
        assertTrue(shows(R.string.addtwonumbers) && shows(R.string.for15));
        tap(2, 4);       // 10 + 5
        run(1600);
        assertTrue(shows(R.string.matchtwocolours));
        tap(0, 5);       // the two blue ones
        run(1600);
        assertTrue(shows(R.string.matchtwoshapes));
        tap(0, 1);       // the two squares
        run(1600);
        assertTrue(shows(R.string.catsideways));
        tap(5);          // the "cat" mirrored sideways only
        run(1600);
        assertTrue(shows(R.string.catdownwards));
        tap(0);          // the "cat" upside down only
        run(1600);
        assertTrue(shows(R.string.hit) && shows(R.string.asfast));
        tap(2, 3, 1, 6, 4, 0, 5); // labels 0 to 6
        run(2500);
        assertTrue(shows(R.string.takeabreak) && shows(R.string.freeround));
    }

    /** Then waits for the answering words and the round's cog. */
    private void toAnswering() {
        toRest();
        // The margins allowed here are 2500 ms for the answering words after the rest screen and
        // then 4600 ms for that round's cog to start.
        await(() -> shows(R.string.answering), 2500);
        await(this::cogTurning, 4600);
    }

    /** Passes the answering round and waits for the beeping round's cog. */
    private void toBeeping() {
        toAnswering();
        tap(3, 5);       // the two red ones
        // 10600 ms covers the whole 10 s answer window plus 600 ms, so the check holds even if the
        // round is only judged when its time runs out.
        await(() -> shows(R.string.beeping), 10600);
        await(this::cogTurning, 4600);
    }

    /**
     * Compares constant states because ContextCompat.getDrawable gives a new Drawable on each
     * call. Drawables loaded from the same resource share one ConstantState.
     */
    private boolean isBg(int i, int drawableId) {
        return opt(i).getBackground().getConstantState()
                == ContextCompat.getDrawable(a, drawableId).getConstantState();
    }

    /** Back, then the system pauses and stops the screen; the test menu opens. */
    private void leave() {
        // Back comes first, then the pause and stop a device would send, so the activity's stop
        // handling runs after its Back handling.
        a.onBackPressed();
        c.pause().stop();
        assertEquals(TestMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void fromTheTestMenuRowThroughEveryStepToMainActivity() {
        // Starts from the test menu's tutorial row so the Intent that row sends is the one the
        // tutorial is played with.
        ActivityController<TestMenuActivity> mc = Robolectric.buildActivity(TestMenuActivity.class).setup();
        mc.windowFocusChanged(true);
        idle(1000);
        TestMenuActivity menu = mc.get();
        menu.findViewById(R.id.TMA_tutorialLayout).performClick();
        idle(1100);
        Intent intent = nextStarted(menu);
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        start(intent);
        toAnswering();
        await(() -> shows(R.string.unluckyAnswering), 10600); // nothing picked
        await(this::cogTurning, 1100);
        tap(3, 5);
        await(() -> shows(R.string.beeping), 10600);
        await(this::cogTurning, 4600);
        tap(4, 6);       // 7 + 9, and no beep
        await(() -> shows(R.string.didntBeep), 10600);
        await(this::cogTurning, 1100);
        tap(4, 6);
        // The same right pair is now beeped, so the round passes and "you are ready" must show
        // within 600 ms.
        beep();
        await(() -> shows(R.string.youareready), 600);
        run(2000);
        // 2000 ms after "you are ready", nothing has been started yet. MainActivity comes only
        // once the tutorial finishes.
        assertNull(nextStarted(a));
        await(a::isFinishing, 1100); // after the fade to black
        Intent main = nextStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Reached through the tutorial's end, MainActivity gets no RTNHOME extra. Leaving the app
        // instead sets it true, as the next test checks.
        assertFalse(main.hasExtra("com.melnenix.apps.beeptest.RTNHOME"));
    }

    @Test
    public void aWrongPairInTheMultiplyStepFlashesRedAndTheStepStays() {
        start(null);
        tap(0, 2);       // 1 and 5
        assertTrue(isBg(0, R.drawable.ring_red_thicker_bitmap) && isBg(2, R.drawable.ring_red_thicker_bitmap));
        // While the wrong pair flashes red, a right option (1) is locked, so a tap during the
        // flash cannot count.
        assertFalse(opt(1).isClickable());
        run(600);
        assertTrue(isBg(0, R.drawable.ring_black_thicker_bitmap) && shows(R.string.for12));
        tap(1, 5);
        // A right pair turns both rings green at once, before the step moves on.
        assertTrue(isBg(1, R.drawable.ring_green_thicker_bitmap) && isBg(5, R.drawable.ring_green_thicker_bitmap));
        run(1600);
        assertTrue(shows(R.string.for15));
    }

    @Test
    public void backOpensTheTestMenuAndLeavingTheAppReturnsToMainActivity() {
        start(null);
        leave();
        run(500);
        start(null);
        // Pausing and stopping without Back, then coming back, must start MainActivity with
        // RTNHOME true and finish the tutorial.
        c.pause().stop().restart().resume();
        Intent main = nextStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("com.melnenix.apps.beeptest.RTNHOME", false));
        assertTrue(a.isFinishing());
    }

    /** Fault: the beeping round's spin-in went on grading and playing rounds once left. */
    @Test
    public void leftInTheBeepingRoundNoRoundPlaysOn() {
        start(null);
        toBeeping();
        leave();
        // If a round still ran after leaving, 3000 ms would bring either the unlucky text or a
        // turning cog.
        run(3000);
        assertFalse(shows(R.string.unluckyBeeping));
        assertFalse(cogTurning());
    }

    /** Fault: the rest-to-answering chain and the fade to black ran on after leaving. */
    @Test
    public void leftAtTheRestTheWordsOrYouAreReadyNothingRunsOn() {
        // Four cases, each on a fresh start(): left at the rest screen, at the answering words, at
        // the beeping words and at "you are ready".
        start(null);
        toRest();
        leave();
        run(8000);
        assertFalse(cogTurning());

        start(null);
        toRest();
        await(() -> shows(R.string.answering), 2500);
        leave();
        run(8000);
        // Leaving just as the answering words show must still keep the round's cog from ever
        // starting.
        assertFalse(cogTurning());

        start(null);
        toAnswering();
        tap(3, 5);
        await(() -> shows(R.string.beeping), 10600);
        leave();
        run(8000);
        assertFalse(cogTurning());

        start(null);
        toBeeping();
        tap(4, 6);
        beep();
        await(() -> shows(R.string.youareready), 600);
        leave();
        run(3100);
        // 3100 ms is 2000 + 1100, the longest the full run waits before MainActivity starts, yet
        // here nothing starts.
        assertNull(nextStarted(a));
    }

    /** Fault: a deselected option stayed among the picks the round judged. */
    @Test
    public void aDeselectedOptionIsNotJudged() {
        start(null);
        toAnswering();
        tap(3, 0, 0, 5); // red square, a blue shape, that one again to deselect it, red star
        // Reaching the beeping words shows that only 3 and 5 were judged as the pair, not the
        // deselected 0.
        await(() -> shows(R.string.beeping), 10600);
    }

    /** Fault: a right pair left unbeeped made the next round's beep pass with nothing picked. */
    @Test
    public void aBeepWithNothingPickedAfterADidntBeepRoundIsWrong() {
        start(null);
        toBeeping();
        tap(4, 6);
        await(() -> shows(R.string.didntBeep), 10600);
        await(this::cogTurning, 1100);
        // After a right pair went unbeeped, a beep with nothing picked must be graded wrong.
        beep();
        run(600);
        assertFalse(shows(R.string.youareready));
        assertTrue(shows(R.string.unluckyBeeping));
    }
}
