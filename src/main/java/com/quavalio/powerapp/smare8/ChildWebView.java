package com.quavalio.powerapp.smare8;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A popup window's web view.
 */
public class ChildWebView extends WebView {

    /** Kept here: WebView.getWebChromeClient() exists only from API 26. */
    private WebChromeClient chromeClient;

    public ChildWebView(Context context) {
        super(context);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        this.chromeClient = client;
    }

    /**
     * Called once a load was handed to another app or the download manager: a popup with no page
     * of its own to go back to is closed.
     */
    public void onExternalHandled() {
        if (!canGoBack() && chromeClient != null) {
            chromeClient.onCloseWindow(this);
        }
    }
}
