/*
 * Starts each listed screen in turn and collects every failure instead of stopping at the first,
 * so a single run reports all of them. screen builds a plain Intent, and the practice screens get
 * the extras their callers send. start loads the activity class from the Intent's component name
 * and sets it up, and the loop then focuses it and idles 500 ms.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Every screen of the manifest but the four challenge games is created, resumed and focused, and
 * runs for a moment, with the extras its caller in the app gives it.
 */
public class ScreensStartTest extends AppTestBase {

    @Test
    public void everyScreenStartsWithoutAnError() {
        Intent[] screens = {
                screen(LogoActivity.class), screen(MainActivity.class), screen(MenuActivity.class),
                screen(TestMenuActivity.class), screen(TestActivity.class), screen(TutorialActivity.class),
                screen(ResultsActivity.class), screen(AchievementsActivity.class),
                screen(PracticeMenuActivity.class),
                screen(PracticeActivity.class).putExtra(PracticeMenuActivity.TYPES, new int[]{1, 7}),
                screen(PracticeResultsActivity.class)
                        .putExtra(PracticeActivity.ROUNDSPLAYED, new int[]{2, -1, -1, -1, -1, 1})
                        .putExtra(PracticeActivity.ROUNDSWON, new int[]{1, 0, 0, 0, 0, 1})
                        .putExtra(PracticeActivity.TOTALTIME, new long[]{3000, 0, 0, 0, 0, 1000}),
                screen(ChallengesActivity.class), screen(CalculateLevelMenuActivity.class),
                screen(MemoryLevelMenuActivity.class), screen(ReasoningLevelMenuActivity.class),
                screen(ReflexLevelMenuActivity.class), screen(ShopActivity.class)};
        List<String> failures = new ArrayList<>();
        for (Intent intent : screens) {
            try {
                ActivityController<? extends Activity> controller = start(intent);
                controller.windowFocusChanged(true);
                idle(500);
            } catch (Throwable t) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                failures.add(intent.getComponent().getShortClassName() + ": " + trace);
            }
        }
        // Comparing against the empty string puts every collected trace in the failure message.
        assertEquals("", String.join("\n", failures));
    }

    private static Intent screen(Class<? extends Activity> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // Class.forName returns Class<?>, hence the unchecked cast.
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
