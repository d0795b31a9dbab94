/*
 * Base for bonus questions: a subclass constructor fills question, bonusGold and indexRightAnswer,
 * which callers read through the getters, and it draws the puzzle into a frame and the choices
 * onto buttons.
 */
package com.melnenix.apps.beeptest;

import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;

abstract class BonusQuestionGenerator {
    private static final String TAG = "BonusQuestionGenerator";
    int indexRightAnswer;
    public String question;
    public int bonusGold;

    public abstract void setButtonViews(Button[] buttonViews);
    public abstract void setImageView(FrameLayout frmLayout);
    public abstract void setDialog(BonusDialog dialog);

    /*#region getters*/
    public String getQuestion() {
        return question;
    }

    int getIndexRightAnswer() {
        return indexRightAnswer;
    }

    public int getBonusGold() {
        return bonusGold;
    }
    /*#endregion*/

    public void log(final String message) {
        Log.w(TAG, message);
    }
}
