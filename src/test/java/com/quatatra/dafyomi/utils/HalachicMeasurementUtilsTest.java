package com.quatatra.dafyomi.utils;

import static org.junit.Assert.assertEquals;

import com.quatatra.dafyomi.R;

import org.junit.Test;

/** The calculator's conversions: table ratios, and the opinion factor between Talmudic and modern units. */
public class HalachicMeasurementUtilsTest {

    /**
     * Units are given as the string resource ids of their names.
     */
    private static double convert(int type, double amount, int from, int to, int opinion) {
        HalachicMeasurementUtils.ConvertData data = new HalachicMeasurementUtils.ConvertData();
        data.type = type;
        data.fromUnitAmount = amount;
        data.fromUnitNameRes = from;
        data.toUnitNameRes = to;
        data.opinionBy = opinion;
        return HalachicMeasurementUtils.convert(data);
    }

    @Test
    public void amaInCentimetresFollowsTheOpinion() {
        int length = HalachicMeasurementUtils.UNIT_TYPE_LENGTH;
        // One ama is 48 cm under Rav Hayim Na'e; 57.6 and 45.6 are 1.2 and 0.95 times that.
        assertEquals(48.0, convert(length, 1, R.string.mida_ama, R.string.mida_centimeter,
                HalachicMeasurementUtils.OPINION_BY_RAV_HAYIM_NAE), 1e-9);
        assertEquals(57.6, convert(length, 1, R.string.mida_ama, R.string.mida_centimeter,
                HalachicMeasurementUtils.OPINION_BY_HAZON_ISH), 1e-9);
        assertEquals(45.6, convert(length, 1, R.string.mida_ama, R.string.mida_centimeter,
                HalachicMeasurementUtils.OPINION_BY_RAMBAM), 1e-9);
    }

    @Test
    public void aRoundTripThroughAModernUnitGivesBackTheAmountUnderEveryOpinion() {
        int[][] groups = {
                {HalachicMeasurementUtils.UNIT_TYPE_LENGTH, R.string.mida_ama, R.string.mida_meter},
                {HalachicMeasurementUtils.UNIT_TYPE_AREA, R.string.mida_bait_seia, R.string.mida_dunam},
                {HalachicMeasurementUtils.UNIT_TYPE_VOLUME, R.string.mida_kav, R.string.mida_liter}};
        int[] opinions = {HalachicMeasurementUtils.OPINION_BY_RAV_HAYIM_NAE,
                HalachicMeasurementUtils.OPINION_BY_HAZON_ISH, HalachicMeasurementUtils.OPINION_BY_RAMBAM};
        for (int[] group : groups) {
            for (int opinion : opinions) {
                double modern = convert(group[0], 3, group[1], group[2], opinion);
                // Converting back must reverse the opinion factor to within 1e-9 for every group
                // and opinion.
                assertEquals(3.0, convert(group[0], modern, group[2], group[1], opinion), 1e-9);
            }
        }
    }

    @Test
    public void talmudicToTalmudicIgnoresTheOpinion() {
        // 2 kav = 8 log, so one kav is 4 log whatever the opinion.
        assertEquals(8.0, convert(HalachicMeasurementUtils.UNIT_TYPE_VOLUME, 2, R.string.mida_kav, R.string.mida_log,
                HalachicMeasurementUtils.OPINION_BY_HAZON_ISH), 1e-9);
    }

    @Test
    public void aUnitOfNoGroupGivesTheWrongValue() {
        // app_name is no unit, so exactly DEFAULT_WRONG_VAL is expected, with no tolerance.
        assertEquals(HalachicMeasurementUtils.DEFAULT_WRONG_VAL, convert(HalachicMeasurementUtils.UNIT_TYPE_VOLUME, 3,
                R.string.mida_kav, R.string.app_name, HalachicMeasurementUtils.OPINION_BY_RAMBAM), 0);
    }
}
