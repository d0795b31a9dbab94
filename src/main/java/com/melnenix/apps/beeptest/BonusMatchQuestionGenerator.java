/*
 * Runs a memory pairs game as a bonus question, with twelve face-down cards in a three-by-four
 * grid forming six pairs of coloured patterns. The constructor fills the pattern table and calls
 * generateCards, which decides which drawable and which pair id each card position holds.
 * setImageView then builds the grid, and the order in which it adds views to cards is the position
 * index used by selectedPatterns, matchingIndices and matched. Every tap goes through cardClick,
 * which flips the card and, on each second tap, compares the two pair ids. setButtonViews hides
 * the answer buttons but keeps the first one, which cardClick clicks once all six pairs are found.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Random;

public class BonusMatchQuestionGenerator extends BonusQuestionGenerator{

    // a set of cards i.e imageviews
    private ArrayList<ImageView> cards = new ArrayList<ImageView>();
    // six patterns, each in three colours
    private int[][] allPatterns = new int[6][3];
    // select six out of allPatterns and fill twice to get 12, 12 shuffled cards
    private int[] selectedPatterns = new int[12];
    // this contains the membership of the cards, so that they can be equated and
    // decided whether they match or not
    private int[] matchingIndices = new int[12];
    // cards that are already part of a found pair
    private boolean[] matched = new boolean[12];

    // keep context for future use
    private Context context;
    // screen density
    private float dp;
    // keep references to two clicks
    private int nClicks = 0;
    /**
     * Number of pairs found so far, from 0 to 6; reaching 6 ends the game.
     */
    private int nAnswers = 0;
    /**
     * Position in cards of the first card turned in the current turn.
     */
    private int ans1;
    /**
     * Position of the second card. The delayed flip-back in cardClick reads ans1 and ans2 500 ms
     * later, and every card is unclickable until then, so neither value can change first.
     */
    private int ans2;
    // clicked once all pairs have been found
    private Button button;

    /**
     * Indexed as [pattern][colour]; colour 0 is blue, 1 is red and 2 is green.
     */
    BonusMatchQuestionGenerator(Context cntx){
        log("Constructor");
        context = cntx;
        dp = context.getResources().getDisplayMetrics().density;
        allPatterns[0][0]=R.drawable.pattern_1_blue;
        allPatterns[0][1]=R.drawable.pattern_1_red;
        allPatterns[0][2]=R.drawable.pattern_1_green;

        allPatterns[1][0]=R.drawable.pattern_2_blue;
        allPatterns[1][1]=R.drawable.pattern_2_red;
        allPatterns[1][2]=R.drawable.pattern_2_green;

        allPatterns[2][0]=R.drawable.pattern_3_blue;
        allPatterns[2][1]=R.drawable.pattern_3_red;
        allPatterns[2][2]=R.drawable.pattern_3_green;

        allPatterns[3][0]=R.drawable.pattern_4_blue;
        allPatterns[3][1]=R.drawable.pattern_4_red;
        allPatterns[3][2]=R.drawable.pattern_4_green;

        allPatterns[4][0]=R.drawable.pattern_5_blue;
        allPatterns[4][1]=R.drawable.pattern_5_red;
        allPatterns[4][2]=R.drawable.pattern_5_green;

        allPatterns[5][0]=R.drawable.pattern_6_blue;
        allPatterns[5][1]=R.drawable.pattern_6_red;
        allPatterns[5][2]=R.drawable.pattern_6_green;

        question = context.getResources().getString(R.string.matchquestion);
        // Zero matches buttons[0], the button kept by setButtonViews, which cardClick clicks after
        // the sixth pair.
        indexRightAnswer = 0;
        bonusGold = 100;
        // Cards are dealt before any view exists, so setImageView and cardClick only read the
        // finished arrays.
        generateCards();
    }

    /**
     * Fills positions 0 to 11 so that positions k and k+6 share a pattern row and a pair id. It
     * then shuffles both arrays with the same swaps.
     */
    private void generateCards(){
        Random random = new Random();
        // shuffle pattern rows
        int[] idx = {0,1,2,3,4,5};
        // Fisher-Yates shuffle. All six rows are always used, so this only changes which colour
        // each pattern receives.
        for (int i=idx.length-1; i>0; i--){
            int swap = random.nextInt(i+1);
            int temp = idx[swap];
            idx[swap] = idx[i];
            idx[i] = temp;
        }
        // random colour shift
        int x = random.nextInt(3);
        // choose six out of six rows with random shifts
        for (int i = 0; i < 12; i++){
            // Colour (i+x)%3 repeats every three positions, so i and i+6 always get the same
            // colour; e.g. x=2 gives positions 0 and 6 colour 2 (green) and position 1 colour 0
            // (blue).
            selectedPatterns[i] = allPatterns[idx[i%6]][(i+x)%3];
            // The pair id is the slot among the six rows, so matching compares ids rather than
            // drawables.
            matchingIndices[i] = i%6;
        }
        // shuffle
        for (int i=selectedPatterns.length-1; i>0; i--){
            // Each swap is applied to both arrays at once; shuffling them separately would break
            // the link between a card's picture and its pair id.
            int swap = random.nextInt(i+1);
            int temp1 = selectedPatterns[swap];
            int temp2 = matchingIndices[swap];

            selectedPatterns[swap] = selectedPatterns[i];
            selectedPatterns[i] = temp1;

            matchingIndices[swap] = matchingIndices[i];
            matchingIndices[i] = temp2;
        }
    }

    @Override
    public void setImageView(FrameLayout frame){
        log("setImageView");
        // Assumes the frame sits in a LinearLayout. It sets the frame height to the bonusImageY
        // dimension plus 120 dp.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)frame.getLayoutParams();
        Resources resources = context.getResources();
        float dimension = resources.getDimension(R.dimen.bonusImageY);
        lp.height = (int)(dimension+120*dp);
        frame.setLayoutParams(lp);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The grid is 280 dp wide, as tall as the frame, and centred in it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(280*dp), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        frame.addView(linearLayout, layoutParams);

        // three rows of four cards
        for (int i=0; i<3; i++){
            LinearLayout linearLayout2 = new LinearLayout(context);
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Equal weights make the three rows share the height, and below, the four cards share
            // each row's width.
            layoutParams2.weight = 1.0f;
            linearLayout.addView(linearLayout2, layoutParams2);
            for (int j=0; j<4; j++){
                ImageView card = new ImageView(context);
                card.setImageResource(R.drawable.card_back);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams3.weight = 1.0f;
                linearLayout2.addView(card, layoutParams3);
                card.setClickable(true);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cardClick(v);
                    }
                });
                // Cards are added row by row, so cards.get(i) shows selectedPatterns[i]; this list
                // order ties each view to its pattern and pair id.
                cards.add(card);
            }
        }
    }

    /**
     * Handles one tap. It shows the card face, then either stores the card as the first of a turn
     * or compares it with the first.
     */
    private void cardClick(View v){
        log("cardClick");
        ImageView cardSelected = (ImageView) v;

        Drawable backdrop = ContextCompat.getDrawable(context, R.drawable.card_front);
        // indexOf gives the card's position, which picks its pattern from selectedPatterns.
        Drawable card = ContextCompat.getDrawable(context, selectedPatterns[cards.indexOf(cardSelected)]);
        int cardSep = (int)(2*dp);

        int deltay;
        // The vertical inset is half the height difference plus the side gaps; e.g. with dp 2, a
        // 200 px front and a 160 px pattern give (200-160+8)*0.5 = 24 px top and bottom. If either
        // drawable is null, a fixed 2 dp is used.
        if (card != null && backdrop != null)
            deltay = (int)((backdrop.getIntrinsicHeight()-card.getIntrinsicHeight()+cardSep*2)*0.50f);
        else
            deltay = (int)(2*dp);

        Drawable[] drawables = new Drawable[2];
        drawables[0] = backdrop;
        drawables[1] = card;
        LayerDrawable layerDrawable = new LayerDrawable(drawables);

        // centre the pattern on the card front
        layerDrawable.setLayerInset(1, cardSep, deltay, cardSep, deltay);
        cardSelected.setImageDrawable(layerDrawable);
        // Disabling the flipped card stops it being chosen as its own partner.
        cardSelected.setClickable(false);

        // nClicks is 0 before the first card of a turn and 1 after it.
        if (nClicks==0){
            ans1 = cards.indexOf(cardSelected);
            nClicks++;
        }
        else{
            ans2 = cards.indexOf(cardSelected);
            // Cards match when their pair ids from generateCards are equal.
            if (matchingIndices[ans1] == matchingIndices[ans2]) {
                matched[ans1] = true;
                matched[ans2] = true;
                nAnswers++;
            }
            else{
                // Locking every card stops a third card being turned while the mismatched pair is
                // still face up.
                for (ImageView c : cards)
                    c.setClickable(false);
                Handler myHandler = new Handler();
                // turn the two cards back after a short delay
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i=0; i<12; i++){
                            // Only unmatched cards become clickable again, which includes the two
                            // cards just turned back.
                            cards.get(i).setClickable(!matched[i]);
                        if (i==ans1 || i==ans2)
                            cards.get(i).setImageResource(R.drawable.card_back);
                        }
                    }
                }, 500);
            }
            //reset back to zero guesses
            nClicks=0;
            // Checked after every second card. The sixth pair fires the kept button, so
            // setButtonViews must have run before then.
            if (nAnswers == 6) {
                button.callOnClick();
            }
        }
    }

    @Override
    public void setButtonViews(Button[] buttons){
        for (Button b : buttons)
            b.setVisibility(View.INVISIBLE);
        // remove the row of buttons from the layout
        LinearLayout buttonRow = (LinearLayout)buttons[0].getParent();
        // Hides the buttons and removes their shared row from its parent; both the row and its
        // parent must be LinearLayouts, or the casts fail.
        LinearLayout buttonRowParent = (LinearLayout)buttonRow.getParent();
        buttonRowParent.removeView(buttonRow);
        // The first button stays referenced while off screen, so cardClick can fire its click
        // listener when the game is won.
        button = buttons[0];
    }

    /**
     * The match game does not use the dialog, so the reference is ignored.
     */
    @Override
    public void setDialog(BonusDialog d){}
}
