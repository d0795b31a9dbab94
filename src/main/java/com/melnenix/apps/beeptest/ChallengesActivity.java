/*
 * Runs the challenge picker screen. On the first window focus a cardiogram line starts looping
 * under the title, and the four category layouts slide in one after another. Tapping a layout
 * locks every touch target, runs its icon, label and cover animations, then opens that category's
 * level menu and finishes this screen; back and exit return to MenuActivity the same way. The beep
 * text is a toy that colors one more letter per tap, and the fourth tap runs a longer animation
 * and restarts the count. A dialog that can't be dismissed stays up while the system animator
 * duration scale is not 1.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChallengesActivity extends AppCompatActivity {

    private static final String TAG = "Challenge";
    /**
     * Fixed order reflex, memory, calculate, reasoning; enterLayouts relies on exactly four
     * entries for its index loop and stagger.
     */
    private LinearLayout[] layouts;
    private TextView theTV, beepTV;
    /**
     * Screen height in pixels, read on the first focus gain; enterLayouts uses it to set how far
     * left each layout starts.
     */
    private float vH;
    /**
     * Taps counted since the last reset, from 0 to 3; beepClick picks the colored text from it and
     * sets it back to 0 once the final color animation ends.
     */
    private int nBeepClicks = 0;
    private CardiogramView cardView;
    private LinearLayout reflexLayout, memoryLayout, calculateLayout, reasoningLayout;
    private ImageView exit;
    private AlertDialog alertDialog;
    /**
     * Stays true until the first focus gain, so the entry animations and the cardiogram loop start
     * only once.
     */
    private Boolean startUp = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenges);

        theTV = (TextView) findViewById(R.id.CA_theTV);
        beepTV = (TextView) findViewById(R.id.CA_beepTV);
        TextView testTV = (TextView) findViewById(R.id.CA_testTV);
        cardView = (CardiogramView) findViewById(R.id.CA_cardView);
        reflexLayout = (LinearLayout) findViewById(R.id.CA_reflexLayout);
        memoryLayout = (LinearLayout) findViewById(R.id.CA_memoryLayout);
        calculateLayout = (LinearLayout) findViewById(R.id.CA_calculateLayout);
        reasoningLayout = (LinearLayout) findViewById(R.id.CA_reasoningLayout);
        exit = (ImageView) findViewById(R.id.CA_exit);

        // Each layout is expected to hold an icon at child 0, a TextView label at child 1 and a
        // cover image at child 2, as layoutClick reads them by index.
        layouts = new LinearLayout[]{reflexLayout, memoryLayout, calculateLayout, reasoningLayout};

        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        Typeface nTypeface = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
        theTV.setTypeface(nTypeface);
        beepTV.setTypeface(nTypeface);
        testTV.setTypeface(nTypeface);

        // Layouts start hidden and unclickable; enterLayouts shows each one when its slide starts
        // and makes it clickable only when the slide ends.
        for (LinearLayout layout: layouts){
            layout.setVisibility(View.INVISIBLE);
            layout.setClickable(false);
            ((TextView) layout.getChildAt(1)).setTypeface(mTypeface);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        // With no buttons and cancel turned off, only onResume can close this dialog, once the
        // animator scale reads 1 again.
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        GameSettings.hideUI(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged");
        // The one-time setup runs here because it reads laid-out positions such as theTV's height
        // and y and each layout's x; later focus gains only hide the system UI again.
        if (hasFocus && startUp){
            DisplayMetrics vDM = getResources().getDisplayMetrics();
            vH = vDM.heightPixels;

            cardView.setDimensions(getResources().getDisplayMetrics().widthPixels);
            startUp = false;

            cardAnimation();
            enterLayouts();
        }
        else if (hasFocus)
            GameSettings.hideUI(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing setting reads as the default 1f, so the dialog shows only when the scale has
        // really been changed.
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 1f)
            alertDialog.show();
        else if (alertDialog.isShowing())
            alertDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");

        // Both ways out replace this screen with the menu, with no transition animation.
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void exit(View view){
        log("exit");

        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The path is a horizontal line across the whole screen width at the bottom edge of theTV; for
     * example, theTV at y 100 with height 60 gives a line at y 160.
     */
    private void cardAnimation(){
        final Path path = new Path();
        final float y = theTV.getHeight() + theTV.getY();
        final float w = getResources().getDisplayMetrics().widthPixels;

        path.moveTo(0f, y);
        path.lineTo(w, y);

        // Loops from 0 to 1 every 3000 ms until the activity is destroyed. The fraction goes to
        // cardView.changePath with the fixed path.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isDestroyed()) animation.cancel(); // the screen is gone: end the endless loop
                cardView.changePath(path, (float) animation.getAnimatedValue(), R.color.purple, R.color.black);
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    private void enterLayouts(){
        for (int i = 0; i < 4; i++){
            // Each layout starts a quarter of the screen height left of its laid-out x; with vH
            // 2000 that is 500 px left. The start delays of 0, 50, 100 and 150 ms stagger the four
            // slides.
            float h = layouts[i].getX() - (.25f * vH);
            final ObjectAnimator moveLayout = ObjectAnimator.ofFloat(layouts[i], "x", h, layouts[i].getX());
            moveLayout.setDuration(500);
            moveLayout.setStartDelay(50 * i);

            final int layoutIndex = i;
            //Layouts become clickable only after their entry animations
            moveLayout.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    layouts[layoutIndex].setVisibility(View.VISIBLE);
                    // The label stays hidden while its layout moves, and only the icon and cover
                    // travel in.
                    layouts[layoutIndex].getChildAt(1).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    layouts[layoutIndex].setClickable(true);
                    layouts[layoutIndex].getChildAt(1).setVisibility(View.VISIBLE);
                }
            });
            moveLayout.start();
        }
    }

    private void log(String message){
        Log.w(TAG, message);
    }

    //Challenge button clicks
    public void layoutClick(View v){
        MusicPlayer.getInstance().playSwoosh();

        // Every layout, exit and beepTV become unclickable, so no second tap can start another
        // transition during the 700 ms animations; this screen finishes afterwards and nothing
        // turns them back on.
        for (LinearLayout l : layouts)
            l.setClickable(false);
        exit.setClickable(false);
        beepTV.setClickable(false);

        final LinearLayout layout = (LinearLayout) v;
        final ImageView icon = (ImageView) layout.getChildAt(0);
        final TextView text = (TextView) layout.getChildAt(1);
        final ImageView cover = (ImageView) layout.getChildAt(2);

        final float screenWidth =getResources().getDisplayMetrics().widthPixels;

        // The icon moves right by one screen width and turns once. AnticipateInterpolator with
        // tension 0.8 pulls it slightly backwards before it shoots off.
        final ObjectAnimator iconSwipe = ObjectAnimator.ofFloat(icon, "x", icon.getX(), icon.getX() + screenWidth);
        ObjectAnimator iconRotate = ObjectAnimator.ofFloat(icon, "rotation", 0f, 360f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(iconSwipe, iconRotate);
        set.setInterpolator(new AnticipateInterpolator(0.8f));
        set.setDuration(700);
        set.start();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                // The gradient runs from (value-1)*W to value*W. It is tpwhite up to 0.9999 and
                // turns lightgreen at 1, and CLAMP carries the edge colors beyond both ends. So
                // label pixels left of value*W are tpwhite and those to the right are lightgreen;
                // with W 1000 and value 0.3 the boundary is at x 300, and it sweeps right as value
                // grows.
                Shader lightGreen = new LinearGradient((value - 1f) * screenWidth, 0, value * screenWidth, 0,
                    new int[]{ContextCompat.getColor(ChallengesActivity.this, R.color.tpwhite),
                              ContextCompat.getColor(ChallengesActivity.this, R.color.tpwhite),
                              ContextCompat.getColor(ChallengesActivity.this, R.color.lightgreen)},
                    new float[]{0f, 0.9999f, 1f}, Shader.TileMode.CLAMP);

                text.getPaint().setShader(lightGreen);
                text.invalidate();

                // The cover fades out in step with the sweep; the end listener then hides it
                // fully.
                cover.setAlpha(1f - value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                cover.setVisibility(View.INVISIBLE);

                // The tapped view is matched by identity against the four fields to choose which
                // level menu to open.
                if (layout == reflexLayout)
                    startActivity(ReflexLevelMenuActivity.class);
                else if (layout == memoryLayout)
                    startActivity(MemoryLevelMenuActivity.class);
                else if (layout == calculateLayout)
                    startActivity(CalculateLevelMenuActivity.class);
                else if (layout == reasoningLayout)
                    startActivity(ReasoningLevelMenuActivity.class);
            }
        });
        animator.setInterpolator(new AnticipateInterpolator(0.8f));
        animator.setDuration(700);
        animator.start();

        // fillAfter keeps the other three layouts transparent after the fade, until this screen
        // finishes.
        Animation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(700);
        fade.setInterpolator(new AccelerateInterpolator());
        fade.setFillAfter(true);
        for (LinearLayout l: layouts)
            if (l != layout)
                l.startAnimation(fade);
    }

    /**
     * This overload takes a Class instead of an Intent. It opens that activity without a
     * transition and finishes this one.
     */
    private void startActivity(Class c){
        log("startActivity");
        Intent intent = new Intent(ChallengesActivity.this, c);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    //Beep clicks
    public void beepClick(View v){
        log("beepClick");
        // Clicks stay off until the current pop animation ends, so taps can't overlap while the
        // count changes.
        beepTV.setClickable(false);
        String c = null;
        // Case n colors the first n+1 letters in the first color and leaves the rest in the
        // second.
        switch (nBeepClicks){
            case 0:
                c = "<font color=#c90000>B</font><font color=#ffa63a>EEP</font>";
                break;
            case 1:
                c = "<font color=#c90000>BE</font><font color=#ffa63a>EP</font>";
                break;
            case 2:
                c = "<font color=#c90000>BEE</font><font color=#ffa63a>P</font>";
                break;
            case 3:
                c = "<font color=#c90000>BEEP</font>";
                break;
        }

        // From API 24 on, the flags overload of fromHtml is used; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            beepTV.setText(Html.fromHtml(c, Html.FROM_HTML_MODE_LEGACY));
        else
            beepTV.setText(Html.fromHtml(c));

        // Taps one to three, with the count at 0 to 2, get a 1.2x pop and a low beep, then raise
        // the count.
        if (nBeepClicks < 3) {
            final ObjectAnimator scaleXBig = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.2f, 1f);
            final ObjectAnimator scaleYBig = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.2f, 1f);
            AnimatorSet set1 = new AnimatorSet();
            set1.setDuration(500);
            set1.play(scaleXBig).with(scaleYBig);
            set1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beepTV.setClickable(true);
                }
            });
            set1.start();
            nBeepClicks++;

            MusicPlayer.getInstance().playLowBeep();
        }
        else {
            // The fourth tap replaces the HTML just set with the plain beep string in red. A 1.5x
            // pop comes first; when it ends, a red-to-orange fade starts, and only after that fade
            // does the count reset and the view become clickable, about 1000 ms in all.
            beepTV.setText(getString(R.string.beep));
            beepTV.setTextColor(ContextCompat.getColor(this, R.color.red));

            final ObjectAnimator scaleXSmall = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.5f, 1f);
            final ObjectAnimator scaleYSmall = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.5f, 1f);
            final AnimatorSet set2 = new AnimatorSet();
            set2.setDuration(500);
            set2.play(scaleXSmall).with(scaleYSmall);

            Integer colorFrom = ContextCompat.getColor(this, R.color.red);
            Integer colorTo = ContextCompat.getColor(this, R.color.orange);
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    beepTV.setTextColor((Integer)animator.getAnimatedValue());
                }

            });
            colorAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    nBeepClicks = 0;
                    beepTV.setClickable(true);
                }
            });
            colorAnimation.setDuration(500);

            set2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    colorAnimation.start();
                }
            });
            set2.start();

            MusicPlayer.getInstance().playCorrectBeep();
        }
    }
}
