/*
 * Turns an incoming pay-result payload into AgentPayResult objects, writes their pay state back
 * onto agent pay bill entries, and reports a code and a message. handPayResult calls parseParam,
 * then writeResultToAgentBill, then builds the message from the results that recorded a write-back
 * failure. Subclasses steer this flow through the protected hooks. Inside the write-back,
 * fillAgentPayResults runs first, then each result is matched to a bill entry by entry id and
 * vetted by validateAgentPayBill. Pay details are loaded, checked and handed to updatePayStatus
 * only when every result passes, so one bad result stops the whole batch from being written.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

/**
 * 支付结果统一接口基类
 */
public abstract class AgentPayResultBaseHandler implements IAgentPayResultHandler {
    private static final Log logger = LogFactory.getLog(AgentPayResultBaseHandler.class);

    @Override
    public Object handPayResult(Map<String, Object> param) {
        // Code stays "0" only when no result failed and no exception occurred; any non-empty
        // message, whether joined failure reasons or the exception text, switches it to "500".
        String code = "0";
        String errorInfo;
        try {
            List<AgentPayResult> agentPayResults = parseParam(param);
            writeResultToAgentBill(agentPayResults, isOnlyValidate());
            errorInfo = getReturnMsg(agentPayResults);
            logger.info("[PayResult]AgentPayResultBaseHandler handPayResult agentPayResults is {}.", agentPayResults);
        } catch (Exception e) {
            logger.info("[PayResult]AgentPayResultBaseHandler handPayResult error:{}", e);
            // An exception anywhere in parsing or writing back becomes a localized message that
            // carries the exception text, instead of propagating to the caller.
            errorInfo = ResManager.loadKDString("薪酬回写异常：%s。",
                "AgentPayResultBaseHandler_0", "swc-hsas-business", new Object[]{e.getMessage()});
        }
        if (!StringUtils.isEmpty(errorInfo)) {
            code = "500";
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put("code", code);
        resultMap.put("errorInfo", errorInfo);
        return resultMap;
    }

    protected void writeResultToAgentBill(List<AgentPayResult> agentPayResults, boolean isOnlyValidate) {
        if (CollectionUtils.isEmpty(agentPayResults)) {
            logger.info("[PayResult]AgentPayResultBaseHandler writeResultToAgentBill agentPayResults is null...");
            return;
        }
        DynamicObject[] billDyns = AgentPayResultWriteBackHelper.queryAgentPayBill(agentPayResults);
        Map<Long, DynamicObject> dbAgentPayBillEntryDyn = AgentPayResultWriteBackHelper.transToPayBillEntryMap(billDyns);
        Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap = Maps.newHashMapWithExpectedSize(agentPayResults.size());
        // Runs before the entry checks, so subclass validation can rely on values derived here,
        // such as employee ids.
        fillAgentPayResults(agentPayResults);
        boolean isValid = true;
        for (AgentPayResult payResult : agentPayResults) {
            long entryId = payResult.getPayBillEntryId();
            DynamicObject entryDyn = dbAgentPayBillEntryDyn.get(entryId);
            // A result whose entry id is absent from the queried bills is marked failed, but the
            // loop goes on so that every result collects its own reason.
            if (entryDyn == null) {
                payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.COMMON_DATANOTEXIST.getErrorMsg());
                isValid = false;
                continue;
            }
            if (!validateAgentPayBill(payResult, entryDyn)) {
                isValid = false;
                continue;
            }
            long detailId = entryDyn.getLong("paydetail.id");
            payResult.setDetailId(detailId);
            payDetailIdAndAgentEntryDynMap.put(detailId, entryDyn);
            // Pay state and fail reason are set only on the in-memory entry; they reach
            // updatePayStatus further down, and only when all checks pass.
            entryDyn.set("paystate", payResult.getPayState());
            entryDyn.set("failreason", payResult.getFailReason());
        }
        // Stops on any failed result, or in validate-only mode when the subclass asks to end after
        // the entry checks; in both cases nothing is written.
        if (!isValid || (isOnlyValidate && isFinishValidate())) {
            return;
        }
        DynamicObject[] detailDyns = AgentPayResultWriteBackHelper.queryPayDetailDyns(payDetailIdAndAgentEntryDynMap.keySet());
        Map<Long, DynamicObject> payDetailDynMap = AgentPayResultWriteBackHelper.transToIdAndDynMap(detailDyns);
        isValid = validatePayDetail(agentPayResults, payDetailDynMap);
        // In validate-only mode without the early finish, pay details are still checked, but the
        // update is skipped.
        if (isValid && !isOnlyValidate) {
            AgentPayResultWriteBackHelper.updatePayStatus(billDyns, detailDyns, payDetailIdAndAgentEntryDynMap);
        }
    }

    /**
     * 只做校验时，是否在代发单分录校验后即结束校验（不再校验支付明细）
     */
    protected boolean isFinishValidate() {
        return false;
    }

    protected boolean validatePayDetail(List<AgentPayResult> agentPayResults, Map<Long, DynamicObject> payDetailDynMap) {
        return true;
    }

    protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn) {
        return true;
    }

    /**
     * 是否只做校验，不进行回写
     */
    protected boolean isOnlyValidate() {
        return false;
    }

    protected abstract List<AgentPayResult> parseParam(Map<String, Object> param);

    protected abstract void fillAgentPayResult(AgentPayResult agentPayResult);

    protected void fillAgentPayResults(List<AgentPayResult> agentPayResults) {
    }

    private String getReturnMsg(List<AgentPayResult> agentPayResults) {
        if (CollectionUtils.isEmpty(agentPayResults)) {
            return "";
        }
        // Joins the reasons of every result not marked successful with ';'. Each reason may
        // already hold several ';'-joined messages, and a list where every result succeeded yields
        // an empty string.
        List<String> msgs = agentPayResults.stream().filter(obj -> !obj.isWriteBackSuccess())
            .map(AgentPayResult::getBackFailReason).collect(Collectors.toList());
        return String.join(";", msgs);
    }
}
