/*
 * Starts file downloads for childWebView2 through the system DownloadManager. On API 23 and up, a
 * missing storage permission only triggers a permission request, and that call starts no download.
 * Otherwise the URL is escaped, and a file name is looked up by MainActivity.ResolveFileNameTask,
 * waiting up to its timeout and falling back to URLUtil's guess. The request then carries the
 * WebView's cookies and user agent into the public Downloads folder. The user sees a toast, and
 * childWebView2 is told the link was handled.
 */
package com.quavalio.powerapp.smare8;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Download handler for childWebView2. It matches ChildWebViewDownloadListener except that it reports
 * back to childWebView2.
 */
class ChildWebView2DownloadListener implements DownloadListener {
    final ChildWebViewChromeClient parent;

    ChildWebView2DownloadListener(ChildWebViewChromeClient parent) {
        this.parent = parent;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is missing, this download is dropped rather than queued after
            // the grant, so the user has to start it again.
            if (this.parent.parent.activity.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.parent.parent.activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
        }
        String fileName = "";
        // Spaces are escaped so that both the name lookup and Uri.parse see the same valid URL.
        url = url.replace(" ", "%20");
        AsyncTask<String, Void, String> responseTask = new MainActivity.ResolveFileNameTask();
        responseTask.execute(url);
        try {
            // Waits for the lookup, at most TIMEOUT_MILLIS so the screen does not freeze. If it
            // is interrupted, fails, is cancelled or times out, fileName stays "".
            fileName = responseTask.get(MainActivity.ResolveFileNameTask.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e2) {
            e2.printStackTrace();
        } catch (CancellationException e3) {
            e3.printStackTrace();
        } catch (TimeoutException e4) {
            e4.printStackTrace();
        }
        if (fileName == null || fileName.isEmpty()) {
            // A null or empty lookup result, including the "" left by any caught exception, falls
            // back to a name built from the URL, Content-Disposition and MIME type.
            fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        // The request carries the WebView's cookies for this URL and its user agent, so the server
        // sees the same session as the page did.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading File");
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved under fileName in the public Downloads directory, and the same name is
        // used as the notification title.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) this.parent.parent.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // If no DownloadManager service is returned, nothing is queued, but the code still goes on
        // to the toast and the callback.
        if (dm != null) {
            dm.enqueue(request);
        }
        Toast.makeText(this.parent.parent.activity.getApplicationContext(), this.parent.parent.activity.getString(R.string.downloading_txt), Toast.LENGTH_LONG).show();
        // Reports back to childWebView2 rather than childWebView, which is the only difference
        // from ChildWebViewDownloadListener.
        this.parent.parent.activity.childWebView2.onExternalHandled();
    }
}
