/*
 * Data of the approval-bill template designer: the salary items an org may use, with their
 * storage types, for the template's overview columns.
 */
package kd.swc.hsas.business.approve;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class ApproveSettingService {

    private ApproveSettingService() {
    }

    /** The enabled, audited salary items the org may use: columns id, name, datatype.storagetype. */
    public static DataSet getSalaryItem(Long orgId) {
        QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        return QueryServiceHelper.queryDataSet("ApproveSettingService.getSalaryItem", "hsbs_salaryitem", "id,name,datatype.storagetype",
            new QFilter[] {filter}, "index");
    }
}
