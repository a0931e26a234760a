/*
 * Applies status write-back requests to the entries of one agent pay bill and answers with result
 * records. doHandle keys the requests by source entry id, using a catch-all key for requests
 * without one. It matches each bill entry to a request, maps the source status to a paystate value
 * and sets that value on the entry. The matched entries, keyed by pay detail id, then go with the
 * bill to updatePayStatus. handle wraps this flow, and any exception turns every request into a
 * failure record carrying the exception message.
 */
package kd.swc.hsas.business.agencypay.skywriteback.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.business.agencypay.skywriteback.vo.SKYWriteBackParam;
import kd.swc.hsas.business.agencypay.skywriteback.vo.SKYWriteBackResult;
import kd.swc.hsas.business.agencypay.skywriteback.vo.SKYWriteBackResultData;
import kd.swc.hsas.business.agencypay.skywriteback.vo.SKYWriteBackStatusDataRet;

/**
 * SKY回写业务处理
 */
public class SKYWriteBackHandler {

    private final Log logger = LogFactory.getLog(getClass());

    /** 来源单据全部分录匹配标志 */
    private static final Long ALL_ENTRY_MATCH_KEY = -1L;

    // 来源单据状态：已成功
    private static final String STATUS_PAID = "2";

    // 来源单据状态：处理中
    private static final String STATUS_PAYING = "5";

    // 来源单据状态：已作废
    private static final String STATUS_CANCELLED = "3";

    /**
     * 处理回写
     *
     * @param params 回写参数列表
     * @param bill 单据主表动态对象
     * @return 回写结果
     */
    public SKYWriteBackResult handle(List<SKYWriteBackParam> params, DynamicObject bill) {
        // A null or empty list returns a result with no data and touches neither the bill nor the
        // pay details.
        SKYWriteBackResult result = new SKYWriteBackResult();
        if (CollectionUtils.isEmpty(params)) {
            logger.info("[SKYWriteBack]{} handle params is empty", this.getClass().getSimpleName());
            return result;
        }
        logger.info("[SKYWriteBack]{} handle start, params size: {}", this.getClass().getSimpleName(), params.size());
        try {
            // doHandle returns empty data when no bill entry matched any request; every request is
            // then still reported as succeeded.
            result = doHandle(params, bill);
            // 没有返回结果数据时，为所有参数构建成功结果
            if (result.getData() == null || result.getData().isEmpty()) {
                result = new SKYWriteBackResult();
                for (SKYWriteBackParam param : params) {
                    result.addData(buildSuccessResult(param));
                }
            }
            logger.info("[SKYWriteBack]{} handle success", this.getClass().getSimpleName());
        } catch (Exception e) {
            logger.error("[SKYWriteBack]{} handle error: {}", this.getClass().getSimpleName(), e.getMessage(), e);
            // Records built before the exception are discarded, and each request gets a failure
            // record with the same message.
            result = new SKYWriteBackResult();
            for (SKYWriteBackParam param : params) {
                result.addData(buildFailResult(param, e.getMessage()));
            }
        }
        return result;
    }

    /**
     * 执行具体回写业务逻辑：按分录匹配参数，更新支付状态
     *
     * @param params 回写参数列表
     * @param bill 单据主表动态对象
     * @return 回写结果
     */
    private SKYWriteBackResult doHandle(List<SKYWriteBackParam> params, DynamicObject bill) {
        // Later requests with the same source entry id, or several requests without one, overwrite
        // earlier ones, so only the last request per key survives.
        Map<Long, SKYWriteBackParam> statusMap = buildParamStatusMap(params);
        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
        SKYWriteBackResult result = new SKYWriteBackResult();
        // 收集支付明细id和数据实体，用于后续更新paystatus。
        Map<Long, DynamicObject> payDetailEntryMap = new HashMap<>(params.size());
        for (DynamicObject entry : entryCol) {
            Long sourceEntryId = entry.getLong("id");
            // A request aimed at this entry takes precedence over the catch-all request; entries
            // matching neither are skipped and left unchanged.
            SKYWriteBackParam param = getParamByEntryId(statusMap, sourceEntryId);
            // A catch-all request that matches several entries produces one success record per
            // entry, while a request matching no entry produces none.
            if (param != null) {
                String mappedStatus = mapStatus(param.getStatus());
                // An unmapped status yields a failure record for this entry and keeps its paystate
                // and pay detail out of the update.
                if (mappedStatus == null) {
                    logger.warn("[SKYWriteBack] unknown status, param: {}", param);
                    result.addData(buildFailResult(param, "unknown status: " + param.getStatus()));
                    continue;
                }
                // Only entries collected here, keyed by their pay detail id, have their pay
                // details queried and passed on to updatePayStatus.
                Long detailId = entry.getLong("paydetail.id");
                payDetailEntryMap.put(detailId, entry);
                entry.set("paystate", mappedStatus);
                // A fail reason is written only for the cancelled mapping; other states keep
                // whatever failreason the entry already holds.
                if ("-1".equals(mappedStatus)) {
                    entry.set("failreason", param.getDescription());
                }
                // 默认回写成功
                result.addData(buildSuccessResult(param));
            }
        }
        // 回写支付明细及单据的支付状态
        DynamicObject[] detailDyns = AgentPayResultWriteBackHelper.queryPayDetailDyns(payDetailEntryMap.keySet());
        // The bill goes in as the only bill, so its entries, already changed in memory above, are
        // handed on together with the queried pay details.
        AgentPayResultWriteBackHelper.updatePayStatus(new DynamicObject[] {bill}, detailDyns, payDetailEntryMap);
        logger.info("[SKYWriteBack] doHandle payDetailEntryMap size: {}", payDetailEntryMap.size());
        return result;
    }

