package com.midarel.bp.deskclock;

import android.widget.Toast;

/**
 * Keeps the last toast shown so a new one, or a closing screen, can cancel it.
 */
public class ToastMaster {

    private static Toast sToast = null;

    private ToastMaster() {
    }

    public static void setToast(Toast toast) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = toast;
    }

    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = null;
    }
}
