// Stand-in for IOSDialog of iosdialogs4android (a library no registry here serves): an
// android.app.AlertDialog with the title, the message and one positive button whose click
// calls the listener with the dialog.
package com.varunjohn1990.iosdialogs4android;

import android.app.AlertDialog;
import android.content.Context;

public class IOSDialog extends AlertDialog {

    protected IOSDialog(Context context) {
        super(context);
    }

    public interface Listener {
        void onClick(IOSDialog dialog);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private Listener positiveClickListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder positiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public Builder positiveClickListener(Listener positiveClickListener) {
            this.positiveClickListener = positiveClickListener;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public IOSDialog build() {
            IOSDialog dialog = new IOSDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setButton(BUTTON_POSITIVE, positiveButtonText, (d, which) -> {
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(dialog);
                }
            });
            return dialog;
        }
    }
}
