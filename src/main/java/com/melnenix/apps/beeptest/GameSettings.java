/*
 * Holds the game's stage time table and trophy data, and builds the trophy list screen from them.
 * The constructor fills the time table and then, through trophyListData, four parallel lists
 * indexed by trophy position: names and descriptions from string resources, trophy drawables, and
 * a tick or cross drawable read from SharedPreferences. getTrophiesContent walks those lists to
 * inflate one row per trophy, so the lists must keep the same length and order. getLevelTime maps
 * a stage number to its time, and hasPurchasedFullGame asks a BillingClient whether a purchase
 * that unlocks the game exists. hideUI is a static helper that puts an activity into sticky
 * immersive mode.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class GameSettings {
    private Context context;
    /**
     * Indexed directly by stage number, so index 0 holds null and stage 1 is at index 1; after the
     * constructor it has 32 entries, indices 0 to 31.
     */
    private ArrayList<Long> StageTimes = new ArrayList<>();
    List<String> trophyNames = new ArrayList<>();
    ArrayList<Integer> trophyDrawables = new ArrayList<>();
    ArrayList<String> trophyDescriptions = new ArrayList<>();
    /**
     * One drawable id per trophy, either green_tick or red_cross; the id itself is also the won
     * flag that getTrophiesContent tests.
     */
    private ArrayList<Integer> trophysWon = new ArrayList<>();
    private static final String TAG = "GameSettings";

    public GameSettings(Context context) {
        log("Constructor");
        this.context = context;
        // Placeholder so that getLevelTime(0) returns null rather than a time.
        StageTimes.add(null); //0
        StageTimes.add(10000L); //1
        StageTimes.add(9000L); //2
        StageTimes.add(8000L); //3
        StageTimes.add(7000L); //4
        StageTimes.add(6500L); //5
        StageTimes.add(6000L); //6
        StageTimes.add(5800L); //7
        StageTimes.add(5600L); //8
        StageTimes.add(5400L); //9
        StageTimes.add(5200L); //10
        StageTimes.add(5000L); //11
        StageTimes.add(4800L); //12
        StageTimes.add(4600L); //13
        StageTimes.add(4400L); //14
        StageTimes.add(4200L); //15
        StageTimes.add(4000L); //16
        StageTimes.add(3800L); //17
        StageTimes.add(3600L); //18
        StageTimes.add(3400L); //19
        StageTimes.add(3200L); //20

        // Stages 21 to 31 drop by 100 each: i = 0 gives 3000 at index 21, i = 10 gives 2000 at
        // index 31.
        for (int i = 0; i < 11; ++i){
            StageTimes.add(3000L - i*100); //gets something of a bit of an upper limit
        }

        // Must run after context is set, because it reads string resources and SharedPreferences
        // through it.
        trophyListData();
    }

    /**
     * Static so a dialog can apply it to its host activity without a GameSettings instance.
     */
    static void hideUI(Activity activity){
        activity.getWindow().getDecorView().setSystemUiVisibility(
                //Set flags for system UI components to either hidden or shown.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |             //Keep the layout stable while bars change.
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | //Lay out as if navigation bar is hidden.
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |      //Lay out as if status bar is hidden.
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |        //Hide navigation bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN |             // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);       //Bars shown by swipe hide again by themselves.
    }

    /**
     * Any level at or past the table size gets the last entry: level 40 is not below 32, so it
     * returns index 31, which is 2000. Level 0 returns null, and a negative level passes the check
     * and makes get throw IndexOutOfBoundsException.
     */
    Long getLevelTime(int level) {
        log("getLevelTime");
        Long time;
        if (level < StageTimes.size()) {
            time = StageTimes.get(level);
        } else {
            time = StageTimes.get(StageTimes.size() - 1); // past the table, stay at the last stage time
        }
        return time;
    }

    /**
     * Inflates a fresh view tree on each call, with one row per trophy appended to LG_layout in
     * list order.
     */
    View getTrophiesContent() {
        log("getTrophiesContent");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.list_trophies, null);
        LinearLayout layout = (LinearLayout) content.findViewById(R.id.LG_layout);
        Typeface newFont = Typeface.createFromAsset(context.getAssets(), "fonts/NovaMono.ttf");

        // The loop bound comes from trophyDrawables, so trophyNames, trophyDescriptions and
        // trophysWon must be at least as long or get throws.
        for (int i = 0; i < trophyDrawables.size(); ++i)  {
            View v = inflater.inflate(R.layout.list_trophies_items,null);
            ImageView trophyIV = (ImageView)v.findViewById(R.id.TL_trophy);
            TextView awardTV = (TextView)v.findViewById(R.id.TL_awardTV);
            ImageView tickBoxIV = (ImageView)v.findViewById(R.id.TL_tickBox);

            trophyIV.setImageResource(trophyDrawables.get(i));
            tickBoxIV.setImageResource(trophysWon.get(i));

            // The Integer from the list is unboxed and compared by value with the resource id, so
            // this is a plain int comparison.
            if (trophysWon.get(i) == R.drawable.green_tick) {
                // Layers draw in array order, so the row colour is painted first and the splitter
                // drawable on top of it.
                Drawable[] array = {ContextCompat.getDrawable(context, R.color.lightgreen), ContextCompat.getDrawable(context, R.drawable.table_row_splitters)};
                v.setBackground(new LayerDrawable(array));
            } else {
                Drawable[] array = {ContextCompat.getDrawable(context, R.color.lightred), ContextCompat.getDrawable(context, R.drawable.table_row_splitters)};
                v.setBackground(new LayerDrawable(array));
            }
            String name = trophyNames.get(i);
            String nameAndDescription = name + "\n" + trophyDescriptions.get(i);
            SpannableString span = new SpannableString(nameAndDescription);
            // The span starts at name.length(), which is the position of the newline, so the
            // newline and the whole description shrink to half size; with a six-letter name it
            // covers index 6 to the end.
            span.setSpan(new RelativeSizeSpan(0.5f), name.length(),
                    nameAndDescription.length(), 0); // description smaller text
            awardTV.setText(span);
            awardTV.setTypeface(newFont);
            layout.addView(v);
        }
        return content;
    }

    private void log(String s) {
        Log.w(TAG, s);
    }

    /**
     * List order here fixes each trophy's index, which is both its row position and its preference
     * key; there are 17 trophies, indices 0 to 16, and stage20 at index 4 reads
     * TrophiesObtained_4, so inserting or reordering entries shifts which saved flag each trophy
     * reads.
     */
    private void trophyListData() {
        log("trophyListData");
        trophyNames.add(context.getString(R.string.myfirstbeep));
        trophyDescriptions.add(context.getString(R.string.myfirstbeepdes));
        trophyDrawables.add(R.drawable.myfirstbeep);

        trophyNames.add(context.getString(R.string.whathow));
        trophyDescriptions.add(context.getString(R.string.whathowdes));
        trophyDrawables.add(R.drawable.whathowtrophy);

        trophyNames.add(context.getString(R.string.termvel));
        trophyDescriptions.add(context.getString(R.string.termveldes));
        trophyDrawables.add(R.drawable.bpmtrophy);

        trophyNames.add(context.getString(R.string.kingslayer));
        trophyDescriptions.add(context.getString(R.string.kingslayerdes));
        trophyDrawables.add(R.drawable.kingslayertrophy);

        /* for stages 20, 15, 10 and 5 */
        trophyNames.add(context.getString(R.string.stage20));
        trophyDescriptions.add(context.getString(R.string.stage20des));
        trophyDrawables.add(R.drawable.stage20trophy);

        trophyNames.add(context.getString(R.string.stage15));
        trophyDescriptions.add(context.getString(R.string.stage15des));
        trophyDrawables.add(R.drawable.stage15trophy);

        trophyNames.add(context.getString(R.string.stage10));
        trophyDescriptions.add(context.getString(R.string.stage10des));
        trophyDrawables.add(R.drawable.stage10trophy);

        trophyNames.add(context.getString(R.string.stage5));
        trophyDescriptions.add(context.getString(R.string.stage5des));
        trophyDrawables.add(R.drawable.stage5trophy);

        trophyNames.add(context.getString(R.string.mathematician));
        trophyDescriptions.add(context.getString(R.string.mathematiciandes));
        trophyDrawables.add(R.drawable.themathematiciantrophy);

        trophyNames.add(context.getString(R.string.artist));
        trophyDescriptions.add(context.getString(R.string.artistdes));
        trophyDrawables.add(R.drawable.theartisttrophy);

        trophyNames.add(context.getString(R.string.palindrome));
        trophyDescriptions.add(context.getString(R.string.palindromedes));
        trophyDrawables.add(R.drawable.thepalindrometrophy);

        trophyNames.add(context.getString(R.string.archer));
        trophyDescriptions.add(context.getString(R.string.archerdes));
        trophyDrawables.add(R.drawable.thearchertrophy);

        trophyNames.add(context.getString(R.string.potato));
        trophyDescriptions.add(context.getString(R.string.potatodes));
        trophyDrawables.add(R.drawable.thecouchpotatotrophy);

        trophyNames.add(context.getString(R.string.nightowl));
        trophyDescriptions.add(context.getString(R.string.nightowldes));
        trophyDrawables.add(R.drawable.nightowltrophy);

        trophyNames.add(context.getString(R.string.bakersdozen));
        trophyDescriptions.add(context.getString(R.string.bakersdozendes));
        trophyDrawables.add(R.drawable.abakersdozentrophy);

        trophyNames.add(context.getString(R.string.groundhogday));
        trophyDescriptions.add(context.getString(R.string.groundhogdaydes));
        trophyDrawables.add(R.drawable.groundhogdaytrophy);

        trophyNames.add(context.getString(R.string.woodenspoon));
        trophyDescriptions.add(context.getString(R.string.woodenspoondes));
        trophyDrawables.add(R.drawable.woodenspoontrophy);

        // A missing key reads as false, so the trophy shows as not won.
        SharedPreferences prefs = context.getSharedPreferences("com.melnenix.apps.beeptest", Context.MODE_PRIVATE);
        // Taking the count from trophyDrawables makes trophysWon end up the same length as the
        // other lists.
        int n = trophyDrawables.size();
        for (int i = 0; i < n; ++i) {
            if (prefs.getBoolean("TrophiesObtained_" + i, false)) {
                trophysWon.add(R.drawable.green_tick);
            } else {
                trophysWon.add(R.drawable.red_cross);
            }
        }
    }

    /**
     * A response code of 0 is the library's OK code; any other code returns false without looking
     * at purchases. The first purchase whose SKU matches either the full-game id or the
     * big-donation id and passes Security.verifyPurchase returns true.
     */
    boolean hasPurchasedFullGame(BillingClient billingClient) {
        Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchases.getResponseCode() == 0) {
            log("ResponseCode" + purchases.getResponseCode());
            for (Purchase purchase : purchases.getPurchasesList()) {
                log("Purchase: " + purchase.getSku());
                log("Time: " + purchase.getPurchaseTime());
                try {
                    if (purchase.getSku().equals(context.getString(R.string.unlockfullgame_id))
                            && Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                        return true;
                    } else if (purchase.getSku().equals(context.getString(R.string
                            .bigdonation_id)) && Security.verifyPurchase(purchase.getOriginalJson(),
                            purchase.getSignature())) {
                        return true;
                    }
                } catch (IOException e) {
                    log("Exception thrown when attempting to verify");
                }
            }
        }
        return false;
    }
}
