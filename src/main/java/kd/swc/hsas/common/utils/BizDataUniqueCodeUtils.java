/*
 * The unique code of a business-data row (field bizuniquecode of hsas_recurbizdata and
 * hsas_nonrecurbizdata): the row's identify number and its business item id, joined by "_". The
 * same code may be used under two business items, so the item is part of the key. The format is
 * not revealed by any caller; it was chosen.
 */
package kd.swc.hsas.common.utils;

public final class BizDataUniqueCodeUtils {

    private BizDataUniqueCodeUtils() {
    }

    public static String getBizDataUniqueCode(String identifyNumber, Long bizItemId) {
        return identifyNumber + "_" + bizItemId;
    }
}
