/*
 * Plays TestActivity on the host through its visible views. start builds it with frames tied to
 * the clock, type and rightOptions read the question and work out its answer from the screen
 * alone, and answer selects options and presses the beep button. redLetters and drawnCircuitLines
 * read the lives and the progress the game shows, and field reaches private state by reflection.
 * The tests play through stages, an extra life and the end of a game, grade each question kind
 * directly against QuestionGenerator, and exercise the hint, sound toggle, exit and Back.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The beep test game, TestActivity, started as the test menu's "take the test" starts it: the
 * countdown, timed questions of every kind answered through the option views, the BEEP letters,
 * the extra life, the hand-off to the results, and the hint, sound, exit and Back controls.
 */
public class BeepTestGameTest extends AppTestBase {

    /**
     * The option views, in the order the helpers index them.
     */
    static final int[] OPTS = {R.id.TA_opt1TV, R.id.TA_opt2TV, R.id.TA_opt3TV, R.id.TA_opt4TV,
            R.id.TA_opt5TV, R.id.TA_opt6TV, R.id.TA_opt7TV};
    /**
     * Drawables are named shape_colour. A kind 3 or 4 answer is the index of the target's colour
     * or shape in these arrays, as text: a red square (sq_red) answers "0" for kind 3 and "1" for
     * kind 4.
     */
    private static final String[] COLOURS = {"red", "blue", "green", "orange", "purple", "black"};
    private static final String[] SHAPES = {"circle", "sq", "eqtri", "para", "rtri", "oval", "star", "trape"};
    /**
     * Entry t-1 is the icon of kind t; kind 6 has no icon of its own because it shows kind 5's,
     * and type() tells the two apart by the answer's background.
     */
    private static final int[] ICONS = {R.drawable.question_multiply, R.drawable.question_add,
            R.drawable.question_colours3, R.drawable.question_shapes2, R.drawable.question_reflect,
            -1, R.drawable.question_target, R.drawable.question_rest};

    /** Moves the clock in frame-sized steps, so view animations and animators run as on a phone. */
    static void run(long ms) {
        // The 50 ms steps match the frame delay set in start; run(1100) idles 22 times.
        for (long t = 0; t < ms; t += 50) idle(50);
    }

