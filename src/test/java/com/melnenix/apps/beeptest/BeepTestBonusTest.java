/*
 * Drives the bonus dialog from real play. playToTheBonus answers twelve questions right; the
 * dialog is found by its fragment tag and its kind read from the question text; answerRight or the
 * button and skip views settle it, while run and idle step the clock. The gold each answer shows
 * is summed and compared with the BONUSGOLD extra that endTheGame reads from the results intent.
 * The last three tests build the word search, triangle and maths generators directly and check
 * their output over many random draws.
 */
package com.melnenix.apps.beeptest;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.melnenix.apps.beeptest.BeepTestGameTest.answer;
import static com.melnenix.apps.beeptest.BeepTestGameTest.field;
import static com.melnenix.apps.beeptest.BeepTestGameTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bonus question (BonusDialog) as the game opens it after twelve net right answers: each of
 * the six kinds, right, wrong, skipped and timed out, every mystery box outcome, and its gold
 * reaching the results.
 */
public class BeepTestBonusTest extends AppTestBase {

    /**
     * The index in this array is the kind number used throughout: 4 is the card match and 5 the
     * mystery box, neither of which has answer buttons.
     */
    private static final int[] KINDS = {R.string.trianglequestion, R.string.patternquestion,
            R.string.mathsquestion, R.string.wordsearchquestion, R.string.matchquestion, R.string.mysteryquestion};
    /**
     * Indexed by the generator's getIndexRightAnswer, so index 0 is the first answer button.
     */
    private static final int[] BUTTONS = {R.id.BD_answer1, R.id.BD_answer2, R.id.BD_answer3};

    static BonusDialog dialog(TestActivity a) {
        // Null whenever no bonus dialog is attached under tag "w"; the tests use that to see that
        // it has closed.
        return (BonusDialog) a.getFragmentManager().findFragmentByTag("w");
    }

    static int kind(BonusDialog d) {
        // The kind is found by comparing the question text with each kind's string; a question
        // matching none fails the test and reports its text.
        String question = ((TextView) d.getView().findViewById(R.id.BD_question)).getText().toString();
        for (int k = 0; k < 6; k++) if (d.getString(KINDS[k]).equals(question)) return k;
        throw new AssertionError(question);
    }

    static BonusQuestionGenerator generator(BonusDialog d) throws Exception {
        // BQG is the dialog's private generator field, read by reflection to learn the right
        // answer and the gold it pays.
        return (BonusQuestionGenerator) field(d, "BQG");
    }

    /** The single text the dialog shows once its panel has been replaced by a result. */
    static String result(BonusDialog d) {
        // After an answer, a timeout or an opened box, the layout's last child holds the outcome;
        // trim drops surrounding whitespace so a text like "+30" compares exactly.
        ViewGroup layout = d.getView().findViewById(R.id.BD_layout);
        return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString().trim();
    }

