/*
 * Drives the main activity's popup web views under Robolectric by calling their chrome and
 * web-view clients directly, as a WebView would. open() performs window.open and returns the new
 * view, so each test first builds a chain of one or two popups. It then fires downloads, JS
 * dialogs, file-chooser results or page loads at those popups and checks containers, visibility,
 * started intents, toasts and DownloadManager requests. Each test gets a fresh activity with the
 * settings reset.
 */
package com.quavalio.powerapp.smare8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shop page's popup windows, their downloads, JS dialogs, file choosers and link routing. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    /**
     * Rebuilt before every test, so the popup fields and both popup containers start empty.
     */
    private MainActivity activity;

    /**
     * Runs resetAppConfig before the activity is built, so settings loads that an earlier test
     * left in the background finish first and cannot overwrite this test's starting settings.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppConfig();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** window.open from the given view, as WebView calls its chrome client. */
    private ChildWebView open(WebView from) {
        // The message targets the main looper and carries an empty WebViewTransport;
        // onCreateWindow puts the new view into that transport, and the test reads it back instead
        // of sending the message.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = from.new WebViewTransport();
        // A true return means the client accepted the popup; the cast below relies on every popup
        // being a ChildWebView.
        assertTrue(shadowOf(from).getWebChromeClient().onCreateWindow(from, false, true, msg));
        return (ChildWebView) ((WebView.WebViewTransport) msg.obj).getWebView();
    }

    /**
     * Looks up a popup container by id, so a test can count the views it currently holds.
     */
    private ViewGroup container(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void popupsOpenNestedAndClose() {
        // A popup opened from the main view becomes the activity's first child view, placed in the
        // first container, with the first-level listener and chrome client.
        ChildWebView child = open(activity.webView);
        assertSame(activity.childWebView, child);
        assertSame(container(R.id.fl_activity_child_container), child.getParent());
        assertTrue(shadowOf(child).getDownloadListener() instanceof ChildWebViewDownloadListener);
        assertTrue(shadowOf(child).getWebChromeClient() instanceof ChildWebViewChromeClient);

        // Opening from the first popup nests a second one in its own container and hides the first
        // popup until the second closes.
        ChildWebView child2 = open(child);
        assertSame(activity.childWebView2, child2);
        assertSame(container(R.id.fl_activity_child_container2), child2.getParent());
        assertEquals(View.GONE, child.getVisibility());
        assertTrue(shadowOf(child2).getDownloadListener() instanceof ChildWebView2DownloadListener);
        assertTrue(shadowOf(child2).getWebChromeClient() instanceof ChildWebView2ChromeClient);
        assertTrue(shadowOf(child2).getWebViewClient() instanceof ChildWebView2Client);

        // the page's popup_close() link, rewritten, calls window.Android.closeWindow()
        ((ChildWebViewChromeClient.CloseWindowInterface) shadowOf(child2).getJavascriptInterface("Android")).closeWindow();
        // The close is checked only after queued main-looper work has run; after it, the first
        // popup is visible again, the second container is empty and the second view is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, child.getVisibility());
        assertEquals(0, container(R.id.fl_activity_child_container2).getChildCount());
        assertTrue(shadowOf(child2).wasDestroyCalled());

        // The first popup closes through onCloseWindow, and its container empties with no looper
        // idle in between.
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertEquals(0, container(R.id.fl_activity_child_container).getChildCount());
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    @Test
    public void downloadsAskForStorageThenEnqueueTheFileAndCloseThePopup() throws Exception {
        // The download listener looks up the file name over the network, so the stub server must
        // be running before any download starts.
        TestSupport.startStubServer();
        ChildWebView child = open(activity.webView);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        String url = "http://newshop.example/files/guide.txt";
        // This cookie must come back as a Cookie header on the enqueued request, as checked below.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // With storage denied, the download only requests the permission: nothing is enqueued and
        // the popup stays in its container.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(child).getDownloadListener().onDownloadStart(url, "TestUA", "", "text/plain", 10);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowDm.getRequestCount());
        assertSame(child.getParent(), container(R.id.fl_activity_child_container));

        // Once the permission is granted, the same call enqueues exactly one request and removes
        // the popup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(child).getDownloadListener().onDownloadStart(url, "TestUA", "", "text/plain", 10);
        assertEquals(1, shadowDm.getRequestCount());
        DownloadManager.Request request = shadowDm.getRequest(0);
        // The title equals the last path segment of the URL here, because the call passes an empty
        // content disposition.
        assertEquals("guide.txt", shadowOf(request).getTitle());
        List<String> headers = new ArrayList<>();
        for (Pair<String, String> h : shadowOf(request).getRequestHeaders()) {
            headers.add(h.first + "=" + h.second);
        }
        assertTrue(headers.toString(), headers.contains("User-Agent=TestUA") && headers.contains("Cookie=session=abc"));
        // A successful enqueue shows the downloading toast and empties the first container.
        assertEquals(activity.getString(R.string.downloading_txt), ShadowToast.getTextOfLatestToast());
        assertEquals(0, container(R.id.fl_activity_child_container).getChildCount());

        // the second popup; the server names no file, so the name is guessed from the URL
        child = open(activity.webView);
        // A download from the second popup closes only that popup: the second container empties
        // and the first popup becomes visible again.
        ChildWebView child2 = open(child);
        shadowOf(child2).getDownloadListener().onDownloadStart("http://newshop.example/docs/report.pdf", "TestUA", "", "application/pdf", 10);
        assertEquals(2, shadowDm.getRequestCount());
        assertEquals("report.pdf", shadowOf(shadowDm.getRequest(1)).getTitle());
        assertEquals(0, container(R.id.fl_activity_child_container2).getChildCount());
        assertEquals(View.VISIBLE, child.getVisibility());

        // a file-name lookup that gets no answer: the download goes on with the guessed name, without freezing the app
        try (ServerSocket silent = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    Thread.sleep(8000);
                    silent.close();
                } catch (Exception ignored) {
                }
            }).start();
            // The listener must return within 5 seconds and still enqueue a third request titled
            // from the URL path, here late.pdf.
            long start = System.currentTimeMillis();
            shadowOf(child).getDownloadListener().onDownloadStart("http://127.0.0.1:" + silent.getLocalPort() + "/late.pdf", "TestUA", "", "application/pdf", 10);
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertEquals("late.pdf", shadowOf(shadowDm.getRequest(2)).getTitle());
        }
    }

    /** The second popup's chrome client, as the page's scripts reach it. */
    private ChildWebView2ChromeClient chrome2() {
        // Builds the chain main view, first popup, second popup and returns the second popup's
        // chrome client; the view itself is then activity.childWebView2.
        return (ChildWebView2ChromeClient) shadowOf(open(open(activity.webView))).getWebChromeClient();
    }

    /**
     * Checks that the newest dialog shows the expected message, clicks the given button and idles
     * the main looper so the click handler runs before the caller asserts.
     */
    private AlertDialog answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void jsAlertAndConfirmAreAnsweredThroughDialogs() {
        ChildWebView2ChromeClient chrome = chrome2();
        WebView page = activity.childWebView2;
        String url = "http://newshop.example/";
        List<JsResult> confirmed = new ArrayList<>();
        // Each JsResult reports a confirm to its receiver, which appends the result to confirmed,
        // so the list records which results were confirmed and in what order.
        JsResult alert = new JsResult(confirmed::add), oneChar = new JsResult(confirmed::add);
        JsResult ok = new JsResult(confirmed::add), cancel = new JsResult(confirmed::add);

        assertTrue(chrome.onJsAlert(page, url, "Sold out", alert));
        AlertDialog dialog = answer("Sold out", AlertDialog.BUTTON_POSITIVE);
        // A one-character alert shows no new dialog, because the latest dialog is still the first
        // one, yet oneChar is still confirmed, as the final list shows.
        assertTrue(chrome.onJsAlert(page, url, "!", oneChar));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(chrome.onJsConfirm(page, url, "Delete?", ok));
        answer("Delete?", AlertDialog.BUTTON_POSITIVE);
        assertTrue(chrome.onJsConfirm(page, url, "Empty cart?", cancel));
        answer("Empty cart?", AlertDialog.BUTTON_NEGATIVE);
        // Expected order: alert, oneChar, ok; cancel is missing because the negative button
        // cancels it instead.
        assertEquals(List.of(alert, oneChar, ok), confirmed);
        assertTrue(shadowOf(cancel).wasCancelled()); // Robolectric's JsResult records cancel() instead of calling back
    }

    /** Answers the chooser the last file-chooser call started. */
    private void choose(int requestCode, Uri picked) {
        // Takes the chooser started for a result, checks its request code and that the wrapped
        // target intent asks for images, then returns RESULT_OK with the URI as data, or
        // RESULT_CANCELED with no intent when picked is null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals("image/*", ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(started.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked));
    }

    @Test
    public void fileChooserResultsReachThePage() {
        // Robolectric has no WebView provider; this one parses the chooser's result as Chromium does
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (p, m, a) -> (int) a[0] == Activity.RESULT_OK ? new Uri[]{((Intent) a[1]).getData()} : null);
        // Installed as WebViewFactory's cached provider, so framework code asking for the provider
        // gets this proxy; each provider method returns the statics proxy.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (p, m, a) -> statics));
        try {
            ChildWebView2ChromeClient chrome = chrome2();
            Uri photo = Uri.parse("content://media/external/images/1");
            List<Object> got = new ArrayList<>();
            ValueCallback<Uri[]> page = uris -> got.add(uris == null ? null : List.of(uris));
            assertTrue(chrome.onShowFileChooser(activity.childWebView2, page, null));
            // The array-based onShowFileChooser uses request code 10004 and gets a Uri array; the
            // single-Uri openFileChooser further down uses 10001.
            choose(10004, photo);
            assertTrue(chrome.onShowFileChooser(activity.childWebView2, page, null));
            choose(10004, null);
            chrome.openFileChooser(got::add, "", "");
            choose(10001, photo);
            chrome.openFileChooser(got::add, "", "");
            choose(10001, null);
            // One entry per call in order: the picked photo in a list, null for the cancel, the
            // bare photo URI, then null again.
            assertEquals(Arrays.asList(List.of(photo), null, photo, null), got);
        } finally {
            // Cleared in finally so that later tests don't see the stub provider, even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    /**
     * Starts loading the URL in the second popup and returns the activity that this started, or
     * null when none was started.
     */
    private Intent routed(String url) {
        shadowOf(activity.childWebView2).getWebViewClient().onPageStarted(activity.childWebView2, url, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a stub activity with a VIEW filter in the DEFAULT and BROWSABLE categories for the
     * scheme, so that intents for that scheme resolve to the package.
     */
    private void installApp(String pkg, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void appLinksLeaveThePopupForTheirApps() throws Exception {
        // Only the second popup in this chain routes links; after the app links below it is
        // closed, so later steps reopen it from the first popup.
        open(open(activity.webView));
        Intent store = routed("market://details?id=com.example.coupon");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.coupon", store.getDataString());
        Intent video = routed("https://m.youtube.com/watch?v=abc");
        assertEquals("com.google.android.youtube", video.getPackage());
        assertEquals("https://m.youtube.com/watch?v=abc", video.getDataString());
        assertEquals(0, container(R.id.fl_activity_child_container2).getChildCount()); // nothing to go back to
        assertEquals(View.GONE, activity.progressView.getVisibility());

        open(activity.childWebView);
        // Both tel and sms links start a VIEW intent carrying the same URI.
        assertEquals("tel:0212345678", routed("tel:0212345678").getDataString());
        assertEquals(Intent.ACTION_VIEW, routed("sms:0212345678").getAction());

        // With activity checking on, starting an intent that nothing resolves throws; each link
        // must then start nothing, and the test goes on without an exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // no store, YouTube or phone app here: these links start nothing, and the app keeps running
        for (String url : new String[]{"market://details?id=com.example.coupon", "intent:kakaostory://post#Intent;package=com.example.story;end",
                "intent://citispayapp#Intent;scheme=citispayapp;end", "tel:0212345678", "https://m.youtube.com/watch?v=abc"}) {
            assertNull(url, routed(url));
        }
        open(activity.childWebView);
        // Only these two packages can resolve; the scan package stays missing.
        installApp("com.android.vending", "market");
        installApp("com.example.pay", "exampay");
        Intent pay = routed("intent://pay?order=7#Intent;scheme=exampay;package=com.example.pay;end");
        assertEquals("exampay://pay?order=7", pay.getDataString());
        assertEquals("com.example.pay", pay.getPackage());
        // The package is not installed, so the link becomes a store details link for
        // com.example.scan.
        assertEquals("market://details?id=com.example.scan",
                routed("intent://scan#Intent;scheme=examscan;package=com.example.scan;end").getDataString());
        // For each of these packages nothing is started and the install-first toast is shown; the
        // toasts are reset each round, so every package's toast is checked on its own.
        for (String pkg : new String[]{"com.kakao.talk", "com.kakao.story", "jp.naver.line.android", "com.nhn.android.band"}) {
            ShadowToast.reset();
            assertNull(pkg, routed("intent://send#Intent;scheme=app;package=" + pkg + ";end"));
            assertEquals(pkg, activity.getString(R.string.launchAfterAppInstall_txt), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void popupPageLoadsShowProgressInjectTheCloseRewriteAndGoToErrorViewOffline() {
        // A page start shows the progress view and a page finish hides it again; after the finish,
        // the popup runs a script that points anchors at window.Android.closeWindow().
        ChildWebView child2 = open(open(activity.webView));
        WebViewClient client = shadowOf(child2).getWebViewClient();
        client.onPageStarted(child2, "http://newshop.example/event", null);
        assertEquals(View.VISIBLE, activity.progressView.getVisibility());
        client.onPageFinished(child2, "http://newshop.example/event");
        assertEquals(View.GONE, activity.progressView.getVisibility());
        assertTrue(shadowOf(child2).getLastEvaluatedJavascript().contains("aTagArr[i].href=\"javascript:window.Android.closeWindow();\""));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that connectivity can be restored before the retry.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onPageStarted(child2, "http://newshop.example/cart", null);
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(View.GONE, child2.getVisibility());
        // The failed URL is kept in lastUrl, and the retry button below reloads it into the second
        // popup.
        assertEquals("http://newshop.example/cart", activity.lastUrl);

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Back online, the retry hides the error view, shows the popup again and loads the cart
        // URL in it.
        activity.findViewById(R.id.btn_error_retry).performClick();
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals(View.VISIBLE, child2.getVisibility());
        assertEquals("http://newshop.example/cart", shadowOf(child2).getLastLoadedUrl());
    }

    @Test
    public void fileNameComesFromContentDispositionOrIsEmpty() throws Exception {
        // The quoted form yields the bare name between the quotes.
        assertEquals("guide.txt", MainActivity.ResolveFileNameTask.fileNameOf("attachment; filename=\"guide.txt\""));
        // The key matches regardless of case, spaces around the equals sign are allowed, and later
        // parameters are dropped.
        assertEquals("guide.txt", MainActivity.ResolveFileNameTask.fileNameOf("attachment; FileName = guide.txt; size=10"));
        // A percent-encoded name comes back decoded as UTF-8.
        assertEquals("가격표 2024.pdf", MainActivity.ResolveFileNameTask.fileNameOf("attachment; filename=\"%EA%B0%80%EA%B2%A9%ED%91%9C%202024.pdf\""));
        // A header without a filename, or no header at all, gives an empty string rather than
        // null.
        assertEquals("", MainActivity.ResolveFileNameTask.fileNameOf("inline"));
        assertEquals("", MainActivity.ResolveFileNameTask.fileNameOf(null));
        // A lookup against local port 1 gets no server and yields an empty name.
        assertEquals("", new MainActivity.ResolveFileNameTask().execute("http://127.0.0.1:1/files/guide.txt").get());
    }
}
