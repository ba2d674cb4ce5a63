package com.quavalio.powerapp.smare8.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavalio.powerapp.smare8.IntroActivity;
import com.quavalio.powerapp.smare8.R;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens, tasks and receivers.
 */
public class WebUtils {

    public enum LogLevel { ERROR, INFO }

    private static final String TAG = "smare8";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final DisplayImageOptions IMAGE_OPTIONS =
            new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

    public static void log(LogLevel level, String message) {
        if (level == LogLevel.ERROR) {
            Log.e(TAG, message);
        } else {
            Log.i(TAG, message);
        }
    }

    /** Sets up the image loader the first time it is called. */
    public static synchronized void initialize(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(getImageOptions())
                    .build());
        }
    }

    /** Images are kept in memory and on disk. */
    public static DisplayImageOptions getImageOptions() {
        return IMAGE_OPTIONS;
    }

    /** Shows the intro image view again. */
    public static void refreshIntro(Activity activity) {
        View introView = activity.findViewById(R.id.iv_intro);
        if (introView != null) {
            introView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Base64 of the SHA-1 hash of the app's first signing certificate, or null when the package
     * has no signature.
     */
    @SuppressWarnings("deprecation")
    public static String getAuthCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Days from the first yyyyMMdd date to the second, negative when the second lies before the
     * first. A date that can't be read counts as a day before.
     */
    public static long getDateDiff(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return (format.parse(to).getTime() - format.parse(from).getTime()) / DAY_MILLIS;
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Runs a "javascript:" script in the view: with the flag through evaluateJavascript (without
     * the prefix), else by loading it as a URL.
     */
    public static void injectScript(WebView view, String script, boolean flag) {
        if (flag) {
            view.evaluateJavascript(script.startsWith("javascript:") ? script.substring("javascript:".length()) : script, null);
        } else {
            view.loadUrl(script);
        }
    }

    /** Removes the web views' cookies and web storage. */
    public static void clearWebData(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        WebStorage.getInstance().deleteAllData();
    }

    public static String getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Tells the launcher the app icon's new badge count. */
    public static void setBadgeCount(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", IntroActivity.class.getName());
        context.sendBroadcast(intent);
    }
}
