/*
 * Gives activities one reusable, non-cancelable spinner dialog, opened by showProgress and closed
 * by dismissProgress. GlobalCounter stays balanced: acquire runs only when the dialog goes from
 * hidden to shown, and release only when an existing dialog is dismissed. The dialog is also
 * closed on pause and stop.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.tortedex.beqbe.utils.GlobalCounter;

public class ProgressDialogActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
            progressDialog = null;
            GlobalCounter.release();
        }
    }

    /**
     * The message is applied only when the dialog is first created, and a null or empty message
     * sets none. Later calls keep the first message unless setProgressMessage changes it.
     */
    public void showProgress(String message) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
            GlobalCounter.acquire();
        }
    }

    public void setProgressMessage(CharSequence message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A no-op when onPause has already dismissed the dialog, since the field is then null.
        this.dismissProgress();
    }

}
