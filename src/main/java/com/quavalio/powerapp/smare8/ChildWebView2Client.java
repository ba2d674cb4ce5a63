/*
 * Decides, for each page start in the second-level popup, whether the URL loads in the WebView or
 * is handed to another app. onPageStarted tests the URL against patterns in a fixed order; a
 * matched link stops loading, starts an activity or a store page, and returns, while a plain URL
 * shows the progress view and loads. onPageFinished injects a script that rewrites close links and
 * hides the progress view again. Views and flags all live on MainActivity, reached through
 * parent.parent.activity, and offline loads switch to its error view both here and in
 * onReceivedError.
 */
package com.quavalio.powerapp.smare8;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quavalio.powerapp.smare8.util.WebUtils;

import java.net.URISyntaxException;

/**
 * Page client for childWebView2. Recognised app links are handed to other apps; other URLs load in
 * the popup.
 */
class ChildWebView2Client extends WebViewClient {
    /**
     * Chrome client of the first popup; its parent is the main chrome client, so
     * parent.parent.activity is the MainActivity that owns childWebView2, progressView, lastUrl
     * and the suspend flag.
     */
    final ChildWebViewChromeClient parent;

    ChildWebView2Client(ChildWebViewChromeClient parent) {
        this.parent = parent;
    }

    /**
     * Adds the BROWSABLE category and clears the component and selector. The parsed link can then
     * reach only activities that accept browsable intents, never a component it names directly.
     */
    private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
        // URI_INTENT_SCHEME parses the whole "intent:" form, extras and package included, and
        // throws URISyntaxException on a malformed link, which each caller catches.
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory("android.intent.category.BROWSABLE");
        // Clearing both component and selector matters: a selector intent would otherwise still be
        // resolved in place of the main intent.
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String jsElements;
        WebUtils.log(WebUtils.LogLevel.ERROR, "mChildWebView onPageFinish : " + url);
        // Rewrites popup_close() links so that they close this window
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jsElements = "javascript:aTagArr = document.getElementsByTagName(\"a\");for(var i = 0; i < aTagArr.length; i++){var hrefValue =aTagArr[i].href;if(hrefValue==\"javascript:popup_close();\"){aTagArr[i].href=\"javascript:window.Android.closeWindow();\"}}";
        } else {
            jsElements = "javascript:aTagArr = document.getElementsByTagName(\"a\");for(var i = 0; i < aTagArr.length; i++){var hrefValue =aTagArr[i].href;if(hrefValue==\"javascript:popup_close();\"){aTagArr[i].href=\"javascript:window.close();\"}}";
        }
        // The script always targets childWebView2 rather than the view argument; both are the same
        // popup for this client.
        WebUtils.injectScript(this.parent.parent.activity.childWebView2, jsElements, this.parent.parent.activity.jsInjectFlag);
        if (this.parent.parent.activity.progressView != null) {
            // Hidden here and shown in onPageStarted, so the spinner covers the span of each load
            // in this popup.
            this.parent.parent.activity.progressView.setVisibility(View.GONE);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap facIcon) {
        // While the activity is suspended, page starts are ignored entirely, including the
        // connectivity check.
        if (!this.parent.parent.activity.isSuspended) {
            // When offline, the URL is kept in lastUrl and the error view replaces the page.
            if (WebUtils.isConnected(this.parent.parent.activity)) {
                // Shortcut links are opened outside the WebView. A toast is shown only when this
                // form has no handling app.
                if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
                    // Loading is stopped first so the popup does not try to render a scheme the
                    // WebView cannot load.
                    this.parent.parent.activity.childWebView2.stopLoading();
                    // This may close and destroy the popup if it has no history; the code after it
                    // only uses the activity, not childWebView2.
                    this.parent.parent.activity.childWebView2.onExternalHandled();
                    try {
                        this.parent.parent.activity.startActivity(parseBrowsableIntent(url));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (url.startsWith("naversearchapp://addshortcut")) {
                    this.parent.parent.activity.childWebView2.stopLoading();
                    this.parent.parent.activity.childWebView2.onExternalHandled();
                    try {
                        this.parent.parent.activity.startActivity(parseBrowsableIntent(url));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (url.contains("com.kakao.story") || url.contains("kakaolink://send") || url.contains("intent://plusfriend") || url.contains("storylink://posting") || url.contains("kakaostory://") || url.startsWith("market://details?id=")) {
                    WebUtils.log(WebUtils.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);
                    this.parent.parent.activity.childWebView2.stopLoading();
                    Intent i;
                    // Store links are opened as plain VIEW intents on the URL itself, not parsed
                    // as intent URIs.
                    if (url.startsWith("market://details?id=")) {
                        i = new Intent("android.intent.action.VIEW");
                        i.setData(Uri.parse(url));
                        try {
                            this.parent.parent.activity.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (url.startsWith("intent:kakaolink://send")) {
                        try {
                            this.parent.parent.activity.startActivity(parseBrowsableIntent(url));
                            return;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                            return;
                        }
                    } else if (url.startsWith("intent:storylink://posting")) {
                        try {
                            this.parent.parent.activity.startActivity(parseBrowsableIntent(url));
                            return;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                            return;
                        }
                    } else {
                        // The app named in the link is launched when installed. Otherwise its
                        // store page is opened, except for the four listed packages, which get a
                        // toast.
                        String packageName = null;
                        try {
                            // A link that is not in "intent:" form, such as a bare custom scheme,
                            // parses to an intent with no package, so packageName is null.
                            packageName = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();
                            // A non-null launch intent means the package is installed, so the link
                            // itself is started.
                            if (this.parent.parent.activity.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                                this.parent.parent.activity.startActivity(parseBrowsableIntent(url));
                                return;
                            }
                            // The store intent is built before the null check, so a null package
                            // gives a URI ending in "null" that is never used.
                            i = new Intent("android.intent.action.VIEW");
                            i.setData(Uri.parse("market://details?id=" + packageName));
                            if (packageName == null) {
                                this.parent.parent.activity.childWebView2.stopLoading();
                                Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                return;
                            } else if (packageName.equals("com.kakao.talk") || packageName.equals("com.kakao.story") || packageName.equals("jp.naver.line.android") || packageName.equals("com.nhn.android.band")) {
                                this.parent.parent.activity.childWebView2.stopLoading();
                                Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                // Any other named package goes to its store page; if no store app
                                // exists the ActivityNotFoundException below takes over.
                                this.parent.parent.activity.startActivity(i);
                                return;
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                            return;
                        } catch (ActivityNotFoundException e) {
                            // This catch is reached when the launch at the installed check or the
                            // store launch finds no activity.
                            e.printStackTrace();
                            // Without a parsed package, the name is cut from the URL text, e.g.
                            // "...;package=com.example.app;end" gives "com.example.app"; it ends at
                            // the URL's end when no ";" follows. A URL that names none gets the toast.
                            if (packageName == null) {
                                if (!url.contains("package=")) {
                                    this.parent.parent.activity.childWebView2.stopLoading();
                                    Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                int urlLength = url.length();
                                // The offset 8 is the length of "package=", so the substring
                                // starts right after the equals sign.
                                String packageTemp = url.substring(url.indexOf("package=") + 8, urlLength);
                                packageName = packageTemp.contains(";") ? packageTemp.substring(0, packageTemp.indexOf(";")) : packageTemp;
                                if (packageName.equals("com.kakao.talk") || packageName.equals("com.kakao.story") || packageName.equals("jp.naver.line.android") || packageName.equals("com.nhn.android.band")) {
                                    this.parent.parent.activity.childWebView2.stopLoading();
                                    Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            // Reached with the parsed package, or with the one cut from the URL
                            // when it is not in the listed four.
                            i = new Intent("android.intent.action.VIEW");
                            i.setData(Uri.parse("market://details?id=" + packageName));
                            try {
                                // A second failure here is only logged; the page stays stopped in
                                // every case of this branch.
                                this.parent.parent.activity.startActivity(i);
                            } catch (ActivityNotFoundException e2) {
                                e2.printStackTrace();
                            }
                            return;
                        }
                    }
                } else if (url.contains("youtube.com")) {
                    // The URL is opened in the named app package, and the popup is told the load
                    // was handled externally.
                    this.parent.parent.activity.childWebView2.stopLoading();
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    // Pinning the package means the link opens only in that app; without it the
                    // start fails and is only logged.
                    intent.setPackage("com.google.android.youtube");
                    try {
                        this.parent.parent.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Called after the launch attempt, whether or not it succeeded, so a popup
                    // with no history is closed either way.
                    this.parent.parent.activity.childWebView2.onExternalHandled();
                    return;
                } else if (url.startsWith("intent://")) {
                    this.parent.parent.activity.childWebView2.stopLoading();
                    try {
                        this.parent.parent.activity.startActivity(parseBrowsableIntent(url));
                    } catch (ActivityNotFoundException e) {
                        // The target app is missing: send the user to its store page
                        Intent marketLaunch;
                        // Three URL patterns map to fixed store pages, whatever package the link
                        // names.
                        if (url.contains("com.hanaskcard.paycla")) {
                            marketLaunch = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.hanaskcard.paycla"));
                            try {
                                this.parent.parent.activity.startActivity(marketLaunch);
                            } catch (ActivityNotFoundException e2) {
                                e2.printStackTrace();
                            }
                        } else if (url.contains("com.skp.android.paypin")) {
                            marketLaunch = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.skp.android.paypin"));
                            try {
                                this.parent.parent.activity.startActivity(marketLaunch);
                            } catch (ActivityNotFoundException e2) {
                                e2.printStackTrace();
                            }
                        } else if (url.indexOf("intent://citispayapp") > -1) {
                            marketLaunch = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.citibank.cardapp"));
                            try {
                                this.parent.parent.activity.startActivity(marketLaunch);
                            } catch (ActivityNotFoundException e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            try {
                                // The link is parsed again, this time without the browsable
                                // restrictions, only to read the package it names.
                                Intent urlIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                Intent packInstall = new Intent("android.intent.action.VIEW");
                                // For the four listed packages, a toast is shown instead of the
                                // store.
                                if (urlIntent.getPackage().equals("com.kakao.talk") || urlIntent.getPackage().equals("com.kakao.story") || urlIntent.getPackage().equals("jp.naver.line.android") || urlIntent.getPackage().equals("com.nhn.android.band")) {
                                    this.parent.parent.activity.childWebView2.stopLoading();
                                    Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                packInstall.setData(Uri.parse("market://details?id=" + urlIntent.getPackage()));
                                this.parent.parent.activity.startActivity(packInstall);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // Any failure in the parse or launch stops loading and shows the
                                // install toast instead of a store page.
                                this.parent.parent.activity.childWebView2.stopLoading();
                                Toast.makeText(this.parent.parent.activity, this.parent.parent.activity.getString(R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Reached after a store page was opened. Loading in the popup stays
                        // stopped.
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                    try {
                        // Dial and message links start their app, but this branch does not return,
                        // so the page start continues below with the progress view and the
                        // WebView's own handling.
                        this.parent.parent.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Plain web URLs arrive here, as do the dial and message links from the branch
                // above.
                WebUtils.log(WebUtils.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);
                if (this.parent.parent.activity.progressView != null) {
                    this.parent.parent.activity.progressView.setVisibility(View.VISIBLE);
                }
                // Only this path lets the WebView carry on with the load.
                super.onPageStarted(view, url, facIcon);
                return;
            }
            // When offline none of the URL checks run, so even app links end here and are stored
            // in lastUrl.
            this.parent.parent.activity.lastUrl = url;
            this.parent.parent.activity.showOnWebErrorView(view);
        }
    }

    /**
     * The error view is shown only when the device is offline while not suspended. Other load
     * errors keep the WebView's own page.
     */
    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        // The parent is called first, then the error view is chosen by the current connectivity,
        // not by errorCode.
        super.onReceivedError(webview, errorCode, description, failingUrl);
        if (!this.parent.parent.activity.isSuspended && !WebUtils.isConnected(this.parent.parent.activity)) {
            // The failing view is passed on, so the error view replaces this popup rather than the
            // main page.
            this.parent.parent.activity.showOnWebErrorView(webview);
        }
    }
}
