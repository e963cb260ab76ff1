// Stand-in for the qqtheme AndroidPicker DatePicker (a library no registry here serves): a
// dialog with year, month and day wheels limited to the range; OK calls onDatePicked with the
// year and the two-digit month and day ("1950", "01", "01").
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
    // The first month and day the month and day wheels show now.
    private int monthFrom, dayFrom;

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
        year = clamp(year, startYear, endYear);
        fill(yearWheel, texts(startYear, endYear, yearLabel), year - startYear);
        showMonths();
        showDays();
        yearWheel.setOnValueChangedListener((wheel, oldIndex, index) -> {
            year = startYear + index;
            showMonths();
            showDays();
            if (wheelListener != null) {
                wheelListener.onYearWheeled(index, String.valueOf(year));
            }
        });
        monthWheel.setOnValueChangedListener((wheel, oldIndex, index) -> {
            month = monthFrom + index;
            showDays();
            if (wheelListener != null) {
                wheelListener.onMonthWheeled(index, twoDigits(month));
            }
        });
        dayWheel.setOnValueChangedListener((wheel, oldIndex, index) -> {
            day = dayFrom + index;
            if (wheelListener != null) {
                wheelListener.onDayWheeled(index, twoDigits(day));
            }
        });
    }

    @Override
    protected void onSubmit() {
        // Read what the wheels show (they may have been set without a change event).
        year = startYear + yearWheel.getValue();
        month = clamp(monthFrom + monthWheel.getValue(), firstMonth(), lastMonth());
        day = clamp(dayFrom + dayWheel.getValue(), firstDay(), lastDay());
        if (listener != null) {
            listener.onDatePicked(String.valueOf(year), twoDigits(month), twoDigits(day));
        }
    }

    private void showMonths() {
        monthFrom = firstMonth();
        month = clamp(month, monthFrom, lastMonth());
        fill(monthWheel, texts(monthFrom, lastMonth(), monthLabel), month - monthFrom);
    }

    private void showDays() {
        dayFrom = firstDay();
        day = clamp(day, dayFrom, lastDay());
        fill(dayWheel, texts(dayFrom, lastDay(), dayLabel), day - dayFrom);
    }

    private int firstMonth() {
        return year == startYear ? startMonth : 1;
    }

    private int lastMonth() {
        return year == endYear ? endMonth : 12;
    }

    private int firstDay() {
        return year == startYear && month == startMonth ? startDay : 1;
    }

    private int lastDay() {
        if (year == endYear && month == endMonth) {
            return endDay;
        }
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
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
