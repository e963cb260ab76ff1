// Stand-in for the qqtheme AndroidPicker NumberPicker (a library no registry here serves): a
// dialog with one wheel of the numbers min..max by step, each shown with the label; OK calls
// onNumberPicked(position in the range, number).
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.LinearLayout;

public class NumberPicker extends BasePicker {
    private int min;
    private int max;
    private int step = 1;
    private int selectedItem;
    private String label = "";
    private OnNumberPickListener listener;
    private android.widget.NumberPicker wheel;

    public NumberPicker(Activity activity) {
        super(activity);
    }

    public void setRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public void setSelectedItem(int item) {
        this.selectedItem = item;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOnNumberPickListener(OnNumberPickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void addWheels(LinearLayout layout) {
        String[] texts = new String[(max - min) / step + 1];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = (min + i * step) + label;
        }
        wheel = addWheel(layout);
        fill(wheel, texts, (selectedItem - min) / step);
    }

    @Override
    protected void onSubmit() {
        if (listener != null) {
            int index = wheel.getValue();
            listener.onNumberPicked(index, min + index * step);
        }
    }

    public interface OnNumberPickListener {
        void onNumberPicked(int index, Number item);
    }
}