    /** Turns all twelve cards pair by pair, as a player with a perfect memory would. */
    static void matchAllPairs(BonusDialog d) {
        // The card grid is the container's child 0: three rows of four cards, collected row by row
        // into indexes 0 to 11.
        ViewGroup rows = (ViewGroup) ((FrameLayout) d.getView().findViewById(R.id.BD_imageContainer)).getChildAt(0);
        List<ImageView> cards = new ArrayList<>();
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 4; c++) cards.add((ImageView) ((ViewGroup) rows.getChildAt(r)).getChildAt(c));
        int[] pattern = new int[12];
        // First pass: turn the cards two at a time in order, reading each face from layer 1 of its
        // LayerDrawable, then wait 600 ms so a non-matching pair turns back before the next two.
        for (int i = 0; i < 12; i += 2) {
            for (int j = i; j < i + 2; j++) {
                cards.get(j).performClick();
                pattern[j] = shadowOf(((LayerDrawable) cards.get(j).getDrawable()).getDrawable(1)).getCreatedFromResId();
            }
            BeepTestGameTest.run(600);
        }
        // Second pass: with every face known, turn each pair of equal faces; the isClickable check
        // skips cards that no longer respond, such as a pair that already matched in the first
        // pass.
        for (int i = 0; i < 12; i++)
            for (int j = i + 1; j < 12; j++)
                if (pattern[i] == pattern[j] && cards.get(i).isClickable()) {
                    cards.get(i).performClick();
                    cards.get(j).performClick();
                }
    }

    /**
     * Answers the dialog's question right (the mystery box: opens it, and answers a double bonus's
     * fresh question); returns the gold it shows.
     */
    static int answerRight(BonusDialog d) throws Exception {
        int kind = kind(d);
        // Mystery box: opening it shows the prize as the result text. A double bonus shows a fresh
        // question after 1100 ms, which is answered by recursion. A signed number is gold, so
        // "-20" gives -20 and "+30" gives 30. Any other prize gives 0.
        if (kind == 5) {
            ((FrameLayout) d.getView().findViewById(R.id.BD_imageContainer)).getChildAt(0).performClick();
            String prize = result(d), doubleBonus = d.getString(R.string.doublebonus);
            BeepTestGameTest.run(1100);
            if (prize.equals(doubleBonus)) return answerRight(d);
            return prize.matches("[-+]\\d+") ? Integer.parseInt(prize.replace("+", "")) : 0;
        }
        // The match kind is answered by turning the cards; the others by clicking the button the
        // generator marks as right.
        if (kind == 4) matchAllPairs(d);
        else d.getView().findViewById(BUTTONS[generator(d).getIndexRightAnswer()]).performClick();
        BeepTestGameTest.run(100);
        // A right answer shows the correct string as the layout's first child, and "+" followed by
        // the generator's gold as its last child.
        assertEquals(d.getString(R.string.correct), ((TextView) ((ViewGroup) d.getView().findViewById(R.id.BD_layout)).getChildAt(0)).getText().toString());
        assertEquals("+" + generator(d).getBonusGold(), result(d));
        return generator(d).getBonusGold();
    }

    static TestActivity playToTheBonus() {
        TestActivity a = BeepTestGameTest.start();
        while (!a.findViewById(R.id.TA_hintTop).isClickable()) idle(50);
        for (int i = 0; i < 12; i++) {
            // The dialog must not appear before the twelfth right answer.
            assertNull(dialog(a));
            answer(a, true);
        }
        // 600 ms gives the game time to open the dialog after the twelfth answer.
        BeepTestGameTest.run(600);
        return a;
    }

    /** Loses the remaining lives (the extra life declined) and returns the results Intent. */
    static Intent endTheGame(TestActivity a) {
        while (a.findViewById(R.id.TA_continueLayout).getVisibility() != View.VISIBLE) answer(a, false);
        // Wrong answers are given until the continue panel offers the extra life; pressing see
        // results declines it and ends the game, and 1500 ms lets the results activity start.
        BeepTestGameTest.run(600);
        a.findViewById(R.id.TA_seeResultsB).performClick();
        BeepTestGameTest.run(1500);
        return nextStarted(a);
    }

    @Test
    public void bonusOpensAfterTwelveRightAnswersAndItsGoldReachesTheResults() throws Exception {
        TestActivity a = playToTheBonus();
        BonusDialog d = dialog(a);
        assertTrue(d.getDialog().isShowing());
        assertEquals(3, d.getArguments().getInt("Stage"));   // twelve answers: stage 3
        assertEquals("BONUS GOLD", ((TextView) d.getView().findViewById(R.id.BD_bonusGold)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.TA_bonusGoldUnderlay).getVisibility());
        // answerRight returns the gold the dialog showed; 1200 ms later the dialog is gone and the
        // underlay and think text are back.
        int gold = answerRight(d);
        BeepTestGameTest.run(1200);
        assertNull(dialog(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.TA_bonusGoldUnderlay).getVisibility());
        assertEquals("Think.", view(a, R.id.TA_thinkTV).getText().toString());
        while (!a.findViewById(R.id.TA_hintTop).isClickable()) idle(50);   // play resumes
        // The results carry exactly the gold won in the one bonus.
        assertEquals(gold, endTheGame(a).getIntExtra(TestActivity.BONUSGOLD, -1));
    }

    /**
     * Every kind and every mystery outcome, the bonus reopened as the game opens it (after the
     * first, reached by play). A double bonus asks a fresh question in the dialog as it was.
     */
    @Test
    public void everyKindAndEveryMysteryOutcomeWork() throws Exception {
        TestActivity a = playToTheBonus();
        Method showBonus = TestActivity.class.getDeclaredMethod("showBonusDialog");
        showBonus.setAccessible(true);

        // The 20 s timer ends the first question with no gold.
        BonusDialog d = dialog(a);
        // 20100 ms passes the dialog's 20 s timer; the timeout result shows, and the dialog closes
        // within the next 1100 ms.
        BeepTestGameTest.run(20100);
        assertEquals(a.getString(R.string.timeout), result(d));
        BeepTestGameTest.run(1100);
        assertNull(dialog(a));

        // The loop ends once all five non-mystery kinds (0 to 4) have been answered right, all
        // seven mystery outcomes seen (double, booster, double speed, slow motion, gold up, gold
        // down, nothing), and one wrong answer and one skip given. 1500 rounds caps a long run of
        // bad luck.
        Set<Integer> kindsRight = new HashSet<>();
        Set<String> outcomes = new HashSet<>();
        int gold = 0, last = -1;
        boolean wrongSeen = false, skipSeen = false;
        for (int round = 0; round < 1500 && (kindsRight.size() < 5 || outcomes.size() < 7 || !wrongSeen || !skipSeen); round++) {
            // Reopened through TestActivity's private showBonusDialog, as the game opens it, then
            // given 600 ms to show.
            showBonus.invoke(a);
            BeepTestGameTest.run(600);
            d = dialog(a);
            // The timer view is kept so its animation can be replaced after the dialog closes.
            View timer = d.getView().findViewById(R.id.BD_timer);
            int kind = kind(d);
            assertNotEquals(last, kind);   // never the same kind twice running
            last = kind;
            if (kind == 5) {
                ((FrameLayout) d.getView().findViewById(R.id.BD_imageContainer)).getChildAt(0).performClick();
                String prize = result(d);
                BeepTestGameTest.run(1100);
                if (prize.equals(a.getString(R.string.doublebonus))) {
                    // The dialog as it was: header with timer, a fresh question, its image, answers, skip.
                    ViewGroup layout = d.getView().findViewById(R.id.BD_layout);
                    assertTrue(d.getDialog().isShowing());
                    assertEquals(R.id.BD_header, layout.getChildAt(0).getId());
                    assertEquals(R.id.BD_question, layout.getChildAt(1).getId());
                    assertEquals(R.id.BD_imageContainer, layout.getChildAt(2).getId());
                    assertTrue(((ViewGroup) layout.getChildAt(2)).getChildCount() > 0);
                    assertEquals(R.id.BD_skip, layout.getChildAt(layout.getChildCount() - 1).getId());
                    assertNotEquals(5, kind(d));
                    last = kind(d);
                    // The fresh question's gold counts toward the total, and last is updated so
                    // the next round's repeat check compares with it.
                    gold += answerRight(d);
                    BeepTestGameTest.run(1200);
                    prize = "double";
                } else if (prize.equals(a.getString(R.string.bonusbooster))) {
                    // A second after a booster, the think text is drawn in gold.
                    idle(1000);
                    assertEquals(ContextCompat.getColor(a, R.color.gold), view(a, R.id.TA_thinkTV).getCurrentTextColor());
                } else if (prize.equals(a.getString(R.string.doublespeed)) || prize.equals(a.getString(R.string.slomo))) {
                    // Slow motion sets TestActivity's private timeDilation to 1.5 and double speed
                    // sets it to 0.5.
                    assertEquals(prize.equals(a.getString(R.string.slomo)) ? 1.5f : 0.5f, (float) field(a, "timeDilation"), 0f);
                } else if (prize.matches("[-+]\\d+")) {
                    // Gold prizes are summed with their sign and collapsed into two outcome
                    // labels, so any amount counts as one outcome.
                    gold += Integer.parseInt(prize.replace("+", ""));
                    prize = prize.startsWith("+") ? "gold up" : "gold down";
                } else {
                    assertEquals(a.getString(R.string.nothing), prize);
                }
                outcomes.add(prize);
            } else if (kindsRight.add(kind)) {
                gold += answerRight(d);
                BeepTestGameTest.run(1100);
            } else if (!wrongSeen && kind != 4) {
                int right = generator(d).getIndexRightAnswer();
                d.getView().findViewById(BUTTONS[(right + 1) % 3]).performClick();
                idle(50);
                assertEquals(a.getString(R.string.unlucky), result(d));
                BeepTestGameTest.run(1100);
                wrongSeen = true;
            } else {
                // Skipping shows no result; the dialog is gone by the 50 ms idle below.
                d.getView().findViewById(R.id.BD_skip).performClick();
                skipSeen = true;
            }
            idle(50);
            assertNull(dialog(a));
            // Host only: Robolectric runs view animations on closed windows too; a phone does not.
            timer.setAnimation(new android.view.animation.AlphaAnimation(1f, 1f));
        }
        assertEquals(5, kindsRight.size());
        assertEquals(7, outcomes.size());
        // The results' BONUSGOLD equals the sum of every gold amount shown, signs included; the
        // timed-out first question added nothing.
        assertEquals(gold, endTheGame(a).getIntExtra(TestActivity.BONUSGOLD, -1));
    }

    /** Fault: the right word could be read from a shuffled slot, so a wrong word could be in the grid. */
    @Test
    public void wordSearchGridSpellsOnlyTheRightWord() throws Exception {
        TestActivity a = BeepTestGameTest.start();
        for (int n = 0; n < 150; n++) {
            // Even runs use stage 5 and odd runs stage 10, covering five-letter and six-letter
            // words.
            int stage = n % 2 == 0 ? 5 : 10;
            BonusWordSearchQuestionGenerator generator = new BonusWordSearchQuestionGenerator(a, stage);
            android.widget.Button[] buttons = {new android.widget.Button(a), new android.widget.Button(a), new android.widget.Button(a)};
            generator.setButtonViews(buttons);
            FrameLayout image = new FrameLayout(a);
            generator.setImageView(image);
            // The grid is read row by row into a string of 16 lowercase letters.
            StringBuilder grid = new StringBuilder();
            ViewGroup rows = (ViewGroup) image.getChildAt(0);
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 4; c++)
                    grid.append(((TextView) ((ViewGroup) rows.getChildAt(r)).getChildAt(c)).getText().toString().toLowerCase());
            for (int i = 0; i < 3; i++) {
                String word = buttons[i].getText().toString();
                assertTrue(word, word.matches(stage < 10 ? "[a-z]{5}" : "[a-z]{6}"));
                String left = grid.toString();
                boolean spelled = true;
                // A word counts as spelled when each of its letters can be taken out of the
                // remaining grid letters once. A repeated letter needs as many copies: a word with
                // two p's fails on a grid with one p.
                for (char ch : word.toCharArray()) {
                    int at = left.indexOf(ch);
                    if (at < 0) spelled = false;
                    else left = left.substring(0, at) + left.substring(at + 1);
                }
                // Only the button at the right answer's index may be spelled from the grid; every
                // other word must not be.
                assertEquals(word + " in " + grid, i == generator.getIndexRightAnswer(), spelled);
            }
        }
    }

    /** Fault: the hardest triangle puzzles, from stage 20, paid the least gold. */
    @Test
    public void triangleGoldRisesWithTheStage() {
        int last = 0;
        // Gold must never fall from one stage to the next across stages 1 to 21, and at stage 21
        // it must be above 150.
        for (int stage = 1; stage <= 21; stage++) {
            int gold = new BonusTriangleQuestionGenerator(RuntimeEnvironment.getApplication(), stage).getBonusGold();
            assertTrue(stage + ": " + gold, gold >= last);
            last = gold;
        }
        assertTrue(last > 150);
    }

    /** Fault: the offsets were chosen before the right answer was set, so larger answers got the small ones. */
    @Test
    public void mathsWrongChoicesUseTheOffsetsForTheAnswerSize() {
        TestActivity a = BeepTestGameTest.start();
        Set<Integer> farOffsets = new HashSet<>();
        for (int n = 0; n < 300; n++) {
            // Stages cycle from 1 to 16 over the 300 draws.
            BonusMathsQuestionGenerator generator = new BonusMathsQuestionGenerator(a, 1 + n % 16);
            android.widget.Button[] buttons = {new android.widget.Button(a), new android.widget.Button(a), new android.widget.Button(a)};
            generator.setButtonViews(buttons);
            int right = Integer.parseInt(buttons[generator.getIndexRightAnswer()].getText().toString());
            for (android.widget.Button b : buttons) {
                // Each wrong button's offset from the right answer must be in the set for that
                // answer's size. Under 3 the set is -1 and 1 to 4; from 3 to 5 it is ±1 to ±3;
                // from 6 up it is ±1 to ±5. For example, right answer 2 with a wrong 6 is offset
                // 4, which is allowed.
                int offset = Integer.parseInt(b.getText().toString()) - right;
                if (b == buttons[generator.getIndexRightAnswer()]) continue;
                List<Integer> allowed = right < 3 ? java.util.Arrays.asList(-1, 1, 2, 3, 4)
                        : right < 6 ? java.util.Arrays.asList(-3, -2, -1, 1, 2, 3)
                        : java.util.Arrays.asList(-5, -4, -3, -2, -1, 1, 2, 3, 4, 5);
                assertTrue(right + " offset " + offset, allowed.contains(offset));
                // Offsets of 5 and -2 to -5 are recorded only for answers of 6 or more; both 5 and
                // -5 must turn up over the 300 draws.
                if (right >= 6 && (offset == 5 || offset < -1)) farOffsets.add(offset);
            }
        }
        assertTrue(farOffsets.contains(5) && farOffsets.contains(-5));
    }
}
