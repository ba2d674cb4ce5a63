package com.quavalio.powerapp.smare8;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavalio.powerapp.smare8.util.AppConfig;
import com.quavalio.powerapp.smare8.util.SessionHolder;

/**
 * The shop's push history page. While it is in front, NotificationReceiver sends push clicks and
 * reopens it.
 */
public class PushHistoryActivity extends Activity {

    /** The open screen, finished by NotificationReceiver before a new one starts. */
    public static Activity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String pushPath = AppConfig.settingMap == null ? null : AppConfig.settingMap.get(AppConfig.PUSH_PATH);
        webView.loadUrl(AppConfig.baseUrl + (pushPath == null ? "" : pushPath));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionHolder.getInstance().setPushHistoryVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionHolder.getInstance().setPushHistoryVisible(false);
    }
}
