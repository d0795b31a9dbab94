/*
 * Shows a prompt dialog whose button opens ShopActivity and finishes the activity that hosts the
 * dialog. Callers are meant to show it through showImmersive: onCreateDialog makes the window not
 * focusable, showImmersive forces the show to finish, copies the host's system UI flags onto the
 * dialog and then clears that flag. onAttach stores the host activity, which the button's click
 * handler uses.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class GoToShopDialog extends DialogFragment {

    private static final String TAG = "GoToShopDialog";
    private Activity activity = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log("onCreateDialog");
        // the content
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the title bar, this makes it look nicer/consistent with the rest
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //***Make the dialog immersive mode***
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // Kept not focusable until showImmersive has copied the host's UI flags, so that the
            // dialog appearing does not bring back the hidden system bars; showImmersive clears it
            // afterwards.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        //true so we aren't caught without vectors in play crashes pre 5.0
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        View view = inflater.inflate(R.layout.dialog_go_to_shop, container);
        TextView text = (TextView) view.findViewById(R.id.GTSD_text);
        Button button = (Button) view.findViewById(R.id.GTSD_button);
        TextView bottomText = (TextView) view.findViewById(R.id.GTSD_bottomText);
        Typeface handwritingFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf");
        Typeface newFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf");
        text.setTypeface(newFont);
        button.setTypeface(newFont);
        bottomText.setTypeface(handwritingFont);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity,ShopActivity.class);
                startActivity(i);
                // Passing 0 for both animations switches screens with no transition, and finish
                // removes the host activity from the back stack.
                activity.overridePendingTransition(0,0);
                activity.finish();
            }
        });
        // Re-applies sticky immersive flags to the host activity while the dialog's view is built.
        GameSettings.hideUI(getActivity());
        return view;
    }

    @Override
    public void onAttach(Activity mainActivity) {
        super.onAttach(mainActivity);
        this.activity = mainActivity;
    }

    private void log(String s) {
        Log.w(TAG, s);
    }

    public void showImmersive(FragmentManager fm) {
        log("showImmersive");
        // SHOW
        show(fm, "w");
        // show only commits a fragment transaction; running the pending transactions here creates
        // the dialog now, so that getDialog below returns it.
        getFragmentManager().executePendingTransactions();
        // dialog itself needs flag change, force via LayoutParams;
        Window window = getDialog().getWindow();
        if (window != null) {
            // copy the activity's system UI flags onto the dialog, then let it take focus again
            window.getDecorView().setSystemUiVisibility(
                    getActivity().getWindow().getDecorView().getSystemUiVisibility());
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
