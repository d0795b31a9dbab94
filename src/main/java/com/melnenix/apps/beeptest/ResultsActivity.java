/*
 * Shows the end-of-test summary: it reads the stage, level, timing and round counts passed in the
 * launching Intent, then works out score, trophies and gold and stores them in the same preference
 * file. onCreate gathers the inputs and runs evaluateScores, evaluateTrophies and evaluateGold in
 * that order; all three write through one shared editor, which is applied once afterwards. The
 * first window-focus event, once views have real sizes, builds the curved title and runs the
 * slide-in and gold-count animations. Tap handlers leave for the test or home screen, open the
 * store, social pages or the Games leaderboard, and on the first and third game route through a
 * dialog whose dismissal calls onDismiss to finish the chosen exit.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class ResultsActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    private static final String TAG = "Results";
    /**
     * Opened in onCreate under the package_name string; editor is the single pending edit that
     * every evaluate method writes into before onCreate applies it.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int level;
    private int stage;
    /**
     * Gold before this result and after adding it, set by evaluateGold and read by
     * startingAnimations for the count-up.
     */
    private int oldgold;
    private int newgold;
    /**
     * Screen height in pixels, filled on the first focus event and used as the distance views
     * slide up from.
     */
    private float vH;
    private int gamesPlayed;
    /**
     * Indices of trophies earned for the first time this game, in the order evaluateTrophies
     * checks them; the first one is the trophy shown on screen.
     */
    private ArrayList<Integer> newTrophies = new ArrayList<>();
    /**
     * Indices whose condition was met again although the trophy was already stored.
     */
    private ArrayList<Integer> repeatTrophies = new ArrayList<>();
    /**
     * One stored flag per trophy index 0 to 16, loaded in onCreate; evaluateTrophies writes new
     * flags to prefs but does not update this array.
     */
    private boolean[] trophiesObtained = new boolean[17];
    private int[] roundsPlayed;
    private GoogleSignInAccount googleSignInAccount;
    private LeaderboardsClient leaderboardsClient;
    /**
     * True until the first onWindowFocusChanged has run the one-time layout and animation setup.
     */
    private boolean startUp = true;
    /**
     * Set by exit when a rate or donate dialog is shown, so onDismiss knows which screen to open
     * once that dialog goes away.
     */
    private boolean returnHome = false;
    private boolean tryAgain = false;
    private AlertDialog alertDialog;

    //UI Elements
    private LinearLayout topBar;
    private ConstraintLayout content;
    private TextView theTV, testTV, highScoreTV, scoreTV, awardNameTV,
            awardDescriptionTV, goldValueTV, tryAgainTV, homeTV, extraTrophiesTV;
    private CurvedTextView resultsTV;
    private LinearLayout goldLayout;
    private ImageView trophy, silhouette;


    private static final int RC_LEADERBOARD_UI = 9004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        topBar = findViewById(R.id.RA_topBar);
        content = findViewById(R.id.RA_content);
        theTV = findViewById(R.id.RA_theTV);
        TextView beepTV = findViewById(R.id.RA_beepTV);
        testTV = findViewById(R.id.RA_testTV);
        resultsTV = findViewById(R.id.RA_resultsTV);
        TextView stageTV = findViewById(R.id.RA_stageTV);
        TextView levelTV = findViewById(R.id.RA_levelTV);
        highScoreTV = findViewById(R.id.RA_highScore);
        scoreTV = findViewById(R.id.RA_scoreTV);
        TextView stageNumberTV = findViewById(R.id.RA_stageNumber);
        TextView levelNumberTV = findViewById(R.id.RA_levelNumber);
        TextView awardsTV = findViewById(R.id.RA_awardsTV);
        trophy = findViewById(R.id.RA_trophy);
        awardNameTV = findViewById(R.id.RA_awardNameTV);
        awardDescriptionTV = findViewById(R.id.RA_awardDescriptionTV);
        extraTrophiesTV = findViewById(R.id.RA_extraTrophiesTV);
        goldLayout = findViewById(R.id.RA_goldLayout);
        goldValueTV = findViewById(R.id.RA_goldValueTV);
        tryAgainTV = findViewById(R.id.RA_tryAgainTV);
        homeTV = findViewById(R.id.RA_homeTV);
        TextView rateTV = findViewById(R.id.RA_rateTV);
        silhouette = findViewById(R.id.RA_silhouette);
        Button leaderboardButton = findViewById(R.id.RA_leaderboardB);

        content.setVisibility(View.INVISIBLE);
        silhouette.setVisibility(View.INVISIBLE);
        tryAgainTV.setVisibility(View.INVISIBLE);
        homeTV.setVisibility(View.INVISIBLE);

        //Set font for textviews
        Typeface novaMono = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        Typeface indieFlower = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        theTV.setTypeface(novaMono);
        beepTV.setTypeface(novaMono);
        testTV.setTypeface(novaMono);
        stageTV.setTypeface(novaMono);
        levelTV.setTypeface(novaMono);
        stageNumberTV.setTypeface(novaMono);
        levelNumberTV.setTypeface(novaMono);
        highScoreTV.setTypeface(novaMono);
        scoreTV.setTypeface(novaMono);
        rateTV.setTypeface(novaMono);
        awardsTV.setTypeface(novaMono);
        awardNameTV.setTypeface(indieFlower);
        awardDescriptionTV.setTypeface(indieFlower);
        extraTrophiesTV.setTypeface(novaMono);
        goldValueTV.setTypeface(indieFlower);
        tryAgainTV.setTypeface(indieFlower);
        homeTV.setTypeface(indieFlower);
        leaderboardButton.setTypeface(novaMono);

        //---------------------INITIALISING----------------------------------

        Intent intent = getIntent();
        // Missing extras default to stage 0 and level 0, which also makes levelsCompleted 0 below.
        stage = intent.getIntExtra("com.melnenix.apps.beeptest.STAGE", 0);
        level = intent.getIntExtra("com.melnenix.apps.beeptest.LEVEL", 0);
        stageNumberTV.setText(String.format(Locale.getDefault(),"%d", stage));
        levelNumberTV.setText(String.format(Locale.getDefault(),"%d", level));

        prefs = getSharedPreferences(getString(R.string.package_name), MODE_PRIVATE);
        editor = prefs.edit();

        //Google Play Games
        googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (googleSignInAccount != null) {
            leaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        }

        int levelsCompleted;
        int[] wrongAnswers = intent.getIntArrayExtra("com.melnenix.apps.beeptest.WRONGANSWERS");
        if (wrongAnswers == null) wrongAnswers = new int[]{1, 2, 3, 4, 5};  // So there is no error
        // Five levels per stage, minus an offset chosen by the fifth entry: stage 3 level 2 gives
        // 10 + 2 - 4 = 8 when that entry is -1 and 10 + 2 - 5 = 7 otherwise. The fallback array's
        // fifth entry is 5, so a missing extra takes the second branch.
        if (wrongAnswers[4] == -1 && stage >= 1) {
            levelsCompleted = ((stage - 1) * 5) + level - 4;
        } else if (stage >= 1) {
            levelsCompleted = ((stage - 1) * 5) + level - 5;
        } else {
            levelsCompleted = 0;
        }

        // With the default of 99 seconds, the time parts of score and gold both come out as zero.
        float averageTime = intent.getFloatExtra("com.melnenix.apps.beeptest.AVERTIME", 99);

        //Games Played
        gamesPlayed = (prefs.getInt("GamesPlayed", 0)) + 1;
        editor.putInt("GamesPlayed", gamesPlayed);

        //Rounds Played
        roundsPlayed = getIntent().getIntArrayExtra("com.melnenix.apps.beeptest.ROUNDSPLAYED");
        if (roundsPlayed == null) roundsPlayed = new int[]{0, 0, 0, 0, 0};
        for (int i = 0; i < roundsPlayed.length; i++) {
            roundsPlayed[i] += prefs.getInt("RoundsPlayed_" + i, 0);
            editor.putInt("RoundsPlayed_" + i, roundsPlayed[i]);
        }

        //Trophies Obtained array
        for (int i = 0; i < 17; i++) {
            trophiesObtained[i] = prefs.getBoolean("TrophiesObtained_" + i, false);
        }

        // Order matters: evaluateTrophies needs roundsPlayed and gamesPlayed set above,
        // evaluateGold sets the fields startingAnimations reads, and nothing reaches storage until
        // apply.
        evaluateScores(averageTime);
        evaluateTrophies();
        evaluateGold(levelsCompleted, averageTime);
        editor.apply();
        // Places the top bar at the height passed in the extra; startingAnimations later moves it
        // to the top of the screen.
        topBar.setY(getIntent().getFloatExtra("com.melnenix.apps.beeptest.BEEPH", 0));
        theTV.setAlpha(0f);
        testTV.setAlpha(0f);
        GameSettings.hideUI(this);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.beforeyoucontinue));
        alertBuilder.setMessage(getString(R.string.youhavechangedsettings));

        // Built without buttons and made non-cancelable, so it can only be dismissed from code,
        // which onResume does once the animator scale is back to 1.
        alertDialog = alertBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume");
        // A system animator duration scale other than 1 changes how the timed animations run, so
        // the blocking dialog stays up on each resume until the setting is restored.
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 1f) {
            alertDialog.show();
        } else {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        // Runs once, on the first focus event, because view widths and heights are still zero
        // before layout has finished.
        if (startUp) {
            log("startUp");
            //Get phone screen dimensions
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            vH = metrics.heightPixels;

            //RESULTS Curved TEXTVIEW
            float width = resultsTV.getWidth();
            float height = resultsTV.getHeight();
            Path textPath = new Path();
            // The title is drawn along a straight line from 5% across and 35% down the view to 85%
            // across and 95% down, so it slopes downward.
            textPath.moveTo(.05f * width, .35f * height);
            textPath.lineTo(.85f * width, .95f * height);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(ContextCompat.getColor(this, R.color.orange));
            paint.setTextSize(getResources().getDimension(R.dimen.resultssize));
            paint.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf"));
            resultsTV.setInputs("Results", textPath, 0, -10, paint);
            resultsTV.addLine();
            resultsTV.setColor(ContextCompat.getColor(this, R.color.orange));

            //SILHOUETTE RUNNER
            silhouette.setVisibility(View.INVISIBLE);
            silhouette.requestLayout();
            ViewGroup.LayoutParams params = silhouette.getLayoutParams();
            // Enlarges the runner by half and shifts it down by 30% and left by 70% of its
            // original size, taken from sizes measured before these new params are applied.
            params.width = (int) (silhouette.getWidth() * 1.5f);
            params.height = (int) (silhouette.getHeight() * 1.5f);
            silhouette.setTranslationY(silhouette.getHeight() * .3f);
            silhouette.setTranslationX(silhouette.getWidth() * -.7f);

            // Cleared before the animations start so later focus changes, such as after a dialog
            // closes, only re-hide the system UI.
            startUp = false;
            startingAnimations();
        } else {
            GameSettings.hideUI(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        log("onDismiss");
        if (returnHome) {
            home();
        } else if (tryAgain) {
            tryAgain();
        } else {
            googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
            if (googleSignInAccount != null) {
                leaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
                showLeaderboard();
            }
        }
    }

    /**
     * Captures each view's laid-out position, then drives the offsets together from one animator
     * whose value falls from 1 to 0 over one second, so everything starts a full screen height
     * lower and settles into place.
     */
    private void startingAnimations() {
        log("startingAnimations");
        final float topBarY = topBar.getY();
        final float contentY = content.getY();
        final float silY = silhouette.getTranslationY();
        silhouette.setTranslationY(silY + vH);
        silhouette.setVisibility(View.VISIBLE);
        final float tryY = tryAgainTV.getY();
        final float homeY = homeTV.getY();
        content.setVisibility(View.VISIBLE);
        tryAgainTV.setVisibility(View.VISIBLE);
        homeTV.setVisibility(View.VISIBLE);
        silhouette.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float val;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                val = (float) animation.getAnimatedValue();
                content.setY(contentY + (val * vH));
                tryAgainTV.setY(tryY + (val * vH));
                homeTV.setY(homeY + (val * vH));
                silhouette.setTranslationY(silY + (val * vH));
                // The bar stays still until content's top has risen to the bar's starting Y, then
                // follows val * vH and reaches 0 when the animation ends.
                if (val <= (topBarY - contentY) / vH) {
                    topBar.setY(val * vH);
                }
            }
        });
        animator.setDuration(1000);
        animator.start();

        // The two heading words fade in during the second second, after the slide-in.
        View[] views = new View[]{theTV, testTV};
        for (View v : views) {
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
            alphaAnimator.setDuration(1000);
            alphaAnimator.setStartDelay(1000);
            alphaAnimator.start();
        }

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(goldLayout, "scaleX", 1f, 1.1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(goldLayout, "scaleY", 1f, 1.1f);
        goldLayout.setPivotX(goldLayout.getWidth() / 4f);
        goldLayout.setPivotY(goldLayout.getHeight() * .75f);
        AnimatorSet scaleAnimator = new AnimatorSet();
        scaleAnimator.play(scaleX).with(scaleY);
        scaleAnimator.setDuration(1000);
        scaleAnimator.setStartDelay(1000);
        // A half cycle rises and falls back, so the gold box grows to 110% and returns to normal
        // size during the second second.
        scaleAnimator.setInterpolator(new CycleInterpolator(.5f));

        ValueAnimator goldAnimator = ValueAnimator.ofInt(oldgold, newgold);
        goldAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int shownGold = (int) animation.getAnimatedValue();
                // While counting, the first number climbs from oldgold to newgold and the second
                // shrinks by the same amount, so their sum always shows newgold.
                goldValueTV.setText(String.format(getString(R.string.aplusb), shownGold, newgold - shownGold));
            }
        });
        goldAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Replaces the sum form with the plain total once counting ends.
                goldValueTV.setText(String.format(Locale.getDefault(),"%d", newgold));
            }

            @Override
            public void onAnimationStart(Animator animation) {
                MusicPlayer.getInstance().playCoins();
            }
        });
        goldAnimator.setDuration(1000);
        // Counting starts at two seconds, after the pulse; neither the count nor the pulse runs
        // when this game earned no gold.
        goldAnimator.setStartDelay(2000);
        goldAnimator.setInterpolator(new LinearInterpolator());
        if (oldgold != newgold) {
            goldAnimator.start();
            scaleAnimator.start();
        }
    }

    ///----------------------------------TAP METHODS--------------------------------------------------

    public void rate(View v) {
        MusicPlayer.getInstance().playBassTriangle();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(this, "Web browser not found", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openSocialMedia(View v) {
        MusicPlayer.getInstance().playMidTriangle();
        String url;
        // Buttons on this screen and the RD-prefixed buttons share this handler; an unknown id
        // falls through to the default page.
        switch (v.getId()) {
            case R.id.RA_instagramB:
            case R.id.RD_instagramB:
                url = "instagram.com/sampleapppage/";
                break;
            case R.id.RA_facebookB:
            case R.id.RD_facebookB:
                url = "facebook.com/SampleAppPage";
                break;
            case R.id.RA_twitterB:
            case R.id.RD_twitterB:
                url = "twitter.com/SampleAppPage";
                break;
            case R.id.RA_pinterestB:
            case R.id.RD_pinterestB:
                url = "pinterest.co.uk/sampleapppage/";
                break;
            default:
                url = "google.co.uk/";
                break;

        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www." + url)));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "Web browser not found", Toast.LENGTH_LONG).show();
            anfe.printStackTrace();
        }
    }

    //----------------------------------METHODS--------------------------------------------------------
    private void evaluateScores(float averageTime) {
        // Stage weighs 100000, level 10000, and up to 10000 more for speed: stage 5, level 3 at
        // 2.5 seconds averages gives 500000 + 30000 + (10000 - 2500) = 537500. Averages of 10
        // seconds or more add nothing.
        int score = stage * 100000 + level * 10000 + Math.round(10000 - Math.min(averageTime * 1000, 10000));
        int highScore = prefs.getInt("HighScore", 0);
        // Only a strictly higher score is stored, so a tie leaves the stored value untouched.
        if (score > highScore) {
            highScore = score;
            editor.putInt("HighScore", highScore);
        }

        if (googleSignInAccount != null) {
            log("submitted score = " + Math.max(score, highScore));
            // After the update above, highScore is never below score, so the submitted value is
            // the stored best.
            leaderboardsClient.submitScoreImmediate(getString(R.string.leaderboard_high_scores), Math.max(score, highScore)).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    log("failed to submit");
                    Log.e(TAG, "Exception", e);
                }
            });

            // Copied to a final local so the callback can compare against the stored best as it
            // stood when the request was sent.
            final int localScoreCopy = highScore;
            leaderboardsClient.loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_high_scores), 2, 0).addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                @Override
                public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                    log("leaderboardTaskComplete");
                    // The callback runs later on the main thread, after the texts set at the end
                    // of this method, so a higher leaderboard value replaces the shown high score.
                    if (task.isSuccessful()) {
                        log("leaderboardTaskSuccessful");
                        // A player with no score on the leaderboard yet gets none (null): 0.
                        LeaderboardScore loadedScore = Objects.requireNonNull(task.getResult()).get();
                        int leaderboardScore = loadedScore == null ? 0 : (int) loadedScore.getRawScore();
                        log("leaderboardScore = " + leaderboardScore);
                        // Only a leaderboard value above the local best is written to preferences
                        // and shown.
                        if (leaderboardScore > localScoreCopy) {
                            SharedPreferences.Editor ed = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                            ed.putInt("HighScore", leaderboardScore);
                            ed.apply();
                            String highscore = "<font color=#c90000>" + getString(R.string.highscore)
                                    + "<br/></font><font color=#000000>" + Integer.toString(leaderboardScore) + "</font>";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                highScoreTV.setText(Html.fromHtml(highscore, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                highScoreTV.setText(Html.fromHtml(highscore));
                            }
                        }
                    } else {
                        log("leaderboardTaskFailed");
                        Log.e(TAG, "Exception:", task.getException());
                    }
                }
            });
        }

        // The label is rendered red on its own line and the number black underneath;
        // FROM_HTML_MODE_LEGACY is passed only on API 24 and later, where that overload exists.
        String scoreText = "<font color=#c90000>" + getString(R.string.score)
                + "<br/></font><font color=#000000>" + Integer.toString(score) + "</font>";
        String highScoreText = "<font color=#c90000>" + getString(R.string.highscore)
                + "<br/></font><font color=#000000>" + Integer.toString(highScore) + "</font>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            highScoreTV.setText(Html.fromHtml(highScoreText, Html.FROM_HTML_MODE_LEGACY));
            scoreTV.setText(Html.fromHtml(scoreText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            highScoreTV.setText(Html.fromHtml(highScoreText));
            scoreTV.setText(Html.fromHtml(scoreText));
        }
    }

    /**
     * Ten gold per completed level; from 10 levels on, a time bonus of 100 minus ten per average
     * second is added, and from 50 levels on it counts twice. For example, 20 levels at 3.4
     * seconds gives 200 + (100 - 34) = 266 plus the bonus extra.
     */
    private void evaluateGold(int levelsCompleted, float averageTime) {
        log("evaluateGold");
        oldgold = prefs.getInt("Gold", 0);
        int bonus = getIntent().getIntExtra("com.melnenix.apps.beeptest.BONUSGOLD", 0);
        int gold;
        // Below 10 levels neither the time bonus nor the bonus extra is added.
        if (levelsCompleted < 10) {
            gold = 10 * levelsCompleted;
        } else if (levelsCompleted < 50) {
            gold = 10 * levelsCompleted + (100 - Math.round(Math.min(averageTime * 10, 100))) + bonus;
        } else {
            gold = 10 * levelsCompleted + (100 - Math.round(Math.min(averageTime * 10, 100))) * 2 + bonus;
        }
        // The new total goes into the shared editor, which onCreate applies after this returns.
        newgold = oldgold + gold;
        editor.putInt("Gold", newgold);

        // Shows old total plus this game's gain; startingAnimations later counts it up into the
        // single total.
        if (gold != 0) {
            goldValueTV.setText(String.format(getString(R.string.aplusb), oldgold, gold));
        } else {
            goldValueTV.setText(String.format(Locale.getDefault(),"%d", oldgold));
        }
    }

    /**
     * Each trophy has the same check: if it is not yet stored and its condition holds, store it
     * and add it to newTrophies; if already stored and the condition holds again, add it to
     * repeatTrophies. Lower indices are checked first, so the lowest new index becomes the
     * displayed trophy.
     */
    private void evaluateTrophies() {
        log("evaluateTrophies");

        // Any non-negative stored count makes gamesPlayed at least 1 here, so this is met once the
        // trophy is not yet stored.
        if (!trophiesObtained[0] && gamesPlayed > 0) {
            editor.putBoolean("TrophiesObtained_0", true);
            newTrophies.add(0);
        }

        if (!trophiesObtained[1] && getIntent().getBooleanExtra("com.melnenix.apps.beeptest.WHATHOW", false)) {
            editor.putBoolean("TrophiesObtained_1", true);
            newTrophies.add(1);
        } else if (getIntent().getBooleanExtra("com.melnenix.apps.beeptest.WHATHOW", false)) {
            repeatTrophies.add(1);
        }

        // The stage thresholds 28, 23, 20, 15, 10 and 5 are independent, so a high stage meets
        // several at once: stage 12 meets the checks for indices 6 and 7.
        if (!trophiesObtained[2] && stage >= 28) {
            editor.putBoolean("TrophiesObtained_2", true);
            newTrophies.add(2);
        } else if (stage >= 28) {
            repeatTrophies.add(2);
        }

        if (!trophiesObtained[3] && stage >= 23) {
            editor.putBoolean("TrophiesObtained_3", true);
            newTrophies.add(3);
        } else if (stage >= 23) {
            repeatTrophies.add(3);
        }

        if (!trophiesObtained[4] && stage >= 20) {
            editor.putBoolean("TrophiesObtained_4", true);
            newTrophies.add(4);
        } else if (stage >= 20) {
            repeatTrophies.add(4);
        }

        if (!trophiesObtained[5] && stage >= 15) {
            editor.putBoolean("TrophiesObtained_5", true);
            newTrophies.add(5);
        } else if (stage >= 15) {
            repeatTrophies.add(5);
        }

        if (!trophiesObtained[6] && stage >= 10) {
            editor.putBoolean("TrophiesObtained_6", true);
            newTrophies.add(6);
        } else if (stage >= 10) {
            repeatTrophies.add(6);
        }

        if (!trophiesObtained[7] && stage >= 5) {
            editor.putBoolean("TrophiesObtained_7", true);
            newTrophies.add(7);
        } else if (stage >= 5) {
            repeatTrophies.add(7);
        }

        // Indices 8 to 12 test the running totals for roundsPlayed slots 0 to 4 against 50, using
        // the values summed in onCreate.
        if (!trophiesObtained[8] && roundsPlayed[0] >= 50) {
            editor.putBoolean("TrophiesObtained_8", true);
            newTrophies.add(8);
        } else if (roundsPlayed[0] >= 50) {
            repeatTrophies.add(8);
        }

        if (!trophiesObtained[9] && roundsPlayed[1] >= 50) {
            editor.putBoolean("TrophiesObtained_9", true);
            newTrophies.add(9);
        } else if (roundsPlayed[1] >= 50) {
            repeatTrophies.add(9);
        }

        if (!trophiesObtained[10] && roundsPlayed[2] >= 50) {
            editor.putBoolean("TrophiesObtained_10", true);
            newTrophies.add(10);
        } else if (roundsPlayed[2] >= 50) {
            repeatTrophies.add(10);
        }

        if (!trophiesObtained[11] && roundsPlayed[3] >= 50) {
            editor.putBoolean("TrophiesObtained_11", true);
            newTrophies.add(11);
        } else if (roundsPlayed[3] >= 50) {
            repeatTrophies.add(11);
        }

        if (!trophiesObtained[12] && roundsPlayed[4] >= 50) {
            editor.putBoolean("TrophiesObtained_12", true);
            newTrophies.add(12);
        } else if (roundsPlayed[4] >= 50) {
            repeatTrophies.add(12);
        }

        //Played before 5 am
        if (!trophiesObtained[13] && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 5) {
            editor.putBoolean("TrophiesObtained_13", true);
            newTrophies.add(13);
        } else if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 5) {
            repeatTrophies.add(13);
        }

        // Uses the count including this game, so the 13th and 38th games first meet these.
        if (!trophiesObtained[14] && gamesPlayed >= 13) {
            editor.putBoolean("TrophiesObtained_14", true);
            newTrophies.add(14);
        } else if (gamesPlayed >= 13) {
            repeatTrophies.add(14);
        }

        if (!trophiesObtained[15] && gamesPlayed >= 38) {
            editor.putBoolean("TrophiesObtained_15", true);
            newTrophies.add(15);
        } else if (gamesPlayed >= 38) {
            repeatTrophies.add(15);
        }

        // Requires exactly stage 1 level 4, not that point or beyond.
        if (!trophiesObtained[16] && stage == 1 && level == 4) {
            editor.putBoolean("TrophiesObtained_16", true);
            newTrophies.add(16);
        } else if (stage == 1 && level == 4) {
            repeatTrophies.add(16);
        }


        for (int i = 0; i < newTrophies.size(); i++) {
            log("newTrophies:" + String.valueOf(newTrophies.get(i)));
        }
        for (int i = 0; i < repeatTrophies.size(); i++) {
            log("repeatTrophies:" + String.valueOf(repeatTrophies.get(i)));
        }

        GameSettings settings = new GameSettings(this);

        // Only the first new trophy is drawn; when there are more, a count of the others is shown,
        // for example "+2" style text for three new trophies.
        if (newTrophies.size() > 0) {
            trophy.setImageResource(settings.trophyDrawables.get(newTrophies.get(0)));
            awardNameTV.setText(settings.trophyNames.get(newTrophies.get(0)));
            awardDescriptionTV.setText(settings.trophyDescriptions.get(newTrophies.get(0)));
            if (newTrophies.size() > 1) {
                extraTrophiesTV.setText(getString(R.string.plus, newTrophies.size() - 1));
                extraTrophiesTV.setVisibility(View.VISIBLE);
            }
        } else {
            // With no new trophy a fallback image is shown and both texts are cleared.
            trophy.setImageResource(R.drawable.tryagain);
            awardNameTV.setText("");
            awardDescriptionTV.setText("");
        }
    }

    /**
     * Without a signed-in account the sign-in dialog opens instead; after it, onDismiss reloads
     * the account and opens the leaderboard.
     */
    public void startLeaderboard(View v) {
        log("showLeaderboard");
        if (googleSignInAccount == null) {
            FragmentManager fragmentManager = getFragmentManager();
            new SigninDialog().showImmersive(fragmentManager);
        } else {
            showLeaderboard();
        }
    }

    /**
     * Relies on leaderboardsClient, set in onCreate or, after signing in here, in onDismiss.
     */
    private void showLeaderboard() {
        // Only success is handled, so if the intent cannot be fetched nothing opens.
        leaderboardsClient.getLeaderboardIntent(getString(R.string.leaderboard_high_scores)).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                log("showLeaderboardSuccess");
                startActivityForResult(intent, RC_LEADERBOARD_UI);
            }
        });
    }

    public void extraTrophies(View v) {
        log("extraTrophies");
        FragmentManager fragmentManager = getFragmentManager();
        TrophiesDialog trophiesDialog = new TrophiesDialog();
        // Passes every new trophy, not only those counted in the extra label.
        trophiesDialog.setTrophiesWon(newTrophies);
        trophiesDialog.showImmersive(fragmentManager);
    }

    public void exit(View v) {
        log("exit");
        MusicPlayer.getInstance().playMidTriangle();
        // On the first and third game the exit waits for a dialog: the flags record which button
        // was tapped so onDismiss can finish the move once the dialog closes.
        if (gamesPlayed == 1) {
            FragmentManager fragmentManager = getFragmentManager();
            new RateDialog().showImmersive(fragmentManager);
            returnHome = (v.getId() == R.id.RA_homeTV);
            tryAgain = (v.getId() == R.id.RA_tryAgainTV);
        } else if (gamesPlayed == 3) {
            FragmentManager fragmentManager = getFragmentManager();
            new DonateDialog().showImmersive(fragmentManager, getString(R.string.unlockfullgame_id));
            returnHome = (v.getId() == R.id.RA_homeTV);
            tryAgain = (v.getId() == R.id.RA_tryAgainTV);
        } else if (v.getId() == R.id.RA_tryAgainTV) {
            tryAgain();
        } else {
            home();
        }
    }

    /**
     * Starts a new test without a transition and finishes this screen so back does not return to
     * old results.
     */
    private void tryAgain() {
        log("tryAgain");
        Intent testIntent = new Intent(this, TestActivity.class);
        startActivity(testIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void home() {
        log("home");
        Intent homeIntent = new Intent(this, MainActivity.class);
        // The extra tells the home screen it was reached from a result rather than a fresh start.
        homeIntent.putExtra(MainActivity.RTNHOME, true);
        startActivity(homeIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void log(String s) {
        // Every message goes out at warning level under the Results tag.
        Log.w(TAG, s);
    }

}
