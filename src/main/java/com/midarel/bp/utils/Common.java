package com.midarel.bp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.midarel.bp.R;
import com.midarel.bp.model.RecordInfo;

/**
 * App-wide settings (first run, pressure unit) and the rules shared by the screens: unit
 * conversion, the battery icon and the blood pressure level of a reading.
 */
public class Common {

    private static final String PREFS = "bp_settings";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_UNIT_TYPE = "unit_type";

    /**
     * Level texts from the lowest to the highest. A reading takes the higher of the levels its
     * systolic and diastolic values fall in.
     */
    private static final int[] LEVEL_TEXTS = {R.string.level_optimal, R.string.level_normal,
            R.string.level_high_normal, R.string.level_grade1, R.string.level_grade2, R.string.level_grade3};
    /** Lower bounds (mmHg) of the levels above optimal. */
    private static final int[] SYS_BOUNDS = {120, 130, 140, 160, 180};
    private static final int[] DIA_BOUNDS = {80, 85, 90, 100, 110};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isFirstRunApp(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public static void setIsNotFirstRunApp(Context context) {
        prefs(context).edit().putBoolean(KEY_FIRST_RUN, false).apply();
    }

    /**
     * "mmHg" (the default) or "kPa".
     */
    public static String getUnitType(Context context) {
        return prefs(context).getString(KEY_UNIT_TYPE, "mmHg");
    }

    public static void setUnitType(Context context, String unitType) {
        prefs(context).edit().putString(KEY_UNIT_TYPE, unitType).apply();
    }

    /**
     * mmHg to kPa, rounded to one decimal: 120 -> 16.0, 80 -> 10.7.
     */
    public static float mmHgTokPa(int mmHg) {
        return Math.round(mmHg * 1.3332237f) / 10f;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The battery icon for a level in percent: 10 or below low, up to 50 half, above full.
     */
    public static int getPowerResId(int level) {
        if (level <= 10) {
            return R.drawable.battery_low;
        } else if (level <= 50) {
            return R.drawable.battery_half;
        }
        return R.drawable.battery_full;
    }

    /**
     * 0 (optimal) to 5 (grade 3 hypertension), e.g. 128/84 -> 1 (normal), 128/92 -> 3.
     */
    private static int getLevel(RecordInfo record) {
        int level = 0;
        for (int i = 0; i < SYS_BOUNDS.length; i++) {
            if (record.Sys >= SYS_BOUNDS[i] || record.Dia >= DIA_BOUNDS[i]) {
                level = i + 1;
            }
        }
        return level;
    }

    public static String getMeasureResultLevel(Context context, RecordInfo record) {
        return context.getString(LEVEL_TEXTS[getLevel(record)]);
    }

    /**
     * The pointer angle over the level gauge: six 30 degree sectors from -90 to 90, the pointer
     * at the middle of the reading's sector (-75 for optimal .. 75 for grade 3).
     */
    public static int getMeasureResultLevelAngle(RecordInfo record) {
        return -75 + 30 * getLevel(record);
    }
}
