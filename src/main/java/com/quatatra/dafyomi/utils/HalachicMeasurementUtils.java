/*
 * Converts an amount between two units of one kind (volume, length, area or weight). Each kind
 * keeps its Talmudic and modern units in one ratio table against a shared base unit. A caller
 * fills a ConvertData and passes it to convert, which picks the starting group by type. That
 * group's TalmudicAndModernUnits divides the source ratio by the target ratio. For volume, length
 * and area, convert then scales the result by a fixed factor when the conversion crosses between
 * Talmudic and modern units under the Hazon Ish or Rambam opinion. The four group instances are
 * built once in static blocks and shared by every call; their getUnitNames gives the unit name ids
 * a caller can offer.
 */
package com.quatatra.dafyomi.utils;

import com.quatatra.dafyomi.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("WeakerAccess")
public class HalachicMeasurementUtils {

    /**
     * Returned by convert when no group holds both units or the type matches no case; a real
     * result of zero, as from an amount of zero, looks the same to the caller.
     */
    public static final double DEFAULT_WRONG_VAL = 0.0;
    /**
     * Values for ConvertData.type; UNIT_TYPE_NA, the field's default, matches no case in convert
     * and so always yields DEFAULT_WRONG_VAL.
     */
    public static final int UNIT_TYPE_NA = 0;
    public static final int UNIT_TYPE_AREA = 1;
    public static final int UNIT_TYPE_LENGTH = 2;
    public static final int UNIT_TYPE_WEIGHT = 3;
    public static final int UNIT_TYPE_VOLUME = 4;

    /**
     * Values for ConvertData.opinionBy; only HAZON_ISH and RAMBAM change a result, and only for
     * volume, length or area conversions that cross between a Talmudic and a modern unit.
     */
    public static final int OPINION_BY_NA = 0;
    public static final int OPINION_BY_RAV_HAYIM_NAE = 1;
    public static final int OPINION_BY_HAZON_ISH = 2;
    public static final int OPINION_BY_RAMBAM = 3;


    /**
     * Volume ratios counted in BEYTZA, which is 1.0; converting divides the source ratio by the
     * target one, so 2 KAV to LOG is 24 / 6 * 2 = 8.
     */
    private static final double BEYTZA = 1.0;
    private static final double ZAIT = 0.5;
    private static final double GORGERET = 1.0 / 3.0;
    private static final double KOTEVET = 0.69;
    private static final double PRAS = 3.0;
    private static final double KAV = 24.0;
    private static final double LOG = 6.0;
    private static final double ROVA = 6.0;
    private static final double SEIA = 144.0;
    private static final double KORTOVE = 0.09375;
    private static final double HIN = 72.0;
    private static final double SHMINIT = 0.75;
    private static final double REVIET = 1.5;
    private static final double OCHLA = 0.75;
    private static final double LITRA = 3.0;
    private static final double EYFA = 432.0;
    private static final double LETECH = 2160.0;
    private static final double KOR = 4320.0;
    private static final double OMER = 43.2;

    /**
     * Parallel to TALMUDIC_VOLUME_UNITS_NAMES_LIST: the ratio at index i belongs to the name id at
     * index i, so both arrays must keep the same order and length.
     */
    private static final double[] TALMUDIC_VOLUME_UNITS_LIST = new double[] {
            BEYTZA, ZAIT, GORGERET, KOTEVET, PRAS, KAV,
            LOG, ROVA, SEIA, KORTOVE, HIN, SHMINIT, REVIET,
            OCHLA, LITRA, EYFA, LETECH, KOR, OMER
    };

    private static final int[] TALMUDIC_VOLUME_UNITS_NAMES_LIST = new int[] {
            R.string.mida_beytza, R.string.mida_zait, R.string.mida_gorgeret, R.string.mida_kotevet, R.string.mida_pras,
            R.string.mida_kav, R.string.mida_log, R.string.mida_rova, R.string.mida_seia, R.string.mida_kortove,
            R.string.mida_hin, R.string.mida_shminit, R.string.mida_reviet, R.string.mida_ochla, R.string.mida_litra,
            R.string.mida_eyfa, R.string.mida_letech, R.string.mida_kor, R.string.mida_omer
    };

