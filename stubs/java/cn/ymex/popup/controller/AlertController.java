// Stand-in for the ymex popup AlertController (a library no registry here serves): holds a
// title, a message and up to two buttons, and builds the dialog's content in code. A button
// click calls its listener (if any) and dismisses the dialog.
package cn.ymex.popup.controller;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertController {
    private String title;
    private int titleGravity = Gravity.START;
    private String message;
    private String negativeText;
    private View.OnClickListener negativeListener;
    private String positiveText;
    private View.OnClickListener positiveListener;

    public static AlertController build() {
        return new AlertController();
    }

    public AlertController title(String title) {
        this.title = title;
        return this;
    }

    public AlertController titleGravity(int gravity) {
        this.titleGravity = gravity;
        return this;
    }

    public AlertController message(String message) {
        this.message = message;
        return this;
    }

    public AlertController negativeButton(String text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public AlertController positiveButton(String text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    /** The content of the given dialog (used by PopupDialog). */
    public View createView(Dialog dialog) {
        Context context = dialog.getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setGravity(titleGravity);
            content.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setPadding(0, padding, 0, padding);
            content.addView(messageView);
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        addButton(buttons, dialog, negativeText, negativeListener);
        addButton(buttons, dialog, positiveText, positiveListener);
        content.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    private static void addButton(LinearLayout buttons, Dialog dialog, String text,
                                  View.OnClickListener listener) {
        if (text == null) {
            return;
        }
        Button button = new Button(dialog.getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            dialog.dismiss();
        });
        buttons.addView(button);
    }
}
