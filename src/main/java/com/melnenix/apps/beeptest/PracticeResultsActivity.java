/*
 * Shows the practice results for six question types, read from three arrays in the launching
 * intent. Each row gives rounds won over rounds played with a percentage, and the average seconds
 * per round. In each column the best row is coloured green and the worst red. On the first window
 * focus it measures the layout and slides two cover views off the top and bottom of the screen.
 * tryAgain and home first show an interstitial ad if one is loaded and the billing check has not
 * found the full game bought, and navigate when the ad closes; otherwise they navigate at once.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class PracticeResultsActivity extends AppCompatActivity {

    private static final String TAG = "Practice Results";
    private ConstraintLayout layout;
    private View top, bottom;
    private LinearLayout content;
    /**
     * Layout height captured on the first focus; startAnimations moves the covers by fractions of
     * it.
     */
    private float vH;
    /**
     * True until the first window focus, so the cover animation runs only once.
     */
    private Boolean startUp = true;
    private AlertDialog alertDialog;
    private InterstitialAd interstitialAd;
    /**
     * Stays false until the billing connection reports ready and the purchase check returns. Until
     * then, ads may be shown.
     */
    private boolean unlockedFullGame = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_results);

        layout = (ConstraintLayout) findViewById(R.id.PRA_layout);
        LinearLayout topBar = (LinearLayout) findViewById(R.id.PRA_topBar);
        content = (LinearLayout) findViewById(R.id.PRA_scrollViewContent);
        LinearLayout buttons = (LinearLayout) findViewById(R.id.PRA_buttons);
        top = findViewById(R.id.PRA_top);
        bottom = findViewById(R.id.PRA_bottom);
        // Both covers start visible over the results and are hidden when the slide-out ends.
        top.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.VISIBLE);

        //Change font to fit some UI objects
        Typeface novaMono = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        Typeface indieFlower = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        // Only the first three children of the top bar, and buttons 0 and 2, get these fonts, so
        // the layout order of those children matters here.
        for (int i = 0; i < 3; i++)
            ((TextView) topBar.getChildAt(i)).setTypeface(novaMono);
        ((Button) buttons.getChildAt(0)).setTypeface(indieFlower);
        ((Button) buttons.getChildAt(2)).setTypeface(indieFlower);

        // Fills the rows now, before the first focus starts the cover slide.
        createContent();

        final GameSettings gameSettings = new GameSettings(this);
        final BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

                    }
                })
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The billing callback arrives asynchronously, so a tap on tryAgain or home before
                // it arrives still sees unlockedFullGame as false.
                if (billingClient.isReady()) unlockedFullGame = gameSettings.hasPurchasedFullGame(billingClient);
            }
            @Override
            public void onBillingServiceDisconnected() { }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        // Loading starts here so the ad can be ready by the time the player taps a button;
        // isLoaded is checked at tap time.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        //AlertDialog shown when the animator duration scale has been changed
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.beforeyoucontinue));
        alertDialogBuilder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        GameSettings.hideUI(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        if (hasFocus && startUp) {
            startUp = false;
            // Taken at the first focus, when the layout has its measured height.
            vH = layout.getHeight();
            startAnimations();
        } else if (hasFocus) {
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 1f)
            alertDialog.show();
        else if (alertDialog.isShowing())
            alertDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");
        startActivity(new Intent(this, PracticeMenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void log(String str) {
        Log.w(TAG, str);
    }

    public void tryAgain(View view) {
        log("tryAgain");
        // The listener is set before show so that closing the ad leads on to the practice menu. It
        // is replaced on each tap.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent = new Intent(PracticeResultsActivity.this, PracticeMenuActivity.class);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        });
        log("Loaded: " + Boolean.toString(interstitialAd.isLoaded()));
        log("unlockedFullGame: " + Boolean.toString(unlockedFullGame));
        // Navigates directly when no ad is loaded yet or the full game is unlocked.
        if (interstitialAd.isLoaded() && !unlockedFullGame)
            interstitialAd.show();
        else {
            startActivity(new Intent(this, PracticeMenuActivity.class));
            overridePendingTransition(0,0);
            finish();
        }
    }

    public void home(View view) {
        log("home");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent = new Intent(PracticeResultsActivity.this, MenuActivity.class);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        });
        if (interstitialAd.isLoaded() && !unlockedFullGame)
            interstitialAd.show();
        else {
            startActivity(new Intent(this, MenuActivity.class));
            overridePendingTransition(0,0);
            finish();
        }
    }

    private void createContent() {
        //Goes through all the elements and inputs info
        Typeface novaMono = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        // All three arrays must hold at least six entries, one per row in layout order. A missing
        // extra gives null, which fails on the first index.
        int[] roundsPlayed = getIntent().getIntArrayExtra("ROUNDSPLAYED");
        int[] roundsWon = getIntent().getIntArrayExtra("ROUNDSWON");
        long[] totalTime = getIntent().getLongArrayExtra("TOTALTIME");

        ArrayList<TextView> rnd = new ArrayList<>();
        ArrayList<TextView> tim = new ArrayList<>();

        ArrayList<String> roundsPlayedWonStr = new ArrayList<>();
        ArrayList<String> percStr = new ArrayList<>();
        ArrayList<String> avgTimeStr = new ArrayList<>();

        ArrayList<Integer> perc = new ArrayList<>();
        ArrayList<Float> time = new ArrayList<>();
        // These start values lie outside any real result: percentages run from 0 to 100 and times
        // are non-negative, so the first played row replaces them.
        float leastTimeTaken = 9999;
        float mostTimeTaken = -1;
        int mostPerc = -1;
        int leastPerc = 200;

        for (int i = 0; i < 6; i++) {
            //Array of arrays of TextViews
            LinearLayout ll = (LinearLayout) content.getChildAt(i);
            rnd.add(i, (TextView) ll.getChildAt(1));
            tim.add(i, (TextView) ll.getChildAt(2));
            if (roundsPlayed[i] > 0) {
                // Rounded percentage. For example, 2 won of 3 played gives 66.67, which rounds to
                // 67.
                int newPerc = Math.round(roundsWon[i] * 100f / roundsPlayed[i]);
                perc.add(newPerc);

                //Average time per round in s, rounded to two decimals
                float newTime = Math.round((float) totalTime[i] / (roundsPlayed[i] * 10000000)) / 100f;
                time.add(newTime);

                roundsPlayedWonStr.add(Integer.toString(roundsWon[i]) + "/" + Integer.toString(roundsPlayed[i]));

                percStr.add(Integer.toString(newPerc) + "%");

                avgTimeStr.add(Float.toString(newTime) + " s");

                leastPerc = Math.min(newPerc, leastPerc);
                mostPerc = Math.max(newPerc, mostPerc);

                //Only add if any correct answer, otherwise holds previous values
                if (roundsWon[i] > 0) {
                    leastTimeTaken = Math.min(newTime, leastTimeTaken);
                    mostTimeTaken = Math.max(newTime, mostTimeTaken);
                }

            } else {
                // Unplayed rows get -2, which can never equal any bound, so they stay uncoloured.
                perc.add(-2);
                time.add(-2f);
                roundsPlayedWonStr.add("0/0");
                percStr.add("-");
                avgTimeStr.add("-");
            }
        }

        //Puts text with correct font into all elements accordingly
        for (int i = 0; i < 6; i++) {
            log("i = " + Integer.toString(i));
            if (roundsPlayed[i] >= 0) {
                rnd.get(i).setText(getString(R.string.FracAndPerc, roundsPlayedWonStr.get(i), percStr.get(i)));
                rnd.get(i).setTypeface(novaMono);
                tim.get(i).setText(avgTimeStr.get(i));
                tim.get(i).setTypeface(novaMono);

                // Green is checked first: if every played row has the same percentage, that value
                // is both the most and the least, and all those rows turn green.
                if (perc.get(i) == mostPerc)
                    rnd.get(i).setTextColor(ContextCompat.getColor(this, R.color.green));
                else if (perc.get(i) == leastPerc)
                    rnd.get(i).setTextColor(ContextCompat.getColor(this, R.color.red));

                // Likewise, the fastest average is checked for green before the slowest. Exact
                // float equality holds because the bounds were copied from these same values.
                if (time.get(i) == leastTimeTaken)
                    tim.get(i).setTextColor(ContextCompat.getColor(this, R.color.green));
                else if (time.get(i) == mostTimeTaken)
                    tim.get(i).setTextColor(ContextCompat.getColor(this, R.color.red));


            } else {
                content.removeView((LinearLayout) rnd.get(i).getParent());
            }
        }
    }

    private void startAnimations() {
        //Slides the top and bottom covers off the screen, then hides them

        ValueAnimator val = ValueAnimator.ofFloat(0, 1);
        val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                // top moves from 0 to -vH/2 and bottom from vH/2 to vH. With vH of 1000 at value
                // 0.5, top is at -250 and bottom at 750.
                top.setY(-0.5f * vH * value);
                bottom.setY(0.5f * vH * (value + 1));

            }
        });

        val.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                top.setVisibility(View.INVISIBLE);
                bottom.setVisibility(View.INVISIBLE);
            }
        });

        val.setDuration(300);
        val.start();
    }
}
