/*
 * Supplies the reasoning levels to the shared level menu base class. On first focus it hands the
 * base class a colour, a background, the number 40, a cog image and the REASONING_LEVEL preference
 * prefix. isUnlocked decides which levels open from integers stored under that prefix. startLevel
 * turns a tapped level number into an intent for ReasoningActivity, adding instruction text and an
 * image for the levels that begin a group.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

public class ReasoningLevelMenuActivity extends LevelMenuActivity {

    /**
     * onWindowFocusChanged runs on every focus change, so this flag limits the animation and view
     * setup to the first one.
     */
    private Boolean startUp = true;

    public static final String LEVEL = "LEVEL";
    public static final String GIF = "GIF";
    public static final String MESSAGE = "MESSAGE";

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (startUp) {
            super.startCardAnimation(R.color.lightblue);
            super.setBackground(R.drawable.reasoning_background_dark);
            super.createViews(40, R.drawable.challenges_cog, "REASONING_LEVEL", this);
            startUp = false;
        }
    }

    @Override
    public boolean isUnlocked(int itemNumber) {
        // Level 1 is always open; 2–3 read REASONING_LEVEL1, 4–11 read REASONING_LEVEL3, 12–16
        // REASONING_LEVEL11, 17–21 REASONING_LEVEL16 and 22 upward REASONING_LEVEL21, and a
        // missing key counts as 0 and so locked. For example, 14 misses the first two ranges and
        // opens once REASONING_LEVEL11 is nonzero, while 0 or a negative number falls through to
        // the last test and stays locked.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Each group of levels unlocks once the level introducing it has been completed
        return itemNumber == 1 || (itemNumber != 2 && itemNumber != 3
                ? (itemNumber >= 4 && itemNumber < 12) ? sharedPreferences.getInt("REASONING_LEVEL3", 0) != 0
                : (itemNumber >= 12 && itemNumber < 17) ? sharedPreferences.getInt("REASONING_LEVEL11", 0) != 0
                : (itemNumber >= 17 && itemNumber < 22) ? sharedPreferences.getInt("REASONING_LEVEL16", 0) != 0
                : itemNumber >= 22 && sharedPreferences.getInt("REASONING_LEVEL21", 0) != 0
                : sharedPreferences.getInt("REASONING_LEVEL1", 0) != 0);
    }

    @Override
    public void startLevel(TextView levelText) {
        MusicPlayer.getInstance().playMidTriangle();
        // The number comes from the tapped label's text, so a label that is not an integer throws
        // NumberFormatException here.
        int itemNumber = Integer.parseInt(levelText.getText().toString());
        Intent intent = new Intent(this, ReasoningActivity.class);
        intent.putExtra(LEVEL, itemNumber);
        // Only levels 1, 3, 11, 16 and 21 carry instructions, and these are the levels whose
        // stored values gate the next range in isUnlocked. Level 3 has text but no image, and
        // every other level sends only LEVEL.
        if (itemNumber == 1) {
            intent.putExtra(MESSAGE, getString(R.string.reasoninginstructions1));
            intent.putExtra(GIF, R.drawable.reasoning_example1_3);
        } else if (itemNumber == 3) {
            intent.putExtra(MESSAGE, getString(R.string.reasoninginstructions2));
        } else if (itemNumber == 11) {
            intent.putExtra(MESSAGE, getString(R.string.reasoninginstructions3));
            intent.putExtra(GIF, R.drawable.brushstroke_gray);
        } else if (itemNumber == 16) {
            intent.putExtra(MESSAGE, getString(R.string.reasoninginstructions4));
            intent.putExtra(GIF, R.drawable.brushstroke_blackmirror);
        } else if (itemNumber == 21) {
            intent.putExtra(MESSAGE, getString(R.string.reasoninginstructions5));
            intent.putExtra(GIF, R.drawable.brushstroke_blackmirror);
        }

        startLevelActivity(itemNumber, intent);
    }
}
