/*
 * Shows a non-cancelable dialog telling the user that authentication failed, and is meant to be
 * posted as a Runnable on MainActivity. The activity's isDialogShown flag is checked and then set
 * before anything is built, so repeated posts put up at most one dialog. The dialog width comes
 * from the display width, and the OK button is wired to AuthFailExitListener, which handles the
 * exit path.
 */
package com.quavalio.powerapp.smare8;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

class AuthFailDialogRunnable implements Runnable {
    final MainActivity activity;

    AuthFailDialogRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing in this class clears isDialogShown, so once set, later runs of this Runnable do
        // nothing.
        if (!this.activity.isDialogShown) {
            this.activity.isDialogShown = true;
            Dialog authFailDialog = new Dialog(this.activity);
            authFailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            authFailDialog.setContentView(R.layout.webview_custom_dialog);
            authFailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Button exitBtn = (Button) authFailDialog.findViewById(R.id.alimPush_dialog_okBtn);
            exitBtn.setText(android.R.string.ok);
            TextView authFailText = (TextView) authFailDialog.findViewById(R.id.alimPush_dialog_message);
            // Lets a long failure message scroll inside the fixed-width text view.
            authFailText.setMovementMethod(new ScrollingMovementMethod());
            authFailText.setText(R.string.setting_auth_fail);
            // With cancel off, back and outside taps cannot close the dialog, so the OK button is
            // the only way out.
            authFailDialog.setCancelable(false);
            WindowManager wm = (WindowManager) this.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = authFailDialog.getWindow().getAttributes();
            Point size = new Point();
            // Dialog takes 80% of the screen width, the message 80% of the dialog
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // Newer API levels fill a Point through getSize; the else branch uses the older
                // getWidth call for the same number.
                wm.getDefaultDisplay().getSize(size);
                params.width = (int) (size.x * 0.8);
            } else {
                params.width = (int) (wm.getDefaultDisplay().getWidth() * 0.8);
            }
            // For a 1080 px display, params.width is 864 and the text gets 691 px, because 864 ×
            // 0.8 = 691.2 and the int cast truncates it.
            authFailText.setWidth((int) (params.width * 0.8));
            authFailDialog.show();
            exitBtn.setOnClickListener(new AuthFailExitListener(this, authFailDialog));
        }
    }
}
