/*
 * Hosts the shop's pages in a WebView and answers what its web clients hand back. onCreate sets up
 * the main view, stamps introStartTime and starts AppConfigTask with a UiHandler, whose messages
 * then load the home page, hide the intro, or show the error or auth-failure screens on the main
 * thread. The page's dialog text and JsResult, and the pending file-chooser callbacks, sit in
 * fields that must be filled before the matching show method runs or the activity result arrives.
 */
package com.quavalio.powerapp.smare8;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quavalio.powerapp.smare8.util.AppConfig;
import com.quavalio.powerapp.smare8.util.AppConfigTask;
import com.quavalio.powerapp.smare8.util.PrefManager;
import com.quavalio.powerapp.smare8.util.WebUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shop's web view. The intro image covers it while AppConfigTask loads the shop's settings;
 * the page's popups open in childWebView and childWebView2 (see MainChromeClient).
 */
public class MainActivity extends Activity {

    /**
     * Start of the intro's minimum display time; UiHandler's case 0 subtracts it from the current
     * time, so it must be set before any message 0 is handled.
     */
    public static long introStartTime;

    boolean isDialogShown = false;
    /**
     * MainChromeClient replaces this on every window.open from the main page, so it always refers
     * to the newest first-level popup.
     */
    ChildWebView childWebView;
    ChildWebView childWebView2;
    boolean isChildOpen = false;
    String alertMessage;
    /**
     * Read when OK is tapped, not when the dialog is built, so replacing it while a dialog is open
     * changes which result gets confirmed.
     */
    JsResult alertResult;
    String confirmMessage;
    JsResult confirmResult;
    /**
     * Answered and cleared by onActivityResult for request 10004; clearing it keeps a later result
     * from reaching a callback that was already answered.
     */
    ValueCallback<Uri[]> filePathCallback;
    ValueCallback<Uri> uploadMessage;
    View progressView;
    /** Scripts run through evaluateJavascript where the WebView has it (API 19). */
    boolean jsInjectFlag = Build.VERSION.SDK_INT >= 19;
    /** True from onPause to onResume. */
    boolean isSuspended = false;
    /**
     * Retry loads this into a popup; while it is null, baseUrl is used instead.
     */
    String lastUrl;

    WebView webView;
    ImageView introView;
    View errorView;
    UiHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = (WebView) findViewById(R.id.wv_main);
        introView = (ImageView) findViewById(R.id.iv_intro);
        progressView = findViewById(R.id.pb_progress);
        errorView = findViewById(R.id.ll_error_view);

        // Letting script open windows and supporting multiple windows together send a page's
        // window.open to MainChromeClient.onCreateWindow instead of replacing this page.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // A WebViewClient keeps followed links inside this view rather than handing them to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new MainChromeClient(this));

        handler = new UiHandler(this);
        introStartTime = System.currentTimeMillis();
        // The handler goes with the task so its outcome can arrive as the messages UiHandler
        // handles; retry starts the same task again for the main view.
        new AppConfigTask(this, introView, handler, AppConfig.stateCode).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isSuspended = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isSuspended = true;
    }

    /** Answers the page's alert: OK confirms it. */
    void showJsAlert() {
        // Not cancelable, so the back key cannot close it without the page's result being
        // answered.
        new AlertDialog.Builder(this)
                .setMessage(alertMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> alertResult.confirm())
                .show();
    }

    /** Answers the page's confirm: OK confirms it, cancel cancels it. */
    void showJsConfirm() {
        new AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmResult.confirm())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> confirmResult.cancel())
                .show();
    }

    /**
     * Hides the view behind the error view. Retry, once connected, loads lastUrl back into a popup;
     * on the main view (its settings load failed, handler 9999) it runs that load again, checks first.
     */
    void showOnWebErrorView(WebView view) {
        view.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        // Each call sets a new listener, so retry acts on the view from the latest error; a tap
        // while offline does nothing and the error view stays.
        findViewById(R.id.btn_error_retry).setOnClickListener(v -> {
            if (WebUtils.isConnected(this)) {
                errorView.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                if (view == webView) {
                    // The main view reruns the settings fetch rather than loading a URL, since its
                    // home page is loaded through the handler's message 1.
                    new AppConfigTask(this, introView, handler, AppConfig.stateCode).execute();
                } else {
                    view.loadUrl(lastUrl != null ? lastUrl : AppConfig.baseUrl);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10004 && filePathCallback != null) {
            // parseResult gives null when the chooser was cancelled, which tells the page no file
            // was picked.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        } else if (requestCode == 10001 && uploadMessage != null) {
            uploadMessage.onReceiveValue(data == null || resultCode != RESULT_OK ? null : data.getData());
            uploadMessage = null;
        }
    }

    /**
     * 1: load the shop's home; 0: hide the intro once its time is up; 9999: error view;
     * 8888: auth-failure dialog.
     */
    public static class UiHandler extends Handler {
        private final MainActivity activity;

        UiHandler(MainActivity activity) {
            // Bound to the main looper, so messages sent from the background task touch views on
            // the UI thread.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    activity.webView.loadUrl(AppConfig.baseUrl);
                    break;
                case 0:
                    String introTime = new PrefManager(activity).getString("PREF_INTRO_TIME", "2");
                    // Example: a stored time of "3" with 1200 ms elapsed gives 1800, so message 0
                    // comes back after 1800 ms and then hides the intro. A stored value that is
                    // not a whole number throws NumberFormatException here.
                    long remaining = Long.parseLong(introTime) * 1000 - (System.currentTimeMillis() - introStartTime);
                    if (remaining > 0) {
                        sendEmptyMessageDelayed(0, remaining);
                    } else {
                        activity.introView.setVisibility(View.GONE);
                    }
                    break;
                case 9999:
                    activity.showOnWebErrorView(activity.webView);
                    break;
                case 8888:
                    // Posted as a runnable, so the dialog is built after this message has been
                    // handled.
                    post(new AuthFailDialogRunnable(activity));
                    break;
            }
        }
    }

    /** The file name in the URL's Content-Disposition, "" when it has none or the lookup fails. */
    static class ResolveFileNameTask extends AsyncTask<String, Void, String> {
        /** How long the download waits for the lookup, and the lookup for the server. */
        static final int TIMEOUT_MILLIS = 3000;
        /**
         * Example: attachment; filename="a%20b.pdf" captures a%20b.pdf; the quotes are optional
         * and the name stops at a quote or semicolon.
         */
        private static final Pattern FILE_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                return fileNameOf(conn.getHeaderField("Content-Disposition"));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        static String fileNameOf(String contentDisposition) throws Exception {
            Matcher matcher = FILE_NAME.matcher(contentDisposition == null ? "" : contentDisposition);
            // The captured name is trimmed and URL-decoded, so a%20b.pdf becomes "a b.pdf", and a
            // plus sign also becomes a space.
            return matcher.find() ? URLDecoder.decode(matcher.group(1).trim(), "UTF-8") : "";
        }
    }

    /** Chrome client of the popups; the older WebViews' file chooser picks an image (10001). */
    class ChildChromeClient extends WebChromeClient {
        final Activity activity;

        ChildChromeClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * The callback is stored on the enclosing MainActivity, so the activity passed in must be
         * that same instance for its onActivityResult to answer it.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10001);
        }
    }
}
