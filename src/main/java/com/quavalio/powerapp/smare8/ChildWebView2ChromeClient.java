/*
 * Handles Chrome events for the second-level child WebView, childWebView2, which is opened from
 * inside childWebView. Each callback reaches the shared MainActivity through
 * parent.parent.activity. Closing the window tears childWebView2 down and shows childWebView
 * again. JavaScript alerts and confirms are handed to the activity's own dialogs. Every
 * file-chooser entry point stores its callback on the activity and starts an image picker, whose
 * result comes back through startActivityForResult.
 */
package com.quavalio.powerapp.smare8;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quavalio.powerapp.smare8.util.WebUtils;

class ChildWebView2ChromeClient extends MainActivity.ChildChromeClient {
    final ChildWebViewChromeClient parent;

    ChildWebView2ChromeClient(ChildWebViewChromeClient parent, Activity activity) {
        // ChildChromeClient is an inner class of MainActivity, so its constructor needs an
        // enclosing instance; this qualified super call supplies the activity reached through the
        // parent chain.
        parent.parent.activity.super(activity);
        this.parent = parent;
    }

    @Override
    public void onCloseWindow(WebView window) {
        WebUtils.log(WebUtils.LogLevel.ERROR, "++ onCloseWindow2 ++");
        super.onCloseWindow(window);
        // The first child is shown again before the second is removed, so the user goes back to
        // the page that opened this window.
        this.parent.parent.activity.childWebView.setVisibility(View.VISIBLE);
        ((FrameLayout) this.parent.parent.activity.findViewById(R.id.fl_activity_child_container2)).removeView(this.parent.parent.activity.childWebView2);
        // The view is removed from its container before destroy() is called, which is the order
        // WebView requires.
        this.parent.parent.activity.childWebView2.destroy();
        this.parent.parent.activity.isChildOpen = false;
        WebUtils.log(WebUtils.LogLevel.ERROR, "-- onCloseWindow2 --");
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Single-character messages are confirmed without showing a dialog
        if (message.length() == 1) {
            result.confirm();
            return true;
        }
        // The message and the pending JsResult are stored on the activity before showJsAlert runs.
        // Returning true tells WebView the app will finish the result, so the page waits until it
        // is confirmed.
        this.parent.parent.activity.alertMessage = message;
        this.parent.parent.activity.alertResult = result;
        this.parent.parent.activity.showJsAlert();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Confirms follow the alert path but have no single-character shortcut, so every confirm
        // reaches showJsConfirm.
        this.parent.parent.activity.confirmMessage = message;
        this.parent.parent.activity.confirmResult = result;
        this.parent.parent.activity.showJsConfirm();
        return true;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // acceptType and capture are dropped, so every overload ends in the two-argument version
        // and asks only for images.
        openFileChooser(uploadMsg, "");
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        WebUtils.log(WebUtils.LogLevel.ERROR, "++onShowFileChooser++");
        // This path uses filePathCallback with request code 10004, while the older openFileChooser
        // path uses uploadMessage with 10001. fileChooserParams is ignored.
        this.parent.parent.activity.filePathCallback = valueCallback;
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory("android.intent.category.OPENABLE");
        i.setType("image/*");
        this.parent.parent.activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10004);
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        this.parent.parent.activity.uploadMessage = uploadMsg;
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory("android.intent.category.OPENABLE");
        i.setType("image/*");
        this.parent.parent.activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10001);
    }
}