    /**
     * Modern volume ratios in the same beytza base, which is what lets them be divided directly
     * against Talmudic ones; CUBIC_CENT is LITER / 1000, so 1 liter gives 1000 cubic centimeters.
     */
    private static final double LITER = 17.3611111111;
    private static final double GALLON = 65.71895451384684;
    private static final double CUBIC_CENT = 0.017361111111100003;

    private static final double[] MODERN_VOLUME_UNITS_LIST = new double[] {
            LITER, GALLON, CUBIC_CENT
    };

    private static final int[] MODERN_VOLUME_UNITS_NAMES_LIST = new int[] {
            R.string.mida_liter, R.string.mida_gallon, R.string.mida_cubic_centimeter
    };

    /**
     * Filled by the static block right after; the setters keep these arrays by reference rather
     * than copying them.
     */
    public static final TalmudicAndModernUnits VOLUME_TALMUDIC_AND_MODERN_UNITS = new TalmudicAndModernUnits();
    static {
        VOLUME_TALMUDIC_AND_MODERN_UNITS.setTalmudicUnitNames(TALMUDIC_VOLUME_UNITS_NAMES_LIST);
        VOLUME_TALMUDIC_AND_MODERN_UNITS.setTalmudicUnitRatios(TALMUDIC_VOLUME_UNITS_LIST);
        VOLUME_TALMUDIC_AND_MODERN_UNITS.setModernUnitNames(MODERN_VOLUME_UNITS_NAMES_LIST);
        VOLUME_TALMUDIC_AND_MODERN_UNITS.setModernUnitRatios(MODERN_VOLUME_UNITS_LIST);
    }


    /**
     * Length ratios counted in ETZBA, which is 1.0; MIL is 8 * 6000 = 48000 and PARSA four of
     * those, 192000.
     */
    private static final double ETZBA = 1.0;
    private static final double TEFACH = 4.0;
    private static final double ZERET = 12.0;
    private static final double AMA = 24.0;
    private static final double SIT = 8.0;
    private static final double MIL = 8.0 * 6000;
    private static final double RIS = 4.0 * 1600.0;
    private static final double HILOCH_SHAH = 160000.0;
    private static final double PARSA = 4.0 * MIL;

    private static final double[] TALMUDIC_LENGTH_UNITS_LIST = new double[] {
            ETZBA, TEFACH, ZERET, AMA, SIT, RIS, MIL, HILOCH_SHAH, PARSA
    };

    private static final int[] TALMUDIC_LENGTH_UNITS_NAMES_LIST = new int[] {
            R.string.mida_etzba, R.string.mida_tefach, R.string.mida_zeret,
            R.string.mida_ama, R.string.mida_sit, R.string.mida_ris, R.string.mida_mil,

            R.string.mida_hiloch_shah,
            R.string.mida_parsa
    };

    /**
     * Modern lengths are derived from TEFACH, so one centimeter is 0.5 etzba; METER is then 50,
     * YARD 45.72, INCH 1.27 and FOOT 15.24, which is twelve inches.
     */
    private static final double CENTIMETER = TEFACH / 8.0;
    private static final double MILLIMETER = CENTIMETER / 10.0;
    private static final double METER = 100.0 * CENTIMETER;
    private static final double KILOMETER = 1000.0 * METER;
    private static final double MILE = 80467.20000000001;
    private static final double YARD = METER / 100.0 * 91.44;
    private static final double INCH = CENTIMETER * 2.54;
    private static final double FOOT = 15.24;


    private static final double[] MODERN_LENGTH_UNITS_LIST = new double[] {
            CENTIMETER, MILLIMETER, METER, KILOMETER, MILE, YARD, INCH, FOOT
    };
    private static final int[] MODERN_LENGTH_UNITS_NAMES_LIST = new int[] {
            R.string.mida_centimeter, R.string.mida_millimeter,
            R.string.mida_meter, R.string.mida_kilometer, R.string.mida_mile,
            R.string.mida_yard, R.string.mida_inch, R.string.mida_foot
    };


