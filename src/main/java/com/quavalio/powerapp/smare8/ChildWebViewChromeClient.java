/*
 * Manages the first-level popup and opens the second one over it. onCreateWindow builds a new
 * ChildWebView with its own download listener, chrome client, page client and JavaScript bridge,
 * hides the first popup and hands the new view to WebView through the transport message.
 * onCloseWindow detaches and destroys the first popup. childWebView, childWebView2 and isChildOpen
 * on MainActivity are the state these callbacks and the second popup's clients share.
 */
package com.quavalio.powerapp.smare8;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quavalio.powerapp.smare8.util.WebUtils;

/**
 * Chrome client for childWebView, the first-level popup window. A window.open from it opens
 * childWebView2 over it.
 */
class ChildWebViewChromeClient extends MainActivity.ChildChromeClient {
    /**
     * Main page's chrome client; its activity field is the MainActivity whose views and flags
     * these callbacks change.
     */
    final MainChromeClient parent;

    ChildWebViewChromeClient(MainChromeClient parent, Activity activity) {
        // ChildChromeClient is an inner class of MainActivity, so its constructor needs the
        // enclosing activity instance.
        parent.activity.super(activity);
        this.parent = parent;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        MainActivity activity = this.parent.activity;
        // Stored on the activity because the new clients, the download listener and the close path
        // all reach the popup through activity.childWebView2.
        activity.childWebView2 = new ChildWebView(activity);
        WebSettings settings = activity.childWebView2.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        activity.childWebView2.setDownloadListener(new ChildWebView2DownloadListener(this));
        ChildWebView2ChromeClient chromeClient = new ChildWebView2ChromeClient(this, activity);
        activity.childWebView2.setWebChromeClient(chromeClient);
        activity.childWebView2.setWebViewClient(new ChildWebView2Client(this));
        // popup_close() links are rewritten to call window.Android.closeWindow()
        activity.childWebView2.addJavascriptInterface(new CloseWindowInterface(chromeClient, activity.childWebView2), "Android");
        // Hidden rather than removed, so closing the second popup can make it visible again.
        activity.childWebView.setVisibility(View.GONE);
        ((FrameLayout) activity.findViewById(R.id.fl_activity_child_container2)).addView(activity.childWebView2);
        activity.isChildOpen = true;
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(activity.childWebView2);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        WebUtils.log(WebUtils.LogLevel.ERROR, "++ onCloseWindow ++");
        super.onCloseWindow(window);
        MainActivity activity = this.parent.activity;
        ((FrameLayout) activity.findViewById(R.id.fl_activity_child_container)).removeView(activity.childWebView);
        activity.childWebView.destroy();
        activity.isChildOpen = false;
    }

    /** The page's window.Android: closeWindow() closes childWebView2 on the main thread. */
    static class CloseWindowInterface {
        private final ChildWebView2ChromeClient chromeClient;
        private final WebView window;

        CloseWindowInterface(ChildWebView2ChromeClient chromeClient, WebView window) {
            this.chromeClient = chromeClient;
            this.window = window;
        }

        @JavascriptInterface
        public void closeWindow() {
            // Bridge methods run on a WebView background thread, so the close is posted to the
            // view's UI thread before any view is touched.
            this.window.post(() -> this.chromeClient.onCloseWindow(this.window));
        }
    }
}
