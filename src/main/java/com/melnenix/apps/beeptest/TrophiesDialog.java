/*
 * Shows a dialog listing won trophies, one inflated row per id, each with its image, its name and
 * a half-size description taken from GameSettings lookups. The window is created without a title
 * and starts not focusable. showImmersive shows it, forces the pending transaction so the dialog
 * exists, copies the host activity's system UI flags onto it and only then clears the
 * not-focusable flag. The order of ids in the list sets the order of the rows.
 */
package com.melnenix.apps.beeptest;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the trophies passed to setTrophiesWon, which must be called before the view is created.
 * The list is kept in the saved state, so a dialog the system recreates lists them again.
 */
public class TrophiesDialog extends DialogFragment {
    private ArrayList<Integer> trophiesWon;
    private static final String TAG = "TrophiesDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log("onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // The window starts not focusable; showImmersive copies the activity's system UI flags
            // onto it before clearing this flag.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        // A restored list from the saved state replaces whatever setTrophiesWon stored.
        if (savedInstanceState != null) trophiesWon = savedInstanceState.getIntegerArrayList("TrophiesWon");
        View view = inflater.inflate(R.layout.dialog_trophies, container);
        LinearLayout content = view.findViewById(R.id.TD_content);
        Typeface theFont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/IndieFlower.ttf");
        GameSettings settings = new GameSettings(getActivity());
        // Each id is used as a key into three GameSettings lookups, for image, name and
        // description.
        for (Integer trophyId : trophiesWon) {
            log("id: " + Integer.toString(trophyId));
            View row = inflater.inflate(R.layout.list_trophies_items, null);
            ImageView trophy = row.findViewById(R.id.TL_trophy);
            TextView award = row.findViewById(R.id.TL_awardTV);
            ImageView tickbox = row.findViewById(R.id.TL_tickBox);
            trophy.setImageResource(settings.trophyDrawables.get(trophyId));
            // The tick box in the shared row layout is hidden in this list.
            tickbox.setVisibility(View.INVISIBLE);
            SpannableString string = new SpannableString(settings.trophyNames.get(trophyId) + "\n" + settings.trophyDescriptions.get(trophyId));
            // The span starts at the end of the name, so the newline and the description render at
            // half size. For a name of length 4 it covers index 4 to the end.
            string.setSpan(new RelativeSizeSpan(0.5f), settings.trophyNames.get(trophyId).length(), string.length(), 0);
            award.setText(string);
            award.setTypeface(theFont);
            content.addView(row);
        }
        // The activity's system UI is hidden again once the rows are built.
        GameSettings.hideUI(getActivity());
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key read in onCreateView, so a recreated dialog rebuilds the same rows.
        outState.putIntegerArrayList("TrophiesWon", trophiesWon);
    }

    private void log(String text) {
        Log.w(TAG,text);
    }

    public void setTrophiesWon(ArrayList<Integer> trophiesWon) {
        log("setTrophiesWon");
        this.trophiesWon = trophiesWon;
    }

    public void showImmersive(FragmentManager fragmentManager) {
        show(fragmentManager,"w");
        // Running the pending transaction at once creates the dialog, so getDialog is available on
        // the next line.
        getFragmentManager().executePendingTransactions();
        if (getDialog().getWindow() != null) {
            // The dialog's decor view takes the activity's current system UI flags.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        }
        // Focus is allowed only after the flags are copied, so the dialog can then take touch and
        // key input.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
