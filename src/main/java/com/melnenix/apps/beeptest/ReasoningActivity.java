/*
 * Runs one level of a tile-swapping puzzle. onCreate reads the level's text asset into file,
 * derives rank and minMoves, and either shows an instructions panel or starts the countdown.
 * onWindowFocusChanged records density and layout size, which createGrid needs, and the
 * countdown's last animation builds the target picture and the draggable grid. Each drop of a cell
 * onto an orthogonal neighbour swaps their values in matrix and their views in cells. checkGrid
 * then counts the move and compares matrix with answerMatrix. A match calls showResults, which
 * rates the moves, saves stars and gold in SharedPreferences and offers navigation that may first
 * show an interstitial ad.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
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

public class ReasoningActivity extends AppCompatActivity {

    private static final String TAG = "Reasoning";

    // screen measurements
    private float dp;               // screen density
    /**
     * vW, vH and dp (above) stay zero until the first onWindowFocusChanged with focus; createGrid
     * derives cell size and position from them.
     */
    private float vW;               // view width
    private float vH;               // view height

    // views
    private ConstraintLayout layout;
    /**
     * Only made square in onWindowFocusChanged; the playable cells are added to layout at absolute
     * positions, not to this view.
     */
    private LinearLayout grid;
    private ImageView restart;
    /**
     * Holds rank rows of rank images showing answerMatrix, built once by createGoal.
     */
    private LinearLayout target;
    private CurvedTextView minMovesCurved;
    private TextView nMovesTV;
    private CurvedTextView nMovesCurved;
    private ImageView cog;
    private TextView countdownTV;
    private LinearLayout resultsBox;
    private TextView resultsTV;
    private TextView percent;
    private LinearLayout stars;
    private TextView gold;
    private Button forwardB;
    /**
     * Grid cell views in row-major board order; a swap exchanges two entries, so indexOf on a view
     * gives its current board position.
     */
    private ArrayList<ImageView> cells;
    private LinearLayout instructions;
    private TextView instructionsTV;
    private Button instructionsB;
    private GifImageView gif;
    /**
     * Shown from onResume whenever the animator duration scale is not 1.
     */
    private AlertDialog alertDialog;

    // control
    private Boolean startUp = true;
    /**
     * startUp lets onWindowFocusChanged measure only once; cancel is set by onBackPressed so the
     * countdown listeners start no fade and build no level after leaving.
     */
    private Boolean cancel = false;
    /**
     * Stays false until the billing callback in onCreate finds a purchase; gates the banner,
     * interstitial, shop and donate prompts.
     */
    private boolean unlockedFullGame = false;
    private int level;
    private ArrayList<String> file;
    /**
     * Level whose forward button reads done and leads to ChallengesActivity instead of the next
     * level.
     */
    private int lastLevel = 40;

    // grid parameters
    private int rank;               // dimensions of puzzle
    /**
     * Parsed from line rank of the asset; showResults rates nMoves against it.
     */
    private int minMoves;
    private int nMoves = 0;
    /**
     * Current cell values in row-major order at index i*rank+j; each value indexes strokeColours.
     */
    private ArrayList<Integer> matrix;
    /**
     * Target values in the same layout, filled once by createGoal and never cleared by restart.
     */
    private ArrayList<Integer> answerMatrix;
    /**
     * Index order matters: values 0 to 5 are plain strokes, 6 (gray) cannot be swapped, 7 and
     * above are mirror strokes, and plain value c has its mirror at c+8, e.g. 1 (red) and 9
     * (redmirror).
     */
    private int strokeColours[] = {
            R.drawable.brushstroke_blue,
            R.drawable.brushstroke_red,
            R.drawable.brushstroke_green,
            R.drawable.brushstroke_purple,
            R.drawable.brushstroke_orange,
            R.drawable.brushstroke_turqoise,
            R.drawable.brushstroke_gray,
            R.drawable.brushstroke_blackmirror,
            R.drawable.brushstroke_bluemirror,
            R.drawable.brushstroke_redmirror,
            R.drawable.brushstroke_greenmirror,
            R.drawable.brushstroke_purplemirror,
            R.drawable.brushstroke_orangemirror,
            R.drawable.brushstroke_turqoisemirror
    };

    // animation
    private ObjectAnimator cogrot;

    // ads
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reasoning);

        // Initialise global variables.
        cells = new ArrayList<>();
        file = new ArrayList<>();
        matrix = new ArrayList<>();
        answerMatrix = new ArrayList<>();

        // Link views to variables.
        layout = (ConstraintLayout) findViewById(R.id.ReaA_layout);
        grid = (LinearLayout) findViewById(R.id.ReaA_grid);
        restart = (ImageView) findViewById(R.id.ReaA_restart);
        TextView goalTV = (TextView) findViewById(R.id.ReaA_goal);
        target = (LinearLayout) findViewById(R.id.ReaA_target);

        minMovesCurved = (CurvedTextView) findViewById(R.id.ReaA_minMovesCurved);
        TextView minMovesTV = (TextView) findViewById(R.id.ReaA_minMovesTV);
        nMovesCurved = (CurvedTextView) findViewById(R.id.ReaA_nMovesCurved);
        nMovesTV = (TextView) findViewById(R.id.ReaA_nMovesTV);
        cog = (ImageView) findViewById(R.id.ReaA_cog);
        countdownTV = (TextView) findViewById(R.id.ReaA_countdownTV);

        resultsBox = (LinearLayout) findViewById(R.id.ReaA_results);
        resultsTV = (TextView) findViewById(R.id.ReaA_resultsTV);
        percent = (TextView) findViewById(R.id.ReaA_percent);
        stars = (LinearLayout) findViewById(R.id.ReaA_stars);
        gold = (TextView) findViewById(R.id.ReaA_gold);
        Button backB = (Button) findViewById(R.id.ReaA_backB);
        forwardB = (Button) findViewById(R.id.ReaA_forwardB);

        instructions = (LinearLayout) findViewById(R.id.ReaA_instructions);
        instructionsTV = (TextView) findViewById(R.id.ReaA_instructionsTV);
        instructionsB = (Button) findViewById(R.id.ReaA_instructionsB);
        gif = (GifImageView) findViewById(R.id.ReaA_gif);

        // Get game settings.
        final GameSettings gameSettings = new GameSettings(this);

        // Check if billing client is ready.
        final BillingClient billingClient = BillingClient.newBuilder(ReasoningActivity.this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {}
        }).build();
        // The connection is asynchronous, so unlockedFullGame stays false until
        // onBillingSetupFinished runs; anything reading it earlier treats the game as locked.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Check if the client is ready.
                if (billingClient.isReady()) {
                    // Check if the full game has been purchased.
                    unlockedFullGame = gameSettings.hasPurchasedFullGame(billingClient);

                    // Load ads.
                    if (!unlockedFullGame) {
                        // The banner is requested only when no full-game purchase was found.
                        AdView mAdView = (AdView) findViewById(R.id.ReaA_adbanner);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });

        // Set up the interstitial ad and load it.
        interstitialAd = new InterstitialAd(this);
        // The interstitial is always loaded here; backClick and forwardClick decide whether to
        // show it.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        // Get the level that this activity is representing.
        level = getIntent().getIntExtra("LEVEL", 0);
        // MESSAGE and GIF come from the launching intent, as startLevel supplies for tip levels; a
        // null message skips the instructions panel and a GIF id of 0 removes the GIF view.
        String message = getIntent().getStringExtra("MESSAGE");
        int gifFile = getIntent().getIntExtra("GIF", 0);

        // Set font type.
        Typeface nova = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        Typeface indie = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");

        goalTV.setTypeface(nova);
        minMovesTV.setTypeface(indie);
        nMovesTV.setTypeface(indie);
        resultsTV.setTypeface(nova);
        percent.setTypeface(nova);
        gold.setTypeface(nova);
        backB.setTypeface(indie);
        forwardB.setTypeface(indie);
        instructionsTV.setTypeface(indie);
        instructionsB.setTypeface(indie);
        countdownTV.setTypeface(nova);

        // Read in puzzle data.
        final String fileName = "ReasoningLevels/level" + Integer.toString(level) + ".txt";
        // Blank lines are skipped and the rest trimmed, so indexes into file count only non-blank
        // lines; a read failure is logged and leaves file with whatever was read before it.
        try {
            InputStream inputStream = getAssets().open(fileName);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if (line.length() != 0) {
                    file.add(line);
                    log(line);
                }
            }
            bufferedReader.close();
        }
        catch (IOException e) {
            log("Exception during file read-in");
            e.printStackTrace();
        }

        // Rank is the length of the first line, minMoves is the line after the grid rows.
        rank = file.get(0).length();
        minMoves = Integer.parseInt(file.get(rank));
        minMovesTV.setText(file.get(rank));
        nMovesTV.setText(String.format(Locale.getDefault(), "%d", nMoves));

        // Disable until after countdown.
        restart.setClickable(false);

        // Create the cog rotation.
        cogrot = ObjectAnimator.ofFloat(cog, "rotation", 0, -360);

        // Prepare instructions.
        instructionsTV.setText(message);
        if (gifFile != 0) {
            gif.setImageResource(gifFile);
        }
        else {
            instructions.removeView(gif);
        }
        // Runs once after layout: sizes the instructions box to the summed heights of its text,
        // GIF and button plus vertical padding, then unregisters itself.
        instructionsB.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = instructionsTV.getHeight() + gif.getHeight() + instructionsB.getHeight() + instructions.getPaddingTop() + instructions.getPaddingBottom();
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) instructions.getLayoutParams();
                lp.height = height;
                instructions.setLayoutParams(lp);
                instructionsB.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Either show instructions or begin countdown.
        if (message == null) {
            log("Message is null");
            // Without a message the countdown starts at once; otherwise instructionsRead starts it
            // when the instructions button is pressed.
            countdown();
        }
        else {
            showInstructions();
        }

        // Initialise alert dialog for if animations disabled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Neither an outside touch nor back dismisses the dialog; only onResume dismisses it, once
        // the animator scale is back to 1.
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        // Hide the status bars.
        GameSettings.hideUI(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        // Only the first focus gain measures, when the views have sizes; later gains only re-hide
        // the system bars.
        if (hasFocus && startUp) {
            startUp = false;

            // Get screen measurements.
            dp = getResources().getDisplayMetrics().density;
            vW = layout.getWidth();         // view width
            vH = layout.getHeight();        // view height

            // Curved label measurements.
            int minMovesCurvedHeight = minMovesCurved.getHeight();
            int minMovesCurvedWidth = minMovesCurved.getWidth();
            // Dimension inset applied to the arc ovals of both curved labels.
            float param = getResources().getDimension(R.dimen.reasoningcurvedviewsparam);

            // Draw arc for minMoves label (which curves up).
            Path path = new Path();
            // addArc with start 180 and sweep 90 adds the upper-left quarter of the oval from
            // (param, param) to (2*width, 1.5*height), running clockwise from its leftmost point
            // up to its top.
            path.moveTo(0, minMovesCurvedHeight);
            path.addArc(new RectF(param, param, minMovesCurvedWidth*2, minMovesCurvedHeight*1.5f), 180, 90);

            // Setup paint object.
            Typeface indie = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.WHITE);
            paint.setTypeface(indie);
            paint.setTextSize(getResources().getDimension(R.dimen.minmovessize));

            minMovesCurved.setInputs(getString(R.string.targetno), path, 0, 0, paint);

            // Draw arc for nMoves label (which curves down).
            path = new Path();
            // Start 270 and sweep 90 add the top-right quarter of an oval centred on x = 0,
            // running from its top down to its rightmost point.
            path.moveTo(0, 0);
            path.addArc(new RectF(-minMovesCurvedWidth+param, param, minMovesCurvedWidth-param, minMovesCurvedHeight*1.5f), 270, 90);

            // Setup paint object.
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLACK);
            paint.setTextSize(getResources().getDimension(R.dimen.nmovessize));
            paint.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf"));

            nMovesCurved.setInputs(getString(R.string.nmoves), path, 0, 0, paint);

            // Make the grid layout square, based on its width.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) grid.getLayoutParams();
            // Height is set to the current width so the grid area is square.
            lp.height = grid.getWidth();
            grid.setLayoutParams(lp);

            // Keep the results box above the other views.
            resultsBox.bringToFront();
        }

        // Re-hide the navigation and status bars if they become visible.
        else if (hasFocus) {
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if animations have been disabled and inform user if so.
        float aniDurSca = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // Any scale other than 1, including 0, shows the blocking dialog; the countdown and swaps
        // drive game flow through animator listeners and timings.
        if (aniDurSca != 1) {
            alertDialog.show();
        }
        else if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");
        //stop any future animations from occuring.
        cancel = true;
        startActivity(new Intent(this, ReasoningLevelMenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void log(String s) {
        Log.w(TAG, s);
    }

    private void showInstructions() {
        instructions.setVisibility(View.VISIBLE);
        // Fades the instructions panel in over 500 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1);
        alphaAnimation.setDuration(500);
        instructions.startAnimation(alphaAnimation);
    }

    public void instructionsRead(View view) {
        // Bound to the instructions button; hides the panel and starts the countdown, the only way
        // the countdown begins when a message was given.
        MusicPlayer.getInstance().playMetronomeOn();
        instructions.setVisibility(View.INVISIBLE);
        countdown();
    }

    /**
     * Chains the pre-level sequence. At 500 ms a Handler shows the ready text, plays a low beep
     * and starts cogrot. After its 1000 ms start delay the cog spins for 1000 ms while the text
     * shows beep and spins too. When it ends, cog and text fade for 500 ms, and only then are the
     * goal and grid built, about 3000 ms after the call at the default animator scale.
     */
    private void countdown() {
        log("countDown");
        // Show ready text and play low beep noise.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.readybigsize));
                countdownTV.setTextColor(ContextCompat.getColor(ReasoningActivity.this, R.color.altgreen));
                countdownTV.setText(getResources().getString(R.string.ready));
                MusicPlayer.getInstance().playLowBeep();

                // Started here, but its 1000 ms start delay puts the beep text about 1500 ms after
                // countdown was called.
                cogrot.start();
            }
        }, 500);

        // Fade out cog and countdown text.
        ObjectAnimator fadeOut1 = ObjectAnimator.ofFloat(cog, "Alpha",  1f, 0f);
        ObjectAnimator fadeOut2 = ObjectAnimator.ofFloat(countdownTV, "Alpha",  1f, 0f);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(fadeOut1, fadeOut2);
        animatorSet.setDuration(500);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Create the level.
                if (!cancel) {
                    // Reached only after the whole countdown; restart becomes usable only from
                    // this point.
                    createGoal();
                    createGrid();
                    restart.setClickable(true);
                }
            }
        });

        // Set up animation for rotating the cog; it plays the beep when it starts and fades out when it finishes.
        cogrot.setStartDelay(1000);
        cogrot.setDuration(1000);
        cogrot.setInterpolator(new DecelerateInterpolator(2f));
        cogrot.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                log("cogrot onAnimationStart");
                countdownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.cogbigbeep));
                countdownTV.setTextColor(ContextCompat.getColor(ReasoningActivity.this, R.color.altgreen));
                countdownTV.setText(getResources().getString(R.string.beep));

                ObjectAnimator rot = ObjectAnimator.ofFloat(countdownTV, "rotation", 0, -360);
                rot.setInterpolator(new DecelerateInterpolator(2f));
                rot.setDuration(1000);
                rot.start();

                MusicPlayer.getInstance().playCorrectBeep();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                log("cogrot onAnimationEnd");
                // cancel stops the fade, and with it level creation, if the user pressed back
                // during the countdown.
                if (!cancel) animatorSet.start();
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
     * Parses target lines file[rank+1] to file[2*rank] into answerMatrix, one character per cell,
     * where a to d stand for 10 to 13 and anything else must be a digit; e.g. a row "1a3" adds 1,
     * 10 and 3. Then draws the values as rank weighted rows of rank images inside target.
     */
    private void createGoal() {
        // Get target matrix.
        for (int i = 0; i < rank; i++) {
            for (int j = 0; j < rank; j++) {
                String line = file.get(rank+1+i);
                int temp;
                switch (line.substring(j,j+1)) {
                    case "a":
                        temp = 10;
                        break;
                    case "b":
                        temp = 11;
                        break;
                    case "c":
                        temp = 12;
                        break;
                    case "d":
                        temp = 13;
                        break;
                    default:
                        temp = Integer.parseInt(line.substring(j,j+1));
                }
                answerMatrix.add(temp);
            }
        }

        // Iterate through grid.
        for (int i = 0; i < rank; i++) {
            // Create row.
            LinearLayout row = new LinearLayout(this);
            // Zero height with weight 1 shares target's height equally among the rows; cells do
            // the same across the width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.weight = 1.0f;
            target.addView(row, params);

            for (int j = 0; j < rank; j++) {
                // Create cell.
                ImageView cell = new ImageView(this);
                cell.setImageResource(strokeColours[answerMatrix.get(i*rank+j)]);
                LinearLayout.LayoutParams paramsCell = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                paramsCell.weight = 1.0f;
                row.addView(cell, paramsCell);
            }
        }
    }

    /**
     * Parses start lines file[0] to file[rank-1] digit by digit into matrix, so start values range
     * 0 to 9 only, then places each cell on the root layout at an absolute position.
     */
    private void createGrid() {
        String line;

        // Get grid matrix.
        for (int i = 0; i < rank; i++) {
            for (int j = 0; j < rank; j++) {
                line = file.get(i);
                matrix.add(Integer.parseInt(line.substring(j,j+1)));
            }
        }

        // With 20 dp side padding, cellSize = (vW - 40 dp) / rank; e.g. vW 1080 px, dp 3 and rank
        // 4 give (1080 - 120) / 4 = 240 px. The top offset (vH - vW)/2 + padding centres a vW-tall
        // square vertically, so row 0 starts there.
        float padding = 20 * dp;
        float verticalCorrection = padding + (vH - vW)/2;
        float cellSize = (vW - 2 * padding) / rank;

        for (int i = 0; i < rank; i++) {
            for (int j = 0; j < rank; j++) {
                ImageView cell = new ImageView(this);
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams((int) cellSize, (int) cellSize);
                layout.addView(cell, params);

                cell.setX(padding+j*cellSize);
                cell.setY(verticalCorrection+i*cellSize);
                cell.setImageResource(strokeColours[matrix.get(i*rank+j)]);
                // Each cell starts a drag on touch and accepts drops; the touched view travels as
                // the drag's local state.
                cell.setOnTouchListener(new MyTouchListener());
                cell.setOnDragListener(new MyDragListener());
                cells.add(cell);
            }
        }
    }

    /**
     * Bound to the restart icon; rebuilds the start grid from file and resets the move count,
     * leaving answerMatrix and the target picture as they are. Clickable only between the end of
     * the countdown and a solve.
     */
    public void restart(View v) {
        for (ImageView cell : cells) {
            layout.removeView(cell);
        }
        matrix.clear();
        cells.clear();
        nMoves = 0;
        nMovesTV.setText(String.format(Locale.getDefault(), "%d", nMoves));
        createGrid();
    }

    private void checkGrid() {
        // Every accepted swap counts as one move, whether or not it brings the grid closer to the
        // target.
        nMoves = nMoves + 1;
        nMovesTV.setText(String.format(Locale.getDefault(), "%d", nMoves));
        // List.equals compares element by element, so matrix must stay ordered by board position
        // for a solve to register.
        if (matrix.equals(answerMatrix)) {
            for (ImageView cell : cells) {
                // Removing drop listeners ends play; touches still start drags, but no cell reacts
                // to the drop.
                cell.setOnDragListener(null);
            }
            restart.setClickable(false);
            showResults();
        }
    }

    /**
     * Reads current gold and this level's best score from the app's private preferences, rates the
     * move count, stores a better score with the gold difference, then animates the gold count and
     * slides in the results box.
     */
    private void showResults() {
        // Connect to preferences.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        final int oldGold = prefs.getInt("Gold", 0);
        gold.setText(String.format(Locale.getDefault(), "%d", oldGold));
        SharedPreferences.Editor editor = prefs.edit();
        int oldScore = prefs.getInt("REASONING_LEVEL"+Integer.toString(level), 0);
        int newScore = 0;

        resultsBox.removeView(percent);

        // Needs at least three ImageView children in stars; a rating of 3 leaves all three with
        // the images they already had.
        ImageView star1 = (ImageView) stars.getChildAt(0);
        ImageView star2 = (ImageView) stars.getChildAt(1);
        ImageView star3 = (ImageView) stars.getChildAt(2);

        // Determine the score from the number of moves taken.
        if (nMoves <= minMoves){
            // Ratings: at or below minMoves gives 4, one over gives 3, two over gives 2, anything
            // more gives 1; e.g. minMoves 5 and nMoves 7 give 2 with the third star emptied.
            newScore = 4;
            resultsTV.setText(getString(R.string.perfect2));
            star1.setImageResource(R.drawable.star_brilliant_levellist);
            star2.setImageResource(R.drawable.star_brilliant_levellist);
            star3.setImageResource(R.drawable.star_brilliant_levellist);
        }
        else if ((nMoves - minMoves) == 1) {
            newScore = 3;
            resultsTV.setText(getString(R.string.pass));
        }
        else if ((nMoves - minMoves) == 2) {
            newScore = 2;
            resultsTV.setText(getString(R.string.pass));
            star3.setImageResource(R.drawable.star_empty_levellist);
        }
        else {
            newScore = 1;
            resultsTV.setText(getString(R.string.pass));
            star2.setImageResource(R.drawable.star_empty_levellist);
            star3.setImageResource(R.drawable.star_empty_levellist);
        }

        // Change the text of the forward button if you are on the last level.
        if (level == lastLevel) forwardB.setText(getString(R.string.done));
        else forwardB.setText(getString(R.string.next));

        int aquiredGold = 0;
        final int updatedGold;

        // If higher score then the previous, update gold and save.
        if (newScore > oldScore) {
            // Only a better rating is stored and paid, so replaying never lowers the record or
            // pays twice for the same rating.
            editor.putInt("REASONING_LEVEL"+Integer.toString(level), newScore);
            aquiredGold = getGoldGained(oldScore, newScore);
        }
        updatedGold = oldGold + aquiredGold;

        // When the rating did not improve, updatedGold equals oldGold and this rewrites the same
        // total.
        editor.putInt("Gold", updatedGold);
        editor.apply();

        // Animate the gold counter.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(oldGold, updatedGold);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                gold.setText(String.format(getString(R.string.aplusb), value, updatedGold - value));
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                gold.setText(String.format(Locale.getDefault(), "%d", updatedGold));
            }
            @Override
            public void onAnimationStart(Animator animation) {
                MusicPlayer.getInstance().playCoins();
            }
        });
        valueAnimator.setDuration(1000);
        valueAnimator.setStartDelay(1000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        // The counter animates and the coin sound plays only when gold was gained; otherwise gold
        // keeps the plain old total set above.
        if (oldGold != updatedGold) {
            gold.setText(String.format(getString(R.string.aplusb), oldGold, aquiredGold));
            valueAnimator.start();
        }

        // Bring in results overlay.
        ObjectAnimator anim = ObjectAnimator.ofFloat(resultsBox, "y", resultsBox.getY() - vH, resultsBox.getY());
        anim.setDuration(500);
        anim.start();
        resultsBox.bringToFront();
        resultsBox.setVisibility(View.VISIBLE);

        // After level 10, prompt the user to unlock the full game.
        if (level == 10 && !unlockedFullGame) {
            // Shown over the results after completing level 10 when no purchase was found.
            FragmentManager fm = getFragmentManager();
            DonateDialog donate = new DonateDialog();
            donate.showImmersive(fm, getString(R.string.unlockfullgame_id));
        }
    }

    /**
     * Goes straight to the level menu with no interstitial check, unlike backClick.
     */
    public void exit(View v) {
        log("exit");
        startActivity(new Intent(this, ReasoningLevelMenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    public void backClick(View v) {
        log("backClick");
        // The listener is set first so that navigation runs when a shown ad is closed; it replaces
        // any listener set by forwardClick.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent i = new Intent(ReasoningActivity.this, ReasoningLevelMenuActivity.class);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // An ad is shown only on levels divisible by 3, such as 3, 6 or 9, once loaded and only
        // without a purchase; otherwise navigation is immediate.
        if (interstitialAd.isLoaded() && level%3 == 0 && !unlockedFullGame) {
            interstitialAd.show();
        }
        else {
            startActivity(new Intent(this, ReasoningLevelMenuActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    public void forwardClick(View v) {
        log("forwardClick");
        // Same ad gate as backClick; after the ad closes, the last level goes to the challenges
        // menu and any other level goes to level + 1.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (level == lastLevel) {
                    log("passedAndLastLevel");
                    returnToChallengesMenu();
                }
                else {
                    log("passed");
                    startLevel(level + 1);
                }
            }
        });
        if (interstitialAd.isLoaded() && level%3 == 0 && !unlockedFullGame) {
            interstitialAd.show();
        }
        else {
            // If last level, go to challenges menu.
            if (level == lastLevel) {
                log("passedAndLastLevel");
                returnToChallengesMenu();
            }
            // Otherwise, go to the next level.
            else {
                log("passed");
                startLevel(level + 1);
            }
        }
    }

    private void returnToChallengesMenu() {
        // Go to the challenges menu.
        Intent i = new Intent(this, ChallengesActivity.class);
        finish();
        overridePendingTransition(0, 0);
        startActivity(i);
    }

    /**
     * Builds the intent for level i, with tip text for levels 1, 3, 11, 16 and 21 and a picture
     * for all of those but 3. From level 6 on without a purchase, it shows the shop dialog and
     * stays on this screen instead.
     */
    private void startLevel(int i) {
        Intent intent = new Intent(this, ReasoningActivity.class);
        intent.putExtra("LEVEL", i);

        // Add tips.
        if (i == 1) {
            intent.putExtra("MESSAGE", getString(R.string.reasoninginstructions1));
            intent.putExtra("GIF", R.drawable.reasoning_example1_3);
        }
        else if (i == 3) {
            intent.putExtra("MESSAGE", getString(R.string.reasoninginstructions2));
        }
        else if (i == 11) {
            intent.putExtra("MESSAGE", getString(R.string.reasoninginstructions3));
            intent.putExtra("GIF", R.drawable.brushstroke_gray);
        }
        else if (i == 16) {
            intent.putExtra("MESSAGE", getString(R.string.reasoninginstructions4));
            intent.putExtra("GIF", R.drawable.brushstroke_blackmirror);
        }
        else if (i == 21) {
            intent.putExtra("MESSAGE", getString(R.string.reasoninginstructions5));
            intent.putExtra("GIF", R.drawable.brushstroke_blackmirror);
        }

        if (i >= 6 && !unlockedFullGame) {
            FragmentManager fm = getFragmentManager();
            GoToShopDialog goToShop = new GoToShopDialog();
            goToShop.showImmersive(fm);
        }
        else {
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    // Returns the gold earned for the new star rating, minus the gold already earned for the old rating.
    private int getGoldGained(int oldScore, int newScore) {
        int goldCollected = 0;
        // Maps a rating to its gold value: 50, 75, 100 or 150 for ratings 1 to 4, and 0 for any
        // other rating.
        switch (newScore) {
            case 1:
                goldCollected = 50;
                break;
            case 2:
                goldCollected = 75;
                break;
            case 3:
                goldCollected = 100;
                break;
            case 4:
                goldCollected = 150;
                break;
        }
        // Subtracts the value already paid for oldScore; an old rating of 0 subtracts nothing, and
        // e.g. old 2 with new 4 gives 150 - 75 = 75. There is no case 4 because showResults calls
        // this only when newScore exceeds oldScore.
        switch (oldScore) {
            case 1:
                goldCollected = goldCollected - 50;
                break;
            case 2:
                goldCollected = goldCollected - 75;
                break;
            case 3:
                goldCollected = goldCollected - 100;
                break;
        }
        return goldCollected;
    }

    /**
     * Starts a drag as soon as a cell is pressed and returns true to consume the press; other
     * actions return false.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData clipData = ClipData.newPlainText("", "");
                // The shadow is 1 by 1 pixel from an empty view, so nothing visible follows the
                // finger.
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(new View(ReasoningActivity.this)) {
                @Override
                    public void onProvideShadowMetrics (Point shadowSize, Point shadowTouchPoint) {
                        shadowSize.set(1, 1);
                        shadowTouchPoint.set(0, 0);
                    }
                };

                // startDragAndDrop exists from API 24; older versions use startDrag with the same
                // arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.startDragAndDrop(clipData, shadowBuilder, v, 0);
                }
                else {
                    v.startDrag(clipData, shadowBuilder, v, 0);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Acts only on ACTION_DROP; returning true for every event, including ACTION_DRAG_STARTED,
     * keeps each cell receiving the later events up to the drop.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // v is the view it is dropped on; the local state is the view being dragged.
            if (event.getAction() == DragEvent.ACTION_DROP) {
                ImageView dropTarget = (ImageView) v;
                ImageView dragged = (ImageView) event.getLocalState();
                // Board positions come from the cells list, not from screen coordinates; e.g. with
                // rank 3, index 7 gives column 7 % 3 = 1 and row (7 - 1) / 3 = 2.
                int a = cells.indexOf(dropTarget);
                int b = cells.indexOf(dragged);
                int aX = a%rank;
                int bX = b%rank;
                int aY = (a-aX)/rank;
                int bY = (b-bX)/rank;
                // The swap animation moves each view's y or x from its own translation value to
                // the other's.
                float aXf = dropTarget.getTranslationX();
                float aYf = dropTarget.getTranslationY();
                float bXf = dragged.getTranslationX();
                float bYf = dragged.getTranslationY();
                log("fromMatrix" + matrix.get(a));
                log("toMatrix" + matrix.get(b));

                // Disable dragging if multi coloured cell selected.
                if (matrix.get(a) != 6 && matrix.get(b) != 6) {

                    // Reached only when neither cell holds value 6; a drop involving one plays
                    // nothing, moves nothing and counts no move.
                    MusicPlayer.getInstance().playMetronomeOn();

                    // Vertical neighbours: same column, rows one apart. Diagonal, distant or
                    // same-cell drops match neither branch and change nothing.
                    if ((aX == bX) && Math.abs(aY - bY) == 1) {
                        log("swap");
                        ObjectAnimator swapA = ObjectAnimator.ofFloat(dropTarget, "y", aYf, bYf);
                        ObjectAnimator swapB = ObjectAnimator.ofFloat(dragged, "y", bYf, aYf);
                        AnimatorSet swapBoth = new AnimatorSet();
                        swapBoth.setDuration(200);
                        swapBoth.playTogether(swapA, swapB);
                        swapBoth.start();

                        // After this the dragged view sits at index a and the drop target at b,
                        // keeping cells aligned with the matrix values set below.
                        cells.set(a, dragged);
                        cells.set(b, dropTarget);

                        // Two mirror values, or two plain ones (last branch), simply trade places.
                        if (matrix.get(a) >= 7 && matrix.get(b) >= 7) {
                            log("both");
                            int were = matrix.get(a);
                            matrix.set(a, matrix.get(b));
                            matrix.set(b, were);
                        }
                        else if (matrix.get(a) >= 7) {
                            // A mirror at a meets plain value c at b: the dragged cell arrives at
                            // a unchanged, while the mirror moving to b becomes c + 8 with a new
                            // image; e.g. a = 7 and b = 1 leave a = 1 and b = 9.
                            log("from");
                            dropTarget.setImageResource(strokeColours[matrix.get(b) + 8]);
                            matrix.set(a, matrix.get(b));
                            matrix.set(b, matrix.get(b) + 8);
                        }
                        else if (matrix.get(b) >= 7) {
                            // Mirror at b and plain c at a: the dragged mirror moving to a becomes
                            // c + 8; e.g. a = 2 and b = 12 leave b = 2 and a = 10.
                            log("to");
                            dragged.setImageResource(strokeColours[matrix.get(a) + 8]);
                            matrix.set(b, matrix.get(a));
                            matrix.set(a, matrix.get(a) + 8);
                        }
                        else {
                            int were = matrix.get(a);
                            matrix.set(a, matrix.get(b));
                            matrix.set(b, were);
                        }
                        // Called only after an accepted swap, so each one counts as a move and may
                        // finish the level.
                        checkGrid();
                    }
                    else if ((aY == bY) && Math.abs(aX - bX) == 1) {
                        // Horizontal neighbours: same row, columns one apart; the value handling
                        // below matches the vertical branch.
                        ObjectAnimator swapA = ObjectAnimator.ofFloat(dropTarget, "x", aXf, bXf);
                        ObjectAnimator swapB = ObjectAnimator.ofFloat(dragged, "x", bXf, aXf);
                        AnimatorSet swapBoth = new AnimatorSet();
                        swapBoth.setDuration(200);
                        swapBoth.playTogether(swapA, swapB);
                        swapBoth.start();

                        cells.set(a, dragged);
                        cells.set(b, dropTarget);

                        if (matrix.get(a) >= 7 && matrix.get(b) >= 7) {
                            log("both");
                            int were = matrix.get(a);
                            matrix.set(a, matrix.get(b));
                            matrix.set(b, were);
                        }
                        else if (matrix.get(a) >= 7) {
                            log("from");
                            dropTarget.setImageResource(strokeColours[matrix.get(b) + 8]);
                            matrix.set(a, matrix.get(b));
                            matrix.set(b, matrix.get(b) + 8);
                        }
                        else if (matrix.get(b) >= 7) {
                            log("to");
                            dragged.setImageResource(strokeColours[matrix.get(a) + 8]);
                            matrix.set(b, matrix.get(a));
                            matrix.set(a, matrix.get(a) + 8);
                        }
                        else {
                            int were = matrix.get(a);
                            matrix.set(a, matrix.get(b));
                            matrix.set(b, were);
                        }
                        checkGrid();
                    }
                }
            }
            return true;
        }
    }
}
