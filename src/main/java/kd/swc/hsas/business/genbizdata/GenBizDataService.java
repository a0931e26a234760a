/*
 * Deletes the business data that a calculation task generated for its calculation persons
 * (hsas_calperson ids): the non-recurring business data (hsas_nonrecurbizdata) whose data source is
 * "3" (generated) and that names the task and one of the persons. The fields that link generated
 * data to its task and person (caltask, calperson) are not revealed by any caller; they were
 * chosen.
 */
package kd.swc.hsas.business.genbizdata;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class GenBizDataService {

    private static final Log log = LogFactory.getLog(GenBizDataService.class);

    /** The data source of generated business data. */
    private static final String DATASOURCES_GEN = "3";

    public void delGenBizData(List<Long> personIdList, Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("datasources", "=", DATASOURCES_GEN);
        filter.and(new QFilter("caltask", "=", taskId));
        filter.and(new QFilter("calperson", "in", personIdList));
        int count = helper.deleteByFilter(new QFilter[] {filter});
        log.info("delGenBizData taskId:{}, persons:{}, deleted:{}", taskId, personIdList.size(), count);
    }
}
