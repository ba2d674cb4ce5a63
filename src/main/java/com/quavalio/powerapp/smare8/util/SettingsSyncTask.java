package com.quavalio.powerapp.smare8.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavalio.powerapp.smare8.MainActivity;

/**
 * Runs after the shop's images changed: loads the intro image just chosen into the image
 * loader's cache, then lets the intro close (message 0).
 */
public class SettingsSyncTask extends AsyncTask<Void, Void, Void> {

    private final Activity activity;
    private final MainActivity.UiHandler handler;

    public SettingsSyncTask(Activity activity, MainActivity.UiHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String introUrl = new PrefManager(activity).getString("PREF_INTRO_RANDOM_IMG", null);
        if (introUrl == null) {
            introUrl = AppConfig.settingMap.get(AppConfig.INTRO_ANDROID);
        }
        ImageLoader.getInstance().loadImageSync(introUrl, WebUtils.getImageOptions());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        handler.sendEmptyMessage(0);
    }
}
