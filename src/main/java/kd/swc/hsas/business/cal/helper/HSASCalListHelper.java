/*
 * Reads one payroll calculation task with the header, version, currency, rule and scene fields
 * that the calculation list needs, in a single query by id. It also passes released
 * calculation-person ids to OnHoldBillHelper.updatePayDetailStatus with the current time and user
 * and the ABANDON status code.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

public class HSASCalListHelper {

    public final Log log = LogFactory.getLog(HSASCalListHelper.class);

    /**
     * 根据业务主键id，返回计算批次信息
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Every field the list needs, including versioned group, rule and subject dates and
        // currency precision, is fetched in this one query by primary key.
        String field = "name,number,country.id,simplename,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled," +
                "payrollscene.name,tasktype,payrollgroupv.currency.number,calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.totalsalary.id," +
                "calrulev.netsalary.id,calrulev.bsled,calrulev.opentaxcal,paysubjectv.name,paysubjectv.bsed,paysubjectv.bsled,payrolldate"
                + ",calcount,aftercal,periodcategory,period.name,payrollgroupv.currency.amtprecision,payrollgroupv.currency.name"
                + ",payrollscenev.schemeaftercal.id";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};
        return helper.queryOne(field, filters);
    }

    public void updateOnHoldStatus(List<Long> releaseObjs) {
        Date currDate = new Date();
        Long currUserId = RequestContext.get().getCurrUserId();
        OnHoldBillHelper.updatePayDetailStatus(
                releaseObjs.stream().collect(Collectors.toSet()),
                currDate,
                currUserId, OnHoldStatusEnum.ABANDON.getCode());
    }
}
