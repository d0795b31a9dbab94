/*
 * Runs a practice session of repeated questions and keeps per-type tallies for a results screen.
 * onCreate binds the views, loads the saved gold and marks which question types were chosen. The
 * first window focus, once layout has real sizes, scales in the beep button and cog, and a
 * ready/beep countdown then calls newRound. Each newRound has QuestionGenerator build a question
 * and spins the option views out around the cog; selectAnswers forwards taps until the generator
 * reports completion, and endRound then scores the round, fades it out and chains the next
 * newRound. Hint spends saved gold, skip starts a fresh round, and finish covers the screen before
 * handing the tallies to PracticeResultsActivity.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.richpath.RichPathView;
import com.richpathanimator.RichPathAnimator;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class PracticeActivity extends AppCompatActivity
{

    /**
     * Intent extra keys under which startResults passes the three tally arrays.
     */
    public static final String ROUNDSPLAYED = "ROUNDSPLAYED";
    public static final String ROUNDSWON = "ROUNDSWON";
    public static final String TOTALTIME = "TOTALTIME";
    private final static String TAG = "Practice";
    private Button hint;
    private Button finish;
    private Button skip;
    /**
     * True until the one-time layout-dependent setup in onWindowFocusChanged has run.
     */
    private Boolean startUp = true;
    /**
     * Stays true until the first round's entry animation ends; while true, newRound builds and
     * draws the bottom colour lines.
     */
    private Boolean firstQuestion = true;
    /**
     * Set by exit and onBackPressed so that a startup countdown still in progress does not start a
     * round after the activity is left.
     */
    private Boolean cancel = false;
    private float vW, vH; // view width and height
    private float dW, dH; // grid unit width and height of the bottom line view
    private int optTVh, optTVw; // layout height and width of the optTV's
    private ConstraintLayout ctl;
    private LineView bottomLV;
    private ImageView cog, question, sound;
    private ArrayList<TextView> optTV;
    private TextView countdownTV, answerTV, correct, gold;
    private RichPathView beepbuttonbackground;
    private ImageView beepbutton;
    private long startTime, stopTime;
    private Runnable correctRunnable;
    private Handler correctHandler;
    private int counter;
    private QuestionGenerator QG;
    private int[] types;
    private int currentType;
    /**
     * Music-stream volume that soundToggle restores when sound is switched back on.
     */
    private int currentVolume;
    private int currentGold = 0;
    private AlertDialog alertDialog; // alert dialogue when the animation scale has been changed

    /**
     * A value of -1 marks a type not chosen for this session; index 5 is shared by types 6 and 7.
     */
    private int[] roundsPlayed = new int[]{-1, -1, -1, -1, -1, -1}; // the total number questions of each type completed
    private int[] roundsWon = new int[]{0, 0, 0, 0, 0, 0}; // the total number question of each type correctly answered
    /**
     * Sums of System.nanoTime differences, so the values are in nanoseconds.
     */
    private long[] totalTime = new long[]{0, 0, 0, 0, 0, 0}; // the total time for all questions of each type solved correctly
    /**
     * True while the sound icon shows sound on; soundToggle flips it together with the icon.
     */
    private Boolean soundToggleFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        ctl = findViewById(R.id.TA_layout);
        bottomLV = findViewById(R.id.TA_bottomLV);
        cog = findViewById(R.id.TA_cog);
        countdownTV = findViewById(R.id.TA_countdownTV);
        question = findViewById(R.id.TA_question);
        answerTV = findViewById(R.id.TA_answerTV);
        sound = findViewById(R.id.TA_sound);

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

        beepbuttonbackground = findViewById(R.id.TA_beepbuttonbackground);
        beepbutton = findViewById(R.id.TA_beepbutton);
        LinearLayout practiceButtons = findViewById(R.id.TA_practiceButtons);

        gold = findViewById(R.id.TA_gold);
        hint = findViewById(R.id.TA_hint);
        finish = findViewById(R.id.TA_finish);
        skip = findViewById(R.id.TA_skip);
        correct = findViewById(R.id.TA_correct);
        countdownTV.setClickable(false);

        // show the practice buttons
        practiceButtons.setVisibility(View.VISIBLE);

        // retrieve amount of gold stored
        SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Gold is kept under "Gold" in preferences named after the package; hint writes the
        // reduced amount back to the same place.
        currentGold = settings.getInt("Gold", 0);
        gold.setText(String.format(Locale.getDefault(), "%d", currentGold));

        QG = new QuestionGenerator(this);
        types = getIntent().getIntArrayExtra("Types");
        // Chosen types are numbered from 1 and mapped to array slots by subtracting one, with 6
        // and 7 both mapped to slot 5; for example {2, 7} gives roundsPlayed {-1, 0, -1, -1, -1,
        // 0}.
        for (int i : types)
        {
            if (i != 7)
            {
                roundsPlayed[i - 1] = 0;
            } else
            {
                roundsPlayed[5] = 0;
            }
        }
        counter = 0;

        // Hides the correct/unlucky label; endRound removes and reposts it so that each result
        // stays visible for a full second.
        correctHandler = new Handler();
        correctRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                correct.setVisibility(View.INVISIBLE);
            }
        };

        // if the device volume is off, show the sound as off and keep a volume to restore to
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
        {
            currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // A device that starts muted shows the sound-off icon and stores half the maximum volume
        // to restore to; for example a maximum of 15 gives (int) 7.5 = 7.
        if (currentVolume == 0 && am != null)
        {
            soundToggleFlag = false;
            sound.setImageResource(R.drawable.volume_off);
            currentVolume = (int) (0.5 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } else
        {
            soundToggleFlag = true;
            sound.setImageResource(R.drawable.volume);
        }

        Typeface tN = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        Typeface tI = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        countdownTV.setTypeface(tN);
        thinkTV.setTypeface(tI);
        fastTV.setTypeface(tI);
        answerTV.setTypeface(tN);
        gold.setTypeface(tI);
        correct.setTypeface(tN);
        // There are seven option views, and the first three children of practiceButtons are
        // treated as Buttons.
        for (int i = 0; i < 7; i++) optTV.get(i).setTypeface(tN);
        for (int i = 0; i < 3; i++)
            ((Button) practiceButtons.getChildAt(i)).setTypeface(tI);

        GameSettings.hideUI(this);

        // The dialog cannot be cancelled by the user, so it stays up until onResume finds the
        // animator scale back at 1 and dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        log("onWindowFocusChanged");

        // View sizes are zero before layout, so this setup waits for the first focus gain and then
        // clears startUp; later focus changes only hide the system UI again.
        if (hasFocus && startUp)
        {
            log("startUp");
            // page components are laid out in the constraint layout
            // so that android handles the layout according to the device size
            // after this layout phase, the true sizes and locations of the components can be retrieved
            vW = ctl.getWidth();
            vH = ctl.getHeight();
            // The bottom line view is split into a 64 by 64 grid; a 640-pixel-wide view gives dW =
            // 10 px per unit.
            dW = bottomLV.getWidth() / 64.0f;
            dH = bottomLV.getHeight() / 64.0f;
            // used for pixel density when an image needs to be resized
            float scale = getResources().getDisplayMetrics().density;
            // when the optTV object is transformed during gameplay
            // the width and height are altered and thus must be stored
            optTVh = optTV.get(0).getHeight();
            optTVw = optTV.get(0).getWidth();

            Drawable image = ContextCompat.getDrawable(this, R.drawable.gold);
            if (image != null)
            {
                // 20 dp converted to pixels, for example 40 px at density 2, so the gold icon on
                // the hint button has the same physical size on every screen.
                int h = (int) (20.0f * scale);
                int w = h;
                image.setBounds(0, 0, w, h);
            }
            hint.setCompoundDrawables(null, null, image, null);

            // animators for the beep button components
            ScaleAnimation scaleUpBeepButton = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleUpBeepButton.setDuration(500);
            scaleUpBeepButton.setInterpolator(new DecelerateInterpolator());
            ScaleAnimation scaleUpBeepButtonBackground = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleUpBeepButtonBackground.setDuration(500);
            scaleUpBeepButtonBackground.setInterpolator(new DecelerateInterpolator());
            ScaleAnimation scaleUpCog = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleUpCog.setDuration(500);
            scaleUpCog.setInterpolator(new DecelerateInterpolator());
            scaleUpCog.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    cog.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The 500 ms scale-in can finish after the user has left, so the countdown
                    // only runs while cancel is still false.
                    if (!cancel) // if the activity has not been abandoned
                    {
                        countdownTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.yellow));
                        countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.readysize));
                        countdownTV.setText(R.string.ready);

                        Handler handler = new Handler();
                        MusicPlayer.getInstance().playLowBeep();
                        // Shows "ready" with a low beep, then one second later switches to "beep"
                        // and starts the first round.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        getResources().getDimension(R.dimen.cogbeep));
                                countdownTV.setText(R.string.beep);
                                MusicPlayer.getInstance().playCorrectBeep();
                                newRound();
                            }
                        }, 1000);
                    }
                }
            });

            // animate objects in
            cog.setImageResource(R.drawable.menu_practice);
            beepbuttonbackground.setVisibility(View.VISIBLE);
            beepbutton.setVisibility(View.VISIBLE);
            cog.setVisibility(View.VISIBLE);
            beepbutton.startAnimation(scaleUpBeepButton);
            beepbuttonbackground.startAnimation(scaleUpBeepButtonBackground);
            cog.startAnimation(scaleUpCog);
            startUp = false;
        } else
        {
            log("startUp false");
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        log("onResume");
        // ValueAnimator durations are multiplied by this system setting, and every round
        // transition here runs on ValueAnimators, so play is blocked by the dialog unless the
        // scale is exactly 1.
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 1.0f)
        {
            alertDialog.show();
        } else
        {
            if (alertDialog.isShowing())
            {
                alertDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        log("onBackPressed");
        // Setting cancel before finishing stops a pending startup countdown from calling newRound.
        cancel = true;
        startActivity(new Intent(this, MenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void log(String s)
    {
        Log.w(TAG, s);
    }

    private void newRound()
    {
        log("newRound");
        // The start time is taken before the 500 ms entry animation, so a round's measured time
        // includes that animation.
        startTime = System.nanoTime();
        // Types are used in turn in the order received; with types {2, 5, 7} the rounds run 2, 5,
        // 7, 2, 5, ...
        currentType = types[counter % types.length];
        int type = currentType;

        // type 5 questions are randomly generated as type 6 half of the time
        if (type == 5)
        {
            Random r = new Random();
            int n = r.nextInt(2);
            log("n = " + n);
            if (n == 1)
            {
                log("type = 6");
                type = 6;
            }
        }

        QG.setType(type);
        QG.GenerateQuestion(10);
        QG.setQuestionView(question);
        QG.setAnswerView(answerTV);
        QG.setOptionViews(optTV);
        counter++;

        if (firstQuestion) // first animate the bottom colour lines
        {
            // Builds four paths, each starting at grid point (32, 32), with arcs of radius 10·dH
            // (inner pair) and 20·dH (outer pair) that lead to horizontal lines at grid rows 4 and
            // 60 running to the left or right edge; with dH = 10 the radii are 100 and 200 px.
            float minLen = 10f * dH;
            float xPivot = dW * 32f;
            float yPivot = dH * 32f;
            Path temp = new Path();

            temp.moveTo(dW * 32f, dH * 32f);
            temp.addArc(new RectF(xPivot - minLen, yPivot - minLen, xPivot + minLen, yPivot + minLen), -45f, 135f);
            temp.lineTo(dW * 28f, dH * 60f);
            temp.lineTo(0, dH * 60f);
            bottomLV.addPath(temp, R.color.altyellow);
            temp.reset();

            temp.moveTo(dW * 32f, dH * 32f);
            temp.addArc(new RectF(xPivot - minLen, yPivot - minLen, xPivot + minLen, yPivot + minLen), 135f, 135f);
            temp.lineTo(dW * 36f, dH * 4f);
            temp.lineTo(vW, dH * 4f);
            bottomLV.addPath(temp, R.color.blue);
            temp.reset();

            temp.moveTo(dW * 32f, dH * 32f);
            temp.addArc(new RectF(xPivot - 2f * minLen, yPivot - 2f * minLen, xPivot + 2f * minLen, yPivot + 2f * minLen), 135f, 125f);
            temp.lineTo(dW * 28f, dH * 4f);
            temp.lineTo(0, dH * 4f);
            bottomLV.addPath(temp, R.color.altyellow);
            temp.reset();

            temp.moveTo(dW * 32f, dH * 32f);
            temp.addArc(new RectF(xPivot - 2f * minLen, yPivot - 2f * minLen, xPivot + 2f * minLen, yPivot + 2f * minLen), -45f, 125f);
            temp.lineTo(dW * 36f, dH * 60f);
            temp.lineTo(vW, dH * 60f);
            bottomLV.addPath(temp, R.color.blue);
        }

        // where the animation will start and the radius of the circle the options move out to
        float startX = cog.getX() - optTVw / 2.f + cog.getWidth() / 2.f;
        float startY = cog.getY() - optTVh / 2.f + cog.getHeight() / 2.f;
        float radius;
        // Larger screens use a smaller fraction of the width; for example a 1080 px wide phone
        // gives a radius of 432 px.
        if (getResources().getBoolean(R.bool.issw720dp)) radius = 0.3f * vW;
        else if (getResources().getBoolean(R.bool.isTablet)) radius = 0.35f * vW;
        else radius = 0.4f * vW;
        // set up the question in its starting place and make it visible
        if (optTV.get(0).getVisibility() == View.INVISIBLE)
        {
            for (int i = 0; i < 7; i++)
            {
                optTV.get(i).setX(startX);
                optTV.get(i).setY(startY);
                optTV.get(i).setVisibility(View.VISIBLE);
            }
            question.setVisibility(View.VISIBLE);
            answerTV.setVisibility(View.VISIBLE);
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            float value;

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {

                value = (float) (animation.getAnimatedValue());
                for (int i = 0; i < 7; i++)
                {
                    // Option i sits at angle 2πi/7 (about 51.4° apart) plus a full turn scaled by
                    // value, with its distance growing from 0 to radius, so the options spiral
                    // out; at value 1 option 0 ends at (startX, startY - radius), directly above
                    // the cog.
                    optTV.get(i).setX(Math.round(startX + radius * value * Math.sin(2 * i * Math.PI / 7.0 + value * 2 * Math.PI)));
                    optTV.get(i).setY(Math.round(startY - radius * value * Math.cos(2 * i * Math.PI / 7.0 + value * 2 * Math.PI)));
                }
                if (firstQuestion)
                {
                    // The same 0 to 1 fraction drives the bottom line drawing, so the lines finish
                    // together with the options.
                    bottomLV.drawPathsSim(value);
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
            }
        });

        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);
                // The buttons are disabled while the options are moving, and re-enabled when the
                // animation ends.
                skip.setClickable(false);
                hint.setClickable(false);
                finish.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                if (firstQuestion)
                {
                    // Clearing the flag here rather than at the start means the first animation
                    // still draws the lines on every frame.
                    firstQuestion = false;
                }
                skip.setClickable(true);
                hint.setClickable(true);
                finish.setClickable(true);
            }
        });
        animator.setDuration(500);
        animator.start();

        Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        cog.startAnimation(rotate);
    }

    public void selectAnswers(View view)
    {
        log("selectAnswers");
        stopTime = System.nanoTime();
        // For type 8 a tap neither plays the metronome nor selects anything, but completion is
        // still checked.
        if (QG.getType() != 8)
        {
            MusicPlayer.getInstance().playMetronomeOn();
            QG.select(view, optTV);
        }
        if (QG.completedAnswering())
        {
            endRound();
        }
    }

    private void endRound()
    {
        log("endRound");

        // Uses the same index mapping as onCreate: types below 6 use type - 1, and any other type
        // uses slot 5.
        if (currentType < 6)
        {
            roundsPlayed[currentType - 1]++;
        } else
        {
            roundsPlayed[5]++;
        }

        // A correct answer flashes the beep button background from green back to blue and adds the
        // round's time; a wrong one flashes it red and adds no time.
        if (QG.checkSelections(optTV))
        {
            RichPathAnimator.animate(beepbuttonbackground.findFirstRichPath())
                    .fillColor(ContextCompat.getColor(this, R.color.green),
                            ContextCompat.getColor(this, R.color.blue))
                    .duration(500)
                    .start();
            correct.setText(R.string.correct);
            correct.setTextColor(ContextCompat.getColor(this, R.color.green));
            correct.setVisibility(View.VISIBLE);
            // Removing the pending hide first restarts the one-second timer, so a label from an
            // earlier round cannot cut this one short.
            correctHandler.removeCallbacks(correctRunnable);
            correctHandler.postDelayed(correctRunnable, 1000);

            if (currentType < 6)
            {
                roundsWon[currentType - 1]++;
                // Time runs from newRound's start to the last tap; for example a start of 0 and a
                // stop of 2,500,000,000 ns adds 2.5 s.
                totalTime[currentType - 1] = totalTime[currentType - 1] + (stopTime - startTime);
            } else
            {
                roundsWon[5]++;
                totalTime[5] = totalTime[5] + (stopTime - startTime);
            }

        } else
        {
            correct.setText(R.string.unlucky);
            correct.setTextColor(ContextCompat.getColor(this, R.color.red));
            correct.setVisibility(View.VISIBLE);
            correctHandler.removeCallbacks(correctRunnable);
            correctHandler.postDelayed(correctRunnable, 1000);

            RichPathAnimator.animate(beepbuttonbackground.findFirstRichPath())
                    .fillColor(ContextCompat.getColor(this, R.color.red),
                            ContextCompat.getColor(this, R.color.blue))
                    .duration(500)
                    .start();
        }

        // The question and answer fade out over 500 ms, then the sizes are reset and the next
        // round starts. Rounds keep chaining until the player finishes or exits. Skip waits for
        // that round (newRound makes it clickable again), so it cannot start a second one.
        skip.setClickable(false);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            float value;

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                value = (float) animation.getAnimatedValue();
                question.setAlpha(1 - value);
                answerTV.setAlpha(1 - value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                log("optTVs rotated in");
                for (int i = 0; i < 7; i++) // restore the original size of the options
                {
                    // Sets the options back to the size measured in onWindowFocusChanged, undoing
                    // any resizing made during the round.
                    ViewGroup.LayoutParams rgparams = optTV.get(i).getLayoutParams();
                    rgparams.height = optTVh;
                    rgparams.width = optTVw;
                    optTV.get(i).setLayoutParams(rgparams);
                }
                newRound();
            }
        });

        animator.setDuration(500);
        animator.start();
    }

    public void exit(View view)
    {
        log("exit");
        // Same exit path as onBackPressed, with cancel set for the same reason.
        cancel = true;
        startActivity(new Intent(this, MenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    public void hint(View view)
    {
        log("hint");
        // A hint costs 50 gold and is refused for type 7; when refused, nothing changes.
        if (currentGold >= 50 && QG.getType() != 7)
        {
            QG.showHint(optTV);
            // The displayed total counts down over one second, for example from 120 to 70, while
            // the stored value stays unchanged until the animation ends.
            ValueAnimator goldMove = ValueAnimator.ofInt(currentGold, currentGold - 50);
            goldMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    int goldVal = (int) animation.getAnimatedValue();
                    gold.setText(String.format(Locale.getDefault(), "%d", goldVal));
                }
            });

            goldMove.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    MusicPlayer.getInstance().playCoins();
                    hint.setClickable(false);
                    finish.setClickable(false);
                    skip.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // The 50 gold is only deducted and saved once the count finishes, with the
                    // buttons disabled until then.
                    currentGold -= 50;
                    SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("Gold", currentGold);
                    editor.apply();
                    hint.setClickable(true);
                    finish.setClickable(true);
                    skip.setClickable(true);
                    // When fewer than 50 gold remain, for example after going from 70 to 20, the
                    // hint button is greyed out and stays unclickable.
                    if (currentGold < 50)
                    {
                        hint.setBackgroundResource(R.drawable.button_gray_unselected);
                        hint.setClickable(false);
                    }
                }
            });

            goldMove.setDuration(1000);
            goldMove.setInterpolator(new LinearInterpolator());
            goldMove.start();
        }
    }

    public void finish(View view)
    {
        log("finish");
        // Two black panels, each half the screen tall, start just above and just below the view
        // and slide together like closing shutters.
        final View top = new View(this);
        top.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        top.setLayoutParams(new ViewGroup.LayoutParams((int) vW, (int) (vH * .5f)));
        ctl.addView(top);
        top.setX(0);
        top.setY(-vH * .5f);
        final View bottom = new View(this);
        bottom.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        bottom.setLayoutParams(new ViewGroup.LayoutParams((int) vW, (int) (vH * .5f)));
        ctl.addView(bottom);
        bottom.setX(0);
        bottom.setY(vH);

        ValueAnimator closeAnimator = ValueAnimator.ofFloat(0f, 1f);
        closeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            float value;

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                value = (float) animation.getAnimatedValue();
                // At value 0 the top panel is at -vH/2 and the bottom panel at vH, both off
                // screen; at value 1 they sit at 0 and vH/2 and cover the screen.
                top.setY(-vH * .5f * (1 - value));
                bottom.setY(vH * (1 - value * .5f));
            }
        });
        closeAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                startResults();
            }
        });
        closeAnimator.setDuration(300);
        closeAnimator.start();
    }

    private void startResults()
    {
        log("startResults");
        Intent intent = new Intent(this, PracticeResultsActivity.class);
        // The three arrays are sent in the index layout built above, with -1 entries for types
        // that were not chosen.
        intent.putExtra(ROUNDSPLAYED, roundsPlayed);
        intent.putExtra(ROUNDSWON, roundsWon);
        intent.putExtra(TOTALTIME, totalTime);

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void skip(View view)
    {
        log("skip");
        // Skipping goes straight to a new round without calling endRound, so the skipped question
        // adds nothing to the tallies.
        newRound();
    }

    public void soundToggle(View view)
    {
        log("soundToggle");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // When sound is off, or no AudioManager is available, this branch runs; it turns sound on
        // only if a manager exists, otherwise nothing happens.
        if (!soundToggleFlag || am == null)
        {
            if (am != null)
            {
                // Restores the volume held in currentVolume; muting below does not update that
                // value.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                soundToggleFlag = true;
                sound.setImageResource(R.drawable.volume);
            }
        } else
        {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            soundToggleFlag = false;
            sound.setImageResource(R.drawable.volume_off);
        }
    }
}
