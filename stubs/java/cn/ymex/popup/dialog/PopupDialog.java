// Stand-in for the ymex popup PopupDialog (a library no registry here serves): an
// android.app.Dialog whose content is the view its AlertController builds.
package cn.ymex.popup.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import cn.ymex.popup.controller.AlertController;

public class PopupDialog extends Dialog {

    private PopupDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static PopupDialog create(Context context) {
        return new PopupDialog(context);
    }

    public PopupDialog controller(AlertController controller) {
        setContentView(controller.createView(this));
        return this;
    }
}
