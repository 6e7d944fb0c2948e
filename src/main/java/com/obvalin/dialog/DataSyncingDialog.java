/*
 * The Builder gathers the message, the button text and the listener, and build() creates a dialog
 * with no title that cannot be cancelled. The caller keeps the instance to push values through
 * setProgress while the sync runs, and may close it with dismiss without any listener call. A
 * button press dismisses it and then calls the listener, with id 0 and null data.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvalin.R;

/**
 * The progress of an offline sync: a message, a bar from 0 to 100 and one button that closes it
 * and calls the listener.
 */
public class DataSyncingDialog {

    public interface Listener {
        void performPostAlertAction(int id, Bundle data);
    }

    private final Dialog dialog;
    private final ProgressBar pbProgress;

    private DataSyncingDialog(Builder builder) {
        dialog = new Dialog(builder.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_data_syncing);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.tvMessage)).setText(builder.message);
        pbProgress = dialog.findViewById(R.id.pbProgress);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        // A resource id: the button shows the OK string unless Builder.button picked another.
        btnOk.setText(builder.buttonResId);
        btnOk.setOnClickListener(view -> {
            dialog.dismiss();
            if (builder.listener != null) {
                builder.listener.performPostAlertAction(0, null);
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /**
     * Closes the dialog without calling the listener, unlike the button.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Progress in percent.
     */
    public void setProgress(int progress) {
        // Passed straight to the bar with no check here.
        pbProgress.setProgress(progress);
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private int buttonResId = R.string.ok_text;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder button(int resId) {
            this.buttonResId = resId;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public DataSyncingDialog build() {
            return new DataSyncingDialog(this);
        }
    }
}
