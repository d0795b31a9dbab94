/*
 * Runs one level of a memory game. It reads the level's sequence from an asset file, builds a
 * square grid of colored buttons, plays a countdown, then flashes cells round by round and scores
 * the player's taps against the same file rows. Control moves through callbacks rather than a
 * loop: the countdown's animator listeners call showSequence, which re-posts itself through a
 * Handler until it reaches a "--" separator or the end of the file, and then enables the cells.
 * cellClick advances nClicks and either starts the next round or calls showResults, so file,
 * nClicks, intervalRow, points and totalPoints are state these methods must keep in step.
 * showResults turns the score into stars and gold saved in SharedPreferences, and the forward and
 * back handlers choose the next screen, sometimes after an interstitial ad.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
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

public class MemoryActivity extends AppCompatActivity {

    private static final String TAG = "Memory";

    private ConstraintLayout layout;

    private TextView commands, turns;
    private LinearLayout grid;
    private ImageView gridOverlay, cog;
    private TextView countdownTV;
    private LinearLayout resultsBox;
    private TextView resultsTV, percent;
    private LinearLayout stars;
    private TextView gold;
    private Button forwardB;
    private LinearLayout instructions;
    private TextView instructionsTV;
    private Button instructionsB;
    private AlertDialog alertDialog;

    private ArrayList<Button> cells = new ArrayList<>();

    /**
     * True until the first window focus, so the layout height is captured once, after the layout
     * has been measured.
     */
    private Boolean startUp = true;
    /**
     * Set by onBackPressed; the countdown's animator callbacks check it before moving on, so
     * leaving during the countdown does not start the sequence.
     */
    private Boolean cancel = false;
    /**
     * Set by showResults when the score is at least 50 percent; forwardClick reads it to choose
     * between the next level and a replay.
     */
    private Boolean passed = false;
    /**
     * Full layout height, recorded on first focus; showResults slides the results box down from
     * this far above its resting place.
     */
    private float vH;
    private int level;
    /**
     * Non-blank, trimmed rows of the level file: row 0 holds the grid size, the later rows are
     * two-digit cells or "--" round separators.
     */
    private ArrayList<String> file = new ArrayList<>();
    private int nRows;
    /**
     * Level after which forward returns to the challenges menu instead of starting another level.
     */
    private int lastLevel = 40;
    /**
     * Index in file of the "--" row that ends the current round, or a value past the file's end
     * once no separator remains.
     */
    private int intervalRow = 0;
    /**
     * Grid size from the file's first row; the grid is rank by rank buttons.
     */
    private int rank;
    /**
     * Number of file rows consumed by taps, including the skipped "--" rows, so file.get(nClicks +
     * 1) is the row the next tap is checked against.
     */
    private int nClicks = 0;
    private int points = 0;
    /**
     * Starts as nRows and loses one per separator row, so it ends up as the number of scorable
     * taps used as the percentage denominator.
     */
    private int totalPoints;
    private ObjectAnimator cogrot;
    /**
     * Divides the sequence timings in showSequence; values above 1 play faster, 0.5 plays at half
     * speed. Defaults to 1.0 when the extra is missing.
     */
    private float speedFactor;
    private InterstitialAd interstitialAd;
    private GifImageView gif;
    /**
     * Stays false until the billing callback sets it, so the ad and shop checks treat the game as
     * locked until the purchase check has run.
     */
    private boolean unlockedFullGame = false;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory);

        layout = findViewById(R.id.MemoryA_layout);
        commands = findViewById(R.id.MemoryA_commands);
        turns = findViewById(R.id.MemoryA_turns);
        grid = findViewById(R.id.MemoryA_grid);
        gridOverlay = findViewById(R.id.MemoryA_gridOverlay);
        cog = findViewById(R.id.MemoryA_cog);
        countdownTV = findViewById(R.id.MemoryA_countdownTV);
        resultsBox = findViewById(R.id.MemoryA_results);
        resultsTV = findViewById(R.id.MemoryA_resultsTV);
        percent = findViewById(R.id.MemoryA_percent);
        stars = findViewById(R.id.MemoryA_stars);
        gold = findViewById(R.id.MemoryA_gold);
        Button backB = findViewById(R.id.MemoryA_backB);
        forwardB = findViewById(R.id.MemoryA_forwardB);
        instructions = findViewById(R.id.MemoryA_instructions);
        instructionsTV = findViewById(R.id.MemoryA_instructionsTV);
        instructionsB = findViewById(R.id.MemoryA_instructionsB);
        gif = findViewById(R.id.MemoryA_gif);

        // The listener does nothing; purchase state is read once when the billing connection
        // finishes setting up.
        final GameSettings gameSettings = new GameSettings(this);

        // PurchasesUpdatedListener is required by the builder, though there should be no updates
        final BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                        // Do nothing
                    }
                })
                .build();
        // Start connection
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Banner ads load only when the client is ready and GameSettings reports no
                // full-game purchase; if setup fails, unlockedFullGame keeps its false value.
                if (billingClient.isReady()) {
                    // Check purchases
                    unlockedFullGame = gameSettings.hasPurchasedFullGame(billingClient);
                    if (!unlockedFullGame) {
                        // Show ads if Fullgame isn't unlocked
                        AdView mAdView = findViewById(R.id.MemoryA_adbanner);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // this method is called when something went wrong
            }
        });


        // Loaded up front so it may already be loaded when backClick or forwardClick wants to show
        // it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());


        // The launching intent supplies the level number and, optionally, an instructions message,
        // a GIF resource id (0 meaning none) and a speed factor.
        level = getIntent().getIntExtra("LEVEL", 0);
        String message = getIntent().getStringExtra("MESSAGE");
        int gifResId = getIntent().getIntExtra("GIF", 0);
        speedFactor = getIntent().getFloatExtra("SPEEDFACTOR", 1.0f);

        // change fonts
        Typeface nova = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        Typeface indie = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        resultsTV.setTypeface(nova);
        percent.setTypeface(nova);
        gold.setTypeface(nova);
        backB.setTypeface(indie);
        forwardB.setTypeface(indie);
        commands.setTypeface(indie);
        turns.setTypeface(nova);
        instructionsTV.setTypeface(indie);
        instructionsB.setTypeface(indie);
        countdownTV.setTypeface(nova);

    // Read-in level file
        String fileToRead = "MemoryLevels/level" + Integer.toString(level) + ".txt";
        // Blank lines are dropped after trimming, so the row indexes used later count only lines
        // with content. On an IOException the list stays partial or empty, and the file.get(0)
        // below would then fail.
        try {
            InputStream inputStream = getAssets().open(fileToRead);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String rowToRead = "";
            while ((rowToRead = bufferedReader.readLine()) != null) {
                rowToRead = rowToRead.trim();
                if (rowToRead.length() != 0) {
                    file.add(rowToRead);
                    log(rowToRead);
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            log("Exception during file read-in");
            e.printStackTrace();
        }

        // Row 0 holds the grid size, so nRows counts every later row, separators included.
        nRows = file.size() - 1; // data on top row
        // Must run before the countdown, because showSequence(1) relies on intervalRow marking the
        // end of the first round.
        findInterval();
        totalPoints = nRows;
        // The grid size must be known before createGrid, which reads it for both loops and the
        // overlay.
        rank = Integer.parseInt(file.get(0));

        createGrid();
        // Built here but configured and started inside countdown.
        cogrot = ObjectAnimator.ofFloat(cog, "rotation", 0.f, -360.f);

        instructionsTV.setText(message);
        // Without a GIF the view is taken out of the instructions box so it takes no space.
        if (gifResId != 0)
            gif.setImageResource(gifResId);
        else
            instructions.removeView(gif);

        // Sizes the instructions box to the sum of its children's heights plus its padding once
        // layout has produced real heights, then removes itself so this runs only once.
        instructionsB.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = instructionsTV.getHeight() + gif.getHeight()
                        + instructionsB.getHeight() + instructions.getPaddingTop() + instructions.getPaddingBottom();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) instructions.getLayoutParams();
                layoutParams.height = height;
                instructions.setLayoutParams(layoutParams);
                instructionsB.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Start countdown, fade-in instructions for new levels
        if (message == null) {
            // Without a message, for example on levels with no new instructions, the countdown
            // starts at once; otherwise instructionsRead starts it after the player dismisses the
            // box.
            log("Message is null");
            countdown();
        } else {
            showInstructions();
        }

        // Built here but shown only from onResume. It has no buttons and cannot be cancelled, so
        // it stays up until a later resume finds the animator scale back at 1.0.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        GameSettings.hideUI(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        // Fullscreen
        if (hasFocus && startUp) {
            // vH is the layout's measured height at the first focus, used as the slide distance
            // for the results box.
            startUp = false;
            vH = layout.getHeight();
        } else if (hasFocus) {
            // System UI is hidden again on later focus gains, for example after a dialog closes.
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The countdown chain runs on animator durations and callbacks, so any animator duration
        // scale other than 1.0 blocks play with the dialog.
        float durationScale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
        if (durationScale != 1.0f) {
            alertDialog.show();
        } else if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");

        // Stops the countdown callbacks from starting the sequence after this activity has begun
        // to finish.
        cancel = true;
        startActivity(new Intent(MemoryActivity.this, MemoryLevelMenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void log(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Builds rank rows of rank buttons with equal weights and appends each button to cells in
     * row-major order. Button (column, row) therefore sits at index row * rank + column, the index
     * showSequence computes.
     */
    private void createGrid() {
        Button newButton;
        // Sixteen backgrounds, one per cell, so the grid supports rank up to 4. Only ranks 2, 3
        // and 4 get an overlay image.
        int[] zonesSelectorArray = {R.drawable.memory_zone_blue_selector, R.drawable.memory_zone_brown_selector,
                R.drawable.memory_zone_redpurple_selector, R.drawable.memory_zone_orange_selector,
                R.drawable.memory_zone_purple_selector, R.drawable.memory_zone_red_selector,
                R.drawable.memory_zone_yellow_selector, R.drawable.memory_zone_gray_selector,
                R.drawable.memory_zone_altgreen_selector, R.drawable.memory_zone_blackfill_selector,
                R.drawable.memory_zone_lightblue_selector, R.drawable.memory_zone_lightorange_selector,
                R.drawable.memory_zone_lightred_selector, R.drawable.memory_zone_lightpurple_selector,
                R.drawable.memory_zone_lime_selector, R.drawable.memory_zone_turqoise_selector};

        // Set the grid overlay
        if (rank == 2) {
            gridOverlay.setImageResource(R.drawable.grid_rank2);
        } else if (rank == 3) {
            gridOverlay.setImageResource(R.drawable.grid_rank3);
        } else if (rank == 4) {
            gridOverlay.setImageResource(R.drawable.grid_rank4);
        }

        // Add rows to grid
        for (int row = 0; row < rank; row++) {
            LinearLayout layoutRow = new LinearLayout(MemoryActivity.this);
            layoutRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            lp.weight = 1;
            grid.addView(layoutRow, lp);

            // Add buttons to each row
            for (int column = 0; column < rank; column++) {
                newButton = new Button(this);
                // Each cell gets its own color by position; in a 3x3 grid, column 2 of row 1 takes
                // entry 5.
                newButton.setBackgroundResource(zonesSelectorArray[row * rank + column]);
                final int cellColumn = column;
                final int cellRow = row;
                newButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cellClick(cellColumn, cellRow);
                    }
                });
                // Cells stay unclickable until showSequence finishes a round, so taps during
                // playback are ignored.
                newButton.setClickable(false);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT);
                lp2.weight = 1;
                layoutRow.addView(newButton, lp2);
                cells.add(newButton);
            }
        }
    }

    /**
     * Fades the instructions box in over 500 ms; the countdown waits until instructionsRead is
     * called.
     */
    private void showInstructions() {
        instructions.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        instructions.startAnimation(fadeIn);
    }

    /**
     * Hides the instructions and starts the countdown after a click sound.
     */
    public void instructionsRead(View view) {
        MusicPlayer.getInstance().playMetronomeOn();
        instructions.setVisibility(View.INVISIBLE);
        countdown();
    }

    /**
     * Chains the start: after 500 ms it shows "ready", beeps and starts cogrot; cogrot's start
     * switches the text to the beep label and spins it; cogrot's end starts a 500 ms fade of cog
     * and text; the fade's end calls showSequence(1). Each link but the first checks cancel.
     */
    private void countdown() {
        log("countDown");

        // Show "ready?"
        new Handler().postDelayed(new Runnable() {
            // Runs 500 ms later on the main thread, so cogrot's delay, duration and listener set
            // further down are already in place when it is started.
            @Override
            public void run() {
                // countdownTV stuff
                countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.readybigsize));
                countdownTV.setTextColor(ContextCompat.getColor(MemoryActivity.this, R.color.altgreen));
                countdownTV.setText(getResources().getString(R.string.ready));

                MusicPlayer.getInstance().playLowBeep();
                // Start cog animation
                cogrot.start();
            }
        }, 500);
