/*
 * Runs one level of a reflex game in which targets fall down lanes onto four bins, and the player
 * taps a bin while a target passes through it. onCreate reads the level's rows of lane digits from
 * an asset text file and sets the timings. onWindowFocusChanged measures the screen once. The
 * instructions, when present, lead to countdown, which starts a Timer that calls releaseTargets
 * once per period to launch one row of animated targets. Each target's animator updates the shared
 * binToggles state that binClick reads to score taps, and the first target of the last row to
 * finish calls showResults, which saves stars and gold and lets the buttons move on to the menu,
 * the next level or a retry.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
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
import com.google.android.gms.ads.InterstitialAd;
import com.richpath.RichPath;
import com.richpath.RichPathView;
import com.richpathanimator.RichPathAnimator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

public class ReflexActivity extends AppCompatActivity {

    private static final String TAG = "Reflex";
    private ConstraintLayout layout;
    private LinearLayout binLayout;
    /**
     * period is the gap in ms between released rows and dropTime is how long one target takes to
     * fall; onCreate divides both by the intent's speed factor. totalPoints is the best possible
     * score, points the current one, and currentRow the next row releaseTargets will launch.
     */
    private int level, nLanes, nRows, period = 1200, dropTime = 5000, totalPoints, currentRow=0, points=0;
    private final int lastLevel = 40;
    /**
     * For each row, the toggle state of the first bin tapped in a two-target row, or -1 before any
     * tap; binClick uses it to score the second tap.
     */
    private int[] firstToggle;
    /**
     * binToggles[row][lane] tracks where that row's target in that lane is relative to its bin: 0
     * outside, 1 partly inside, 2 in the central band. Animator updates write it and binClick
     * reads it.
     */
    private int[][] binToggles;
    /**
     * Screen geometry set once in onWindowFocusChanged: target size, screen width and layout
     * height, lane width, the start and end y of a fall, the start delays and step offset for
     * plain, red and white targets, and the message's resting position.
     */
    private float tW, vW, vH, lW, yInit, yFinal, whiteFactor, blueDelay, whiteDelay, messageX, messageY;
    /**
     * True for a row that contains a red target; binClick counts any tap matched to such a row as
     * a wrong target.
     */
    private boolean[] redToggles;
    private RichPathView targetZoneBack;
    private RichPath richPath;
    private Handler messageHandler;
    private Runnable messageRunnable;
    private TextView countdownTV, message, percent, gold, instructionsTV;
    private GifImageView gif;
    private ImageView cog, bottomHinge;
    private ImageView[] bins = new ImageView[4];
    private Random random;
    private Timer timer;
    private ObjectAnimator cogrot;
    private Button forwardB;
    private InterstitialAd interstitialAd;
    private boolean unlockedFullGame;
    private AlertDialog alertDialog;
    /**
     * endToggle lets showResults run only once per level; startUp limits the measuring in
     * onWindowFocusChanged to the first focus gain.
     */
    private Boolean endToggle = true, startUp;

    /**
     * showResults sets passed at 50 percent or more, and the forward button reads it. A back press
     * sets both cancel and end: cancel stops the countdown chain and end stops the release timer.
     * end is also set once the last row has been released.
     */
    private Boolean passed = false, cancel = false, end = false;

    /**
     * Non-empty trimmed lines of the level file, one string of lane digits per row.
     */
    private ArrayList<String> file = new ArrayList<>();
    private LinearLayout instructions, resultsBox, stars;
    private TextView resultsTV;
    private Button instructionsB;

    /**
     * Binds the views, starts the billing check and the ad load, and reads the level file into
     * rows and scoring arrays. It then either shows the instructions or starts the countdown
     * directly. Measurements that need a laid-out screen are left to onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reflex);
        startUp = true;
        unlockedFullGame = false;

        layout = findViewById(R.id.ReflexA_layout);
        binLayout = findViewById(R.id.ReflexA_binLayout);
        bottomHinge = findViewById(R.id.ReflexA_bottomHinge);
        cog = findViewById(R.id.ReflexA_cog);
        countdownTV = findViewById(R.id.ReflexA_countdownTV);
        targetZoneBack = findViewById(R.id.ReflexA_targetZoneBack);
        message = findViewById(R.id.ReflexA_message);
        resultsBox = findViewById(R.id.ReflexA_results);
        resultsTV = findViewById(R.id.ReflexA_resultsTV);
        percent = findViewById(R.id.ReflexA_percent);
        stars = findViewById(R.id.ReflexA_stars);
        gold = findViewById(R.id.ReflexA_gold);
        Button backB = findViewById(R.id.ReflexA_backB);
        forwardB = findViewById(R.id.ReflexA_forwardB);
        instructions = findViewById(R.id.ReflexA_instructions);
        instructionsTV = findViewById(R.id.ReflexA_instructionsTV);
        instructionsB = findViewById(R.id.ReflexA_instructionsB);
        gif = findViewById(R.id.ReflexA_gif);

        // The four bins are the first four children of binLayout, in lane order.
        for (int i=0; i<4; i++) {
            bins[i] = (ImageView)binLayout.getChildAt(i);
        }

        GameSettings gameSettings = new GameSettings(this);
        final BillingClient billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

            }
        }).build();
        // unlockedFullGame starts false and only changes here, when billing setup finishes with a
        // ready client, so ad and level-lock checks made before that see the game as locked.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (billingClient.isReady()) {
                    unlockedFullGame = gameSettings.hasPurchasedFullGame(billingClient);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });

        // The interstitial is requested up front so it may already be loaded when backClick or
        // forwardClick checks isLoaded.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        Typeface typefaceTech = Typeface.createFromAsset(getAssets(),  "fonts/NovaMono.ttf");
        Typeface typefaceHand = Typeface.createFromAsset(getAssets(),  "fonts/IndieFlower.ttf");
        message.setTypeface(typefaceTech);
        resultsTV.setTypeface(typefaceTech);
        percent.setTypeface(typefaceTech);
        gold.setTypeface(typefaceTech);
        backB.setTypeface(typefaceHand);
        forwardB.setTypeface(typefaceHand);
        instructionsTV.setTypeface(typefaceHand);
        instructionsB.setTypeface(typefaceHand);
        countdownTV.setTypeface(typefaceTech);

        resultsBox.setVisibility(View.INVISIBLE);

        // binClick shows the message and posts messageRunnable to hide it again after a second.
        messageHandler = new Handler();
        messageRunnable = new Runnable() {
            @Override
            public void run() {
                message.setVisibility(View.INVISIBLE);
            }
        };

        Intent intent = getIntent();
        // LEVEL picks the asset file, MESSAGE and GIF fill the instruction box, and SPEEDFACTOR
        // (default 1) divides both timings. At factor 2, 1200 and 5000 ms become 600 and 2500 ms.
        level = intent.getIntExtra("LEVEL", 0);
        String instructionString = intent.getStringExtra("MESSAGE");
        int instructionGif = intent.getIntExtra("GIF", 0);
        float speedFactor = intent.getFloatExtra("SPEEDFACTOR", 1);
        period = Math.round(period / speedFactor);
        dropTime = Math.round(dropTime / speedFactor);

        // Each non-empty line is one row, released in file order, whose characters are per-lane
        // digits. A row adds 2 to totalPoints unless it is "0000" or contains a red 3. That 2
        // matches what binClick awards for a great single tap or a great second tap of a double
        // row.
        String fileName = "ReflexLevels/level" + Integer.toString(level) + ".txt";
        AssetManager assetManager = getAssets();
        try {
            InputStream fin = assetManager.open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() != 0) {
                    file.add(line);
                    log(line);
                    if (!line.equals("0000") && line.indexOf('3')<0) {
                        totalPoints+=2;
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            log("Exception during file read-in");
            e.printStackTrace();
        }

        // The first row's length sets the lane count, so the file needs at least one non-empty
        // line; file.get(0) on an empty list throws.
        nLanes = file.get(0).length();
        nRows = file.size();

        binToggles = new int[nRows][nLanes];
        firstToggle = new int[nRows];
        redToggles = new boolean[nRows];

        // Every row gets a fresh four-entry toggle array, one entry per bin, and no recorded first
        // tap.
        for (int i=0; i<nRows; i++) {
            binToggles[i] = new int[] {0,0,0,0};
            firstToggle[i] = -1;
        }

        // random only jitters the feedback message's position in binClick.
        random = new Random();
        timer = new Timer();

        // Turns the cog one full turn anticlockwise; countdown attaches its delay, duration and
        // listeners.
        cogrot = ObjectAnimator.ofFloat(cog, "rotation", 0f, -360f);

        instructionsTV.setText(instructionString);
        if (instructionGif!=0) {
            gif.setImageResource(instructionGif);
        } else {
            instructions.removeView(gif);
        }

        // Runs after a layout pass, when the child heights are known, and sizes the instruction
        // box to its text, gif, button and padding. It then unregisters itself so the sizing
        // happens only once.
        instructionsB.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = instructionsTV.getHeight() + gif.getHeight() + instructionsB.getHeight() + instructions.getPaddingTop() + instructions.getPaddingBottom();
                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams)instructions.getLayoutParams();
                p.height = height;
                instructions.setLayoutParams(p);
                instructionsB.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Without an instruction message the countdown starts at once; otherwise instructionsRead
        // starts it after the box is dismissed.
        if (instructionString==null) {
            log("Message is null");
            countdown();
        } else {
            showInstructions();
        }

        // The dialog has no buttons and cannot be cancelled, so it stays up until a later onResume
        // sees the animator duration scale back at 1. The countdown and every target fall are
        // Animators, whose durations the system scale stretches or shrinks.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        GameSettings.hideUI(this);
    }

    /**
     * Runs once, on the first focus gain, to take measurements that need a laid-out screen; later
     * gains only re-hide the system UI. The values stay fixed for the rest of the level.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        if (hasFocus && startUp) {
            startUp = false;
            vW = getResources().getDisplayMetrics().widthPixels;
            vH = getResources().getDisplayMetrics().heightPixels;

            // vH is replaced by the layout's own height, the space in which target y positions are
            // set.
            vH = layout.getHeight();
            tW = getResources().getDimension(R.dimen.targetsize);
            lW = vW / nLanes;

            messageX = message.getX();
            messageY = message.getY();

            richPath = targetZoneBack.findFirstRichPath();

            // A target starts with its whole height above the top edge and ends with its top at
            // the bottom edge, so every fall covers vH + tW pixels in dropTime.
            yInit = -tW;
            yFinal = vH;

            //for white target:
            float targetWhiteShouldDropPast = vH + tW - bottomHinge.getHeight() - binLayout.getHeight() * 0.5f;
            float ratio = (targetWhiteShouldDropPast - 0.5f * tW) / (vH + tW); //0.5*tW is the centre of the white target!
            // ratio is the fraction of that fall given by the white target's drop point. blueDelay
            // uses the cube root of 2*ratio-1, so ratio must be at least 0.5, since Math.pow of a
            // negative base with exponent 1/3 is NaN. For ratio 0.75: 0.5 + 0.5*0.794 - 0.75 =
            // 0.147, about 734 ms of a 5000 ms drop.
            blueDelay = (float)(0.5 + 0.5*Math.pow(2*ratio-1,1f/3) - ratio) * dropTime;
            // whiteFactor is what remains of ratio after its largest whole ninth, so one step of
            // the nine-step white curve lands exactly on ratio. For ratio 0.75, floor(6.75) = 6,
            // so whiteFactor = 0.75 - 6/9 ≈ 0.083, and step 6 gives 6/9 + 0.083 = 0.75. whiteDelay
            // adds that fraction of dropTime, about 417 ms at 5000 ms, to blueDelay.
            whiteFactor = (float)(ratio - Math.floor(9*ratio)/9);
            whiteDelay = blueDelay + whiteFactor * dropTime;

        } else if(hasFocus) {
            GameSettings.hideUI(this);
        }
    }

    /**
     * Checks the system animator duration scale on every resume. The blocking dialog is shown when
     * the scale is anything but 1 and dismissed once it is back to 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 1F) {
            alertDialog.show();
        } else {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
    }

    /**
     * Sets cancel and end before leaving, so a countdown step or timer tick already posted does
     * not start the game or release more rows. It then opens the level menu with no transition and
     * finishes.
     */
    @Override
    public void onBackPressed() {
        log("onBackPressed");
        cancel = true;
        end = true;
        timer.cancel();
        Intent intent = new Intent(this, ReflexLevelMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }

    /**
     * Every log line goes out at warning level under the tag Reflex.
     */
    private void log(String x) {
        Log.w(TAG, x);
    }

    /**
     * Shows the instruction box with a half-second fade-in; the countdown waits until
     * instructionsRead hides it.
     */
    private void showInstructions() {
        instructions.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        instructions.startAnimation(fadeIn);
    }

    /**
     * Click handler for the instruction box: plays a click, hides the box and starts the
     * countdown.
     */
    public void instructionsRead(View view) {
        log("instructionsRead");
        MusicPlayer.getInstance().playMetronomeOn();
        instructions.setVisibility(View.INVISIBLE);
        countdown();
    }

    /**
     * Chains the pre-game sequence. At 500 ms the text reads ready and cogrot starts; it waits its
     * 1000 ms start delay, shows beep and spins for 1000 ms. The 500 ms fade then runs, and its
     * end calls startGame, so play begins about 3000 ms after this call. The delay, duration and
     * listeners below are set before the posted runnable runs, so they apply to that start.
     */
    private void countdown() {
        log("countDown");

        new Handler().postDelayed(new Runnable() {
            public void run() {
                countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.readybigsize));
                countdownTV.setTextColor(ContextCompat.getColor(ReflexActivity.this, R.color.altgreen));
                countdownTV.setText(getResources().getString(R.string.ready));
                MusicPlayer.getInstance().playLowBeep();
                cogrot.start();
            }
        }, 500);

        // Fades cog and countdown text to 40 percent opacity together; the end of this fade starts
        // the game.
        ObjectAnimator fadeOut1 = ObjectAnimator.ofFloat(cog,"Alpha", 1f, 0.4f);
        ObjectAnimator fadeOut2 = ObjectAnimator.ofFloat(countdownTV,"Alpha", 1f, 0.4f);
        final AnimatorSet AS = new AnimatorSet();
        AS.playTogether(fadeOut1, fadeOut2);
        AS.setDuration(500);
        AS.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // cancel is checked at each step, so a back press during the countdown does not
                // start a game in an activity that is finishing.
                if (!cancel) {
                    startGame();
                }
            }
        });

        cogrot.setStartDelay(1000);
        cogrot.setDuration(1000);
        cogrot.setInterpolator(new DecelerateInterpolator(2));
        cogrot.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                log("cogrot onAnimationStart");
                countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.cogbigbeep));
                countdownTV.setTextColor(ContextCompat.getColor(ReflexActivity.this, R.color.altgreen));
                countdownTV.setText(getResources().getString(R.string.beep));
                // The countdown text spins with the cog, using the same 1000 ms duration and
                // deceleration.
                ObjectAnimator cogRot2 = ObjectAnimator.ofFloat(countdownTV, "rotation", 0f, -360f);
                cogRot2.setInterpolator(new DecelerateInterpolator(2));
                cogRot2.setDuration(1000);
                cogRot2.start();
                MusicPlayer.getInstance().playCorrectBeep();
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                log("cogrot onAnimationEnd");
                if (!cancel) {
                    AS.start();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                log("cogrot onAnimationCancel");
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
                log("cogrot onAnimationRepeat");
            }
        });
    }

    /**
     * Arms a touch listener on each bin that reacts only to the initial press (ACTION_DOWN). It
     * then schedules releaseTargets every period ms, starting immediately.
     */
    private void startGame() {

        for (int i=0; i<4; i++) {
            final int bin = i ;
            bins[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        binClick(bin);
                        return true;
                    }
                    return false;
                }
            });
        }

        // Timer callbacks run on the Timer's own thread, so the work is posted to the UI thread,
        // where the views and game state are used. Once end is set, the next tick cancels the
        // timer instead of releasing a row.
        class targetTask extends TimerTask {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!end) {
                            releaseTargets();
                        } else {
                            timer.cancel();
                        }
                    }
                });
            }
        }

        timer.schedule( new targetTask(), 0, period);

    }

    /**
     * Launches one row. For each nonzero digit in currentRow it adds a target view in that lane
     * and starts a ValueAnimator that moves the view from yInit to yFinal over dropTime, updating
     * binToggles for that row and lane. It then advances currentRow, or at the last row sets end.
     */
    private void releaseTargets() {
        log("currentRow = " + Integer.toString(currentRow));
        final int[] line = new int[nLanes];
        // Each character is read as a digit with Character.getNumericValue: 0 is an empty lane,
        // and 1 to 4 pick the plain, orange, red and white drawables set below.
        for (int i=0; i<nLanes; i++) {
            line[i] = Character.getNumericValue(file.get(currentRow).charAt(i));
        }

        for (int i=0; i<nLanes; i++) {
            if (line[i]!= 0) {
                // Centres the target in its lane. With vW 1080 and four lanes, lW is 270, so a 200
                // px target in lane 2 sits at x = 540 + 35 = 575.
                float x = i*lW + (lW-tW)/2;
                final ImageView imageView = new ImageView(this);
                imageView.setX(x);
                imageView.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)tW, (int)tW);
                layout.addView(imageView, params);

                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                // row and lane are captured here because currentRow moves on at the next tick
                // while this animator is still running.
                final int row = currentRow;
                final int lane = i;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    float v;
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        v = (float) animation.getAnimatedValue();
                        float y = yInit + (yFinal - yInit) * v;
                        imageView.setY(y);

                        // Zones are recomputed each frame from binLayout, in terms of the target's
                        // top edge. greenStart is where the target's bottom meets the bins' inner
                        // top, and blueStart is one target height lower. blueFinish is the bins'
                        // height less twice the padding past greenStart, and greenFinish is the
                        // bins' height past blueStart. With bins at y 1500, padding 20, height 300
                        // and tW 200, these are 1320, 1520, 1580 and 1820.
                        float greenStart = binLayout.getY() + binLayout.getPaddingTop() - tW;
                        float blueStart = greenStart + tW;
                        float blueFinish = greenStart + binLayout.getHeight() - binLayout.getPaddingTop()*2;
                        float greenFinish = blueStart + binLayout.getHeight();
                        // White targets go straight from 0 to 2 inside the blue band and back to 0
                        // once past greenFinish, with no 1 state.
                        if (line[lane] == 4) {  //If white target
                            if (y > blueStart && y < blueFinish && binToggles[row][lane] == 0) {
                                binToggles[row][lane] = 2;
                                bins[lane].setImageResource(R.drawable.reflex_targetzone_blue);
                            } else if (y > greenFinish && binToggles[row][lane] == 2) {
                                binToggles[row][lane] = 0;
                                bins[lane].setImageResource(R.drawable.reflex_targetzone_red);
                                bins[lane].setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                            binClick(lane);
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                            }
                        } else {
                            // Other targets go 0 to 1 on entering the green band, 1 to 2 in the
                            // blue band, 2 to 1 after blueFinish and 1 to 0 past greenFinish. A
                            // tap therefore scores good near the edges and great in the middle.
                            if (y > greenStart && y < blueStart && binToggles[row][lane] == 0) {
                                binToggles[row][lane] = 1;
                                bins[lane].setImageResource(R.drawable.reflex_targetzone_blue);
                            } else if (y > blueStart && y < blueFinish && binToggles[row][lane] == 1) {
                                binToggles[row][lane] = 2;
                            } else if (y >= blueFinish && binToggles[row][lane] == 2) {
                                binToggles[row][lane] = 1;
                            } else if (y >= greenFinish && binToggles[row][lane] == 1) {
                                binToggles[row][lane] = 0;
                                bins[lane].setImageResource(R.drawable.reflex_targetzone_red);
                                bins[lane].setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                            binClick(lane);
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                });
                // The view is added before any start delay but shown only when the animation
                // starts, and it is removed at the end. The first target of the last row to end
                // shows the results, once, guarded by endToggle; other targets of that row may
                // still be falling.
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imageView.setVisibility(View.INVISIBLE);
                        layout.removeView(imageView);
                        if (row==nRows-1 && endToggle) {
                            showResults();
                            endToggle = false;
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                // Plain and red targets fall at constant speed after blueDelay, while orange
                // starts at once with HesitateInterpolator. White waits whiteDelay and follows a
                // nine-step curve. Any other nonzero digit gets no image and keeps the default
                // interpolator.
                if (line[i]==1) {
                    imageView.setImageResource(R.drawable.reflex_target_levellist);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setStartDelay((long)blueDelay);
                } else if (line[i]==2) {
                    imageView.setImageResource(R.drawable.reflex_target_orange_levellist);
                    animator.setInterpolator(new HesitateInterpolator());
                } else if (line[i]==3) {
                    imageView.setImageResource(R.drawable.reflex_target_red_levellist);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setStartDelay((long)blueDelay);
                    redToggles[row] = true;
                } else if (line[i]==4) {
                    imageView.setImageResource(R.drawable.reflex_target_white_levellist);
                    animator.setStartDelay((long)whiteDelay);
                    // Holds each of nine positions for a ninth of dropTime, offset by whiteFactor.
                    // Input 0.5 gives (int)4.5 = 4, so the value is 4/9 + whiteFactor.
                    animator.setInterpolator(new TimeInterpolator() {
                        @Override
                        public float getInterpolation(float input) {
                            return ((int)(input*9)/9f + whiteFactor);
                        }
                    });
                }
                animator.setDuration(dropTime);
                animator.start();
            }
        }
        // end is set in the same tick that released the last row, so the following tick cancels
        // the timer.
        if (currentRow < nRows-1) {
            currentRow++;
        } else {
            end = true;
        }
    }

    /**
     * Stops input, scores the level and shows the results panel. The percentage is points over
     * totalPoints, rounded: 17 of 20 gives 85 and two stars. With totalPoints 0 the division is
     * 0/0 = NaN, which Math.round turns into 0. The stored star count and gold rise only when the
     * new star count beats the stored one.
     */
    private void showResults() {
        for (ImageView i : bins) {
            i.setOnTouchListener(null);
        }
        SharedPreferences sPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        int startingGold = sPrefs.getInt("Gold", 0), finalGold;
        gold.setText(String.format(Locale.getDefault(),"%d", startingGold));
        SharedPreferences.Editor editor = sPrefs.edit();
        int oldStars = sPrefs.getInt("REFLEX_LEVEL" + Integer.toString(level), 0);
        int newStars=0;
        int percentp = Math.round((float)points/totalPoints*100);
        percent.setText(getString(R.string.perc, percentp));
        ImageView s1 = (ImageView)stars.getChildAt(0);
        ImageView s2 = (ImageView)stars.getChildAt(1);
        ImageView s3 = (ImageView)stars.getChildAt(2);

        // 100 percent is stored as 4 stars and shown as three brilliant stars. The 90, 80 and 50
        // percent thresholds give 3, 2 and 1, blanking the stars not earned. Below 50 the level
        // fails with 0 stars and passed stays false.
        if (percentp==100) {
            resultsTV.setText(getString(R.string.perfect2));
            s1.setImageResource(R.drawable.star_brilliant_levellist);
            s2.setImageResource(R.drawable.star_brilliant_levellist);
            s3.setImageResource(R.drawable.star_brilliant_levellist);
            passed = true;
            newStars = 4;
        } else if (percentp>=90) {
            resultsTV.setText(getString(R.string.pass));
            passed = true;
            newStars = 3;
        } else if (percentp>=80) {
            resultsTV.setText(getString(R.string.pass));
            s3.setImageResource(R.drawable.star_empty_levellist);
            passed = true;
            newStars = 2;
        } else if (percentp>=50) {
            resultsTV.setText(getString(R.string.pass));
            s2.setImageResource(R.drawable.star_empty_levellist);
            s3.setImageResource(R.drawable.star_empty_levellist);
            passed = true;
            newStars = 1;
        } else {
            resultsTV.setText(getString(R.string.fail));
            s1.setImageResource(R.drawable.star_empty_levellist);
            s2.setImageResource(R.drawable.star_empty_levellist);
            s3.setImageResource(R.drawable.star_empty_levellist);
        }
        // On a fail forwardB keeps its layout text, and forwardClick replays this level.
        if (passed && level == lastLevel) {
            forwardB.setText(getString(R.string.done));
        } else if (passed) {
            forwardB.setText(getString(R.string.next));
        }
        // Gold is paid only on improvement, as the difference between the two star tiers: 2 stars
        // then 4 earns 150 - 75 = 75.
        int deltaGold = 0;
        if (newStars > oldStars) {
            editor.putInt("REFLEX_LEVEL" + Integer.toString(level), newStars);
            deltaGold = getGoldGained(oldStars, newStars);
        }
        finalGold = startingGold + deltaGold;
        editor.putInt("Gold", finalGold);
        editor.apply();

        // Counts from the old total up to the new one over a second, after a one-second delay,
        // showing the running total beside the part still to come. It runs only when gold changed.
        ValueAnimator goldAnimator = ValueAnimator.ofInt(startingGold, finalGold);
        goldAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                gold.setText(String.format(getString(R.string.aplusb), value, (finalGold - value)));
            }
        });
        goldAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                gold.setText(String.format(Locale.getDefault(),"%d", finalGold));
            }
            @Override
            public void onAnimationStart(Animator animator) {
                MusicPlayer.getInstance().playCoins();
            }
        });
        goldAnimator.setDuration(1000);
        goldAnimator.setStartDelay(1000);
        goldAnimator.setInterpolator(new LinearInterpolator());

        if (startingGold != finalGold) {
            gold.setText(String.format(getString(R.string.aplusb), startingGold, deltaGold));
            goldAnimator.start();
        }

        // The results box slides in from one layout height above its laid-out position.
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(resultsBox, "y", resultsBox.getY()-vH, resultsBox.getY());
        slideUp.setDuration(500);
        slideUp.start();
        resultsBox.setVisibility(View.VISIBLE);
        // Finishing level 10 without the full game opens the unlock dialog over the results.
        if (level==10 && !unlockedFullGame) {
            FragmentManager fm = getFragmentManager();
            DonateDialog unlockFullGame = new DonateDialog();
            unlockFullGame.showImmersive(fm, getString(R.string.unlockfullgame_id));
        }
    }

    /**
     * Scores a tap on a bin. It finds the highest-index row whose toggle in this bin is nonzero
     * and gathers all nonzero toggles of that row, then decides by their count. One target scores
     * by its state and two use the first-tap rule. No toggled row, three or more targets, or a row
     * holding a red target each count as a miss or a wrong target.
     */
    private void binClick(int bin) {
        log("binClick");
        MusicPlayer.getInstance().playMetronomeOn();
        // The message is offset by -1, 0 or +1 times 5 percent of the width and 10 percent of the
        // height from its resting position.
        float x = messageX + vW * 0.05f * (random.nextInt(3) - 1);
        float y = messageY + vH * 0.1f * (random.nextInt(3) - 1);
        message.setX(x);
        message.setY(y);
        ArrayList<Integer> toggleList = new ArrayList<>();
        int toggledRow = -1;
        // The loop keeps the last match, so when two rows are in the same bin at once the
        // later-released row is scored.
        for (int i=0; i<nRows; i++) {
            if (binToggles[i][bin]!=0) toggledRow=i;
        }
        if (toggledRow!=-1) {
            for (int i=0; i < nLanes; i++) {
                if (binToggles[toggledRow][i] != 0) {
                    toggleList.add(binToggles[toggledRow][i]);
                }
            }
            if(redToggles[toggledRow]) {
                toggleList.clear();     //empties array list as if no toggles to make sure clicking on red target does not affect rest of game
            }
        }

        if (toggleList.size() == 1) {
            log("toggleSize1");
            // A scoring tap disarms the bin so the same target cannot score twice; the animator
            // re-arms it when the target leaves.
            if (toggleList.get(0) == 2 ) {
                log("Great");
                RichPathAnimator.animate(richPath)
                        .fillColor(ContextCompat.getColor(this, R.color.green), ContextCompat.getColor(this, R.color.black))
                        .duration(500)
                        .start();
                message.setText(getString(R.string.great));
                message.setTextColor(ContextCompat.getColor(this, R.color.altgreen));
                message.setRotation(0f);
                message.setVisibility(View.VISIBLE);
                points += 2;
                bins[bin].setOnTouchListener(null);
            } else if (toggleList.get(0) == 1) {
                log("good");
                RichPathAnimator.animate(richPath)
                        .fillColor(ContextCompat.getColor(this, R.color.orange), ContextCompat.getColor(this, R.color.black))
                        .duration(500)
                        .start();
                message.setText(getString(R.string.good));
                message.setTextColor(ContextCompat.getColor(this, R.color.orange));
                message.setRotation(30f);
                message.setVisibility(View.VISIBLE);
                points += 1;
                bins[bin].setOnTouchListener(null);
            }
        } else if (toggleList.size() == 2) {
            log("toggleSize2");
            // In a double row the first tap only records its bin's state and scores nothing. The
            // second tap scores 2 only if both tapped bins' states were 2, and 1 otherwise.
            if (firstToggle[toggledRow] == -1) {
                log("FirstToggle");
                // The stored state may be 1 or 2, and only this bin is disarmed, so the other bin
                // of the row stays live for the scoring tap.
                firstToggle[toggledRow] = binToggles[toggledRow][bin];
                bins[bin].setOnTouchListener(null);
            } else if (binToggles[toggledRow][bin] == 2 && firstToggle[toggledRow] == 2) {
                log("SecondToggle");
                RichPathAnimator.animate(richPath)
                        .fillColor(ContextCompat.getColor(this, R.color.green), ContextCompat.getColor(this, R.color.black))
                        .duration(500)
                        .start();
                message.setText(getString(R.string.great));
                message.setTextColor(ContextCompat.getColor(this, R.color.altgreen));
                message.setRotation(0f);
                message.setVisibility(View.VISIBLE);
                points += 2;
                bins[bin].setOnTouchListener(null);
            } else {
                log("good");
                RichPathAnimator.animate(richPath)
                        .fillColor(ContextCompat.getColor(this, R.color.orange), ContextCompat.getColor(this, R.color.black))
                        .duration(500)
                        .start();
                message.setText(getString(R.string.good));
                message.setTextColor(ContextCompat.getColor(this, R.color.orange));
                message.setRotation(30f);
                message.setVisibility(View.VISIBLE);
                points += 1;
                bins[bin].setOnTouchListener(null);
            }
        } else {
            // Reached with no toggled row, with three or more targets in the row, or with a red
            // row. A tap on an empty bin costs 1 point, never going below 0. A wrong target costs
            // 5 and clamps at 0, so 3 points drop to 0.
            RichPathAnimator.animate(richPath)
                    .fillColor(ContextCompat.getColor(this, R.color.red), ContextCompat.getColor(this, R.color.black))
                    .duration(500)
                    .start();
            message.setTextColor(ContextCompat.getColor(this, R.color.red));
            message.setRotation(-30f);
            message.setVisibility(View.VISIBLE);
            if (toggledRow<0) {
                message.setText(getString(R.string.miss));
                if(points>0) {
                    points -= 1;
                }
            } else {
                message.setText(getString(R.string.wrongtarget));
                if(points>=5) {
                    points -= 5;
                } else {
                    points = 0;
                }
            }
        }
        // Removing the pending hide first restarts the one-second display on each tap.
        messageHandler.removeCallbacks(messageRunnable);
        messageHandler.postDelayed(messageRunnable, 1000);
        log("binClickEnd");
    }

    public void exit(View view) {
        log("exit");
        onBackPressed();
    }

    /**
     * Leaves for the level menu. On levels divisible by 3 with the game locked and an ad loaded,
     * the ad is shown first and the menu opens when it closes.
     */
    public void backClick(View view) {
        log("backClick");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent = new Intent(ReflexActivity.this, ReflexLevelMenuActivity.class);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        });
        if (interstitialAd.isLoaded() && level%3==0 && !unlockedFullGame) {
            interstitialAd.show();
        } else {
            Intent intent = new Intent(this, ReflexLevelMenuActivity.class);
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();
        }
    }

    /**
     * Moves on from the results: to the challenges menu after passing the last level, to the next
     * level after a pass, and to this level again after a fail. When the same ad condition as
     * backClick holds, the ad is shown first and its close listener makes the same choice.
     */
    public void forwardClick(View view) {
        log("forwardClick");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (passed && level==lastLevel) {
                    log("passedAndLastLevel");
                    returnToChallengesMenu();
                } else if (passed) {
                    log("passed");
                    startLevel(level + 1);
                } else {
                    startLevel(level);
                }
            }
        });
        if (interstitialAd.isLoaded() && level%3==0 && !unlockedFullGame) {
            interstitialAd.show();
        } else if (passed && level==lastLevel) {
            log("passedAndLastLevel");
            returnToChallengesMenu();
        } else if (passed) {
            log("passed");
            startLevel(level + 1);
        } else {
            startLevel(level);
        }
    }

    /**
     * Opens the challenges screen and finishes this one with no transition animation.
     */
    private void returnToChallengesMenu() {
        Intent i = new Intent(this, ChallengesActivity.class);
        finish();
        overridePendingTransition(0, 0);
        startActivity(i);
    }

    /**
     * Builds the intent for a level with that level's fixed extras: instruction text and gif on
     * some levels, a speed factor on others. Levels with no entry get the defaults: factor 1, no
     * instructions, and a countdown that starts at once. From level 6 on, a locked game opens the
     * shop dialog and stays here instead of starting the level.
     */
    private void startLevel(int newLevel) {
        Intent intent = new Intent(this, ReflexActivity.class);
        intent.putExtra("LEVEL", newLevel);
        if (newLevel==1) {
            intent.putExtra("MESSAGE", getString(R.string.reflexinstructions1));
            intent.putExtra("GIF", R.drawable.reflex_example_1);
        } else if (newLevel==3) {
            intent.putExtra("MESSAGE", getString(R.string.reflexinstructions2));
            intent.putExtra("GIF", R.drawable.reflex_example_2);
        } else if (newLevel==5) {
            intent.putExtra("MESSAGE", getString(R.string.reflexinstructions3));
            intent.putExtra("SPEEDFACTOR", 1.2f);
        } else if (newLevel==6) {
            intent.putExtra("SPEEDFACTOR", 1.4f);
        } else if (newLevel==7) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==8) {
            intent.putExtra("MESSAGE", getString(R.string.reflexinstructions4));
            intent.putExtra("GIF", R.drawable.reflex_target_orange_levellist);
        } else if (newLevel==9) {
            intent.putExtra("SPEEDFACTOR", 1.2f);
        } else if (newLevel==11) {
            intent.putExtra("SPEEDFACTOR", 1.5f);
        } else if (newLevel==12) {
            intent.putExtra("MESSAGE", getString(R.string.reflexinstructions5));
            intent.putExtra("GIF", R.drawable.reflex_target_red_levellist);
        } else if (newLevel==13) {
            intent.putExtra("SPEEDFACTOR", 2f);
        } else if (newLevel==14) {
            intent.putExtra("SPEEDFACTOR", 2f);
        } else if (newLevel==15) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==16) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==17) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==18) {
            intent.putExtra("SPEEDFACTOR", 4f);
        } else if (newLevel==19) {
            intent.putExtra("MESSAGE", getString(R.string.reflexinstructions6));
            intent.putExtra("GIF", R.drawable.reflex_target_white_levellist);
        } else if (newLevel==20) {
            intent.putExtra("SPEEDFACTOR", 2f);
        } else if (newLevel==21) {
            intent.putExtra("SPEEDFACTOR", 2f);
        } else if (newLevel==22) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==23) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==24) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==25) {
            intent.putExtra("SPEEDFACTOR", 2f);
        } else if (newLevel==26) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==27) {
            intent.putExtra("SPEEDFACTOR", 4f);
        } else if (newLevel==28) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==29) {
            intent.putExtra("SPEEDFACTOR", 5f);
        } else if (newLevel==30) {
            intent.putExtra("SPEEDFACTOR", 4.5f);
        } else if (newLevel==31) {
            intent.putExtra("SPEEDFACTOR", 3f);
        } else if (newLevel==32) {
            intent.putExtra("SPEEDFACTOR", 4f);
        } else if (newLevel==33) {
            intent.putExtra("SPEEDFACTOR", 4f);
        } else if (newLevel==34) {
            intent.putExtra("SPEEDFACTOR", 4f);
        } else if (newLevel==35) {
            intent.putExtra("SPEEDFACTOR", 5f);
        } else if (newLevel==36) {
            intent.putExtra("SPEEDFACTOR", 5f);
        } else if (newLevel==37) {
            intent.putExtra("SPEEDFACTOR", 4f);
        } else if (newLevel==38) {
            intent.putExtra("SPEEDFACTOR", 4f);
        } else if (newLevel==39) {
            intent.putExtra("SPEEDFACTOR", 4f);
        } else if (newLevel==40) {
            intent.putExtra("SPEEDFACTOR", 4f);
        }

        if (newLevel>=6 && !unlockedFullGame) {
            FragmentManager fm = getFragmentManager();
            GoToShopDialog goToShop = new GoToShopDialog();
            goToShop.showImmersive(fm);
        } else {
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Maps stars to cumulative gold tiers of 0, 50, 75, 100 and 150 and returns the new tier minus
     * the old, so a replay pays only the increase: 1 star then 3 stars gives 100 - 50 = 50.
     * oldStars has no case for 4, since the caller only calls this when newStars is larger and 4
     * is the highest.
     */
    private int getGoldGained (int oldStars, int newStars) {
        int gold=0;
        switch (newStars) {
            case 1:  gold=50; break;
            case 2:  gold=75; break;
            case 3:  gold=100; break;
            case 4:  gold=150; break;
        }
        switch (oldStars) {
            case 1:  gold-=50; break;
            case 2:  gold-=75; break;
            case 3:  gold-=100; break;
        }
        return gold;
    }

}
