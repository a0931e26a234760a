/*
 * Stand-in for the payroll base module's DataPrecisionEnum: the preset decimal precisions, keyed by
 * the id of their precision record. No caller reveals the ids; they are chosen here as 1010 for
 * scale 0 up to 1110 for scale 10, in steps of 10 like the data type and rounding ids.
 */
package kd.swc.hsbp.common.enums;

public enum DataPrecisionEnum {

    SCALE_0(1010L, 0),
    SCALE_1(1020L, 1),
    SCALE_2(1030L, 2),
    SCALE_3(1040L, 3),
    SCALE_4(1050L, 4),
    SCALE_5(1060L, 5),
    SCALE_6(1070L, 6),
    SCALE_7(1080L, 7),
    SCALE_8(1090L, 8),
    SCALE_9(1100L, 9),
    SCALE_10(1110L, 10);

    private final long dbId;
    private final int scale;

    DataPrecisionEnum(long dbId, int scale) {
        this.dbId = dbId;
        this.scale = scale;
    }

    /**
     * The number of decimals of the precision with the given id. A null or unknown id gives 0,
     * as a missing precision record does elsewhere in the project (AccResultDetailHelper).
     */
    public static int scaleById(Long id) {
        if (id == null) {
            return 0;
        }
        for (DataPrecisionEnum precision : values()) {
            if (precision.dbId == id.longValue()) {
                return precision.scale;
            }
        }
        return 0;
    }
}
