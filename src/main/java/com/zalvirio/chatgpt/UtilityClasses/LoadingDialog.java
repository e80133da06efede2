/*
 * Shows the loading layout over an activity as a dialog that back or outside taps cannot close,
 * until dismissdialog closes it.
 */
package com.zalvirio.chatgpt.UtilityClasses;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.zalvirio.chatgpt.R;

public class LoadingDialog {
    private final Activity activity;
    private AlertDialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }
    /**
     * Each call builds a new dialog and keeps only the newest one. startLoadingdialog must run
     * before dismissdialog, because the dialog field is null until then.
     */
    public void startLoadingdialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.loading_dialog, null));
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }
    public void dismissdialog() {
        dialog.dismiss();
    }
}
