/*
 * Fills dynamic columns of business data records with their non-recurring item values.
 * getBizDataRecordDatas walks the records in batches of 500 ids and queries each batch through
 * BizDataRecordListHelper. The returned rows are joined back to their record by id and filtered to
 * the requested item ids. Each value is converted by its item's data type and written to the
 * record under the lowercased item number. The records are changed in place, and nothing is
 * returned.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

public class BizDataRecordListService {
    public final Log log = LogFactory.getLog(BizDataRecordListService.class);
    //每批次查询业务数据记录大小个数
    private final int bizDataQuerySize = 500;

    public void getBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas, Map<Long, String> dataTypeMap,
        Set<String> bizItemIdSet) {
        log.info("start getBizDataRecordDatas recordData count is:{}", bizDataRecordDatas.size());
        BizDataRecordListHelper helper = new BizDataRecordListHelper();
        Set<Long> bizDataRecordIdSet = new HashSet<>(bizDataRecordDatas.size());
        // Start dates are pooled per batch, so records sharing a date add a single entry.
        Set<Date> bizDataRecordBsedSet = new HashSet<>(16);
        long startTime = System.currentTimeMillis();
        for (DynamicObject bizDataRecordObj : bizDataRecordDatas) {
            // Empty entries are skipped and never count toward the batch size.
            if (!SWCObjectUtils.isEmpty(bizDataRecordObj)) {
                bizDataRecordIdSet.add(bizDataRecordObj.getLong("id"));
                bizDataRecordBsedSet.add(bizDataRecordObj.getDate("startdate"));
            }
            // For example, 1,203 records with distinct ids give queries of 500 and 500 here, then
            // 203 after the loop.
            if (bizDataRecordIdSet.size() == bizDataQuerySize) {
                // 查询数据，并转换到业务主表
                doGetBizDataRecordDatas(bizDataRecordDatas, helper, bizDataRecordIdSet, bizDataRecordBsedSet,
                    dataTypeMap, bizItemIdSet);
                // Both sets are cleared so the next batch starts empty; the whole collection is
                // still passed along, since matching is done by id.
                bizDataRecordIdSet.clear();
                bizDataRecordBsedSet.clear();
            }
        }
        // Catches the remainder smaller than a full batch; with no records, no query runs.
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
            doGetBizDataRecordDatas(bizDataRecordDatas, helper, bizDataRecordIdSet, bizDataRecordBsedSet, dataTypeMap,
                bizItemIdSet);
        }
        log.info("last batch getBizDataRecordDatas recordData usetime:{}", (System.currentTimeMillis() - startTime));
    }

    private void doGetBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas, BizDataRecordListHelper helper,
        Set<Long> bizDataRecordIdSet, Set<Date> bizDataRecordBsedSet, Map<Long, String> dataTypeMap,
        Set<String> bizItemIdSet) {
        DynamicObject[] nonRecurBizDatas = helper.batchQueryNonBizDataRecordDatasNew(bizDataRecordIdSet, bizDataRecordBsedSet);
        // 设置非定期业务数据值
        buildBizDataRecordDatas(bizDataRecordDatas, nonRecurBizDatas, dataTypeMap, bizItemIdSet);
    }

    /**
     * 按业务数据记录ID映射，设置非定期业务数据值
     */
    private void buildBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas,
        DynamicObject[] nonBizDataRecordDataList, Map<Long, String> dataTypeMap, Set<String> bizItemIdSet) {
        // No rows means no column is touched.
        if (nonBizDataRecordDataList == null || nonBizDataRecordDataList.length == 0) {
            return;
        }
        // 不采用嵌套循环，将所有的业务数据记录以ID映射成Map
        Map<Long, DynamicObject> bizDataRecordMap = new HashMap<>(bizDataRecordDatas.size());
        for(DynamicObject bizDataRecordObj: bizDataRecordDatas){
            Long bizDataRecordId = bizDataRecordObj.getLong("id");
            bizDataRecordMap.put(bizDataRecordId, bizDataRecordObj);
        }
        for (DynamicObject nonRecurBizDataObj : nonBizDataRecordDataList) {
            Long bizDataRecordId = nonRecurBizDataObj.getLong("bizdatarecord");
            DynamicObject bizDataRecordObj = bizDataRecordMap.get(bizDataRecordId);
            // Rows whose record is not in the collection are dropped.
            if (bizDataRecordObj != null) {
                buildBizDataRecordDatas(nonRecurBizDataObj, bizDataRecordObj, dataTypeMap, bizItemIdSet);
            }
        }
    }

    private void
        buildBizDataRecordDatas(DynamicObject nonRecurBizDataObj, DynamicObject bizDataRecordObj,
            Map<Long, String> dataTypeMap, Set<String> bizItemIdSet) {
        DynamicObject bizItemObj = nonRecurBizDataObj.getDynamicObject("bizitem");

        String bizItemIdStr = bizItemObj.getString("id");
        // Items outside the requested set are ignored, and ids are compared as strings.
        if (!bizItemIdSet.contains(bizItemIdStr)) {
            return;
        }

        String bizItemNumber = bizItemObj.getString("number");
        String columnKey = bizItemNumber.toLowerCase();
        String bizItemVal = nonRecurBizDataObj.getString("datavalue");
        DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
        // The type map is keyed by datatype id; a datatype absent from it, or mapped to an empty
        // code, leaves the column unset.
        String dataType = dataTypeMap.get(dataTypeObj.getLong("id"));
        if (SWCStringUtils.isEmpty(dataType)) {
            return;
        }
        // 根据数据类型获取实际值,并设置dataentity
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            // Text is stored as is, and numbers as BigDecimal, which throws NumberFormatException
            // for a non-numeric value.
            bizDataRecordObj.set(columnKey, bizItemVal);
        } else if (SWCShowType.NUM.getCode().equals(dataType)) {
            bizDataRecordObj.set(columnKey, new BigDecimal(bizItemVal));
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                bizDataRecordObj.set(columnKey, SWCDateTimeUtils.parseDate(bizItemVal, "yyy-MM-dd"));
            } catch (ParseException e) {
                log.error(e.getMessage());
                // A date that fails to parse aborts the whole fill with a business exception
                // carrying the full stack trace.
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            DynamicObject currencyObj = nonRecurBizDataObj.getDynamicObject("currency");
            if (SWCObjectUtils.isEmpty(currencyObj)) {
                // An amount without a currency is left unset, since its precision is unknown.
                return;
            }
            int amtprecision = currencyObj.getInt("amtprecision");
            // The amount is stored as a formatted string, not as a number.
            bizDataRecordObj.set(columnKey, getAmountValueByAmtprecision(amtprecision, bizItemVal));
        }
    }

    /**
     * 根据币别的小数位数获取值
     *
     * @param amtprecision 币别的小数位数
     * @param dataValue 原始值
     * @return 返回处理后的值
     */
    private String getAmountValueByAmtprecision(int amtprecision, String dataValue) {
        // The pattern fixes exactly amtprecision decimals; for example, precision 2 turns
        // "12.3456" into "12.35" and "5" into "5.00".
        String amtStr = getAmtprecision(amtprecision);
        DecimalFormat format = new DecimalFormat(amtStr);
        // DecimalFormat rounds half-even by default, so "0.125" at precision 2 gives "0.12".
        return format.format(new BigDecimal(dataValue));
    }

    private String getAmtprecision(int amtprecision) {
        switch (amtprecision) {
            case 0:
                return "0";
            case 1:
                return "0.0";
            case 2:
                return "0.00";
            case 3:
                return "0.000";
            case 4:
                return "0.0000";
            case 5:
                return "0.00000";
            case 6:
                return "0.000000";
            case 7:
                return "0.0000000";
            case 8:
                return "0.00000000";
            case 9:
                return "0.000000000";
            case 10:
                return "0.0000000000";
            default:
                // Precisions outside 0 to 10, including negatives, fall back to four decimals.
                return "0.0000";
        }
    }
}
