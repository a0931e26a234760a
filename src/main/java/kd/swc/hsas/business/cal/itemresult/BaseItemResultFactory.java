/*
 * Base of the item-result factories: holds the calculation table, whether the calculation is
 * prorated and the calculation currency (its amtprecision and id are read), fills the common part
 * of a result DTO, and maps an item's rounding record to a rounding mode the way the result-cover
 * code does (1010 half up, 1020 down, 1030 up, anything else half up).
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;

public abstract class BaseItemResultFactory {

    private final Long calTableId;
    private final Boolean isProration;
    private final DynamicObject currency;

    protected BaseItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency) {
        this.calTableId = calTableId;
        this.isProration = isProration;
        this.currency = currency;
    }

    /**
     * @param dataTypeMap data type id of an item to its display type (a SaveDataTypeEnum code)
     */
    public abstract List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap);

    public Long getCalTableId() {
        return calTableId;
    }

    public boolean isProration() {
        return Boolean.TRUE.equals(isProration);
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    protected void setBaseItemResultData(BaseItemResultDTO dto, Long itemId, String showType, String itemResult,
            Date startDate, Date endDate, String calBlock) {
        dto.setItemId(itemId);
        dto.setDataType(showType);
        dto.setItemResult(itemResult);
        dto.setStartDate(startDate);
        dto.setEndDate(endDate);
        dto.setCalBlock(calBlock);
    }

    protected RoundingMode getRoundingMode(Long dataRoundId) {
        long roundId = dataRoundId == null ? 0L : dataRoundId;
        if (roundId == 1020L) {
            return RoundingMode.DOWN;
        } else if (roundId == 1030L) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }
}
