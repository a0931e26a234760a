/*
 * Writes the pay state of pay details back onto their calculation persons (hsas_calperson, the
 * calc list). A person's paystatus is worked out from its pay details that are not abandoned: any
 * failed detail makes it failed, all paid makes it paid, some paid or paying makes it paying, and
 * otherwise it takes its first detail's state (none is on its way yet: unpaid). This precedence is
 * chosen: no caller reveals it. A person with no live detail keeps its state.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

public class AgencyPayWriteBackService {

    private static final Log logger = LogFactory.getLog(AgencyPayWriteBackService.class);

    public void updateCaltablePayState(Set<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        QFilter detailFilter = new QFilter("calpersonid", "in", calPersonIds);
        detailFilter.and(new QFilter("abandonedstatus", "!=", Boolean.TRUE));
        DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail")
            .query("id,calpersonid,paystate", new QFilter[] {detailFilter});
        Map<Long, List<String>> statesByPerson = new HashMap<>(calPersonIds.size());
        for (DynamicObject payDetail : payDetails) {
            statesByPerson.computeIfAbsent(payDetail.getLong("calpersonid"), k -> new ArrayList<>(4))
                .add(payDetail.getString("paystate"));
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,paystatus",
            new QFilter[] {new QFilter("id", "in", statesByPerson.keySet())});
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("paystatus", getPayState(statesByPerson.get(calPerson.getLong("id"))));
        }
        calPersonHelper.update(calPersons);
        logger.info("AgencyPayWriteBackService updateCaltablePayState size {}", calPersons.length);
    }

    private static String getPayState(List<String> detailStates) {
        String paid = PayStateEnum.PAID.getCode();
        if (detailStates.contains(PayStateEnum.PAYFAIL.getCode())) {
            return PayStateEnum.PAYFAIL.getCode();
        }
        if (detailStates.stream().allMatch(paid::equals)) {
            return paid;
        }
        if (detailStates.contains(paid) || detailStates.contains(PayStateEnum.PAYING.getCode())) {
            return PayStateEnum.PAYING.getCode();
        }
        return detailStates.get(0);
    }
}
