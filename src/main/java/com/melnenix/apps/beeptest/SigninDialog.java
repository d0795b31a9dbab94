/*
 * Lets the user sign in to or out of Google Play Games from a title-less dialog with a single
 * button. Whether a last signed-in account exists decides the button's label and, at click time,
 * its action. Signing out stores "SignedOut" as true in shared preferences. Signing in stores it
 * as false, tries a silent sign-in first and falls back to the interactive sign-in screen, whose
 * result comes back through onActivityResult. Dismissal is passed on to the activity when it
 * listens for it, and showImmersive shows the dialog with the activity's system UI visibility.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SigninDialog extends DialogFragment {
	private static final String TAG = "SigninDialog";

	private Activity activity;
	private GoogleSignInClient googleSignInClient;

	/**
	 * Links the startActivityForResult call in signInManually to the check in onActivityResult.
	 */
	private final static int RC_SIGN_IN = 9001;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		log("onCreateDialog");
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		if(window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView");
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		View view = inflater.inflate(R.layout.dialog_signin, container);
		TextView text = (TextView) view.findViewById(R.id.SID_text);
		final Button button = (Button) view.findViewById(R.id.SID_signInOutB);

		Typeface typefaceI = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf");
		Typeface typefaceR = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
		text.setTypeface(typefaceI);
		button.setTypeface(typefaceR);

		// The label is chosen once, when the view is built; the click handler checks the account
		// again when it runs.
		if(GoogleSignIn.getLastSignedInAccount(getActivity()) != null) {
			button.setText(activity.getString(R.string.signout));
		} else {
			button.setText(activity.getString(R.string.signin));
		}

		// Built with the games sign-in defaults and used for both signOut and silentSignIn.
		googleSignInClient = GoogleSignIn.getClient(getActivity(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(GoogleSignIn.getLastSignedInAccount(getActivity()) != null) {
					// The listener is tied to the activity rather than this fragment, so it still
					// runs after the dismiss() below. That dismiss() closes the dialog straight
					// away, without waiting for the sign-out result.
					googleSignInClient.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if(task.isSuccessful()) {
								log("Sign out successful");
								final SharedPreferences.Editor editor = activity.getSharedPreferences("com.melnenix.apps.beeptest", Context.MODE_PRIVATE).edit();
								editor.putBoolean("SignedOut", true);
								editor.apply();
								SigninDialog.this.dismiss();
							} else {
								log("Sign out failed");
							}
						}
					});
					dismiss();
				} else {
					// SignedOut is written as false at once, before the sign-in result is known.
					signInSilently();
					final SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.melnenix.apps.beeptest", Context.MODE_PRIVATE).edit();
					editor.putBoolean("SignedOut", false);
					editor.apply();
				}
			}
		});

		GameSettings.hideUI(getActivity());

		return view;
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = act;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Lets the hosting activity react to the dialog closing without holding a reference to it.
		if (activity instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) activity).onDismiss(dialog); // Notify activity when dialog is dismissed
		}
	}

	private void log(String msg) {
		Log.w(TAG, msg);
	}

	public void showImmersive(FragmentManager fm) {
		log("showImmersive");
		show(fm, "w");

		// Runs the queued show transaction right away, so getDialog() below returns the created
		// dialog.
		getFragmentManager().executePendingTransactions();

		Window window = getDialog().getWindow();
		if(window != null) {
			window.getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	private void signInSilently() {
		log("signInSilently");
		// Success closes the dialog; a failure logs the exception and opens the interactive
		// sign-in screen.
		googleSignInClient.silentSignIn().addOnCompleteListener(getActivity(), new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
				if(task.isSuccessful()) {
					log("Task Successful");
					dismiss();
				} else {
					log("Task Failed");
					Log.e(TAG, "SilentSignInFailException", task.getException());
					signInManually();
				}
			}
		});
	}

	private void signInManually() {
		log("signInManually");
		// The intent is started from the fragment, so its result comes back to this fragment's
		// onActivityResult.
		GoogleSignInClient signInClientExplicit = GoogleSignIn.getClient(getActivity(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
		Intent intent = signInClientExplicit.getSignInIntent();
		startActivityForResult(intent, RC_SIGN_IN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_SIGN_IN) {
			// The result is null when the sign-in screen returned no data (the user backed out).
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			// Success just closes the dialog. Otherwise the dialog stays open, and an alert shows
			// the status message, or the fallback text when there is none.
			if (result != null && result.isSuccess()) {
				// The signed in account is stored in the result.
				log("Manual Sign In Successful");
				dismiss();
			} else {
				String message = result == null ? null : result.getStatus().getStatusMessage();
				log("Manual Sign in Failed");
				if (message == null || message.isEmpty()) {
					message = "You couldn't sign in";
				}
				new AlertDialog.Builder(getActivity()).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
			}
		}
	}
}