    public static final TalmudicAndModernUnits LENGTH_TALMUDIC_AND_MODERN_UNITS = new TalmudicAndModernUnits();
    static {
        LENGTH_TALMUDIC_AND_MODERN_UNITS.setTalmudicUnitNames(TALMUDIC_LENGTH_UNITS_NAMES_LIST);
        LENGTH_TALMUDIC_AND_MODERN_UNITS.setTalmudicUnitRatios(TALMUDIC_LENGTH_UNITS_LIST);
        LENGTH_TALMUDIC_AND_MODERN_UNITS.setModernUnitNames(MODERN_LENGTH_UNITS_NAMES_LIST);
        LENGTH_TALMUDIC_AND_MODERN_UNITS.setModernUnitRatios(MODERN_LENGTH_UNITS_LIST);
    }


    /**
     * Area ratios counted in BAIT_SEIA, which is 1.0; BAIT_KAV is a sixth of it and BAIT_ROVA a
     * quarter of BAIT_KAV, so 1/24.
     */
    private static final double BAIT_SEIA = 1.0;
    private static final double BAIT_KAV = BAIT_SEIA / 6.0;
    private static final double BAIT_ROVA = BAIT_KAV / 4;
    private static final double BAIT_SATIM = 2.0;
    private static final double BAIT_KOR = 30.0;

    private static final double[] TALMUDIC_AREA_UNITS_LIST = new double[] {
            BAIT_SEIA, BAIT_KAV, BAIT_ROVA, BAIT_SATIM, BAIT_KOR
    };
    private static final int[] TALMUDIC_AREA_UNITS_NAMES_LIST = new int[] {
            R.string.mida_bait_seia, R.string.mida_bait_kav, R.string.mida_bait_rova,
            R.string.mida_bait_satim, R.string.mida_bait_kor
    };



    /**
     * Modern area ratios in bait seia; DUNAM is 1000 SQUARE_METER, and 1 BAIT_SEIA to square
     * meters is 1 / 0.001736111111, about 576.
     */
    private static final double SQUARE_METER = 0.001736111111;
    private static final double DUNAM = 1.736111111;
    private static final double ACRE = 7.02579239955035;
    private static final double SQUARE_FOOT = 0.00016124193556968052;

    private static final double[] MODERN_AREA_UNITS_LIST = new double[] {
            SQUARE_METER, DUNAM, ACRE, SQUARE_FOOT
    };
    private static final int[] MODERN_AREA_UNITS_NAMES_LIST = new int[] {
            R.string.mida_square_meter, R.string.mida_dunam, R.string.mida_acre, R.string.mida_square_foot
    };

    public static final TalmudicAndModernUnits AREA_TALMUDIC_AND_MODERN_UNITS = new TalmudicAndModernUnits();
    static {
        AREA_TALMUDIC_AND_MODERN_UNITS.setTalmudicUnitNames(TALMUDIC_AREA_UNITS_NAMES_LIST);
        AREA_TALMUDIC_AND_MODERN_UNITS.setTalmudicUnitRatios(TALMUDIC_AREA_UNITS_LIST);
        AREA_TALMUDIC_AND_MODERN_UNITS.setModernUnitNames(MODERN_AREA_UNITS_NAMES_LIST);
        AREA_TALMUDIC_AND_MODERN_UNITS.setModernUnitRatios(MODERN_AREA_UNITS_LIST);
    }

    /**
     * Weight ratios counted in PROTA, which is 1.0; MEA, TRAPIC and DINAR are built from PONDIUN,
     * so DINAR is 12 * 16 = 192 prota.
     */
    private static final double PONDIUN = 16.0;

    private static final double SHEKEL = 24.0 * 16;
    private static final double PROTA = 1.0;
    private static final double ISAR = 8.0;
    private static final double MEA = 2 * PONDIUN;
    private static final double TRAPIC = 6 * PONDIUN;
    private static final double DINAR = 12 * PONDIUN;
    private static final double SELA = 2 * SHEKEL;
    private static final double DARKON = 4 * SHEKEL;
    private static final double MANE = 50 * SHEKEL;

