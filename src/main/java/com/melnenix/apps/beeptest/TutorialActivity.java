/*
 * Runs an animated tutorial whose stages are counted by the int field type. The first gained
 * window focus builds the screen and fades in the welcome text. Each stage method then swaps the
 * question, the answer and the content of seven option views, while ValueAnimators pull the
 * options into the cog centre and spin them back out onto a circular orbit. selectAnswers grades
 * taps by type and, 500 ms after a correct answer, calls the next stage and increments type. The
 * last two rounds are graded only when the 10-second cog rotation ends, or when quickFire ends it;
 * lastStep then fades to black and opens MainActivity.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.richpath.RichPath;
import com.richpath.RichPathView;

import java.util.ArrayList;

/**
 * All stages share one list of seven option views. Every vals array and every corOpt index below
 * refers to positions in that list, in the order onCreate adds them.
 */
public class TutorialActivity extends AppCompatActivity {
    private static final String TAG = "TutorialActivity";

    /**
     * Full-screen black view that onWindowFocusChanged adds after the other created views.
     * lastStep raises its alpha from 0 to 1 before leaving the tutorial.
     */
    private View blackout;
    /**
     * In stages 8 and 9 this animator is also the 10-second answer window. Its end, whether
     * reached by time or forced with end(), is where the current pick is graded by the listener
     * attached at that moment.
     */
    private ObjectAnimator rotate; //allows access to the rotation of the cog to cancel it when you beep/answer
    private ImageView cog; //allows access to the cog so its rotation can be changed when you beep/answer
    /**
     * Display density, used to turn dp sizes into pixels: 350 dp at density 2 becomes 700 px.
     */
    private float density;
    /**
     * Multiplier for text and view sizes: 2 when the issw720dp resource is true, else 1.5 when
     * isTablet is true, else 1.
     */
    private float sizeFactor;
    /**
     * Distance in pixels from the cog centre to each option when the options are fully spun out.
     * It is a share of the line view's width, taken once on first focus.
     */
    private float orbitRadius;
    /**
     * Stage counter that selectAnswers and quickFire dispatch on: 0 intro, 1 multiply, 2 add, 3
     * colours, 4 shapes, 5 sideways reflection, 6 downward reflection, 7 targets, 8 rest and the
     * answering round, 9 the beeping round.
     */
    private int type = 0;
    /**
     * Measured width and height of the first option view, read once on first focus. All seven
     * options are centred on the cog using these two values.
     */
    private int optTVw;
    private int optTVh;
    /**
     * Picks currently held in the pair stages, or targets already hit in stage 7. It is reset to 0
     * whenever a round restarts or a new stage begins.
     */
    private int numSelected = 0;
    /**
     * Upper bound on picks: a black option turns blue only while numSelected is below it. The pair
     * stages set it to 2.
     */
    private int numAnswers;
    /**
     * Picked option views in tap order. The last two entries are compared with corOpt1 and corOpt2
     * in either order, and unpicking removes that view's last occurrence.
     */
    private ArrayList<TextView> selections = new ArrayList<>();
    /**
     * The seven option views. The index of a view in this list is its position on the orbit and
     * the index into each stage's vals array.
     */
    private ArrayList<TextView> optTV;
    /**
     * Built in onCreate and shown by onResume while the system animator duration scale is not 1.
     */
    private AlertDialog alertDialog;

    /**
     * True until the first gained focus has built the screen, so that the setup runs once.
     */
    private Boolean startUp = true;
    /**
     * Set by onPause and onBackPressed. Delayed runnables and animation listeners that check it
     * stop the tutorial from advancing, and onResume leaves for MainActivity when it is true.
     */
    private Boolean cancel = false;

    /**
     * Whether the two held picks form the right pair in stage 8. It is recomputed on every tap and
     * read when the rotation ends.
     */
    private Boolean isAnsweringRight = false;
    /**
     * The same as isAnsweringRight, for stage 9. Every spin-out resets it to false before the
     * 10-second window starts.
     */
    private Boolean isBeepingRight = false;
    /**
     * True once quickFire ends the rotation while the right pair is held. After that, onPause no
     * longer ends the rotation and the retry branches at the end of the spin-in do not run.
     */
    private Boolean beeped = false;

    /**
     * Line view whose measured size sets the 64 by 64 grid for the drawn paths and the orbit
     * radius.
     */
    private LineView bottomLV;
    private TextView answerTV;
    private TextView countdownTV;
    private TextView insTV;
    private TextView leftTV;
    private TextView rightTV;
    /**
     * Bottom speech bubble that shows the retry messages of stages 8 and 9.
     */
    private TextView bottomTV;
    /**
     * Option views holding the right answers. corOpt2 is null in single-answer stages, and in
     * stage 7 corOpt1 moves on to each new target.
     */
    private TextView corOpt1;
    private TextView corOpt2;
    private ImageView question;
    private ImageView beepbutton;
    private ImageView sound;
    private ImageView exit;
    private RichPathView beepbuttonbackground;
    /**
     * First path of the beep button background. Its fill turns green or red to show a result and
     * returns to blue for the next try.
     */
    private RichPath richPath;
    private ConstraintLayout layout;

