/*
 * Runs the challenges screen, the four level menus built on LevelMenuActivity, and the
 * FullGameDialog purchase offer under Robolectric, with time moved frame by frame. setup builds a
 * screen with frames running and then pauses the Choreographer, focused adds window focus and 100
 * ms, and frames moves time in 16 ms steps. CalculateTest reuses these helpers together with tile
 * and resId. Each test checks visibility, drawables compared by resource id, started Intents and
 * stored preferences, with dialogs fetched by the tag "w".
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: the challenges screen, the four level menus and the full-game offer, each run from its
 * screen's own start.
 */
public class ChallengesTest extends AppTestBase {

    /** Lets ms pass frame by frame: a paused Choreographer draws one frame per idle call. */
    static void frames(long ms) {
        // Steps are 16 ms, with the last one shorter. frames(600) makes 37 full steps and one of 8
        // ms, 38 idle calls in all, and frames(0) does nothing.
        for (long t = 0; t < ms; t += 16) idle(Math.min(16, ms - t));
    }

    /**
     * Sets the screen up, then pauses frames: from here they come only as the clock moves (the
     * screens' endless animators would otherwise run it on).
     */
    static <T extends Activity> ActivityController<T> setup(Class<T> c, Intent intent) {
        // Frames are unpaused first in case an earlier screen left them paused, so create, start
        // and resume draw normally. The 50 ms idle then lets pending frames run before pausing.
        ShadowChoreographer.setPaused(false);
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        idle(50);
        ShadowChoreographer.setPaused(true);
        return controller;
    }

    static <T extends Activity> T focused(Class<T> c, Intent intent) {
        ActivityController<T> controller = setup(c, intent);
        // Focus comes after the pause, so whatever the screen starts on focus advances only
        // through frames; the 100 ms lets it begin.
        controller.windowFocusChanged(true);
        frames(100);
        return controller.get();
    }

    static <T extends Activity> T focused(Class<T> c) {
        return focused(c, new Intent());
    }

