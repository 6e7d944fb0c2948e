/*
 * Builds a dialog with no title that cannot be cancelled, from the message and listener gathered
 * by the Builder. build() creates it and show() displays it. Pressing OK dismisses it first, then
 * reports purpose 0 and a null bundle to the listener when one was set.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.obvalin.R;

/**
 * A message with an OK button; OK closes it and calls the listener.
 */
public class AlertDialog {

    public interface Listener {
        void performPostAlertAction(int purpose, Bundle backpack);
    }

    private final Dialog dialog;

    private AlertDialog(Builder builder) {
        dialog = new Dialog(builder.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        // Back and outside touches cannot close it, so OK is the only way out and the listener is
        // reached every time the dialog closes.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.tvMessage)).setText(builder.message);
        dialog.findViewById(R.id.btnOk).setOnClickListener(view -> {
            dialog.dismiss();
            if (builder.listener != null) {
                builder.listener.performPostAlertAction(0, null);
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public AlertDialog build() {
            return new AlertDialog(this);
        }
    }
}
