/*
 * Status lookups for the records a payroll scene links to.
 */
package kd.swc.hsas.business.payrollscene.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCPayRollSceneHelper {

    private SWCPayRollSceneHelper() {
    }

    /** Those of the ids whose records of the entity are audited (status C) and enabled. */
    public static Set<Long> queryAuditedAndEnableIds(String entityNumber, Set<Long> ids) {
        Set<Long> auditedIds = new HashSet<>(16);
        if (ids == null || ids.isEmpty()) {
            return auditedIds;
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        for (DynamicObject obj : new SWCDataServiceHelper(entityNumber).queryOriginalCollection("id", new QFilter[] {filter})) {
            auditedIds.add(obj.getLong("id"));
        }
        return auditedIds;
    }
}
