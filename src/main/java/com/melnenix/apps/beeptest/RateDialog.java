/*
 * Shows an untitled dialog whose star row, on the first tap, adds 1000 to the Gold integer in the
 * app's private shared preferences and opens the app's store page. It tries the market scheme
 * first and a web link second. The visited flag links the tap handler to onResume: once a launch
 * has been tried, the next resume dismisses the fragment. onDismiss then passes the dismissal on
 * to the host when the host implements DialogInterface.OnDismissListener. The window is created
 * not focusable, and showImmersive shows it, copies the activity's system UI flags onto it and
 * only then clears that flag.
 */
package com.melnenix.apps.beeptest;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class RateDialog extends DialogFragment {
    private static final String TAG = "RateDialog";

    /**
     * Set in onAttach and used later for the preferences, the toast and the dismiss forwarding.
     */
    private Context context;
    /**
     * Starts false, so the first tap on the stars both credits gold and tries a launch.
     */
    private Boolean visited = false;

    /**
     * Keeps the host context so the click handler and onDismiss can reach it after attachment.
     */
    public void onAttach(Context context) {
        log("onAttach");
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log("onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature has to run before the dialog's content is set, so the title bar is
        // dropped here on the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(dialog.getWindow() != null) {
            // Being not focusable when first shown keeps the dialog from taking focus from the
            // activity; showImmersive clears this flag after copying the system UI flags.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        // For a dialog fragment the container is normally null, in which case inflate returns the
        // layout's own root view.
        View view = inflater.inflate(R.layout.dialog_rate, container);
        TextView sorryTV = (TextView) view.findViewById(R.id.RD_sorryTV);
        TextView descriptionTV = (TextView) view.findViewById(R.id.RD_textTV);
        TextView clickTV = (TextView) view.findViewById(R.id.RD_clickTV);
        LinearLayout stars = (LinearLayout) view.findViewById(R.id.RD_stars);
        // The title face is shared by the sorry and click texts, and the description text gets its
        // own face.
        Typeface titleTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NovaMono.ttf");
        Typeface descriptionTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf");
        sorryTV.setTypeface(titleTypeFace);
        descriptionTV.setTypeface(descriptionTypeFace);
        clickTV.setTypeface(titleTypeFace);
        GameSettings.hideUI(getActivity());
        stars.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Guards the reward, so repeated taps before the dialog closes cannot add
                        // gold more than once.
                        if(!visited) {
                            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // A missing Gold key reads as 0, so a first reward gives 1000 and a
                            // stored 250 becomes 1250; apply writes the change in the background.
                            int oldGold = sharedPreferences.getInt("Gold", 0);
                            editor.putInt("Gold", oldGold + 1000);
                            editor.apply();
                            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // NO_HISTORY keeps the store screen out of the back stack once the
                            // user leaves it.
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException e) {
                                // Used when no app handles the market scheme. If this also finds
                                // no activity, the dialog stays and says so.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    Toast.makeText(context, "Web browser not found", Toast.LENGTH_LONG).show();
                                }
                            }
                            // Set once a launch was tried, so further taps credit nothing and the
                            // resume that follows a launch closes the dialog.
                            visited = true;
                        }
                    }
                }
        );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        // Before any tap, visited is still false, so a resume such as returning from the home
        // screen leaves the dialog open.
        if(visited)
            dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hosts that do not implement the listener are skipped, so any activity can show this
        // dialog.
        if(context instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) context).onDismiss(dialog);
    }

    /**
     * Every lifecycle step is logged at warning level under the RateDialog tag.
     */
    private void log(String logMe) {
        Log.w(TAG, logMe);
    }

    public void showImmersive(FragmentManager fm) {
        // Show the dialog while it is still not focusable
        show(fm, "w");
        // Commit the transaction so the dialog exists
        getFragmentManager().executePendingTransactions();
        // Copying the decor view's system UI visibility before clearing the flag means the dialog
        // gains focus already carrying the activity's hidden-bar settings.
        if(getDialog().getWindow() != null) {
            // Copy the activity's system UI flags, then make the dialog focusable again
            getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