    /** TestActivity as TestMenuActivity starts it, on its first focus (frames then follow the clock). */
    static TestActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class);
        ShadowChoreographer.reset();   // laid out at once, then frames follow the clock
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class, intent).setup();
        // With the choreographer paused, frames come only as the looper clock moves, 50 ms apart.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(50));
        controller.windowFocusChanged(true);
        return controller.get();
    }

    static TextView view(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    static int resId(Drawable d) {
        // For a layered background, the bottom layer (0) names the resource, such as the ring
        // drawn around an option.
        if (d instanceof LayerDrawable) d = ((LayerDrawable) d).getDrawable(0);
        return shadowOf(d).getCreatedFromResId();
    }

    /** The question's kind (1-8), told by its icon and, for the mirrored words, the mirror line. */
    static int type(TestActivity a) {
        int icon = shadowOf(((ImageView) a.findViewById(R.id.TA_question)).getDrawable()).getCreatedFromResId();
        for (int t = 1; t <= 8; t++) {
            if (ICONS[t - 1] == icon) {
                // A reflect_down background on the answer marks kind 6; any other background keeps
                // kind 5.
                return t == 5 && resId(view(a, R.id.TA_answerTV).getBackground()) == R.drawable.reflect_down ? 6 : t;
            }
        }
        // An icon not in ICONS fails the test.
        throw new AssertionError("unknown question icon " + icon);
    }

    /** The options that answer the question on screen. */
    static List<TextView> rightOptions(TestActivity a, int type) {
        TextView target = view(a, R.id.TA_answerTV);
        List<TextView> right = new ArrayList<>();
        String value = null;
        if (type == 3 || type == 4) {   // the colour or shape index of the target picture
            Context c = a;
            for (int r = 0; r < 6; r++)
                for (int s = 0; s < 8; s++) {
                    // Every shape and colour drawable is compared pixel by pixel with the target;
                    // the matching one's colour index (kind 3) or shape index (kind 4) becomes the
                    // expected option text.
                    int id = c.getResources().getIdentifier(SHAPES[s] + "_" + COLOURS[r], "drawable", c.getPackageName());
                    if (((BitmapDrawable) target.getBackground()).getBitmap()
                            .sameAs(((BitmapDrawable) ContextCompat.getDrawable(c, id)).getBitmap()))
                        value = Integer.toString(type == 3 ? r : s);
                }
        }
        for (int i = 0; i < 7; i++) {
            TextView o = view(a, OPTS[i]);
            if (type == 3 || type == 4) {
                if (o.getText().toString().equals(value)) right.add(o);
            } else if (type == 5 || type == 6) {
                // For the mirrored words the right option shows the answer's text flipped: kind 5
                // left to right (scaleX -1), kind 6 upside down (scaleY -1).
                if (o.getText().toString().equals(target.getText().toString())
                        && o.getScaleX() == (type == 5 ? -1 : 1) && o.getScaleY() == (type == 5 ? 1 : -1)) right.add(o);
            } else if (type <= 2) {
                // For kinds 1 and 2 the first pair i<j whose product (kind 1) or sum (kind 2)
                // equals the target is taken; for a target of 12 in kind 1, options 3 and 4 match.
                // Once a pair is found, right is non-empty and every later inner loop stops at
                // once. Kinds 7 and 8 get an empty list.
                for (int j = i + 1; j < 7 && right.isEmpty(); j++) {
                    int x = Integer.parseInt(o.getText().toString());
                    int y = Integer.parseInt(view(a, OPTS[j]).getText().toString());
                    if ((type == 1 ? x * y : x + y) == Integer.parseInt(target.getText().toString())) {
                        right.add(o);
                        right.add(view(a, OPTS[j]));
                    }
                }
            }
        }
        return right;
    }

    /**
     * Answers the question on screen right (or wrong: nothing selected) and presses the beep
     * button; returns its kind. The rest kind (8) is always right.
     */
    static int answer(TestActivity a, boolean right) {
        int type = type(a);
        if (right && type == 7) {   // tap the target wherever it moves, seven times
            for (int n = 0; n < 7; n++)
                for (int id : OPTS)
                    if (view(a, id).getText().toString().equals("0")) {
                        // Each of the seven taps looks for the option showing "0" afresh and taps
                        // only that one.
                        view(a, id).performClick();
                        break;
                    }
        } else if (right) {
            for (TextView o : rightOptions(a, type)) o.performClick();
        }
        // The countdown view doubles as the beep button; 1100 ms lets the answer be judged and the
        // next question appear.
        view(a, R.id.TA_countdownTV).performClick();
        run(1100);
        return type;
    }

    static int redLetters(TestActivity a) {
        // Plain text means no letter is red yet.
        if (!(view(a, R.id.TA_countdownTV).getText() instanceof Spanned)) return 0;
        Spanned beep = (Spanned) view(a, R.id.TA_countdownTV).getText();
        // The red span's end is the count of red letters from the start, so a span over "BE" gives
        // 2; the alpha byte is masked off before comparing with 0xc90000.
        for (ForegroundColorSpan span : beep.getSpans(0, beep.length(), ForegroundColorSpan.class))
            if ((span.getForegroundColor() & 0xffffff) == 0xc90000) return beep.getSpanEnd(span);
        return 0;
    }

    static int drawnCircuitLines(TestActivity a) {
        int n = 0;
        // Counts which of the 188 paths are fully drawn, meaning their trim end is 1.
        for (int i = 0; i < 188; i++)
            if (((com.richpath.RichPathView) a.findViewById(R.id.TA_circuitlines)).findRichPathByIndex(i).getTrimPathEnd() == 1f) n++;
        return n;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own runtime class, not
        // inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void gamePlaysStagesAnExtraLifeAndHandsTheResultsOn() throws Exception {
        TestActivity a = start();
        // Records each distinct text the countdown shows until the first question, and checks that
        // the music is playing when BEEP shows.
        List<String> countdown = new ArrayList<>();
        while (!a.findViewById(R.id.TA_hintTop).isClickable()) {   // until the first question is asked
            idle(50);
            String text = view(a, R.id.TA_countdownTV).getText().toString();
            if (!countdown.contains(text)) {
                countdown.add(text);
                if (text.equals("BEEP")) assertTrue(((LoopMediaPlayer) field(a, "loopMediaPlayer")).isPlaying());
            }
        }
        assertEquals(java.util.Arrays.asList("", "3", "2", "1", "BEEP"), countdown);
        assertEquals(View.VISIBLE, a.findViewById(R.id.TA_cog).getVisibility());
        LoopMediaPlayer music = (LoopMediaPlayer) field(a, "loopMediaPlayer");
        assertEquals(View.VISIBLE, a.findViewById(R.id.TA_question).getVisibility());
        assertEquals("1", view(a, R.id.TA_stage).getText().toString());
        assertEquals("1", view(a, R.id.TA_level).getText().toString());
        for (int id : OPTS) assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        // The seven options have spiralled out of the cog onto a circle.
        assertNotEquals(view(a, OPTS[0]).getY(), view(a, OPTS[3]).getY(), 1f);

        // Five right answers make a stage; each draws four circuit lines. Taps select (blue ring)
        // and unselect (black ring) on the way.
        Set<Integer> kinds = new HashSet<>();
        int levels = 0;
        while (levels < 5) {
            // Options are selectable only for kinds 1 to 6; option 3 is tapped twice, so it ends
            // unselected before the real answer.
            if (type(a) <= 6) {
                TextView o = view(a, OPTS[2]);
                o.performClick();
                assertEquals(R.drawable.ring_blue_thicker_bitmap, resId(o.getBackground()));
                o.performClick();
                assertEquals(R.drawable.ring_black_thicker_bitmap, resId(o.getBackground()));
            }
            kinds.add(answer(a, true));
            levels++;
            // Each right answer draws four more circuit lines and turns no letter red.
            assertEquals(4 * levels, drawnCircuitLines(a));
            assertEquals(0, redLetters(a));
        }
        assertEquals("2", view(a, R.id.TA_stage).getText().toString());
        assertEquals("1", view(a, R.id.TA_level).getText().toString());
        assertEquals(1, music.getCounter());   // the next track took over at stage 2

        // Each wrong answer turns one more letter of BEEP red; the fourth offers the extra life.
        int wrong = 0;
        int[] wrongKinds = new int[5];
        while (wrong < 4) {
            int type = answer(a, false);
            // The rest kind (8) is always right, so it uses no life and fills no slot in
            // wrongKinds. levels counts every answer that moved the game on, which is all of them
            // but the fourth wrong one.
            if (type != 8) wrongKinds[wrong++] = type;
            if (wrong < 4) levels++;
            assertEquals(wrong, redLetters(a));
        }
        // 600 ms lets the continue panel show; the watched video then gives back one life, leaving
        // three red letters.
        run(600);
        assertEquals(View.VISIBLE, a.findViewById(R.id.TA_continueLayout).getVisibility());
        assertTrue(a.findViewById(R.id.TA_watchVideoB).isClickable());
        a.findViewById(R.id.TA_watchVideoB).performClick();
        run(2100);   // the video rewards, then play resumes
        assertEquals(View.INVISIBLE, a.findViewById(R.id.TA_continueLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.TA_question).getVisibility());
        assertEquals(3, redLetters(a));

        // The fifth wrong answer ends the game.
        assertNull(nextStarted(a));
        // Wrong answers go on until a non-rest question is met; rest questions before it still
        // count as levels.
        do {
            int type = answer(a, false);
            if (type != 8) wrongKinds[4] = type;
            else levels++;
        } while (wrongKinds[4] == 0);
        run(1500);
        Intent results = nextStarted(a);
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Stage and level are derived at five levels per stage, so levels of 8 give stage 2, level
        // 4.
        assertEquals(1 + levels / 5, results.getIntExtra(TestActivity.STAGE, 0));
        assertEquals(1 + levels % 5, results.getIntExtra(TestActivity.LEVEL, 0));
        assertArrayEquals(wrongKinds, results.getIntArrayExtra(TestActivity.WRONGANSWERS));
        int[] rounds = results.getIntArrayExtra(TestActivity.ROUNDSPLAYED);
        assertEquals(levels - 3, rounds[0] + rounds[1] + rounds[2] + rounds[3] + rounds[4]);
        // No bonus was reached, so the results carry zero gold.
        assertEquals(0, results.getIntExtra(TestActivity.BONUSGOLD, -1));
        System.out.println("kinds answered right: " + kinds);
    }

    /** Fault: moving the music on to the next track left the player queued for the old one unreleased. */
    @Test
    public void nextTrackReleasesThePlayerQueuedForTheOldOne() throws Exception {
        TestActivity a = start();
        LoopMediaPlayer music = (LoopMediaPlayer) field(a, "loopMediaPlayer");
        // The queued next player is captured before moving on, and must end in the released (END)
        // state.
        android.media.MediaPlayer queued = (android.media.MediaPlayer) field(music, "nextPlayer");
        music.incrementPlayers();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(queued).getState());
    }

    @Test
    public void everyKindOfQuestionIsGradedFromItsOptionsAndBackGoesHome() {
        TestActivity a = start();
        ArrayList<TextView> options = new ArrayList<>();
        for (int id : OPTS) options.add(view(a, id));
        List<String> words = new ArrayList<>();
        QuestionGenerator generator = new QuestionGenerator(a);
        // Stages 1 and 5 with all eight kinds are generated straight into the activity's views.
        for (int stage : new int[]{1, 5})
            for (int type = 1; type <= 8; type++) {
                // The calls TestActivity.newQuestion makes, with the kind chosen.
                generator.setType(type);
                generator.GenerateQuestion(stage);
                generator.setQuestionView((ImageView) a.findViewById(R.id.TA_question));
                generator.setAnswerView(view(a, R.id.TA_answerTV));
                generator.setOptionViews(options);
                assertEquals(type, type(a));
                if (type == 5 || type == 6) words.add(view(a, R.id.TA_answerTV).getText().toString());
                // With nothing selected, every kind but rest (8) is graded wrong.
                if (type != 8) assertFalse(generator.checkSelections(options));   // nothing selected
                // A fresh question of the same kind is generated; only the answer and option views
                // are set again before it is answered.
                generator.setType(type);
                generator.GenerateQuestion(stage);
                generator.setAnswerView(view(a, R.id.TA_answerTV));
                generator.setOptionViews(options);
                if (type == 7) {
                    for (int n = 0; n < 7; n++)
                        for (TextView o : options)
                            if (o.getText().toString().equals("0")) {
                                generator.select(o, options);
                                break;
                            }
                } else {
                    List<TextView> right = rightOptions(a, type);
                    // rightOptions finds two options for kinds 1 to 4, one for the mirrored kinds,
                    // and none for target and rest.
                    assertEquals(type <= 4 ? 2 : type <= 6 ? 1 : 0, right.size());
                    for (TextView o : right) generator.select(o, options);
                }
                assertTrue("kind " + type, generator.checkSelections(options));
            }
        // Every mirrored word is three lowercase letters.
        for (String word : words) assertTrue(word, word.matches("[a-z]{3}"));

        // Back leaves for the title screen.
        a.onBackPressed();
        // Back starts MainActivity with the RTNHOME flag set.
        Intent home = nextStarted(a);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("com.melnenix.apps.beeptest.RTNHOME", false));
    }

    @Test
    public void hintSoundAndExit() {
        // 150 gold pays for one hint of 100, as the later check of 50 shows; the music volume
        // starts at 5 so that muting and restoring can be seen.
        prefs().edit().putInt("Gold", 150).commit();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        TestActivity a = start();
        while (!a.findViewById(R.id.TA_hintTop).isClickable()) idle(50);
        while (type(a) > 6) answer(a, true);   // hints are for kinds 1-6
        List<TextView> right = rightOptions(a, type(a));
        float[] before = new float[7];
        for (int i = 0; i < 7; i++) before[i] = view(a, OPTS[i]).getY();
        // Over the 400 ms after the hint, every option whose Y changes is recorded as shaken.
        a.findViewById(R.id.TA_hintTop).performClick();
        boolean[] moved = new boolean[7];
        for (int step = 0; step < 8; step++) {
            idle(50);
            for (int i = 0; i < 7; i++) moved[i] |= view(a, OPTS[i]).getY() != before[i];
        }
        // The shaken options are the right ones: selecting them answers the question.
        int lines = drawnCircuitLines(a);
        // Tapping the shaken options selects the right ones; the answer then draws four more lines
        // and the gold drops to 50.
        for (int i = 0; i < 7; i++) if (moved[i]) view(a, OPTS[i]).performClick();
        assertEquals(right.size(), rightOptions(a, type(a)).size());
        view(a, R.id.TA_countdownTV).performClick();
        run(1200);
        assertEquals(lines + 4, drawnCircuitLines(a));
        assertEquals(50, prefs().getInt("Gold", 0));
        assertEquals("50", view(a, R.id.TA_gold).getText().toString());
        assertFalse(a.findViewById(R.id.TA_hintTop).isClickable());

        // A hint asked with less than 100 gold shows nothing and takes nothing.
        for (int i = 0; i < 7; i++) before[i] = view(a, OPTS[i]).getY();
        // With 50 gold no option moves during the 400 ms, and the gold stays at 50.
        a.findViewById(R.id.TA_hintTop).performClick();
        for (int step = 0; step < 8; step++) {
            idle(50);
            for (int i = 0; i < 7; i++) assertEquals(before[i], view(a, OPTS[i]).getY(), 0f);
        }
        run(1000);
        assertEquals(50, prefs().getInt("Gold", 0));
        assertEquals("50", view(a, R.id.TA_gold).getText().toString());

        // The sound toggle mutes the music stream and restores it.
        a.findViewById(R.id.TA_sound).performClick();
        // Muting sets the music stream to 0 and swaps the icon; the second tap restores the volume
        // of 5.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume_off, resId(((ImageView) a.findViewById(R.id.TA_sound)).getDrawable()));
        a.findViewById(R.id.TA_sound).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume, resId(((ImageView) a.findViewById(R.id.TA_sound)).getDrawable()));

        // Exit opens the test menu; Back opens the title screen.
        a.findViewById(R.id.TA_exit).performClick();
        // Exit launches TestMenuActivity and finishes this one; 11 s later nothing else has been
        // launched.
        assertEquals(TestMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        run(11000);
        assertNull(nextStarted(a));   // no question runs on after leaving
    }
}
