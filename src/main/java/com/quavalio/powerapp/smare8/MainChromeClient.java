/*
 * Builds a new popup WebView for each window.open on the main page, gives it the main view's
 * script and window settings, its own download listener and chrome client, adds it to the child
 * container and hands it to the waiting transport.
 */
package com.quavalio.powerapp.smare8;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Chrome client for the main web view. A window.open from the shop's page opens childWebView,
 * the first-level popup window.
 */
class MainChromeClient extends WebChromeClient {
    final MainActivity activity;

    MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        this.activity.childWebView = new ChildWebView(this.activity);
        WebSettings settings = this.activity.childWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        this.activity.childWebView.setWebViewClient(new WebViewClient());
        // The listener gets this client so it can reach the activity through parent.
        this.activity.childWebView.setDownloadListener(new ChildWebViewDownloadListener(this));
        this.activity.childWebView.setWebChromeClient(new ChildWebViewChromeClient(this, this.activity));
        ((FrameLayout) this.activity.findViewById(R.id.fl_activity_child_container)).addView(this.activity.childWebView);
        this.activity.isChildOpen = true;
        // The new view takes the page the window.open asked for
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(this.activity.childWebView);
        // Sending the message makes the WebView load the requested page into the new view;
        // returning true reports that a window was created.
        resultMsg.sendToTarget();
        return true;
    }
}
