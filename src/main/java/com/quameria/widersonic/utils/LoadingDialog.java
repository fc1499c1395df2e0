/*
 * Builds a title-less dialog from the dialog_loading layout: the Builder collects the message,
 * whether it is shown, the two cancel rules and a cancel listener, and create applies them to a
 * new LoadingDialog. By default the message is shown and neither back nor an outside touch cancels
 * the dialog, so it stays until code dismisses it.
 */
package com.quameria.widersonic.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quameria.widersonic.R;

/**
 * A dialog with a spinner and a message, shown while a device connects.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String message;
        private boolean isShowMessage = true;
        private boolean isCancelable = false;
        private boolean isCancelOutside = false;
        private DialogInterface.OnCancelListener onCancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setShowMessage(boolean isShowMessage) {
            this.isShowMessage = isShowMessage;
            return this;
        }

        /**
         * Whether back cancels the dialog.
         */
        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        /**
         * Whether a touch outside the dialog cancels it.
         */
        public Builder setCancelOutside(boolean isCancelOutside) {
            this.isCancelOutside = isCancelOutside;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        /**
         * Each call builds a new dialog from the current settings, so one Builder can make
         * several.
         */
        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            // The title feature must be requested before setContentView, since Android rejects
            // feature requests once content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
            TextView messageText = (TextView) view.findViewById(R.id.tv_loading_message);
            if (isShowMessage) {
                messageText.setText(message);
            } else {
                // With the message hidden the text view takes no space in the layout, and the
                // stored message is ignored.
                messageText.setVisibility(View.GONE);
            }
            dialog.setContentView(view);
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(isCancelOutside);
            dialog.setOnCancelListener(onCancelListener);
            return dialog;
        }
    }
}
