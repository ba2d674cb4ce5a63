package com.quavalio.powerapp.smare8;

import android.app.Dialog;
import android.view.View;

import com.quavalio.powerapp.smare8.util.Constants;
import com.quavalio.powerapp.smare8.util.PrefManager;
import com.quavalio.powerapp.smare8.util.WebUtils;

/**
 * Exit-button handler for the auth-failure dialog built in AuthFailDialogRunnable.
 */
class AuthFailExitListener implements View.OnClickListener {
    final AuthFailDialogRunnable parent;
    final Dialog dialog;

    AuthFailExitListener(AuthFailDialogRunnable parent, Dialog dialog) {
        this.dialog = dialog;
        this.parent = parent;
    }

    // Drops the stored domain and intro image, clears web data and closes the app
    @Override
    public void onClick(View v) {
        PrefManager pref = new PrefManager(this.parent.activity);
        pref.set("PREF_NEW_DOMAIN", null);
        pref.set("PREF_INTRO_RANDOM_IMG", null);
        WebUtils.clearWebData(this.parent.activity);
        Constants.CURRENT_STATE = "0";
        // The dialog is dismissed before the activity finishes so its window does not outlive the
        // activity.
        this.dialog.dismiss();
        this.parent.activity.finish();
    }
}
