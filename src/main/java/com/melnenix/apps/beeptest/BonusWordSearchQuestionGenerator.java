/*
 * Builds a word-search bonus question: three distinct words of the same length are read from an
 * asset list, the first becomes the right answer, and a shuffled 4x4 letter grid is built from its
 * letters plus random filler. The constructor loads the words and then runs setAnswers, which
 * picks the words, calls generateGrid and shuffles the answer order. Each wrong word must have a
 * letter found in neither other word, and that letter is kept out of the filler, so only the right
 * answer can be spelled from the grid. setImageView and setButtonViews then render the grid and
 * the three choices from this state.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class BonusWordSearchQuestionGenerator extends BonusQuestionGenerator {

    /**
     * Placeholder texts that setAnswers always replaces before the constructor returns.
     */
    private String[] answers = new String[3];
    private String rightAnswer;
    private char[] gridLetters;
    /**
     * Stage below 10 means five-letter words, 60 gold and larger button text; 10 or more means
     * six-letter words, 100 gold and smaller text.
     */
    private int stage;

    /**
     * Candidate words, one per non-blank trimmed line; setAnswers removes picked or rejected words
     * so the same word cannot be drawn twice.
     */
    private ArrayList<String> words =  new ArrayList<>();
    private Context context;

    BonusWordSearchQuestionGenerator(Context context, int stage) {
        log("Constructor");
        this.context = context;
        this.stage = stage;
         question = context.getResources().getString(R.string.wordsearchquestion);

        answers[0] = "one";
        answers[1] = "two";
        answers[2] = "three";

        try {
            AssetManager assetManager = context.getAssets();
            InputStream stream;
            BufferedReader reader;

            if (stage < 10) {
                stream = assetManager.open("FiveLetterWords_English.txt");
                bonusGold = 60;
            } else {
                stream = assetManager.open("SixLetterWords_English_Shortened.txt");
                bonusGold = 100;
            }

            // If the asset read throws, the exception is only logged and setAnswers still runs on
            // whatever lines were added.
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = reader.readLine();

            while (line != null) {
                String word = line.trim();
                if(word.length() != 0)
                    words.add(word);
                line = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            log("Exception during words file read-in");
            e.printStackTrace();
        }
        setAnswers();
    }

    private void setAnswers(){
        log("setAnswers");
        Random random = new Random();

        // answers[0] must hold the right answer until the shuffle, because getUniqueChar treats
        // index 0 as the right word.
        answers[0] = words.get(random.nextInt(words.size()));
        rightAnswer = answers[0];
        words.remove(answers[0]);

        answers[1] = words.get(random.nextInt(words.size()));
        words.remove(answers[1]);

        answers[2] = words.get(random.nextInt(words.size()));

        // Redraws wrong word 1 until it has a letter absent from both the right word and wrong
        // word 2.
        while(getUniqueChar(1) == null) {
            words.remove(answers[1]);
            answers[1] = words.get(random.nextInt(words.size()));
        }

        // Redrawing word 2 can change what is unique in word 1, so both conditions are checked
        // again on every pass.
        while(getUniqueChar(2) == null || getUniqueChar(1) == null) {
            words.remove(answers[2]);
            answers[2] = words.get(random.nextInt(words.size()));
        }

        generateGrid();

        // Fisher-Yates shuffle of the three choices; afterwards the right answer is found again by
        // string comparison to set indexRightAnswer.
        for(int i = answers.length - 1; i > 0; i--){
            int j = random.nextInt(i + 1);

            String each = answers[j];
            answers[j] = answers[i];
            answers[i] = each;
        }

        for (int i = 0; i < 3; i++){
            if(answers[i].equals(rightAnswer))
                indexRightAnswer = i;
        }
    }

    /**
     * Returns a random letter of the given wrong answer that appears in neither the right answer
     * nor the other wrong answer, or null if none exists. Example: right "apple", wrong1 "grape",
     * wrong2 "lemon": "grape" minus "apple" letters leaves g,r, minus "lemon" letters still g,r,
     * so g or r is returned.
     */
    private Character getUniqueChar(int wrongAnswerIndex){
        ArrayList<ArrayList<Character>> allChars = new ArrayList<>();
        ArrayList<Character> rightChars = new ArrayList<>();
        char[] rightCharArray;
        char[] wrongCharArray1;
        char[] wrongCharArray2;

        rightCharArray = answers[0].toCharArray();
        for (char ch : rightCharArray)
            rightChars.add(ch);
        allChars.add(rightChars);

        ArrayList<Character> wrongChars1 = new ArrayList<>();
        wrongCharArray1 = answers[1].toCharArray();
        for (char ch : wrongCharArray1)
            wrongChars1.add(ch);
        allChars.add(wrongChars1);

        ArrayList<Character> wrongChars2 = new ArrayList<>();
        wrongCharArray2 = answers[2].toCharArray();
        for (char ch : wrongCharArray2)
            wrongChars2.add(ch);
        allChars.add(wrongChars2);

        Random random = new Random();

        // Works on a copy so removeAll does not alter the per-word letter lists; removeAll drops
        // every occurrence of each matching letter.
        ArrayList<Character> uniqueChar = (ArrayList<Character>) allChars.get(wrongAnswerIndex).clone();
        uniqueChar.removeAll(allChars.get(0));

        if(wrongAnswerIndex == 1)
            uniqueChar.removeAll(allChars.get(2));
        else
            uniqueChar.removeAll(allChars.get(1));

        if(uniqueChar.size() != 0)
            return uniqueChar.get(random.nextInt(uniqueChar.size()));

        return null;
    }

    //4x4 grid so 16 total
    private void generateGrid(){
        log("generateGrid");
        ArrayList<Character> randomChars = new ArrayList<>();

        String allChars = "abcdefghijklmnopqrstuvwxyz";
        String randomizedChars;

        char[] allCharsArray;
        char charA1 = getUniqueChar(1);
        char charA2 = getUniqueChar(2);

        allCharsArray = allChars.toCharArray();
        for (char ch : allCharsArray) {
            if(ch != charA1 && ch != charA2)
                randomChars.add(ch);
        }

        Random random = new Random();
        randomizedChars = rightAnswer;

        // Fillers may repeat, and may also repeat letters of the right answer.
        while(randomizedChars.length() < 16){
            randomizedChars += Character.toString(randomChars.get(random.nextInt(randomChars.size())));
        }

        gridLetters = randomizedChars.toCharArray();

        // Fisher-Yates shuffle, so the right answer's letters end up scattered rather than in a
        // row.
        for(int i = gridLetters.length - 1; i > 0; i--){
            int j = random.nextInt(i + 1);

            char each = gridLetters[j];
            gridLetters[j] = gridLetters[i];
            gridLetters[i] = each;
        }
    }

    @Override
    public void setImageView(FrameLayout frame) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.grid));

        for(int i = 0; i < 4; i++){
            LinearLayout linearLayoutHorizontal = new LinearLayout(context);
            linearLayoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            linearLayout.addView(linearLayoutHorizontal, linearParam);

            for(int j = 0; j < 4; j++){
                TextView textView = new TextView(context);
                textView.setText(Character.toString(Character.toUpperCase(gridLetters[4*i + j])));
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/NovaMono.ttf"));
                textView.setGravity(Gravity.CENTER);

                linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                linearLayoutHorizontal.addView(textView, linearParam);
            }
        }

        FrameLayout.LayoutParams linearParam = new FrameLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.bonusImageY),
                                                    (int)context.getResources().getDimension(R.dimen.bonusImageY));
        linearParam.gravity = Gravity.CENTER;
        frame.addView(linearLayout, linearParam);
    }

    @Override
    public void setButtonViews(Button[] buttonViews) {
        // Fills buttons 0 to 2 in the shuffled order, matching indexRightAnswer; the array needs
        // at least three buttons.
        for(int i = 0; i < 3; i++) {
            buttonViews[i].setText(answers[i]);
            if(stage < 10)
                buttonViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            else
                buttonViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        }
    }

    @Override
    public void setDialog(BonusDialog bonusDialog) {
    }
}
