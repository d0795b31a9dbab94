/*
 * Drives the launcher through two runs in one test and checks which screen each run hands on to.
 * launch() builds LogoActivity and lets the clock run. If a sign-in Intent was started, it answers
 * it as cancelled, checks the SignedOut preference and the message dialog, and presses OK. It then
 * waits and returns the next started Intent. The second launch() sees the preferences the first
 * left behind, so the two assertions depend on their order.
 */
package com.melnenix.apps.beeptest;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: LogoActivity, the launcher, run as on a phone. On a fresh install it tries to sign
 * in, the user cancels the sign-in screen and presses OK on the message, and it hands on to the
 * tutorial; on a later run it hands on to the title screen. The README's start command runs this.
 */
public class LaunchTest extends AppTestBase {

    private static Intent launch() {
        ActivityController<LogoActivity> controller = Robolectric.buildActivity(LogoActivity.class).setup();
        LogoActivity logo = controller.get();
        idle(100);
        Intent signIn = nextStarted(logo);
        // A null here skips the cancel branch entirely, so a run that asks for no sign-in goes
        // straight to the 2500 ms wait.
        if (signIn != null) {
            // The sign-in screen is answered as the user pressing Back there.
            shadowOf(logo).receiveResult(signIn, Activity.RESULT_CANCELED, null);
            idle(100);
            assertTrue(prefs().getBoolean("SignedOut", false));
            assertNotNull(ShadowDialog.getLatestDialog());
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        }
        idle(2500);
        Intent next = nextStarted(logo);
        // next is used without a null check, so a launch that starts nothing ends the test with a
        // NullPointerException here rather than an assertion message.
        System.out.println("LogoActivity handed on to " + next.getComponent().getShortClassName());
        return next;
    }

    @Test
    public void firstRunOpensTheTutorialAndLaterRunsTheTitleScreen() {
        assertEquals(TutorialActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
