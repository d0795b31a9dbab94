/*
 * Level menu for the calculate mode. On the first window focus it sets up the shared menu
 * (animation, background, 40 level views keyed "CALCULATE_LEVEL"). isUnlocked decides from stored
 * scores which levels can be opened, and startLevel launches CalculateActivity. Levels 1, 3, 7 and
 * 10 each start a new unlock tier and also carry an instruction message and example drawable.
 */
package com.melnenix.apps.beeptest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

public class CalculateLevelMenuActivity extends LevelMenuActivity {

    public static final String LEVEL = "LEVEL";
    public static final String GIF = "GIF";
    public static final String MESSAGE = "MESSAGE";

    /**
     * onWindowFocusChanged fires on every focus gain, so this flag keeps the views from being
     * built more than once.
     */
    private Boolean startUp = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (startUp) {
            super.startCardAnimation(R.color.lightred);
            super.setBackground(R.drawable.calculate_background_dark);
            super.createViews(40, R.drawable.challenges_cog, "CALCULATE_LEVEL", this);
            startUp = false;
        }
    }

    @Override
    public boolean isUnlocked(int level) {
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        boolean unlocked = false;
        if (level == 1) { //Level 1 is always unlocked
            unlocked = true;
        } else if (level==2 || level==3) {
            unlocked = sharedPreferences.getInt("CALCULATE_LEVEL1", 0) != 0;
        } else if (level>=4 && level<8) {
            unlocked = sharedPreferences.getInt("CALCULATE_LEVEL3", 0)!=0;
        } else if (level>=8 && level<11) {
            unlocked = sharedPreferences.getInt("CALCULATE_LEVEL7", 0)!=0;
        } else if (level>=11) {
            unlocked = sharedPreferences.getInt("CALCULATE_LEVEL10", 0)!=0;
        }

        return unlocked;
    }

    @Override
    public void startLevel(TextView view) {
        MusicPlayer.getInstance().playMidTriangle();
        Intent calculateIntent;
        // The level number comes from the tapped view's text, so that text must be a plain
        // integer.
        int currentLevel = Integer.parseInt(view.getText().toString());
        calculateIntent = new Intent(CalculateLevelMenuActivity.this, CalculateActivity.class);
        calculateIntent.putExtra(LEVEL, currentLevel);

        // Only tier-opening levels get instructions; for other levels the intent carries just
        // LEVEL.
        if(currentLevel == 1) {
            calculateIntent.putExtra(MESSAGE, getString(R.string.calculateinstructions1));
            calculateIntent.putExtra(GIF, R.drawable.calculate_example1);
        }
        else if(currentLevel == 3) {
            calculateIntent.putExtra(MESSAGE, getString(R.string.calculateinstructions2));
            calculateIntent.putExtra(GIF, R.drawable.calculate_answerbox);
        }
        else if(currentLevel == 7) {
            calculateIntent.putExtra(MESSAGE, getString(R.string.calculateinstructions3));
            calculateIntent.putExtra(GIF, R.drawable.calculate_example2);
        }
        else if(currentLevel == 10) {
            calculateIntent.putExtra(MESSAGE, getString(R.string.calculateinstructions4));
            calculateIntent.putExtra(GIF, R.drawable.calculate_example3);
        }

        super.startLevelActivity(currentLevel, calculateIntent);
    }
}
