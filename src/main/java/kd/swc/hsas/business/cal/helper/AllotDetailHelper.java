/*
 * Allocation details (pcs_allotdetail) of calculation records. updateOnHoldStatus abandons the
 * on-hold status of the allocation details of released on-hold records when their results are
 * un-audited, as HSASCalListHelper does for their pay details; details already abandoned are left
 * as they are.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

public class AllotDetailHelper {

    /**
     * @param calTableIds ids of the calculation records (caltableid of the allocation details)
     */
    public void updateOnHoldStatus(List<Long> calTableIds) {
        String abandon = String.valueOf(OnHoldStatusEnum.ABANDON.getCode());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter filter = new QFilter("caltableid", QCP.in, calTableIds);
        filter.and(new QFilter("onholdstatus", QCP.not_equals, abandon));
        DynamicObject[] allotDetails = helper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{filter});
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject allotDetail : allotDetails) {
            allotDetail.set("onholdstatus", abandon);
            allotDetail.set("modifytime", now);
            allotDetail.set("modifier", userId);
        }
        helper.update(allotDetails);
    }
}
