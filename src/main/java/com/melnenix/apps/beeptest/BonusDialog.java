/*
 * Shows a timed bonus question in a dialog that cannot be cancelled, and reports the gold it earns
 * back to the host activity. onCreateView wires up the layout. startQuestion then picks one of six
 * question generators, gives it the question text, image container and answer buttons, and starts
 * a 20-second circle timer. An answer click leads to correct() or incorrect(), and the timer's end
 * leads to timeOut(). Each of these replaces the dialog's rows with an animated result and then
 * dismisses. A mystery box calls mysteryBoxOpened, which draws a weighted prize and may ask a
 * second question or change the activity's timing. onDismiss hands bonusGold to the host, which
 * must be a TestActivity that also implements DialogInterface.OnDismissListener.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class BonusDialog extends DialogFragment {
  private static final String TAG = "BonusDialog";

  /**
   * Set in onAttach and used both as the Context for new views and as the TestActivity for beeps,
   * question history, gold and prize effects.
   */
  private Activity act;

  // the hand held timer and animation
  private CircleTimerView timer;
  /**
   * Drives the CircleTimerView for 20 s, and its end triggers timeOut(). The same instance is
   * restarted when a double bonus asks a second question.
   */
  private CircleTimerAnimation timerAnimation;

  // bits of the layout
  private LinearLayout answerLayout;
  /**
   * Every result screen calls removeAllViews on this layout and adds its own views. The
   * double-bonus path puts the original rows back from layoutViews.
   */
  private LinearLayout layout;                // the dialog itself
  private TextView question;
  private FrameLayout imageContainer;         // for an image that comes w/ the question
  private Button answers[] = new Button[3];
  /**
   * Captured once in onCreateView, before anything clears the layout, so mysteryBoxConsequences
   * can re-add the same row views in their original order.
   */
  private View[] layoutViews;                 // the dialog's rows, put back for a double bonus

  // the object that generates the questions and handles answer entry
  private BonusQuestionGenerator BQG;

  // for showing the result when the mystery box is opened
  private int mysteryPrizeIndex;
  /**
   * Created fresh by mysteryPrize on each draw and then added to the layout by mysteryBoxOpened.
   */
  private TextView mysteryMessageView;

  // the amount of bonus gold received depending on whether the item was answered correctly or not
  private int bonusGold = 0;


  /**
   * The dialog ignores outside touches and the back key, so only skip, an answer, the timeout or a
   * mystery prize can close it.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    log("onCreateDialog");

    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes both the down and up events of the back key, so the default
        // cancel never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          // swallow the back key
          return true;
        }

        return false; // pass on to be processed as normal
      }
    });

    Window window = dialog.getWindow();
    if (window != null) {
      // The window starts out not focusable. showImmersive copies the activity's system UI
      // visibility onto the dialog and only then clears this flag.
      window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    return dialog;
  }

  @Override
  public void onAttach(Activity act) {
    log("onAttach");
    super.onAttach(act);
    this.act = act;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    log("onCreateView");
    // Lets AppCompat load vector drawables from resources on older platforms, for the drawables
    // set on views later in this class.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.dialog_bonus, container);

    // pull out all the interesting bits
    TextView bonusGoldTitle = (TextView) rootView.findViewById(R.id.BD_bonusGold);
    question = (TextView) rootView.findViewById(R.id.BD_question);
    imageContainer = (FrameLayout) rootView.findViewById(R.id.BD_imageContainer);
    timer = (CircleTimerView) rootView.findViewById(R.id.BD_timer);
    answers[0] = (Button) rootView.findViewById(R.id.BD_answer1);
    answers[1] = (Button) rootView.findViewById(R.id.BD_answer2);
    answers[2] = (Button) rootView.findViewById(R.id.BD_answer3);
    Button skip = (Button) rootView.findViewById(R.id.BD_skip);
    layout = (LinearLayout) rootView.findViewById(R.id.BD_layout);
    answerLayout = (LinearLayout) rootView.findViewById(R.id.BD_answerLayout);
    // Copies the children out now, because correct(), incorrect(), timeOut() and mysteryBoxOpened
    // all empty the layout later.
    layoutViews = new View[layout.getChildCount()];
    for (int i = 0; i < layoutViews.length; i++) layoutViews[i] = layout.getChildAt(i);

    // set the fonts
    Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf");
    Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf");
    bonusGoldTitle.setTypeface(tf2);
    question.setTypeface(tf1);
    answers[0].setTypeface(tf2);
    answers[1].setTypeface(tf2);
    answers[2].setTypeface(tf2);
    skip.setTypeface(tf2);

    // coloured title text
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      // The one-argument fromHtml is used below API 24. From 24 the flagged form is used.
      bonusGoldTitle.setText(Html.fromHtml("<font color=#000000>BONUS </font><font color=#ffd700>GOLD</font>"));
    }
    else {
      // From API 24 the flagged overload is used; FROM_HTML_MODE_LEGACY keeps the older parsing
      // behaviour for the two coloured font spans.
      bonusGoldTitle.setText(Html.fromHtml("<font color=#000000>BONUS </font><font color=#ffd700>GOLD</font>", Html.FROM_HTML_MODE_LEGACY));
    }

    // this animation will end the dialog once the 20 secs are up
    timerAnimation = new CircleTimerAnimation(timer);
    // 20*1000 gives 20000 ms, the full time allowed to answer one question.
    timerAnimation.setDuration(20*1000);
    timerAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) { }

      @Override
      public void onAnimationEnd(Animation animation) {
        timeOut();
      }

      @Override
      public void onAnimationRepeat(Animation animation) { }
    });

    // Must come after the views and timerAnimation are assigned, since startQuestion writes into
    // question, imageContainer and answers and starts the timer.
    startQuestion();

    // listener for choosing an answer
    for (int i=0; i<answers.length; i++) {
      // A final copy of the loop index, so each listener captures its own button's position, 0 to
      // 2.
      final int index = i;
      answers[index].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // BQG is read when the click happens, so after a double bonus swaps in a new generator,
          // these same listeners check against the new question.
          if (index == BQG.getIndexRightAnswer()) {
            correct();
          }
          else {
            incorrect();
          }
        }
      });
    }

    // listener for skipping the question
    skip.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // dismiss leads to onDismiss, which reports whatever bonusGold holds. correct() sets it
        // only when its spin ends, so a skip before that reports 0.
        dismiss();
      }
    });

    GameSettings.hideUI(getActivity());

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // adjust the dialog size depending on current layout
    float scale = getActivity().getResources().getDisplayMetrics().density;
    // Converts 340 by 620 dp into pixels. For example, a density of 2.0 gives a 680 by 1240 px
    // window.
    int width = (int)(340*scale);
    int height = (int)(620*scale);

    Window window = getDialog().getWindow();

    if (window != null) {
      // A transparent window background lets the layout's own background and border drawables
      // define what the dialog looks like.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(width, height);
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Gold is added to the activity before the activity's own dismiss listener runs, so the
    // listener sees the updated total. Both casts fail if the host lacks either type.
    super.onDismiss(dialog);
    Activity activity = getActivity();
    ((TestActivity)activity).addBonusGold(bonusGold);
    ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
  }

  /**
   * Picks a generator that differs from the previous one, records it in the activity, gives it the
   * views and restarts the countdown.
   */
  private void startQuestion() {
    // pick one of the 6 questions at random, not the same as the last
    int lastQuestion = ((TestActivity)act).getLastBonusQuestion();
    ArrayList<Integer> possibleQuestions = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5));
    if (lastQuestion >= 0) {
      // Because lastQuestion is an int, this is remove(int index), not remove(Object). It still
      // removes the right value, since the list holds 0 to 5 in order. For example, last 3 leaves
      // [0,1,2,4,5], nextInt(5) returning 3 picks value 4, and so the match generator.
      possibleQuestions.remove(lastQuestion);
    }
    // A negative lastQuestion means no question has been asked yet, so all six are eligible.
    int thisQuestion = possibleQuestions.get(new Random().nextInt(possibleQuestions.size()));
    ((TestActivity)act).setLastBonusQuestion(thisQuestion);

    switch(thisQuestion) {
      // The stage comes from the fragment arguments under the key "Stage"; Bundle.getInt returns 0
      // when the key is absent.
      case 0: BQG = new BonusTriangleQuestionGenerator(getActivity(), getArguments().getInt("Stage"));
        break;
      case 1: BQG = new BonusPatternQuestionGenerator(getActivity());
        break;
      case 2: BQG = new BonusMathsQuestionGenerator(getActivity(),  getArguments().getInt("Stage"));
        break;
      case 3: BQG = new BonusWordSearchQuestionGenerator(getActivity(), getArguments().getInt("Stage"));
        break;
      case 4: BQG = new BonusMatchQuestionGenerator(getActivity());
        break;
      case 5: BQG = new BonusMysteryQuestionGenerator(getActivity());
        // Only the mystery generator is given a reference to this dialog.
        BQG.setDialog(this);
        break;
    }

    question.setText(BQG.getQuestion());
    BQG.setImageView(imageContainer);
    BQG.setButtonViews(answers);

    // Starting the animation restarts the full 20 s countdown. This also happens when a double
    // bonus asks a second question.
    timer.startAnimation(timerAnimation);
  }

  /**
   * The gold amount is shown at once but stored in bonusGold only when the spin animation ends,
   * just before the dialog dismisses.
   */
  private void correct() {
    log("correct");

    ((TestActivity)act).correctBeep();

    // bringToFront raises the layout above its siblings in the parent before the result views
    // replace its rows.
    layout.bringToFront();
    layout.removeAllViews();
    LayerDrawable backgroundLayer = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(act, R.drawable.bonusdialog_background_green), ContextCompat.getDrawable(act, R.drawable.bonusdialog_border)});
    layout.setBackground(backgroundLayer);

    // correct message
    TextView luckyShot = new TextView(act);
    luckyShot.setText(getResources().getString(R.string.correct));
    luckyShot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
    luckyShot.setTextColor(Color.WHITE);
    luckyShot.setGravity(Gravity.CENTER);
    luckyShot.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf"));
    // A height of 0 with weight 1 lets the message fill whatever height the gold line, with its 40
    // dp bottom margin, leaves free.
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
    textParams.weight = 1;
    layout.addView(luckyShot, textParams);

    // +amount (gold)
    TextView plus = new TextView(act);
    // Formats the generator's bonus gold amount into the plusgold string, with the gold icon drawn
    // to the right of the text.
    plus.setText(getString(R.string.plusgold,  BQG.getBonusGold()));
    plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
    plus.setTextColor(Color.WHITE);
    plus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
    plus.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf"));
    LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    plusParams.gravity = Gravity.CENTER_HORIZONTAL;
    plusParams.bottomMargin = (int)(40 * act.getResources().getDisplayMetrics().density);
    layout.addView(plus, plusParams);

    // text expands
    ScaleAnimation expand = new ScaleAnimation(0.5f, 1.5f, 0.5f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    expand.setDuration(1000);
    luckyShot.startAnimation(expand);

    // spin
    ObjectAnimator spin = ObjectAnimator.ofFloat(luckyShot, "rotation", 30f, -30f);
    spin.setDuration(1000);
    spin.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Read from the generator at the end of the animation, so onDismiss receives the amount
        // that was shown.
        bonusGold = BQG.getBonusGold();
        dismiss();
      }
    });
    spin.start();
  }

  /**
   * Same screen swap as correct(), but on a red background. bonusGold is left unchanged, so
   * onDismiss adds nothing for this question.
   */
  private void incorrect() {
    log("incorrect");

    ((TestActivity)act).lowBeep();

    layout.bringToFront();
    layout.removeAllViews();
    LayerDrawable backgroundLayer = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(act, R.drawable.bonusdialog_background_red), ContextCompat.getDrawable(act, R.drawable.bonusdialog_border)});
    layout.setBackground(backgroundLayer);

    // bad luck
    TextView unlucky = new TextView(act);
    unlucky.setText(getResources().getString(R.string.unlucky));
    unlucky.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
    unlucky.setTextColor(Color.WHITE);
    unlucky.setGravity(Gravity.CENTER);
    unlucky.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf"));
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    layout.addView(unlucky, textParams);

    // text expands
    ScaleAnimation expand = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    expand.setDuration(1000);
    // The bounce interpolator makes the 0.5x to 1x growth overshoot and settle; when it ends the
    // dialog closes.
    expand.setInterpolator(new BounceInterpolator());
    expand.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) { }

      @Override
      public void onAnimationEnd(Animation animation) {
        dismiss();
      }

      @Override
      public void onAnimationRepeat(Animation animation) { }
    });
    unlucky.startAnimation(expand);
  }

  private void timeOut() {
    // Matches incorrect() apart from the timeout text. It runs from the timer animation's end
    // listener, so no gold is set.
    log("timeOut");

    ((TestActivity)act).lowBeep();

    layout.bringToFront();
    layout.removeAllViews();
    LayerDrawable backgroundLayer = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(act, R.drawable.bonusdialog_background_red), ContextCompat.getDrawable(act, R.drawable.bonusdialog_border)});
    layout.setBackground(backgroundLayer);

    // the text
    TextView unlucky = new TextView(act);
    unlucky.setText(getResources().getString(R.string.timeout));
    unlucky.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
    unlucky.setTextColor(Color.WHITE);
    unlucky.setGravity(Gravity.CENTER);
    unlucky.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf"));
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    layout.addView(unlucky, textParams);

    // text expands
    ScaleAnimation expand = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    expand.setDuration(1000);
    expand.setInterpolator(new BounceInterpolator());
    expand.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) { }

      @Override
      public void onAnimationEnd(Animation animation) {
        dismiss();
      }

      @Override
      public void onAnimationRepeat(Animation animation) { }
    });
    unlucky.startAnimation(expand);
  }

  // mysteryBoxConsequences() is roughly the meat of this (in terms of functionality)
  public void mysteryBoxOpened() {
    // mysteryPrize must run first, because it creates mysteryMessageView and sets bonusGold and
    // mysteryPrizeIndex, which the lines below and mysteryBoxConsequences depend on.
    log("mysteryBoxOpened");

    mysteryPrize();

    ((TestActivity)act).lowBeep();

    layout.removeAllViews();
    LayerDrawable backgroundLayer = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(act, R.drawable.bonusdialog_background_gold), ContextCompat.getDrawable(act, R.drawable.bonusdialog_border)});
    layout.setBackground(backgroundLayer);

    // the text
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    textParams.gravity = Gravity.CENTER;
    layout.addView(mysteryMessageView, textParams);

    // text expands
    ScaleAnimation expand = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    expand.setDuration(1000);
    expand.setInterpolator(new BounceInterpolator());
    expand.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) { }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Prize effects are applied only after the reveal animation finishes, so the player sees
        // the result first.
        mysteryBoxConsequences();
      }

      @Override
      public void onAnimationRepeat(Animation animation) { }
    });
    mysteryMessageView.startAnimation(expand);
  }

  // 0-19 20% chance of nothing
  // 20-25 6% of losing 50 gold
  // 26-31 6% of losing 1 gold
  // 32-39 8% of losing 20 gold
  // 40-44 5% of gaining 1 gold
  // 45-49 5% of gaining 20 gold
  // 50-59 10% of gaining 50 gold
  // 60-67 8% of gaining 100 gold
  // 68-69 2% of gaining 500 gold
  // 70-76 7% of double bonus
  // 77-84 8% of bonus booster
  // 85-91 7% of double speed
  //   92+ 8% of slowdown
  private void mysteryPrize() {
    // nextInt(100) yields 0 to 99, and the first threshold it falls below wins. For example, 65
    // fails every test up to 60, passes < 68, and gives +100 gold with prize index 7.
    int mysteryIndex = new Random().nextInt(100);

    mysteryMessageView = new TextView(act);
    mysteryMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
    mysteryMessageView.setTextColor(Color.BLACK);
    mysteryMessageView.setGravity(Gravity.CENTER);
    mysteryMessageView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf"));

    String message = "";

    if (mysteryIndex < 20) {
      bonusGold = 0;
      message = getString(R.string.nothing);
      mysteryPrizeIndex = 0;
    }
    else if (mysteryIndex < 26) {
      bonusGold = -50;
      // Integer.toString(-50) gives "-50" with its own sign, so losses need no prefix while gains
      // below add "+". The trailing space separates the number from the gold icon.
      message = Integer.toString(bonusGold) + " ";
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
      mysteryPrizeIndex = 1;
    }
    else if (mysteryIndex < 32) {
      bonusGold = -1;
      message = Integer.toString(bonusGold) + " ";
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
      mysteryPrizeIndex = 2;
    }
    else if (mysteryIndex < 40) {
      bonusGold = -20;
      message = Integer.toString(bonusGold) + " ";
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
      mysteryPrizeIndex = 3;
    }
    else if (mysteryIndex < 45) {
      bonusGold = 1;
      message = "+" + Integer.toString(bonusGold) + " ";
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
      mysteryPrizeIndex = 4;
    }
    else if (mysteryIndex < 50) {
      bonusGold = 20;
      message = "+" + Integer.toString(bonusGold) + " ";
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
      mysteryPrizeIndex = 5;
    }
    else if (mysteryIndex < 60) {
      bonusGold = 50;
      message = "+" + Integer.toString(bonusGold) + " ";
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
      mysteryPrizeIndex = 6;
    }
    else if (mysteryIndex < 68) {
      bonusGold = 100;
      message = "+" + Integer.toString(bonusGold) + " ";
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
      mysteryPrizeIndex = 7;
    }
    else if (mysteryIndex < 70) {
      bonusGold = 500;
      message = "+" + Integer.toString(bonusGold) + " ";
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(act, R.drawable.gold), null);
      mysteryPrizeIndex = 8;
    }
    else if (mysteryIndex < 77) {
      // Non-gold prizes set bonusGold to 0 so onDismiss adds nothing; their effect comes from
      // mysteryPrizeIndex in mysteryBoxConsequences.
      bonusGold = 0;
      message = getString(R.string.doublebonus);
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(act, R.drawable.star_purple_levellist), null, ContextCompat.getDrawable(act, R.drawable.star_purple_levellist), null);
      mysteryPrizeIndex = 9;
    }
    else if (mysteryIndex < 85) {
      bonusGold = 0;
      message = getString(R.string.bonusbooster);
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(act, R.drawable.star_purple_levellist), null, ContextCompat.getDrawable(act, R.drawable.star_purple_levellist), null);
      mysteryPrizeIndex = 10;
    }
    else if (mysteryIndex < 92) {
      bonusGold = 0;
      message = getString(R.string.doublespeed);
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(act, R.drawable.star_red_levellist), null, ContextCompat.getDrawable(act, R.drawable.star_red_levellist), null);
      mysteryPrizeIndex = 11;
    }
    else {
      bonusGold = 0;
      message = getString(R.string.slomo);
      mysteryMessageView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(act, R.drawable.star_purple_levellist), null, ContextCompat.getDrawable(act, R.drawable.star_purple_levellist), null);
      mysteryPrizeIndex = 12;
    }

    // message is set in every branch, either to a gold amount or to one of the prize strings.
    mysteryMessageView.setText(message);
  }

  // in the case of the mystery box some prizes have a further effect
  // 0 nothing
  // 1 losing 50 gold
  // 2 losing 1 gold
  // 3 losing 20 gold
  // 4 gaining 1 gold
  // 5 gaining 20 gold
  // 6 gaining 50 gold
  // 7 gaining 100 gold
  // 8 gaining 500 gold
  // 9 double bonus question
  // 10 bonus booster
  // 11 Double speed
  // 12 slowdown
  private void mysteryBoxConsequences() {
    // For indexes 0 to 8, dismissing is the whole effect; onDismiss then applies the gold set by
    // mysteryPrize.
    if (mysteryPrizeIndex < 9) {
      // 0 - 8 means in addition to the gold there is no further effect
      dismiss();
    }
    // the following are the more interesting effects
    else if (mysteryPrizeIndex == 9) {  // double bonus question
      // Rebuilds the question screen. It restores the background and the image container's height,
      // clears the old image, re-adds the saved rows in order and shows all three answer buttons
      // again, in case the last question hid them.
      layout.removeAllViews();
      layout.setBackground(ContextCompat.getDrawable(act, R.drawable.bonusdialog_layerlist));
      LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)imageContainer.getLayoutParams();
      p.height = (int)(act.getResources().getDimension(R.dimen.bonusImageY));
      imageContainer.setLayoutParams(p);
      imageContainer.removeAllViews();
      for (View row : layoutViews) layout.addView(row);
      for (Button answer : answers) {
        answer.setVisibility(View.VISIBLE);
      }
      // The last question recorded is 5, the mystery box, so the new draw excludes it and a second
      // mystery box cannot follow straight away.
      startQuestion(); // ask a fresh question
    }
    else if (mysteryPrizeIndex == 10) {    // bonus booster
      // The dialog closes first, and then the activity is asked for the booster.
      dismiss();
      ((TestActivity)act).bonusBoost();
    }
    else if (mysteryPrizeIndex == 11) {    // double speed!
      ((TestActivity)act).setTimeDilation(0.5f);
      dismiss();
    }
    else if(mysteryPrizeIndex == 12) {     // slow down!
      ((TestActivity)act).setTimeDilation(1.5f);
      dismiss();
    }
  }

  private void log(String s) {
    // Logs every lifecycle and result step at warn level under the BonusDialog tag.
    Log.w(TAG, s);
  }

  public void showImmersive(FragmentManager fm) {
    log("showImmersive");
    // executePendingTransactions runs the show immediately, so getDialog() returns the created
    // dialog on the next lines instead of null.
    show(fm, "w");
    getFragmentManager().executePendingTransactions();

    Window window = getDialog().getWindow();
    if (window != null) {
      // Set the dialog to immersive
      window.getDecorView().setSystemUiVisibility(
          getActivity().getWindow().getDecorView().getSystemUiVisibility());

      // Clear the not focusable flag from the window
      window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
  }
}
