/*
 * Shows an immersive dialog that offers to unlock the full game. It combines a rotating slideshow,
 * a GIF that changes on each tap under a pulsing label, and a buy button backed by the Play
 * Billing library. onCreateView builds the views, starts the animations and opens a billing
 * connection. When setup is OK, querySku looks up two products but enables the button only for the
 * unlock product. onResume shows a waiting text and, after five seconds, switches to the
 * no-connection text unless querySku has set connected. A completed purchase is checked in
 * handlePurchase, saved as UnlockFullGame, and the dialog is dismissed. onDismiss ends billing,
 * stops the animator and notifies the activity.
 */
package com.melnenix.apps.beeptest;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Its fields are shared between the lifecycle methods, the billing callbacks and the delayed check
 * posted in onResume.
 */
public class FullGameDialog extends DialogFragment {

    private static final String TAG = "FullGameDialog";

    private Activity activity;
    private TextView price;
    private Button button;
    /**
     * Endless animator of the click label's text size; onDismiss cancels it so it stops resizing
     * the dismissed view.
     */
    private ValueAnimator clickScale;
    /**
     * Set to true only by querySku, when the unlock product's details arrive; the five-second
     * check posted in onResume reads it.
     */
    private boolean connected = false;
    /**
     * Index of the next GIF to show, cycling through 0, 1, 2 and 3 and then back to 0.
     */
    private int nGif = 0;

    private BillingClient billingClient;
    /**
     * Holds the last code returned by launchBillingFlow, which is only logged.
     */
    private int responseCode;
    /**
     * Details of the unlock product stored by querySku; the buy button hands them to the billing
     * flow.
     */
    private SkuDetails skuDetails;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log("onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        return dialog;
    }

    @AddTrace(name = "FullGameDialog")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("FullGameDialog");

        log("onCreateView");

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        View v = inflater.inflate(R.layout.dialog_fullgame, container);

        ViewFlipper viewFlipper = v.findViewById(R.id.FGD_viewFlipper);
        TextView title = v.findViewById(R.id.FGD_title);
        TextView details = v.findViewById(R.id.FGD_details);
        price = v.findViewById(R.id.FGD_price);
        button = v.findViewById(R.id.FGD_button);
        final GifImageView gif = v.findViewById(R.id.FGD_gif);
        final Button click = v.findViewById(R.id.FGD_click);

