package com.quavalio.powerapp.smare8;

import android.content.Context;
import android.webkit.WebView;

/**
 * A popup window's web view.
 */
public class ChildWebView extends WebView {

    public ChildWebView(Context context) {
        super(context);
    }

    /**
     * Called once a load was handed to another app or the download manager: a popup with no page
     * of its own to go back to is closed.
     */
    public void onExternalHandled() {
        if (!canGoBack() && getWebChromeClient() != null) {
            getWebChromeClient().onCloseWindow(this);
        }
    }
}
