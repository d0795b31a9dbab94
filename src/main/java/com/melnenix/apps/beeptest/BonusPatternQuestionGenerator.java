/*
 * Builds a picture-matrix puzzle: a 3x3 grid of bitmaps whose rows and columns vary by pattern,
 * colour, rotation or scale, with the bottom-right cell hidden and three candidate images offered
 * on buttons. The constructor does all the work in a fixed order: selectPatterns picks three rows
 * of the loaded bitmap table, and transformPatterns fills transformedPatterns from them and puts
 * two wrong images in answers[1] and answers[2]. setAnswers then adds the real answer, shuffles,
 * and hides the cell. setImageView and setButtonViews only read the finished grid and answers.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Random;

public class BonusPatternQuestionGenerator extends BonusQuestionGenerator {
    /**
     * Six rows of three bitmaps, indexed as [pattern][colour] in the blue, red, green order of the
     * resource names, filled once in the constructor.
     */
    private Bitmap[][] allPatterns = new Bitmap[6][3];
    /**
     * Three distinct rows of allPatterns, assigned by reference, so each row here is the same
     * array object as a row of allPatterns.
     */
    private Bitmap[][] selectedPatterns = new Bitmap[3][3];
    /**
     * The grid shown to the player, as [row][column]; colourByShape makes it the very same array
     * as selectedPatterns, while the other transforms write into their own storage and
     * transposeMatrix replaces it.
     */
    private Bitmap[][] transformedPatterns = new Bitmap[3][3];
    /**
     * Button images: index 0 is filled by setAnswers with the correct cell before shuffling, and
     * indices 1 and 2 are filled by the chosen transform with near-miss images.
     */
    private Bitmap[] answers = new Bitmap[3];
    private Context context;

    BonusPatternQuestionGenerator(Context context) {

        log("Constructor");

        // Kept for setAnswers and for setImageView and setButtonViews, which build views and
        // drawables after construction.
        this.context = context;

        //assign all bitmaps for 6 colored patterns
        this.allPatterns[0][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_1_blue);
        this.allPatterns[0][1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_1_red);
        this.allPatterns[0][2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_1_green);

        this.allPatterns[1][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_2_blue);
        this.allPatterns[1][1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_2_red);
        this.allPatterns[1][2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_2_green);

        this.allPatterns[2][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_3_blue);
        this.allPatterns[2][1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_3_red);
        this.allPatterns[2][2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_3_green);

        this.allPatterns[3][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_4_blue);
        this.allPatterns[3][1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_4_red);
        this.allPatterns[3][2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_4_green);

        this.allPatterns[4][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_5_blue);
        this.allPatterns[4][1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_5_red);
        this.allPatterns[4][2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_5_green);

        this.allPatterns[5][0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_6_blue);
        this.allPatterns[5][1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_6_red);
        this.allPatterns[5][2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_6_green);

        //select from all patterns
        selectPatterns();

        //randomize in different 'transform' ways
        transformPatterns();

        //set answers
        setAnswers();

        // question
        bonusGold = 50;
        // The reward is a flat 50 whatever transform was picked.
        question = context.getResources().getString(R.string.patternquestion);
    }

    /* randomly select different pattern from all diff options */
    private void selectPatterns() {
        Random rand = new Random();

        // shuffle array of all patterns index
        int [] array = {0, 1, 2, 3, 4, 5};
        // Fisher-Yates shuffle of the six row indices, so the first three after it are three
        // distinct patterns, each choice equally likely.
        for (int i = array.length-1; i > 0; i--) {
            int index = rand.nextInt(i+1);
            int a = array[index];
            array[index] = array[i];
            array[i] = a;
        }

        //assigning three different patterns from all patterns
        selectedPatterns[0] = allPatterns[array[0]];
        selectedPatterns[1] = allPatterns[array[1]];
        selectedPatterns[2] = allPatterns[array[2]];

    }

    private void transformPatterns() {

        Random rand = new Random();
        int random = rand.nextInt(2);

        switch (random) {
            case 0: //change shape of pattern with colour
                colourByShape();
                break;

            case 1: //change shape of pattern with rotate
                shapeByAngle();
                break;

            case 2: //change colour with rotate
                colourByAngle();
                break;

            case 3: shapeByScale();
                break;

            case 4: colourByScale();
                break;

            case 5: angleByScale();
                break;

        }

        //transpose or not?
        random = rand.nextInt(2);
        // Transposing keeps cell [2][2] in place, so the answer and distractors already chosen by
        // the transform remain correct and near-miss images for the new grid.
        if(random==1) {
            transposeMatrix();
        }
    }

    /**
     * Uses the selected rows unchanged: row i is one pattern and column j its colour, so the
     * hidden cell is the third pattern in the third colour. Distractor [1][2] shares only the
     * colour and [2][1] only the shape.
     */
    private void colourByShape() {

        //copy selected patterns in transformed patterns no transformations required
        transformedPatterns = selectedPatterns;

        //set answers
        answers[1] = transformedPatterns[1][2];
        answers[2] = transformedPatterns[2][1];
    }

    /**
     * Fixes one colour column rand1; row i is pattern i in that colour turned 0, 90 and 270
     * degrees, so the hidden cell is the third pattern at 270. The distractors are that pattern at
     * 180 and the unturned second pattern.
     */
    private void shapeByAngle() {

        Random rand = new Random();
        int rand1 = rand.nextInt(3);

        for(int i=0;i<3;i++) {
            transformedPatterns[i][0] = selectedPatterns[i][rand1];
            transformedPatterns[i][1] = RotateBitmap(selectedPatterns[i][rand1], 90);
            transformedPatterns[i][2] = RotateBitmap(selectedPatterns[i][rand1],270);
        }

        //set answers
        answers[1] = RotateBitmap(selectedPatterns[2][rand1], 180);
        answers[2] = transformedPatterns[1][0];
    }

    /**
     * Fixes one pattern row rand1; row i is that pattern in colour i, turned 0, 90 and 270 degrees
     * across the columns. The distractors are the third colour at 180 and the first colour at 270.
     */
    private void colourByAngle() {

        Random rand = new Random();
        int rand1 = rand.nextInt(3);

        for(int i=0;i<3;i++) {
            transformedPatterns[i][0] = selectedPatterns[rand1][i];
            transformedPatterns[i][1] = RotateBitmap(selectedPatterns[rand1][i], 90);
            transformedPatterns[i][2] = RotateBitmap(selectedPatterns[rand1][i],270);
        }

        //set answers
        answers[1] = RotateBitmap(selectedPatterns[rand1][2], 180);
        answers[2] = transformedPatterns[0][2];
    }

    /**
     * Like shapeByAngle, but the columns shrink the image by factors 1, 2 and 1.5 instead of
     * turning it, so the hidden cell is the third pattern at two-thirds size.
     */
    private void shapeByScale() {
        Random rand = new Random();
        int rand1 = rand.nextInt(3);

        for(int i=0;i<3;i++) {
            transformedPatterns[i][0] = selectedPatterns[i][rand1];
            transformedPatterns[i][1] = scaleDownBitmap(selectedPatterns[i][rand1], 2);
            transformedPatterns[i][2] = scaleDownBitmap(selectedPatterns[i][rand1], 1.5f);
        }

        //set answers
        answers[1] = transformedPatterns[1][2];
        answers[2] = transformedPatterns[2][1];
    }


    /**
     * One pattern per grid, in colour i on row i, shrunk by 1, 2 and 1.5 across the columns.
     */
    private void colourByScale() {
        Random rand = new Random();
        int rand1 = rand.nextInt(3);

        for(int i=0;i<3;i++) {
            transformedPatterns[i][0] = selectedPatterns[rand1][i];
            transformedPatterns[i][1] = scaleDownBitmap(selectedPatterns[rand1][i], 2);
            transformedPatterns[i][2] = scaleDownBitmap(selectedPatterns[rand1][i],1.5f);
        }

        //set answers
        answers[1] = transformedPatterns[1][2];
        answers[2] = transformedPatterns[2][1];
    }


    /**
     * Every cell comes from one bitmap: row i picks the rotation and column j the shrink factor.
     * For example the hidden cell [2][2] is 270 degrees at 1.5, while the distractors are 90
     * degrees at 1.5 and 270 degrees at 2.
     */
    private void angleByScale() {
        Random rand = new Random();
        int rand1 = rand.nextInt(3);
        int rand2 = rand.nextInt(3);

        float[] rotate = {0, 90, 270};
        float[] scale = {1, 2, 1.5f};

        for(int i=0;i<3;i++) {
            for(int j=0;j<3;j++) {
                transformedPatterns[i][j] = scaleDownBitmap(RotateBitmap(selectedPatterns[rand1][rand2], rotate[i]), scale[j]);
            }
        }

        //set answers
        answers[1] = transformedPatterns[1][2];
        answers[2] = transformedPatterns[2][1];
    }

    /**
     * Copies into a new array, because transposing in place would overwrite cells before they are
     * read; the result shares no rows with selectedPatterns.
     */
    private void transposeMatrix() {
        Bitmap[][] transposedPatterns = new Bitmap[3][3];
        for(int i=0;i<3;i++) {
            for(int j=0;j<3;j++) {
                transposedPatterns[i][j] = transformedPatterns[j][i];
            }
        }
        transformedPatterns = transposedPatterns;
    }

    /**
     * Returns a new filtered bitmap; createBitmap sizes it to the rotated bounds, so a non-square
     * image swaps width and height at 90 or 270 degrees.
     */
    private static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // draws the image shrunk by the given factor, centred on its own corner colour
    private Bitmap scaleDownBitmap(Bitmap originalImage, float scale) {

        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        int backcolor = originalImage.getPixel(0,0);
        Bitmap background = Bitmap.createBitmap(width, height, originalImage.getConfig());
        Canvas canvas = new Canvas(background);
        // A full-size block of the corner colour, drawn first as the backdrop beneath the shrunk
        // copy.
        Bitmap core = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        core.eraseColor(backcolor);
        canvas.drawBitmap(core, 0f, 0f, null);
        // Filtering is off, so shrinking uses nearest-pixel sampling, and the int casts truncate
        // the new size.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalImage,(int) (width/scale), (int) (height/scale), false);
        // For a 200x200 image at scale 2 the copy is 100 wide and x is (1 - 0.5) * 200 / 2 = 50,
        // centring it; scale 1.5 gives 133 and 33; scale 1 gives full size at 0.
        int x = (int) ((1 - 1/scale) * width / 2);
        canvas.drawBitmap(resizedBitmap, x, x, null);
        return background;
    }

    private void setAnswers() {
        // The correct image is the cell about to be hidden, so it must be read here before the
        // replacement at the end of this method.
        answers[0] = transformedPatterns[2][2];
        //shuffle answers
        Random rand = new Random();
        // Fisher-Yates shuffle, so the correct image lands on any of the three buttons with equal
        // chance.
        for (int i = answers.length-1; i > 0; i--) {
            int index = rand.nextInt(i+1);
            Bitmap a = answers[index];
            answers[index] = answers[i];
            answers[i] = a;
        }

        for(int i=0;i<3;i++) {
            // sameAs compares size, config and pixels rather than identity; if a distractor had
            // identical pixels the later index would win. This search compares against [2][2], so
            // it has to come before that cell is replaced.
            if(answers[i].sameAs(transformedPatterns[2][2])) {
                indexRightAnswer = i;
            }
        }
        //unknown pattern
        transformedPatterns[2][2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern_unknown);
    }

    @Override
    public void setDialog(BonusDialog dialog) {

    }

    @Override
    public void setImageView(FrameLayout frmLayout) {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackground(new ColorDrawable(Color.BLACK));
        // 2dp in pixels; the outer padding and each cell's padding let the black background show
        // as lines around and between the nine images.
        float px = (2 * (context.getResources().getDisplayMetrics().density));
        linearLayout.setPadding((int) px,(int) px,(int) px,(int) px);
        for(int i = 0; i < 3; i++) {

            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Weight 1 on every row and on every image splits the square evenly into three rows of
            // three.
            llParams.weight = 1;
            linearLayout.addView(ll , llParams);

            for(int j=0; j < 3; j++) {

                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(transformedPatterns[i][j]);

                LinearLayout.LayoutParams imViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imViewParams.weight = 1;
                imageView.setPadding((int) px,(int) px,(int) px,(int) px);
                ll.addView(imageView,imViewParams);
            }
        }

        // The grid is a square whose sides both use the bonusImageY dimension, centred in the
        // frame.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.bonusImageY),(int)context.getResources().getDimension(R.dimen.bonusImageY));
        layoutParams.gravity = Gravity.CENTER;
        frmLayout.addView(linearLayout,layoutParams);

    }

    @Override
    public void setButtonViews(Button[] buttonViews) {
        log("setButtonViews");

        // Text is cleared so only the image shows on each button.
        buttonViews[0].setText("");
        buttonViews[1].setText("");
        buttonViews[2].setText("");

        // Needs at least three buttons; button i shows answers[i], the same index setAnswers
        // stored in indexRightAnswer.
        for(int i=0;i<3;i++) {
            Drawable btnBg = buttonViews[i].getBackground();
            Drawable answer = new BitmapDrawable(context.getResources(),answers[i]);
            Drawable[] layers = new Drawable[2];
            layers[0] = btnBg;
            layers[1] = answer;
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            float val = (15 * (context.getResources().getDisplayMetrics().density));
            // Layer 1 is the answer image, inset 15dp on every side so the button's own background
            // frames it.
            layerDrawable.setLayerInset(1, (int) val, (int) val, (int) val, (int) val);
            buttonViews[i].setBackground(layerDrawable);
        }
    }
}
