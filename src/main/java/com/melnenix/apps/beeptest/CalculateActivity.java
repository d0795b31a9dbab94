/*
 * Runs one level of a puzzle in which the player drags operation tiles onto a shown number to
 * reach a target. onCreate reads the level's asset file into the target, one starting number or
 * two joined by an operation, and the option codes. It then shows optional instructions before a
 * countdown whose last animation calls showNumbers to build the tiles. Each drop in MyDragListener
 * rewrites a number view. endGame runs when getCurrentTotal equals the target or no tiles remain,
 * and showResults scores the gap, stores stars and gold in shared preferences and slides in the
 * results box.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

public class CalculateActivity extends AppCompatActivity {
    private static final String TAG = "Calculate";
    private ConstraintLayout layout;
    private LinearLayout optionBox1;
    private LinearLayout optionBox2;
    private TextView answerTV;
    private TextView leftNumberTV;
    private TextView rightNumberTV;
    private TextView centralNumberTV;
    private TextView instructionsTV;
    private GifImageView gif;
    private ImageView cog;
    private ImageView restartB;
    private TextView countdownTV;
    private TextView resultsTV;
    private TextView percent;
    private TextView gold;
    private LinearLayout resultsBox;
    private LinearLayout stars;
    private Button instructionsB;
    private Button forwardB;
    private LinearLayout instructions;
    /**
     * Level number from the LEVEL extra; it picks the asset file and drives the instruction, ad,
     * donate and shop checks.
     */
    private int level;
    /**
     * Target value, taken from the first entry of the level file.
     */
    private int answer;
    /**
     * Operation letter joining the two numbers; set only in two-number levels and read by
     * getCurrentTotal.
     */
    private String operation;
    private int leftNumber;
    private int rightNumber;
    private int centralNumber;
    /**
     * Starting total used by showResults for the start gap; in division levels it is held in
     * tenths, so 7 and 2 give 35.
     */
    private int initialTotal;
    /**
     * Count of tiles not yet dropped: each drop decrements it, restart resets it, and reaching
     * zero ends the game.
     */
    private int numberOptions;
    /**
     * Screen density, captured on first window focus and used to turn the tile margins into
     * pixels.
     */
    private float dp;
    private float vH; //for result box animations
    /**
     * Cog rotation started by the countdown; its end starts the fade that reveals the board.
     */
    private ObjectAnimator cogrot;
    /**
     * Tile views in the same order as options, so a dropped view's index finds its option code.
     */
    private ArrayList<TextView> optionsTVs = new ArrayList<>();
    /**
     * True until the first window focus, when measurements are taken.
     */
    private Boolean startUp = true;
    /**
     * Set on back press so pending countdown callbacks stop before building the board.
     */
    private Boolean cancel = false;
    /**
     * Set by showResults when the score earns at least one star; forwardClick uses it to choose
     * next level or retry.
     */
    private Boolean passed = false;
    /**
     * Stays false until the billing connection reports a purchase, so anything checked earlier
     * treats the game as locked.
     */
    private boolean unlockedFullGame = false;
    /**
     * Blocking notice that onResume shows while the animator duration scale differs from 1.0.
     */
    private AlertDialog alertDialog;
    /**
     * Trimmed, non-blank entries of the level file, in order.
     */
    private ArrayList<String> file = new ArrayList<>();
    /**
     * Highest level; passing it turns the forward button into a done button that leads to the
     * challenges screen.
     */
    private int lastLevel = 40;
    /**
     * Option codes from the level file: a letter m, p, t or d followed by the operand.
     */
    private ArrayList<String> options = new ArrayList<>();
    /**
     * Interstitial loaded once in onCreate; backClick and forwardClick show it when it is ready.
     */
    private InterstitialAd interstitialAd;

    /**
     * Binds views, starts billing and ad loading, parses the level file, then chooses between
     * instructions and the countdown; the animation-scale dialog is built last so onResume can
     * show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate);

        layout = findViewById(R.id.CalcA_layout);
        optionBox1 = findViewById(R.id.CalcA_optionBox1);
        optionBox2 = findViewById(R.id.CalcA_optionBox2);
        TextView goal = findViewById(R.id.CalcA_goal);
        restartB = findViewById(R.id.CalcA_restart);
        answerTV = findViewById(R.id.CalcA_answer);
        centralNumberTV = findViewById(R.id.CalcA_centralNumber);
        leftNumberTV = findViewById(R.id.CalcA_leftNumber);
        rightNumberTV = findViewById(R.id.CalcA_rightNumber);
        ImageView operationIV = findViewById(R.id.CalcA_operation);
        cog = findViewById(R.id.CalcA_cog);
        countdownTV = findViewById(R.id.CalcA_countdownTV);
        resultsBox = findViewById(R.id.CalcA_results);
        resultsTV = findViewById(R.id.CalcA_resultsTV);
        percent = findViewById(R.id.CalcA_percent);
        stars = findViewById(R.id.CalcA_stars);
        gold = findViewById(R.id.CalcA_gold);
        Button backB = findViewById(R.id.CalcA_backB);
        forwardB = findViewById(R.id.CalcA_forwardB);
        instructions = findViewById(R.id.CalcA_instructions);
        instructionsTV = findViewById(R.id.CalcA_instructionsTV);
        instructionsB = findViewById(R.id.CalcA_instructionsB);
        gif = findViewById(R.id.CalcA_gif);

        final GameSettings gameSettings = new GameSettings(this);
        // The purchase-update callback is left empty; the client is only used to check an existing
        // purchase once connected.
        final BillingClient billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                //not used
            }
        }).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // This runs asynchronously after setup, so the banner loads only once the purchase
                // check finds the full game not owned.
                if (billingClient.isReady()) {
                    unlockedFullGame = gameSettings.hasPurchasedFullGame(billingClient);
                    if (!unlockedFullGame) {
                        AdView adBanner = findViewById(R.id.CalcA_adbanner);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adBanner.loadAd(adRequest);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                //not used
            }
        });

        // Requested up front so it has time to load before a navigation button is tapped.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialAdRequest);


        // LEVEL defaults to 0, a missing MESSAGE means no instructions, and a GIF of 0 means no
        // picture.
        level = getIntent().getIntExtra("LEVEL", 0);
        String message = getIntent().getStringExtra("MESSAGE");
        int gifResourceID = getIntent().getIntExtra("GIF", 0);
        Typeface novaMono = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        Typeface indieFlower = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        goal.setTypeface(indieFlower);
        answerTV.setTypeface(novaMono);
        centralNumberTV.setTypeface(novaMono);
        leftNumberTV.setTypeface(novaMono);
        rightNumberTV.setTypeface(novaMono);
        resultsTV.setTypeface(novaMono);
        percent.setTypeface(novaMono);
        gold.setTypeface(novaMono);
        backB.setTypeface(indieFlower);
        forwardB.setTypeface(indieFlower);
        instructionsTV.setTypeface(indieFlower);
        instructionsB.setTypeface(indieFlower);
        countdownTV.setTypeface(novaMono);

        if (level < 3) {
            answerTV.setClickable(false);
        }

        // For example, level 7 reads CalculateLevels/level7.txt. Entries are trimmed and blank
        // ones dropped, so the indexes used below count only non-blank entries.
        String filePath = "CalculateLevels/level" + Integer.toString(level) + ".txt";
        try {
            InputStream inputStream = getAssets().open(filePath);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                file.add(line);
                log(line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            log("Exception during file read-in");
            e.printStackTrace();
        }

        // Entry 0 is the target. When entry 2 is found within "mptd", entries 1 and 3 are the two
        // numbers, entry 2 the operation, and options start at entry 4; otherwise entry 1 is the
        // single starting number and options start at entry 2.
        answer = Integer.parseInt(file.get(0));
        if ("mptd".contains(file.get(2))) {
            leftNumberTV.setVisibility(View.VISIBLE);
            rightNumberTV.setVisibility(View.VISIBLE);
            leftNumber = Integer.parseInt(file.get(1));
            rightNumber = Integer.parseInt(file.get(3));

            for (int i = 4; i < file.size(); i++) {
                options.add(file.get(i));
            }
            // Image kept if no case below matches.
            int id = R.drawable.back;
            switch (file.get(2)) {
                // m = minus, p = plus, t = times, d = divide
                case "m":
                    initialTotal = leftNumber - rightNumber;
                    id = R.drawable.minus;
                    break;
                case "p":
                    initialTotal = leftNumber + rightNumber;
                    id = R.drawable.question_add;
                    break;
                case "t":
                    initialTotal = leftNumber * rightNumber;
                    id = R.drawable.question_multiply;
                    break;
                case "d":
                    // Kept in tenths and rounded: 7 ÷ 2 gives round(3.5 × 10) = 35, and 10 ÷ 3
                    // gives round(33.3) = 33.
                    initialTotal = Math.round((float) leftNumber / rightNumber * 10);
                    id = R.drawable.divide;
                    break;
            }
            operation = file.get(2);
            operationIV.setImageResource(id);
            operationIV.setVisibility(View.VISIBLE);

        } else {
            centralNumberTV.setVisibility(View.VISIBLE);
            centralNumber = Integer.parseInt(file.get(1));
            initialTotal = centralNumber;

            for (int i = 2; i < file.size(); i++) {
                options.add(file.get(i));
            }
        }

        // Every option counts as unused at the start.
        numberOptions = options.size();

        // Restart stays disabled until the countdown's fade finishes and builds the board.
        restartB.setClickable(false);

        // One full counter-clockwise turn; its timing and listeners are set in countdown.
        cogrot = ObjectAnimator.ofFloat(cog, "rotation", 0F, -360F);

        instructionsTV.setText(message);
        // Without a picture the GIF view is taken out of the panel, so it takes no space.
        if (gifResourceID != 0) {
            gif.setImageResource(gifResourceID);
        } else {
            instructions.removeView(gif);
        }

        // After the first layout pass, sizes the instructions panel to the heights of its text,
        // picture and button plus padding, then unregisters itself so this runs only once.
        instructionsB.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newHeight = instructionsTV.getHeight() + gif.getHeight() + instructionsB.getHeight() + instructions.getPaddingTop() + instructions.getPaddingBottom();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) instructions.getLayoutParams();
                layoutParams.height = newHeight;
                instructions.setLayoutParams(layoutParams);
                instructionsB.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // With no message the countdown starts at once; otherwise it starts when instructionsRead
        // is tapped.
        if (message == null) {
            log("Message is null");
            countdown();
        } else {
            showInstructions();
        }

        // The dialog has no buttons and cannot be cancelled, so it goes away only when onResume
        // finds the animation scale back at 1.0.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        GameSettings.hideUI(this);
    }

    /**
     * On the first focus the layout has been measured, so density and layout height are stored for
     * tile margins and the results slide; later focus gains hide the system UI again.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        log("onWindowFocusChanged");
        if (focused && startUp) {
            //do stuff on start up:
            startUp = false;
            dp = getResources().getDisplayMetrics().density;
            vH = layout.getHeight();
        } else {
            if (focused) {
                GameSettings.hideUI(this);
            }
        }
    }

    /**
     * The countdown, drop counting and gold animations all run on animators that this system
     * setting scales, so any value other than 1.0 keeps the blocking dialog up, and coming back
     * with 1.0 dismisses it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 1.0f) {
            alertDialog.show();
        } else if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");
        // Stops the cog and fade callbacks from building the board after this activity finishes.
        cancel = true;
        Intent intent = new Intent(this, CalculateLevelMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void log(String message) {
        Log.w(TAG, message);
    }

    /**
     * Shows the panel and fades it in over 500 ms.
     */
    private void showInstructions() {
        instructions.setVisibility(View.VISIBLE);
        AlphaAnimation aA = new AlphaAnimation(0.0f, 1.0f);
        aA.setDuration(500);
        instructions.startAnimation(aA);
    }

    /**
     * Click handler for the instructions button: plays a tick, hides the panel and starts the
     * countdown.
     */
    public void instructionsRead(View view) {
        MusicPlayer.getInstance().playMetronomeOn();
        instructions.setVisibility(View.INVISIBLE);
        countdown();

    }

    /**
     * After 500 ms the ready text appears and the cog rotation is started. The rotation waits 1000
     * ms, then turns for 1000 ms under the beep text, and its end starts a 500 ms fade of cog and
     * text whose end builds the board. That is about 3 s from this call to the tiles.
     */
    private void countdown() {
        log("countDown");
        // The Handler is created on the thread calling countdown, which is onCreate or a click, so
        // the runnable runs on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.readybigsize));
                countdownTV.setTextColor(ContextCompat.getColor(CalculateActivity.this, R.color.altgreen));
                countdownTV.setText(getResources().getString(R.string.ready));
                MusicPlayer.getInstance().playLowBeep();
                cogrot.start();
            }
        }, 500);

        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(cog, "Alpha", 1F, 0F);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(countdownTV, "Alpha", 1F, 0F);
        final AnimatorSet AS = new AnimatorSet();
        AS.playTogether(alpha1, alpha2);
        AS.setDuration(500);
        AS.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Skipped after a back press, so no tiles are built for a finishing activity;
                // restart becomes usable only here.
                if (!cancel) {
                    showNumbers();
                    restartB.setClickable(true);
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
                countdownTV.setTextColor(ContextCompat.getColor(CalculateActivity.this, R.color.altgreen));
                countdownTV.setText(getResources().getString(R.string.beep));
                ObjectAnimator beeprot = ObjectAnimator.ofFloat(countdownTV, "rotation", 0F, -360F);
                beeprot.setInterpolator(new DecelerateInterpolator(2));
                beeprot.setDuration(1000);
                beeprot.start();
                MusicPlayer.getInstance().playCorrectBeep();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                log("cogrot onAnimationEnd");
                // A back press during the turn prevents the fade and everything after it.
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
     * Writes the target and the starting number or numbers, which restart depends on to reset the
     * board, and gives each shown number view its own drop listener; the answer view gets none.
     */
    private void showNumbers() {
        answerTV.setText(String.format(Locale.getDefault(), "%d", answer));
        if (centralNumberTV.getVisibility() == View.VISIBLE) {
            centralNumberTV.setText(String.format(Locale.getDefault(), "%d", centralNumber));
            centralNumberTV.setOnDragListener(new MyDragListener());
        } else {
            leftNumberTV.setText(String.format(Locale.getDefault(), "%d", leftNumber));
            rightNumberTV.setText(String.format(Locale.getDefault(), "%d", rightNumber));
            leftNumberTV.setOnDragListener(new MyDragListener());
            rightNumberTV.setOnDragListener(new MyDragListener());
        }
        setupOptionBox();
    }

    /**
     * Splits the tiles into two columns, the first holding ceil(n / 2): with 5 options, indexes 0
     * to 2 go to column 1 and 3 to 4 to column 2. optionsTVs is filled in option order.
     */
    private void setupOptionBox() {
        TextView ev;
        int i;
        for (i = 0; i < options.size(); i++) {
            ev = createOptionTextView(options.get(i));
            optionsTVs.add(ev);
            if (i < Math.ceil(options.size() * 0.5f)) { // column 1
                optionBox1.addView(ev);
            } else { // column 2
                optionBox2.addView(ev);
            }
        }
    }

    /**
     * The label is the operation symbol, which stays empty for an unknown letter. Width wraps the
     * text, height fills the column, and margins are 10 dp on each side using the density stored
     * on first focus.
     */
    private TextView createOptionTextView(String optionCode) {
        // first character is the operation, second is the digit shown
        String symbol = "";
        switch (optionCode.charAt(0)) {
            case 'p':
                symbol = "+";
                break;
            case 'm':
                symbol = "\u2212";
                break;
            case 't':
                symbol = "\u00D7";
                break;
            case 'd':
                symbol = "\u00F7";
                break;
        }

        // The label takes the single character at index 1, while the drop handler parses every
        // character after index 0 as the operand.
        String optionText = symbol + optionCode.charAt(1);
        TextView ev = new TextView(this);
        ev.setText(optionText);
        ev.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calculateoptionsize));
        ev.setTextColor(ContextCompat.getColor(this, R.color.black));
        ev.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf"));
        ev.setGravity(Gravity.CENTER);
        // Each tile starts a drag when touched; endGame removes these listeners.
        ev.setOnTouchListener(new MyTouchListener());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = (int) (dp * 10);
        params.leftMargin = (int) (dp * 10);
        ev.setLayoutParams(params);
        return ev;
    }

    /**
     * Reads the totals back from the displayed text, so it reflects every drop. The single-number
     * mode returns that number. The two-number mode applies the operation, and division is
     * fractional, so 7 and 2 give 3.5, which never equals a whole target. An unknown operation
     * gives -9999.
     */
    private float getCurrentTotal() {
        if (centralNumberTV.getVisibility() == View.VISIBLE) {
            return Integer.parseInt(centralNumberTV.getText().toString());
        }
        float total = 0;
        int left = Integer.parseInt(leftNumberTV.getText().toString());
        int right = Integer.parseInt(rightNumberTV.getText().toString());
        switch (operation) {
            case "m":
                total = left - right;
                break;
            case "p":
                total = left + right;
                break;
            case "t":
                total = left * right;
                break;
            case "d":
                total = (float) left / right;
                log("d = " + Float.toString(total));
                break;
            default:
                total = -9999;
                break;
        }
        return total;
    }

    /**
     * Click handler that ends the level with whatever total is shown.
     */
    public void endEarly(View view) {
        endGame();
    }

    /**
     * Clearing the touch listeners stops further drags, and restart is disabled so the board
     * cannot be rebuilt under the results.
     */
    private void endGame() {
        for (TextView textView : optionsTVs) {
            textView.setOnTouchListener(null);
        }
        restartB.setClickable(false);
        showResults();
    }

    /**
     * Scores the gap between the current total and the target against the gap at the start, maps
     * them to 0 to 4 stars, keeps the best stars and the gold in package-named preferences,
     * animates the gold and slides the box in.
     */
    private void showResults() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        final int oldGold = prefs.getInt("Gold", 0);
        gold.setText(String.format(Locale.getDefault(), "%d", oldGold));
        SharedPreferences.Editor editor = prefs.edit();
        // Best stars stored for this level, 0 if never played; the key is, for example,
        // CALCULATE_LEVEL7.
        int previousStars = prefs.getInt("CALCULATE_LEVEL" + Integer.toString(level), 0);

        int gain = 0;
        resultsBox.removeView(percent);
        int score;
        int startDistance = Math.abs(answer - initialTotal);
        if (file.get(2).equals("d")) { // if it is a division question
            // Division scores are counted in tenths, like initialTotal. For example, 7 ÷ 2
            // against an answer of 3 gives ceil(0.5 × 10) = 5.
            score = (int) Math.ceil(Math.abs(getCurrentTotal() - answer) * 10);
            // The start gap in tenths, to match initialTotal: target 3 against 7 ÷ 2 gives |30 −
            // 35| = 5.
            startDistance = Math.abs(answer * 10 - initialTotal);
        } else {
            score = (int) Math.abs(getCurrentTotal() - answer);
        }
        final int newStarCount;
        final ImageView star1 = (ImageView) stars.getChildAt(0);
        final ImageView star2 = (ImageView) stars.getChildAt(1);
        final ImageView star3 = (ImageView) stars.getChildAt(2);
        // Tiers: a gap of 0 gives 4, under 3 gives 3, under 6 gives 2 only if the start gap was
        // over 5, under 11 gives 1 only if it was over 10, else fail. For target 20 from 5 (start
        // gap 15), ending on 24 gives 2 and 28 gives 1; from 12 (gap 8), ending on 28 fails.
        if (score == 0) {
            resultsTV.setText(getString(R.string.perfect2));
            centralNumberTV.setBackgroundResource(R.drawable.calculate_answerbox);
            star1.setImageResource(R.drawable.star_brilliant_levellist);
            star2.setImageResource(R.drawable.star_brilliant_levellist);
            star3.setImageResource(R.drawable.star_brilliant_levellist);
            passed = true;
            newStarCount = 4;
        } else if (score < 3) {
            resultsTV.setText(getString(R.string.pass));
            centralNumberTV.setBackgroundResource(R.drawable.calculate_answerbox);
            passed = true;
            newStarCount = 3;
        } else if ((score < 6) && (startDistance > 5)) {
            resultsTV.setText(getString(R.string.pass));
            centralNumberTV.setBackgroundResource(R.drawable.calculate_answerbox);
            star3.setImageResource(R.drawable.star_empty_levellist);
            passed = true;
            newStarCount = 2;
        } else if ((score < 11) && (startDistance > 10)) {
            resultsTV.setText(getString(R.string.pass));
            centralNumberTV.setBackgroundResource(R.drawable.calculate_answerbox);
            star2.setImageResource(R.drawable.star_empty_levellist);
            star3.setImageResource(R.drawable.star_empty_levellist);
            passed = true;
            newStarCount = 1;
        } else {
            resultsTV.setText(getString(R.string.fail));
            centralNumberTV.setBackgroundResource(R.drawable.calculate_numberbox_wrong);
            star1.setImageResource(R.drawable.star_empty_levellist);
            star2.setImageResource(R.drawable.star_empty_levellist);
            star3.setImageResource(R.drawable.star_empty_levellist);
            newStarCount = 0;
        }

        // When not passed, the forward button keeps its label and forwardClick retries the level.
        if (passed && level == lastLevel) {
            forwardB.setText(getString(R.string.done));
        } else if (passed) {
            forwardB.setText(getString(R.string.next));
        }

        // Gold is paid only for beating the stored best, so stored stars never go down. Going from
        // 1 to 3 stars pays 100 − 50 = 50.
        if (newStarCount > previousStars) {
            gain = getGoldGained(previousStars, newStarCount);
            editor.putInt("CALCULATE_LEVEL" + Integer.toString(level), newStarCount);
        }
        final int newGold = oldGold + gain;
        // Gold is written on every result, and stays the same when nothing was gained.
        editor.putInt("Gold", newGold);
        editor.apply();
        // Counts from old to new gold, labelling the counted value with the amount still to add.
        // It starts after 1 s, runs 1 s linearly, plays coins at its start and ends on the plain
        // total.
        ValueAnimator updater = ValueAnimator.ofInt(oldGold, newGold);
        updater.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int a = (Integer) animation.getAnimatedValue();
                gold.setText(String.format(getString(R.string.aplusb), a, newGold - a));
            }
        });
        updater.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                gold.setText(String.format(Locale.getDefault(), "%d", newGold));
            }

            @Override
            public void onAnimationStart(Animator animation) {
                MusicPlayer.getInstance().playCoins();
            }
        });
        updater.setDuration(1000);
        updater.setStartDelay(1000);
        updater.setInterpolator(new LinearInterpolator());
        // Runs only when gold changed; until the delay passes, the label shows the old gold plus
        // the gain.
        if (oldGold != newGold) {
            gold.setText(String.format(getString(R.string.aplusb), oldGold, gain));
            updater.start();
        }
        // Slides the box down from one layout height above its place over 500 ms; vH comes from
        // first focus.
        ObjectAnimator mover = ObjectAnimator.ofFloat(resultsBox, "y", resultsBox.getY() - vH, resultsBox.getY());
        mover.setDuration(500);
        mover.start();
        resultsBox.setVisibility(View.VISIBLE);
        // On level 10 without the full game, a donate dialog is offered over the results.
        if (level == 10 && !unlockedFullGame) {
            FragmentManager fm = getFragmentManager();
            DonateDialog donateDialog = new DonateDialog();
            donateDialog.showImmersive(fm, getString(R.string.unlockfullgame_id));
        }
    }

    /**
     * Drop target on the number views: it highlights on enter, restores on exit and at drag end,
     * and applies the dragged tile's operation on drop. Returning true for every event, including
     * the drag start, keeps the view receiving the rest of the drag.
     */
    class MyDragListener implements View.OnDragListener {
        int normalShape = R.drawable.calculate_numberbox;
        int enterShape = R.drawable.calculate_numberbox_active;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundResource(enterShape);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundResource(normalShape);
                    break;
                case DragEvent.ACTION_DROP:
                    MusicPlayer.getInstance().playTrebleTriangle();
                    // The tile counts as used before the result is known.
                    numberOptions--;

                    final TextView tv = (TextView) v;
                    // The local state is the tile view passed to startDrag; its index in
                    // optionsTVs matches its code in options.
                    TextView view = (TextView) event.getLocalState();
                    final String optionCode = options.get(optionsTVs.indexOf(view));
                    // Hidden rather than removed, so the other tiles keep their places.
                    view.setVisibility(View.INVISIBLE);
                    final int oldNumber = Integer.parseInt(tv.getText().toString());
                    final int option = Integer.parseInt(optionCode.substring(1));
                    final int newNumber;
                    // Integer arithmetic: 'd' truncates, so 7 dropped with a divide-by-2 tile
                    // gives 3; an unknown letter gives -99.
                    switch (optionCode.charAt(0)) {
                        case 'p':
                            newNumber = oldNumber + option;
                            break;

                        case 'm':
                            newNumber = oldNumber - option;
                            break;

                        case 't':
                            newNumber = oldNumber * option;
                            break;

                        case 'd':
                            newNumber = (oldNumber / option);
                            break;
                        default:
                            newNumber = -99;
                            break;
                    }

                    // Changes larger than 3 count up over 500 ms: 4 to 12 animates, 4 to 6 is set
                    // at once.
                    if (Math.abs(newNumber - oldNumber) > 3) {
                        ValueAnimator va = ValueAnimator.ofInt(oldNumber, newNumber);
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int a = (Integer) animation.getAnimatedValue();
                                tv.setText(String.format(Locale.getDefault(), "%d", a));
                            }
                        });
                        va.addListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                // While counting, this number view takes no drops and restart is
                                // disabled, so neither sees a half-counted value.
                                tv.setOnDragListener(null);
                                tv.setBackgroundResource(normalShape);
                                restartB.setClickable(false);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // A fresh listener is attached and restart enabled before the end
                                // check, which reads the final text.
                                tv.setOnDragListener(new MyDragListener());
                                restartB.setClickable(true);
                                // Uses the displayed total, so in two-number levels both numbers
                                // count; the level also ends once every tile is used.
                                if ((getCurrentTotal() == answer) || (numberOptions == 0)) {
                                    endGame();
                                }
                            }
                        });
                        va.setDuration(500);
                        va.setInterpolator(new LinearInterpolator());
                        va.start();
                    } else {
                        tv.setText(String.format(Locale.getDefault(), "%d", newNumber));
                        if ((getCurrentTotal() == answer) || (numberOptions == 0)) {
                            endGame();
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundResource(normalShape);
            }
            return true;
        }
    }

    /**
     * Starts a drag on finger down with the tile itself as local state; the clip data is empty
     * because the drop reads the local state. Other actions return false.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                MusicPlayer.getInstance().playMetronomeOn();
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(data, shadowBuilder, v, 0);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The option views are rebuilt from options, and the starting numbers are shown again with
     * fresh drag listeners and every option counted as unused.
     */
    public void restart(View view) {
        numberOptions = options.size();
        optionBox1.removeAllViews();
        optionBox2.removeAllViews();
        // Clearing the list keeps each tile's index equal to its option's index when showNumbers
        // appends again.
        optionsTVs.clear();
        showNumbers();
    }

    /**
     * Leaves for the level menu with no ad and no transition.
     */
    public void exit(View view) {
        log("exit");
        Intent intent = new Intent(this, CalculateLevelMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The ad listener is set first, so closing a shown ad leads to the same menu as the direct
     * path. The ad appears only when loaded, on levels divisible by 3 (0 included), and without
     * the full game.
     */
    public void backClick(View view) {
        log("backClick");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent;
                intent = new Intent(CalculateActivity.this, CalculateLevelMenuActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        if (interstitialAd.isLoaded() && level % 3 == 0 && !unlockedFullGame) {
            interstitialAd.show();
        } else {
            Intent intent = new Intent(this, CalculateLevelMenuActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Same ad gate as backClick; afterwards, passing the last level goes to the challenges screen,
     * passing another level starts the next, and failing restarts this one.
     */
    public void forwardClick(View view) {
        log("forwardClick");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (passed && level == lastLevel) { //done
                    log("passedAndLastLevel");
                    returnToChallengesMenu();
                } else if (passed) { // next
                    log("passed");
                    startLevel(level + 1);
                } else { // retry
                    startLevel(level);
                }
            }
        });
        if (interstitialAd.isLoaded() && level % 3 == 0 && !unlockedFullGame) {
            interstitialAd.show();
        } else {
            if (passed && level == lastLevel) { //done
                log("passedAndLastLevel");
                returnToChallengesMenu();
            } else if (passed) { // next
                log("passed");
                startLevel(level + 1);
            } else { // retry
                startLevel(level);
            }
        }
    }

    /**
     * Used after passing the last level.
     */
    private void returnToChallengesMenu() {
        Intent intent = new Intent(this, ChallengesActivity.class);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Levels 1, 3, 7 and 10 carry an instructions message and picture. Other levels carry no
     * MESSAGE, so the new activity starts its countdown directly.
     */
    private void startLevel(int nextLevel) {
        Intent intent = new Intent(this, CalculateActivity.class);
        intent.putExtra("LEVEL", nextLevel);

        if (nextLevel == 1) {
            intent.putExtra("MESSAGE", getString(R.string.calculateinstructions1));
            intent.putExtra("GIF", R.drawable.calculate_example1);
        } else if (nextLevel == 3) {
            intent.putExtra("MESSAGE", getString(R.string.calculateinstructions2));
            intent.putExtra("GIF", R.drawable.calculate_answerbox);
        } else if (nextLevel == 7) {
            intent.putExtra("MESSAGE", getString(R.string.calculateinstructions3));
            intent.putExtra("GIF", R.drawable.calculate_example2);
        } else if (nextLevel == 10) {
            intent.putExtra("MESSAGE", getString(R.string.calculateinstructions4));
            intent.putExtra("GIF", R.drawable.calculate_example3);
        }

        // From level 6 on without the full game, the shop dialog is shown and this activity stays
        // open; this also applies to retrying the current level.
        if (nextLevel >= 6 && !unlockedFullGame) {
            FragmentManager fm = getFragmentManager();
            GoToShopDialog goToShopDialog = new GoToShopDialog();
            goToShopDialog.showImmersive(fm);
        } else {
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Maps star counts to total gold earned, 1 → 50, 2 → 75, 3 → 100, 4 → 150, anything else 0,
     * and returns the difference: 0 to 4 pays 150, 2 to 4 pays 75.
     */
    private int getGoldGained(int oldStars, int newStars) {
        //total amount = 50 + 25 + 25 + 50 = 150

        int oldGold = 0;
        int newGold = 0;
        switch (newStars) {
            case 1:
                newGold = 50;
                break;

            case 2:
                newGold = 75;
                break;

            case 3:
                newGold = 100;
                break;

            case 4:
                newGold = 150;
                break;
        }

        switch (oldStars) {

            case 1:
                oldGold = 50;
                break;

            case 2:
                oldGold = 75;
                break;

            case 3:
                oldGold = 100;
                break;
        }
        return newGold - oldGold;
    }
}
