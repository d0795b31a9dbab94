/*
 * A settings dialog that sets the media stream volume with a slider and signs the player in to or
 * out of Google Play Games. onCreateDialog builds a title-less window that cannot take focus,
 * onCreateView wires the widgets, and showImmersive copies the host's system UI flags before
 * making the window focusable again. A click while signed in signs out and records "SignedOut" as
 * true. A click while signed out records false and tries a silent sign-in, falling back to the
 * interactive sign-in screen whose answer arrives in onActivityResult. Each successful path closes
 * the dialog.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SettingsDialog extends DialogFragment
{
    private static final String TAG = "Settings";
    /**
     * Request code for the interactive sign-in screen; onActivityResult only handles results
     * carrying this value.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Host activity captured in onAttach; onCreateView reads the sign-in button labels through it.
     */
    private Activity activity;
    private SharedPreferences prefs;
    private GoogleSignInClient googleSignInClient;

    @Override
    public void onAttach(Activity activity){
        log("onAttach");
        super.onAttach(activity);
        this.activity = activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        log("onCreateDialog");
        // The title feature must be dropped here, before onCreateView's layout is attached to the
        // window, or the request fails.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        // The window starts unfocusable so showing it does not make the system bars reappear;
        // showImmersive clears this flag once the host's UI flags are copied.
        Window window = dialog.getWindow();
        if (window != null)
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        log("onCreateView");
        // Enabled before inflation so vector drawables referenced by the layout resolve through
        // AppCompat on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        View view = inflater.inflate(R.layout.dialog_settings, container);


        TextView settingsTV = view.findViewById(R.id.SD_settingsTV);
        TextView soundTV = view.findViewById(R.id.SD_soundTV);
        final SeekBar soundSB = view.findViewById(R.id.SD_soundSB);
        TextView versionNameTV = view.findViewById(R.id.SD_versionName);
        Button signInOutButton = view.findViewById(R.id.SD_signInOutB);

        // Kept in a field because the sign-out callback writes "SignedOut" into it after this
        // method has returned.
        prefs = getActivity().getSharedPreferences(getString(R.string.package_name), Context.MODE_PRIVATE);
        final Typeface IndieFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf");
        final Typeface NovaFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf");
        final Typeface RobotoFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        settingsTV.setTypeface(NovaFont);
        soundTV.setTypeface(IndieFont);
        versionNameTV.setTypeface(NovaFont);
        signInOutButton.setTypeface(RobotoFont);
        String versionName;
        // If the package lookup fails, the label shows "n/a" instead of a version.
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "n/a";
        }
        versionNameTV.setText(getString(R.string.version, versionName));


        // The slider is only configured when the audio service exists; otherwise it keeps its
        // layout defaults and has no listener.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null)
        {
            // The slider range is the music stream's own scale, so each progress value maps
            // directly onto one volume step, e.g. max 15 gives positions 0 to 15.
            soundSB.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            soundSB.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            soundSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b)
                {
                    // Applies every change, whether from touch or code, straight to the music
                    // stream; flags 0 show no system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Plays one beep after the thumb is released, as a sample of the new level.
                    MusicPlayer.getInstance().playCorrectBeep();
                }
            });

        }
        // The label reflects the sign-in state at the time the view is built.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        if(account != null)
        {
            signInOutButton.setText(activity.getString(R.string.signout));
        }
        else
        {
            signInOutButton.setText(activity.getString(R.string.signin));
        }
        // Client built with the games sign-in options; the click handler and signInSilently both
        // use it.
        googleSignInClient = GoogleSignIn.getClient(getActivity(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        signInOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the account again at click time rather than trusting the button label.
                if(GoogleSignIn.getLastSignedInAccount(getActivity()) != null)
                {
                    // The callback is bound to the activity's lifecycle; "SignedOut" is only set
                    // to true when sign-out succeeds.
                    googleSignInClient.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if(task.isSuccessful())
                            {
                                log("Sign out successful");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("SignedOut", true);
                                editor.apply();
                                dismiss();
                            }
                            else
                            {
                                log("Sign out failed");
                            }
                        }
                    });

                    // Closes the dialog at once, without waiting for the sign-out outcome.
                    dismiss();

                }
                else
                {
                    // The flag below is written as false right away, before the sign-in attempt
                    // has finished.
                    signInSilently();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.package_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("SignedOut", false);
                    editor.apply();

                }
            }
        });
        GameSettings.hideUI(getActivity());
        return view;
    }

    private void log(String message)
    {
        Log.w(TAG, message);
    }

    /**
     * Shows the dialog and then gives it the host's immersive look; call this instead of show().
     */
    public void showImmersive(FragmentManager manager)
    {
        log("showImmersive");
        show(manager, "w");
        // Forces the show transaction to run now so getDialog() below returns the created dialog.
        getFragmentManager().executePendingTransactions();

        Window window = getDialog().getWindow();
        if (window != null) {
            // Copies the activity's system UI visibility onto the dialog's decor view, keeping the
            // host's bar settings while it is open.
            window.getDecorView()
                    .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            // Only now can the window take focus, so the slider and button accept input.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void signInSilently() {
        log("signInSilently");

        // Tries to reuse an existing authorisation without showing any screen; the dialog only
        // closes on success.
        googleSignInClient.silentSignIn().addOnCompleteListener(getActivity(),
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task)
                    {
                        if (task.isSuccessful()) {
                            log("Task Successful");
                            // The signed in account is stored in the task's result.
                            dismiss();
                        } else {
                            // Player will need to sign-in explicitly using via UI
                            log("Task Failed");
                            Log.e(TAG, "SilentSignInFailException", task.getException());
                            // A failed silent attempt falls through to the interactive sign-in
                            // screen.
                            signInManually();
                        }
                    }
                });

    }

    private void signInManually()
    {
        log("signInManually");
        // Builds a fresh client with the same games options to get the sign-in screen intent.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(getActivity(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        Intent intent = signInClient.getSignInIntent();
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with RC_SIGN_IN.
        startActivityForResult(intent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log("onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN)
        {
            // The result is null when the sign-in screen returned no data (the user backed out).
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                log("Manual Sign In Successful");
                // The signed in account is stored in the result.
                dismiss();
            } else {
                log("Manual Sign in Failed");
                // Uses the status message when there is one; a null result, null message or empty
                // message all fall back to the fixed text.
                String message = result == null ? null : result.getStatus().getStatusMessage();
                if (message == null || message.isEmpty()) {
                    message = "You couldn't sign in";
                }
                new AlertDialog.Builder(getActivity()).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();
            }
        }
    }
}