    /**
     * 构建回写成功结果
     */
    protected SKYWriteBackResultData buildSuccessResult(SKYWriteBackParam param) {
        SKYWriteBackStatusDataRet statusDataRet = new SKYWriteBackStatusDataRet();
        statusDataRet.setDealStatus(true);
        SKYWriteBackResultData data = new SKYWriteBackResultData(statusDataRet);
        // Echoes the request's ids, status and description so the caller can pair each record with
        // its request.
        copyParamToResult(param, data);
        return data;
    }

    /**
     * 构建回写失败结果
     */
    public SKYWriteBackResultData buildFailResult(SKYWriteBackParam param, String errorMsg) {
        SKYWriteBackStatusDataRet statusDataRet = new SKYWriteBackStatusDataRet();
        statusDataRet.setDealStatus(false);
        statusDataRet.setErrorMsg(errorMsg);
        SKYWriteBackResultData data = new SKYWriteBackResultData(statusDataRet);
        copyParamToResult(param, data);
        return data;
    }

    /**
     * 将请求参数中的业务信息复制到结果数据中
     */
    private void copyParamToResult(SKYWriteBackParam param, SKYWriteBackResultData data) {
        // A null request leaves the record as it is, so a record built from a null request carries
        // only its deal status.
        if (param == null || data == null) {
            return;
        }
        data.setSourceBillId(param.getSourceBillId());
        data.setSourceBillNumber(param.getSourceBillNumber());
        data.setSourceEntryId(param.getSourceEntryId());
        data.setEntryId(param.getEntryId());
        data.setStatus(param.getStatus());
        data.setDescription(param.getDescription());
    }

    /**
     * 将来源单据状态映射为分录的支付状态（paystate 字段值）
     *
     * @param sourceStatus 来源单据状态
     * @return paystate 字段值，无法映射时返回 null
     */
    private String mapStatus(String sourceStatus) {
        if (sourceStatus == null) {
            return null;
        }
        // Any status outside "2", "5" and "3", such as "4", returns null, which doHandle reports
        // as an unknown status.
        switch (sourceStatus) {
            case STATUS_PAID:
                return "1";
            case STATUS_PAYING:
                return "0";
            case STATUS_CANCELLED:
                return "-1";
            default:
                return null;
        }
    }

    /**
     * 构建请求参数状态映射表，key 为来源的分录 ID，默认匹配以 ALL_ENTRY_MATCH_KEY 为 key
     *
     * @param params 来源单据回写请求参数列表
     * @return key 为 sourceEntryId（全部匹配以 ALL_ENTRY_MATCH_KEY）的参数 map
     */
    protected Map<Long, SKYWriteBackParam> buildParamStatusMap(List<SKYWriteBackParam> params) {
        Map<Long, SKYWriteBackParam> statusMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(params)) {
            return statusMap;
        }
        for (SKYWriteBackParam param : params) {
            Long sourceEntryId = param.getSourceEntryId();
            // A null source entry id makes the request apply to every bill entry that has no
            // request of its own.
            Long key = sourceEntryId != null ? sourceEntryId : ALL_ENTRY_MATCH_KEY;
            statusMap.put(key, param);
        }
        return statusMap;
    }

    /**
     * 根据分录 ID 获取对应的参数对象。
     * 若对应的参数不存在，则使用 ALL_ENTRY_MATCH_KEY 的参数作为默认匹配。
     *
     * @param statusMap 来源请求参数状态映射表
     * @param sourceEntryId 分录 ID
     * @return 来源单据回写请求参数，未能获取到时返回 null
     */
    protected SKYWriteBackParam getParamByEntryId(Map<Long, SKYWriteBackParam> statusMap, Long sourceEntryId) {
        // An exact match on the entry id is returned first; otherwise the catch-all request is
        // returned, or null when the batch had none.
        if (statusMap.containsKey(sourceEntryId)) {
            return statusMap.get(sourceEntryId);
        }
        return statusMap.get(ALL_ENTRY_MATCH_KEY);
    }
}
