/*
 * Shows an immersive dialog that sells one in-app product, whose id the caller passes to
 * showImmersive. showImmersive stores the id and shows the fragment. onCreateView then inflates
 * the layout and opens a Play Billing connection. Once setup reports OK, querySku fetches that
 * product's details, shows its price and wires the button to launch the purchase flow. Purchase
 * results come back through handlePurchase, which checks the signature, sets the UnlockFullGame
 * preference, shows a thank-you and dismisses after one second. The activity stored in onAttach
 * serves as the context for billing, colours, preferences and alerts, and it is told when the
 * dialog closes.
 */
package com.melnenix.apps.beeptest;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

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

/**
 * Its view references and billing state are shared between onCreateView, the asynchronous billing
 * callbacks and the button's click listener, so skuid must already be set when the billing setup
 * finishes.
 */
public class DonateDialog extends DialogFragment {

    private static final String TAG = "DonateDialog";

    /**
     * Set in onAttach, before onCreateView builds the billing client that needs it as context.
     */
    private Activity activity;
    private Button button;
    private TextView price;
    private TextView donation;
    private TextView text;

    private BillingClient billingClient;
    /**
     * Filled by querySku only when a returned entry's id equals skuid; the button's click listener
     * that reads it is attached at that same moment.
     */
    private SkuDetails skuDetails;

    /**
     * Product id to query and buy; it is set only by showImmersive, before the dialog is shown.
     */
    private String skuid;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log("onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        if (window != null){
            // The window starts not focusable; showImmersive clears this flag only after copying
            // the activity's system UI visibility onto the dialog.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        return dialog;
    }

    @AddTrace(name = "DonateDialog")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Manual trace around the view setup, stopped just before the view is returned.
        Trace trace = FirebasePerformance.startTrace("DonateDialog");

        log("onCreateView");

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        View v = inflater.inflate(R.layout.dialog_donate, container);

        donation = v.findViewById(R.id.DD_donation);
        text = v.findViewById(R.id.DD_text);
        button = v.findViewById(R.id.DD_button);
        price = v.findViewById(R.id.DD_price);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf");
        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf");
        donation.setTypeface(tf1);
        text.setTypeface(tf);
        button.setTypeface(tf1);
        price.setTypeface(tf1);

        // Only an OK code with a non-null list is acted on, and each purchase in it goes through
        // handlePurchase in turn; any other code, such as a cancelled flow, changes nothing on
        // screen.
        billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        }).build();
        // The connection is asynchronous. The button gets no click listener until querySku runs,
        // and both a failed setup and a later disconnect grey the button and show the
        // no-connection text in black.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready, look up the product.
                    log("billingClient is ready");
                    querySku();
                }else {
                    button.setClickable(false);
                    button.setBackgroundResource(R.drawable.button_gray_unselected);
                    price.setText(R.string.noconnectionorgoogle);
                    price.setTextColor(ContextCompat.getColor(activity, R.color.black));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                log("onBillingServiceDisconnected");
                button.setClickable(false);
                button.setBackgroundResource(R.drawable.button_gray_unselected);
                price.setText(R.string.noconnectionorgoogle);
                price.setTextColor(ContextCompat.getColor(activity, R.color.black));
            }
        });

        GameSettings.hideUI(getActivity());

        trace.stop();
        return v;
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Ends the billing connection that onCreateView opened, so each showing opens and closes its
     * own connection. It then passes the event on to the activity if the activity implements
     * OnDismissListener.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        log("onDismiss");
        billingClient.endConnection();

        // Notify actvity
        if (activity instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
    }

    /**
     * Asks for the details of the single in-app product skuid. On an OK reply with a list, the
     * button is made clickable and purple before the loop runs, so this happens even when no entry
     * matches. Only a matching entry sets skuDetails, the price text and the click listener. A
     * non-OK code or a null list greys the button in the same way as a failed connection.
     */
    private void querySku(){

        List<String> skuList = new ArrayList<>();
        skuList.add(skuid);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        log("onSkuDetailsResponse");
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {

                            button.setClickable(true);
                            button.setBackgroundResource(R.drawable.button_purple_selector);

                            for (SkuDetails details : skuDetailsList) {
                                String sku = details.getSku();
                                String price_string = details.getPrice();
                                log(sku+": "+price_string);

                                if (sku.equals(skuid)) {
                                    // on click get/send intent to lauch billing flow
                                    skuDetails = details;
                                    price.setText(price_string);

                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();
                                            // The returned code only reports whether the flow
                                            // could start; the purchase result arrives later in
                                            // onPurchasesUpdated.
                                            int responseCode = billingClient.launchBillingFlow(activity, flowParams);
                                            log("responseCode = "+responseCode);
                                        }
                                    });
                                }
                            }
                        }else {
                            button.setClickable(false);
                            button.setBackgroundResource(R.drawable.button_gray_unselected);
                            price.setText(R.string.noconnectionorgoogle);
                            price.setTextColor(ContextCompat.getColor(activity, R.color.black));
                        }
                    }
                });
    }

    /**
     * Checks the purchase JSON and signature with Security.verifyPurchase. A false result or an
     * IOException shows an alert with the matching message and returns without saving anything. On
     * success it writes UnlockFullGame to the preferences file named by R.string.package_name,
     * hides the text and button, and replaces the heading with the thank-you text.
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
        // apply writes in the background, so the flag is set in memory at once but may reach disk
        // after the dialog closes.
        editor.apply();

        text.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);
        donation.setText(getString(R.string.thankyou));
        // The handler uses the current thread's looper; the 1000 ms delay keeps the thank-you
        // visible before dismiss.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dismiss();
            }
        },1000);
    }

    /**
     * Shows a separate alert over the donate dialog, which stays open so the user can try again.
     */
    private void verificationAlert(int resID){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.vericationfailed));
        builder.setMessage(getString(resID));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Every message is logged at warning level under TAG.
     */
    private void log(String s){
        Log.w(TAG, s);
    }

    /**
     * The id is stored first because the billing setup started in onCreateView will query it.
     * executePendingTransactions makes the show complete now, so getDialog() returns the dialog.
     * The window then takes on the activity's system UI visibility flags and only afterwards drops
     * the not-focusable flag set in onCreateDialog.
     */
    public void showImmersive(FragmentManager fm,String _skuid){
        log("showImmersive");

        skuid = _skuid;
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