    private static final double[] TALMUDIC_WEIGHT_UNITS_LIST = new double[] {
            PROTA, ISAR, PONDIUN, MEA, TRAPIC, DINAR,
            SHEKEL, SELA, DARKON, MANE
    };
    private static final int[] TALMUDIC_WEIGHT_UNITS_NAMES_LIST = new int[] {
            R.string.mida_prota, R.string.mida_isar, R.string.mida_pondiun,
            R.string.mida_mea, R.string.mida_trapic, R.string.mida_dinar,
            R.string.mida_shekel, R.string.mida_sela, R.string.mida_darkon, R.string.mida_mane,
    };

    /**
     * One GRAM is 40 prota, so 1 DINAR (192 prota) converts to 192 / 40 = 4.8 grams.
     */
    private static final double GRAM = 40.0;
    private static final double KILOGRAM = 1000.0 * GRAM;
    private static final double POUND = 18144.0;

    private static final double[] MODERN_WEIGHT_UNITS_LIST = new double[] {
            GRAM, KILOGRAM, POUND
    };
    private static final int[] MODERN_WEIGHT_UNITS_NAMES_LIST = new int[] {
            R.string.mida_gram, R.string.mida_kilogram, R.string.mida_pound
    };

    public static final TalmudicAndModernUnits WEIGHT_TALMUDIC_AND_MODERN_UNITS = new TalmudicAndModernUnits();
    static {
        WEIGHT_TALMUDIC_AND_MODERN_UNITS.setTalmudicUnitNames(TALMUDIC_WEIGHT_UNITS_NAMES_LIST);
        WEIGHT_TALMUDIC_AND_MODERN_UNITS.setTalmudicUnitRatios(TALMUDIC_WEIGHT_UNITS_LIST);
        WEIGHT_TALMUDIC_AND_MODERN_UNITS.setModernUnitNames(MODERN_WEIGHT_UNITS_NAMES_LIST);
        WEIGHT_TALMUDIC_AND_MODERN_UNITS.setModernUnitRatios(MODERN_WEIGHT_UNITS_LIST);
    }


    /**
     * Input to convert: the two unit fields are string resource ids that must both appear in the
     * same group's name lists, and type and opinionBy default to the NA codes.
     */
    public static class ConvertData {

        public double fromUnitAmount;
        public int type = UNIT_TYPE_NA;
        public int fromUnitNameRes;
        public int toUnitNameRes;
        public int opinionBy;
    }