// Fades out cog and countdown text
        ObjectAnimator cogA = ObjectAnimator.ofFloat(cog, "Alpha", 1, 0);
        // Fades the cog and the countdown text together, so both are gone before the first cell
        // flashes.
        ObjectAnimator countdownTVA = ObjectAnimator.ofFloat(countdownTV, "Alpha", 1, 0);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(cogA, countdownTVA);
        animatorSet.setDuration(500);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!cancel)
                    showSequence(1);
            }
        });

        // Gives the "ready" text a 1000 ms pause before the rotation, which then decelerates over
        // 1000 ms.
        cogrot.setStartDelay(1000);
        cogrot.setDuration(1000);
        cogrot.setInterpolator(new DecelerateInterpolator(2.0f));
        cogrot.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                log("cogrot onAnimationStart");
                // Switch countdownTV to the beep text
                countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.cogbigbeep));
                countdownTV.setTextColor(ContextCompat.getColor(MemoryActivity.this, R.color.altgreen));
                countdownTV.setText(getResources().getString(R.string.beep));

                // Animate countdownTV
                ObjectAnimator animator = ObjectAnimator.ofFloat(countdownTV, "rotation", 0.f, -360.f);
                animator.setInterpolator(new DecelerateInterpolator(2.0f));
                animator.setDuration(1000);
                animator.start();
                // One beep and after 1s (of a rot animation), start showing sequence
                MusicPlayer.getInstance().playCorrectBeep();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                log("cogrot onAnimationEnd");
                // Only a completed rotation, with the activity not being left, moves on to the
                // fade and then the sequence.
                if (!cancel)
                    animatorSet.start();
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
     * Shows file row i, then posts a call for row i + 1. Playback stops at the round's "--" row (i
     * reaches intervalRow) or after the last row (i > nRows); in both cases the cells are enabled
     * and the remaining tap count is shown.
     */
    private void showSequence(int i) {
        if (i == 1) {
            commands.setText(R.string.watchcarefully);
        }
        if (i < (nRows + 1)) {
            // Rows before intervalRow belong to the current round; reaching it means the separator
            // row, which is not shown.
            if (i < intervalRow) {
                // Each row holds two digit characters, column first then row, so "21" flashes
                // column 2 of row 1.
                int column = Character.getNumericValue(file.get(i).charAt(0));
                int row = Character.getNumericValue(file.get(i).charAt(1));
                // Matches the row-major order of cells: in a 4x4 grid "21" gives 2 + 4 * 1 = 6.
                final int index = column + rank * row;
                cells.get(index).setPressed(true);

                Handler handler = new Handler();


                // At speedFactor 2 the cell stays lit 400 ms and the next row shows after 500 ms;
                // at 0.5 these become 1600 ms and 2000 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cells.get(index).setPressed(false);
                    }
                }, (long) (800 / (speedFactor)));

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSequence(i + 1);
                    }
                }, (long) (1000 / (speedFactor)));
            } else {
                // End of a round: taps are enabled and the count left is the rows up to the
                // separator minus those already consumed.
                for (Button b : cells) {
                    b.setClickable(true);
                }
                commands.setText(R.string.repeat);
                // With one separator at index 3 in a 5-row file, the first round shows min(5, 2) -
                // 0 = 2. In the last round intervalRow is past the end, so nRows is the bound.
                int nClicksRemaining = Math.min(nRows, intervalRow - 1) - nClicks;
                turns.setText(String.format(Locale.getDefault(), "%d", nClicksRemaining));
            }
        } else {
            // Past the last file row; same end-of-round handling as the separator case.
            for (Button b : cells) {
                b.setClickable(true);
            }
            commands.setText(R.string.repeat);
            int nClicksRemaining = Math.min(nRows, intervalRow - 1) - nClicks;
            turns.setText(String.format(Locale.getDefault(), "%d", nClicksRemaining));
        }
    }

    /**
     * Moves intervalRow from its current place to the next "--" row. With none left it ends at
     * file.size() + 99, so checks against intervalRow then never match and the min in the
     * remaining count picks nRows. It expects at least one row after the current one.
     */
    private void findInterval() {
        intervalRow++;
        while (!file.get(intervalRow).equals("--")) {
            intervalRow++;
            // The size check comes after the increment and before the next file.get, so the loop
            // never reads past the list.
            if (intervalRow == file.size()) {
                intervalRow += 99;
                break;
            }
        }
    }

    /**
     * Scores one tap against the next file row, updates the remaining count, and then ends the
     * level, starts the next round, or waits for more taps.
     */
    private void cellClick(int column, int row) {
        log("cellClick");
        MusicPlayer.getInstance().playMetronomeOn();
        // Rows are parsed as whole numbers here, while showSequence reads them digit by digit; for
        // two-digit rows both give the same cell, e.g. "02" is 2 = column 0 * 10 + row 2.
        int clickRef = Integer.parseInt(file.get(nClicks + 1));
        // A wrong tap still uses up its row; only points changes.
        if (clickRef == column * 10 + row) {
            points++;
        }
        nClicks++;
        turns.setText(String.format(Locale.getDefault(), "%d", Math.min(nRows, intervalRow - 1) - nClicks));
        // nClicks reaching nRows means every file row after the first is consumed, separators
        // included.
        if (nClicks == nRows) {
            showResults();
        } else if (nClicks + 1 == intervalRow) { // start new interval, +1 is to update intervalrow next
            // The next row is the separator: cells lock until the next round's playback ends.
            for (Button b : cells) {
                b.setClickable(false);
            }
            // Skips the separator row so nClicks again indexes cell rows.
            nClicks++;
            // A separator is not a scorable tap. With 5 rows and one separator there are 4 taps,
            // so 4 correct gives 100 percent.
            totalPoints--;
            commands.setText(R.string.newround);
            turns.setText(null);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    commands.setText(R.string.watchcarefully);
                    // Runs after the 1 s pause, moving intervalRow to the next separator before
                    // playback of the new round reads it.
                    findInterval();
                    log("interval = " + Integer.toString(intervalRow));
                    log("nClicks = " + Integer.toString(nClicks));
                    showSequence(nClicks + 1);
                }
            }, 1000);


        }
    }

    /**
     * Locks the grid, turns the score into 0 to 4 stars, saves any better star count and the gold
     * it earns, animates the gold change and slides in the results box.
     */
    private void showResults() {
        for (Button b : cells) {
            b.setClickable(false);
        }
        turns.setText(null);
        commands.setText(null);
        SharedPreferences prefs = getSharedPreferences("com.melnenix.apps.beeptest", MODE_PRIVATE);
        int goldNow = prefs.getInt("Gold", 0);
        // Shows the remaining count, which is 0 here since nClicks equals nRows.
        turns.setText(String.format(Locale.getDefault(), "%d", Math.min(nRows, intervalRow - 1) - nClicks));
        gold.setText(String.format(Locale.getDefault(), "%d", goldNow));
        SharedPreferences.Editor editor = prefs.edit();
        // Best star count stored for this level, 0 if never played.
        final int starsBefore = prefs.getInt("MEMORY_LEVEL" + Integer.toString(level), 0);
        // Rounded percentage of correct taps, e.g. 9 of 10 is 90 and 17 of 20 is 85.
        int percentage = Math.round((float) points / totalPoints * 100);
        percent.setText(getString(R.string.perc, percentage));
        ImageView star1 = (ImageView) stars.getChildAt(0);
        ImageView star2 = (ImageView) stars.getChildAt(1);
        ImageView star3 = (ImageView) stars.getChildAt(2);
        // 100 percent gives 4 (all stars brilliant), 90 and up 3, 80 and up 2, 50 and up 1, below
        // 50 zero and a fail. At 3 stars the star images are left as the layout set them.
        int starsAfter;
        if (percentage == 100) { // Perfect score
            resultsTV.setText(getString(R.string.perfect2));
            star1.setImageResource(R.drawable.star_brilliant_levellist);
            star2.setImageResource(R.drawable.star_brilliant_levellist);
            star3.setImageResource(R.drawable.star_brilliant_levellist);
            passed = true;
            starsAfter = 4;
        } else if (percentage >= 90) { // Excellent
            resultsTV.setText(getString(R.string.pass));
            passed = true;
            starsAfter = 3;
        } else if (percentage >= 80) { // Good enough
            resultsTV.setText(getString(R.string.pass));
            star3.setImageResource(R.drawable.star_empty_levellist);
            passed = true;
            starsAfter = 2;
        } else if (percentage >= 50) { // Mediocre
            resultsTV.setText(getString(R.string.pass));
            star2.setImageResource(R.drawable.star_empty_levellist);
            star3.setImageResource(R.drawable.star_empty_levellist);
            passed = true;
            starsAfter = 1;
        } else {
            resultsTV.setText(getString(R.string.fail));
            star1.setImageResource(R.drawable.star_empty_levellist);
            star2.setImageResource(R.drawable.star_empty_levellist);
            star3.setImageResource(R.drawable.star_empty_levellist);
            starsAfter = 0;
        }
        // A failed level leaves the forward button's layout text unchanged.
        if (passed && (level == lastLevel))
            forwardB.setText(getString(R.string.done));
        else if (passed)
            forwardB.setText(getString(R.string.next));

        // Only a better result than the stored one is saved and earns gold, so replaying at the
        // same or a lower score earns nothing.
        int goldGained = 0;
        if (starsAfter > starsBefore) {
            editor.putInt("MEMORY_LEVEL" + Integer.toString(level), starsAfter);
            // Gold is the difference of cumulative totals: going from 1 star to 3 gives 100 - 50 =
            // 50.
            goldGained = getGoldGained(starsBefore, starsAfter);
        }
        final int newGold = goldNow + goldGained;
        editor.putInt("Gold", newGold);
        editor.apply();

        // Counts from the old to the new total over 1 s after a 1 s delay, showing the counted
        // value beside what is still to come, and ends on the plain total.
        final ValueAnimator animator = ValueAnimator.ofInt(goldNow, newGold);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (int) valueAnimator.getAnimatedValue();
                gold.setText(String.format(getString(R.string.aplusb), val, newGold - val));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                gold.setText(String.format(Locale.getDefault(), "%d", newGold));
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Play coin rolling out sound
                MusicPlayer.getInstance().playCoins();
            }
        });
        animator.setDuration(1000);
        animator.setStartDelay(1000);
        animator.setInterpolator(new LinearInterpolator());
        // Without a gain the animator never starts and the plain total set earlier stays.
        if (goldNow != newGold) {
            gold.setText(String.format(getString(R.string.aplusb), goldNow, goldGained));
            animator.start();
        }

        // Slides the box down by the full layout height into its layout position over 500 ms.
        ObjectAnimator oa = ObjectAnimator.ofFloat(resultsBox, "y", resultsBox.getY() - vH, resultsBox.getY());
        oa.setDuration(500);
        oa.start();
        resultsBox.setVisibility(View.VISIBLE);

        // Show Dialog
        if (level == 10 && !unlockedFullGame) {
            // Level 10 without the full game ends with a DonateDialog over the results.
            DonateDialog dialog = new DonateDialog();
            FragmentManager fm = getFragmentManager();
            dialog.showImmersive(fm, getString(R.string.unlockfullgame_id));
        }
    }

    /**
     * Returns to the level menu with no transition animation.
     */
    public void exit(View view) {
        log("exit");
        startActivity(new Intent(MemoryActivity.this, MemoryLevelMenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Goes to the level menu. On levels that are multiples of 3, without the full game and with an
     * ad loaded, the interstitial shows first and its close callback does the navigation.
     */
    public void backClick(View view) {
        log("backClick");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent = new Intent(MemoryActivity.this, MemoryLevelMenuActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // If the ad is not loaded yet, the player goes straight on rather than waiting.
        if (
                interstitialAd.isLoaded() && level%3==0
                && !unlockedFullGame
                ) {
            interstitialAd.show();
        } else {
            startActivity(new Intent(MemoryActivity.this, MemoryLevelMenuActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Chooses what follows the results: the challenges menu after passing the last level, the next
     * level after a pass, or the same level again. The choice is made either directly or in the
     * interstitial's close callback, under the same ad conditions as backClick.
     */
    public void forwardClick(View view) {
        log("forwardClick");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (passed && level == lastLevel) {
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
        if (interstitialAd.isLoaded()
                && level % 3 == 0
                && !unlockedFullGame
                ) {
            interstitialAd.show();
        } else {
            if (passed && (level == lastLevel)) {
                log("passedAndLastLevel");
                returnToChallengesMenu();
            } else if (passed) {
                log("passed");
                startLevel(level + 1);
            } else {
                startLevel(level);
            }
        }
    }

    /**
     * Finishes this activity and opens the challenges menu without a transition.
     */
    private void returnToChallengesMenu() {
        Intent intent = new Intent(MemoryActivity.this, ChallengesActivity.class);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Builds the intent for the given level with its per-level speed factor and any instructions
     * message; levels with no factor set here use the 1.0 default read in onCreate.
     */
    private void startLevel(int level) {
        Intent intent = new Intent(MemoryActivity.this, MemoryActivity.class);
        intent.putExtra("LEVEL", level);
        // Instructions message for level 1
        if (level == 1) {
            // Levels 1, 3 and 8 open with an instructions box before the countdown.
            intent.putExtra("MESSAGE", getString(R.string.memoryinstructions1));
        }
        if (level == 3) {
            intent.putExtra("SPEEDFACTOR", 1.5f);
            intent.putExtra("MESSAGE", getString(R.string.memoryinstructions2));
        }
        if (level == 4) {
            intent.putExtra("SPEEDFACTOR", 2.5f);
        }
        if (level == 6) {
            intent.putExtra("SPEEDFACTOR", 1.5f);
        }
        if (level == 7) {
            intent.putExtra("SPEEDFACTOR", 1.5f);
        }
        if (level == 8) {
            intent.putExtra("MESSAGE", getString(R.string.memoryinstructions3));
        }
        // Levels 9 and 10 are one chain, so only one factor applies to either; the other checks
        // are independent, and none of their ranges overlap.
        if (level == 9) {
            intent.putExtra("SPEEDFACTOR", 1.5f);
        } else if (level == 10) {
            intent.putExtra("SPEEDFACTOR", 2.f);
        }
        if (level == 11) {
            intent.putExtra("SPEEDFACTOR", 1.5f);
        }
        if (level == 12) {
            intent.putExtra("SPEEDFACTOR", 2f);
        }
        if (level == 13) {
            intent.putExtra("SPEEDFACTOR", 1.5f);
        }
        if (level == 14) {
            intent.putExtra("SPEEDFACTOR", 3f);
        }
        if (level >= 16 && level <= 21) {
            intent.putExtra("SPEEDFACTOR", 2f);
        }
        if (level == 22) {
            intent.putExtra("SPEEDFACTOR", 0.5f);
        }
        if (level == 23) {
            intent.putExtra("SPEEDFACTOR", 5f);
        }
        if (level == 24) {
            intent.putExtra("SPEEDFACTOR", 3f);
        }
        if (level >= 25 && level <= 27) {
            intent.putExtra("SPEEDFACTOR", 3f);
        }
        if (level == 28) {
            intent.putExtra("SPEEDFACTOR", 4f);
        }
        // Level 33 runs at 5x; every other level from 29 up runs at 3x, while 28 stays at 4x.
        if (level == 33) {
            intent.putExtra("SPEEDFACTOR", 5f);
        } else if (level >= 29) {
            intent.putExtra("SPEEDFACTOR", 3f);
        }

        // From level 6 on, a locked game shows the shop dialog and stays on this screen instead of
        // starting the level.
        if(level >= 6 && !unlockedFullGame) {
            GoToShopDialog dialog = new GoToShopDialog();
            FragmentManager fm = getFragmentManager();
            dialog.showImmersive(fm);
        } else {
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Returns the gold between two star counts using cumulative totals of 50, 75, 100 and 150 for
     * 1 to 4 stars; 0 stars counts as 0.
     */
    private int getGoldGained(int starsBefore, int starsAfter) {
        int totalGoldNow = 0;
        switch (starsAfter) {
            case 1:
                totalGoldNow = 50;
                break;
            case 2:
                totalGoldNow = 75;
                break;
            case 3:
                totalGoldNow = 100;
                break;
            case 4:
                totalGoldNow = 150;
                break;
        }
        int totalGoldBefore = 0;
        // starsBefore has no case for 4 because the only caller passes starsAfter > starsBefore
        // and starsAfter is at most 4.
        switch (starsBefore) {
            case 1:
                totalGoldBefore = 50;
                break;
            case 2:
                totalGoldBefore = 75;
                break;
            case 3:
                totalGoldBefore = 100;
                break;
        }
        return totalGoldNow - totalGoldBefore;
    }


}
