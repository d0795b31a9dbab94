/*
 * Runs the title screen. On its first window focus it measures a drawing grid from the cardiogram
 * view and fades a black cover to translucent. When the fade ends it loops a three-second pulse
 * that traces a heartbeat line and sweeps a light band across two text lines; a quarter into the
 * first cycle it reveals the title with a beep and a white flash. Tapping, pausing or returning
 * with the RTNHOME extra jumps to the revealed state through skipIntro. Pressing begin slides and
 * shrinks the title words and opens the menu, unless onPause has cleared mayOpenMenu.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The very first activity opened when app is launched
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Intent extra key; when the launching intent holds true, every focus change calls skipIntro,
     * so the title shows without replaying the intro.
     */
    public static final String RTNHOME = "com.melnenix.apps.beeptest.RTNHOME"; //don't reanimate

    private static final String TAG = "Main";
    private TextView theTV, beepTV, testTV, thinkTV, fastTV, beginTV;
    private CardiogramView cardView;
    private ImageView settingsIV, silhouette;
    private TextView blackFade, whiteFade;

    private AlertDialog alertDialog;
    /**
     * True until the first focus starts the fade; read from the STARTUP extra, which defaults to
     * true, so a launch without the extra plays the intro.
     */
    private Boolean startUp;
    /**
     * Cleared in onPause and set again in onResume; the positioning animation in beginTest opens
     * the menu only if this is true when it ends.
     */
    private Boolean mayOpenMenu = true;
    /**
     * Created on the first focus; cancelling it while it runs also fires its end listener, which
     * starts the pulse.
     */
    private ObjectAnimator fadeInAnimator;
    /**
     * Created only by pulseAnimation, so it exists only once the first fade has ended or been
     * cancelled.
     */
    private ValueAnimator pulseAnimator;
    private float vW;
    /**
     * One sixty-fourth of the cardiogram view's width and height, the unit of the pulse path grid;
     * vW is the full width in pixels.
     */
    private float dW, dH;
    /**
     * Reused; pulseAnimation resets it before adding segments so repeated calls do not stack
     * lines.
     */
    private Path path = new Path();
    /**
     * Runs from 0 to 3 while the BEEP text is being pressed, picking how many letters are
     * highlighted; it returns to 0 after the fourth press's colour animation ends.
     */
    private int nBeepClicks = 0;

    static {
        // Lets AppCompat inflate vector drawables referenced from other resources; set in a static
        // block so it is in place before this class inflates any view.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.MA_layout);
        theTV = (TextView) findViewById(R.id.MA_theTV);
        beepTV = (TextView) findViewById(R.id.MA_beepTV);
        testTV = (TextView) findViewById(R.id.MA_testTV);
        thinkTV = (TextView) findViewById(R.id.MA_thinkTV);
        fastTV = (TextView) findViewById(R.id.MA_fastTV);
        cardView = (CardiogramView) findViewById(R.id.MA_cardView);
        beginTV = (TextView) findViewById(R.id.MA_beginTV);
        settingsIV = (ImageView) findViewById(R.id.MA_settingsIV);
        silhouette = (ImageView) findViewById(R.id.MA_silhouette);
        whiteFade = (TextView) findViewById(R.id.MA_whiteFade);
        blackFade = (TextView) findViewById(R.id.MA_blackFade);

        // The three title words take the second font and the three handwritten lines the first.
        Typeface ink = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        Typeface nova = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        theTV.setTypeface(nova);
        beepTV.setTypeface(nova);
        testTV.setTypeface(nova);
        thinkTV.setTypeface(ink);
        fastTV.setTypeface(ink);
        beginTV.setTypeface(ink);

        startUp = getIntent().getBooleanExtra("com.melnenix.apps.beeptest.STARTUP", true); //first time opening game
        // Stays hidden until the reveal in the pulse, skipIntro or a later focus makes it visible.
        settingsIV.setVisibility(View.INVISIBLE);
        // The opaque cover that the first focus fades to translucent.
        blackFade.setBackgroundResource(R.color.black);
        // A tap anywhere jumps to the end of the intro; once the title is visible skipIntro
        // ignores further taps.
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipIntro(); //tap to skip
            }
        });
        GameSettings.hideUI(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        // The dialog has only a title and message and cannot be dismissed by the user; onResume
        // shows it while the animator duration scale is not 1 and dismisses it once it is.
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        // View sizes are zero until layout, so the grid is measured here on focus rather than in
        // onCreate; startUp is cleared below, so this branch runs once per instance.
        if (hasFocus && startUp) { //first time
            log("startUp");
            vW = cardView.getWidth();
            float vH = cardView.getHeight();
            // Example: a 640 by 320 view gives dW = 10 and dH = 5.
            dW = vW / 64;
            dH = vH / 64;
            cardView.setDimensions(vW);
            // Moves the begin label down five grid rows, 25 pixels with dH = 5.
            beginTV.setY(beginTV.getY() + 5 * dH);

            // Animates the cover from opaque black to the translucent colour over the 1000 ms set
            // below.
            fadeInAnimator = ObjectAnimator.ofObject(blackFade, "backgroundColor", new ArgbEvaluator(), ContextCompat.getColor(this, R.color.black) ,ContextCompat.getColor(this, R.color.tpblack));
            fadeInAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    //Begin pulse when fade animation ends
                    pulseAnimation();
                }
            });
            fadeInAnimator.setDuration(1000);
            fadeInAnimator.start();
            // Later focus changes then take the restore branch, and onResume and onPause treat the
            // intro as begun.
            startUp = false;

        } else if (hasFocus) { //else, skip intro
            // Any later focus, for instance after a dialog or another activity, re-measures the
            // grid and forces the final revealed state.
            log("startUp false");
            vW = cardView.getWidth();
            float vH = cardView.getHeight();
            dW = vW / 64;
            dH = vH / 64;
            cardView.setDimensions(vW);

            //Skip to ending
            theTV.setVisibility(View.VISIBLE);
            beepTV.setVisibility(View.VISIBLE);
            testTV.setVisibility(View.VISIBLE);
            beginTV.setVisibility(View.VISIBLE);
            settingsIV.setVisibility(View.VISIBLE);
            beginTV.setClickable(true);
            cardView.setAlpha(1);
            // Puts both covers at their end colours in case their fades were interrupted.
            whiteFade.setBackgroundColor(ContextCompat.getColor(this, R.color.tpwhite));
            blackFade.setBackgroundColor(ContextCompat.getColor(this, R.color.tpblack));
            blackFade.setAlpha(0); //set back to clear

            //begin pulse if it isnt started yet
            if (!pulseAnimator.isRunning())
                pulseAnimator.start();
            //resets system view options if they were altered by another view
            GameSettings.hideUI(this);
        }

        //check if we are coming back from another activity
        if (getIntent().getBooleanExtra(RTNHOME, false)) {
            // This check runs on losing focus as well as gaining it.
            skipIntro();
        }
    }


    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
        mayOpenMenu = true; //for onAnimationEnd of the positioning animations
        //begin pulse incase it was paused
        if (!startUp && !pulseAnimator.isRunning())
            pulseAnimator.start();

        //Dialog incase user changes animation scale
        if (Settings.Global.getFloat(this.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 1f) {
            // A scale other than 1, such as 0 when animations are turned off, changes how long
            // every animator here runs; the dialog cannot be dismissed, so it stays until the
            // setting is back to 1 and the activity resumes.
            alertDialog.show();
        } else {
            // Removes a dialog left from an earlier resume once the scale is 1 again.
            if (alertDialog.isShowing())
                alertDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        log("onPause");
        super.onPause();
        // Paused before the first focus (e.g. behind the animation-scale dialog), the intro has
        // not begun: there is nothing to pause, and startUp stays so that it plays on focus.
        if (startUp) return;
        //pause the pulse
        skipIntro();
        // Must follow skipIntro: cancelling a running fade there fires its end listener, which
        // builds and starts a new pulse, and this line stops that new pulse.
        pulseAnimator.cancel();
        mayOpenMenu = false; //dont open menu when the positioning animations end
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");
        // Opening the home screen instead of calling super leaves this activity in place rather
        // than finishing it.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void log(String message) {
        Log.w(TAG, message);
    }

    /********************************************************************
     *
     * METHODS
     *
     ********************************************************************/

    /**
     * Responsible for the pulse, and changing the text colour, set to repeat infinitely
     */
    private void pulseAnimation() {
        log("pulseAnimation");

        final Animation shrinkback = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shrinkback);
        // Plain white is set before the gradient shader takes over the text drawing.
        thinkTV.setTextColor(ContextCompat.getColor(this, R.color.white));
        fastTV.setTextColor(ContextCompat.getColor(this, R.color.white));

        //define path here and pass in as arg for the ValueAnimator
        path.reset();
        // Grid coordinates: a baseline at row 24, then points at rows 16, 30 and 20 between
        // columns 29 and 41, and back to row 24 up to the full width; with dW = 10 and dH = 5 the
        // baseline sits at y = 120 and the beat spans x = 290 to 410.
        path.moveTo(0, 24 * dH);
        path.lineTo(25 * dW, 24 * dH);
        path.lineTo(29 * dW, 24 * dH);
        path.lineTo(31 * dW, 16 * dH);
        path.lineTo(35 * dW, 30 * dH); //top of a beat
        path.lineTo(39 * dW, 20 * dH);
        path.lineTo(41 * dW, 24 * dH);
        path.lineTo(45 * dW, 24 * dH);
        path.lineTo(vW, 24 * dH);

        // Each cycle runs from 0 to 1; every frame moves the gradient band and the cardiogram
        // trace.
        pulseAnimator = ValueAnimator.ofFloat(0, 1);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();

                //gradient band sweeping across the text in step with the pulse
                LinearGradient thinkGradient = new LinearGradient(
                        Math.round(((value * 3 - 1) * vW) / 2) - thinkTV.getX(), 0f,
                        Math.round((vW * 3 * value) / 2) - thinkTV.getX(), 0f,
                        new int[] {ContextCompat.getColor(MainActivity.this, R.color.tpwhite),
                                ContextCompat.getColor(MainActivity.this, R.color.white),
                                ContextCompat.getColor(MainActivity.this, R.color.tpwhite)},
                        new float[] {0f, 0.9999f, 1f}, Shader.TileMode.CLAMP);
                // The band runs from x = (3v − 1)·vW/2 to x = 3v·vW/2 in parent coordinates, half
                // a width wide. Subtracting each view's x gives the view's own coordinates, so
                // both lines show the band in the same place. With vW = 640 it spans −320 to 0 at
                // v = 0, 0 to 320 at v = 1/3 and 640 to 960 at v = 1. Colours ramp from
                // translucent to white and snap back at the right edge, and CLAMP keeps
                // translucent outside.
                LinearGradient fastGradient = new LinearGradient(
                        Math.round(((value * 3 - 1) * vW) / 2) - fastTV.getX(), 0f,
                        Math.round((vW * 3 * value) / 2) - fastTV.getX(), 0f,
                        new int[] {ContextCompat.getColor(MainActivity.this, R.color.tpwhite),
                                ContextCompat.getColor(MainActivity.this, R.color.white),
                                ContextCompat.getColor(MainActivity.this, R.color.tpwhite)},
                        new float[] {0f, 0.9999f, 1f}, Shader.TileMode.CLAMP);
                // New gradients are built each frame because their end points depend on value.
                thinkTV.getPaint().setShader(thinkGradient);
                fastTV.getPaint().setShader(fastGradient);
                //both TextViews to be changed at once
                thinkTV.invalidate();
                fastTV.invalidate();

                cardView.pulsePath(path, value, 0.295f, 0.755f); //0.295f and 0.755f are the points

                if (value > 0.25f) { //a quarter of the way into the animation
                    // The block itself makes beepTV visible, so it runs once. skipIntro also makes
                    // beepTV visible, so a skipped intro plays no beep or flash here.
                    if (beepTV.getVisibility() == View.INVISIBLE) {
                        MusicPlayer.getInstance().playCorrectBeep();
                        theTV.setVisibility(View.VISIBLE);
                        beepTV.setVisibility(View.VISIBLE);
                        testTV.setVisibility(View.VISIBLE);
                        beginTV.setVisibility(View.VISIBLE);
                        settingsIV.setVisibility(View.VISIBLE);
                        theTV.startAnimation(shrinkback);
                        beepTV.startAnimation(shrinkback);
                        testTV.startAnimation(shrinkback);
                        // Fades whiteFade from opaque to fully transparent white over one second
                        // as the title appears.
                        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofObject(whiteFade, "backgroundColor", new ArgbEvaluator(),
                                Color.argb(255, 255, 255, 255),
                                Color.argb(0, 255, 255, 255));
                        fadeOutAnimator.setDuration(1000);
                        fadeOutAnimator.start();
                        beginTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Runs until cancelled in onPause or openSettings or ended in beginTest; onResume and
        // later focus changes start it again when it is not running.
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE); //infinite loop
        pulseAnimator.setInterpolator(new LinearInterpolator()); //linear pace, (default is accel-deccel)
        pulseAnimator.setDuration(3000);
        pulseAnimator.start();
    }

    /**
     * Skip the pulse animations for when the app is reopened, or tapped
     */
    private void skipIntro() {
        //only if the intro hasn't finished yet
        if (theTV.getVisibility() == View.INVISIBLE) {
            log("skipIntro");
            // Cancelling a fade that is still running fires its end listener, which calls
            // pulseAnimation. The views below become visible before the pulse passes 0.25, so the
            // pulse's reveal block is skipped.
            fadeInAnimator.cancel();
            // Sets the cover straight to its translucent end colour.
            blackFade.setBackgroundColor(ContextCompat.getColor(this, R.color.tpblack));
            cardView.setBackgroundColor(Color.TRANSPARENT);
            //jump to animation end by setting the things hidden during the animation to visible again

            theTV.setVisibility(View.VISIBLE);
            beepTV.setVisibility(View.VISIBLE);
            testTV.setVisibility(View.VISIBLE);
            beginTV.setVisibility(View.VISIBLE);
            settingsIV.setVisibility(View.VISIBLE);
        }
    }

    /********************************************************************
     *
     * LISTENERS
     *
     ********************************************************************/

    /**
     * When the "begin test" button is pressed
     * @param view Button
     */
    public void beginTest(View view) {
        log("beginTest");
        MusicPlayer.getInstance().playMidTriangle();

        beginTV.setClickable(false); //don't press again
        // end() jumps the pulse to its final value and stops the loop before the title moves.
        pulseAnimator.end();

        // The title words are raised after the silhouette, so they stay above it while it grows.
        silhouette.bringToFront();
        theTV.bringToFront();
        beepTV.bringToFront();
        testTV.bringToFront();

        //animate silhouette off screen via scaling and positioning
        ScaleAnimation scaleAnim = new ScaleAnimation(1f, 6f, 1f, 6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
        // Grows the silhouette sixfold about its bottom centre in half a second, well before the
        // words finish moving.
        scaleAnim.setDuration(500);
        scaleAnim.setFillAfter(true); //leave in last frame (where scales are 6x)
        scaleAnim.setInterpolator(new AccelerateInterpolator()); //gradually accelerates
        silhouette.startAnimation(scaleAnim);

        final TextView[] views = new TextView[]{theTV, beepTV, testTV};
        //to access the values from inside onAnimationEnd and onAnimationUpdate need to be final

        //where theTV, beepTV and testTV move to
        final float[] newX = new float[]{getResources().getDimension(R.dimen.theX),
                getResources().getDimension(R.dimen.beepX),
                getResources().getDimension(R.dimen.testX)};
        // All three words share this target y; each has its own target x from the dimension
        // resources.
        final float newY = getResources().getDimension(R.dimen.thebeeptestY);

        //animate TextViews and their text sizes
        for (int i = 0; i < 3; i++) {
            final int index = i; //The index for the views & newX array to work


            // Starts from the word's current position, so the words reach their targets wherever
            // they stood.
            ObjectAnimator transX = ObjectAnimator.ofFloat(views[i], "x", views[i].getX(), newX[index]);
            transX.setInterpolator(new LinearInterpolator());
            ObjectAnimator transY = ObjectAnimator.ofFloat(views[i], "y", views[i].getY(), newY);
            transY.setInterpolator(new LinearInterpolator());
            AnimatorSet positioner = new AnimatorSet();
            positioner.playTogether(transX, transY); //both animations join movement animations together
            positioner.setDuration(1000);
            positioner.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The three sets share the 1000 ms duration, but only the first word's set
                    // opens the menu, so openMenu runs once, and only if the activity was not
                    // paused.
                    if (mayOpenMenu && index == 0) //don't open menu if paused
                        openMenu(); //we don't want to call twice
                }
            });
            positioner.start();

            // Shrinks the font from the big to the small dimension, in pixels, over the same 1000
            // ms, so size and position arrive together.
            ValueAnimator textSizeAnim = ValueAnimator.ofFloat(getResources().getDimension(R.dimen.thebeeptestbig),
                    getResources().getDimension(R.dimen.thebeeptestsmall));
            textSizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float value;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    value = (float) animation.getAnimatedValue();
                    views[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
                }
            });
            textSizeAnim.setDuration(1000);
            textSizeAnim.start();
        }
    }

    /**
     * Open menu after splashscreen
     */
    private void openMenu() {
        log("openMenu");
        Intent menuIntent = new Intent(this, MenuActivity.class);
        startActivity(menuIntent);
        // With no transition animation the menu replaces this screen at once; finish removes this
        // activity, so going back from the menu does not return here.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Press on the "BEEP" text to reveal surprise
     * @param view BEEP text
     */
    public void beepClick(View view) {
        log("beepClick");
        // Blocks presses until the scale or colour animation ends, so each press advances the
        // count once.
        beepTV.setClickable(false);

        //set text to include highlighting
        String text = null;
        // With nBeepClicks at n, the first n + 1 letters get the first colour and the rest the
        // second; at 1, "BE" and "EP".
        switch (nBeepClicks) {
            case 0: text = "<font color=#c90000>B</font><font color=#ffa63a>EEP</font>";
                break;
            case 1: text = "<font color=#c90000>BE</font><font color=#ffa63a>EP</font>";
                break;
            case 2: text = "<font color=#c90000>BEE</font><font color=#ffa63a>P</font>";
                break;
            case 3: text = "<font color=#c90000>BEEP</font>";
                break;
        }
        // The flagged fromHtml overload exists from Android N; older versions use the
        // single-argument one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            beepTV.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        else
            beepTV.setText(Html.fromHtml(text));

        //4 clicks results in the text change
        if (nBeepClicks < 3) {
            //Animate bigger and smaller
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.2f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.2f, 1f);
            AnimatorSet scaler = new AnimatorSet();
            // Pops from 1.2 times back to normal size in 500 ms, then accepts presses again.
            scaler.setDuration(500);
            scaler.play(scaleX).with(scaleY);
            scaler.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beepTV.setClickable(true);
                }
            });
            scaler.start();

            // Counts only the first three presses; the fourth reaches the else branch, and its
            // colour animation's end listener resets the counter.
            nBeepClicks++;
            MusicPlayer.getInstance().playLowBeep();
        } else {
            //Animate to red as well as getting bigger and smaller
            beepTV.setText(getString(R.string.beep));
            // The plain string set just above drops the highlighting; the whole word starts in red
            // and is animated to orange below.
            beepTV.setTextColor(ContextCompat.getColor(this, R.color.red));

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.5f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.5f, 1f);
            AnimatorSet scaler = new AnimatorSet();
            scaler.setDuration(500);
            scaler.play(scaleX).with(scaleY);

            final Integer startColour = ContextCompat.getColor(this, R.color.red);
            final Integer endColour = ContextCompat.getColor(this, R.color.orange);
            final ValueAnimator colourer = ValueAnimator.ofObject(new ArgbEvaluator(), startColour, endColour);
            colourer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    beepTV.setTextColor((Integer) animation.getAnimatedValue());
                }
            });
            colourer.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    nBeepClicks = 0; //reset
                    beepTV.setClickable(true);
                }
            });
            colourer.setDuration(500);
            // The colour change starts when the 1.5 times scale pop ends, so the fourth press
            // takes about a second before presses are accepted again.
            scaler.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    colourer.start();
                }
            });
            scaler.start();
            MusicPlayer.getInstance().playCorrectBeep();
        }
    }

    /**
     * Open settings menu
     * @param view Settings Image (cog)
     */
    public void openSettings(View view) {
        log("openSettings");
        MusicPlayer.getInstance().playBassTriangle();
        // The pulse is cancelled after the dialog opens; the later-focus branch of
        // onWindowFocusChanged or onResume restarts it when it is not running.
        FragmentManager fm = getFragmentManager();
        SettingsDialog settingsDialog = new SettingsDialog();
        settingsDialog.showImmersive(fm);
        //end pulse animation
        pulseAnimator.cancel();
    }

    /**
     * Open acheivements -> not implemented yet
     * @param view image (trophy)
     */
    public void openAchievements(View view) {
        log("openAchievements");
    }
}