    /**
     * Cases have no break, so a case returns only when its group knows both units; otherwise
     * control drops into the next case below. A VOLUME request can thus be answered by the length,
     * area or weight group, while an AREA request tries only area and then weight. A type matching
     * no case returns DEFAULT_WRONG_VAL.
     */
    public static double convert(ConvertData data) {
        double result = DEFAULT_WRONG_VAL;
        // units not found in a group fall through to the following groups
        switch (data.type) {
            case UNIT_TYPE_VOLUME: {
                result = VOLUME_TALMUDIC_AND_MODERN_UNITS.convert(data);
                if (result != TalmudicAndModernUnits.DEFAULT_UNKNOWN_VAL) {
                    // Opinion scaling needs one unit from each list; two Talmudic or two modern
                    // units, or the RAV_HAYIM_NAE or NA opinion, return the plain ratio result.
                    if (VOLUME_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) && VOLUME_TALMUDIC_AND_MODERN_UNITS.isTalmudicUnit(data.toUnitNameRes) && data.opinionBy != OPINION_BY_RAV_HAYIM_NAE ||
                            VOLUME_TALMUDIC_AND_MODERN_UNITS.isTalmudicUnit(data.fromUnitNameRes) && VOLUME_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.toUnitNameRes) && data.opinionBy != OPINION_BY_RAV_HAYIM_NAE) {
                        if (data.opinionBy == OPINION_BY_HAZON_ISH) {
                            // Modern to Talmudic divides and Talmudic to modern multiplies, so
                            // each Talmudic unit counts as 1.728 times larger in modern terms: 1
                            // liter to REVIET is 17.3611 / 1.5 ≈ 11.57, then / 1.728 ≈ 6.70.
                            return VOLUME_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) ? result / 1.728 : result * 1.728;
                        } else if (data.opinionBy == OPINION_BY_RAMBAM) {
                            // Same direction rule with a factor below one, so each Talmudic unit
                            // counts as smaller in modern terms.
                            return VOLUME_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) ? result / 0.868055 : result * 0.868055;
                        }
                    }
                    return result;
                }
            }
            case UNIT_TYPE_LENGTH: {
                result = LENGTH_TALMUDIC_AND_MODERN_UNITS.convert(data);
                if (result != TalmudicAndModernUnits.DEFAULT_UNKNOWN_VAL) {
                    if (LENGTH_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) && LENGTH_TALMUDIC_AND_MODERN_UNITS.isTalmudicUnit(data.toUnitNameRes) && data.opinionBy != OPINION_BY_RAV_HAYIM_NAE ||
                            LENGTH_TALMUDIC_AND_MODERN_UNITS.isTalmudicUnit(data.fromUnitNameRes) && LENGTH_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.toUnitNameRes) && data.opinionBy != OPINION_BY_RAV_HAYIM_NAE) {
                        if (data.opinionBy == OPINION_BY_HAZON_ISH) {
                            // 1 AMA to METER is 24 / 50 = 0.48 plain, which becomes 0.48 * 1.2 =
                            // 0.576 here and 0.48 * 0.95 = 0.456 under RAMBAM below.
                            return LENGTH_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) ? result / 1.2 : result * 1.2;
                        } else if (data.opinionBy == OPINION_BY_RAMBAM) {
                            return LENGTH_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) ? result / 0.95 : result * 0.95;
                        }
                    }
                    return result;
                }
            }
            case UNIT_TYPE_AREA: {
                result = AREA_TALMUDIC_AND_MODERN_UNITS.convert(data);
                if (result != TalmudicAndModernUnits.DEFAULT_UNKNOWN_VAL) {
                    if (AREA_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) && AREA_TALMUDIC_AND_MODERN_UNITS.isTalmudicUnit(data.toUnitNameRes) && data.opinionBy != OPINION_BY_RAV_HAYIM_NAE ||
                            AREA_TALMUDIC_AND_MODERN_UNITS.isTalmudicUnit(data.fromUnitNameRes) && AREA_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.toUnitNameRes) && data.opinionBy != OPINION_BY_RAV_HAYIM_NAE) {
                        if (data.opinionBy == OPINION_BY_HAZON_ISH) {
                            // 1 BAIT_SEIA to SQUARE_METER is about 576 plain, about 829.4 with
                            // this factor and about 519.8 under RAMBAM.
                            return AREA_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) ? result / 1.44 : result * 1.44;
                        } else if (data.opinionBy == OPINION_BY_RAMBAM) {
                            return AREA_TALMUDIC_AND_MODERN_UNITS.isModernUnit(data.fromUnitNameRes) ? result / 0.9025 : result * 0.9025;
                        }
                    }
                    return result;
                }
            }
            case UNIT_TYPE_WEIGHT: {
                // Weight has no opinion scaling; it is also the last case, so a miss here leaves
                // the switch.
                result = WEIGHT_TALMUDIC_AND_MODERN_UNITS.convert(data);
                if (result != TalmudicAndModernUnits.DEFAULT_UNKNOWN_VAL) {
                    return result;
                }
            }
        }
        return DEFAULT_WRONG_VAL;
    }


    /**
     * Holds one kind's units as two pairs of parallel arrays, names and ratios, one pair Talmudic
     * and one modern, all against a common base. The arrays stay empty until the setters run, so
     * an unconfigured instance knows no units and convert returns DEFAULT_UNKNOWN_VAL.
     */
    public static class TalmudicAndModernUnits {

        /**
         * Sentinel for an id found in neither list; convert returns it when either unit is
         * missing.
         */
        private static final double DEFAULT_UNKNOWN_VAL = -1.0;

        private int[] talmudicUnitNames = new int[0];
        private double[] talmudicUnitRatios = new double[0];

        private int[] modernUnitNames = new int[0];
        private double[] modernUnitRatios = new double[0];

        TalmudicAndModernUnits() {
        }

        /**
         * Keeps the given array itself, so later writes to it show here; it must match the ratio
         * array in order and length.
         */
        void setTalmudicUnitNames(int[] talmudicUnitNames) {
            this.talmudicUnitNames = talmudicUnitNames;
        }

        void setTalmudicUnitRatios(double[] talmudicUnitRatios) {
            this.talmudicUnitRatios = talmudicUnitRatios;
        }

        void setModernUnitNames(int[] modernUnitNames) {
            this.modernUnitNames = modernUnitNames;
        }

        void setModernUnitRatios(double[] modernUnitRatios) {
            this.modernUnitRatios = modernUnitRatios;
        }

        /**
         * Talmudic names are searched before modern ones, so an id present in both lists takes its
         * Talmudic ratio.
         */
        public double convert(ConvertData data) {
            double ratioFrom = talmudicUnitRatioByName(data.fromUnitNameRes);
            if (ratioFrom == DEFAULT_UNKNOWN_VAL) {
                ratioFrom = modernUnitRatioByName(data.fromUnitNameRes);
            }
            double ratioTo = talmudicUnitRatioByName(data.toUnitNameRes);
            if (ratioTo == DEFAULT_UNKNOWN_VAL) {
                ratioTo = modernUnitRatioByName(data.toUnitNameRes);
            }
            if (ratioFrom != DEFAULT_UNKNOWN_VAL && ratioTo != DEFAULT_UNKNOWN_VAL) {
                // For example, 3 ZERET to TEFACH is (12 / 4) * 3 = 9.
                return (ratioFrom / ratioTo) * data.fromUnitAmount;
            }
            return DEFAULT_UNKNOWN_VAL;
        }

        private double talmudicUnitRatioByName(int nameRes) {
            // Linear scan where the first matching index wins; the ratios array must be at least
            // as long as the names array, or a match past its end throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < talmudicUnitNames.length; i++) {
                if (talmudicUnitNames[i] == nameRes) {
                    return talmudicUnitRatios[i];
                }
            }
            return DEFAULT_UNKNOWN_VAL;
        }

        private double modernUnitRatioByName(int nameRes) {
            for (int i = 0; i < modernUnitNames.length; i++) {
                if (modernUnitNames[i] == nameRes) {
                    return modernUnitRatios[i];
                }
            }
            return DEFAULT_UNKNOWN_VAL;
        }

        /**
         * Used with isModernUnit by the outer convert to decide whether opinion scaling applies.
         */
        public boolean isTalmudicUnit(int nameRes) {
            return talmudicUnitRatioByName(nameRes) != DEFAULT_UNKNOWN_VAL;
        }

        public boolean isModernUnit(int nameRes) {
            return modernUnitRatioByName(nameRes) != DEFAULT_UNKNOWN_VAL;
        }

        /**
         * Returns a new array with Talmudic ids first, then modern ones, each in declared order;
         * for length this is 9 + 8 = 17 entries.
         */
        public int[] getUnitNames() {
            int[] res = new int[talmudicUnitNames.length + modernUnitNames.length];
            int index = 0;
            for (int i = 0; i < talmudicUnitNames.length; i++, index++) {
                res[index] = talmudicUnitNames[i];
            }
            for (int i = 0; i < modernUnitNames.length; i++, index++) {
                res[index] = modernUnitNames[i];
            }
            return res;
        }
    }


    /**
     * Source-only marker annotations with no elements; nothing here reads them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UnitType{}

    @Retention(RetentionPolicy.SOURCE)
    public @interface OpinionBy{}

}
