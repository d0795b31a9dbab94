/*
 * A shop screen that lists purchasable items, fills in their store prices and plays small
 * decorative animations. onCreate only binds views and fonts; the list, the billing connection and
 * the looping cardiogram start on the first window focus, after layout has given the views their
 * sizes. createList builds one row per entry in the parallel item arrays and then connects the
 * billing client, whose ready callback runs querySku to write prices into the rows by matching SKU
 * ids. A row click opens a purchase dialog for that item. The title word "BEEP" reacts to taps
 * with a four-step colour and scale sequence.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Path;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends AppCompatActivity
{
    private static final String TAG = "Test Menu";
    /**
     * Fonts loaded once in onCreate and reused for every row built in createList.
     */
    private Typeface IndieFont, NovaFont;
    private TextView theTV, beepTV;
    private BillingClient billingClient;
    /**
     * View holding the moving line; it needs its width from setDimensions before the animation
     * starts.
     */
    private CardiogramView cardView;
    private LinearLayout content;
    /**
     * Price labels in row order, so index 0 to 3 matches the item arrays; querySku writes into
     * them by index.
     */
    private ArrayList<TextView> prices = new ArrayList<>();
    /**
     * The four arrays are parallel and indexed by row: entries 0 and 1 open donation dialogs, 2
     * opens the coin dialog, 3 has no image (resource 0) and no click action.
     */
    private int[] itemDrawable = new int[]{R.drawable.cog_full_game, R.drawable.cog_full_game, R.drawable.menu_shop, 0};
    private int[] itemDescription = new int[]{R.string.donate_noads,  R.string.donate_noads, R.string.buycoinsdescription, R.string.moretocome};
    /**
     * Prices start empty and stay empty for any row whose SKU is not returned by the store.
     */
    private String[] itemPrice = new String[]{"",  "", "", ""};
    /**
     * Counts taps on the title word from 0 to 3; beepClick resets it to 0 after the final
     * animation.
     */
    private int nBeepClicks = 0;
    /**
     * True until the first window focus, so the one-time setup in onWindowFocusChanged runs once.
     */
    private Boolean startUp = true;
    /**
     * Blocking notice shown while the system animation scale is not 1; it has no buttons and
     * cannot be cancelled, so only onResume removes it.
     */
    private AlertDialog alertDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        theTV = findViewById(R.id.SA_theTV);
        beepTV = findViewById(R.id.SA_beepTV);
        TextView testTV = findViewById(R.id.SA_testTV);
        cardView = findViewById(R.id.SA_cardView);
        content = findViewById(R.id.SA_content);
        TextView pleaseDonateTV = findViewById(R.id.SA_pleasedonate);

        IndieFont = Typeface.createFromAsset(getAssets(), "fonts/IndieFlower.ttf");
        NovaFont = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");


        theTV.setTypeface(NovaFont);
        beepTV.setTypeface(NovaFont);
        testTV.setTypeface(NovaFont);
        pleaseDonateTV.setTypeface(NovaFont);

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
        if (hasFocus && startUp)
        {
            // Runs on the first focus because views are laid out by then, so the screen width and
            // theTV's position used by cardAnimation are real.
            cardView.setDimensions(getResources().getDisplayMetrics().widthPixels);
            startUp = false;

            cardAnimation();
            createList();

        }
        else if(hasFocus)
        {
            // This will get called in case the navigation/notification bar is used.
            GameSettings.hideUI(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if the user changed the time scale.
        if(Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 1)
        {
            alertDialog.show();
        }
        else
        {
            if(alertDialog.isShowing())
                alertDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed()
    {
        log("onBackPressed");

        // Back opens the menu with no transition and finishes this screen, so the shop is not kept
        // on the back stack.
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);

        finish();
    }

    private void log(String message)
    {
        Log.w(TAG, message);
    }

    /**
     * Click handler for the exit control; same navigation as the back button.
     */
    public void exit(View view)
    {
        // Exit back to the Main Menu
        log("exit");
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }

    private void cardAnimation()
    {
        Path path = new Path();
        // The line is drawn just below theTV, from x 0 to the screen width.
        float topY = theTV.getHeight() + theTV.getY();
        float width = getResources().getDisplayMetrics().widthPixels;
        path.moveTo(0, topY);
        path.lineTo(width, topY);
        // Animates a progress value from 0 to 1 every 3000 ms, linearly and without end; each
        // frame passes the fraction to changePath, e.g. at 1500 ms it passes 0.5.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator repeats forever, so it stops itself once the activity is destroyed.
                if (isDestroyed()) animation.cancel(); // the screen is gone: end the endless loop
                float value = (float) animation.getAnimatedValue(); // 0 - 1
                cardView.changePath(path, value, R.color.darkgold, R.color.black);
            }
        });
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration( 3000);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.start();
    }

    private void createList()
    {
        log("createlist");
        for(int m = 0; m < itemDrawable.length; m++)
        {
            // Copy of the loop index for the click listener, so each row reports its own position.
            final int j = m;
            View view = LayoutInflater.from (this).inflate(R.layout.list_shop, null);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClick(j);
                }
            });

            ImageView imageView = view.findViewById(R.id.SL_image);
            // Entry 3 holds 0, which leaves that row without an image.
            imageView.setImageResource(itemDrawable[j]);

            TextView textView = view.findViewById(R.id.SL_text);
            textView.setText(itemDescription[j]);
            textView.setTypeface(IndieFont);

            TextView priceTV = view.findViewById(R.id.SL_price);
            priceTV.setText(itemPrice[j]);
            priceTV.setTypeface(NovaFont);
            // Rows and price labels are added in the same order, so while content starts empty
            // child n of content and prices.get(n) belong to row n.
            prices.add(priceTV);
            content.addView(view);
        }

        // Purchases made here are not tracked by this listener; the dialogs opened by itemClick
        // are where buying happens.
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                // ShopActivity does not keep track of any purchases.
            }
        }).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Prices are only queried after a successful connection; on any other response, or
                // on disconnection, the rows keep their empty prices.
                if (responseCode == BillingClient.BillingResponse.OK)
                {
                    log("billingClient is ready");
                    querySku();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void querySku()
    {
        // Three SKUs are requested, for rows 0, 1 and 2; row 3 has none.
        List<String> skuList = new ArrayList<>();

        skuList.add(getString(R.string.unlockfullgame_id));

        // Donation 1
        skuList.add(getString(R.string.bigdonation_id));
        skuList.add(getString(R.string.tenthousandcoins_id));

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        log("onSkuDetailsResponse");
                        log(Boolean.toString(responseCode == BillingClient.BillingResponse.OK) );
                        log(Integer.toString(responseCode));
                        // Process the result.
                        if (responseCode == BillingClient.BillingResponse.OK
                                && skuDetailsList != null)
                        {
                            // Results come back in any order, so each is matched to its row by
                            // comparing SKU ids.
                            for (SkuDetails skuDetails : skuDetailsList)
                            {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                log(sku + ": " + price);
                                if (sku.equals(getString(R.string.unlockfullgame_id)))
                                {
                                    GameSettings gameSettings = new GameSettings(ShopActivity.this);
                                    // An already-owned item shows the "purchased" text and its row
                                    // stops reacting to clicks.
                                    if(gameSettings.hasPurchasedFullGame(billingClient))
                                    {
                                        prices.get(0).setText(getString(R.string.purchased));
                                        content.getChildAt(0).setClickable(false);
                                    }
                                    else
                                        prices.get(0).setText(price);
                                }
                                else if (sku.equals(getString(R.string.bigdonation_id)))
                                {
                                    GameSettings gameSettings = new GameSettings(ShopActivity.this);
                                    // This row uses the same hasPurchasedFullGame check as row 0
                                    // to decide whether to show "purchased".
                                    if(gameSettings.hasPurchasedFullGame(billingClient))
                                    {
                                        prices.get(1).setText(getString(R.string.purchased));
                                        content.getChildAt(1).setClickable(false);
                                    }
                                    else
                                        prices.get(1).setText(price);
                                }
                                else if(sku.equals(getString(R.string.tenthousandcoins_id)))
                                {
                                    prices.get(2).setText(price);
                                }
                            }
                        }
                    }
                });
    }

    @AddTrace(name = "ShopItemClick")
    private void itemClick(int item)
    {
        // Manual trace around the click handling, alongside the trace declared by the annotation.
        Trace trace = FirebasePerformance.startTrace("ShopItemClick");
        // Index 3 matches no branch, so clicking the last row only records the trace.
        if(item == 0)
        {
            FragmentManager manager = getFragmentManager();
            DonateDialog dialog = new DonateDialog();
            dialog.showImmersive(manager, getString(R.string.unlockfullgame_id));
        }
        else if(item == 1)
        {
            FragmentManager manager = getFragmentManager();
            DonateDialog dialog = new DonateDialog();
            dialog.showImmersive(manager, getString((R.string.bigdonation_id)));
        }
        else if(item == 2)
        {
            FragmentManager manager = getFragmentManager();
            ShopItemDialog dialog = new ShopItemDialog();
            // The image and text are set after the dialog has been shown.
            dialog.showImmersive(manager);
            dialog.setImage(R.drawable.menu_shop);
            dialog.setText(getString(R.string.payforcoins));
        }
        trace.stop();
    }

    public void beepClick(View view)
    {
        log("beepClick");
        // Taps are blocked until the current animation ends, so nBeepClicks only moves one step at
        // a time.
        beepTV.setClickable(false);
        String s = null;
        // Each tap colours one more letter red: tap one gives "B" red, tap two "BE", tap three
        // "BEE", tap four the whole word.
        switch (nBeepClicks)
        {
            case 0:
                s = "<font color=#c90000>B</font><font color=#ffa63a>EEP</font>";
                break;
            case 1:
                s = "<font color=#c90000>BE</font><font color=#ffa63a>EP</font>";
                break;
            case 2:
                s = "<font color=#c90000>BEE</font><font color=#ffa63a>P</font>";
                break;
            case 3:
                s = "<font color=#c90000>BEEP</font>";
                break;
            default:
                break;
        }

        // The flagged fromHtml overload exists from API 24; older releases use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            beepTV.setText(Html.fromHtml(s,Html.FROM_HTML_MODE_LEGACY));  // for 24 api and more
        } else {
            beepTV.setText(Html.fromHtml(s));  // or for older api
        }

        // Taps one to three pop the word from 1.2 times its size to normal in 500 ms, re-enable
        // clicks and advance the counter.
        if(nBeepClicks < 3)
        {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.2f, 1);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.2f, 1);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(500);
            animatorSet.play(scaleX).with(scaleY);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beepTV.setClickable(true);
                }
            });
            animatorSet.start();
            nBeepClicks++;
            MusicPlayer.getInstance().playLowBeep();
        }
        else
        {
            // On the fourth tap the HTML text just set is replaced by the plain string in red.
            beepTV.setText(getString(R.string.beep));
            beepTV.setTextColor(ContextCompat.getColor(this, R.color.red));

            // Larger 1.5x pop, then, through the listener below, a 500 ms fade from red to orange.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.5f, 1);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.5f, 1);
            final AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.setDuration(500);
            animatorSet.play(scaleX).with(scaleY);

            Integer colorFrom = ContextCompat.getColor(this, R.color.red);
            Integer colorTo = ContextCompat.getColor(this, R.color.orange);
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    beepTV.setTextColor((Integer) animator.getAnimatedValue());
                }

            });

            colorAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // The counter returns to 0 and clicks come back only after the colour fade, so
                    // the sequence can restart from the first letter.
                    nBeepClicks = 0;
                    beepTV.setClickable(true);
                }
            });

            colorAnimation.setDuration(500); // milliseconds
            // Chaining the fade from the end of the scale animation makes the two play one after
            // the other.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    colorAnimation.start();
                }
            });

            animatorSet.start();
            MusicPlayer.getInstance().playCorrectBeep();
        }
    }
}
