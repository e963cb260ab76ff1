/*
 * Checks Common's pure helpers and stored settings under Robolectric. Blood-pressure levels map to
 * a text resource and a gauge angle, and the higher category of systolic and diastolic wins. mmHg
 * converts to kPa with one decimal, and the battery level picks an icon. The unit and first-run
 * flag persist through the application context, with mmHg and first run as the defaults.
 */
package com.midarel.bp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.midarel.bp.R;
import com.midarel.bp.model.RecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static RecordInfo reading(int sys, int dia) {
        RecordInfo record = new RecordInfo();
        record.Sys = sys;
        record.Dia = dia;
        return record;
    }

    /**
     * Each assertion message is "sys/dia", so a failure names the reading that broke.
     */
    private void assertLevel(int sys, int dia, int textRes, int angle) {
        RecordInfo record = reading(sys, dia);
        assertEquals(sys + "/" + dia, context.getString(textRes), Common.getMeasureResultLevel(context, record));
        assertEquals(sys + "/" + dia, angle, Common.getMeasureResultLevelAngle(record));
    }

    @Test
    public void levelIsTheHigherOfSystolicAndDiastolic() {
        // The angles step by 30 from -75 to 75 across six levels. In 110/85, systolic alone would
        // be optimal, but diastolic lifts it to high normal; in 165/80 the systolic sets grade 2.
        assertLevel(119, 79, R.string.level_optimal, -75);
        assertLevel(120, 70, R.string.level_normal, -45);
        assertLevel(128, 84, R.string.level_normal, -45);
        assertLevel(110, 85, R.string.level_high_normal, -15);
        assertLevel(128, 92, R.string.level_grade1, 15);
        assertLevel(165, 80, R.string.level_grade2, 45);
        assertLevel(180, 110, R.string.level_grade3, 75);
    }

    @Test
    public void kpaHasOneDecimal() {
        // The results are rounded to one decimal: 80 mmHg gives 10.7, and 120 gives 16.0.
        assertEquals(16.0f, Common.mmHgTokPa(120), 0f);
        assertEquals(10.7f, Common.mmHgTokPa(80), 0f);
        assertEquals(0f, Common.mmHgTokPa(0), 0f);
    }

    @Test
    public void batteryIconFollowsTheLevel() {
        assertEquals(R.drawable.battery_low, Common.getPowerResId(10));
        // The change from the half to the full icon lies between 50 and 51.
        assertEquals(R.drawable.battery_half, Common.getPowerResId(50));
        assertEquals(R.drawable.battery_full, Common.getPowerResId(51));
    }

    @Test
    public void unitAndFirstRunFlagsAreStored() {
        assertEquals("mmHg", Common.getUnitType(context));
        Common.setUnitType(context, "kPa");
        assertEquals("kPa", Common.getUnitType(context));

        assertTrue(Common.isFirstRunApp(context));
        Common.setIsNotFirstRunApp(context);
        assertFalse(Common.isFirstRunApp(context));
    }
}
