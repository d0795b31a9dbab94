/*
 * Runs the main menu screen: four option rows and an exit button slide up from below the screen, a
 * looping cardiogram animation runs under the title, and tapping a row plays an exit animation
 * before launching that row's screen and finishing the menu. Layout positions can only be read
 * after the first window focus. So onCreate just hides the rows and sets up fonts, billing and the
 * settings dialog, and onWindowFocusChanged starts the animations once. Clickability is the shared
 * gate: rows start unclickable, are enabled by the entry animation, billing and dialog dismissal,
 * and are all disabled again the moment one is tapped. Tapping the title steps through a four-tap
 * colour and sound sequence.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * The activity also listens for dialog dismissal; onDismiss makes every row tappable.
 */
public class MenuActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {
    private static final String TAG = "Menu";

    /**
     * Connected in onCreate; purchase updates reach an empty listener and are not handled on this
     * screen.
     */
    private BillingClient billingClient;

    private Context context;
    private AlertDialog alertDialog;

    /**
     * True until the first focused window, so positions are measured and animations started
     * exactly once per activity instance.
     */
    private Boolean startUp = true;
    /**
     * Screen height in pixels; each entry animation starts its view this far below its laid-out y,
     * just off the bottom of the screen.
     */
    private float vH;
    /**
     * Kept so layoutAnimations can cancel the endless loop.
     */
    private ValueAnimator cardAnimator;
    private ImageView exit;
    private LinearLayout takeTestLayout, challengesLayout, practiceLayout, shopLayout;
    /**
     * The order here sets the entry stagger: takeTest, practice, challenges and shop get delays of
     * 0, 70, 140 and 210 ms.
     */
    private LinearLayout[] layouts;
    private TextView beepTV;
    private CardiogramView cardView;
    /**
     * Number of title taps in the current sequence, from 0 to 3; it is reset to 0 after the fourth
     * tap's colour fade ends.
     */
    private int nBeepClicks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        //********** Initialize UI elements **********//
        final TextView theTV = (TextView)findViewById(R.id.MenuA_theTV);
        beepTV = (TextView)findViewById(R.id.MenuA_beepTV);
        final TextView testTV = (TextView)findViewById(R.id.MenuA_testTV);
        cardView = (CardiogramView)findViewById(R.id.MenuA_cardView);
        takeTestLayout = (LinearLayout)findViewById(R.id.MenuA_taketestLayout);
        challengesLayout = (LinearLayout)findViewById(R.id.MenuA_challengesLayout);
        practiceLayout = (LinearLayout)findViewById(R.id.MenuA_practiceLayout);
        shopLayout = (LinearLayout)findViewById(R.id.MenuA_shopLayout);
        exit = (ImageView)findViewById(R.id.MenuA_exit);
        layouts = new LinearLayout[]{takeTestLayout, practiceLayout, challengesLayout, shopLayout};

        Typeface energecticTypeface = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        Typeface novaMonoTypeface = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        theTV.setTypeface(novaMonoTypeface);
        beepTV.setTypeface(novaMonoTypeface);
        testTV.setTypeface(novaMonoTypeface);

        // Each row's child 0 is its icon and child 1 its label, as layoutAnimations also assumes,
        // so the label gets energecticTypeface.
        for (LinearLayout layout : layouts) {
            layout.setVisibility(View.INVISIBLE);//To be made visible in animation
            layout.setClickable(false);//to be made clickable in animation
            ((TextView)layout.getChildAt(1)).setTypeface(energecticTypeface);
        }
        exit.setVisibility(View.INVISIBLE);

        // Application context, used later only to read display metrics.
        this.context = getApplicationContext();

        //Disable layouts until billingClient is ready
        practiceLayout.setClickable(false);
        challengesLayout.setClickable(false);

