/*
 * Supplies the reflex levels to the shared level menu base class. On first focus it hands the base
 * class a colour, a background, the number 40, a cog image and the REFLEX_LEVEL preference prefix.
 * isUnlocked opens levels in groups from integers stored under that prefix. startLevel builds an
 * intent for ReflexActivity that carries the level number, instruction text and an image for
 * levels that begin a group, and a speed factor for most of the others.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

public class ReflexLevelMenuActivity extends LevelMenuActivity {

    /**
     * onWindowFocusChanged fires on every focus change, such as returning from a level, so this
     * flag keeps the animation and view setup to the first call.
     */
    private Boolean startUp = true;

    public static final String LEVEL = "LEVEL";
    public static final String GIF = "GIF";
    public static final String MESSAGE = "MESSAGE";
    /**
     * Sent as a float extra, so it is only found when read back as a float; levels without a case
     * below leave it unset.
     */
    public static final String SPEEDFACTOR = "SPEEDFACTOR";

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (startUp) {
            super.startCardAnimation(R.color.lightpurple);
            super.setBackground(R.drawable.concrete_dark);
            super.createViews(40, R.drawable.challenges_cog, "REFLEX_LEVEL", this);
            startUp = false;
        }
    }

    @Override
    public boolean isUnlocked(int itemNumber) {
        // Level 1 is always open; 2–3 read REFLEX_LEVEL1, 4–5 REFLEX_LEVEL3, 6–8 REFLEX_LEVEL5,
        // 9–12 REFLEX_LEVEL8, 13–19 REFLEX_LEVEL12 and 20 upward REFLEX_LEVEL19, and a missing key
        // counts as 0, meaning locked. For example, 10 fails the 2–3, 4–5 and 6–8 tests, lands in
        // 9–12 and opens once REFLEX_LEVEL8 is nonzero. Zero or a negative number reaches the last
        // test and stays locked.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Each group of levels unlocks once the level introducing it has been completed
        return itemNumber == 1 || ((itemNumber != 2 && itemNumber != 3) ? ((itemNumber != 4 && itemNumber != 5) ? ((itemNumber >= 6 && itemNumber < 9) ? sharedPreferences.getInt("REFLEX_LEVEL5", 0) != 0 : ((itemNumber >= 9 && itemNumber < 13) ? sharedPreferences.getInt("REFLEX_LEVEL8", 0) != 0 : ((itemNumber >= 13 && itemNumber < 20) ? sharedPreferences.getInt("REFLEX_LEVEL12", 0) != 0 : (itemNumber >= 20 && sharedPreferences.getInt("REFLEX_LEVEL19", 0) != 0)))) : sharedPreferences.getInt("REFLEX_LEVEL3", 0) != 0) : sharedPreferences.getInt("REFLEX_LEVEL1", 0) != 0);
    }

    @Override
    public void startLevel(TextView levelText) {
        MusicPlayer.getInstance().playMidTriangle();
        // The number is parsed from the tapped label's text, so a non-integer label throws
        // NumberFormatException.
        int itemNumber = Integer.parseInt(levelText.getText().toString());
        Intent intent = new Intent(this, ReflexActivity.class);
        intent.putExtra(LEVEL, itemNumber);

        // Levels 1, 3, 8, 12 and 19 send instructions with an image, and level 5 sends
        // instructions with a 1.2 speed factor instead. Those six are exactly the levels whose
        // stored values isUnlocked reads. Levels 2, 4 and 10 and any number above 40 send only
        // LEVEL.
        if (itemNumber == 1) {
            intent.putExtra(MESSAGE, getString(R.string.reflexinstructions1));
            intent.putExtra(GIF, R.drawable.reflex_example_1);
        } else if (itemNumber == 3) {
            intent.putExtra(MESSAGE, getString(R.string.reflexinstructions2));
            intent.putExtra(GIF, R.drawable.reflex_example_2);
        } else if (itemNumber == 5) {
            intent.putExtra(MESSAGE, getString(R.string.reflexinstructions3));
            intent.putExtra(SPEEDFACTOR, 1.2f);
        } else if (itemNumber == 6) {
            // Within the 6–8 group the factor climbs from 1.4 at level 6 to 3.0 at level 7, and
            // level 8 then sends instructions rather than a factor.
            intent.putExtra(SPEEDFACTOR, 1.4f);
        } else if (itemNumber == 7) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        }
        else if (itemNumber == 8) {
            intent.putExtra(MESSAGE, getString(R.string.reflexinstructions4));
            intent.putExtra(GIF, R.drawable.reflex_target_orange_levellist);
        } else if (itemNumber == 9) {
            intent.putExtra(SPEEDFACTOR, 1.2f);
        } else if (itemNumber == 11) {
            intent.putExtra(SPEEDFACTOR, 1.5f);
        }
        else if (itemNumber == 12) {
            intent.putExtra(MESSAGE, getString(R.string.reflexinstructions5));
            intent.putExtra(GIF, R.drawable.reflex_target_red_levellist);
        } else if (itemNumber == 13) {
            // From 13 upward every level except 19 sets a factor between 2.0 and 5.0, with the
            // highest, 5.0, at levels 29, 35 and 36.
            intent.putExtra(SPEEDFACTOR, 2.0f);
        } else if (itemNumber == 14) {
            intent.putExtra(SPEEDFACTOR, 2.0f);
        } else if (itemNumber == 15) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        } else if (itemNumber == 16) {
            intent.putExtra(SPEEDFACTOR, 2.0f);
        } else if (itemNumber == 17) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        } else if (itemNumber == 18) {
            intent.putExtra(SPEEDFACTOR, 4.0f);
        }
        else if (itemNumber == 19) {
            intent.putExtra(MESSAGE, getString(R.string.reflexinstructions6));
            intent.putExtra(GIF, R.drawable.reflex_target_white_levellist);
        } else if (itemNumber == 20) {
            intent.putExtra(SPEEDFACTOR, 2.0f);
        } else if (itemNumber == 21) {
            intent.putExtra(SPEEDFACTOR, 2.0f);
        } else if (itemNumber == 22) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        } else if (itemNumber == 23) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        } else if (itemNumber == 24) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        } else if (itemNumber == 25) {
            intent.putExtra(SPEEDFACTOR, 2.0f);
        } else if (itemNumber == 26) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        } else if (itemNumber == 27) {
            intent.putExtra(SPEEDFACTOR, 4.0f);
        } else if (itemNumber == 28) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        } else if (itemNumber == 29) {
            intent.putExtra(SPEEDFACTOR, 5.0f);
        } else if (itemNumber == 30) {
            intent.putExtra(SPEEDFACTOR, 4.5f);
        } else if (itemNumber == 31) {
            intent.putExtra(SPEEDFACTOR, 3.0f);
        } else if (itemNumber == 32) {
            intent.putExtra(SPEEDFACTOR, 4.0f);
        } else if (itemNumber == 33) {
            intent.putExtra(SPEEDFACTOR, 4.0f);
        } else if (itemNumber == 34) {
            intent.putExtra(SPEEDFACTOR, 4.0f);
        } else if (itemNumber == 35) {
            intent.putExtra(SPEEDFACTOR, 5.0f);
        } else if (itemNumber == 36) {
            intent.putExtra(SPEEDFACTOR, 5.0f);
        } else if (itemNumber == 37) {
            intent.putExtra(SPEEDFACTOR, 4.0f);
        } else if (itemNumber == 38) {
            intent.putExtra(SPEEDFACTOR, 4.0f);
        } else if (itemNumber == 39) {
            intent.putExtra(SPEEDFACTOR, 4.0f);
        } else if (itemNumber == 40) {
            // 40 is the last level with its own case, the same number this activity passes to
            // createViews.
            intent.putExtra(SPEEDFACTOR, 4.0f);
        }

        startLevelActivity(itemNumber, intent);
    }
}
