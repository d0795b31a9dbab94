/*
 * Lists the memory levels and starts one of them. On the first focus change it has
 * LevelMenuActivity animate the card, set the background and create the level views. isUnlocked
 * answers from the app's SharedPreferences, opening levels in groups. startLevel reads the pressed
 * level number from its TextView and builds an intent for MemoryActivity carrying the level, an
 * optional speed factor and an optional instructions message, then passes it to
 * startLevelActivity.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

/**
 * The menu for the levels of the first set of actives
 *         Simon like: memory
 */
public class MemoryLevelMenuActivity extends LevelMenuActivity {
    /**
     * Intent extra keys under which startLevel passes level data.
     */
    public static final String LEVEL = "LEVEL";
    public static final String SPEEDFACTOR = "SPEEDFACTOR";
    public static final String GIF = "GIF";
    public static final String MESSAGE = "MESSAGE";

    /**
     * Makes the setup in onWindowFocusChanged run on the first focus change only, whether focus is
     * gained or lost.
     */
    private Boolean startUp = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (startUp) {
            super.startCardAnimation(R.color.lightblue);
            super.setBackground(R.drawable.planks_dark);
            super.createViews(40, R.drawable.challenges_cog, "MEMORY_LEVEL", this);

            startUp = false;
        }
    }

    @Override
    public boolean isUnlocked(int level) {
        //check the SharedPreferences to see if the level they want to load is unlocked
        //multiple levels are grouped together if they have to be unlocked together
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Each group needs a nonzero value under one earlier level's key: 1 is always open, 2–3
        // need MEMORY_LEVEL1, 4–5 MEMORY_LEVEL3, 6–8 MEMORY_LEVEL5, 9–15 MEMORY_LEVEL8 and 16 up
        // MEMORY_LEVEL15. Level 7 checks MEMORY_LEVEL5, and a missing key reads as 0, so the level
        // stays locked.
        if (level == 1 || level == 2 || level == 3) {
            return (level == 1 || sharedPreferences.getInt("MEMORY_LEVEL1", 0) != 0);
        } else if (level == 4 || level == 5) {
            return (sharedPreferences.getInt("MEMORY_LEVEL3", 0) != 0);
        } else if (level >= 6 && level < 9) {
            return (sharedPreferences.getInt("MEMORY_LEVEL5", 0) != 0);
        } else if (level >= 9 && level < 16) {
            return (sharedPreferences.getInt("MEMORY_LEVEL8", 0) != 0);
        } else if (level >= 16) {
            return (sharedPreferences.getInt("MEMORY_LEVEL15", 0) != 0);
        }
        // Reached only for levels below 1, which stay locked.
        return false;
    }

    @Override
    public void startLevel(TextView tv) { //format EXACTLY like so
        MusicPlayer.getInstance().playMidTriangle(); //always play this

        // Throws NumberFormatException unless the label holds just an integer.
        int level = Integer.parseInt(tv.getText().toString());
        Intent intent = new Intent(this, MemoryActivity.class);
        intent.putExtra(LEVEL, level);

            // Levels with no branch, such as 2, 5 and 15, get neither extra; levels 1 and 8 get
            // only a message and level 3 gets both.
            if (level == 1) { //format like so
                intent.putExtra(MESSAGE, getString(R.string.memoryinstructions1)); //if there are instructions, write them in strings.xml
            } else if (level == 3) {
                intent.putExtra(SPEEDFACTOR, 1.5f);
                intent.putExtra(MESSAGE, getString(R.string.memoryinstructions2));
            } else if (level == 4) {
                intent.putExtra(SPEEDFACTOR, 2.5f);
            } else if (level == 6) {
                intent.putExtra(SPEEDFACTOR, 1.5f);
            } else if (level == 7) {
                intent.putExtra(SPEEDFACTOR, 1.5f);
            } else if (level == 8) {
                intent.putExtra(MESSAGE, getString(R.string.memoryinstructions3));
            } else if (level == 9) {
                intent.putExtra(SPEEDFACTOR, 1.5f);
            } else if (level == 10) {
                intent.putExtra(SPEEDFACTOR, 2f);
            } else if (level == 11) {
                intent.putExtra(SPEEDFACTOR, 1.5f);
            } else if (level == 12) {
                intent.putExtra(SPEEDFACTOR, 2f);
            } else if (level == 13) {
                intent.putExtra(SPEEDFACTOR, 1.5f);
            } else if (level == 14) {
                intent.putExtra(SPEEDFACTOR, 3f);
            } else if (level >= 16 && level <= 21) {
                intent.putExtra(SPEEDFACTOR, 2f);
            } else if (level == 22) {
                // Level 22's 0.5 is the only factor below 1 here.
                intent.putExtra(SPEEDFACTOR, 0.5f);
            } else if (level == 23) {
                intent.putExtra(SPEEDFACTOR, 5f);
            } else if (level == 24) {
                intent.putExtra(SPEEDFACTOR, 3f);
            } else if (level >= 25 && level <= 27) {
                intent.putExtra(SPEEDFACTOR, 3f);
            } else if (level == 28) {
                intent.putExtra(SPEEDFACTOR, 4f);
            } else if (level >= 29) {
                intent.putExtra(SPEEDFACTOR, 3f);
            }

            startLevelActivity(level, intent); //always finish with this method
    }
}
