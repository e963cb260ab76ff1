// Stand-in for the qqtheme AndroidPicker dialogs (a library no registry here serves): the part
// the pickers share. show() opens an android.app.AlertDialog holding the wheels
// (android.widget.NumberPicker); OK hands the choice to the picker's listener, Cancel cancels.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

abstract class BasePicker {
    protected final Activity activity;
    private int width;
    private boolean cycleDisable = true;
    private boolean canceledOnTouchOutside = true;
    private int topPadding;
    // Looks only: kept, not drawn.
    private boolean dividerVisible;
    private float dividerRatio;
    private int offset;
    private int textSize;
    private int submitTextSize;
    private int cancelTextSize;

    BasePicker(Activity activity) {
        this.activity = activity;
    }

    public int getScreenWidthPixels() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    public void setDividerRatio(float dividerRatio) {
        this.dividerRatio = dividerRatio;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setSubmitTextSize(int submitTextSize) {
        this.submitTextSize = submitTextSize;
    }

    public void setCancelTextSize(int cancelTextSize) {
        this.cancelTextSize = cancelTextSize;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(0, topPadding, 0, 0);
        addWheels(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> onSubmit())
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        if (width > 0) {
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Adds this picker's wheels to the dialog's row. */
    protected abstract void addWheels(LinearLayout layout);

    /** OK was pressed: reads the wheels and calls the listener. */
    protected abstract void onSubmit();

    protected android.widget.NumberPicker addWheel(LinearLayout layout) {
        android.widget.NumberPicker wheel = new android.widget.NumberPicker(activity);
        wheel.setWrapSelectorWheel(!cycleDisable);
        layout.addView(wheel, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    /** Shows texts on the wheel and selects the given position. */
    protected static void fill(android.widget.NumberPicker wheel, String[] texts, int index) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(index);
    }
}
