/*
 * Stand-in for the payroll base module's ItemDataUtils: the scale and rounding mode of an item
 * value from the ids of its precision and rounding records (DataPrecisionEnum, DataRoundEnum).
 */
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.swc.hsbp.common.enums.DataPrecisionEnum;
import kd.swc.hsbp.common.enums.DataRoundEnum;

public class ItemDataUtils {

    private ItemDataUtils() {
    }

    /** The number of decimals of the precision record; null or an unknown id gives 0. */
    public static int getScal(Long precisionId) {
        return DataPrecisionEnum.scaleById(precisionId);
    }

    /**
     * ROUND gives HALF_UP, ROUNDDOWN gives DOWN and ROUNDUP gives UP; null or an unknown id falls
     * back to HALF_UP, as the project's own rounding code does.
     */
    public static RoundingMode getRoundingMode(Long roundId) {
        if (roundId == null) {
            return RoundingMode.HALF_UP;
        }
        if (DataRoundEnum.ROUNDDOWN.getDbId() == roundId.longValue()) {
            return RoundingMode.DOWN;
        }
        if (DataRoundEnum.ROUNDUP.getDbId() == roundId.longValue()) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }
}
