/*
 * Base screen for a level-selection menu. Subclasses decide which levels are unlocked and what a
 * tap on a level starts; this class builds the grid of level cells, three per row. Each cell has a
 * numbered or locked background and a strip of three stars read from shared preferences. On
 * creation it styles the title views and opens a billing connection whose result decides whether
 * levels from 6 on may open. It also prepares a dialog that onResume shows whenever the system
 * animator duration scale is not 1. Work that needs the screen size waits for the first window
 * focus, and taps on the beep label step through a four-stage colour reveal.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;
import java.util.Locale;

public abstract class LevelMenuActivity extends AppCompatActivity {
	private ImageView background;
	private LinearLayout content;
	private ScrollView scrollView;
	/**
	 * Warning about changed system settings; it cannot be cancelled by the user, so only onResume
	 * dismisses it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Prefix of the shared-preference keys holding star counts; set by createViews before any cell
	 * reads it.
	 */
	private String levelLabel;
	private TextView theTV, beepTV;
	/**
	 * Taps on the beep label so far, always 0 to 3: it grows only while below 3 and is reset to 0
	 * when the fourth tap's colour fade ends.
	 */
	private int nBeepClicks = 0;
	private CardiogramView cardView;
	/**
	 * True until the first window focus gain, so the cardiogram is sized only once.
	 */
	private Boolean startUp = true;
	/**
	 * Stays false until billing setup finishes with a ready client and the settings report a
	 * purchase; until then startLevelActivity shows the full-game offer for levels from 6 on.
	 */
	private boolean unlockedFullGame = false;

	private static final String TAG = "LevelMenu";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_menu);

		theTV = findViewById(R.id.LMA_theTV);
		beepTV = findViewById(R.id.LMA_beepTV);
		TextView testTV = findViewById(R.id.LMA_testTV);
		cardView = findViewById(R.id.LMA_cardView);
		scrollView = findViewById(R.id.LMA_scrollView);
		content = findViewById(R.id.LMA_content);
		background = findViewById(R.id.LMA_background);

		Typeface novamonofont = Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf");
		theTV.setTypeface(novamonofont);
		beepTV.setTypeface(novamonofont);
		testTV.setTypeface(novamonofont);

		final GameSettings gameSettings = new GameSettings(this);

		// Purchase updates are ignored here; the listener only satisfies the builder.
		final BillingClient billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {}
		}).build();

		// The connection completes asynchronously, so a level tapped before setup finishes is
		// still treated as locked beyond level 5.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
				if (billingClient.isReady()) {
					unlockedFullGame = gameSettings.hasPurchasedFullGame(billingClient);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.beforeyoucontinue));
		builder.setMessage(getString(R.string.youhavechangedsettings));
		alertDialog = builder.create();
		// Neither an outside touch nor the back key closes it; returning with a scale of 1 is the
		// only way it goes.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);

		GameSettings.hideUI(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		log("onWindowFocusChanged");

		// On the first focus gain the window exists and the display width is known, so the
		// cardiogram gets its dimensions; later gains only hide the system UI again.
		if (hasFocus && startUp) {
			cardView.setDimensions(this.getResources().getDisplayMetrics().widthPixels);
			startUp = false;
		} else if (hasFocus) {
			GameSettings.hideUI(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A missing setting reads as 1; any other value, such as 0 or 0.5, shows the warning, and
		// a scale back at 1 dismisses it if showing.
		if (Settings.Global.getFloat(this.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 1f) {
			alertDialog.show();
		} else {
			if (alertDialog.isShowing())
				alertDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		log("onDestroy");
		System.gc();
	}

	@Override
	public void onBackPressed() {
		log("onBackPressed");

		// Back and the exit button both return to the challenges screen with no transition and
		// finish this one.
		startActivity(new Intent(LevelMenuActivity.this, ChallengesActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Signature fits a layout onClick attribute; behaves the same as back.
	 */
	public void exit(View view) {
		log("exit");

		startActivity(new Intent(LevelMenuActivity.this, ChallengesActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}

	private void log(String msg) {
		android.util.Log.w(TAG, msg);
	}

	void setBackground(int imageResourceId) {
		background.setImageResource(imageResourceId);
	}

	/**
	 * Call after layout, since cells are sized from the scroll view's width; a width of 0 gives
	 * zero-size cells. levelLabel is stored first because getStarDrawables reads it. Example: 10
	 * levels give 3 full rows plus 1 level in a fourth row; 0 levels add nothing.
	 */
	void createViews(int nLevels, int ImageResourceId, String levelString, Context context) {
		levelLabel = levelString;

		int nRows = nLevels / 3;
		int nLast = nLevels % 3;

		//Side length of the view for each level
		int nViewDim = (int) (scrollView.getWidth() * 0.33333f);

		//Create a row and add three levels
		for (int iRow = 0; iRow < nRows; iRow++) {
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Row height equals the cell side, so every cell is square.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nViewDim);
			content.addView(linearLayout, layoutParams);

			for (int i = 0; i < 3; i++) {
			    ConstraintLayout level = new ConstraintLayout(context);
				linearLayout.addView(level, new LinearLayout.LayoutParams(nViewDim, nViewDim));

				// The cell is numbered iRow * 3 + i + 1, e.g. row 1, column 2 is level 6.
				TextView textView = getTextView(iRow, i, ImageResourceId, context);
				level.addView(textView);

				ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				LinearLayout stars = new LinearLayout(context);
				// Both the strip and the cell need ids because ConstraintSet refers to views only
				// by id.
				stars.setId(View.generateViewId());
				level.setId(View.generateViewId());

				// The stars strip spans the cell width less 10% on each side, e.g. a 359 px cell
				// gives 35 px margins.
				params.leftMargin = (int) (0.1f * nViewDim);
				params.rightMargin = (int) (0.1f * nViewDim);
				level.addView(stars, params);

				// Clone copies the constraints of the children already added, the stars' bottom is
				// pinned to the cell's bottom, and applyTo writes the result back, so the stars
				// sit along the lower edge over the label.
				ConstraintSet set = new ConstraintSet();
				set.clone(level);

				set.connect(stars.getId(), ConstraintSet.BOTTOM, level.getId(), ConstraintSet.BOTTOM, 0);
				set.applyTo(level);

				// Same numbering as getTextView, so the stars match the label of this cell.
				int[] imgIds = getStarDrawables(iRow * 3 + i + 1);
				for (int j = 0; j < 3; j++) {
					ImageView starView = new ImageView(context);
					starView.setImageResource(imgIds[j]);
					// Width 0 with weight 1 splits the strip into three equal parts; the height is
					// about a quarter of the cell, e.g. 359 * 0.24975 = 89.66, truncated to 89.
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, (int) (nViewDim * 0.24975f));
					params1.weight = 1;
					stars.addView(starView, params1);
				}
			}
		}

		//Add the remaining levels if the number of levels is not a multiple of three
		if (nLast != 0) {
			// The partial row repeats the full-row steps for nLast cells using row index nRows,
			// e.g. 10 levels put level 10 alone in the fourth row.
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nViewDim);
			content.addView(linearLayout, layoutParams);

			for (int i = 0; i < nLast; i++) {
				ConstraintLayout level = new ConstraintLayout(context);
				linearLayout.addView(level, new LinearLayout.LayoutParams(nViewDim, nViewDim));

				TextView textView = getTextView(nRows, i, ImageResourceId, context);
				level.addView(textView);

				ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				LinearLayout stars = new LinearLayout(context);
				stars.setId(View.generateViewId());
				level.setId(View.generateViewId());

				params.leftMargin = (int) (0.1f * nViewDim);
				params.rightMargin = (int) (0.1f * nViewDim);
				level.addView(stars, params);

				ConstraintSet set = new ConstraintSet();
				set.clone(level);

				set.connect(stars.getId(), ConstraintSet.BOTTOM, level.getId(), ConstraintSet.BOTTOM, 0);
				set.applyTo(level);

				int[] imgIds = getStarDrawables(nRows * 3 + i + 1);
				for (int j = 0; j < 3; j++) {
					ImageView starView = new ImageView(context);
					starView.setImageResource(imgIds[j]);
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, (int) (nViewDim * 0.24975f));
					params1.weight = 1;
					stars.addView(starView, params1);
				}
			}
		}
	}

	/**
	 * Unlocked cells show the level number over the given background and forward taps to
	 * startLevel; locked cells show no text and a lock layered over the background.
	 */
	private TextView getTextView(int nRow, int i, int ImageResourceId, Context context) {
		int nLevel = nRow * 3 + i + 1;
		TextView textView = new TextView(context);
		textView.setId(View.generateViewId());
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(ContextCompat.getColor(context, R.color.green));
		// getDimension already returns pixels, so the size is set in pixel units to avoid scaling
		// it a second time.
		float levelNumberSize = getResources().getDimension(R.dimen.levelnumbersize);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelNumberSize);
		textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/NovaMono.ttf"));

		if (isUnlocked(nLevel)) {
			textView.setBackgroundResource(ImageResourceId);
			textView.setText(String.format(Locale.getDefault(), "%d", nLevel));
			textView.setClickable(true);

			// startLevel receives the tapped TextView, whose text holds the level number.
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLevel((TextView) v);
				}
			});
		} else {
			Drawable lock = ContextCompat.getDrawable(context, R.drawable.lock);
			Drawable backgroundBeep = ContextCompat.getDrawable(context, ImageResourceId);

			Drawable[] layers = new Drawable[2];
			layers[0] = backgroundBeep;
			layers[1] = lock;

			LayerDrawable layerList = new LayerDrawable(layers);
			int nInsetY = (int) getResources().getDimension(R.dimen.levelvertpadding);
			int nInsetX = (int) getResources().getDimension(R.dimen.levelhorzpadding);
			// Layer 1 is the lock; the insets shrink it inside the background by the padding
			// dimensions on each side.
			layerList.setLayerInset(1, nInsetX, nInsetY, nInsetX, nInsetY);

			textView.setBackground(layerList);
			textView.setText("");
		}
		textView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return textView;
	}

	/**
	 * The key is levelLabel followed by the level number, e.g. label "A" and level 4 read "A4". A
	 * stored 4 gives three brilliant stars, 3 to 1 give that many orange stars followed by empty
	 * ones, and any other value, including a missing key read as 0, gives three empty stars.
	 */
	private int[] getStarDrawables(int nLevel) {
		int[] imgIds = new int[3];

		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		int stars = sharedPreferences.getInt(levelLabel + Integer.toString(nLevel), 0);

		if (stars == 4) {
			imgIds[0] = R.drawable.star_brilliant_levellist;
			imgIds[1] = R.drawable.star_brilliant_levellist;
			imgIds[2] = R.drawable.star_brilliant_levellist;
		} else if (stars == 3) {
			imgIds[0] = R.drawable.star_orange_levellist;
			imgIds[1] = R.drawable.star_orange_levellist;
			imgIds[2] = R.drawable.star_orange_levellist;
		} else if (stars == 2) {
			imgIds[0] = R.drawable.star_orange_levellist;
			imgIds[1] = R.drawable.star_orange_levellist;
			imgIds[2] = R.drawable.star_empty_levellist;
		} else if (stars == 1) {
			imgIds[0] = R.drawable.star_orange_levellist;
			imgIds[1] = R.drawable.star_empty_levellist;
			imgIds[2] = R.drawable.star_empty_levellist;
		} else {
			imgIds[0] = R.drawable.star_empty_levellist;
			imgIds[1] = R.drawable.star_empty_levellist;
			imgIds[2] = R.drawable.star_empty_levellist;
		}

		return imgIds;
	}

	/**
	 * Starts the level with no transition and finishes this screen. From level 6 on, without the
	 * full game, the full-game offer is shown instead and this screen stays.
	 */
	void startLevelActivity(int levelNumber, Intent intent) {
		// Levels 1 to 5 always open; from level 6 the purchase flag decides.
		if (levelNumber >= 6 && !unlockedFullGame) {
			new FullGameDialog().showImmersive(getFragmentManager());
			return;
		}
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	void startCardAnimation(int color) {
		cardAnimation(color);
	}

	private void cardAnimation(final int color) {
		// The line runs across the full display width at the bottom edge of theTV.
		final float top = theTV.getHeight() + theTV.getY();
		float right = this.getResources().getDisplayMetrics().widthPixels;

		final Path path = new Path();
		path.moveTo(0, top);
		path.lineTo(right, top);

		// Each frame passes the 0..1 progress to the cardiogram, sweeping the line every 3 s until
		// the activity is destroyed.
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				if (isDestroyed()) valueAnimator.cancel(); // the screen is gone: end the endless loop
				cardView.changePath(path, (Float) valueAnimator.getAnimatedValue(), color, R.color.black);
			}
		});

		valueAnimator.setInterpolator(new LinearInterpolator());
		// One sweep lasts 3 s and restarts at 0 without end.
		valueAnimator.setDuration(3000);
		valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
		valueAnimator.start();
	}

	public void beepClick(View view) {
		log("beepClick");
		// Tapping is disabled until the current animation ends, so taps during it are ignored and
		// cannot advance the count twice.
		beepTV.setClickable(false);

		String string = null;

		// Each of the first three taps colours one more letter in the first colour; the fourth
		// shows all four in it. Since nBeepClicks stays within 0 to 3, string is always set.
		switch (nBeepClicks) {
			case 0:
				string = "<font color=#c90000>B</font><font color=#ffa63a>EEP</font>";                                            //b
				break;

			case 1:
				string = "<font color=#c90000>BE</font><font color=#ffa63a>EP</font>";                                            //be
				break;

			case 2:
				string = "<font color=#c90000>BEE</font><font color=#ffa63a>P</font>";                                            //bee
				break;

			case 3:
				string = "<font color=#c90000>BEEP</font>";                                                                        //beep
				break;
		}

		// The two-argument fromHtml exists from API 24; older systems use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			beepTV.setText(Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY));
		else
			beepTV.setText(Html.fromHtml(string));


		//Animate the text
		if (nBeepClicks < 3) {
			// A short pulse from 1.2x to normal size over 500 ms, after which tapping is enabled
			// again.
			ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.2f, 1.0f);
			ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.2f, 1.0f);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(500);
			animatorSet.play(scaleAnimatorX).with(scaleAnimatorY);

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
		} else {
			//Correct Beep, play and animate
			beepTV.setText(getString(R.string.beep));
			beepTV.setTextColor(ContextCompat.getColor(this, R.color.red));

			ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(beepTV, "scaleX", 1.5f, 1.0f);
			ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(beepTV, "scaleY", 1.5f, 1.0f);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(500);
			animatorSet.play(scaleAnimatorX).with(scaleAnimatorY);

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
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					nBeepClicks = 0;
					beepTV.setClickable(true);
				}
			});
			colorAnimation.setDuration(500);

			// The colour fade is chained to start only when the scale pulse ends.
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

	/**
	 * Called with the tapped cell's label when an unlocked level is clicked.
	 */
	protected abstract void startLevel(TextView textView);
	/**
	 * Decides per level number, starting at 1, whether a cell shows its number or a lock.
	 */
	protected abstract boolean isUnlocked(int nLevel);
}
