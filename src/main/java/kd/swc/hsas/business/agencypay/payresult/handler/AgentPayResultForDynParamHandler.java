/*
 * A pay-result handler whose input is finance's agency-pay bills themselves: the param holds, under
 * "bills", one bill (DynamicObject), an array or a collection of them. Each entry of a finance bill
 * pays one entry of a salary agency-pay bill and becomes one AgentPayResult: the salary bill and
 * entry (sourcebillid, sourceentryid), the pay state ("1" paid, "-1" failed, else "0" in progress,
 * from paystatus) with its fail reason, the payee user, amount and currency, and the finance entry
 * id. The key and the finance field names are those of the finance stand-in (chosen; not revealed
 * by a caller).
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;
import kd.swc.hsbp.common.util.SWCStringUtils;

public abstract class AgentPayResultForDynParamHandler extends AgentPayResultBaseHandler {

    public static final String PARAM_BILLS = "bills";

    @Override
    protected List<AgentPayResult> parseParam(Map<String, Object> param) {
        List<AgentPayResult> results = new ArrayList<>(16);
        for (DynamicObject bill : getBills(param.get(PARAM_BILLS))) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                String payState = entry.getString("paystatus");
                if (!SWCStringUtils.equals("1", payState) && !SWCStringUtils.equals("-1", payState)) {
                    payState = "0";
                }
                AgentPayResult result = new AgentPayResult(entry.getLong("sourcebillid"), entry.getLong("sourceentryid"),
                    "1".equals(payState), entry.getString("failreason"));
                result.setPayState(payState);
                result.setUserId(entry.getLong("payee"));
                result.setPayAmount(entry.getBigDecimal("amount"));
                result.setPayCurrencyId(entry.getLong("currency.id"));
                result.setCasAgentBillEntryId(entry.getLong("id"));
                fillAgentPayResult(result);
                results.add(result);
            }
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private static Collection<DynamicObject> getBills(Object bills) {
        if (bills instanceof DynamicObject) {
            return Collections.singletonList((DynamicObject) bills);
        }
        if (bills instanceof DynamicObject[]) {
            return Arrays.asList((DynamicObject[]) bills);
        }
        return bills == null ? Collections.emptyList() : (Collection<DynamicObject>) bills;
    }
}
