/*
 * Drives the real launch path under Robolectric and prints the outcome instead of asserting it.
 * start builds the intro, then builds MainActivity from the intent the intro started, and waits
 * for the settings load to settle. If the error view came up, it waits for the server, taps retry
 * and waits again. If a dialog is up, it taps OK.
 */
package com.quavalio.powerapp.smare8;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quavalio.powerapp.smare8.util.AppConfig;
import com.quavalio.powerapp.smare8.util.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user does (the launcher, then what it starts) and prints what the screen
 * shows. Not one of the tests: run it with `mvn test -Dtest=AppRun`, the stand-in server from
 * stubs/ running (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void start() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Robolectric records the intents an activity starts instead of launching them, so the
        // next screen is built by hand from this intent; the run needs the intro to have started
        // one.
        Intent next = shadowOf(intro).getNextStartedActivity();
        System.out.println("[app] launcher started " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show(main);
        if (main.errorView.getVisibility() == View.VISIBLE) {
            ViewGroup screen = (ViewGroup) main.errorView.getParent();
            // A later child index is drawn on top, so true means the error view covers the intro.
            System.out.println("[app] error view above the intro: " + (screen.indexOfChild(main.errorView) > screen.indexOfChild(main.introView)));
            System.out.println("[app] start the stand-in server: retry is tapped once it answers (waiting up to 120 s)");
            // Retry is tapped only once the server answers, so the second show call sees a fresh
            // load and not another failure.
            TestSupport.waitFor(TestSupport::answers, 120000);
            main.findViewById(R.id.btn_error_retry).performClick();
            System.out.println("[app] retry tapped");
            show(main);
        }
        if (TestSupport.customDialogMessage() != null) {
            ShadowDialog.getLatestDialog().findViewById(R.id.alimPush_dialog_okBtn).performClick();
            System.out.println("[app] OK tapped, app finishing: " + main.isFinishing());
        }
    }

    /** Waits for the settings load's outcome, then prints what the screen shows. */
    private static void show(MainActivity main) {
        // The wait ends on any of three outcomes: a dialog, the error view, or a URL loaded in the
        // web view, for at most 60 seconds.
        TestSupport.waitFor(() -> TestSupport.customDialogMessage() != null || main.errorView.getVisibility() == View.VISIBLE
                || shadowOf(main.webView).getLastLoadedUrl() != null, 60000);
        System.out.println("[app] settings from " + AppConfig.baseUrl + " (HTTP " + AppConfig.responseCode + "): "
                + (AppConfig.settingMap == null ? "none" : AppConfig.settingMap.get(AppConfig.SHOP_NAME)
                + ", end date " + AppConfig.settingMap.get(AppConfig.END_DATE)));
        // True when no LoadingDialog among all dialogs shown so far is still showing.
        System.out.println("[app] loading dialog gone: " + ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        System.out.println("[app] dialog: " + TestSupport.customDialogMessage());
        System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("[app] error view shown: " + (main.errorView.getVisibility() == View.VISIBLE));
        System.out.println("[app] main web view loaded: " + shadowOf(main.webView).getLastLoadedUrl());
    }
}
