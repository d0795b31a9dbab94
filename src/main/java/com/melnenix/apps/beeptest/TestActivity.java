/*
 * Runs one timed quiz session, from the opening countdown to the hand-off to ResultsActivity, and
 * starts each phase from the end listener of an animation. onCreate binds views and audio and
 * starts a billing check that decides whether ads load; the first window focus measures the
 * layout, hides and shuffles the circuit paths and scales in the cog, whose end starts
 * countdown(). countdown() leads into newQuestion(), whose spiral-out animation starts the
 * cogrotate timer; that timer's end calls checkAnswers(), which scores the taps gathered by
 * selectAnswers() and then advances level and stage through newRound(), offers the single extra
 * life, or shows results. The shared cancel flag stops these listener chains once exit() or the
 * back button leaves the screen. startResults() sends the collected timings, mistake types and
 * counters on as intent extras.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.richpath.RichPath;
import com.richpath.RichPathView;
import com.richpathanimator.RichPathAnimator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Also acts as the dismiss listener for the bonus dialog; onDismiss closes the bonus phase and
 * resumes questioning.
 */
public class TestActivity extends AppCompatActivity implements DialogInterface.OnDismissListener{

    /****************************************************************************************************************
     * VARIABLES
     *
     ****************************************************************************************************************/

    private Boolean startUp = true;
    /**
     * Set true at the start of checkAnswers and false in beginTimer, so taps and hints only count
     * while the cog timer runs.
     */
    private Boolean betweenQs = false; //Prevents double tap on beep button, and timer being reset.

    private LineView bottomLV; //Background drawing for the lines around the cog.
    private ImageView cog; //Rotating cog in middle of screen/LV.
    private TextView countdownTV; //Textview to display countdown from three, text size and color changes.
    private TextView thinkTV; //Textview to display think.
    private TextView fastTV; //Textview to display fast
    private ImageView question; //Image of question to answer.
    private TextView answerTV; //Textview for answer.
    private TextView levelTV; //Textview for displaying level number.
    private TextView stageTV; //Textview for displaying stage number.
    private ArrayList<TextView> optTV; //7 Textviews to place answers when a question is generated.
    private ImageView sound; //Muted and unmuted speakers.
    private ImageView exit; //Exit button.
    private Button hint; //Gold button to highlight incorrect answer.
    private TextView gold; //Gold counter from shared preferences.
    private ImageView goldImage; //Gold image
    private ImageView bonusGoldUnderlay; //Bonus gold reward visual underlay.
    private ImageView background; //Darkgray background showing hole through.
    private View line; //Line between hole and background
    private View whitegradient; //White gradient at top of screen.
    private RichPathView beepbuttonbackground; //View for background of beep button.
    private RichPathView circuitLines; //View of the circuitlines.
    private LinearLayout continueLayout; //LL of continue prompt.
    private Button watchVideoB; //Button to watch video for retry.
    private Button seeResultsB; //Button to see results.
    private AdView adView; //Bottom adview.
    private ImageView beepbutton; //Button to press to answer questions.
    /**
     * Set on first window focus from bottomLV's size divided by 64; drawBottomLV and newQuestion
     * read them, so neither may run before that focus. On a 1080-pixel-wide view dW is 16.875.
     */
    private float dH, dW, vW; //Grid units of the view and view width.

    /**
     * Decides which way soundToggle goes; it starts true when the music stream is audible or when
     * no AudioManager is found.
     */
    private Boolean soundToggleFlag; //True if sound on, false if silent.
    /**
     * Muting never changes it, so unmuting returns to the level read in onCreate, or to half the
     * stream maximum if the music stream started at zero.
     */
    private int currentVolume; //Volume restored when sound is toggled back on.
    /**
     * Measured from the first option view on first focus; checkAnswers writes them back into every
     * option's layout params after each question.
     */
    private int optTVw, optTVh; //Width and height of optTV views

    private QuestionGenerator questionGenerator; //QuestionGenerator for new questions and checking answers.
    private GameSettings gameSettings; //GameSettings and the whatnot for purchases.

    private int currentGold = 0; //Gold count
    /**
     * Counts 3, 2, 1 during countdown(), reaches -1 after the BEEP frame, and is never reset
     * within the activity.
     */
    private int countdown = 3; //Countdown to start
    /**
     * Nanosecond stamps from System.nanoTime: startTime when the timer starts and stopTime at each
     * beep tap; a correct answer records their difference.
     */
    private long startTime, stopTime; //Timer start and end, for speed reflection
    private int nwrong = 0; //How many wrong answers
    /**
     * Filled at index nwrong by each wrong answer. The five slots cover the most mistakes a
     * session allows, because the fifth always ends play. Slots that are never filled stay -1 when
     * sent to results.
     */
    private int[] WrongAnswers = {-1,-1,-1,-1,-1}; //Types of the wrongly answered questions.
    /**
     * Advanced in checkAnswers after every answer that does not end play: level counts 1 to 5,
     * then stage rises by one and level returns to 1.
     */
    private int stage = 1; //Stage variable for labels and UI and maths.
    private int level = 1; //Level variable for labels and UI and maths.
    /**
     * Set by exit() and onBackPressed(). The animation end listeners check it, so no countdown,
     * question, answer check or results screen starts after leaving.
     */
    private Boolean cancel = false; //Flag to cancel all animations.
    /**
     * Multiplies the stage's level time in newQuestion. It is set from outside through
     * setTimeDilation and put back to 1 by newRound after two further rounds.
     */
    private float timeDilation = 1; //timeDilation multiplier for timer reset based on bonus question.
    private int timeDilationCounter = 0; //Decrements from 2 to 1 to 0, after which timeDilation is reset.

    /**
     * Durations of correct answers in nanoseconds, with type 8 left out; startResults turns them
     * into the minimum and the mean in seconds.
     */
    private ArrayList <Long> answerTimes = new ArrayList<>();//Array containing timings to reflect on for results.
    /**
     * Index 0 counts types 1-2, index 1 types 3-4, index 2 types 5-6, index 3 type 7 and index 4
     * type 8, as grouped by the switch in checkAnswers.
     */
    private int [] roundsPlayed = {0, 0, 0, 0, 0};  //Array containing amount of times question groups have been answered correctly.
    private static final String TAG = "Test";
    //Static strings for putExtras
    public static final String STAGE = "com.melnenix.apps.beeptest.STAGE";
    public static final String LEVEL = "com.melnenix.apps.beeptest.LEVEL";
    public static final String BEEPH = "com.melnenix.apps.beeptest.BEEPH";
    private static final String MINTIME = "com.melnenix.apps.beeptest.MINTIME";
    public static final String AVERAGETIME = "com.melnenix.apps.beeptest.AVERTIME";
    public static final String WRONGANSWERS = "com.melnenix.apps.beeptest.WRONGANSWERS";
    public static final String ROUNDSPLAYED = "com.melnenix.apps.beeptest.ROUNDSPLAYED";
    public static final String WHATHOW = "com.melnenix.apps.beeptest.WHATHOW";
    public static final String STARTUP = "com.melnenix.apps.beeptest.STARTUP";
    public static final String BONUSGOLD = "com.melnenix.apps.beeptest.BONUSGOLD";

    //Objectanimators, rotation of cog and bonus underlay.
    private ObjectAnimator cogrot, cogrotate, bonusRotate;

    /**
     * Boxed and null until the first check; newRound only runs from checkAnswers after this has
     * been set, so it is never read while null.
     */
    private Boolean wrong; //True if the last answer was wrong.
    private Boolean whatHow = false; //True if a type 7 question was answered in under a second.
    /**
     * Rises on each correct answer and falls by one on each wrong one in newRound, never below
     * zero. At 12 the bonus dialog opens, and onDismiss sets it back to 0.
     */
    private int bonusCounter = 0; //Counter for correct answers without error.
    /**
     * Passed to ResultsActivity as BONUSGOLD; it is never added to currentGold or saved here.
     */
    private int bonusGold = 0; //Sum of gold earned from bonus, to add to current gold on results screen.
    /**
     * Set by onRewarded; when the video closes it makes the activity choose extraTurn over
     * seeResults.
     */
    private Boolean rewarded = false; //Boolean for if returned from rewarded video.
    /**
     * Set once the fourth mistake has offered a continue, whether through a purchase or the ad
     * prompt. After that a fourth mistake no longer stops play, and only a fifth does.
     */
    private Boolean hadExtraLife = false; //Whether the one extra life has been used.