        //Connect the billing client
        final PurchasesUpdatedListener purchasesUpdateListener = new PurchasesUpdatedListener(){
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            }
        };
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdateListener).build();
        // The connection is asynchronous; either outcome re-enables the practice row, and the
        // response code is only logged.
        billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(int responseCode) {
                log("BillingResponseCode: " + Integer.toString(responseCode));
                practiceLayout.setClickable(true);
            }
            @Override
            public void onBillingServiceDisconnected(){
                practiceLayout.setClickable(true);
            }
        });

        //Dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        GameSettings.hideUI(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {//Activity onResume or Activity focused
        log("onWindowFocusChanged");
        // View sizes and positions are only valid after layout, and the first focus comes after
        // it. getY and getHeight read here and in the animations therefore reflect the real
        // layout; in onCreate they would still be zero.
        if (hasFocus && startUp) {
            vH = getResources().getDisplayMetrics().heightPixels;

            //Cardiogram animation
            cardView.setDimensions(getResources().getDisplayMetrics().widthPixels);
            startUp = false;
            cardAnimation();

            //Menu animations
            enterLayouts();
        }
        else if (hasFocus) {//Activity focused
            // Later focus gains, such as returning from another window, only reapply
            // GameSettings.hideUI.
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Any scale other than 1 (for example 0.5, or 0 when animations are off) changes how long
        // the timed menu animations run, so the blocking dialog is shown; coming back with the
        // scale at 1 dismisses it.
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 1){
            alertDialog.show();
        }
        else{
            if (alertDialog.isShowing()){
                alertDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed(){
        log("onBackPressed");
        // Back and the exit button behave the same: return to MainActivity with RTNHOME set, skip
        // the transition and finish this menu.
        Intent i = new Intent(MenuActivity.this, MainActivity.class);
        i.putExtra(MainActivity.RTNHOME, true);
        MenuActivity.this.startActivity(i);
        MenuActivity.this.overridePendingTransition(0, 0);
        MenuActivity.this.finish();
    }

    //Implement interface(s)
    @Override
    public void onDismiss(DialogInterface dialog){
        log("onDismiss");
        // Makes every row tappable, whatever state the entry animation or billing left them in.
        for (LinearLayout layout : layouts){
            layout.setClickable(true);
        }
    }

    //********** Animations **********//
    private void cardAnimation() {
        Path path = new Path();
        // The line sits at the bottom edge of the title; for example, a title at y=200 with height
        // 120 gives lineY=320, drawn from x=0 to the screen width.
        final float lineY = beepTV.getHeight() + beepTV.getY();//get y pixel of title; add title height
        final float screenWidth = getResources().getDisplayMetrics().widthPixels;
        path.moveTo(0, lineY);
        path.lineTo(screenWidth, lineY);
        // Fraction goes from 0 to 1 linearly every 3000 ms and repeats until cancelled in
        // layoutAnimations, or the activity is destroyed.
        cardAnimator = ValueAnimator.ofFloat(0, 1);
        // Each frame passes the same straight path and the current fraction, from 0 to 1, to
        // cardView.
        cardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation){
                if (isDestroyed()) animation.cancel(); // the screen is gone: end the endless loop
                cardView.changePath(path, (float)animation.getAnimatedValue());
            }
        });
        cardAnimator.setInterpolator(new LinearInterpolator());
        cardAnimator.setDuration(3000);
        cardAnimator.setRepeatCount(ValueAnimator.INFINITE);
        cardAnimator.start();
    }

    private void enterLayouts(){
        // The loop bound of 4 matches the four entries in layouts.
        for (int i = 0; i < 4; i++){
            final int index = i;
            ObjectAnimator enterAnimator;
            // Slides from one screen height below to the current y; for example, a row at y=900 on
            // a 1920 px screen moves from 2820 to 900 over 500 ms.
            enterAnimator = ObjectAnimator.ofFloat(layouts[i], "y", layouts[i].getY() + vH, layouts[i].getY());
            enterAnimator.setDuration(500);
            // The stagger is 70 ms per row, so the last row starts at 210 ms and lands at 710 ms.
            enterAnimator.setStartDelay(70 * index);
            enterAnimator.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationStart(Animator animation){
                    super.onAnimationStart(animation);
                    // Shown only once it starts moving, so delayed rows don't appear at their
                    // final place during their start delay.
                    layouts[index].setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    // A row accepts taps only after it has landed, and none once a row was chosen
                    // (layoutAnimations makes exit unclickable).
                    if (exit.isClickable()) layouts[index].setClickable(true);
                }
            });
            enterAnimator.start();
        }
        // The exit button follows 70 ms after the last row (a 280 ms delay) and gets no
        // clickability change here.
        ObjectAnimator enterAnimator = ObjectAnimator.ofFloat(exit, "y", exit.getY() + vH, exit.getY());
        enterAnimator.setDuration(500);
        enterAnimator.setStartDelay(280);
        enterAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation){
                super.onAnimationStart(animation);
                exit.setVisibility(View.VISIBLE);
            }
        });
        enterAnimator.start();
    }

    //********** Trigger layout change method. **********//
    public void layoutClick(View layout){//Item click method
        // All rows are disabled first, so a second tap during the 700 ms transition cannot start
        // another animation or launch a second screen.
        for (LinearLayout layout2 : layouts){
            layout2.setClickable(false);
        }
        layoutAnimations((LinearLayout)layout);
    }

    private void layoutAnimations(LinearLayout layout){
        MusicPlayer.getInstance().playSwoosh();

        // Exit and title stop responding while the transition runs, so neither can leave or change
        // the screen mid-animation.
        exit.setClickable(false);
        beepTV.setClickable(false);

        // Row children follow the order set up in onCreate: child 0 is the icon and child 1 the
        // label.
        ImageView icon = (ImageView)layout.getChildAt(0);
        final TextView text = (TextView)layout.getChildAt(1);
        float vW = context.getResources().getDisplayMetrics().widthPixels;

        // The icon flies right by one screen width while spinning a full turn;
        // AnticipateInterpolator(0.8) first pulls it slightly left before it speeds off screen.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(icon, "x", icon.getX(), icon.getX() + vW);
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(icon, "rotation", 0, 360);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(translateAnimator, rotateAnimator);
        animatorSet1.setInterpolator(new AnticipateInterpolator(0.8f));
        animatorSet1.setDuration(700);
        animatorSet1.start();

        // The label's original colour, captured before the shader replaces it.
        final int color = text.getCurrentTextColor();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation){
                value = (float)animation.getAnimatedValue();
                // The gradient spans (value-1)*vW to value*vW. With CLAMP, everything left of
                // value*vW is tpwhite and everything right keeps the original colour, so a hard
                // edge sweeps across the label. For example, with vW=1080 and value=0.5, x<540 is
                // tpwhite and x>540 is the original colour. The anticipate curve gives slightly
                // negative values at first, so the edge starts just off the left.
                LinearGradient linGradient = new LinearGradient((value - 1) * vW, 0, value * vW, 0,
                        new int[]{ContextCompat.getColor(MenuActivity.this, R.color.tpwhite), ContextCompat.getColor(MenuActivity.this, R.color.tpwhite), color},
                        new float[]{0f, .9999f, 1f}, Shader.TileMode.CLAMP);
                text.getPaint().setShader(linGradient);
                text.invalidate();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation){
                super.onAnimationEnd(animation);
                if (layout == takeTestLayout) {
                    startActivity(TestMenuActivity.class);
                }
                else if (layout == challengesLayout){
                    startActivity(ChallengesActivity.class);
                }
                else if (layout == practiceLayout){
                    startActivity(PracticeMenuActivity.class);
                }
                else if (layout == shopLayout){
                    startActivity(ShopActivity.class);
                }
            }
        });
        valueAnimator.setInterpolator(new AnticipateInterpolator(0.8f));
        valueAnimator.setDuration(700);
        valueAnimator.start();

        // One fade is shared by the three other rows; fillAfter keeps them invisible after it ends
        // instead of snapping back.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(700);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setFillAfter(true);

        for (LinearLayout layout2 : layouts){
            if (layout2 != layout){
                layout2.startAnimation(fadeOut);
            }
        }

        // Stops the endless cardiogram loop and clears its drawing before the screen is left.
        cardAnimator.cancel();
        cardView.clearPath();
    }

    /**
     * Overload of Activity.startActivity that takes a class. The zero transition keeps the custom
     * animation as the only visual change, and finish removes the menu from the back stack.
     */
    private void startActivity(Class<?> activityClass){
        log("startActivity");
        Intent i = new Intent(MenuActivity.this, activityClass);
        MenuActivity.this.startActivity(i);
        MenuActivity.this.overridePendingTransition(0, 0);
        MenuActivity.this.finish();
    }

    //********** Exit method. **********//
    public void exit(View view){//Button click method
        log("exit");
        Intent i = new Intent(MenuActivity.this, MainActivity.class);
        i.putExtra(MainActivity.RTNHOME, true);
        MenuActivity.this.startActivity(i);
        MenuActivity.this.overridePendingTransition(0, 0);
        MenuActivity.this.finish();
    }

    //********** Other methods. **********//
    private void log(String str){
        Log.w(TAG, str);
    }

    /**
     * Each of the first three taps colours one more letter with color0 and plays a low beep. The
     * fourth tap instead shows R.string.beep in red, pulses larger, fades from red to orange and
     * plays the correct beep.
     */
    public void beepClick(View view){
        log("beepClick");
        // Locked until the current animation ends, so taps cannot outrun the step counter.
        beepTV.setClickable(false);

        String color0 = "#c90000", color1 = "#ffa63a";

        String str = null;
        // Case n colours the first n+1 letters; for example, n=1 gives "BE" in color0 and "EP" in
        // color1. The case 3 text is replaced below by the string resource.
        switch (nBeepClicks){
            case 0:
                str = "<font color=" + color0 + ">" + "B" + "</font><font color=" + color1 + ">" + "EEP" + "</font>";
                break;
            case 1:
                str = "<font color=" + color0 + ">" + "BE" + "</font><font color=" + color1 + ">" + "EP" + "</font>";
                break;
            case 2:
                str = "<font color=" + color0 + ">" + "BEE" + "</font><font color=" + color1 + ">" + "P" + "</font>";
                break;
            case 3:
                str = "<font color=" + color0 + ">" + "BEEP" + "</font>";
                break;
        }
        // The FROM_HTML_MODE_LEGACY overload exists only from API 24; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            beepTV.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));
        }
        else{
            beepTV.setText(Html.fromHtml(str));
        }

        // The counter increments only on the first three taps, so it stays within 0 to 3.
        if (nBeepClicks < 3){
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.2f, 1f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.2f, 1f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(500);
            animatorSet.play(scaleXAnimator).with(scaleYAnimator);
            animatorSet.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    beepTV.setClickable(true);
                }
            });
            animatorSet.start();

            nBeepClicks++;
            MusicPlayer.getInstance().playLowBeep();
        }
        else{
            beepTV.setText(getString(R.string.beep));
            beepTV.setTextColor(ContextCompat.getColor(this, R.color.red));

            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.5f, 1f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.5f, 1f);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(500);
            animatorSet.play(scaleXAnimator).with(scaleYAnimator);

            Integer start = ContextCompat.getColor(this, R.color.red);
            Integer end = ContextCompat.getColor(this, R.color.orange);
            final ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(ValueAnimator animation){
                    beepTV.setTextColor((Integer)animation.getAnimatedValue());
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    nBeepClicks = 0;
                    beepTV.setClickable(true);
                }
            });
            valueAnimator.setDuration(500);

            // Chained: the colour fade starts only after the pulse ends, and only the fade's end
            // resets the counter and unlocks the title, about 1000 ms after the tap.
            animatorSet.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    valueAnimator.start();
                }
            });
            animatorSet.start();

            MusicPlayer.getInstance().playCorrectBeep();
        }
    }
}
