// Stand-in for the qqtheme AndroidPicker OptionPicker (a library no registry here serves): a
// dialog with one wheel of the option texts; OK calls onOptionPicked(index, text).
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.LinearLayout;

public class OptionPicker extends BasePicker {
    private final String[] items;
    private int selectedIndex;
    private OnOptionPickListener listener;
    private android.widget.NumberPicker wheel;

    public OptionPicker(Activity activity, String[] items) {
        super(activity);
        this.items = items;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setOnOptionPickListener(OnOptionPickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void addWheels(LinearLayout layout) {
        wheel = addWheel(layout);
        fill(wheel, items, selectedIndex);
    }

    @Override
    protected void onSubmit() {
        if (listener != null) {
            int index = wheel.getValue();
            listener.onOptionPicked(index, items[index]);
        }
    }

    public interface OnOptionPickListener {
        void onOptionPicked(int index, String item);
    }
}
