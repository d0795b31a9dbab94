/*
 * Shows one purchasable item, a pack of 10000 gold, in a title-less dialog and runs its in-app
 * purchase through the Play Billing client. onCreateView builds the views and starts the billing
 * connection. Once it connects, querySku fetches the item's price, enables the button and, through
 * setPrice, wires it to launch the billing flow. A successful purchase update leads to
 * handlePurchase, which adds 10000 to the "Gold" value in the app's shared preferences, animates
 * the count and then dismisses the dialog. The billing connection is closed in onDismiss, and
 * showImmersive is the intended way to show the dialog.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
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
import java.util.Locale;

public class ShopItemDialog extends DialogFragment {
	private static final String TAG = "ShopItemDialog";

	/**
	 * Set in onAttach and used as the Context for the billing client, colors and preferences, so
	 * the fragment must be attached before onCreateView builds the client.
	 */
	private Activity activity;
	private BillingClient billingClient;
	/**
	 * Kept as fields because the billing callbacks update these views after onCreateView has
	 * returned.
	 */
	private TextView text, price, gold;
	private ImageView image;
	private Button button;

	/**
	 * Stays null until querySku receives details whose SKU matches the resource id; onResume's
	 * timeout reads it as the sign that a price arrived, and the click handler passes it to the
	 * billing flow.
	 */
	private SkuDetails skuDetails;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		log("onCreateDialog");
		// The window is made non-focusable while it is created and shown; showImmersive copies the
		// activity's system UI visibility onto it and only then clears the flag.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		if(window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		return dialog;
	}

	@AddTrace(name = "ShopItemDialog")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Covers view setup and the start of the billing connection, and is stopped just before
		// the view is returned.
		Trace myTrace = FirebasePerformance.startTrace("ShopItemDialog");
		log("onCreateView");
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		View view = inflater.inflate(R.layout.dialog_shop_item, container);
		image = (ImageView) view.findViewById(R.id.ShopD_image);
		text = (TextView) view.findViewById(R.id.ShopD_text);
		button = (Button) view.findViewById(R.id.ShopD_button);
		price = (TextView) view.findViewById(R.id.ShopD_price);
		gold = (TextView) view.findViewById(R.id.ShopD_gold);

		Typeface typefaceI = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf");
		Typeface typefaceR = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf");
		text.setTypeface(typefaceI);
		button.setTypeface(typefaceR);
		price.setTypeface(typefaceR);
		gold.setTypeface(typefaceI);

		// Only an OK code with a non-null purchase list credits the gold; every other code, such
		// as a cancelled purchase, is only logged.
		billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
				log("onPurchasesUpdated: code = " + responseCode);
				if(responseCode == BillingClient.BillingResponse.OK && purchases != null) {
					handlePurchase();
				}
			}
		}).build();
		// The connection result arrives asynchronously: OK moves on to querySku, while any other
		// code or a later disconnect grays out the button and shows the no-connection text.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				if(responseCode == BillingClient.BillingResponse.OK) {
					log("billingClient is ready");
					querySku();
				} else {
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

		myTrace.stop();
		return view;
	}

	@Override
	public void onResume() {
		log("onResume");
		super.onResume();

		// Every resume starts from a disabled button and the wait text; only a successful querySku
		// response makes it clickable again.
		button.setClickable(false);
		button.setBackgroundResource(R.drawable.button_gray_unselected);
		price.setText(R.string.wait);
		price.setTextColor(ContextCompat.getColor(activity, R.color.black));

		// The Handler is created on the thread running onResume, so the check runs there after
		// 5000 ms and changes only the text, not the button.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				// There's probably no connection if no price has arrived by now
				if(skuDetails == null) {
					price.setText(R.string.noconnectionorgoogle);
					price.setTextColor(ContextCompat.getColor(activity, R.color.black));
				}
			}
		}, 5000);
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = act;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		log("onDismiss");
		// Pairs with startConnection in onCreateView.
		billingClient.endConnection();
	}

	private void querySku() {
		// Asks for exactly one in-app product, whose id comes from a string resource.
		List<String> skuList = new ArrayList<>();
		skuList.add(getString(R.string.tenthousandcoins_id));
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				log("onSkuDetailsResponse");
				log(Boolean.toString(responseCode == BillingClient.BillingResponse.OK));
				log(Integer.toString(responseCode));
				// Each returned detail is logged, and only the one whose SKU equals the resource
				// id is stored and passed to setPrice.
				if(responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
					button.setClickable(true);
					button.setBackgroundResource(R.drawable.button_purple_selector);
					for(SkuDetails skuDetails : skuDetailsList) {
						String sku = skuDetails.getSku();
						// This local String shadows the price TextView field for the rest of the
						// loop body.
						String price = skuDetails.getPrice();
						log(sku + ": " + price);
						if(sku.equals(getString(R.string.tenthousandcoins_id))) {
							ShopItemDialog.this.skuDetails = skuDetails;
							setPrice(true, price);
						}
					}
				} else {
					button.setClickable(false);
					button.setBackgroundResource(R.drawable.button_gray_unselected);
					price.setText(R.string.noconnectionorgoogle);
					price.setTextColor(ContextCompat.getColor(activity, R.color.black));
				}
			}
		});
	}

	private void handlePurchase() {
		log("handlePurchase");
		// The consume result is only logged; the gold credit below runs at once and does not wait
		// for this callback.
		billingClient.consumeAsync("inapp:" + activity.getPackageName() + ":android.test.purchased", new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(int responseCode, String purchaseToken) {
				if(responseCode == BillingClient.BillingResponse.OK) {
					log("Success!");
				}
			}
		});

		SharedPreferences sprefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sprefs.edit();

		// A missing key counts as 0, so the first purchase stores 10000; a stored 2500 becomes
		// 12500. apply() writes in the background.
		final int gold_before = sprefs.getInt("Gold", 0);
		final int gold_after = gold_before + 10000;
		editor.putInt("Gold", gold_after);
		editor.apply();

		button.setVisibility(View.INVISIBLE);
		price.setVisibility(View.INVISIBLE);
		gold.setVisibility(View.VISIBLE);
		// The aplusb resource is formatted with the old total and 10000 as its two arguments.
		gold.setText(String.format(getString(R.string.aplusb), gold_before, 10000));

		// Each frame shows the current count and what is left, so the two always add up to
		// gold_after: from 2500 it goes 2500 and 10000, then 7500 and 5000 halfway, then 12500 and
		// 0.
		ValueAnimator coinAnimation = ValueAnimator.ofInt(gold_before, gold_after);
		coinAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int goldAnimation = (int) (animation.getAnimatedValue());
				ShopItemDialog.this.gold.setText(String.format(getString(R.string.aplusb), goldAnimation, gold_after - goldAnimation));
			}
		});
		coinAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// At the end only the new total is shown, and the dialog closes 1000 ms later.
				gold.setText(String.format(Locale.getDefault(), "%d", gold_after));
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						dismiss();
					}
				}, 1000);
			}

			@Override
			public void onAnimationStart(Animator animation) {
				// Fires after the 500 ms start delay, together with the first counted frame.
				MusicPlayer.getInstance().playCoins();
			}
		});
		// A 500 ms delay, a 1000 ms linear count and the 1000 ms pause make about 2.5 s from
		// purchase to dismissal.
		coinAnimation.setDuration(1000);
		coinAnimation.setStartDelay(500);
		coinAnimation.setInterpolator(new LinearInterpolator());
		coinAnimation.start();
		text.setText(R.string.thankyou);
	}

	private void log(String msg) {
		Log.w(TAG, msg);
	}

	/**
	 * show() only queues the transaction; executePendingTransactions runs it now, so getDialog()
	 * is non-null on the next line. Copying the system UI flags before clearing FLAG_NOT_FOCUSABLE
	 * makes the dialog match the activity's bars and still accept input.
	 */
	public void showImmersive(FragmentManager fm) {
		log("showImmersive");
		show(fm, "w");

		getFragmentManager().executePendingTransactions();

		Window window = getDialog().getWindow();
		if(window != null) {
			window.getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	/**
	 * Uses a view that exists only after onCreateView has run, for example after showImmersive has
	 * returned.
	 */
	public void setImage(int img) {
		image.setImageResource(img);
	}

	public void setText(String txt) {
		text.setText(txt);
	}

	/**
	 * Within this class it is only called with true, which shows the store's price text and makes
	 * a click launch the billing flow for skuDetails. The other branch shows the cost with a gold
	 * icon to its right and sets no click listener.
	 */
	private void setPrice(Boolean enabled, final String cost) {
		if(enabled) {
			price.setText(cost);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
					// The response code here is only logged; the purchase outcome arrives through
					// onPurchasesUpdated.
					int responseCode = billingClient.launchBillingFlow(activity, flowParams);
					log("responseCode = " + responseCode);
				}
			});
		} else {
			price.setText(cost);
			price.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gold_spaced, 0);
		}
	}
}
