/*
 * Shows a tappable mystery box instead of answer choices. setImageView enlarges the frame and
 * fills it with the box image, and setButtonViews removes the answer button row. Tapping the box
 * calls mysteryBoxOpened on the dialog passed in through setDialog, so setDialog must be called
 * before the first tap.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BonusMysteryQuestionGenerator extends BonusQuestionGenerator{

    private Context context;
    private BonusDialog dialog;
    private float dp;

    BonusMysteryQuestionGenerator(Context cntx){
        log("Constructor");
        context = cntx;
        bonusGold = 0;
        question = context.getResources().getString(R.string.mysteryquestion);
        dp = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setImageView(FrameLayout frame){
        log("setImageView");
        // Same sizing as the match game: the bonusImageY dimension plus 120 dp, with the frame's
        // parent a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)frame.getLayoutParams();
        Resources resources = context.getResources();
        float dimension = resources.getDimension(R.dimen.bonusImageY);
        lp.height = (int)(dimension+dp*120);
        frame.setLayoutParams(lp);

        ImageView mysteryBox = new ImageView(context);
        mysteryBox.setImageResource(R.drawable.mystery_box_shadow);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mysteryBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the dialog given to setDialog; until that call the field is null.
                dialog.mysteryBoxOpened();
            }
        });

        frame.addView(mysteryBox, lp2);
    }

    @Override
    public void setButtonViews(Button[] buttons){
        for (Button b : buttons)
            b.setVisibility(View.INVISIBLE);
        // remove the row of buttons from the layout
        LinearLayout buttonRow = (LinearLayout)buttons[0].getParent();
        // Unlike the match game, no button reference is kept here.
        LinearLayout buttonRowParent = (LinearLayout)buttonRow.getParent();
        buttonRowParent.removeView(buttonRow);
    }

    @Override
    public void setDialog(BonusDialog d){
        dialog = d;
    }
}
