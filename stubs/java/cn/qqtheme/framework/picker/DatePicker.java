// Stand-in for the qqtheme AndroidPicker DatePicker (a library no registry here serves): a
// dialog with year (within the range), month and day wheels; OK calls onDatePicked with the
// year and the two-digit month and day ("1950", "01", "01") of a real date within the range.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePicker extends BasePicker {
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;
    private int year, month, day;
    private String yearLabel = "", monthLabel = "", dayLabel = "";
    private OnYearMonthDayPickListener listener;
    private OnWheelListener wheelListener;
    private android.widget.NumberPicker yearWheel, monthWheel, dayWheel;

    public DatePicker(Activity activity) {
        super(activity);
    }

    public void setRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
    }

    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
    }

    public void setLabel(String yearLabel, String monthLabel, String dayLabel) {
        this.yearLabel = yearLabel;
        this.monthLabel = monthLabel;
        this.dayLabel = dayLabel;
    }

    public void setSelectedItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.listener = listener;
    }

    public void setOnWheelListener(OnWheelListener wheelListener) {
        this.wheelListener = wheelListener;
    }

    @Override
    protected void addWheels(LinearLayout layout) {
        yearWheel = addWheel(layout);
        monthWheel = addWheel(layout);
        dayWheel = addWheel(layout);
        fill(yearWheel, texts(startYear, endYear, yearLabel), clamp(year, startYear, endYear) - startYear);
        fill(monthWheel, texts(1, 12, monthLabel), clamp(month, 1, 12) - 1);
        // This stub's day wheel always lists 01 to 31, whatever month and year are shown, and only
        // onSubmit fits the day to the month; the qqtheme DatePicker instead refills its day wheel
        // with the days of the selected month when the year or month changes.
        fill(dayWheel, texts(1, 31, dayLabel), clamp(day, 1, 31) - 1);
        yearWheel.setOnValueChangedListener((wheel, oldIndex, index) -> {
            if (wheelListener != null) {
                wheelListener.onYearWheeled(index, String.valueOf(startYear + index));
            }
        });
        monthWheel.setOnValueChangedListener((wheel, oldIndex, index) -> {
            if (wheelListener != null) {
                wheelListener.onMonthWheeled(index, twoDigits(index + 1));
            }
        });
        dayWheel.setOnValueChangedListener((wheel, oldIndex, index) -> {
            if (wheelListener != null) {
                wheelListener.onDayWheeled(index, twoDigits(index + 1));
            }
        });
    }

    /** The date the wheels show, made a real date within the range (e.g. 31 Feb -> 28/29 Feb). */
    @Override
    protected void onSubmit() {
        Calendar picked = new GregorianCalendar(startYear + yearWheel.getValue(), monthWheel.getValue(), 1);
        picked.set(Calendar.DAY_OF_MONTH, Math.min(dayWheel.getValue() + 1, picked.getActualMaximum(Calendar.DAY_OF_MONTH)));
        Calendar start = new GregorianCalendar(startYear, startMonth - 1, startDay);
        Calendar end = new GregorianCalendar(endYear, endMonth - 1, endDay);
        if (picked.before(start)) {
            picked = start;
        } else if (picked.after(end)) {
            picked = end;
        }
        if (listener != null) {
            listener.onDatePicked(String.valueOf(picked.get(Calendar.YEAR)),
                    twoDigits(picked.get(Calendar.MONTH) + 1), twoDigits(picked.get(Calendar.DAY_OF_MONTH)));
        }
    }

    private static String[] texts(int from, int to, String label) {
        String[] texts = new String[to - from + 1];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = twoDigits(from + i) + label;
        }
        return texts;
    }

    private static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }
}
