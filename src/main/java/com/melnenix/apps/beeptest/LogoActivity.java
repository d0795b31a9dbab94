/*
 * Shows the launch logo and holds the app's startup until the system animator duration scale is 1,
 * showing a dialog that cannot be cancelled until then. Startup then signs in to Google Play games
 * silently, unless an account is already cached or the stored "SignedOut" flag is set. If silent
 * sign-in fails, it falls back to interactive sign-in, whose result comes back through
 * onActivityResult. Every outcome, success, failure dialog or skipped sign-in, ends in
 * transitionToMain, which after one second opens the tutorial (first run, after a background fade)
 * or the main screen and finishes this activity. Failed sign-in sets "SignedOut" so later launches
 * skip the automatic attempt.
 */
package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LogoActivity extends AppCompatActivity {

    private static final String TAG = "LogoActivity";
    /**
     * onCreate runs sign-in and the transition only while this is true and the animation scale is
     * 1, then clears it. onResume sets it again whenever the scale is not 1, and recreates the
     * screen once the scale is back to 1 while it is still set.
     */
    private boolean startup = true;
    /**
     * True from the silent sign-in request until its listener runs. The listener is bound to this
     * activity and dropped if it stops first, so onRestart asks again.
     */
    private boolean signingIn = false;
    /**
     * Created only in signInSilently and read by signInManually; signInManually is called only
     * from the silent listener, so the client is always set by then.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Request code for the interactive sign-in screen; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Loaded only in the startup branch of onCreate; transitionToMain and both failure paths read
     * it, so they rely on that branch having run.
     */
    private SharedPreferences prefs = null;
    private View screen;
    /**
     * Built once per onCreate and only shown or dismissed by onResume, according to the current
     * animator scale.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        log("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        screen = findViewById(R.id.LA_screen);

        MobileAds.initialize(this, getString(R.string.admob_id));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.beforeyoucontinue));
        builder.setMessage(getString(R.string.youhavechangedsettings));
        alertDialog = builder.create();
        // With both cancel routes off, the only way out is to fix the setting; onResume dismisses
        // it once the scale reads 1 again.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        MusicPlayer.getInstance();
        // The default of 1 means a device with no stored value counts as normal speed. Example:
        // with the scale at 0.5 this branch is skipped and startup stays true, so onResume later
        // shows the dialog.
        if (startup && Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) == 1) {
            log("startUp");
            startup = false;
            prefs = getSharedPreferences(getString(R.string.package_name), MODE_PRIVATE);

            // Sign-in is attempted only with no cached account and no earlier failure; either
            // condition alone sends the app straight on.
            if (GoogleSignIn.getLastSignedInAccount(this) == null && !prefs.getBoolean("SignedOut", false))
                signInSilently();
            else
                transitionToMain();
        }
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
        GameSettings.hideUI(this);

        // Animations must run at normal speed for the app to work
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) == 1) {
            // Trace: launch with scale 0, so onCreate skips startup and onResume shows the dialog;
            // the user sets the scale to 1 and returns, so this branch dismisses it and recreate
            // gives a new onCreate that runs startup.
            alertDialog.dismiss();
            if (startup) recreate(); // the startup waited for the scale: onCreate runs it now
        } else {
            alertDialog.show();
            startup = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A silent request still pending means its activity-bound listener was dropped while
        // stopped, so the request is made again.
        if (signingIn) signInSilently();
    }

    private void log(String message) {
        Log.w(TAG, message);
    }

    /**
     * Both branches wait 1000 ms on a Handler built on the main thread, so the runnables run on
     * the UI thread. FirstRun is cleared before the delay, so the tutorial route is taken only
     * once. The edits are written asynchronously by apply.
     */
    private void transitionToMain() {
        log("transitionToMain");
        final SharedPreferences.Editor edit = prefs.edit();
        if (prefs.getBoolean("FirstRun", true)) {
            edit.putBoolean("FirstRun", false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationsToTutorial();
                }
            }, 1000);
        } else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Zero-duration transitions and finish replace the logo without animation and
                    // keep it off the back stack.
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }, 1000);

        // Written on every pass through this method, not just the first run.
        edit.putBoolean("UpdateNotifications", true);
        edit.apply();
    }

    /**
     * Fades the screen background from tpwhite to white. ArgbEvaluator interpolates each channel,
     * including alpha. ValueAnimator durations follow the system animator scale, which onCreate
     * requires to be 1, so the fade lasts 1000 ms before the tutorial opens.
     */
    private void animationsToTutorial() {
        log("animationsToTutorial");
        final int colorFrom = ContextCompat.getColor(this, R.color.tpwhite);
        final int colorTo = ContextCompat.getColor(this, R.color.white);
        final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(1000);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // ArgbEvaluator yields the blended colour as a boxed Integer.
                screen.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        colorAnimation.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent()
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // The result is null when the sign-in screen returned no data (the user backed out).
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                log("Manual Sign In Successful");

                transitionToMain();
            } else {
                log("Manual Sign In Failed");

                // A failed result may carry no status text; both null and empty fall back to a
                // generic message.
                String message = result == null ? null : result.getStatus().getStatusMessage();
                if (message == null || message.isEmpty()) {
                    message = "You couldn't sign in";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                log("onClickListener");
                                transitionToMain();
                            }
                        });
                // The builder is left cancelable, so backing out of the dialog also continues to
                // transitionToMain, the same as pressing OK.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        log("CancelDialog");
                        transitionToMain();
                    }
                });
                builder.show();

                // Sign in failed so don't try again automatically on the next start
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("SignedOut", true);
                edit.apply();

            }
        }
    }

    private void signInSilently() {
        log("signInSilently");
        // Silent sign-in needs Play services. If it fails, interactive sign-in is tried. The
        // listener is bound to this activity, so it is dropped if the activity stops first;
        // signingIn then makes onRestart ask again.
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Sign-in is attempted only when the availability check returns SUCCESS; any other code
        // goes to the message dialog instead.
        if (result == ConnectionResult.SUCCESS) {
            // Uses the games sign-in options, so the account is requested with Play Games scopes.
            googleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            signingIn = true;
            googleSignInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    // Cleared before branching so onRestart does not repeat a request that has
                    // already answered.
                    signingIn = false;
                    if (task.isSuccessful()) {
                        log("Silent Sign In Successful");

                        transitionToMain();
                    } else {
                        Log.w(TAG, "Silent Sign In Failed", task.getException());
                        // Hands over to the interactive screen; its outcome arrives in
                        // onActivityResult with RC_SIGN_IN.
                        signInManually();
                    }
                }
            });
        } else {
            // Codes not listed below leave the message as this prefix alone.
            String m = "Cannot Sign In: ";
            switch (result) {
                case ConnectionResult.SERVICE_MISSING: {
                    m += "Google Play services is missing";
                    break;
                }
                case ConnectionResult.SERVICE_UPDATING: {
                    m += "Google Play services is being updated";
                    break;
                }
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: {
                    m += "Google Play services version is out of date";
                    break;
                }
                case ConnectionResult.SERVICE_DISABLED: {
                    m += "Google Play services has been disabled";
                    break;
                }
                case ConnectionResult.SERVICE_INVALID: {
                    m += "Google Play services installed is not authentic";
                    break;
                }
                default:
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(m)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            log("onClickListener");
                            transitionToMain();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    log("CancelDialog");
                    transitionToMain();
                }
            });
            builder.show();

            // Sign in failed so don't try again automatically on the next start
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("SignedOut", true);
            edit.apply();
        }
    }

    /**
     * Relies on googleSignInClient set by signInSilently; the chosen account returns through
     * onActivityResult.
     */
    private void signInManually() {
        log("signInManually");
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

}
