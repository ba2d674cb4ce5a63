/*
 * A ProgressDialog subclass with a static helper that configures it and shows it in one call; it
 * adds no behaviour of its own.
 */
package com.quavalio.powerapp.smare8.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The spinner shown while the shop's settings load.
 */
@SuppressWarnings("deprecation")
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * The dialog is already showing when returned, so the caller only has to dismiss it; the
     * cancel listener runs only when cancelable is true and the user cancels.
     */
    public static LoadingDialog open(Context context, CharSequence title, CharSequence message, boolean indeterminate,
                                     boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
