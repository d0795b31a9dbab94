/*
 * Runs the practice menu: the player toggles six question-type buttons, and the Start button is
 * clickable only while at least one of them is on. The selection is held as six flags in the same
 * order as the button list. startGame turns those flags into an int array of type codes and passes
 * it to PracticeActivity under the TYPES key. The cardiogram line is sized and its endless
 * animation started on the first window focus, once the layout has been measured, rather than in
 * onCreate. Tapping the BEEP title colours it one letter at a time with a beep, and a fourth tap
 * plays a reset animation.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PracticeMenuActivity extends AppCompatActivity {

    private static final String TAG = "PracticeMenu";
    private TextView theTV, beepTV;
    private Button startB;
    private CardiogramView cardView;
    /**
     * Counts taps on the BEEP title from 0 to 3. It picks which letters beepClick colours and is
     * set back to 0 when the reset colour fade ends.
     */
    private int nBeepClicks = 0;
    /**
     * One flag per toggle button, indexed in the same order as buttons (multiply, add, colours,
     * shapes, reflect, target). startGame reads it to build the type codes.
     */
    private ArrayList<Boolean> selected = new ArrayList<>(Arrays.asList(false, false, false, false, false, false));
    private ArrayList<ToggleButton> buttons;
    /**
     * True until the first window focus, so the cardiogram set-up in onWindowFocusChanged runs
     * only once.
     */
    private Boolean startUp = true;
    /**
     * Built in onCreate and shown from onResume. The user cannot dismiss it; only onResume does,
     * once the animator scale is back to 1.
     */
    private AlertDialog alertDialog;
    /**
     * Intent extra key under which startGame passes the int array of selected type codes.
     */
    public static final String TYPES = "Types";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_menu);

        //Find UI objects
        theTV = (TextView) findViewById(R.id.PM_theTV);
        beepTV = (TextView) findViewById(R.id.PM_beepTV);
        TextView testTV = (TextView) findViewById(R.id.PM_testTV);
        ToggleButton add = (ToggleButton) findViewById(R.id.PM_add);
        TextView message = (TextView) findViewById(R.id.PM_message);
        ToggleButton multiply = (ToggleButton) findViewById(R.id.PM_multiply);
        ToggleButton colours = (ToggleButton) findViewById(R.id.PM_colours);
        ToggleButton shapes = (ToggleButton) findViewById(R.id.PM_shapes);
        ToggleButton reflect = (ToggleButton) findViewById(R.id.PM_reflect);
        ToggleButton target = (ToggleButton) findViewById(R.id.PM_target);
        startB = (Button) findViewById(R.id.PM_start);
        cardView = (CardiogramView) findViewById(R.id.PM_cardView);

        //Fonts
        Typeface indieFlower = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        Typeface novaMono = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        theTV.setTypeface(novaMono);
        beepTV.setTypeface(novaMono);
        testTV.setTypeface(novaMono);
        message.setTypeface(indieFlower);
        startB.setTypeface(indieFlower);

        //Start button stays disabled until at least one type is selected
        startB.setClickable(false);

        // The order of this list sets each button's index in selected, and so its type code.
        // Reordering it changes which codes startGame sends.
        buttons = new ArrayList<>(Arrays.asList(multiply, add, colours, shapes, reflect, target));

        //Define selection algorithm on the button press
        for (ToggleButton tb : buttons) {
            tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ToggleButton toggleButton = (ToggleButton) buttonView;
                    if (isChecked)
                        selected.set(buttons.indexOf(toggleButton), true);
                    else
                        selected.set(buttons.indexOf(toggleButton), false);

                    // Counts the true flags by cloning selected and removing every false, so the
                    // shared list itself is left intact. With no true flags, Start stays gray and
                    // unclickable.
                    ArrayList<Boolean> temp = (ArrayList<Boolean>) selected.clone();
                    temp.removeAll(Collections.singleton(false));
                    if (temp.size() == 0) {
                        startB.setBackgroundResource(R.drawable.button_gray_unselected);
                        startB.setClickable(false);
                    } else {
                        startB.setBackgroundResource(R.drawable.button_yellow_selector);
                        startB.setClickable(true);
                    }
                }
            });
        }


        //AlertDialog shown when the animator duration scale has been changed
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.beforeyoucontinue));
        alertDialogBuilder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // With cancelling off, neither back nor an outside touch closes the dialog, so it stays up
        // until onResume dismisses it.
        alertDialog.setCancelable(false);

        GameSettings.hideUI(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        // By the first focus gain the views have been laid out, so the screen width and theTV's
        // position used by cardAnimation are real values. Later focus gains only re-hide the
        // system UI.
        if (hasFocus && startUp) {
            cardView.setDimensions(getResources().getDisplayMetrics().widthPixels);
            startUp = false;
            cardAnimation();
            startB.setBackgroundResource(R.drawable.button_gray_unselected);
        } else if (hasFocus) {
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the system animator duration scale and treats an absent setting as 1. Any other
        // value shows the dialog, and a later resume with the scale back at 1 dismisses it.
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 1f)
            alertDialog.show();
        else if (alertDialog.isShowing())
            alertDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");
        // Back goes to MenuActivity with no transition and finishes this screen, the same as exit.
        startActivity(new Intent(this, MenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void log(String str) {
        Log.w(TAG, str);
    }

    private void cardAnimation() {

        //Creates animation for the moving cardiogram
        final Path path = new Path();
        // The line sits at the bottom edge of theTV: its top Y plus its height.
        final float yValue = theTV.getHeight() + theTV.getY();
        final float width = getResources().getDisplayMetrics().widthPixels;
        path.moveTo(0, yValue);
        path.lineTo(width, yValue);

        // Animates from 0 to 1 linearly over 3000 ms. Each value tells cardView how far along the
        // path to draw, so 0.5 is half way across the screen width.
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isDestroyed()) animation.cancel(); // the screen is gone: end the endless loop
                float value = (Float) animation.getAnimatedValue();
                // changePath:
                //  1. initial path
                //  2. value between 0 and 1, 0 is the beginning of the path, 1 is the end
                //  3. line colour
                //  4. second colour
                cardView.changePath(path, value, R.color.yellow, R.color.black);
            }
        });

        va.setInterpolator(new LinearInterpolator());

        //How long for a full loop
        va.setDuration(3000);
        // Repeats for the life of the activity: the first update after onDestroy cancels it.
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.start();
    }

    public void exit(View view) {
        log("exit");
        startActivity(new Intent(this, MenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    public void startGame(View view) {
        log("startGame");

        //Create array of int received by PracticeActivity
        ArrayList<Integer> initArray = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            // Each code is the index plus one, except the last button (index 5), which gets 7, so
            // 6 is never sent. For example, multiply and target selected gives [1, 7].
            if (selected.get(i) && i != 5) initArray.add(i + 1);
            else if (selected.get(i)) initArray.add(i + 2);
        }
        // Copies the boxed list into a primitive array because the extra is put as int[].
        int[] startTypes = new int[initArray.size()];

        for (int i = 0; i < initArray.size(); i++) {
            startTypes[i] = initArray.get(i);
        }

        //Send array to PracticeActivity
        Intent gameIntent = new Intent(this, PracticeActivity.class);
        gameIntent.putExtra(TYPES, startTypes);
        startActivity(gameIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    //Colours one more letter of BEEP on each click, then resets
    public void beepClick(View view) {
        log("beepClick");
        // Taps are blocked until the current animation ends, so nBeepClicks advances at most once
        // per animation.
        beepTV.setClickable(false);
        String str = null;
        // A count of n paints the first n+1 letters in the first colour and the rest in the
        // second. At 3 the whole word is in the first colour.
        switch (nBeepClicks) {
            case 0:
                str = "<font color=#c90000>B</font><font color=#ffa63a>EEP</font>";
                break;
            case 1:
                str = "<font color=#c90000>BE</font><font color=#ffa63a>EP</font>";
                break;
            case 2:
                str = "<font color=#c90000>BEE</font><font color=#ffa63a>P</font>";
                break;
            case 3:
                str = "<font color=#c90000>BEEP</font>";
                break;
        }

        //Changes TextView for beep
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            beepTV.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));
        else
            beepTV.setText(Html.fromHtml(str));

        // Taps one to three pulse the text from 1.2 scale down to 1, play a low beep and advance
        // the count. Tapping is re-enabled when the pulse ends.
        if (nBeepClicks < 3) {
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.2f, 1f);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.2f, 1f);
            AnimatorSet as = new AnimatorSet();
            as.setDuration(500);
            as.play(anim1).with(anim2);
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beepTV.setClickable(true);
                }
            });
            as.start();
            nBeepClicks++;
            MusicPlayer.getInstance().playLowBeep();
        } else {
            //Change back the BEEP text to default
            beepTV.setText(getString(R.string.beep));
            beepTV.setTextColor(ContextCompat.getColor(this, R.color.red));

            ObjectAnimator anim1 = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.5f, 1f);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.5f, 1f);
            final AnimatorSet as = new AnimatorSet();
            as.setDuration(500);
            as.play(anim1).with(anim2);

            final Integer colorStart = ContextCompat.getColor(this, R.color.red);
            final Integer colorEnd = ContextCompat.getColor(this, R.color.orange);
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    beepTV.setTextColor((Integer) animator.getAnimatedValue());
                }
            });

            colorAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    nBeepClicks = 0;
                    beepTV.setClickable(true);
                }
            });

            colorAnimation.setDuration(500);

            // Starting the fade when the pulse ends makes it run after the scale animation, not
            // during it, for 1000 ms in total.
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    colorAnimation.start();
                }
            });

            as.start();
            MusicPlayer.getInstance().playCorrectBeep();
        }
    }
}
