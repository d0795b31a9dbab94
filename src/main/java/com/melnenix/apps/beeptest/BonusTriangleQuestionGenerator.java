/*
 * Builds a numeric question whose difficulty grows with the level. The constructor maps the level
 * to two counts and a gold reward, computes the correct number from those counts, and builds the
 * puzzle view with the same counts. It then makes two wrong numbers by adding distinct offsets.
 * The three numbers are shuffled for the buttons and the correct position is kept in
 * indexRightAnswer.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class BonusTriangleQuestionGenerator extends BonusQuestionGenerator {

    private Context context;
    /**
     * Created in the constructor and attached to a frame only when setImageView runs.
     */
    private View image;

    //answer options shown on the buttons
    private int[] answers = new int[3];

    BonusTriangleQuestionGenerator(Context context, int level) {

        this.context = context;

        // question
        this.question = this.context.getResources().getString(R.string.trianglequestion);

        int rightAnswer;
        ArrayList<Integer> wrongAnswers = new ArrayList<>();

        int NOfTriangles;
        int NOfLines;

        // Each band sets the wrong-answer offsets, the two counts and the reward; any level below
        // 4, negatives included, takes the first band, and 20 or more takes the last.
        if(level < 4) {
            wrongAnswers.addAll(Arrays.asList(-2, -1, 1, 2));
            NOfTriangles = 0;
            NOfLines = 1;
            bonusGold = 20;

        } else if(level < 8) {
            wrongAnswers.addAll(Arrays.asList(-4, -2, -1, 1));
            NOfTriangles = 1;
            NOfLines = 1;
            bonusGold = 40;
        } else if(level < 10) {
            wrongAnswers.addAll(Arrays.asList(-2, -1, 1, 2));
            NOfTriangles = 2;
            NOfLines = 0;
            bonusGold = 60;
        } else if(level < 12) {
            wrongAnswers.addAll(Arrays.asList(-4, -2, 2, 4));
            NOfTriangles = 2;
            NOfLines = 1;
            bonusGold = 80;
        } else if(level < 16) {
            wrongAnswers.addAll(Arrays.asList(-7, -2, 2, 4));
            NOfTriangles = 2;
            NOfLines = 2;
            bonusGold = 100;
        } else if(level < 20) {
            wrongAnswers.addAll(Arrays.asList(-10, -7, -2, 4));
            NOfTriangles = 3;
            NOfLines = 2;
            bonusGold = 150;
        } else {
            wrongAnswers.addAll(Arrays.asList(-18, -11, 8, 12));
            NOfTriangles = 3;
            NOfLines = 3;
            bonusGold = 200;
        }



        // (T+1)(L+1)(T+L+2)/2 is always whole, since when T+1 and L+1 are both odd their sum T+L+2
        // is even, so the cast loses nothing; levels 4 to 7 give 2 * 0.5 * 2 * 4 = 8.
        rightAnswer = (int) ((NOfTriangles + 1) * 0.5 * (NOfLines + 1) * (NOfTriangles + NOfLines + 2));

        this.image = new TrianglePuzzleView(this.context, NOfTriangles, NOfLines);

        answers[0] = rightAnswer;

        Random rand = new Random();
        int index = rand.nextInt(wrongAnswers.size());
        answers[1] = rightAnswer + wrongAnswers.get(index);
        // Removing the used offset forces a different one for the second wrong answer; every list
        // holds four distinct non-zero offsets, so the three numbers differ, and in each band they
        // stay positive.
        wrongAnswers.remove(index);
        answers[2] = rightAnswer + wrongAnswers.get(rand.nextInt(wrongAnswers.size()));

        //shuffle answers
        for (int i = answers.length-1; i > 0; i--) {
            // Shuffle from the last slot down, swapping each with a random slot at or below it.
            int index1 = rand.nextInt(i+1);
            int a = answers[index1];
            answers[index1] = answers[i];
            answers[i] = a;
        }

        for(int i = 0; i < 3; i++) {
            // The values are distinct, so exactly one position matches.
            if(answers[i] == rightAnswer)
                indexRightAnswer = i;
        }
    }

    @Override
    public void setButtonViews(Button[] buttonViews) {
        for(int i = 0; i< 3; i++) {
            // Formatted with the device locale, so the digits follow its number style.
            buttonViews[i].setText(String.format(Locale.getDefault(), "%d", answers[i]));
        }
    }

    @Override
    public void setImageView(FrameLayout frmLayout) {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The one view built in the constructor is reused, so it can sit in only one frame; adding
        // it again while it still has a parent throws.
        this.image.setBackground(ContextCompat.getDrawable(this.context, R.drawable.back_bonus));
        frmLayout.addView(this.image, layoutParams);

    }

    @Override
    public void setDialog(BonusDialog dialog) {

    }
}
