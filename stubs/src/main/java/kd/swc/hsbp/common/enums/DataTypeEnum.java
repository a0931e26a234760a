/*
 * Stand-in for the payroll base module's DataTypeEnum: the preset data types of salary items and
 * accumulators, keyed by the id of their data type record. The ids 1010 (numeric), 1020 (amount),
 * 1030 (text) and 1050 (date) are the ones other project code compares with; LONG (integer) is
 * not revealed and is given 1040, the free slot between them. getDbId is a primitive long, as
 * callers compare it with == against boxed Longs.
 */
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {

    NUMBERIC(1010L),
    AMOUNT(1020L),
    STRING(1030L),
    LONG(1040L),
    DATE(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }

    /** The type with the given id, or null for null or an unknown id. */
    public static DataTypeEnum getDataTypeById(Long id) {
        if (id == null) {
            return null;
        }
        for (DataTypeEnum type : values()) {
            if (type.dbId == id.longValue()) {
                return type;
            }
        }
        return null;
    }
}
