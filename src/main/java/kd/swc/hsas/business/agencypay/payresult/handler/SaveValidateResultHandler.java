/*
 * Validate-only pay-result handler: it resolves employee ids from user ids and checks each result
 * against its agent pay bill entry. Because isOnlyValidate and isFinishValidate both return true,
 * it stops before pay details are loaded or anything is written.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;
import kd.swc.hsbp.business.employee.EmployeeHelper;

public class SaveValidateResultHandler extends AgentPayResultForDynParamHandler {
    @Override
    protected void fillAgentPayResult(AgentPayResult agentPayResult) {
    }

    @Override
    protected void fillAgentPayResults(List<AgentPayResult> agentPayResults) {
        Set<Long> userIdSet = agentPayResults.stream().map(AgentPayResult::getUserId).collect(Collectors.toSet());
        // Users with no mapped employee get 0, so they fail the employee comparison below unless
        // the entry's employee id is also 0.
        Map<Long, Long> userEmployeeIdMap = EmployeeHelper.getEmployeeIdMapByUserIds(userIdSet);
        agentPayResults.forEach(data -> {
            Long employeeId = userEmployeeIdMap.getOrDefault(data.getUserId(), 0L);
            data.setEmployeeId(employeeId);
        });
    }

    @Override
    protected boolean isOnlyValidate() {
        return true;
    }

    @Override
    protected boolean isFinishValidate() {
        return true;
    }

    @Override
    protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn) {
        Long employeeId = payResult.getEmployeeId();
        // Checks run in the order employee, currency, amount, current pay state; the first
        // mismatch records one message and returns, so later mismatches are not reported.
        if (!employeeId.equals(entryDyn.getLong("salaryfilehis.employee.id"))) {
            payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_ERROR.getErrorMsg());
            return false;
        }
        Long currencyId = payResult.getPayCurrencyId();
        if (!currencyId.equals(entryDyn.getLong("paydetail.paycurrency.id"))) {
            payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_ERROR.getErrorMsg());
            return false;
        }
        BigDecimal payAmount = payResult.getPayAmount();
        // Amounts are compared by value regardless of scale, so an amount of 100.0 against 100.00
        // counts as a match.
        BigDecimal entryPayAmount = entryDyn.getBigDecimal("paydetail.payamount");
        if (entryPayAmount == null || payAmount.compareTo(entryPayAmount) != 0) {
            payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_ERROR.getErrorMsg());
            return false;
        }
        String payState = entryDyn.getString("paystate");
        // An entry already in state "1" or "-1" is rejected as a repeat; any other state,
        // including an empty one, passes.
        if (StringUtils.equals(payState, "1") || StringUtils.equals(payState, "-1")) {
            payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_REPEAT.getErrorMsg());
            return false;
        }
        return true;
    }
}