        // The listener is attached right away, but the button stays disabled until querySku finds
        // the unlock product and stores skuDetails.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                responseCode = billingClient.launchBillingFlow(activity, flowParams);
                log("responseCode = "+responseCode);
            }
        });
        // This must come after setOnClickListener, because setting a listener makes the view
        // clickable again.
        button.setClickable(false);
        button.setBackgroundResource(R.drawable.button_gray_unselected);
        price.setText("");

        click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap shows the next GIF in turn: reasoning, then calculate, then memory. The
                // fourth tap shows reflex and resets nGif to 0, so the cycle repeats.
                if (nGif == 0) {
                    gif.setImageResource(R.drawable.reasoning_gif);
                    nGif++;
                }else if (nGif == 1) {
                    gif.setImageResource(R.drawable.calculate_gif);
                    nGif++;
                }else if (nGif == 2) {
                    gif.setImageResource(R.drawable.memory_gif);
                    nGif++;
                }else{
                    gif.setImageResource(R.drawable.reflex_gif);
                    nGif=0;
                }
            }
        });

        int ts = (int) click.getTextSize();

        // The target size is 20% larger, rounded; for example, a 40 px label pulses between 40 and
        // 48 px.
        int tsNew = Math.round(ts*1.2f);
        log("ts = "+ts);
        log("tsNew = "+tsNew);
        clickScale = ValueAnimator.ofInt(ts, tsNew);
        clickScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int value;
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                value = (int)valueAnimator.getAnimatedValue();
                // The values are pixels, because getTextSize returns pixels; passing them as sp
                // would scale them a second time.
                click.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
            }
        });
        // One pass takes 500 ms, and with REVERSE and INFINITE the label grows and shrinks back
        // until the animator is cancelled.
        clickScale.setDuration(500);
        clickScale.setRepeatMode(ValueAnimator.REVERSE);
        clickScale.setRepeatCount(ValueAnimator.INFINITE);
        clickScale.start();

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf");
        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf");
        title.setTypeface(tf1);
        details.setTypeface(tf);
        price.setTypeface(tf1);
        button.setTypeface(tf1);
        click.setTypeface(tf);

        billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                // Only an OK code with a non-null list is handled; each purchase in the list goes
                // through handlePurchase.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        }).build();
        // On a failed setup or a disconnect, the button greys out and the price shows the
        // no-connection text at 15 sp.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready, look up the products.
                    log("billingClient is ready");
                    querySku();

                }else {
                    button.setClickable(false);
                    button.setBackgroundResource(R.drawable.button_gray_unselected);
                    price.setText(R.string.noconnectionorgoogle);
                    price.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                button.setClickable(false);
                button.setBackgroundResource(R.drawable.button_gray_unselected);
                price.setText(R.string.noconnectionorgoogle);
                price.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            }
        });

        // The slides change every 3000 ms, fading in and out.
        viewFlipper.setFlipInterval(3000);
        viewFlipper.setInAnimation(activity, R.anim.fadein);
        viewFlipper.setOutAnimation(activity, R.anim.fadeout);
        viewFlipper.startFlipping();

        GameSettings.hideUI(getActivity());

        trace.stop();
        return v;
    }

    /**
     * Runs after onCreateView and on every later resume. Each time, it disables the button and
     * shows the wait text; the check posted for 5000 ms later shows the no-connection text at 15
     * sp only while connected is still false.
     */
    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        button.setClickable(false);
        button.setBackgroundResource(R.drawable.button_gray_unselected);
        price.setText(R.string.wait);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!connected) {
                    price.setText(R.string.noconnectionorgoogle);
                    price.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                }
            }
        },5000);
    }

    /**
     * Requests both the unlock product and the coins product as in-app items, but only the entry
     * whose id equals the unlock id is used. That entry sets connected, stores skuDetails, shows
     * the price and enables the yellow button. If an OK reply lacks the unlock id, nothing changes
     * here, and the onResume timer later shows the no-connection text. A non-OK code or a null
     * list greys the button straight away.
     */
    private void querySku(){

        List<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.unlockfullgame_id));
        skuList.add(getString(R.string.tenthousandcoins_id));

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        log("onSkuDetailsResponse");
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            for (SkuDetails details : skuDetailsList) {
                                String sku = details.getSku();
                                String price_string = details.getPrice();
                                log(sku+": "+price_string);

                                if (sku.equals(getString(R.string.unlockfullgame_id))) {
                                    // on click get/send intent to lauch billing flow
                                    connected = true;

                                    skuDetails = details;
                                    price.setText(price_string);
                                    button.setClickable(true);
                                    button.setBackgroundResource(R.drawable.button_yellow_selector);
                                }
                            }
                        }else {
                            button.setClickable(false);
                            button.setBackgroundResource(R.drawable.button_gray_unselected);
                            price.setText(R.string.noconnectionorgoogle);
                            price.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                        }
                    }
                });

    }

    /**
     * Checks the purchase JSON and signature with Security.verifyPurchase. A false result or an
     * IOException shows an alert with the matching message and returns without saving anything. On
     * success, UnlockFullGame is written with apply to the preferences file named by
     * R.string.package_name, and the dialog closes at once.
     */
    private void handlePurchase(Purchase purchase){
        log("handlePurchase");

        // Verify the purchase.
        // Grant entitlement to the user.
        //save to preference
        try {
            boolean verified = Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
            if (!verified) {
                log("Purchase is not valid");
                verificationAlert(R.string.verificationfaileddetails);
                return;
            }
        } catch (IOException e) {
            log("Exception Thrown when attempting to validate");
            verificationAlert(R.string.verificationexception);
            return;
        }

        SharedPreferences.Editor editor = activity.getSharedPreferences(getString(R.string.package_name), Context.MODE_PRIVATE).edit();
        editor.putBoolean("UnlockFullGame", true);
        editor.apply();

        dismiss();
    }

    /**
     * Shows a separate alert with the verification-failed title and the given message; this dialog
     * stays open behind it.
     */
    private void verificationAlert(int resID){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.vericationfailed));
        builder.setMessage(getString(resID));
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Sizes the window to wrap its content each time the dialog starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Ends the billing connection opened in onCreateView and cancels the endless text-size
     * animator. It then passes the event on to the activity if the activity implements
     * OnDismissListener.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        log("onDismiss");

        billingClient.endConnection();
        clickScale.cancel();

        // Notify activity
        if (activity instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
    }

    private void log(String s){
        Log.w(TAG, s);
    }

    /**
     * executePendingTransactions makes the show complete now, so getDialog() returns the dialog.
     * Its window takes on the activity's system UI visibility flags before the not-focusable flag
     * set in onCreateDialog is cleared.
     */
    public void showImmersive(FragmentManager fm){
        log("showImmersive");

        show(fm, "w");
        getFragmentManager().executePendingTransactions();
        Window window = getDialog().getWindow();
        if (window != null){
            window.getDecorView()
                    .setSystemUiVisibility(getActivity().getWindow().getDecorView()
                            .getSystemUiVisibility());
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