    /** Level n's tile: rows of three in LMA_content, the number TextView first in each cell. */
    static TextView tile(Activity menu, int n) {
        // Tiles sit three to a row. For n = 12, the row is (12 − 1) / 3 = 3 and the cell is (12 −
        // 1) % 3 = 2, the fourth row's last cell. Forty tiles fill 13 rows, plus one tile on a
        // fourteenth.
        ViewGroup row = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.LMA_content)).getChildAt((n - 1) / 3);
        return (TextView) ((ViewGroup) row.getChildAt((n - 1) % 3)).getChildAt(0);
    }

    static int resId(Drawable d) {
        // Reads back the resource id that Robolectric records for a drawable loaded from
        // resources, so images are compared by id.
        return shadowOf(d).getCreatedFromResId();
    }

    private static String started(Activity a) {
        Intent next = nextStarted(a);
        // Returns null when no screen was started, so the same helper serves both assertNull and
        // name checks.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void tilesSlideInAndOpenTheirLevelMenusExitBackAndBeep() throws Exception {
        int[] ids = {R.id.CA_reflexLayout, R.id.CA_memoryLayout, R.id.CA_calculateLayout, R.id.CA_reasoningLayout};
        Class<?>[] menus = {ReflexLevelMenuActivity.class, MemoryLevelMenuActivity.class,
                CalculateLevelMenuActivity.class, ReasoningLevelMenuActivity.class};
        for (int i = 0; i < 4; i++) {
            // A fresh challenges screen for each tile, since clicking a tile finishes the screen.
            ActivityController<ChallengesActivity> c = setup(ChallengesActivity.class, new Intent());
            ChallengesActivity a = c.get();
            LinearLayout layout = a.findViewById(ids[i]);
            // Before focus the tile layout is hidden; 700 ms after focus it has slid in and is
            // clickable.
            assertEquals(View.INVISIBLE, layout.getVisibility());
            c.windowFocusChanged(true);
            frames(700);
            // The private path field of CardiogramView is read by reflection; a non-empty Path
            // shows the cardiogram drew during those frames.
            Field path = CardiogramView.class.getDeclaredField("path");
            path.setAccessible(true);
            assertFalse(((Path) path.get(a.findViewById(R.id.CA_cardView))).isEmpty());
            assertEquals(View.VISIBLE, layout.getVisibility());
            assertTrue(layout.isClickable());
            assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());

            layout.performClick();
            // The menu starts between 650 and 800 ms after the click: nothing has started at 650,
            // while the menu has started and the screen is finishing by 800.
            frames(650);
            assertNull(nextStarted(a));
            frames(150);
            assertEquals(menus[i].getName(), started(a));
            assertTrue(a.isFinishing());
        }

        // Exit and Back each get a freshly focused screen, and both lead to MenuActivity.
        ChallengesActivity a = focused(ChallengesActivity.class);
        a.findViewById(R.id.CA_exit).performClick();
        assertEquals(MenuActivity.class.getName(), started(a));
        a = focused(ChallengesActivity.class);
        a.onBackPressed();
        assertEquals(MenuActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());

        // BEEP: each tap reddens one more letter; the fourth turns the whole word red, then orange.
        TextView beep = a.findViewById(R.id.CA_beepTV);
        // After tap n the first span ends at n, so one more letter turns red on each tap, with 600
        // ms between taps.
        for (int taps = 1; taps <= 3; taps++) {
            beep.performClick();
            Spanned text = (Spanned) beep.getText();
            ForegroundColorSpan red = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
            assertEquals(taps, text.getSpanEnd(red));
            assertEquals(0xffc90000, red.getForegroundColor());
            frames(600);
        }
        beep.performClick();
        // The fourth tap leaves the plain word. 1100 ms later its colour is orange and it takes
        // taps again.
        assertEquals("BEEP", beep.getText().toString());
        frames(1100);
        assertEquals(a.getColor(R.color.orange), beep.getCurrentTextColor());
        assertTrue(beep.isClickable());
    }

    @Test
    public void levelMenusBuildFortyTilesOpenByTheirGatesAndStartTheirGames() {
        // Per menu: the screen, the preference prefix, the game, the background drawable, the
        // MESSAGE string, the GIF id (0 where none is checked), and SPEEDFACTOR (0 matching
        // getFloatExtra's default as read back).
        Object[][] menus = {
                {CalculateLevelMenuActivity.class, "CALCULATE_LEVEL", CalculateActivity.class,
                        R.drawable.calculate_background_dark, R.string.calculateinstructions2, R.drawable.calculate_answerbox, 0f},
                {MemoryLevelMenuActivity.class, "MEMORY_LEVEL", MemoryActivity.class,
                        R.drawable.planks_dark, R.string.memoryinstructions2, 0, 1.5f},
                {ReasoningLevelMenuActivity.class, "REASONING_LEVEL", ReasoningActivity.class,
                        R.drawable.reasoning_background_dark, R.string.reasoninginstructions2, 0, 0f},
                {ReflexLevelMenuActivity.class, "REFLEX_LEVEL", ReflexActivity.class,
                        R.drawable.concrete_dark, R.string.reflexinstructions2, R.drawable.reflex_example_2, 0f}};
        for (Object[] m : menus) {
            String prefix = (String) m[1];
            // Prefs are cleared for each menu, then levels 1–3 get 4, 2 and 1, so every menu sees
            // the same state and level 4 has none.
            prefs().edit().clear().putInt(prefix + "1", 4).putInt(prefix + "2", 2).putInt(prefix + "3", 1).commit();
            @SuppressWarnings("unchecked")
            LevelMenuActivity menu = focused((Class<LevelMenuActivity>) m[0]);
            assertEquals(m[3], resId(((ImageView) menu.findViewById(R.id.LMA_background)).getDrawable()));
            ViewGroup content = menu.findViewById(R.id.LMA_content);
            // Fourteen rows, because 40 tiles at three per row leave one tile in the last row.
            assertEquals(14, content.getChildCount());
            assertEquals(1, ((ViewGroup) content.getChildAt(13)).getChildCount());

            // Stored stars: 4 = three brilliant, 2 = two orange, 1 = one orange, none = empty.
            int b = R.drawable.star_brilliant_levellist, o = R.drawable.star_orange_levellist, e = R.drawable.star_empty_levellist;
            int[][] shown = {{b, b, b}, {o, o, e}, {o, e, e}, {e, e, e}};
            for (int n = 1; n <= 4; n++) {
                ViewGroup stars = (ViewGroup) ((ViewGroup) tile(menu, n).getParent()).getChildAt(1);
                for (int j = 0; j < 3; j++)
                    assertEquals(shown[n - 1][j], resId(((ImageView) stars.getChildAt(j)).getDrawable()));
                assertEquals(String.valueOf(n), tile(menu, n).getText().toString());
            }
            // Level 12's gate (10, 8, 11 or 8) has no stars: locked in every menu.
            assertEquals("", tile(menu, 12).getText().toString());
            // A locked tile shows no number and has a LayerDrawable background.
            assertTrue(tile(menu, 12).getBackground() instanceof LayerDrawable);

            tile(menu, 3).performClick();
            Intent game = nextStarted(menu);
            assertEquals(((Class<?>) m[2]).getName(), game.getComponent().getClassName());
            assertEquals(3, game.getIntExtra("LEVEL", 0));
            // The Intent carries the menu's own MESSAGE, GIF and SPEEDFACTOR; a delta of 0 asks
            // for the exact float.
            assertEquals(menu.getString((Integer) m[4]), game.getStringExtra("MESSAGE"));
            assertEquals(m[5], game.getIntExtra("GIF", 0));
            assertEquals((Float) m[6], game.getFloatExtra("SPEEDFACTOR", 0f), 0f);
            assertTrue(menu.isFinishing());
        }
        // Exit and Back (the base screen's) open the challenges screen.
        LevelMenuActivity menu = focused(ReflexLevelMenuActivity.class);
        menu.findViewById(R.id.LMA_exit).performClick();
        assertEquals(ChallengesActivity.class.getName(), started(menu));
        menu.onBackPressed();
        assertEquals(ChallengesActivity.class.getName(), started(menu));
    }

    @Test
    public void aTapOnAClosedTileStartsNothing() {
        CalculateLevelMenuActivity menu = focused(CalculateLevelMenuActivity.class);
        TextView closed = tile(menu, 2);
        // A closed tile has no click listener at all. Even after 1000 ms, the click has started
        // nothing, finished nothing and shown no dialog.
        assertFalse(closed.hasOnClickListeners());
        closed.performClick();
        frames(1000);
        assertNull(nextStarted(menu));
        assertFalse(menu.isFinishing());
        assertNull(menu.getFragmentManager().findFragmentByTag("w"));
    }

    @Test
    public void fromLevelSixWithoutTheFullGameTheTileOffersTheFullGame() {
        // Level 5 needs no purchase.
        prefs().edit().putInt("CALCULATE_LEVEL3", 1).commit();
        // With one star stored on level 3, tile 5 starts CalculateActivity directly.
        CalculateLevelMenuActivity menu = focused(CalculateLevelMenuActivity.class);
        tile(menu, 5).performClick();
        assertEquals(CalculateActivity.class.getName(), started(menu));

        // The loop runs first with no product known to billing, then with the product registered.
        // The dialog shows wait at first; by 5000 ms it shows either the price or the
        // no-connection text. The buy button is clickable only when the price came.
        for (boolean product : new boolean[]{false, true}) {
            if (product)
                BillingClient.addTestProduct(RuntimeEnvironment.getApplication().getString(R.string.unlockfullgame_id), "€2.99");
            menu = focused(CalculateLevelMenuActivity.class);
            tile(menu, 6).performClick();
            assertNull(nextStarted(menu));
            assertFalse(menu.isFinishing());
            Fragment dialog = menu.getFragmentManager().findFragmentByTag("w");
            assertTrue(dialog instanceof FullGameDialog);
            View v = dialog.getView();
            TextView price = v.findViewById(R.id.FGD_price);
            View buy = v.findViewById(R.id.FGD_button);
            assertEquals(menu.getString(R.string.wait), price.getText().toString());
            frames(5000);
            assertEquals(product ? "€2.99" : menu.getString(R.string.noconnectionorgoogle), price.getText().toString());
            assertEquals(product, buy.isClickable());
        }

        // The pulsing button steps the picture; the flipper turns every 3 s.
        View v = menu.getFragmentManager().findFragmentByTag("w").getView();
        ImageView gif = v.findViewById(R.id.FGD_gif);
        // Five clicks cycle over four pictures, so the fifth click returns to reasoning_gif.
        int[] pictures = {R.drawable.reasoning_gif, R.drawable.calculate_gif, R.drawable.memory_gif, R.drawable.reflex_gif, R.drawable.reasoning_gif};
        for (int picture : pictures) {
            v.findViewById(R.id.FGD_click).performClick();
            assertEquals(picture, resId(gif.getDrawable()));
        }
        ViewFlipper flipper = v.findViewById(R.id.FGD_viewFlipper);
        // Robolectric leaves the dialog's window GONE; on a phone it is reported visible once shown.
        v.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
        int shown = flipper.getDisplayedChild();
        frames(3000);
        // The flipper must move exactly one child in 3000 ms; the modulo wraps from the last child
        // back to the first.
        assertEquals((shown + 1) % flipper.getChildCount(), flipper.getDisplayedChild());

        // Buying goes through the billing flow; a purchase that Security refuses is not kept.
        v.findViewById(R.id.FGD_button).performClick();
        frames(100);
        // A purchase of the full-game product whose signature fails verification. An alert with
        // verificationfaileddetails appears, UnlockFullGame stays false and no screen starts.
        BillingClient.deliverTestPurchase(new Purchase(menu.getString(R.string.unlockfullgame_id), "{}", "sig"));
        frames(100);
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(menu.getString(R.string.verificationfaileddetails), alert.getText().toString());
        assertFalse(prefs().getBoolean("UnlockFullGame", false));
        assertNull(nextStarted(menu));
    }
}
