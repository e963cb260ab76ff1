package com.midarel.bp.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user, shown as a toast.
 */
public class MessageBox {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }
}
