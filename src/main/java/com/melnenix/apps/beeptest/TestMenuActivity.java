/*
 * Drives the test menu screen: four option rows slide in once the window first has focus, and a
 * line is traced repeatedly under the title word. Tapping a row locks every control, flies its
 * icon off to the right, wipes its label and then opens the matching screen, with a white fade
 * first for the test and tutorial rows. The title word reacts to taps, a leaderboard opens when an
 * account is signed in, and a blocking dialog is shown while the system animator duration scale is
 * not 1. The sizes read in onWindowFocusChanged are used later by enterLayouts and layoutClick, so
 * neither works before the first focus.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;

public class TestMenuActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {
    private static final String TAG = "TestMenu";
    /**
     * How many taps beepClick has counted in the current round, from 0 to 3; it goes back to 0
     * only when the final colour animation ends.
     */
    private int nBeepClicks = 0;
    /**
     * True until the first focus gain, so the measuring and entry animations in
     * onWindowFocusChanged run only once.
     */
    private Boolean startUp = true;
    /**
     * Width of the root layout, read on first focus; layoutClick uses it as the icon's travel
     * distance and as the width of the label wipe.
     */
    private float vW;
    /**
     * Height of the root layout, read on first focus; enterLayouts uses a quarter of it as the
     * horizontal slide-in distance.
     */
    private float vH;
    private LinearLayout takeTestLayout;
    private LinearLayout tutorialLayout;
    private LinearLayout trophiesLayout;
    private TextView beepTV;
    /**
     * The rows in the order they are built in onCreate; enterLayouts reads exactly four entries
     * and staggers them in this order.
     */
    private LinearLayout[] layouts;
    private CardiogramView cardView;
    private ValueAnimator cardAnimator;
    private ConstraintLayout layout;
    private ImageView exit;
    private View white;
    /**
     * Request code sent with the leaderboard intent in showLeaderboard.
     */
    private final static int RC_LEADERBOARD_UI = 9004;
    /**
     * Built once in onCreate and shown or dismissed only by onResume.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_menu);
        layout = findViewById(R.id.TMA_layout);
        TextView theTV = findViewById(R.id.TMA_theTV);
        beepTV = findViewById(R.id.TMA_beepTV);
        TextView testTV = findViewById(R.id.TMA_testTV);
        cardView = findViewById(R.id.TMA_cardView);
        takeTestLayout = findViewById(R.id.TMA_taketestLayout);
        tutorialLayout = findViewById(R.id.TMA_tutorialLayout);
        trophiesLayout = findViewById(R.id.TMA_trophiesLayout);
        LinearLayout leaderboardLayout = findViewById(R.id.TMA_leaderboardLayout);
        exit = findViewById(R.id.TMA_exit);
        white = findViewById(R.id.TMA_white);
        // This order sets the entry stagger, so the take-test row arrives first and the
        // leaderboard row arrives last.
        layouts = new LinearLayout[] {takeTestLayout,tutorialLayout,trophiesLayout,leaderboardLayout};
        Typeface theFont = Typeface.createFromAsset(getAssets(),"fonts/IndieFlower.ttf");
        Typeface theFont2 = Typeface.createFromAsset(getAssets(),"fonts/NovaMono.ttf");
        theTV.setTypeface(theFont2);
        beepTV.setTypeface(theFont2);
        testTV.setTypeface(theFont2);

        // Rows start hidden and unclickable, so nothing can be tapped until their entry animation
        // ends.
        for (LinearLayout theLayout : layouts) {
            theLayout.setVisibility(View.INVISIBLE);
            theLayout.setClickable(false);
            // Each row must have its icon at child 0 and its label at child 1; enterLayouts and
            // layoutClick cast to these same positions.
            TextView textView = (TextView)theLayout.getChildAt(1);
            textView.setTypeface(theFont);
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        // With cancelling off, neither a back press nor an outside tap closes it, so the dialog
        // stays up until onResume sees a scale of 1 again.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        GameSettings.hideUI(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        // On first focus the layout is measured, so the entry animations can start
        if (hasFocus && startUp) {
            // Width and height are read here rather than in onCreate because the layout has no
            // measured size until the window is first shown.
            vW = layout.getWidth();
            vH = layout.getHeight();
            cardView.setDimensions(getResources().getDisplayMetrics().widthPixels);
            startUp = false;
            enterLayouts();
            cardAnimation();
        } else if (hasFocus) {
            // When focus comes back later, for example after a dialog closes, the system UI is
            // hidden again.
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The system animator scale defaults to 1 when the setting is missing; the timed
        // animations on this screen are built around that value.
        float durationScale  = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1);
        if (durationScale != 1) {
            // Any value other than 1, including 0 when animations are turned off, brings up the
            // blocking dialog each time the activity resumes.
            alertDialog.show();
        } else {
            if (alertDialog.isShowing()) {
                // Once the user has restored the scale and returned, the dialog is closed.
                alertDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");
        // Back goes to MenuActivity with no transition and finishes this screen, the same as exit.
        startActivity(new Intent(this,MenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        log("onDismiss");
        // showLeaderboard checks the signed-in account again itself, so if no sign-in has happened
        // this dismissal opens nothing.
        showLeaderboard();
    }

    private void log(String text) {
        Log.w(TAG,text);
    }

    public void exit(View view) {
        log("exit");
        startActivity(new Intent(this,MenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Traces a horizontal line along the bottom edge of beepTV across the screen width. The
     * fraction goes from 0 to 1 every 3 s and repeats until layoutClick cancels it, or the
     * activity is destroyed.
     */
    private void cardAnimation() {
        log("cardAnimation");
        final Path path = new Path();
        // The bottom edge of beepTV depends on layout, which is one reason this only runs from the
        // first focus gain.
        float heightY = beepTV.getHeight() + beepTV.getY();
        float width = getResources().getDisplayMetrics().widthPixels;
        path.moveTo(0, heightY);
        path.lineTo(width, heightY);
        cardAnimator = ValueAnimator.ofFloat(0f, 1f);
        cardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isDestroyed()) animation.cancel(); // the screen is gone: end the endless loop
                cardView.changePath(path,(float)animation.getAnimatedValue(),R.color.blue,R.color.black);
            }
        });
        cardAnimator.setInterpolator(new LinearInterpolator());
        cardAnimator.setDuration(3000);
        // The animation repeats without end; layoutClick or the isDestroyed check in the listener
        // is what stops it.
        cardAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        cardAnimator.start();
    }

    private void enterLayouts() {
        log("enterLayouts");
        for (int i = 0; i < 4; i++) {
            // Each row starts vH/4 to the left of its laid-out x and slides back to it; with vH =
            // 2000 px the start is 500 px left.
            ObjectAnimator animation = ObjectAnimator.ofFloat(layouts[i],"x",layouts[i].getX()-(vH*0.25f),layouts[i].getX());
            animation.setDuration(500);
            // The delays are 0, 50, 100 and 150 ms, so the last row settles at 650 ms.
            animation.setStartDelay(i*50);
            final int index = i;
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    layouts[index].setVisibility(View.VISIBLE);
                    // The label stays hidden during the slide, so only the icon is seen moving.
                    layouts[index].getChildAt(1).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Only a row that has finished arriving becomes clickable, and its label
                    // appears at the same moment.
                    layouts[index].setClickable(true);
                    layouts[index].getChildAt(1).setVisibility(View.VISIBLE);
                }
            });
            animation.start();
        }
    }

    public void layoutClick(View view) {
        log("layoutClick");
        MusicPlayer.getInstance().playSwoosh();
        // Every control is locked first, so a second tap cannot start another transition while
        // this one runs.
        for (LinearLayout theLayout : layouts)
            theLayout.setClickable(false);
        exit.setClickable(false);
        beepTV.setClickable(false);

        // This final local hides the root layout field of the same name; the listeners below
        // compare this clicked row against the row fields.
        final LinearLayout layout = (LinearLayout)view;
        ImageView icon = (ImageView)layout.getChildAt(0);
        final TextView text = (TextView)layout.getChildAt(1);
        // The icon moves right by a full layout width while it spins once; the anticipate
        // interpolator pulls it back a little before it launches.
        ObjectAnimator animation = ObjectAnimator.ofFloat(icon,"x",icon.getX(),icon.getX()+vW);
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(icon,"rotation",0,360);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animation,animation2);
        set.setInterpolator(new AnticipateInterpolator(0.8f));
        set.setDuration(700);
        set.start();
        // The label's current colour is read before the shader replaces the paint, so the part of
        // the text not yet wiped keeps its look.
        int color = text.getCurrentTextColor();
        ValueAnimator animation1 = ValueAnimator.ofFloat(0f,1f);
        animation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float)animation.getAnimatedValue();
                // The gradient runs from (value-1)*vW to value*vW and stays tpwhite until its last
                // 0.0001, then switches to the label colour; CLAMP keeps that colour to the right.
                // With vW = 1000 and value = 0.5, text left of x = 500 is tpwhite and the rest is
                // unchanged, so a wipe moves rightward.
                LinearGradient shader = new LinearGradient((value-1)*vW,0,value*vW,0, new int[]{ContextCompat.getColor(TestMenuActivity.this,R.color.tpwhite),ContextCompat.getColor(TestMenuActivity.this,R.color.tpwhite),color},
                        new float[]{0f, 0.9999f, 1f}, Shader.TileMode.CLAMP);
                text.getPaint().setShader(shader);
                text.invalidate();
            }
        });
        // Color animation
        final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                ContextCompat.getColor(this,R.color.tpwhite),
                ContextCompat.getColor(this,R.color.white));
        // Once the wipe ends, the white overlay fades from tpwhite to white over 300 ms.
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                white.setBackgroundColor((int)animator.getAnimatedValue());
            }

        });
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only the take-test and tutorial rows start this fade, so any row other than
                // take-test ends up here opening the tutorial.
                if (layout == takeTestLayout)
                    startActivity(TestActivity.class);
                else startActivity(TutorialActivity.class);
            }
        });
        colorAnimation.setDuration(300);

        animation1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The trophies row skips the white fade and opens its screen as soon as the wipe
                // ends; no other row gets a next step here.
                if (layout == takeTestLayout || layout == tutorialLayout) {
                    colorAnimation.start();
                }
                else if (layout == trophiesLayout) {
                    startActivity(AchievementsActivity.class);
                }
            }
        });
        animation1.setInterpolator(new AnticipateInterpolator(0.8f));
        animation1.setDuration(700);
        animation1.start();

        if (layout == trophiesLayout) {
            // For the trophies row, the other rows fade out over the same 700 ms as the wipe, and
            // fill-after keeps them invisible.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
            alphaAnimation.setDuration(700);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            alphaAnimation.setFillAfter(true);
            for (LinearLayout theLayout : layouts) {
                if (theLayout != layout) {
                    // One AlphaAnimation instance is started on each of the other rows.
                    theLayout.startAnimation(alphaAnimation);
                }
            }
        }

        // The endless line animation is cancelled and the traced line cleared so it does not keep
        // drawing during the transition.
        cardAnimator.cancel();
        cardView.clearPath();

    }

    /**
     * Opens activityClass with no transition and finishes this screen.
     */
    private void startActivity(Class<?> activityClass) {
        log("startActivity");
        // This overload takes a Class rather than an Intent, so it wraps the class in an Intent
        // and calls the framework method.
        startActivity(new Intent(this,activityClass));
        overridePendingTransition(0, 0);
        finish();
    }

    public void beepClick(View view) {
        log("beepClick");
        // Taps are ignored until the current pop animation, or the final colour animation,
        // re-enables the view.
        beepTV.setClickable(false);
        String text = null;
        // The count picks how many letters of the word take the first colour: 1 after the first
        // tap and all 4 on the fourth.
        switch (nBeepClicks) {
            case 0:
                text = "<font color=#c90000>B</font><font color=#ffa63a>EEP</font>";
                break;
            case 1:
                text = "<font color=#c90000>BE</font><font color=#ffa63a>EP</font>";
                break;
            case 2:
                text = "<font color=#c90000>BEE</font><font color=#ffa63a>P</font>";
                break;
            case 3:
                text = "<font color=#c90000>BEEP</font>";
                break;
        }
        // The flags overload of fromHtml exists only from API 24; older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            beepTV.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            beepTV.setText(Html.fromHtml(text));
        }
        // Taps one to three play a 1.2x pop and a low beep, then increase the count.
        if (nBeepClicks < 3) {
            ObjectAnimator animation1 = ObjectAnimator.ofFloat(beepTV,"scaleX",1.2f,1f);
            ObjectAnimator animation2 = ObjectAnimator.ofFloat(beepTV,"scaleY",1.2f,1f);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(500);
            set.play(animation1).with(animation2);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beepTV.setClickable(true);
                }
            });
            set.start();
            // The count reaches at most 3 here, because the fourth tap takes the other branch and
            // does not increase it.
            nBeepClicks++;
            MusicPlayer.getInstance().playLowBeep();
        } else {
            // On the fourth tap the HTML text is replaced at once by the plain string resource,
            // drawn in red.
            beepTV.setText(getString(R.string.beep));
            beepTV.setTextColor(ContextCompat.getColor(this,R.color.red));
            ObjectAnimator animation1 = ObjectAnimator.ofFloat(beepTV,"scaleX",1.5f,1f);
            ObjectAnimator animation2 = ObjectAnimator.ofFloat(beepTV,"scaleY",1.5f,1f);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(500);
            set.play(animation1).with(animation2);
            Integer colorFrom = ContextCompat.getColor(this,R.color.red);
            Integer colorTo = ContextCompat.getColor(this,R.color.orange);
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    beepTV.setTextColor((int) animator.getAnimatedValue());
                }

            });
            // Only after the red-to-orange fade does the round reset to 0 and the view accept taps
            // again.
            colorAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    nBeepClicks = 0;
                    beepTV.setClickable(true);
                }
            });
            colorAnimation.setDuration(500);
            // The colour fade starts only when the 1.5x pop ends, so the full sequence takes about
            // 1 s.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    colorAnimation.start();
                }
            });
            set.start();
            MusicPlayer.getInstance().playCorrectBeep();
        }
    }

    public void startLeaderboard(View view) {
        log("startLeaderboard");
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // With an account, the leaderboard opens directly; without one, a sign-in dialog is shown.
        if (lastSignedInAccount != null) {
            showLeaderboard();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            SigninDialog signinDialog = new SigninDialog();
            signinDialog.showImmersive(fragmentManager);
        }
    }

    private void showLeaderboard() {
        log("showLeaderboard");
        // The account is read again because this is also called from onDismiss, where sign-in may
        // or may not have succeeded.
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this);

        if (lastSignedInAccount != null) {
            // The leaderboard intent is fetched asynchronously, and only the success path is
            // handled, so a failure opens nothing.
            Games.getLeaderboardsClient(this,lastSignedInAccount)
                    .getLeaderboardIntent(getString(R.string.leaderboard_high_scores))
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            log("showLeaderboardSuccess");
                            startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
        }
    }
}
