/*
 * Shows an achievements screen with the stored high score split into stage and level, trophy
 * content from GameSettings, a looping cardiogram animation and a clickable BEEP label. onCreate
 * wires the views, reads the score and builds a blocking dialog. The card animation waits for the
 * first window focus, because only then are view sizes known. onResume shows the dialog while the
 * system animator scale differs from 1. beepClick steps a counter from 0 to 3 and locks the label
 * while each animation runs.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AchievementsActivity extends AppCompatActivity
{

    private static final String TAG = "Achievements";
    private CardiogramView cardView;
    private TextView theTV, beepTV;
    /**
     * Stays true until the first focus gain, so the card setup and animation start only once per
     * activity instance.
     */
    private Boolean startUp = true;
    /**
     * Holds 0 to 3; the last step's colour fade sets it back to 0.
     */
    private int nBeepClicks = 0;            //Beep click counter

    /**
     * Built once in onCreate and reused by onResume; it has no buttons, so only onResume's dismiss
     * hides it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);

        //Initialize
        theTV = findViewById(R.id.AA_theTV);
        beepTV = findViewById(R.id.AA_beepTV);
        TextView testTV = findViewById(R.id.AA_testTV);
        cardView = findViewById(R.id.AA_cardView);
        ConstraintLayout trophiesLayout = findViewById(R.id.AA_trophiesLayout);
        LinearLayout statsLabels = findViewById(R.id.AA_statsLabels);
        TextView highScoreTV = findViewById(R.id.AA_highscore);
        TextView stageTV = findViewById(R.id.AA_stage);
        TextView levelTV = findViewById(R.id.AA_level);

        ConstraintLayout trophiesContent = (ConstraintLayout) new GameSettings(this).getTrophiesContent();
        // Index 0 puts the trophies under the layout's other children, which draw over them.
        trophiesLayout.addView(trophiesContent, 0, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        //Font
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        theTV.setTypeface(face);
        beepTV.setTypeface(face);
        testTV.setTypeface(face);
        highScoreTV.setTypeface(face);
        stageTV.setTypeface(face);
        levelTV.setTypeface(face);

        //Current Achievements labels
        for (int i = 0; i < 3; i++)
            ((TextView) statsLabels.getChildAt(i)).setTypeface(face);

        //Get current stats
        SharedPreferences applicationPreferences =
                getSharedPreferences(getString(R.string.package_name), MODE_PRIVATE);
        // With no stored score the default 0 takes the else branch below and shows stage and level
        // as "0".
        int highScoreInt = applicationPreferences.getInt("HighScore", 0);

        String highScore = Integer.toString(highScoreInt);

        //Split int into Stage x Level
        String stage, level;
        // The last five digits hold the level digit and four more; everything before them is the
        // stage. For example, 312345 has length 6, so stage is substring(0, 1) = "3" and level is
        // substring(1, 2) = "1".
        if (highScoreInt > 0) {
            //Stage
            stage = highScore.substring(0, highScore.length() - 5);

            //Level
            level = highScore.substring(highScore.length() - 5, highScore.length() - 4);
        } else {
            stage = "0";
            level = "0";
        }

        highScoreTV.setText(highScore);
        stageTV.setText(stage);
        levelTV.setText(level);

        //Alert dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        // Both cancel routes are turned off, so touches and the back key cannot close the dialog
        // while the animator scale is wrong.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        //Hide navigation and status bars
        GameSettings.hideUI(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        log("onWindowFocusChanged");
        // The first focus gain sizes the cardiogram to the screen width and starts its loop. Later
        // focus gains, such as after a dialog closes, only hide the system bars again.
        if (hasFocus && startUp)
        {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            cardView.setDimensions(screenWidth);
            startUp = false;
            cardAnimation();
        }
        else if (hasFocus)
            GameSettings.hideUI(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        //Block the screen while the system animation scale is changed
        float durationScale = Settings.Global.getFloat(this.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1);

        // This is an exact float comparison, so any other scale, including 0 with animations off,
        // shows the dialog.
        if (durationScale != 1.0f)
            alertDialog.show();
        else if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

    }

    @Override
    public void onBackPressed()
    {
        log("onBackPressed");
        startActivity(new Intent(this, TestMenuActivity.class));
        // Passing 0, 0 removes the transition animation, and finish() drops this screen so back
        // does not return to it.
        overridePendingTransition(0,0);
        finish();
    }

    private void log(String text){Log.w(TAG, text);}

    /**
     * It is public and takes a View, the signature Android needs for an onClick handler named in a
     * layout. It leaves the screen the same way as the back key.
     */
    public void exit(View view) {log("exit");
        startActivity(new Intent(this, TestMenuActivity.class));
        overridePendingTransition(0,0);
        finish();}

    private void cardAnimation()
    {
        //Find the card path
        final Path path = new Path();
        // The line runs along the bottom edge of theTV. It needs a finished layout, which is why
        // this method runs from the first focus change and not from onCreate.
        float y = theTV.getY() + theTV.getHeight();
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        path.moveTo(0, y);
        path.lineTo(screenWidth, y);

        //Flick card animation
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isDestroyed()) animation.cancel(); // the screen is gone: end the endless loop
                cardView.changePath(path, (float) animation.getAnimatedValue(),
                        R.color.blue, R.color.black);
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    public void beepClick(View view)
    {
        log("beepClick");

        // Clicks stay off until an animation end listener turns them back on, so taps during an
        // animation are ignored.
        beepTV.setClickable(false);
        String textHtml = null;

        //Change text color
        switch (nBeepClicks)
        {
            case 0: textHtml = "<font color=#c90000>B</font><font color=#ffa63a>EEP</font>"; break;
            case 1: textHtml = "<font color=#c90000>BE</font><font color=#ffa63a>EP</font>"; break;
            case 2: textHtml = "<font color=#c90000>BEE</font><font color=#ffa63a>P</font>"; break;
            case 3: textHtml = "<font color=#c90000>BEEP</font>"; break;
        }

        // API 24 and above need the two-argument fromHtml with legacy mode; older versions only
        // have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            beepTV.setText(Html.fromHtml(textHtml, Html.FROM_HTML_MODE_LEGACY));
        else
            beepTV.setText(Html.fromHtml(textHtml));

        // Counts 0, 1 and 2 give a small 1.2x pop and a low beep, and the counter goes up. At
        // count 3 the word turns red, pops at 1.5x, plays the correct beep, then fades to orange.
        if (nBeepClicks < 3)
        {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.2f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.2f, 1f);

            AnimatorSet beepSet = new AnimatorSet();
            beepSet.setDuration(500);
            beepSet.play(scaleX).with(scaleY);
            beepSet.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    beepTV.setClickable(true);
                }
            });
            beepSet.start();
            nBeepClicks++;
            MusicPlayer.getInstance().playLowBeep();
        }
        else
        {
            // The plain string and the red colour replace the HTML just set, so the fade below
            // works on the whole word.
            beepTV.setText(getString(R.string.beep));
            beepTV.setTextColor(ContextCompat.getColor(this, R.color.red));

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.5f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.5f, 1f);
            final AnimatorSet beepSet = new AnimatorSet();
            beepSet.setDuration(500);
            beepSet.play(scaleX).with(scaleY);

            Integer colorFrom = ContextCompat.getColor(this, R.color.red);
            Integer colorTo = ContextCompat.getColor(this, R.color.orange);
            // ArgbEvaluator blends each colour channel separately between the two packed ARGB
            // ints.
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animator)
                {
                    beepTV.setTextColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimation.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // Resetting here, after the fade, means the next tap starts again from case 0.
                    nBeepClicks = 0;
                    beepTV.setClickable(true);
                }
            });
            colorAnimation.setDuration(500);

            // The fade starts only when the scale animation ends, so the label stays locked for
            // about one second.
            beepSet.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    colorAnimation.start();
                }
            });

            beepSet.start();
            MusicPlayer.getInstance().playCorrectBeep();
        }
    }
}
