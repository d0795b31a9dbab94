/*
 * Builds an arithmetic puzzle with one hidden value and three numeric choices. The constructor
 * picks an equation builder and the gold reward from the level. The builder sets equation and
 * rightAnswer, and setAnswers turns rightAnswer into three shuffled choices, recording where the
 * right one landed in indexRightAnswer. setImageView shows the equation as large text, and
 * setButtonViews writes the choices onto the buttons in the same order, so button i holds
 * answers[i].
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class BonusMathsQuestionGenerator extends BonusQuestionGenerator{
    // an equation like 12-x=7 will have rightAnswer=5, question=12-x=7 (with symbols replaces by characters that can be written there)
    private int rightAnswer;
    /**
     * The three choices in button order, filled by setAnswers.
     */
    private int[] answers = new int[3];
    /**
     * Text shown as the puzzle, with blank in place of the hidden value; the two-operation
     * builders include a line break.
     */
    private String equation;
    private Context context;

    private String blank; //("\u2754") question mark with a shadow
    private String multiply; //("\u00D7") multiplication sign
    private String divide; //("\u00F7") division sign

    BonusMathsQuestionGenerator(Context cntx, int level){
        log("Constructor");
        context = cntx;
        blank = "\u2754";
        // The multiply and divide strings carry their own surrounding spaces, so the builders
        // concatenate them without adding any.
        multiply = " \u00D7 ";
        divide = " \u00F7 ";
        question = context.getResources().getString(R.string.mathsquestion);
        // higher levels get harder equations and more bonus gold
        if (level<4){
            bonusGold = 20;
            add();
        }
        else if (level<6){
            bonusGold = 30;
            multiply();
        }
        else if (level<8) {
            bonusGold = 40;
            subtract();
        }
        else if (level<10){
            bonusGold = 60;
            divide();
        }
        else if (level<14){
            bonusGold = 80;
            multiplyAndAdd();
        }
        else{
            bonusGold = 100;
            addAndMultiply();
        }
        // Must run after the builder, because it reads rightAnswer.
        setAnswers();

    }

    private void add(){
        Random random = new Random();
        // Operands run from 1 to 15, so the hidden value is 1 to 15 and the sum 2 to 30.
        int x = random.nextInt(15) + 1;
        int y = random.nextInt(15) + 1;
        int z = x + y;
        int r = random.nextInt(2);
        // a+?=b
        if (r==0){
            equation = Integer.toString(x) + " + " + blank + " = " + Integer.toString(z);
            rightAnswer = y;
        }
        // ?+b=a
        else{
            equation = blank + " + " + Integer.toString(y) + " = " + Integer.toString(z);
            rightAnswer = x;
        }
    }

    private void subtract(){
        Random random = new Random();
        int x = random.nextInt(15) + 1;
        int y = random.nextInt(15) + 1;
        // The result can be zero or negative; e.g. x=3 and y=9 show 3 - ? = -6 with answer 9.
        int z = x - y;
        int r = random.nextInt(2);
        // a-?=b
        if (r==0){
            equation = Integer.toString(x) + " - " + blank + " = " + Integer.toString(z);
            rightAnswer = y;
        }
        // ?-b=a
        else{
            equation = blank + " - " + Integer.toString(y) + " = " + Integer.toString(z);
            rightAnswer = x;
        }
    }

    private void multiply(){
        Random random = new Random();
        // Factors run from 1 to 12, so products reach at most 144.
        int x = random.nextInt(12) + 1;
        int y = random.nextInt(12) + 1;
        int z = x * y;
        int r = random.nextInt(2);
        // a*?=b
        if (r==0){
            equation = Integer.toString(x) + multiply + blank + " = " + Integer.toString(z);
            rightAnswer = y;
        }
        // ?*b=a
        else{
            equation = blank + multiply + Integer.toString(y) + " = " + Integer.toString(z);
            rightAnswer = x;
        }
    }

    private void divide(){
        Random random = new Random();
        int x = random.nextInt(12) + 1;
        int y = random.nextInt(12) + 1;
        // Building from a product keeps every division exact. With x=4 and y=3, the first form
        // shows 12 ÷ ? = 3 (answer 4) and the second shows ? ÷ 4 = 3 (answer 12).
        int z = x * y;
        int r = random.nextInt(2);
        // a/?=b
        if (r==0){
            equation = Integer.toString(z) + divide + blank + " = " + Integer.toString(y);
            rightAnswer = x;
        }
        // ?/b=a
        else{
            equation = blank + divide + Integer.toString(x) + " = " + Integer.toString(y);
            rightAnswer = z;
        }
    }

    private void multiplyAndAdd(){
        Random random = new Random();
        int w = random.nextInt(10) + 1;
        int x = random.nextInt(10) + 1;
        int y = random.nextInt(10) + 1;
        // E.g. w=3, x=4, y=5 give z=17, and for r==2 the text is (3 × 4) + ? = 17 with answer 5;
        // the newline puts the addition on a second line.
        int z = w*x + y;
        int r = random.nextInt(3);
        if (r==0){
            equation = "(" + blank + multiply + Integer.toString(x) + ")\n + " + Integer.toString(y) + " = " + Integer.toString(z);
            rightAnswer = w;
        }
        else if (r==1){
            equation = "(" + Integer.toString(w) + multiply + blank + ")\n + " + Integer.toString(y) + " = " + Integer.toString(z);
            rightAnswer = x;
        }
        else{
            equation = "(" + Integer.toString(w) + multiply + Integer.toString(x) + ")\n + " + blank + " = " + Integer.toString(z);
            rightAnswer = y;
        }
    }

    private void addAndMultiply(){
        log("addAndMultiply");
        Random random = new Random();
        int w = random.nextInt(10) + 1;
        int x = random.nextInt(10) + 1;
        int y = random.nextInt(10) + 1;
        // The parentheses fix the order; w=2, x=3, y=4 give (2 + 3) × 4 = 20.
        int z = (w + x)*y;
        int r = random.nextInt(3);
        if (r==0){
            equation = "(" + blank + " + " + Integer.toString(x) + ")\n" + multiply + Integer.toString(y) + " = " + Integer.toString(z);
            rightAnswer = w;
        }
        else if (r==1){
            equation = "(" + Integer.toString(w) + " + " + blank + ")\n" + multiply + Integer.toString(y) + " = " + Integer.toString(z);
            rightAnswer = x;
        }
        else{
            equation = "(" + Integer.toString(w) + " + " + Integer.toString(x) + ")\n" + multiply + blank + " = " + Integer.toString(z);
            rightAnswer = y;
        }
    }

    // fill answers with the right answer and two nearby wrong ones, shuffle them and remember where the right one is
    private void setAnswers(){
        ArrayList<Integer> offsets = new ArrayList<Integer>();
        answers[0] = rightAnswer;
        // Offset ranges widen as the answer grows. Every builder gives a rightAnswer of at least
        // 1, so this first branch covers answers 1 and 2.
        if (answers[0]<3)
            offsets.addAll(Arrays.asList(-1,1,2,3,4));
        else if (answers[0]<6)
            offsets.addAll(Arrays.asList(-3,-2,-1,1,2,3));
        else
            offsets.addAll(Arrays.asList(-5,-4,-3,-2,-1,1,2,3,4,5));
        Random random = new Random();
        // add randomly chosen values to choices
        // No offset list contains 0, so a wrong choice never equals the right answer. It can still
        // be 0 or negative, e.g. a right answer of 1 with offset -1 gives 0.
        int offsetIndex = random.nextInt(offsets.size());
        answers[1] = rightAnswer + offsets.get(offsetIndex);
        // remove previously selected value, so that duplicates are not possible
        offsets.remove(offsetIndex);
        offsetIndex = random.nextInt(offsets.size());
        answers[2] = rightAnswer + offsets.get(offsetIndex);
        //  shuffle
        for (int i=answers.length-1; i>0; i--){
            int swap = random.nextInt(i+1);
            int temp = answers[swap];
            answers[swap] = answers[i];
            answers[i] = temp;
        }
        // set index of right answer
        for (int i=0; i<3; i++){
            if (answers[i] == rightAnswer)
                indexRightAnswer = i;
        }
    }

    @Override
    public void setImageView(FrameLayout img){
        TextView t1 = new TextView(context);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.CENTER;
        t1.setText(equation);
        t1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        // 45 sp text, with 1.2 line spacing for the two-line equations.
        t1.setTextSize(TypedValue.COMPLEX_UNIT_SP,45);
        t1.setTextColor(Color.BLACK);
        t1.setLineSpacing(0.0f, 1.2f);
        img.addView(t1, lp1);
    }

    @Override
    public void setButtonViews(Button[] buttons){
        for (int i=0; i<3; i++){
            // Needs at least three buttons. Button i gets answers[i], matching indexRightAnswer,
            // and the default locale decides the digit characters.
            buttons[i].setText(String.format(Locale.getDefault(), "%d", answers[i]));
        }
    }

    /**
     * The maths question needs no dialog reference.
     */
    @Override
    public void setDialog(BonusDialog d){}
}
