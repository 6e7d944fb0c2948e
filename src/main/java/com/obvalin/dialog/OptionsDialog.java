/*
 * Shows a message string resource with positive and negative buttons in a dialog without a title,
 * created by build(). Each button dismisses the dialog before calling its own listener method,
 * passing dialogId 0 and a null payload. A listener shared by several dialogs therefore cannot
 * tell them apart by these arguments. Unlike the other dialogs, this one stays cancelable, so back
 * closes it with neither action called.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.obvalin.R;

/**
 * A yes/no question; either button closes it and calls the matching listener action.
 */
public class OptionsDialog {

    public interface Listener {
        void performPositiveAction(int dialogId, Bundle payload);

        void performNegativeAction(int dialogId, Bundle payload);
    }

    private final Dialog dialog;

    private OptionsDialog(Builder builder) {
        dialog = new Dialog(builder.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        ((TextView) dialog.findViewById(R.id.tvMessage)).setText(builder.messageResId);
        dialog.findViewById(R.id.btnPositive).setOnClickListener(view -> {
            dialog.dismiss();
            if (builder.listener != null) {
                builder.listener.performPositiveAction(0, null);
            }
        });
        dialog.findViewById(R.id.btnNegative).setOnClickListener(view -> {
            dialog.dismiss();
            if (builder.listener != null) {
                builder.listener.performNegativeAction(0, null);
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Must be set through message() before build(): the constructor resolves it as a string
         * resource id, and 0 is not one.
         */
        private int messageResId;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(int resId) {
            this.messageResId = resId;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public OptionsDialog build() {
            return new OptionsDialog(this);
        }
    }
}
