/*
 * Part of the platform stand-in: the privacy service of the HR common app (hrcs
 * IHRCSPrivacyService), a host that is not rebuilt. The privacy configurations of an app and a
 * data subject id type are its hrcs_privacyrelation rows (bizapp, datasubjectidtype, the rule
 * anonymousid, the entry entityentry); marking subjects completed adds one hrcs_privacyexec row
 * per subject (bizapp, datasubjectidtype, datasubjectid, status "1", exectime) and answers their
 * ids.
 */
package kd.bos.stub.hrcs;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PrivacyService {

    public DynamicObject[] getPrivacyRelation(String bizAppId, String dataSubjectIdType) {
        QFilter filter = new QFilter("bizapp", "=", bizAppId);
        filter.and("datasubjectidtype", "=", dataSubjectIdType);
        return new SWCDataServiceHelper("hrcs_privacyrelation").loadDynamicObjectArray(new QFilter[] {filter});
    }

    public Object[] setExecStatueCompletedBatch(String bizAppId, String dataSubjectIdType, List<Object> dataSubjectIds,
            Date execTime) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrcs_privacyexec");
        DynamicObject[] rows = new DynamicObject[dataSubjectIds.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = helper.generateEmptyDynamicObject();
            rows[i].set("bizapp", bizAppId);
            rows[i].set("datasubjectidtype", dataSubjectIdType);
            rows[i].set("datasubjectid", String.valueOf(dataSubjectIds.get(i)));
            rows[i].set("status", "1");
            rows[i].set("exectime", execTime);
        }
        return helper.save(rows);
    }
}
