/*
 * Stand-in for the payroll base module's DataRoundEnum: the preset rounding methods, keyed by the
 * id of their rounding record. The ids are the ones other project code uses (CalResultCoverImportTask:
 * 1010 rounds half up, 1020 rounds down, 1030 rounds up). getDbId is a primitive long.
 */
package kd.swc.hsbp.common.enums;

public enum DataRoundEnum {

    ROUND(1010L),
    ROUNDDOWN(1020L),
    ROUNDUP(1030L);

    private final long dbId;

    DataRoundEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
