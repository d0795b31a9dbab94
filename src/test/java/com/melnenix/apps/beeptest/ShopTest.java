/*
 * Checks the shop screen and the dialogs that it and other screens open. Each test lists products
 * with BillingClient.addTestProduct and hands in purchases with deliverTestPurchase. shop sets up,
 * focuses and idles ShopActivity. Rows are SA_content's children in order, and open taps one and
 * returns the view of the fragment tagged "w". Tests dismiss that fragment and idle before opening
 * the next, so the tag finds the new dialog.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Path;
import android.media.SoundPool;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShopActivity and its dialogs against the unpaid billing stand-in: only this test's own calls
 * list a product or report a purchase, and Security refuses every purchase.
 */
public class ShopTest extends AppTestBase {

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static ShopActivity shop() {
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup();
        controller.windowFocusChanged(true);
        idle(100);
        return controller.get();
    }

    private static View row(ShopActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.SA_content)).getChildAt(i);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int background(View v) {
        // The background is compared by the resource id its shadow was created from, so the purple
        // selector and the grey state read as ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Taps shop row i and returns the dialog it shows. */
    private static View open(ShopActivity a, int i) {
        row(a, i).performClick();
        idle(100);
        // The dialog is looked up as the DialogFragment under tag "w" after 100 ms of idling,
        // which gives it time to attach its view.
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag("w")).getView();
    }

    @Test
    public void rowsShowTheListedPricesAndOpenTheirDialogs() {
        BillingClient.addTestProduct(string(R.string.unlockfullgame_id), "£2.99");
        BillingClient.addTestProduct(string(R.string.tenthousandcoins_id), "£0.99");
        ShopActivity a = shop();
        // Reads the card view's private path by reflection; it must be non-empty once the shop is
        // laid out.
        assertFalse(((Path) ReflectionHelpers.getField(a.findViewById(R.id.SA_cardView), "path")).isEmpty());
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.SA_content)).getChildCount());
        // Row 1 shares row 0's text but shows no price. Row 3 has no price and, though clickable,
        // opens no dialog.
        String[][] rows = {{"Unlock the full game, no ads", "£2.99"}, {"Unlock the full game, no ads", ""},
                {"10,000 gold coins", "£0.99"}, {"More to come…", ""}};
        for (int i = 0; i < 4; i++) {
            assertEquals(rows[i][0], text(row(a, i), R.id.SL_text));
            assertEquals(rows[i][1], text(row(a, i), R.id.SL_price));
            assertTrue(row(a, i).isClickable());
        }
        assertEquals("£2.99", text(open(a, 0), R.id.DD_price));
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("w")).dismiss();
        idle(100);
        // Row 1's dialog shows the no-connection text in its price field.
        assertEquals(string(R.string.noconnectionorgoogle), text(open(a, 1), R.id.DD_price));
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("w")).dismiss();
        idle(100);
        View coins = open(a, 2);
        assertEquals(string(R.string.payforcoins), text(coins, R.id.ShopD_text));
        assertEquals("£0.99", text(coins, R.id.ShopD_price));
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("w")).dismiss();
        idle(100);
        row(a, 3).performClick();
        idle(100);
        // No fragment under tag "w" after row 3's click.
        assertNull(a.getFragmentManager().findFragmentByTag("w"));

        a.findViewById(R.id.SA_exit).performClick();
        assertEquals(MenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        ShopActivity b = shop();
        b.onBackPressed();
        assertEquals(MenuActivity.class.getName(), nextStarted(b).getComponent().getClassName());
        // Exit and Back both start MenuActivity and finish the shop.
        assertTrue(a.isFinishing() && b.isFinishing());
    }

    @Test
    public void beepColoursOneMoreLetterEachTapThenResets() {
        ShopActivity a = shop();
        TextView beep = a.findViewById(R.id.SA_beepTV);
        for (int n = 1; n <= 3; n++) {
            beep.performClick();
            Spanned s = (Spanned) beep.getText();
            // Tap n colours letters 0..n, so the span starting at 0 ends at n. The view is
            // unclickable while the test waits 600 ms between taps.
            assertEquals(n, s.getSpanEnd(s.getSpans(0, 1, ForegroundColorSpan.class)[0]));
            assertFalse(beep.isClickable());
            idle(600);
        }
        beep.performClick();
        // The fourth tap shows plain BEEP. After 1200 ms the text is orange and clickable again.
        assertEquals("BEEP", beep.getText().toString());
        idle(1200);
        assertEquals(ContextCompat.getColor(a, R.color.orange), beep.getCurrentTextColor());
        assertTrue(beep.isClickable());
    }

    @Test
    public void donationShowsItsPriceAndARefusedPurchaseUnlocksNothing() {
        BillingClient.addTestProduct(string(R.string.unlockfullgame_id), "£2.99");
        ShopActivity a = shop();
        View dialog = open(a, 0);
        Button buy = dialog.findViewById(R.id.DD_button);
        // With a listed price, the button uses the purple selector and is clickable.
        assertEquals(R.drawable.button_purple_selector, background(buy));
        assertTrue(buy.isClickable());
        buy.performClick();
        idle(100);
        // The purchase has empty JSON and a fixed signature, so verification fails: the alert
        // shows the verification-failed details and UnlockFullGame is never saved.
        BillingClient.deliverTestPurchase(new Purchase(string(R.string.unlockfullgame_id), "{}", "signature"));
        idle(100);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(string(R.string.verificationfaileddetails),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(prefs().contains("UnlockFullGame"));
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("w")).dismiss();
        idle(100);

        // Without the product: the no-connection text on a grey, unclickable button.
        dialog = open(a, 1);
        buy = dialog.findViewById(R.id.DD_button);
        assertEquals(R.drawable.button_gray_unselected, background(buy));
        assertFalse(buy.isClickable());
    }

    @Test
    public void donationAfterTheThirdGameDismissesThroughTheResultsScreen() {
        // Two games already recorded before the results screen, so leaving it through home shows
        // DonateDialog.
        prefs().edit().putInt("GamesPlayed", 2).commit();
        ActivityController<ResultsActivity> controller = Robolectric.buildActivity(ResultsActivity.class).setup();
        controller.windowFocusChanged(true);
        idle(100);
        ResultsActivity results = controller.get();
        results.findViewById(R.id.RA_homeTV).performClick();
        idle(100);
        DialogFragment donate = (DialogFragment) results.getFragmentManager().findFragmentByTag("w");
        assertTrue(donate instanceof DonateDialog);
        // Nothing starts while the dialog shows. Cancelling it leads to MainActivity.
        assertNull(nextStarted(results));
        donate.getDialog().cancel();
        idle(100);
        assertEquals(MainActivity.class.getName(), nextStarted(results).getComponent().getClassName());
    }

    @Test
    public void coinPurchaseAddsTenThousandGoldAndCloses() {
        prefs().edit().putInt("Gold", 100).commit();
        BillingClient.addTestProduct(string(R.string.tenthousandcoins_id), "£0.99");
        ShopActivity a = shop();
        row(a, 2).performClick();
        View dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("w")).getView();
        Button buy = dialog.findViewById(R.id.ShopD_button);
        // Read before any idling: wait text on a grey, unclickable button. After 100 ms the listed
        // price and the purple selector appear.
        assertEquals(string(R.string.wait), text(dialog, R.id.ShopD_price));
        assertEquals(R.drawable.button_gray_unselected, background(buy));
        assertFalse(buy.isClickable());
        idle(100);
        assertEquals("£0.99", text(dialog, R.id.ShopD_price));
        assertEquals(R.drawable.button_purple_selector, background(buy));
        assertTrue(buy.isClickable());
        buy.performClick();
        idle(100);

        BillingClient.deliverTestPurchase(new Purchase(string(R.string.tenthousandcoins_id), "{}", "signature"));
        idle(100);
        // The purchase adds 10000 gold to the 100 set at the start, giving 10100.
        assertEquals(10100, prefs().getInt("Gold", 0));
        assertEquals(string(R.string.thankyou), text(dialog, R.id.ShopD_text));
        // After 1600 ms the dialog's gold counter shows the new total and the coins sound has
        // played on MusicPlayer's private soundPool.
        idle(1600);
        assertEquals("10100", text(dialog, R.id.ShopD_gold));
        SoundPool sounds = ReflectionHelpers.getField(MusicPlayer.getInstance(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.coins));
        idle(1100);
        // After another 1100 ms the dialog has closed itself.
        assertNull(a.getFragmentManager().findFragmentByTag("w"));
    }

    @Test
    public void coinDialogWithNoProductListedSaysNoConnectionAfterFiveSeconds() {
        ShopActivity a = shop();
        View dialog = open(a, 2);
        // With no product listed, 5000 ms pass and the price field gives up with the no-connection
        // text and an unclickable button.
        idle(5000);
        assertEquals(string(R.string.noconnectionorgoogle), text(dialog, R.id.ShopD_price));
        assertFalse(dialog.findViewById(R.id.ShopD_button).isClickable());
    }

    @Test
    public void goToShopFromALockedLevelOpensTheShopAndClosesTheGame() {
        // The level 6 Intent is built without a saved unlock.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoryActivity.class).putExtra("LEVEL", 6);
        ActivityController<MemoryActivity> controller = Robolectric.buildActivity(MemoryActivity.class, intent).setup();
        idle(100);
        Activity game = controller.get();
        // The retry button restarts level 6, which without the full game shows the prompt instead.
        game.findViewById(R.id.MemoryA_forwardB).performClick();
        idle(100);
        View dialog = ((DialogFragment) game.getFragmentManager().findFragmentByTag("w")).getView();
        assertEquals(string(R.string.lm_gotoshop_text), text(dialog, R.id.GTSD_text));
        dialog.findViewById(R.id.GTSD_button).performClick();
        assertEquals(ShopActivity.class.getName(), nextStarted(game).getComponent().getClassName());
        // Going to the shop also finishes the game.
        assertTrue(game.isFinishing());
    }
}