    /**
     * The 188 circuit paths in shuffled order; animateCircuitLines walks through them four at a
     * time, first drawing them and then recoloring them.
     */
    private ArrayList <RichPath> pathArray = new ArrayList<>(); //ArrayList of circuitline paths.
    /**
     * Values 0 to 184 draw paths n to n+3, and values 188 to 372 recolor paths n-188 to n-185;
     * above 372 nothing changes.
     */
    private int nCircuitlines = 0; //Counter for animating circuitlines in correct order, += 4 at end of animateCircuitLines.

    /**
     * Layered background music built from the nine test_music tracks. newRound advances it as
     * stage rises; pause, results and exit silence or end it.
     */
    private LoopMediaPlayer loopMediaPlayer;
    /**
     * Shared player taken from MusicPlayer. lowBeep, correctBeep and onDismiss pause it and rewind
     * it to 0, so the next start in showBonusDialog plays from the top.
     */
    private MediaPlayer choirGlissando;
    private AlertDialog alertDialog; //Alertdialog to warn users about animator settings

    /**
     * Stored and returned as given by the public accessors; -1 until set.
     */
    private int lastQuestion = -1; //Last bonus question type.
    /**
     * Makes the end of the next newQuestion animation enable the hint button; extraTurn sets it
     * again.
     */
    private Boolean firstQuestion = true; //True until the first question has animated in.
    /**
     * Set once the loop has been ended, so that onPause leaves its volume alone afterwards.
     */
    private boolean loopEnded = false;