    static {
        // Lets vector drawables be inflated from resources through AppCompat. The static block
        // sets this once, when the class is loaded, before any activity instance inflates its
        // layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Finds the views, hides those that appear later, applies the mono font, and builds the cog
     * rotation and the settings dialog. No sizes are read here, because the views have not been
     * laid out yet.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
        //sets layout and finds views
        setContentView(R.layout.activity_test);
        layout = findViewById(R.id.TA_layout);
        bottomLV = findViewById(R.id.TA_bottomLV);
        cog = findViewById(R.id.TA_cog);
        countdownTV = findViewById(R.id.TA_countdownTV);
        question = findViewById(R.id.TA_question);
        answerTV = findViewById(R.id.TA_answerTV);
        sound = findViewById(R.id.TA_sound);
        exit = findViewById(R.id.TA_exit);
        // The order of these adds fixes each option's index, which every later vals array and
        // corOpt choice relies on.
        optTV = new ArrayList<>();
        optTV.add((TextView) findViewById(R.id.TA_opt1TV));
        optTV.add((TextView) findViewById(R.id.TA_opt2TV));
        optTV.add((TextView) findViewById(R.id.TA_opt3TV));
        optTV.add((TextView) findViewById(R.id.TA_opt4TV));
        optTV.add((TextView) findViewById(R.id.TA_opt5TV));
        optTV.add((TextView) findViewById(R.id.TA_opt6TV));
        optTV.add((TextView) findViewById(R.id.TA_opt7TV));
        TextView thinkTV = findViewById(R.id.TA_thinkTV);
        TextView fastTV = findViewById(R.id.TA_fastTV);
        LinearLayout continueLayout = findViewById(R.id.TA_continueLayout);
        beepbuttonbackground = findViewById(R.id.TA_beepbuttonbackground);
        beepbutton = findViewById(R.id.TA_beepbutton);

        //makes certain views invisible for use later, changes text fonts
        continueLayout.setVisibility(View.INVISIBLE);
        countdownTV.setVisibility(View.INVISIBLE);
        findViewById(R.id.TA_goldImage).setVisibility(View.INVISIBLE);
        thinkTV.setVisibility(View.INVISIBLE);
        fastTV.setVisibility(View.INVISIBLE);
        exit.setVisibility(View.INVISIBLE);
        sound.setVisibility(View.INVISIBLE);
        // NovaMono is loaded from assets once here; onWindowFocusChanged loads it again for the
        // views it creates.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        countdownTV.setTypeface(font);
        answerTV.setTypeface(font);
        // The count of 7 matches the seven options added above, and every loop over the options
        // uses the same count.
        for (int i = 0; i < 7; i++) {
            optTV.get(i).setTypeface(font);
        }
        countdownTV.setText(getString(R.string.beep));
        countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.cogbeep));
        countdownTV.setTextColor(ContextCompat.getColor(this, R.color.blue));

        //creates the rotation animation
        rotate = ObjectAnimator.ofFloat(cog, "rotation", 0f, -360f);
        // One full anticlockwise turn at constant speed over 10 s. The stages start it only after
        // the options have spun out, so the whole turn is time the user has to pick.
        rotate.setDuration(10000);
        rotate.setInterpolator(new LinearInterpolator());

        //hides the softnav bar
        GameSettings.hideUI(this);

        //creates the alertDialog to inform the user that they cant continue
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        // The dialog cannot be dismissed by touching outside it or by pressing back. Only onResume
        // dismisses it, once the animator duration scale is back to 1.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        //gets the beepbuttonbackground richpath so the colour can be changed
        richPath = beepbuttonbackground.findFirstRichPath();
    }

    /**
     * Builds the screen on the first gained focus, when the line view and the options have
     * measured sizes, and re-hides the system UI on every later focus change, gained or lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        if (hasFocus && startUp){
            log("startUp");

            //get the width and height of the LineView based off the current screen orientation
            float w = bottomLV.getWidth();
            float h = bottomLV.getHeight();

            //Based off the above, break the LineView into a 64 by 64 grid
            float gridW = w/64;
            float gridH = h/64;

            //get the screen density
            density = getResources().getDisplayMetrics().density;

            //create a factor by which I can multiply the size of views for certain screen sizes
            if (getResources().getBoolean(R.bool.issw720dp)) {
                // A layout that has both resource flags set takes the first branch, so issw720dp
                // wins over isTablet.
                sizeFactor = 2;
            } else if(getResources().getBoolean(R.bool.isTablet)) {
                sizeFactor = 1.5f;
            } else {
                sizeFactor = 1;
            }

            // Larger screens use a smaller share of the width. For example, a phone with a 1000 px
            // wide line view gets an orbit radius of 400 px.
            if (getResources().getBoolean(R.bool.issw720dp)) {
                orbitRadius = 0.30f*w;
            } else if(getResources().getBoolean(R.bool.isTablet)) {
                orbitRadius = 0.35f*w;
            } else {
                orbitRadius = 0.40f*w;
            }

            //gets the text view height and width
            optTVh = optTV.get(0).getHeight();
            optTVw = optTV.get(0).getWidth();

            // One Path object is reset and refilled for each of the four shapes, and each shape is
            // handed to bottomLV with its own colour.
            Path path;
            // The radius uses gridH on both axes, so the arcs stay circles centred on the middle
            // of the line view. With a 1280 by 640 px view, gridW is 20 and gridH is 10, the
            // centre is (640, 320), and the radius is 100 px for the inner arcs and 200 px for the
            // outer ones.
            float radius = 10f*gridH;
            float leftX = 32f*gridW;
            float midY = 32f*gridH;

            //draw the inner arcs
            path = new Path();
            path.moveTo(leftX, midY);
            // Path angles start at 3 o'clock and run clockwise. This orange arc starts at -45°
            // (upper right) and sweeps 135° down to 90° (bottom); two lines then lead to the left
            // edge at 60/64 of the height.
            path.addArc(new RectF(leftX-radius, midY-radius, leftX+radius, midY+radius), -45, 135f);
            path.lineTo(28f*gridW, 60f*gridH);
            path.lineTo(0, 60f*gridH);
            bottomLV.addPath(path, R.color.orange);

            path.reset();
            path.moveTo(leftX, midY);
            // The blue inner arc starts at 135° (lower left) and sweeps 135° to 270° (top), then
            // runs along 4/64 of the height to the right edge, point-symmetric to the orange one.
            path.addArc(new RectF(leftX-radius, midY-radius, leftX+radius, midY+radius), 135f, 135f);
            path.lineTo(36f*gridW, 4f*gridH);
            path.lineTo(w, 4f*gridH);
            bottomLV.addPath(path, R.color.blue);

            //draw the outer arcs
            radius*=2;
            // The outer arcs start at the same angles but sweep 125°. Orange ends at 260°, just
            // left of the top, and leads to the upper-left edge; blue ends at 80°, just right of
            // the bottom, and leads to the lower-right edge.
            path.reset();
            path.moveTo(leftX, midY);
            path.addArc(new RectF(leftX-radius, midY-radius, leftX+radius, midY+radius), 135f, 125f);
            path.lineTo(28f*gridW, 4f*gridH);
            path.lineTo(0, 4f*gridH);
            bottomLV.addPath(path, R.color.orange);

            path.reset();
            path.moveTo(leftX, midY);
            path.addArc(new RectF(leftX-radius, midY-radius, leftX+radius, midY+radius), -45, 125f);
            path.lineTo(36f*gridW, 60f*gridH);
            path.lineTo(w, 60f*gridH);
            bottomLV.addPath(path, R.color.blue);

            //make sure the sound and exit images are not visible and unclickable
            sound.setVisibility(View.INVISIBLE);
            sound.setClickable(false);
            exit.setVisibility(View.INVISIBLE);
            exit.setClickable(false);

            //create the first textview instruction
            insTV = new TextView(this);
            // insTV is the top speech bubble: first the welcome text, later the answering, beeping
            // and final messages, each with its own size and padding.
            insTV.setText(getString(R.string.welcome));
            insTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,40f*sizeFactor);
            insTV.setTextColor(ContextCompat.getColor(this, R.color.black));
            insTV.setGravity(Gravity.CENTER_HORIZONTAL);
            insTV.setPadding(0, (int) (30f*density*sizeFactor), 0, 0);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
            insTV.setTypeface(font);
            insTV.setBackgroundResource(R.drawable.speechbubble3);
            insTV.setVisibility(View.INVISIBLE);
            // The bubble is 350 by 125 dp scaled by sizeFactor and pinned top-centre. On a phone
            // at density 2 that is 700 by 250 px.
            ConstraintLayout.LayoutParams layoutParams
                    = new ConstraintLayout.LayoutParams((int) (350f*density*sizeFactor), (int) (125f*density*sizeFactor));
            layoutParams.rightToRight = layout.getId();
            layoutParams.leftToLeft = layout.getId();
            layoutParams.topToTop = layout.getId();
            insTV.setLayoutParams(layoutParams);
            layout.addView(insTV);

            //create the leftTV
            int lrbMargin = (int) (17f*density);
            // lrbMargin is the bottom padding that lifts the text inside the speech-bubble
            // backgrounds; stdMargin is the gap between a bubble and the screen edge.
            int stdMargin = (int) (10f*density);
            leftTV = new TextView(this);
            leftTV.setText(getString(R.string.multiplytwonumbers));
            leftTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,15f*sizeFactor);
            leftTV.setTextColor(ContextCompat.getColor(this, R.color.black));
            leftTV.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            leftTV.setPadding(0, 0, 0, lrbMargin);
            leftTV.setTypeface(font);
            leftTV.setBackgroundResource(R.drawable.speechbubble_medium_pointing_black);
            // leftTV takes 150 by 113 dp at the lower-left corner, and rightTV mirrors it at the
            // lower-right. Stages 1 to 7 write their instructions across the two bubbles.
            layoutParams
                    = new ConstraintLayout.LayoutParams((int) (150f*density*sizeFactor), (int) (113f*density*sizeFactor));
            layoutParams.leftToLeft = layout.getId();
            layoutParams.bottomToBottom = layout.getId();
            layoutParams.leftMargin = stdMargin;
            layoutParams.bottomMargin = stdMargin;
            leftTV.setLayoutParams(layoutParams);
            leftTV.setVisibility(View.INVISIBLE);
            layout.addView(leftTV);

            //create the rightTV
            rightTV = new TextView(this);
            rightTV.setText(getString(R.string.for12));
            rightTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f*sizeFactor);
            rightTV.setTextColor(ContextCompat.getColor(this, R.color.black));
            rightTV.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            rightTV.setPadding(0, 0, 0, lrbMargin);
            rightTV.setTypeface(font);
            rightTV.setBackgroundResource(R.drawable.speechbubble_medium_pointing_black);
            layoutParams
                    = new ConstraintLayout.LayoutParams((int) (150f*density*sizeFactor), (int) (113f*density*sizeFactor));
            layoutParams.rightToRight = layout.getId();
            layoutParams.bottomToBottom = layout.getId();
            layoutParams.rightMargin = stdMargin;
            layoutParams.bottomMargin = stdMargin;
            rightTV.setLayoutParams(layoutParams);
            rightTV.setVisibility(View.INVISIBLE);
            layout.addView(rightTV);

            //create the bottomTV
            bottomTV = new TextView(this);
            bottomTV.setText(getString(R.string.multiplytwonumbers));
            bottomTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f*sizeFactor);
            bottomTV.setTextColor(ContextCompat.getColor(this, R.color.black));
            bottomTV.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            bottomTV.setPadding(0, 0, 0, lrbMargin);
            bottomTV.setTypeface(font);
            bottomTV.setBackgroundResource(R.drawable.speechbubble_long_black);
            // bottomTV is 350 by 70 dp, centred at the bottom 10 dp above the edge, and stays
            // invisible until a retry message needs it.
            layoutParams
                    = new ConstraintLayout.LayoutParams((int) (350f*density*sizeFactor), (int) (70f*density*sizeFactor));
            layoutParams.leftToLeft = layout.getId();
            layoutParams.rightToRight = layout.getId();
            layoutParams.bottomToBottom = layout.getId();
            layoutParams.bottomMargin = (int)(10f*density);
            bottomTV.setLayoutParams(layoutParams);
            bottomTV.setVisibility(View.INVISIBLE);
            layout.addView(bottomTV);

            //create the blackout view to fade the screen to black at the end of the tutorial
            blackout = new View(this);
            // blackout fills the whole layout through MATCH_PARENT and all four edge constraints.
            blackout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            blackout.setVisibility(View.INVISIBLE);
            layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT);
            layoutParams.leftToLeft = layout.getId();
            layoutParams.rightToRight = layout.getId();
            layoutParams.topToTop = layout.getId();
            layoutParams.bottomToBottom = layout.getId();
            blackout.setLayoutParams(layoutParams);
            layout.addView(blackout);

            //create & start animations for the transition between instruction screens
            insTV.setVisibility(View.VISIBLE);
            insTV.setAlpha(0);
            // Timeline after the 1 s scale-in: fadein waits 1 s and fades in over 0.5 s; fadeout
            // then waits 1.5 s and fades out over 0.5 s. Stage 1 therefore opens about 4.5 s after
            // the scale-in began.
            final ObjectAnimator fadein = ObjectAnimator.ofFloat(insTV, "Alpha", 0f, 1f);
            fadein.setDuration(500);
            fadein.setStartDelay(1000);
            final ObjectAnimator fadeout = ObjectAnimator.ofFloat(insTV, "Alpha", 1f, 0f);
            fadeout.setDuration(500);
            fadeout.setStartDelay(1500);
            // The fades are chained through end listeners: the end of fadein starts fadeout, and
            // the end of fadeout opens stage 1.
            fadein.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    fadeout.start();
                }
            });
            fadeout.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    insTV.setVisibility(View.INVISIBLE);
                    leftTV.setVisibility(View.VISIBLE);
                    rightTV.setVisibility(View.VISIBLE);
                    // type is set to 1 before multiplyInstructions lays out the options, so that
                    // taps on them reach the stage-1 branch of selectAnswers.
                    type = 1;
                    multiplyInstructions();
                }
            });

            //make the cog, countdownTV, beepbutton and beepbuttonbackground visible
            cog.setVisibility(View.VISIBLE);
            countdownTV.setVisibility(View.VISIBLE);
            beepbutton.setVisibility(View.VISIBLE);
            beepbuttonbackground.setVisibility(View.VISIBLE);

            //create & run the valueanimator for the scale
            ValueAnimator va = ValueAnimator.ofFloat(0,1f);
            // One 0-to-1 value drives the scale of the cog, the beep button, its background and
            // the countdown text, and is passed to bottomLV.drawPathsSim, so all of them grow
            // together over 1 s.
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float value;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    value = (float) animation.getAnimatedValue();
                    cog.setScaleX(value);
                    cog.setScaleY(value);
                    beepbutton.setScaleX(value);
                    beepbutton.setScaleY(value);
                    beepbuttonbackground.setScaleX(value);
                    beepbuttonbackground.setScaleY(value);
                    countdownTV.setScaleX(value);
                    countdownTV.setScaleY(value);
                    bottomLV.drawPathsSim(value);
                }
            });
            // The welcome fade-in starts only after the scale-in finishes.
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    fadein.start();
                }
            });
            va.setDuration(1000);
            va.start();

            //put startUp to false so this only happens once.
            startUp = false;
        } else {
            //hide the UI if the window is refocusing for a different reason
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onPause() {
        log("onPause");
        super.onPause();
        // cancel must be set before the rotation is ended. end() runs the rotation's end listeners
        // at once, and the spin-in they start checks cancel before continuing.
        cancel = true;
        // After a successful beep, quickFire has already ended the rotation, so it is not ended
        // again here.
        if (!beeped){
            rotate.end();
        }
    }

    /**
     * Also runs on first launch, when cancel is still false and only the animator scale check
     * applies.
     */
    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();

        //if the user has gone away from the app before finishing, return to the main screen
        if (cancel) {
            // A tutorial that was paused does not continue. The activity opens MainActivity with
            // RTNHOME set to true, without a transition, and finishes.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.RTNHOME, true);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

        //if the animator duration scale has been changed, notify the user
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1)
                != 1f){
            // Every stage is timed by animators, including the 10-second answer window, so any
            // duration scale other than 1 changes the tutorial's timing. The blocking dialog stays
            // up until a later resume reads the scale as 1; a missing setting counts as 1.
            alertDialog.show();
        } else {
            if (alertDialog.isShowing()){
                alertDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");
        //If back is pressed, return to the test menu
        cancel = true;
        Intent intent = new Intent(this, TestMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Every trace is written at warning level under TAG.
     */
    private void log(String message) {
        Log.w(TAG, message);
    }

    /**
     * Opens stage 1, a multiply pair for 12: options 1 and 5, showing 3 and 4, are correct. On the
     * first call the options are moved to the cog centre and shown; then a 500 ms animator spins
     * them out while the question and the answer fade in.
     */
    @SuppressLint("SetTextI18n")
    private void multiplyInstructions() {
        log("multiplyInstructions");
        //set values for the MC question
        numAnswers = 2;
        // The answer text uses the large answer size; the reflection stages later switch to the
        // small one.
        question.setImageResource(R.drawable.question_multiply);
        answerTV.setText("12");
        answerTV.setTextColor(ContextCompat.getColor(this, R.color.black));
        answerTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ansbig));
        optTV.get(0).setText("1");
        optTV.get(1).setText("3");
        corOpt1 = optTV.get(1);
        optTV.get(2).setText("5");
        optTV.get(3).setText("9");
        optTV.get(4).setText("7");
        optTV.get(5).setText("4");
        corOpt2 = optTV.get(5);
        optTV.get(6).setText("6");

        // cX and cY put an option's centre on the cog's centre. With the cog at x = 100, a cog
        // width of 200 and optTVw = 60, cX = 100 - 30 + 100 = 170.
        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;
        // Only the first showing needs this: the options are placed at the centre and made
        // visible, and the question and the answer are shown.
        if (optTV.get(0).getVisibility() == View.INVISIBLE) {
            for (int i = 0; i < 7; i++) {
                optTV.get(i).setX(cX);
                optTV.get(i).setY(cY);
                optTV.get(i).setVisibility(View.VISIBLE);
            }
            question.setVisibility(View.VISIBLE);
            answerTV.setVisibility(View.VISIBLE);
        }

        ValueAnimator va = ValueAnimator.ofFloat(0,1f);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    // Option i settles at angle i·2π/7 clockwise from straight up (x uses sin, y
                    // subtracts cos, and screen y grows downward), at distance orbitRadius·value,
                    // while the added value·2π makes it sweep one full turn on the way out. With
                    // orbitRadius 400 at value 1, option 0 sits 400 px above the centre and option
                    // 1 at about (+313, -249). Math.round snaps each position to whole pixels.
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
            }
        });
        va.setDuration(500);
        va.start();

        // A view animation turning the cog once about its own centre over 500 ms. It is separate
        // from the rotation property that rotate and the ObjectAnimators of the other stages
        // change.
        RotateAnimation ra = new RotateAnimation(
                0,
                360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(500);
        cog.setAnimation(ra);
    }

    /**
     * Moves from stage 1 to stage 2, an add pair for 15: options 2 and 4, showing 10 and 5, are
     * correct. The options are pulled in while the texts fade out, the content is swapped at the
     * centre, and then everything spins and fades back out.
     */
    @SuppressLint("SetTextI18n")
    private void addInstructions() {
        log("addInstructions");
        // The centre is recomputed from the cog's current position, with the same formula as in
        // stage 1.
        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        // The inward move is the outward formula with distance orbitRadius·(1 - value), so at
        // value 1 all seven options overlap at (cX, cY). The same 0-to-1 value lowers the alpha of
        // the question, the answer and both side bubbles to 0.
        ValueAnimator expandOptions = ValueAnimator.ofFloat(0,1f);
        expandOptions.setDuration(500);
        expandOptions.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
            }
        });

        ValueAnimator spinOut = ValueAnimator.ofFloat(0,1f);
        spinOut.setDuration(500);
        spinOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
                leftTV.setAlpha(value);
                rightTV.setAlpha(value);
            }
        });

        // The content changes only when the inward move ends, while every option sits at the
        // centre and the texts are at alpha 0.
        expandOptions.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leftTV.setText(getString(R.string.addtwonumbers));
                rightTV.setText(getString(R.string.for15));
                question.setImageResource(R.drawable.question_add);
                answerTV.setText("15");
                // vals[i] is the text of option i; indexOf gives each view's position in optTV.
                String[] vals = {"6", "2", "10", "1", "5", "7", "4"};
                for (TextView textView : optTV) {
                    // Each option gets a plain black ring and becomes clickable again, which ends
                    // the lock set when the previous pair was graded.
                    textView.setBackgroundResource(R.drawable.ring_black_thicker_bitmap);
                    textView.setClickable(true);
                    textView.setText(vals[optTV.indexOf(textView)]);
                }
                // These two options carry 10 and 5, which add up to the answer 15.
                corOpt1 = optTV.get(2);
                corOpt2 = optTV.get(4);
                spinOut.start();

                ObjectAnimator backToZero = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
                backToZero.setDuration(500);
                backToZero.start();
            }
        });

        expandOptions.start();

        // rot turns the cog once during the inward move, and backToZero turns it once more during
        // the outward move. Each change of question therefore shows two 500 ms turns ending at
        // 360°, which looks the same as 0°.
        ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);
        rot.start();
    }

    /**
     * Moves from stage 2 to stage 3, matching colours. The answer shows circle_blue, and options 0
     * and 5 are correct. Each option's background becomes a two-layer drawable with the ring at
     * index 0 and the shape drawable at index 1. selectAnswers and the round-grading listeners
     * read the layers by those indexes.
     */
    private void colorInstructions() {
        log("colorInstructions");
        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        ValueAnimator expandOptions = ValueAnimator.ofFloat(0,1f);
        expandOptions.setDuration(500);
        expandOptions.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
            }
        });

        ValueAnimator spinOut = ValueAnimator.ofFloat(0,1f);
        spinOut.setDuration(500);
        spinOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
                leftTV.setAlpha(value);
                rightTV.setAlpha(value);
            }
        });

        expandOptions.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leftTV.setText(getString(R.string.matchtwocolours));
                rightTV.setText(getString(R.string.with));
                question.setImageResource(R.drawable.question_colours3);
                Drawable d = ContextCompat.getDrawable(TutorialActivity.this, R.drawable.circle_blue);
                answerTV.setBackground(d);
                answerTV.setText("");
                // This array must stay equal to the type-3 array in selectAnswers, which rebuilds
                // the options from it after a wrong pair.
                int[] vals = {R.drawable.sq_blue,R.drawable.rtri_green,R.drawable.circle_orange,
                        R.drawable.circle_purple,R.drawable.eqtri_green,
                        R.drawable.trape_blue, R.drawable.para_red,};
                for (TextView textView : optTV) {
                    Drawable ring = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_black_thicker_bitmap);
                    Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,vals[optTV.indexOf(textView)]);
                    Drawable[] layers = new Drawable[]{ring,dr};
                    LayerDrawable ld = new LayerDrawable(layers);
                    textView.setBackground(ld);
                    textView.setClickable(true);
                    textView.setText("");
                }
                // Options 0 and 5 hold sq_blue and trape_blue.
                corOpt1 = optTV.get(0);
                corOpt2 = optTV.get(5);
                spinOut.start();

                ObjectAnimator backToZero = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
                backToZero.setDuration(500);
                backToZero.start();
            }
        });

        expandOptions.start();

        ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);
        rot.start();
    }

    /**
     * Moves from stage 3 to stage 4, matching shapes. The answer shows sq_green, and options 0 and
     * 1 are correct. The layers are built in the same ring-then-shape order as in stage 3.
     */
    private void shapeInstructions() {
        log("shapeInstructions");
        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        ValueAnimator expandOptions = ValueAnimator.ofFloat(0,1f);
        expandOptions.setDuration(500);
        expandOptions.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
            }
        });

        ValueAnimator spinOut = ValueAnimator.ofFloat(0,1f);
        spinOut.setDuration(500);
        spinOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
                leftTV.setAlpha(value);
                rightTV.setAlpha(value);
            }
        });

        expandOptions.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leftTV.setText(getString(R.string.matchtwoshapes));
                rightTV.setText(getString(R.string.shapewith));
                question.setImageResource(R.drawable.question_shapes2);
                Drawable d = ContextCompat.getDrawable(TutorialActivity.this, R.drawable.sq_green);
                answerTV.setBackground(d);
                answerTV.setText("");
                // This array must stay equal to the type-4 array in selectAnswers, for the same
                // rebuild after a wrong pair.
                int[] vals = {R.drawable.sq_purple,R.drawable.sq_blue,R.drawable.rtri_green,
                        R.drawable.trape_red,R.drawable.circle_purple,
                        R.drawable.para_blue, R.drawable.eqtri_green,};
                for (TextView textView : optTV) {
                    Drawable ring = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_black_thicker_bitmap);
                    Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,vals[optTV.indexOf(textView)]);
                    Drawable[] layers = new Drawable[]{ring,dr};
                    LayerDrawable ld = new LayerDrawable(layers);
                    textView.setBackground(ld);
                    textView.setClickable(true);
                    textView.setText("");
                }
                // Options 0 and 1 hold sq_purple and sq_blue.
                corOpt1 = optTV.get(0);
                corOpt2 = optTV.get(1);
                spinOut.start();

                ObjectAnimator backToZero = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
                backToZero.setDuration(500);
                backToZero.start();
            }
        });

        expandOptions.start();

        ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);
        rot.start();
    }

    /**
     * Moves from stage 4 to stage 5, a single pick. The answer "cat" sits on the reflect_left
     * background, and option 5 is the only option showing "cat" mirrored left to right. numAnswers
     * drops to 1 for this stage.
     */
    private void reflectSidewaysInstructions() {
        log("reflectSidewaysInstructions");
        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        ValueAnimator expandOptions = ValueAnimator.ofFloat(0,1f);
        expandOptions.setDuration(500);
        expandOptions.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
            }
        });

        ValueAnimator spinOut = ValueAnimator.ofFloat(0,1f);
        spinOut.setDuration(500);
        spinOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
                leftTV.setAlpha(value);
                rightTV.setAlpha(value);
            }
        });

        expandOptions.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leftTV.setText(getString(R.string.findreflect));
                rightTV.setText(getString(R.string.catsideways));
                question.setImageResource(R.drawable.question_reflect);
                // Removes any compound drawables from the answer view before the reflection
                // background is set.
                answerTV.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                answerTV.setBackgroundResource(R.drawable.reflect_left);
                // The smaller answer text size set here is kept by stage 6, which does not set it
                // again.
                answerTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.anssmall));
                // vals[0] doubles as the answer text.
                String[] vals = {"cat","eat","cet","caf","tac","cat","cat"};
                answerTV.setText(vals[0]);
                for (TextView textView : optTV) {
                    textView.setBackgroundResource(R.drawable.ring_black_thicker_bitmap);
                    // scaleX -1 mirrors each option left to right. Option 0 is then set back to
                    // normal, and option 6 is flipped top to bottom instead, so of the three "cat"
                    // options only option 5 is mirrored sideways.
                    textView.setScaleX(-1);
                    textView.setClickable(true);
                    textView.setText(vals[optTV.indexOf(textView)]);
                }
                optTV.get(0).setScaleX(1);
                optTV.get(6).setScaleX(1);
                optTV.get(6).setScaleY(-1);
                // corOpt2 is null because one tap decides this stage.
                corOpt1 = optTV.get(5);
                corOpt2 = null;
                spinOut.start();

                ObjectAnimator backToZero = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
                backToZero.setDuration(500);
                backToZero.start();

                numAnswers = 1;
            }
        });

        expandOptions.start();

        ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);
        rot.start();
    }

    /**
     * Moves from stage 5 to stage 6, a single pick on the same words. The answer sits on the
     * reflect_down background, and option 0, "cat" flipped top to bottom, is correct.
     */
    private void reflectDownwardsInstructions() {
        log("reflectDownwardsInstructions");
        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        ValueAnimator expandOptions = ValueAnimator.ofFloat(0,1f);
        expandOptions.setDuration(500);
        expandOptions.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
            }
        });

        ValueAnimator spinOut = ValueAnimator.ofFloat(0,1f);
        spinOut.setDuration(500);
        spinOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
                leftTV.setAlpha(value);
                rightTV.setAlpha(value);
            }
        });

        expandOptions.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leftTV.setText(getString(R.string.findreflect));
                rightTV.setText(getString(R.string.catdownwards));
                question.setImageResource(R.drawable.question_reflect);
                answerTV.setCompoundDrawables(null,null,null,null);
                answerTV.setBackgroundResource(R.drawable.reflect_down);
                // The same words as stage 5. Only their flips differ, set by the scales below.
                String[] vals = {"cat","eat","cet","caf","tac","cat","cat"};
                answerTV.setText(vals[0]);
                for (TextView textView : optTV) {
                    textView.setBackgroundResource(R.drawable.ring_black_thicker_bitmap);
                    // Only scaleY is set here, so each option keeps the scaleX that stage 5 left.
                    // Options 1 to 4 end up flipped both ways and option 0 only vertically; after
                    // the next lines, option 6 is upright and option 5 is mirrored only sideways.
                    textView.setScaleY(-1);
                    textView.setClickable(true);
                    textView.setText(vals[optTV.indexOf(textView)]);
                }
                optTV.get(6).setScaleY(1);
                optTV.get(5).setScaleY(1);
                optTV.get(5).setScaleX(-1);
                // Option 0 had scaleX 1 from stage 5 and now has scaleY -1, which makes it the
                // only vertical flip of "cat".
                corOpt1 = optTV.get(0);
                corOpt2 = null;
                spinOut.start();

                ObjectAnimator backToZero = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
                backToZero.setDuration(500);
                backToZero.start();

                numAnswers = 1;
            }
        });

        expandOptions.start();

        ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);
        rot.start();
    }

    /**
     * Moves from stage 6 to stage 7, hitting numbered targets in order from 0 to 6. The
     * question_target drawable is layered onto the option showing 0, which becomes the first
     * corOpt1.
     */
    private void targetInstructions() {
        log("targetInstructions");
        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        ValueAnimator expandOptions = ValueAnimator.ofFloat(0,1f);
        expandOptions.setDuration(500);
        expandOptions.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
            }
        });

        ValueAnimator spinOut = ValueAnimator.ofFloat(0,1f);
        spinOut.setDuration(500);
        spinOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
                leftTV.setAlpha(value);
                rightTV.setAlpha(value);
            }
        });

        expandOptions.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leftTV.setText(getString(R.string.hit));
                rightTV.setText(getString(R.string.asfast));
                question.setImageResource(R.drawable.question_target);
                Drawable d = ContextCompat.getDrawable(TutorialActivity.this, R.drawable.question_target);
                answerTV.setCompoundDrawables(null, null, null, null);
                answerTV.setBackground(d);
                answerTV.setText("");
                // The numbers 0 to 6 are scattered over the orbit; 0 sits at index 2.
                String[] vals = {"5", "2", "0", "1", "4", "6", "3"};
                for (TextView textView : optTV) {
                    textView.setBackgroundResource(R.drawable.ring_black_thicker_bitmap);
                    // Both scales go back to 1, ending the flips of stages 5 and 6.
                    textView.setScaleX(1);
                    textView.setScaleY(1);
                    textView.setClickable(true);
                    textView.setText(vals[optTV.indexOf(textView)]);
                    // Text colour R.color.tpwhite; beeping sets it back to black.
                    textView.setTextColor(ContextCompat.getColor(TutorialActivity.this, R.color.tpwhite));
                }
                // The target icon is layered over the ring, ring first, which is the order the
                // stage-7 branch of selectAnswers rebuilds.
                Drawable ring = ContextCompat.getDrawable(TutorialActivity.this, R.drawable.ring_black_thicker_bitmap);
                Drawable dr = ContextCompat.getDrawable(TutorialActivity.this, R.drawable.question_target);
                LayerDrawable ld = new LayerDrawable(new Drawable[]{ring, dr});
                optTV.get(2).setBackground(ld);
                corOpt1 = optTV.get(2);
                corOpt2 = null;
                spinOut.start();

                ObjectAnimator backToZero = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
                backToZero.setDuration(500);
                backToZero.start();
            }
        });

        expandOptions.start();

        ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);
        rot.start();
    }

    /**
     * Moves from stage 7 to the rest step. The options are pulled in and, unlike the other stages,
     * stay at the centre; hide fades the rest content back in, and 2 s later the answering
     * instructions start unless cancel was set.
     */
    private void restInstructions() {
        log("restInstructions");
        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        ValueAnimator expandOptions = ValueAnimator.ofFloat(0,1f);
        expandOptions.setDuration(500);
        expandOptions.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
            }
        });

        // hide raises the alphas of the question, the answer and both side bubbles from 0 to 1
        // with the rest content; no option moves.
        ValueAnimator hide = ValueAnimator.ofFloat(0,1f);
        hide.setDuration(500);
        hide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                question.setAlpha(value);
                answerTV.setAlpha(value);
                leftTV.setAlpha(value);
                rightTV.setAlpha(value);
            }
        });

        // The content swap and hide wait for the inward move to finish.
        expandOptions.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leftTV.setText(getString(R.string.takeabreak));
                rightTV.setText(getString(R.string.freeround));
                question.setImageResource(R.drawable.question_rest);
                Drawable d = ContextCompat.getDrawable(TutorialActivity.this, R.drawable.question_rest);
                answerTV.setBackground(d);
                answerTV.setText("");
                hide.start();
            }
        });

        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // new Handler() binds to the looper of the calling thread, here the UI thread, so
                // the runnable runs on it after 2 s. If cancel was set in the meantime, the
                // tutorial stops at this point.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancel) answeringInstructions();
                    }
                }, 2000L); // delay 2s then run my next method
            }
        });

        expandOptions.start();

        ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);
        rot.start();
    }

    /**
     * Shows the answering instructions in insTV between a 500 ms cross-fade and a 500 ms fade-out,
     * holds them for 3 s, and then starts the graded answering round. A set cancel skips the
     * fade-out, which halts the tutorial here.
     */
    private void answeringInstructions() {
        log("answeringInstructions");
        // Smaller text and padding than the welcome message, both scaled by sizeFactor.
        insTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,15f*sizeFactor);
        insTV.setPadding(0, (int) (25f*density*sizeFactor), 0, 0);
        insTV.setText(getString(R.string.answering));
        // insTV was left at alpha 0 by the welcome fade-out, so making it visible shows nothing
        // until shrink raises its alpha.
        insTV.setVisibility(View.VISIBLE);

        // The end of fadeout starts the answering round.
        final ObjectAnimator fadeout = ObjectAnimator.ofFloat(insTV, "Alpha", 1f, 0f);
        fadeout.setDuration(500);
        fadeout.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                answering();
            }
        });

        //create & run the valueanimator for the fade
        ValueAnimator shrink = ValueAnimator.ofFloat(0,1f);
        // shrink lowers the question, the answer and both side bubbles to alpha 0 while raising
        // insTV to 1, all on one value.
        shrink.setDuration(500);
        shrink.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
                insTV.setAlpha(value);
            }
        });

        shrink.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancel) fadeout.start();
                    }
                }, 3000L); // delay 3s then run my next method
            }
        });

        shrink.start();
    }

    /**
     * Stage 8's graded round. The options spin out with the cog, and then rotate gives 10 s to
     * pick a pair; selectAnswers only records isAnsweringRight meanwhile. When rotate ends, the
     * result shows in green or red and the options spin in. The end of the spin-in either opens
     * the beeping instructions or starts another 10-second try with the unluckyAnswering message.
     */
    private void answering() {
        log("answering");

        // The colour question image is reused, with rtri_red as the answer.
        question.setImageResource(R.drawable.question_colours3);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.rtri_red);
        answerTV.setBackground(d);
        answerTV.setText("");
        // The options for this round. The same array rebuilds the backgrounds when each graded try
        // spins in.
        final int[] vals = {R.drawable.para_blue,R.drawable.eqtri_green,R.drawable.circle_orange,
                R.drawable.sq_red, R.drawable.rtri_black,
                R.drawable.star_red,R.drawable.trape_purple};
        // The countdown text stays unclickable in this round; beeping makes it clickable.
        countdownTV.setClickable(false);
        // Options 3 and 5, which hold sq_red and star_red, are the right pair.
        corOpt1 = optTV.get(3);
        corOpt2 = optTV.get(5);
        numSelected = 0;
        for (TextView textView : optTV) {
            Drawable ring = ContextCompat.getDrawable(this,R.drawable.ring_black_thicker_bitmap);
            Drawable dr = ContextCompat.getDrawable(this,vals[optTV.indexOf(textView)]);
            Drawable[] layers = new Drawable[]{ring,dr};
            LayerDrawable ld = new LayerDrawable(layers);
            textView.setBackground(ld);
            textView.setClickable(true);
            textView.setText("");
        }
        // The limit goes back to two picks, after stages 5 and 6 set it to 1.
        numAnswers = 2;

        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        // One rot animator is reused for every turn in this round; each start() runs it again from
        // 0° to 360°.
        final ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);

        // spinOut is declared before spinIn because the end listener of spinIn starts it for a
        // retry.
        final ValueAnimator spinOut = ValueAnimator.ofFloat(0,1f);
        final ValueAnimator spinIn = ValueAnimator.ofFloat(0,1f);
        spinIn.setDuration(500);
        // The spin-in carries no alpha change, so the question and the answer stay visible while
        // the graded options come in.
        spinIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
            }
        });
        // Rebuilding the backgrounds clears the green or red rings of the graded try before the
        // next step.
        spinIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                for (TextView textView : optTV) {
                    Drawable ring = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_black_thicker_bitmap);
                    Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,vals[optTV.indexOf(textView)]);
                    Drawable[] layers = new Drawable[]{ring,dr};
                    LayerDrawable ld = new LayerDrawable(layers);
                    textView.setBackground(ld);
                    textView.setClickable(true);
                    textView.setText("");
                }
                richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));

                // A set cancel stops both branches, so a tutorial that was left goes no further.
                if (isAnsweringRight && !cancel) {
                    // Hides a retry message that an earlier failed try may have shown.
                    bottomTV.setVisibility(View.INVISIBLE);
                    beepingInstructions();
                } else if (!cancel) {
                    // Retry: spinOut and rot run again, and the end of spinOut restarts the
                    // 10-second rotation.
                    spinOut.start();
                    rot.start();
                    bottomTV.setVisibility(View.VISIBLE);
                    bottomTV.setText(getString(R.string.unluckyAnswering));
                }
            }
        });
        // This listener stays on the shared rotate animator until beeping removes every listener.
        // Each end of the rotation, whether after 10 s or forced by onPause, grades the pair held
        // at that moment and then starts rot and the spin-in.
        rotate.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With the right pair, only the two correct options get green rings, with their
                // icon kept from layer 1, and every option is locked.
                if (isAnsweringRight) {
                    Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_green_thicker_bitmap);
                    // The cast needs the ring-and-icon layering that this round sets up; layer 1
                    // holds the icon.
                    LayerDrawable ld1 = (LayerDrawable) corOpt1.getBackground();
                    Drawable icon1 = ld1.getDrawable(1);
                    LayerDrawable ld2 = (LayerDrawable) corOpt2.getBackground();
                    Drawable icon2 = ld2.getDrawable(1);
                    corOpt1.setBackground(new LayerDrawable(new Drawable[]{dr, icon1}));
                    corOpt2.setBackground(new LayerDrawable(new Drawable[]{dr, icon2}));
                    richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.green));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                    }
                    MusicPlayer.getInstance().playCorrectBeep();
                } else {
                    // With any other pick, including no pick, every option gets a red ring around
                    // its own icon, not only the picked ones.
                    Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_red_thicker_bitmap);
                    richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.red));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                        LayerDrawable ld = (LayerDrawable) textView.getBackground();
                        Drawable icon = ld.getDrawable(1);
                        textView.setBackground(new LayerDrawable(new Drawable[]{dr, icon}));
                    }
                    MusicPlayer.getInstance().playWrongBeep();
                }
                // rot and spinIn run together for 500 ms.
                rot.start();
                spinIn.start();
            }
        });

        // spinOut also fades the question and the answer back to full alpha.
        spinOut.setDuration(500);
        spinOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
            }
        });
        spinOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // numSelected is reset before the rotation starts, so each 10-second try starts
                // with no picks counted.
                numSelected = 0;
                // Starting rotate opens the 10-second window; after a cancel it is not started.
                if (!cancel) rotate.start();
            }
        });

        // The AnimatorSet plays spinOut and rot together, and its 500 ms duration applies to both.
        AnimatorSet as = new AnimatorSet();
        as.setDuration(500);
        as.play(spinOut).with(rot);
        as.start();
    }

    /**
     * Moves from the answering round to the beeping round with the same sequence as
     * answeringInstructions: a 500 ms cross-fade to the beeping text, a 3 s hold, then a 500 ms
     * fade-out that starts beeping(). The text size and padding set for the answering message are
     * kept.
     */
    private void beepingInstructions() {
        log("beepingInstructions");

        // Only the text changes, because answeringInstructions already set the size and padding.
        insTV.setText(getString(R.string.beeping));
        insTV.setVisibility(View.VISIBLE);

        // The end of fadeout starts the beeping round.
        final ObjectAnimator fadeout = ObjectAnimator.ofFloat(insTV, "Alpha", 1f, 0f);
        fadeout.setDuration(500);
        fadeout.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                beeping();
            }
        });

        //create & run the valueanimator for the fade
        ValueAnimator shrink = ValueAnimator.ofFloat(0,1f);
        // shrink runs the same cross-fade as in answeringInstructions: the round's views fade out
        // while insTV fades in.
        shrink.setDuration(500);
        shrink.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                question.setAlpha(1-value);
                answerTV.setAlpha(1-value);
                leftTV.setAlpha(1-value);
                rightTV.setAlpha(1-value);
                insTV.setAlpha(value);
            }
        });

        // A set cancel skips the fade-out, so the tutorial halts before the beeping round.
        shrink.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancel) fadeout.start();
                    }
                }, 3000L); // delay 3s then run my next method
            }
        });

        shrink.start();
    }

    /**
     * Stage 9's round. type goes from 8 to 9, which is what the stage-9 branches of selectAnswers
     * and quickFire check. The options show an add question for 16; selectAnswers records
     * isBeepingRight, and the round ends when quickFire ends the rotation or when the 10 s run
     * out.
     */
    @SuppressLint("SetTextI18n")
    private void beeping() {
        log("beeping");

        // This is the only place where type reaches 9.
        type++;

        // Clickable from here on, for the beeping round.
        countdownTV.setClickable(true);

        // Removes the answering round's grading listener from the shared rotate animator before
        // this round adds its own; otherwise both would grade at the end of every rotation.
        rotate.removeAllListeners();

        question.setImageResource(R.drawable.question_add);
        // Clears the layered drawables of stage 8. This round uses plain ring backgrounds, which
        // is why its branch in selectAnswers compares whole backgrounds instead of layer 0.
        answerTV.setCompoundDrawables(null, null, null, null);
        answerTV.setBackground(null);
        answerTV.setText("16");
        String[] vals = {"8", "1", "11", "4", "7", "3", "9"};
        numSelected = 0;
        for (TextView textView : optTV) {
            textView.setBackground(ContextCompat.getDrawable(this,R.drawable.ring_black_thicker_bitmap));
            textView.setClickable(true);
            // Black text again, after the tpwhite of the target stage.
            textView.setTextColor(ContextCompat.getColor(this, R.color.black));
            textView.setText(vals[optTV.indexOf(textView)]);
        }
        // Options 4 and 6 hold 7 and 9, which add up to 16.
        corOpt1 = optTV.get(4);
        corOpt2 = optTV.get(6);
        // The limit is set back to two picks for this round.
        numAnswers = 2;

        final float cX = cog.getX() - ((float) optTVw / 2) + (float) cog.getWidth() / 2;
        final float cY = cog.getY() - ((float) optTVh / 2) + (float) cog.getHeight() / 2;

        final ObjectAnimator rot = ObjectAnimator.ofFloat(cog, "rotation", 0f, 360f);
        rot.setDuration(500);

        // As in answering, spinOut is declared first because the spin-in listener starts it for a
        // retry.
        final ValueAnimator spinOut = ValueAnimator.ofFloat(0,1f);
        final ValueAnimator spinIn = ValueAnimator.ofFloat(0,1f);
        spinIn.setDuration(500);
        spinIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*(1-value) * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*(1-value) * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
            }
        });
        // When the spin-in ends, every option gets a black ring and its number again and becomes
        // clickable; the fill returns to blue.
        spinIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                log("wrongListener");
                for (TextView textView : optTV) {
                    textView.setBackground(ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_black_thicker_bitmap));
                    textView.setClickable(true);
                    textView.setText(vals[optTV.indexOf(textView)]);
                }
                richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                // With beeped false the round repeats. A right pair that was never beeped shows
                // didntBeep, and anything else shows unluckyBeeping. After a correct beep neither
                // branch runs, and lastStep takes over; once left (cancel), neither runs either.
                if (!beeped && isBeepingRight && !cancel) {
                    log("A");
                    spinOut.start();
                    rot.start();
                    bottomTV.setVisibility(View.VISIBLE);
                    bottomTV.setText(getString(R.string.didntBeep));
                } else if (!beeped && !cancel) {
                    log("B");
                    spinOut.start();
                    rot.start();
                    bottomTV.setVisibility(View.VISIBLE);
                    bottomTV.setText(getString(R.string.unluckyBeeping));
                }
            }
        });
        // Grades the pair held when the rotation ends. A right pair that was never beeped still
        // turns green here and then gets the didntBeep retry from the spin-in. A wrong pair,
        // beeped or not, turns every option red and leads to the unluckyBeeping retry.
        rotate.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the two correct options change here, to plain green rings, since this round
                // has no icon layers.
                if (isBeepingRight) {
                    log("AnswerRight");
                    Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_green_thicker_bitmap);
                    corOpt1.setBackground(dr);
                    corOpt2.setBackground(dr);
                    richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.green));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                    }
                    MusicPlayer.getInstance().playCorrectBeep();
                } else {
                    // The red ring goes on all seven options, and all are locked until the spin-in
                    // ends.
                    log("AnswerWrong");
                    Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_red_thicker_bitmap);
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                        textView.setBackground(dr);
                    }
                    richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.red));
                    MusicPlayer.getInstance().playWrongBeep();
                }
                // As in answering, rot and the spin-in follow every graded end.
                rot.start();
                spinIn.start();
            }
        });

        spinOut.setDuration(500);
        spinOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                for (int i = 0; i < 7; i++) {
                    optTV.get(i).setX(Math.round(cX + (orbitRadius*value * Math.sin((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                    optTV.get(i).setY(Math.round(cY - (orbitRadius*value * Math.cos((i * 2 * Math.PI / 7) + (value * 2 * Math.PI)))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
            }
        });
        // When the spin-out ends, the picks are cleared and the next 10-second window starts.
        spinOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                log("spinningOut");
                numSelected = 0;
                // isBeepingRight is cleared before each new window, so a pair held over from an
                // earlier try is not counted until it is picked again.
                isBeepingRight = false;
                if (!cancel) rotate.start();
            }
        });

        // spinOut and rot are started directly here, with no AnimatorSet; each runs its own 500
        // ms.
        spinOut.start();
        rot.start();
    }

    /**
     * Ends the tutorial after a successful beep. The ready message fades in over 0.5 s and is held
     * for 1.5 s; then blackout goes from transparent to black over 1 s, and MainActivity opens
     * unless cancel was set in the meantime.
     */
    private void lastStep () {
        log("lastStep");
        // Hides a retry message left from an earlier try.
        bottomTV.setVisibility(View.INVISIBLE);

        // Padding and text size are set for the final message, between the welcome size and the
        // answering size.
        insTV.setPadding(0, (int) (22f*density*sizeFactor), 0, 0);
        insTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,25f*sizeFactor);
        insTV.setText(getString(R.string.youareready));
        insTV.setVisibility(View.VISIBLE);
        // fadetoblack is created before fadein because fadein's delayed runnable starts it.
        final ObjectAnimator fadetoblack = ObjectAnimator.ofFloat(blackout, "Alpha", 0f, 1f);
        fadetoblack.setDuration(1000);
        fadetoblack.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A pause during the fade sets cancel, and onResume then opens MainActivity
                // itself, so only one of the two paths starts it.
                if (cancel) return;
                Intent intent = new Intent(TutorialActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        final ObjectAnimator fadein = ObjectAnimator.ofFloat(insTV, "Alpha", 0f, 1f);
        fadein.setDuration(500);
        fadein.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // blackout becomes visible only now; the animator starts its alpha at 0.
                        blackout.setVisibility(View.VISIBLE);
                        fadetoblack.start();
                    }
                }, 1500L);
            }
        });

        fadein.start();
    }

    /**
     * Handles the beep. Nothing happens unless the rotation is running in stage 9, so taps during
     * the earlier stages, or between windows, are ignored.
     */
    public void quickFire(View view) {
        log("quickFire");
        if (rotate.isRunning()) {
            if (type == 9) {
                // beeped is set before rotate.end() because end() runs the grading listener at
                // once, and that listener starts the spin-in whose end reads beeped. lastStep
                // follows while the green result and the spin-in play.
                if (isBeepingRight) {
                    beeped = true;
                    rotate.end();
                    lastStep();
                } else {
                    rotate.end();
                }
            }
        }
    }

    /**
     * Handles a tap on an option by dispatching on type; the view is cast to TextView. Stages 1 to
     * 4 toggle picks and grade a pair as soon as two are held, 5 and 6 grade a single tap, 7
     * follows the numbered targets, and 8 and 9 only record whether the pair held is right. At
     * type 0 no case matches, so a tap only plays the sound.
     */
    public void selectAnswers(View view) {
        log("selectAnswers");
        // The metronome sound plays on every tap, including taps that change nothing.
        MusicPlayer.getInstance().playMetronomeOn();
        // ringb is the reference black ring: an option counts as unpicked when its background, or
        // its layer 0 in the layered stages, matches this drawable.
        Drawable ringb = ContextCompat.getDrawable(this, R.drawable.ring_black_thicker_bitmap);
        switch(type){
            case 1:
            case 2:
            // Stages 1 and 2 use plain ring backgrounds, so the whole background is compared.
            TextView mulSel = (TextView) view;
            Drawable drawable = mulSel.getBackground();
            if (ringb != null) {
                // Toggle rules: a black option is picked and turned blue only while fewer than
                // numAnswers are held. Any option that is not black is unpicked back to black and
                // its last entry leaves selections. A black option tapped at the limit changes
                // nothing.
                if (areDrawablesIdentical(drawable, ringb) && numSelected < numAnswers) {
                    mulSel.setBackground(ContextCompat.getDrawable(this,R.drawable.ring_blue_thicker_bitmap));
                    selections.add(mulSel);
                    numSelected++;
                } else if (!areDrawablesIdentical(drawable, ringb)) {
                    Drawable dr = ContextCompat.getDrawable(this,R.drawable.ring_black_thicker_bitmap);
                    mulSel.setBackground(dr);
                    selections.remove(selections.lastIndexOf(mulSel));
                    numSelected--;
                }
            }

            // The two latest picks are read only when at least two entries exist; otherwise both
            // stay null and the pair checks below cannot pass.
            TextView latest = null;
            TextView earlier = null;
            if (selections.size()>1) {
                latest = selections.get(selections.size() - 1);
                earlier = selections.get(selections.size() - 2);
            }

            // Order does not matter: in stage 1, picking 4 then 3, or 3 then 4, both match corOpt1
            // and corOpt2.
            if (numSelected == 2 && ((latest == corOpt1 && earlier == corOpt2) ||
                    (latest == corOpt2 && earlier == corOpt1))) {
                Drawable ring = ContextCompat.getDrawable(this,R.drawable.ring_green_thicker_bitmap);
                if (latest != null && earlier != null) {
                    latest.setBackground(ring);
                    earlier.setBackground(ring);
                }
                richPath.setFillColor(ContextCompat.getColor(this, R.color.green));
                for (TextView textView : optTV) {
                    textView.setClickable(false);
                }
                // The options stay locked until the next stage's content swap makes them clickable
                // again. The stage method runs before type is incremented, and its animations
                // start only after this runnable returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        numSelected = 0;
                        richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                        if (type == 1) {
                            addInstructions();
                        } else if (type == 2){
                            colorInstructions();
                        }
                        type++;
                    }
                }, 500L);
            } else if (numSelected == 2) {
                // A wrong pair shows red on the two picked options and locks every option for 500
                // ms.
                Drawable ring = ContextCompat.getDrawable(this,R.drawable.ring_red_thicker_bitmap);
                if (latest != null && earlier != null) {
                    latest.setBackground(ring);
                    earlier.setBackground(ring);
                }
                richPath.setFillColor(ContextCompat.getColor(this, R.color.red));
                for (TextView textView : optTV) {
                    textView.setClickable(false);
                }
                // After 500 ms every option goes back to a black ring and becomes clickable, and
                // the pick count restarts at 0.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_black_thicker_bitmap);
                        for (TextView textView : optTV) {
                            textView.setBackground(dr);
                            textView.setClickable(true);
                            numSelected = 0;
                        }
                        richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                    }
                }, 500L);
            }
                break;
            case 3:
            case 4:
                // Stages 3 and 4 use the same toggle and pair check as stages 1 and 2, but on
                // layer 0 of the LayerDrawable, and keep the layer-1 shape whenever the ring
                // colour changes.
                TextView shapeSel = (TextView) view;
                LayerDrawable ld = (LayerDrawable) shapeSel.getBackground();
                Drawable ringS = ld.getDrawable(0);
                Drawable iconS = ld.getDrawable(1);
                if (areDrawablesIdentical(ringS, ringb) && numSelected < numAnswers) {
                    Drawable ring = ContextCompat.getDrawable(this,R.drawable.ring_blue_thicker_bitmap);
                    shapeSel.setBackground(new LayerDrawable(new Drawable[]{ring, iconS}));
                    selections.add(shapeSel);
                    numSelected++;
                } else if (!areDrawablesIdentical(ringS,ringb)) {
                    Drawable ring = ContextCompat.getDrawable(this,R.drawable.ring_black_thicker_bitmap);
                    shapeSel.setBackground(new LayerDrawable(new Drawable[]{ring, iconS}));
                    selections.remove(selections.lastIndexOf(shapeSel));
                    numSelected--;
                }

                TextView thisSel = null;
                TextView lastSel = null;
                if (selections.size()>1) {
                    thisSel = selections.get(selections.size() - 1);
                    lastSel = selections.get(selections.size() - 2);
                }

                // The cast of the picks' backgrounds to LayerDrawable below relies on every option
                // in these stages carrying the two-layer background.
                if (numSelected == 2 && ((thisSel == corOpt1 && lastSel == corOpt2) ||
                        (thisSel == corOpt2 && lastSel == corOpt1))) {
                    Drawable ring = ContextCompat.getDrawable(this,R.drawable.ring_green_thicker_bitmap);
                    LayerDrawable ld2 = (LayerDrawable) thisSel.getBackground();
                    Drawable icon2 = ld2.getDrawable(1);
                    LayerDrawable ld3 = (LayerDrawable) lastSel.getBackground();
                    Drawable icon3 = ld3.getDrawable(1);
                    thisSel.setBackground(new LayerDrawable(new Drawable[]{ring, icon2}));
                    lastSel.setBackground(new LayerDrawable(new Drawable[]{ring, icon3}));
                    richPath.setFillColor(ContextCompat.getColor(this, R.color.green));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                    }
                    // After 500 ms, type 3 leads to the shape stage and type 4 to the sideways
                    // reflection stage.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            numSelected = 0;
                            richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                            if (type == 3) {
                                shapeInstructions();
                            } else {
                                reflectSidewaysInstructions();
                            }
                            type++;
                        }
                    }, 500L);
                } else if (numSelected == 2) {
                    Drawable ring = ContextCompat.getDrawable(this,R.drawable.ring_red_thicker_bitmap);
                    LayerDrawable ld2 = (LayerDrawable) thisSel.getBackground();
                    Drawable icon2 = ld2.getDrawable(1);
                    LayerDrawable ld3 = (LayerDrawable) lastSel.getBackground();
                    Drawable icon3 = ld3.getDrawable(1);
                    thisSel.setBackground(new LayerDrawable(new Drawable[]{ring, icon2}));
                    lastSel.setBackground(new LayerDrawable(new Drawable[]{ring, icon3}));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                    }
                    richPath.setFillColor(ContextCompat.getColor(this, R.color.red));
                    // After a wrong pair, once 500 ms have passed, the options are rebuilt with
                    // black rings and their shapes and made clickable again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // These arrays repeat the option shapes that colorInstructions and
                            // shapeInstructions set, and must match them so that the reset shows
                            // the same options.
                            int[] vals;
                            if (type == 3) {
                                vals = new int[]{R.drawable.sq_blue,R.drawable.rtri_green,
                                        R.drawable.circle_orange, R.drawable.circle_purple,
                                        R.drawable.eqtri_green,R.drawable.trape_blue,
                                        R.drawable.para_red};
                            } else {
                                vals = new int[]{R.drawable.sq_purple,R.drawable.sq_blue,R.drawable.rtri_green,
                                        R.drawable.trape_red,R.drawable.circle_purple,
                                        R.drawable.para_blue, R.drawable.eqtri_green,};
                            }
                            richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                            for (TextView textView : optTV) {
                                Drawable ring = ContextCompat.getDrawable(TutorialActivity.this,R.drawable.ring_black_thicker_bitmap);
                                Drawable dr = ContextCompat.getDrawable(TutorialActivity.this,vals[optTV.indexOf(textView)]);
                                Drawable[] layers = new Drawable[]{ring,dr};
                                LayerDrawable ld = new LayerDrawable(layers);
                                textView.setBackground(ld);
                                textView.setClickable(true);
                            }
                            numSelected = 0;
                        }
                    }, 500L);
                }
                break;
            case 5:
                // Stages 5 and 6 are decided by one tap: the correct option turns green and the
                // next stage follows after 500 ms; any other option turns red, and after 500 ms
                // all options get plain black rings again.
                TextView tp = (TextView) view;
                if (tp == corOpt1) {
                    tp.setBackground(ContextCompat.getDrawable(this,R.drawable.ring_green_thicker_bitmap));
                    richPath.setFillColor(ContextCompat.getColor(this, R.color.green));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            numSelected = 0;
                            richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                            reflectDownwardsInstructions();
                            type++;
                        }
                    }, 500L);
                } else {
                    tp.setBackground(ContextCompat.getDrawable(this,R.drawable.ring_red_thicker_bitmap));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                    }
                    richPath.setFillColor(ContextCompat.getColor(this, R.color.red));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                            for (TextView textView : optTV) {
                                textView.setBackgroundResource(R.drawable.ring_black_thicker_bitmap);
                                textView.setClickable(true);
                            }
                        }
                    }, 500L);
                }
                break;
            case 6:
                // Stage 6 follows the same rules as stage 5, setting the rings by resource id; a
                // correct tap leads to the target stage.
                TextView tr = (TextView) view;
                if (tr == corOpt1) {
                    tr.setBackgroundResource(R.drawable.ring_green_thicker_bitmap);
                    richPath.setFillColor(ContextCompat.getColor(this, R.color.green));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            numSelected = 0;
                            richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                            targetInstructions();
                            type++;
                        }
                    }, 500L);
                } else {
                    tr.setBackgroundResource(R.drawable.ring_red_thicker_bitmap);
                    richPath.setFillColor(ContextCompat.getColor(this, R.color.red));
                    for (TextView textView : optTV) {
                        textView.setClickable(false);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                            for (TextView textView : optTV) {
                                textView.setBackgroundResource(R.drawable.ring_black_thicker_bitmap);
                                textView.setClickable(true);
                            }
                        }
                    }, 500L);
                }
                break;
            case 7:
                // Only a tap on the current target counts; other taps change nothing. The hit
                // target loses its background and is locked, numSelected rises, and the option
                // whose text equals the new count becomes the target. For example, hitting "0"
                // (option 2) makes numSelected 1 and moves the target to "1" (option 3).
                TextView tbs = (TextView) view;
                if (tbs == corOpt1) {
                    tbs.setBackground(null);
                    tbs.setClickable(false);
                    numSelected++;
                    for (TextView textView : optTV) {
                        // After the seventh hit, no option shows "7", so no new target is set and
                        // the stage ends below.
                        if (textView.getText().toString().equals(Integer.toString(numSelected))) {
                            corOpt1 = textView;
                            Drawable ring = ContextCompat.getDrawable(this,R.drawable.ring_black_thicker_bitmap);
                            Drawable dr = ContextCompat.getDrawable(this,R.drawable.question_target);
                            Drawable[] layers = new Drawable[]{ring,dr};
                            LayerDrawable targetLd = new LayerDrawable(layers);
                            textView.setBackground(targetLd);
                        }
                    }
                }
                // All seven options turn green, and 500 ms later type becomes 8 before the rest
                // step starts.
                if (numSelected == 7) {
                    for (TextView textView : optTV) {
                        textView.setBackgroundResource(R.drawable.ring_green_thicker_bitmap);
                    }
                    richPath.setFillColor(ContextCompat.getColor(this, R.color.green));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            type++;
                            numSelected = 0;
                            richPath.setFillColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue));
                            restInstructions();
                        }
                    }, 500L);
                }
                break;
            case 8:
                // Stage 8 toggles picks like stages 3 and 4 but neither colours nor locks a
                // result. isAnsweringRight is recomputed on every tap, so only the pair held when
                // the rotation ends counts.
                TextView as = (TextView) view;
                LayerDrawable ld1 = (LayerDrawable) as.getBackground();
                Drawable ring = ld1.getDrawable(0);
                Drawable icon = ld1.getDrawable(1);
                if (areDrawablesIdentical(ring, ringb) && numSelected < numAnswers) {
                    Drawable ring2 = ContextCompat.getDrawable(this,R.drawable.ring_blue_thicker_bitmap);
                    as.setBackground(new LayerDrawable(new Drawable[]{ring2, icon}));
                    selections.add(as);
                    numSelected++;
                } else if (!areDrawablesIdentical(ring,ringb)) {
                    ring = ContextCompat.getDrawable(this,R.drawable.ring_black_thicker_bitmap);
                    as.setBackground(new LayerDrawable(new Drawable[]{ring, icon}));
                    selections.remove(selections.lastIndexOf(as));
                    numSelected--;
                }

                TextView lastPick = null;
                TextView prevPick = null;
                if (selections.size()>1) {
                    lastPick = selections.get(selections.size() - 1);
                    prevPick = selections.get(selections.size() - 2);
                }

                if ((numSelected == 2) && ((lastPick == corOpt1 && prevPick == corOpt2) ||
                        (lastPick == corOpt2 && prevPick == corOpt1))) {
                    isAnsweringRight = true;
                } else {
                    isAnsweringRight = false;
                }
                break;
            case 9:
                // Stage 9 compares whole backgrounds because its options carry plain rings.
                // isBeepingRight follows the pair held, in the same way as stage 8.
                TextView bms = (TextView) view;
                Drawable drawable2 = bms.getBackground();
                if (areDrawablesIdentical(drawable2, ringb) && numSelected < numAnswers) {
                    bms.setBackground(ContextCompat.getDrawable(this, R.drawable.ring_blue_thicker_bitmap));
                    selections.add(bms);
                    numSelected++;
                } else if (!areDrawablesIdentical(drawable2, ringb)) {
                    bms.setBackground(ContextCompat.getDrawable(this, R.drawable.ring_black_thicker_bitmap));
                    selections.remove(selections.lastIndexOf(bms));
                    numSelected--;
                }

                TextView lastBeepPick = null;
                TextView prevBeepPick = null;
                if (selections.size() > 1) {
                    lastBeepPick = selections.get(selections.size() - 1);
                    prevBeepPick = selections.get(selections.size() - 2);
                }

                if ((numSelected == 2) && ((lastBeepPick == corOpt1 && prevBeepPick == corOpt2) ||
                        (lastBeepPick == corOpt2 && prevBeepPick == corOpt1))) {
                    isBeepingRight = true;
                } else {
                    isBeepingRight = false;
                }
                break;
        }
    }

    /**
     * Two drawables count as identical when their constant states are equal, or, failing that,
     * when Bitmap.sameAs finds their rendered bitmaps equal. The bitmaps are built only when the
     * first test fails, and a null constant state on drawableA always leads to them.
     */
    private boolean areDrawablesIdentical (Drawable drawableA, Drawable drawableB) {
        log("areDrawablesIdentical");
        Drawable.ConstantState stateA = drawableA.getConstantState();
        Drawable.ConstantState stateB = drawableB.getConstantState();
        return (stateA != null && stateA.equals(stateB))
                || getBitmap(drawableA).sameAs(getBitmap(drawableB));
    }

    /**
     * A BitmapDrawable yields its own bitmap; any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    private Bitmap getBitmap (Drawable drawable) {
        log("getBitmap");
        Bitmap result;
        if (drawable instanceof BitmapDrawable) {
            result = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            // Some drawables have no intrinsic width - e.g. solid colours.
            if (width <= 0) {
                width = 1;
            }
            // Some drawables have no intrinsic height - e.g. solid colours.
            if (height <= 0) {
                height = 1;
            }

            // The bounds cover the whole new bitmap, so the drawable fills it; a drawable with no
            // intrinsic size is drawn into a single pixel.
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return result;
    }
}
