/*
 * Starts MainActivity against the server started in setUp and checks how the settings load ends,
 * through the static AppConfig and the stored preferences. The outcomes covered are the
 * restriction dialog, a domain taken from the domain API, the error view with its retry, and the
 * auth failure dialog. Two tests work below the activity: one checks WebUtils.getDateDiff and one
 * feeds the UI handler its messages directly.
 */
package com.quavalio.powerapp.smare8;

import static com.quavalio.powerapp.smare8.TestSupport.customDialogMessage;
import static com.quavalio.powerapp.smare8.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.quavalio.powerapp.smare8.util.AppConfig;
import com.quavalio.powerapp.smare8.util.PrefManager;
import com.quavalio.powerapp.smare8.util.WebUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The app's start (settings load, domain fallback, auth failure) and the rules behind it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final String NEW_DOMAIN = "https://newshop.example/";
    /**
     * A loopback address the tests use as a server that can't be reached, so every request to it
     * fails.
     */
    private static final String CLOSED = "http://127.0.0.1:9/";
    /**
     * The exact text the restriction dialog is expected to show after a past end date.
     */
    private static final String RESTRICTED = "어플 서비스 이용에 제한이 있습니다.\n쇼핑몰 고객센터로 문의 주세요.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefManager pref = new PrefManager(app);

    @Before
    public void setUp() throws Exception {
        // AppConfig's fields are static and tests overwrite some of them, such as baseUrl and
        // DOMAIN_API_URL, so they are reset before each test.
        TestSupport.resetAppConfig();
        TestSupport.startStubServer();
    }

    /**
     * setup runs create, start and resume, which begins the settings load; callers then wait on
     * its outcome.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the restriction dialog the past end date brings, then checks the settings behind it. */
    private MainActivity startUntilRestricted() {
        MainActivity main = start();
        waitFor(() -> customDialogMessage() != null);
        assertEquals(RESTRICTED, customDialogMessage());
        assertEquals("새가게", AppConfig.settingMap.get(AppConfig.SHOP_NAME));
        assertEquals(NEW_DOMAIN, AppConfig.baseUrl);
        return main;
    }

    @Test
    public void startLoadsSettingsThenPastEndDateRestrictsAndOkFinishes() {
        pref.putString("PREF_NEW_DOMAIN", NEW_DOMAIN);
        MainActivity main = startUntilRestricted();
        // The first dialog shown is the loading dialog, which must be closed by the time the
        // restriction dialog is up.
        assertFalse("loading dialog closed", ShadowDialog.getShownDialogs().get(0).isShowing());
        // The intro time from the settings is stored as a string.
        assertEquals("2", pref.getString("PREF_INTRO_TIME", null));
        ShadowDialog.getLatestDialog().findViewById(R.id.alimPush_dialog_okBtn).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void forbiddenSettingsAskDomainApiAndFetchFromNewDomain() {
        // No domain is stored before this start, yet the load still ends at NEW_DOMAIN and stores
        // it; that is how the test sees that the domain API was asked.
        startUntilRestricted();
        assertEquals(NEW_DOMAIN, pref.getString("PREF_NEW_DOMAIN", null));
    }

    @Test
    public void unreachableServerShowsErrorViewAboveIntroWhoseRetryLoadsSettingsOnceConnected() throws Exception {
        // Both the settings server and the domain API point at the closed address, so the fallback
        // fails too and the error view appears.
        AppConfig.baseUrl = CLOSED;
        AppConfig.DOMAIN_API_URL = CLOSED;
        MainActivity main = start();
        waitFor(() -> main.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.webView.getVisibility());
        assertEquals(View.VISIBLE, main.introView.getVisibility());
        ViewGroup screen = (ViewGroup) main.errorView.getParent();
        assertTrue("drawn above the intro", screen.indexOfChild(main.errorView) > screen.indexOfChild(main.introView));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, retry must leave the error view up, which shows that retry
        // checks connectivity before loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_error_retry).performClick();
        assertEquals(View.VISIBLE, main.errorView.getVisibility());

        // After the reset, the settings URLs point at the running server again.
        TestSupport.resetAppConfig(); // the stand-in answers now
        shadowOf(cm).setActiveNetworkInfo(connected);
        main.findViewById(R.id.btn_error_retry).performClick();
        // The error view hides as soon as retry is tapped, before the load's outcome arrives.
        assertEquals(View.GONE, main.errorView.getVisibility());
        waitFor(() -> customDialogMessage() != null);
        assertEquals(RESTRICTED, customDialogMessage());
        // The restriction dialog is up while the web view has loaded nothing, so the checks run
        // before the shop page opens.
        assertNull("the checks come first", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void authCodeMismatchShowsAuthFailDialogWhoseButtonClearsAndFinishes() {
        // A different signing certificate changes the Base64 SHA-1 code from WebUtils.getAuthCode,
        // so the server's check fails.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        pref.putString("PREF_NEW_DOMAIN", NEW_DOMAIN);
        MainActivity main = start();
        waitFor(() -> customDialogMessage() != null);
        assertEquals(app.getString(R.string.setting_auth_fail), customDialogMessage());
        // The stored domain is already cleared when the dialog appears.
        assertNull(pref.getString("PREF_NEW_DOMAIN", null));

        // The values and a cookie are stored again after the dialog is up, so the asserts below
        // prove that the OK button itself clears them.
        pref.putString("PREF_NEW_DOMAIN", NEW_DOMAIN);
        pref.putString("PREF_INTRO_RANDOM_IMG", "http://newshop.example/files/intro1.png");
        CookieManager.getInstance().setCookie(NEW_DOMAIN, "sid=1");
        ShadowDialog.getLatestDialog().findViewById(R.id.alimPush_dialog_okBtn).performClick();
        assertNull(pref.getString("PREF_NEW_DOMAIN", null));
        assertNull(pref.getString("PREF_INTRO_RANDOM_IMG", null));
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(main.isFinishing());
    }

    @Test
    public void dateDiffCountsDaysAcrossMonthAndYearEnds() {
        // Dates are parsed in UTC, so no daylight-saving shift skews the count. A year end gives
        // 1, the end of a non-leap February 1, of a leap February 2, and a year backwards -365. A
        // day past the end of February fails the strict parse and gives -1.
        assertEquals(1, WebUtils.getDateDiff("20251231", "20260101"));
        assertEquals(1, WebUtils.getDateDiff("20260228", "20260301"));
        assertEquals(2, WebUtils.getDateDiff("20240228", "20240301"));
        assertEquals(-365, WebUtils.getDateDiff("20261231", "20251231"));
        assertEquals(-1, WebUtils.getDateDiff("20260101", "20260230"));
    }

    @Test
    public void uiHandlerHidesIntroOnlyAfterIntroTimeAndLoadsBaseUrl() {
        // With the settings server closed, the load stops at the error view, leaving the handler
        // idle and the web view empty for the checks below.
        AppConfig.baseUrl = CLOSED;
        MainActivity main = start();
        waitFor(() -> main.errorView.getVisibility() == View.VISIBLE);

        pref.putString("PREF_INTRO_TIME", "3");
        // An intro time of 3 s with 2 s elapsed: message 0 must leave the intro shown.
        MainActivity.introStartTime = System.currentTimeMillis() - 2000;
        main.handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.introView.getVisibility());
        // Now 3 s have elapsed by the intro clock. The intro hides only after the looper advances,
        // so the hide comes from a message the handler queued with a delay.
        MainActivity.introStartTime -= 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, main.introView.getVisibility());

        AppConfig.baseUrl = NEW_DOMAIN;
        // Message 1 loads whatever AppConfig.baseUrl holds at that moment.
        main.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEW_DOMAIN, shadowOf(main.webView).getLastLoadedUrl());
    }
}