    /**
     * Filled in by the billing callback and false until it answers. When true, setupAds is skipped
     * and a fourth mistake grants the extra life directly instead of through the ad prompt.
     */
    private boolean hasPurchased = false;
    /***********************************************************************************************************************************
     * ON* METHODS
     *
     ***********************************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        log("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        //Assign views
        bottomLV = (LineView) findViewById(R.id.TA_bottomLV);
        cog = (ImageView) findViewById(R.id.TA_cog);
        countdownTV = (TextView) findViewById(R.id.TA_countdownTV);
        question = (ImageView) findViewById(R.id.TA_question);
        answerTV = (TextView) findViewById(R.id.TA_answerTV);
        sound = (ImageView) findViewById(R.id.TA_sound);
        exit = (ImageView) findViewById(R.id.TA_exit);

        //Add views to arrays
        optTV = new ArrayList<>();
        // Seven option views in a fixed order; each view's index sets its angle in the spiral in
        // newQuestion.
        optTV.add((TextView) findViewById(R.id.TA_opt1TV));
        optTV.add((TextView) findViewById(R.id.TA_opt2TV));
        optTV.add((TextView) findViewById(R.id.TA_opt3TV));
        optTV.add((TextView) findViewById(R.id.TA_opt4TV));
        optTV.add((TextView) findViewById(R.id.TA_opt5TV));
        optTV.add((TextView) findViewById(R.id.TA_opt6TV));
        optTV.add((TextView) findViewById(R.id.TA_opt7TV));

        thinkTV = (TextView) findViewById(R.id.TA_thinkTV);
        fastTV = (TextView) findViewById(R.id.TA_fastTV);

        adView = (AdView) findViewById(R.id.TA_adbanner);
        continueLayout = (LinearLayout) findViewById(R.id.TA_continueLayout); //Layout for videoad to continue.
        TextView continueTV = (TextView) findViewById(R.id.TA_continueTV);
        watchVideoB = (Button) findViewById(R.id.TA_watchVideoB); //Button for videoad to continue.
        seeResultsB = (Button) findViewById(R.id.TA_seeResultsB); //Button to skip the videoad.

        circuitLines = (RichPathView) findViewById(R.id.TA_circuitlines);
        beepbuttonbackground = (RichPathView) findViewById(R.id.TA_beepbuttonbackground);
        beepbutton = (ImageView) findViewById(R.id.TA_beepbutton);

        bonusGoldUnderlay = (ImageView) findViewById(R.id.TA_bonusGoldUnderlay);
        hint = (Button) findViewById(R.id.TA_hintTop);
        gold = (TextView) findViewById(R.id.TA_gold);
        goldImage = (ImageView) findViewById(R.id.TA_goldImage);
        background = (ImageView) findViewById(R.id.TA_background);

        stageTV = (TextView) findViewById(R.id.TA_stage);
        levelTV = (TextView) findViewById(R.id.TA_level);
        line = findViewById(R.id.TA_line);
        whitegradient = findViewById(R.id.TA_whitegradient);
        hint.setVisibility(View.VISIBLE);
        hint.setClickable(false); //Gets set clickable after the first question.
        sound.setVisibility(View.INVISIBLE);
        exit.setVisibility(View.INVISIBLE);
        stageTV.setVisibility(View.VISIBLE);
        levelTV.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
        whitegradient.setVisibility(View.VISIBLE);

        //Read current gold
        SharedPreferences prefs = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Gold is kept in the package-named private preferences under "Gold"; hint() writes the
        // reduced balance back to the same key.
        currentGold = prefs.getInt("Gold", 0);

        gold.setText(String.format(Locale.getDefault(), "%d", currentGold));

        //Instantiate classes
        questionGenerator = new QuestionGenerator(this);
        // GameSettings supplies the per-stage timer length and the purchase check used below.
        gameSettings = new GameSettings(this);

        //Instantiate audio
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // choirGlissando is read from MusicPlayer only after initializeMediaPlayers has run, so
        // these two lines must stay in this order.
        MusicPlayer.getInstance().initializeMediaPlayers();
        choirGlissando = MusicPlayer.choirGlissando;

        int[] resources = {R.raw.test_music_0, R.raw.test_music_1, R.raw.test_music_2,
                R.raw.test_music_3, R.raw.test_music_4, R.raw.test_music_5,
                R.raw.test_music_6, R.raw.test_music_7, R.raw.test_music_8,};

        // The nine tracks are given in order; newRound later steps through them with
        // incrementPlayers as the stage rises.
        loopMediaPlayer = LoopMediaPlayer.create(this, resources);

        //BILLING

        // Establish connection to billing client
        BillingClient billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            }
        }).build();
        // The callback arrives asynchronously, so hasPurchased may still be false when the
        // countdown begins. Ads load when the user has not bought the full game or when billing
        // does not answer OK, and the connection is closed once that choice is made.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                log("onBillingSetupFinished");

                if (billingResponseCode == BillingClient.BillingResponse.OK) {

                    log ("billingResponse is OK");

                    hasPurchased = gameSettings.hasPurchasedFullGame(billingClient);
                    log ("hasPurchased = " + Boolean.toString(hasPurchased));
                    if (!hasPurchased) {
                        log ("has not purchased");
                        setupAds();
                    } else {
                        log ("hasPurchased");
                    }
                } else {
                    setupAds();
                }
                billingClient.endConnection();
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // A null AudioManager leaves currentVolume at 0 but still counts as sound on. When the
        // music stream starts silent, the restore level becomes half the maximum, for example 7
        // when the maximum is 15.
        if (audioManager != null) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //setup volume at beginning
        }
        if (currentVolume != 0 || audioManager == null) {
            soundToggleFlag = true; //Sets sound toggle to true, sound is not silent on beginning.
            sound.setImageResource(R.drawable.volume);
        }
        else {
            soundToggleFlag = false; //Sound is silent on beginning.
            sound.setImageResource(R.drawable.volume_off);
            currentVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) *0.5f);
        }

        //Setup fonts ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

        Typeface NovaMono = Typeface.createFromAsset(getAssets(),"fonts/NovaMono.ttf" );
        Typeface IndieFlower = Typeface.createFromAsset(getAssets(),"fonts/IndieFlower.ttf" );

        countdownTV.setTypeface(NovaMono);

        thinkTV.setTypeface(IndieFlower);
        fastTV.setTypeface(IndieFlower);

        answerTV.setTypeface(NovaMono);
        for (int i = 0; i < 7; i++) {
            optTV.get(i).setTypeface(NovaMono);
        }

        continueTV.setTypeface(NovaMono);
        watchVideoB.setTypeface(IndieFlower);
        seeResultsB.setTypeface(IndieFlower);

        hint.setTypeface(IndieFlower);
        gold.setTypeface(IndieFlower);

        stageTV.setTypeface(NovaMono);
        levelTV.setTypeface(NovaMono);

        //Create cog animator.
        cogrot = ObjectAnimator.ofFloat(cog, "rotation",0, 0);
        // The question timer: one full backward turn of the cog. Its linear interpolator makes the
        // turn match elapsed time, and beginTimer sets its length before each start.
        cogrotate = ObjectAnimator.ofFloat(cog, "rotation", 0,-360);
        cogrotate.setInterpolator(new LinearInterpolator()); //Constant interpolator for cog rotation
        cogrotate.addListener(new AnimatorListenerAdapter() { //Timer end listener.
            @Override
            public void onAnimationEnd(Animator animation) {
                log("cogrotateEnd");
                // Any way the timer ends, including quickFire calling end(), reaches this listener
                // and scores the question unless the user has left.
                if (!cancel) { checkAnswers(); }
            }
        });

        GameSettings.hideUI(this); //immersive mode

        //Alert dialog shown when the animator duration scale isn't 1.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.beforeyoucontinue));
        alertDialogBuilder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = alertDialogBuilder.create();
        // The user cannot dismiss the dialog; onResume dismisses it once the animator scale is
        // back to 1.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
    }

    /**
     * Sizes are only known once layout has run, so all setup that needs dimensions happens on the
     * first gain of focus; later focus changes only restore immersive mode.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        log("onWindowFocusChanged");
        if (hasFocus && startUp) {
            log("startUp");

            //Setup drawing variables
            vW = bottomLV.getWidth(); //Width of the view, not the screen.
            float vH = bottomLV.getHeight();
            // A 64x64 grid of units; drawBottomLV puts the cog centre at (32, 32) in these units.
            dW= vW / 64f; //Divide the view into a 64x64 grid.
            dH = vH / 64f;

            optTVh = optTV.get(0).getHeight();
            optTVw = optTV.get(0).getWidth();

            //Setup animation
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
            fadeIn.setDuration(300);
            fadeIn.setFillAfter(true);

            sound.startAnimation(fadeIn);
            exit.startAnimation(fadeIn);

            sound.setVisibility(View.VISIBLE);
            exit.setVisibility(View.VISIBLE);
            circuitLines.setVisibility(View.VISIBLE);

            // Expects circuitLines to hold 188 paths, matching the limits in animateCircuitLines.
            // Each path is trimmed to zero length at once, so none shows until a correct answer
            // grows it.
            for (int i = 0; i < 188; i++) {
                RichPath path = circuitLines.findRichPathByIndex(i);
                pathArray.add(path);
                RichPathAnimator.animate(path)
                        .trimPathEnd(0f,0f)
                        .duration(0)
                        .start();

            }

            //Shuffle the paths
            Random rgen = new Random();
            // Fisher-Yates shuffle: each slot from the end swaps with a random slot at or before
            // it, so the drawing order differs in each session.
            for (int i = pathArray.size() - 1; i > 0; i--) {
                int index = rgen.nextInt(i + 1);
                RichPath a = pathArray.get(index);
                pathArray.set(index, pathArray.get(i));
                pathArray.set(i, a);
            }

            // Scales about the horizontal centre and a third of the height, and starts 500 ms late
            // so it follows the button and the cog.
            ScaleAnimation scaleUp_circuitLines = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.33f);
            scaleUp_circuitLines.setDuration(500);
            scaleUp_circuitLines.setStartOffset(500);
            scaleUp_circuitLines.setInterpolator(new DecelerateInterpolator());

            ScaleAnimation scaleUp_beepbutton = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleUp_beepbutton.setDuration(500);
            scaleUp_beepbutton.setInterpolator(new DecelerateInterpolator());

            ScaleAnimation scaleUp_beepbuttonbackground = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleUp_beepbuttonbackground.setDuration(500);
            scaleUp_beepbuttonbackground.setInterpolator(new DecelerateInterpolator());

            ScaleAnimation scaleup_cog = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleup_cog.setDuration(500);
            scaleup_cog.setInterpolator(new DecelerateInterpolator());


            scaleup_cog.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cog.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The cog's scale-in is the only place that starts countdown(), and it is
                    // skipped if the user has already left.
                    if (!cancel) { countdown(); }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            beepbuttonbackground.setVisibility(View.VISIBLE);
            beepbutton.setVisibility(View.VISIBLE);
            cog.setVisibility(View.VISIBLE);
            beepbutton.startAnimation(scaleUp_beepbutton);
            beepbuttonbackground.startAnimation(scaleUp_beepbuttonbackground);
            cog.startAnimation(scaleup_cog);

            circuitLines.startAnimation(scaleUp_circuitLines);

            // Cleared only here, so the startup sequence runs once for each activity instance.
            startUp = false;
        } else {
            log("startUp false");
            GameSettings.hideUI(this); //immersive mode
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume");

        // Undoes the silencing done in onPause.
        loopMediaPlayer.setVolume(1f);
        MusicPlayer.getInstance().unsilence();

        //Need to check if the animator scale differs from one before showing alert dialog
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 1.0f) {
            // The question timer and the countdown are Animators, so the system animator duration
            // scale would stretch or shrink them; a scale of 2.0 would double every timer. The
            // alert blocks play until the scale is 1 again.
            alertDialog.show();
        } else {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        log("onPause");
        // Once the loop has ended, its volume is left alone.
        if (!loopEnded) {
            loopMediaPlayer.setVolume(0f);
        }
        MusicPlayer.getInstance().silence();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // MusicPlayer is a shared instance, so the silence() from onPause is undone before this
        // screen goes.
        MusicPlayer.getInstance().unsilence();
    }


    /**
     * Goes to MainActivity with the RTNHOME flag instead of popping the back stack; exit() goes to
     * TestMenuActivity instead.
     */
    @Override
    public void onBackPressed() {
        log("onBackPressed");
        choirGlissando.stop();
        //start new activity instead, better for backstack behavior
        if (loopMediaPlayer.isPlaying()) {
            loopMediaPlayer.end();
            loopEnded = true;
        }
        MusicPlayer.getInstance().releaseMediaPlayers();
        // Set before cogrot is ended so that its end listener does not start a question.
        cancel = true;
        if (cogrot.isRunning())
            cogrot.end();
        stage = 1;
        level = 1;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.RTNHOME, true); //True = returned from activity
        startActivity(intent);
        overridePendingTransition(0, 0); // 0 for no animation
        finish();
    }

    private void log(String s) {
        Log.w(TAG, s);
    }

    //Setup ads method-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void setupAds() {
        // Called only from the billing callback, so the banner and the rewarded video exist only
        // for non-buyers or when billing fails. videoAd stays null otherwise, and watchAdVideo
        // checks for that.
        log("setupAds");

        //Adview setup

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Every banner callback here only logs.
        adView.setAdListener(new AdListener() { //Ad listener for logging

            @Override
            public void onAdLoaded() {
                log("onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                log("onAdFailedToLoad");
                log("errorCode = " + i);
                if (i == AdRequest.ERROR_CODE_NO_FILL) {
                    log("ERROR_CODE_NO_FILL");
                }
            }

            @Override
            public void onAdOpened() {
                log("onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                log("onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                log("onAdClosed");
            }
        });

        //Rewarded video for an extra life
        videoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The close callback decides the outcome: if onRewarded fired, rewarded is true and
        // closing leads to extraTurn, otherwise to results. The music volume is restored either
        // way.
        videoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                log("videoLoaded");
            }

            @Override
            public void onRewardedVideoAdOpened() {
                log("videoOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                log("videoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                log("videoClosed");
                if (rewarded) {
                    extraTurn();
                } else {
                    seeResults();
                }
                loopMediaPlayer.setVolume(1f);
            }

            @Override
            public void onRewarded(RewardItem r) {
                log("onRewarded");
                rewarded = true;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                log("videoLeft");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                log("onRewardedVideoAdFailedToLoad");
                log("errorCode = " + i);
            }

            @Override
            public void onRewardedVideoCompleted() {
                log("videoCompleted");

            }
        });
        videoAd.loadAd(getString(R.string.rewardedvideo_id), new AdRequest.Builder().build());
    }
    /**
     * Assigned only in setupAds.
     */
    private RewardedVideoAd videoAd;

    /**************************************************************************************************************************************

     Methods called by user !
     *
     **************************************************************************************************************************************/


    //SOUNDTOGGLE METHODS-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void soundToggle(View v) {
        // Changes the system music stream volume rather than the players' own volume, with flags 0
        // so no volume panel shows. Does nothing when no AudioManager is available.
        log("soundToggle");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (soundToggleFlag && audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); //Immediately silences audio.
            soundToggleFlag = false;
            sound.setImageResource(R.drawable.volume_off);
        }
        else if (audioManager != null){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            soundToggleFlag = true;
            sound.setImageResource(R.drawable.volume);
        }
    }

    // Exits Test activity onclick.
    public void exit(View v) {
        // Same teardown as onBackPressed, but it returns to TestMenuActivity; the released players
        // and the ended loop are not restarted here.
        log("exit");

        //Stop sound
        choirGlissando.stop();
        MusicPlayer.getInstance().releaseMediaPlayers();
        if (loopMediaPlayer.isPlaying()) {
            loopMediaPlayer.end();
            loopEnded = true;
        }

        cancel = true; //Cancel all animations
        if (cogrot.isRunning()) {
            cogrot.end();
        }
        stage = 1; level = 1;

        Intent intent = new Intent(TestActivity.this, TestMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }

    /**
     * Opened by newRound when bonusCounter reaches 12, after the loop has been made quieter. The
     * gold underlay scales in over 500 ms, then a BonusDialog is shown with the current stage and
     * the choir starts.
     */
    private void showBonusDialog() {
        log("showBonusDialog");
        MusicPlayer.getInstance().playChoirAhh();

        //Animate in gold underlay

        ScaleAnimation scaleUp = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(500);
        scaleUp.setInterpolator(new LinearInterpolator());
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {

                FragmentManager fm = getFragmentManager();
                BonusDialog dialog = new BonusDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("Stage", stage);
                dialog.setArguments(bundle);
                dialog.showImmersive(fm);
                choirGlissando.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bonusGoldUnderlay.startAnimation(scaleUp);

        // Spins the underlay one turn every 10 s, repeating until onDismiss ends the animator.
        bonusRotate = ObjectAnimator.ofFloat(bonusGoldUnderlay, "rotation", 0, 360);
        bonusRotate.setDuration(10000);
        bonusRotate.setRepeatCount(ValueAnimator.INFINITE);
        bonusRotate.setInterpolator(new LinearInterpolator());
        bonusRotate.start();

        bonusGoldUnderlay.setVisibility(View.VISIBLE);
    }

    /**
     * Adds to the running total that goes to results; it may be called any number of times.
     */
    public void addBonusGold(int addedGold) {
        log("addBonusGold");
        bonusGold += addedGold;
    }

    /**
     * Pausing and seeking to 0 stops the choir and rewinds it so that its next start plays from
     * the beginning.
     */
    public void lowBeep() {
        log("lowBeep");
        choirGlissando.pause();
        choirGlissando.seekTo(0);
        MusicPlayer.getInstance().playLowBeep();
    }

    /**
     * Applies the same choir reset as lowBeep before playing the correct sound.
     */
    public void correctBeep() {
        log("correctBeep");
        choirGlissando.pause();
        choirGlissando.seekTo(0);
        MusicPlayer.getInstance().playCorrectBeep();
    }

    /**
     * Ends the bonus phase. A new question starts without newRound, so level and stage stay where
     * checkAnswers left them; the streak and the Think/Fast text return to their plain state, and
     * the loop is made louder again.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        log("onDismiss");
        newQuestion();
        bonusRotate.end();
        bonusGoldUnderlay.setVisibility(View.INVISIBLE);
        bonusCounter = 0;
        thinkTV.setText(getString(R.string.think));
        fastTV.setText(getString(R.string.fast));

        choirGlissando.pause();
        choirGlissando.seekTo(0);
        loopMediaPlayer.louder();
    }


    /**
     * Grants the extra life. At 1 s the countdown text shows three red letters, one fewer than
     * after four mistakes; at 1.5 s the erased lines redraw over 500 ms and a question starts.
     * nwrong stays 4, and hadExtraLife keeps the next out-of-lives check from stopping play.
     */
    private void extraTurn() {

        log("extraTurn");
        continueLayout.setVisibility(View.INVISIBLE);

        Handler extraLifeHandler = new Handler();
        extraLifeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The FROM_HTML_MODE_LEGACY overload needs API 24 (N); older versions use the
                // one-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    countdownTV.setText(Html.fromHtml("<font color=#c90000>BEE</font><font color=#5ba2ff>P</font>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    countdownTV.setText(Html.fromHtml("<font color=#c90000>BEE</font><font color=#5ba2ff>P</font>"));
                }
                ObjectAnimator sizeX = ObjectAnimator.ofFloat(countdownTV, "scaleX", 1.2f, 1.0f); //Expanding TV animation
                ObjectAnimator sizeY = ObjectAnimator.ofFloat(countdownTV, "scaleY", 1.2f, 1.0f);
                AnimatorSet sizeSet = new AnimatorSet();
                sizeSet.setDuration(500);
                sizeSet.play(sizeX).with(sizeY);
                sizeSet.start();
                MusicPlayer.getInstance().playCorrectBeep();
            }
        }, 1000);

        Handler resumeTimer = new Handler();
        resumeTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set again so that the hint button becomes clickable once this question has
                // animated in.
                firstQuestion = true;
                drawBottomLV(500);
                newQuestion();
            }
        }, 1500);
    }

    public void finish(View v) {
    }

    public void skip(View v) {
    }

    /**
     * cogrot animates rotation from 0 to 0, so the cog does not move; it serves as a one-second
     * clock that repeats three times, four runs in all.
     */
    private void countdown() { //Called when the cog has scaled in
        log("countDown");
        cogrot.setDuration(1000);
        cogrot.setInterpolator(new DecelerateInterpolator(2));
        // Start shows 3 and sets countdown to 2. The first repeat shows 2 and starts the 3 s line
        // drawing, the second shows 1, and the third finds 0, shows BEEP, starts the music and
        // sets -1. The end then asks the first question about 4 s after the cog appears.
        cogrot.setRepeatCount(3);

        cogrot.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                log("cogrot onAnimationStart");
                countdownTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                countdownTV.setText(String.format(Locale.getDefault(), "%d", countdown));
                MusicPlayer.getInstance().playLowBeep();
                countdown--;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                log("cogrot onAnimationEnd");
                if (!cancel) { newQuestion(); }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                log("cogrot onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                log("cogrot onAnimationRepeat");
                if (countdown > 0) {
                    if (countdown == 2) { drawBottomLV(3000); }
                    countdownTV.setText(String.format(Locale.getDefault(), "%d", countdown));
                    MusicPlayer.getInstance().playLowBeep();
                    countdown--;
                }
                else if (countdown == 0) {
                    // Switches to the larger cogbeep text size for the final frame.
                    countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.cogbeep));
                    countdownTV.setTextColor(ContextCompat.getColor(TestActivity.this, R.color.blue));
                    countdownTV.setText(getResources().getString(R.string.beep));
                    ObjectAnimator countdowntvrot = ObjectAnimator.ofFloat(countdownTV, "rotation",0,-360);
                    countdowntvrot.setInterpolator(new DecelerateInterpolator(2));
                    countdowntvrot.setDuration(1000);
                    countdowntvrot.start();

                    MusicPlayer.getInstance().playCorrectBeep();
                    // The background music starts on the BEEP frame.
                    loopMediaPlayer.start();
                    countdown--; //Sets countdown to -1
                }
            }
        });
        cogrot.start();
    }

    /**
     * After a 1 s delay, sets the streak to 6, the count at which newRound shows all of Think. in
     * gold, and pulses both words. The next newRound counts on from 6.
     */
    public void bonusBoost() {
        log("bonusBoost");
        ScaleAnimation scaleUp = new ScaleAnimation(1.2f,1,1.2f,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(500);
        scaleUp.setInterpolator(new AccelerateInterpolator());
        Handler bonusBoostLater = new Handler();
        bonusBoostLater.postDelayed(new Runnable() {
            @Override
            public void run() {
                //set counter so it can finish this section
                bonusCounter = 6;
                thinkTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gold));
                fastTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                thinkTV.startAnimation(scaleUp);
                fastTV.startAnimation(scaleUp);
            }
        }, 1000);

    }

    private void newRound() { //Advances the music, updates the think/fast text and shows the bonus or the next question.
        log("newRound");

        // The counter comes from the loop player; each clause below pairs one counter value with
        // the lowest stage that lets the loop advance past it.
        int counter = loopMediaPlayer.getCounter();

        // For example, at stage 5 with counter 3 the loop advances, but with counter 4 it waits
        // until stage 6. From counter 5 onward the required stages step by two, and no clause
        // covers counter 8.
        boolean shouldIncrement =
                (stage >= 2 && counter == 0) ||
                (stage >= 3 && counter == 1) ||
                (stage >= 4 && counter == 2) ||
                (stage >= 5 && counter == 3) ||
                (stage >= 6 && counter == 4) ||
                (stage >= 8 && counter == 5) ||
                (stage >= 10 && counter == 6) ||
                (stage >= 12 && counter == 7);

        if (shouldIncrement) {
            // Advances only when the player reports it is ready; otherwise a later round tries
            // again.
            if (loopMediaPlayer.isReadyForIncrementing()) {
                loopMediaPlayer.incrementPlayers();
            }
        }
        // A wrong answer lowers the streak by one instead of clearing it.
        if (!wrong) {
            bonusCounter++;
            ScaleAnimation scaleUp = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleUp.setDuration(500);
            scaleUp.setInterpolator(new AccelerateInterpolator());
            thinkTV.startAnimation(scaleUp);
            fastTV.startAnimation(scaleUp);
        } else if (bonusCounter != 0) {
            bonusCounter--;
        }

        String thinkTVString ="";
        String fastTVstring = "";
        // Each count colors one more letter gold, first across Think. (6 characters) and then
        // across Fast. (5); for example, 8 gives all of Think. plus Fa. Counts 11 and 12 are fully
        // gold.
        switch (bonusCounter) {
            case 1: {

                thinkTVString ="<font color=#ffd700>T</font><font color=#2276e5>hink.</font>";
                fastTVstring = "<font color=#2276e5>Fast.</font>";
                break;
            }
            case 2: {
                thinkTVString ="<font color=#ffd700>Th</font><font color=#2276e5>ink.</font>";
                fastTVstring = "<font color=#2276e5>Fast.</font>";
                break;
            }
            case 3: {
                thinkTVString ="<font color=#ffd700>Thi</font><font color=#2276e5>nk.</font>";
                fastTVstring = "<font color=#2276e5>Fast.</font>";
                break;
            }
            case 4: {
                thinkTVString ="<font color=#ffd700>Thin</font><font color=#2276e5>k.</font>";
                fastTVstring = "<font color=#2276e5>Fast.</font>";
                break;
            }
            case 5: {
                thinkTVString ="<font color=#ffd700>Think</font><font color=#2276e5>.</font>";
                fastTVstring = "<font color=#2276e5>Fast.</font>";
                break;
            }
            case 6: {
                thinkTVString ="<font color=#ffd700>Think.</font>";
                fastTVstring = "<font color=#2276e5>Fast.</font>";
                break;
            }
            case 7: {
                thinkTVString ="<font color=#ffd700>Think.</font>";
                fastTVstring = "<font color=#ffd700>F</font><font color=#2276e5>ast.</font>";
                break;
            }
            case 8: {
                thinkTVString ="<font color=#ffd700>Think.</font>";
                fastTVstring = "<font color=#ffd700>Fa</font><font color=#2276e5>st.</font>";
                break;
            }
            case 9: {
                thinkTVString ="<font color=#ffd700>Think.</font>";
                fastTVstring = "<font color=#ffd700>Fas</font><font color=#2276e5>t.</font>";
                break;
            }
            case 10: {
                thinkTVString ="<font color=#ffd700>Think.</font>";
                fastTVstring = "<font color=#ffd700>Fast</font><font color=#2276e5>.</font>";
                break;
            }
            case 11: {
                thinkTVString ="<font color=#ffd700>Think.</font>";
                fastTVstring = "<font color=#ffd700>Fast.</font>";
                break;
            }
            case 12: {
                thinkTVString ="<font color=#ffd700>Think.</font>";
                fastTVstring = "<font color=#ffd700>Fast.</font>";
                break;
            }
            case 0: {
                thinkTVString ="<font color=#2276e5>Think.</font>";
                fastTVstring = "<font color=#2276e5>Fast.</font>";
                break;
            }
            default: {
                break;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            thinkTV.setText(Html.fromHtml(thinkTVString, Html.FROM_HTML_MODE_LEGACY));
            fastTV.setText(Html.fromHtml(fastTVstring, Html.FROM_HTML_MODE_LEGACY));
        } else {
            thinkTV.setText(Html.fromHtml(thinkTVString));
            fastTV.setText(Html.fromHtml(fastTVstring));
        }

        // Trace: setTimeDilation during a question leaves the counter at 0, so this round sets it
        // to 2, the next lowers it to 1, and the third resets the dilation to 1. Two following
        // questions therefore run with the dilated time.
        if (timeDilation != 1 && timeDilationCounter == 0) {
            timeDilationCounter = 2;
        } else if (timeDilationCounter == 2) {
            timeDilationCounter--;
        } else  {
            timeDilation = 1;
            timeDilationCounter = 0;
        }
        // Exactly 12 opens the bonus; the next question then waits for onDismiss.
        if (bonusCounter == 12) {
            loopMediaPlayer.quieter();
            showBonusDialog();

        } else {
            newQuestion();
        }
    }

    /**
     * Queues four outlines on bottomLV, each running from the cog centre round an arc and out to a
     * screen edge. It then feeds a fraction from 0 to 1 into drawPathsSim over the given duration.
     * Inner arcs have a radius of 10 grid heights and outer arcs 20, for example 200 px and 400 px
     * when dH is 20.
     */
    private void drawBottomLV(int duration) {
        log("drawBottomLV");

        //draw path method
        float arcPX = 10 * dH; //radius of inner arc

        Path topLVPath = new Path();

        topLVPath.moveTo(32 * dW, 32 * dH); //Set center point of circle.
        // addArc measures degrees clockwise from the 3 o'clock direction, so -45 sweeping 135 runs
        // from the upper right down to the bottom. The line then runs to (28, 60) and left to the
        // edge.
        topLVPath.addArc(new RectF(32 * dW - arcPX, 32 * dH - arcPX, 32 * dW + arcPX, 32 * dH + arcPX), -45, 135); //arc around.
        topLVPath.lineTo(28 * dW, 60 * dH);
        topLVPath.lineTo(0,60*dH);
        bottomLV.addPath(topLVPath, R.color.orange); //Add path to queue

        topLVPath.reset();
        topLVPath.moveTo(32*dW,32*dH); //Center point of circle.
        // Mirror of the first path: it starts at 135 (lower left) and sweeps 135 degrees to the
        // top, then runs to (36, 4) and right across to the view width.
        topLVPath.addArc(new RectF(32 * dW - arcPX, 32 * dH - arcPX, 32 * dW + arcPX, 32 * dH + arcPX), 135, 135); //arc
        topLVPath.lineTo(36 * dW, 4 * dH);
        topLVPath.lineTo(vW,4*dH);
        bottomLV.addPath(topLVPath, R.color.blue); //Add path to queue

        topLVPath.reset();
        topLVPath.moveTo(32 * dW, 32 * dH); //Set center point of circle.
        // Outer arcs use twice the radius and a 125-degree sweep.
        topLVPath.addArc(new RectF(32 * dW - arcPX * 2, 32 * dH - arcPX * 2, 32 * dW + arcPX * 2, 32 * dH + arcPX * 2), 135, 125); //arc around.
        topLVPath.lineTo(28 * dW, 4 * dH);
        topLVPath.lineTo(0, 4 * dH);
        bottomLV.addPath(topLVPath, R.color.orange); //Add path to queue

        topLVPath.reset();
        topLVPath.moveTo(32 * dW, 32 * dH); //Center point of circle.
        topLVPath.addArc(new RectF(32 * dW - arcPX * 2, 32 * dH - arcPX * 2, 32 * dW + arcPX * 2, 32 * dH + arcPX * 2), -45, 125); //arc
        topLVPath.lineTo(36 * dW, 60 * dH);
        topLVPath.lineTo(vW, 60*dH);
        bottomLV.addPath(topLVPath, R.color.blue); //Add path to queue

        // drawPathsSim receives the progress fraction on each frame; checkAnswers runs the
        // reverse, from 1 to 0, when play ends.
        ValueAnimator pathanimation = ValueAnimator.ofFloat(0f, 1f);
        pathanimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value = 0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                value = (float) animation.getAnimatedValue();
                bottomLV.drawPathsSim(value);
            }
        });
        pathanimation.setDuration(duration);
        pathanimation.start();
    }

    /**
     * The labels show stage and level, and QuestionGenerator picks a type and fills the question,
     * answer and option views. A 500 ms animation then spirals the options out and fades in the
     * question and answer while the cog spins once; its end starts the timer.
     */
    private void newQuestion() { //Create new question.

        log("newQuestion");
        log("STAGE: " + Integer.toString(stage) + " LEVEL: " + Integer.toString(level));

        stageTV.setText(String.format(Locale.getDefault(), "%d", stage));
        levelTV.setText(String.format(Locale.getDefault(), "%d", level));

        // The type has to be chosen before GenerateQuestion builds the content for the stage.
        questionGenerator.setRandomType();

        //Generate question
        questionGenerator.GenerateQuestion(stage);

        questionGenerator.setQuestionView(question);
        questionGenerator.setAnswerView(answerTV);
        questionGenerator.setOptionViews(optTV);

        //Place TextViews behind cog in preparation for animation
        float sourceX = cog.getX() - optTVw/2f + cog.getWidth()/2f;
        // These offsets put each option's centre on the cog's centre: a cog at x 400 that is 280
        // wide, with 120-wide options, gives sourceX 480.
        float sourceY = cog.getY() - optTVh/2f + cog.getHeight()/2f;
        float radius;

        // Larger screens use a smaller share of the width; a phone view 1080 wide gets a radius of
        // 0.4 x 1080 = 432 px.
        if (getResources().getBoolean(R.bool.issw720dp)) {
            radius = vW * 0.3f;
        } else if (getResources().getBoolean(R.bool.isTablet)) {
            radius = vW * 0.35f;
        }else {
            radius = vW * 0.4f;
        }

        //Options spiral out from the cog while question and answer fade in

        if (optTV.get(0).getVisibility() == View.INVISIBLE) {

            // Hidden options are first placed at the cog and shown, together with the question and
            // answer; otherwise checkAnswers has already moved them back to the cog.
            for (int i = 0; i < 7; i++) {
                optTV.get(i).setX(sourceX);
                optTV.get(i).setY(sourceY);
                optTV.get(i).setVisibility(View.VISIBLE);
            }
            question.setVisibility(View.VISIBLE);
            answerTV.setVisibility(View.VISIBLE);
        }

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                value = (float) animation.getAnimatedValue();

                for (int i = 0; i < 7; i++) {

                    // Each option starts at the centre and spirals out over one full turn while
                    // the radius grows from 0 to radius. At value 1 option i sits at angle
                    // 2πi/7, and option 0 is straight above the cog. Y is subtracted because
                    // screen y grows downward.
                    optTV.get(i).setX(Math.round(sourceX + radius * value
                            * (Math.sin(2 * i * Math.PI / 7 + value * 2 * Math.PI))));
                    optTV.get(i).setY(Math.round(sourceY - radius * value
                            * (Math.cos(2 * i * Math.PI / 7 + value * 2 * Math.PI))));
                }
                question.setAlpha(value);
                answerTV.setAlpha(value);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancel) {
                    // The timer length is the stage's level time scaled by timeDilation and cast
                    // to whole milliseconds, for example 4000 x 1.5 = 6000.
                    beginTimer((long) (timeDilation * gameSettings.getLevelTime(stage)));
                }
                if (firstQuestion) {
                    firstQuestion = false;
                    hint.setClickable(true);
                }
            }
        });
        valueAnimator.setDuration(500);
        valueAnimator.start();

        //Start cog spin
        RotateAnimation rotate =
                new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        // A view animation, separate from the rotation property that cogrotate animates.
        cog.startAnimation(rotate);

    }

    /**
     * Opens the answering window: taps count from here until cogrotate ends, and stopTime is
     * zeroed so a tap from the previous question is not reused.
     */
    private void beginTimer(Long levelTime) {
        log("beginTimer");
        //Set betweenQs to false so users can start hitting beep button
        betweenQs = false;

        startTime = System.nanoTime();
        stopTime = 0L;
        cogrotate.setDuration(levelTime);
        cogrotate.start();
    }

    //Method called when beep button is pressed
    public void selectAnswers(View v) {
        log("selectAnswers");

        // Stamped on every tap, so the recorded answer time runs to the last tap before the timer
        // ends.
        stopTime = System.nanoTime();

        // Taps are ignored for type 8 questions, and no answer time is kept for them.
        if (!betweenQs && questionGenerator.getType() != 8) { //if timer alive, and not speed type
            MusicPlayer.getInstance().playMetronomeOn();
            // QuestionGenerator records the selection on the options; checkAnswers later reads it
            // with checkSelections.
            questionGenerator.select(v, optTV);
        }
    }

    /**
     * Scores the question, records the mistake or success, and fades the question out. When the
     * fade ends it decides the next step: a continue or extra life at the fourth mistake, results
     * when the lives are gone, or otherwise a level or stage advance followed by newRound.
     */
    private void checkAnswers() { //called in listener when timer animation finished.

        log("checkAnswers");

        // Blocks taps and hints until the next timer starts.
        betweenQs = true;

        boolean correctAnswer;

        correctAnswer = questionGenerator.checkSelections(optTV);

        if (!correctAnswer) { //Incorrect

            wrong = true;
            MusicPlayer.getInstance().playWrongBeep();

            String tmp = null;

            // The red letters count mistakes so far: the first mistake reds the B, the third reds
            // BEE, and the fourth and fifth red the whole word.
            switch (nwrong) {
                case 0: {tmp = "<font color=#c90000>B</font><font color=#5ba2ff>EEP</font>";
                break;}
                case 1: {tmp = "<font color=#c90000>BE</font><font color=#5ba2ff>EP</font>";
                    break;}
                case 2: {tmp = "<font color=#c90000>BEE</font><font color=#5ba2ff>P</font>";
                    break;}
                case 3:
                case 4:
                {tmp = "<font color=#c90000>BEEP</font>";
                    break;}
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                countdownTV.setText(Html.fromHtml(tmp, Html.FROM_HTML_MODE_LEGACY));
            } else {
                countdownTV.setText(Html.fromHtml(tmp));
            }


            // The button background flashes red and fades back to blue over 500 ms.
            RichPathAnimator.animate(beepbuttonbackground.findFirstRichPath())
                    .fillColor(ContextCompat.getColor(this, R.color.red),ContextCompat.getColor(this, R.color.blue))
                    .duration(500)
                    .start();

            // nwrong is used as the index before it is increased.
            WrongAnswers[nwrong] = questionGenerator.getType(); //Add last mistake type to array.
            nwrong++;

        } else {

            wrong = false;
            MusicPlayer.getInstance().playCorrectBeep();

            //Add to reflection array;
            if (questionGenerator.getType() != 8) { answerTimes.add(stopTime - startTime); }

            // Counts correct answers only.
            switch (questionGenerator.getType()) { //Counts correct rounds per question group.
                case 1:
                case 2: {
                    roundsPlayed[0]++;
                    break;
                }
                case 3:
                case 4: {
                    roundsPlayed[1]++;
                    break;
                }
                case 5:
                case 6: {
                    roundsPlayed[2]++;
                    break;
                }
                case 7: {
                    roundsPlayed[3]++;
                    break;
                }
                case 8: {
                    roundsPlayed[4]++;
                    break;
                }
                default: {
                    break;
                }
            }

            RichPathAnimator.animate(beepbuttonbackground.findFirstRichPath())
                    .fillColor(ContextCompat.getColor(this, R.color.green),ContextCompat.getColor(this, R.color.blue))
                    .duration(500)
                    .start();
            // 1,000,000,000 ns is one second.
            if (questionGenerator.getType() == 7 && stopTime - startTime < 1000000000) { whatHow = true; } //Under 1 second.
            // Each correct answer draws or recolors four circuit lines.
            animateCircuitLines();
        }

        //Move all option views back behind the cog and animate Q/A out
        float sourceX = cog.getX() - optTVw/2f + cog.getWidth()/2f;
        // The options jump back to the cog at once; only the question and the answer fade.
        float sourceY = cog.getY() - optTVh/2f + cog.getHeight()/2f;

        for (int i = 0; i < 7; i++) {

            optTV.get(i).setX(sourceX);
            optTV.get(i).setY(sourceY);
        }

        ValueAnimator finishAnimation = ValueAnimator.ofFloat(0f, 1f);
        finishAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            float value;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                question.setAlpha(1 - value);
                answerTV.setAlpha(1 - value);
            }
        });

        finishAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                log("optTVs rotated in");

                // Restores the size that was measured at first focus.
                for (int i = 0; i < 7; i++) {
                    ViewGroup.LayoutParams params = optTV.get(i).getLayoutParams();
                    params.height = optTVh;
                    params.width = optTVw;
                    optTV.get(i).setLayoutParams(params);
                }
                // Matches the out-of-lives test below: true at five mistakes, or at four if the
                // extra life has not yet been offered. At four, buyers get extraTurn at once and
                // others get the continue prompt; at five the results open. Otherwise level
                // advances, so stage 2 level 5 becomes stage 3 level 1.
                if (nwrong >= 4 && (nwrong != 4 || !hadExtraLife)) {

                    if (nwrong == 4) {
                        if (hasPurchased) {
                            hadExtraLife = true;
                            extraTurn();
                        } else {
                            continueAfterAd();
                        }
                    } else {
                        seeResults();
                    }

                } else {
                    if (level < 5) {
                        level++;
                        //keep stage

                    } else {
                        stage++;
                        level = 1;
                    }

                    newRound();
                }
            }
        });

        Animation rotate =
                new RotateAnimation(0f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setFillAfter(true);

        // When play is ending, the lines erase over 1 s after a 500 ms wait, and the fade shortens
        // to 100 ms after the same wait; when play continues, the fade lasts 500 ms with no delay.
        if (nwrong >= 4 && (nwrong != 4 || !hadExtraLife)) { //If out of lives
            ValueAnimator eraseLines = ValueAnimator.ofFloat(1f, 0f);
            eraseLines.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float value;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    value = (float) animation.getAnimatedValue();

                    bottomLV.drawPathsSim(value);
                }
            });
            eraseLines.setStartDelay(500); //Wait a bit to let previous answer animate in.
            eraseLines.setDuration(1000);
            eraseLines.start();
            finishAnimation.setDuration(100);
            finishAnimation.setStartDelay(500); //Wait a bit to let previous answer animate in.
            rotate.setDuration(1000);
            rotate.setStartOffset(500);
        } else  { //If going to continue
            finishAnimation.setDuration(500);
            finishAnimation.setStartDelay(200);
            finishAnimation.setStartDelay(0);
            rotate.setDuration(500);
            rotate.setStartOffset(200);
            rotate.setStartOffset(0);

        }
        finishAnimation.start();
    }

    /**
     * Stores the value unchanged; getLastBonusQuestion returns it, or -1 until it is set.
     */
    public void setLastBonusQuestion(int questionType) {
        log("setLastBonusQuestion");
        lastQuestion = questionType;
    }

    public int getLastBonusQuestion() {
        log("getLastBonusQuestion");
        return lastQuestion;
    }

    /**
     * Takes effect at the next timer start; newRound counts it down and restores 1 after two
     * rounds.
     */
    public void setTimeDilation(float dilation) {
        log("setTimeDilation");
        timeDilation = dilation;
    }

    private void animateCircuitLines() { //Draws in four paths per correct answer, then recolors them once all are drawn
        log("animateCircuitLines");
        // Until all 188 paths are drawn, each call grows paths n to n+3 over 500 ms; at n = 184 it
        // draws the last four, 184 to 187.
        if (nCircuitlines <= 184) {
            for (int i = nCircuitlines; i < nCircuitlines + 4; i++) {
                RichPathAnimator.animate(pathArray.get(i))
                        .trimPathEnd(0f, 1f)
                        .duration(500)
                        .start();

            }
        } else if (nCircuitlines <= 372) {
            int colortoset;

            // (n / 4) & 1 alternates from one call to the next: n = 188 gives 47, which is odd, so
            // orange; n = 192 gives 48, so blue.
            if ((nCircuitlines / 4 & 1) == 0) {
                colortoset = ContextCompat.getColor(this, R.color.blue);
            } else {
                colortoset = ContextCompat.getColor(this, R.color.orange);
            }

            // Subtracting 188 starts the walk again at path 0, so the recoloring follows the same
            // shuffled order as the drawing.
            for (int ii = (nCircuitlines - 188); ii < (nCircuitlines - 188) + 4; ii++) {

                // Animating from the current stroke color blends smoothly from whatever color the
                // path last had.
                int currentColor = pathArray.get(ii).getStrokeColor();

                   RichPathAnimator.animate(pathArray.get(ii))
                            .strokeColor(currentColor, colortoset)
                            .duration(500)
                            .start();

            }
        }
        // Grows on every call, so from 376 onward the method changes nothing.
        nCircuitlines += 4;
    }

    /**
     * Shows the continue prompt when a non-buyer makes a fourth mistake, and sets hadExtraLife so
     * that the offer is made only once. The two buttons ignore taps until the 500 ms fade-in
     * finishes.
     */
    private void continueAfterAd() {
        log("continueAfterAd");
        hadExtraLife = true;
        watchVideoB.setClickable(false);
        seeResultsB.setClickable(false);

        continueLayout.setVisibility(View.VISIBLE);
        ObjectAnimator continueHUD = ObjectAnimator.ofFloat(continueLayout, "Alpha", 0f, 1f);
        continueHUD.setDuration(500);

        continueHUD.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                watchVideoB.setClickable(true);
                seeResultsB.setClickable(true);
            }
        });
        continueHUD.start();

    }

    public void watchAdVideo (View v) {
        log("watchAdVideo");
        // videoAd is made only once billing has answered (setupAds); until then it is not loaded.
        if (videoAd != null && videoAd.isLoaded()) {
            videoAd.show();
            // The music is muted while the video plays; the close callback in setupAds restores
            // it.
            loopMediaPlayer.setVolume(0f);
        } else {
            // Otherwise the button text changes and the prompt stays open.
            watchVideoB.setText(getString(R.string.notloaded));
        }
    }

    /**
     * Handler for the prompt's button; it takes the same path as the internal call.
     */
    public void seeResults (View v) {
        seeResults();

    }

    /**
     * Fades the surrounding views and the music out over 500 ms, shrinks the circuit lines at once
     * and the cog and beep button after 500 ms, and opens results when the button finishes, about
     * 1 s in all.
     */
    private void seeResults() {

        log("seeResults");
        // Disables the prompt buttons and the hint so nothing can be triggered during the exit
        // animation.
        seeResultsB.setClickable(false);
        watchVideoB.setClickable(false);
        hint.setClickable(false);
        continueLayout.setVisibility(View.INVISIBLE);

        //deactivate answer circles
        for (int i = 0; i < 7; i++) {
            optTV.get(i).setVisibility(View.INVISIBLE);
        }

        ValueAnimator alphaAnimate = ValueAnimator.ofFloat(1f, 0f);
        alphaAnimate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                value = (float) animation.getAnimatedValue();
                  sound.setAlpha(value);
                  exit.setAlpha(value);
                  thinkTV.setAlpha(value);
                  fastTV.setAlpha(value);
                  hint.setAlpha(value);
                  gold.setAlpha(value);
                  goldImage.setAlpha(value);
                  background.setAlpha(value);
                  stageTV.setAlpha(value);
                  levelTV.setAlpha(value);
                  line.setAlpha(value);
                  whitegradient.setAlpha(value);
                // The music volume follows the same 1-to-0 fade as the views.
                loopMediaPlayer.setVolume(value);
            }
        });
        alphaAnimate.setDuration(500);
        alphaAnimate.start();

        ScaleAnimation scaleDownCircuitLines = new ScaleAnimation(1,0,1,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.33f);
        scaleDownCircuitLines.setDuration(500);
        scaleDownCircuitLines.setFillAfter(true);
        scaleDownCircuitLines.setInterpolator(new AccelerateInterpolator());

        ScaleAnimation scaleDownCog = new ScaleAnimation(1,0,1,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleDownCog.setDuration(500);
        scaleDownCog.setStartOffset(500);
        scaleDownCog.setFillAfter(true);
        scaleDownCog.setInterpolator(new AccelerateInterpolator());

        ScaleAnimation scaleDownBeepButtonBackground = new ScaleAnimation(1,0,1,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDownBeepButtonBackground.setDuration(500);
        scaleDownBeepButtonBackground.setStartOffset(500);
        scaleDownBeepButtonBackground.setFillAfter(true);
        scaleDownBeepButtonBackground.setInterpolator(new AccelerateInterpolator());

        ScaleAnimation scaleDownBeepButton = new ScaleAnimation(1,0,1,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDownBeepButton.setDuration(500);
        scaleDownBeepButton.setStartOffset(500);
        scaleDownBeepButton.setFillAfter(true);
        scaleDownBeepButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Skipped after exit or back, so no results screen opens.
                if (!cancel) {
                    startResults();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleDownBeepButton.setInterpolator(new AccelerateInterpolator());

        circuitLines.startAnimation(scaleDownCircuitLines);

        cog.startAnimation(scaleDownCog);
        beepbuttonbackground.startAnimation(scaleDownBeepButtonBackground);
        beepbutton.startAnimation(scaleDownBeepButton);
    }

    /**
     * end() jumps cogrotate to its final value and fires its end listener, so checkAnswers runs at
     * once.
     */
    public void quickFire (View v) { //Ends the timer early
        log("quickFire");
        if (!cancel) {
            if (cogrotate.isRunning())
                cogrotate.end();

        }
    }

    /**
     * Converts answerTimes to seconds rounded to three significant figures: times of 1,234,567,890
     * and 2,000,000,000 ns give a minimum of 1.23 and a mean of 1.617 rounded to 1.62.
     */
    private void startResults() {
        log("startResults");
        // Ends the loop right away instead of waiting for it to finish.
        loopMediaPlayer.end(); //Force immediate exit from loop
        loopEnded = true;
        float minTime;
        float avTime;

        // With no timed correct answer, both values are set to 99.
        if (answerTimes.size() != 0) {

            minTime = new BigDecimal((double)Collections.min(answerTimes)
                                        / 1000000000d)
                                        .round(new MathContext(3))
                                        .floatValue();

            Long timeTotal = 0L;
            for (Long n: answerTimes) {
                timeTotal = timeTotal + n;
            }
            avTime = new BigDecimal(((double)timeTotal / 1000000000d) / (double)answerTimes.size())
                    .round(new MathContext(3))
                    .floatValue();


        } else {
            minTime = 99.00f;
            avTime = 99.00f;
        }

        // Start results activity
        Intent results = new Intent(TestActivity.this, ResultsActivity.class);
        results.putExtra(STAGE, stage);
        results.putExtra(LEVEL, level);
        // The vertical position of the countdown text goes along with the other extras.
        results.putExtra(BEEPH, countdownTV.getY());
        results.putExtra(MINTIME, minTime); //Rounded to 3 significant figures
        results.putExtra(AVERAGETIME, avTime);

        // WrongAnswers and roundsPlayed are sent as int arrays; mistake slots that were never
        // filled stay -1.
        results.putExtra(WRONGANSWERS, WrongAnswers); //int array
        results.putExtra(ROUNDSPLAYED, roundsPlayed);
        results.putExtra(WHATHOW, whatHow);
        results.putExtra(BONUSGOLD, bonusGold);

        startActivity(results);
        overridePendingTransition(0,0);

        finish();
    }

    /**
     * Spends 100 gold to have QuestionGenerator show a hint on option views, only for types below
     * 7 and only while the timer runs. The displayed count animates down over 1 s, and the balance
     * is reduced and saved only when that animation ends.
     */
    public void hint(View v) {
        log("hint");
        if (currentGold >= 100
                && questionGenerator.getType() < 7 //Cant do bonus
                && !betweenQs) { //can't trigger between questions
            questionGenerator.showHint(optTV);

            ValueAnimator countingGold = ValueAnimator.ofInt(currentGold, currentGold - 100);
            countingGold.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    int value = (int) animation.getAnimatedValue();

                    gold.setText(String.format(Locale.getDefault(), "%d", value));
                }
            });
            countingGold.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Saved with apply(), which writes to disk asynchronously.
                    currentGold -= 100;
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();

                    ed.putInt("Gold", currentGold);
                    ed.apply();

                    hint.setClickable(true);

                    // Below 100 gold the button turns gray and stays unclickable.
                    if (currentGold < 100) {
                        hint.setBackgroundResource(R.drawable.button_gray_unselected);
                        hint.setClickable(false);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    MusicPlayer.getInstance().playCoins();
                    // Blocks repeat taps during the 1 s count; the end listener re-enables the
                    // button unless fewer than 100 gold remain.
                    hint.setClickable(false);
                }
            });
            countingGold.setDuration(1000);
            countingGold.setInterpolator(new LinearInterpolator());
            countingGold.start();
        }
    }
}
