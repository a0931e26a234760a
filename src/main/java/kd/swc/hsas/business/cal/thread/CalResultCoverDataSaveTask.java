/*
 * Saves result cover rows, then records one link row per new person in hsas_coverdata. call first
 * saves every row to the entity chosen by coverType. It then queries the link rows that already
 * exist for those persons with that cover type, and builds link rows through assembleCoverDataObjs
 * only for persons not yet linked. Both saves run on the calling thread with no catch, so a
 * failure propagates to the caller, and the method always returns null.
 */
package kd.swc.hsas.business.cal.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverDataSaveTask implements Callable<String> {

    private static final Log log = LogFactory.getLog(CalResultCoverDataSaveTask.class);

    List<DynamicObject> saveDataList;

    String coverType;


    public CalResultCoverDataSaveTask(List<DynamicObject> saveDataList, String coverType) {
        this.saveDataList = saveDataList;
        this.coverType = coverType;
    }

    @Override
    public String call(){
        log.info("CalResultCoverDataSaveTask start, saveDataList.size={}", saveDataList.size());
        long st = System.currentTimeMillis();
        SWCDataServiceHelper helper;
        // Cover type "2" writes to hsas_calresultcoverdata; every other value goes to
        // hsas_proratecoverdata.
        if(SWCStringUtils.equals("2",coverType)) {
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        }
        Object[] saveResult = helper.save(saveDataList.toArray(new DynamicObject[saveDataList.size()]));
        int result = saveResult.length;
        //保存至覆盖数据关联表
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> coverDataList = new ArrayList<>(10);
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_coverdata");
        // Distinct person ids from the rows just saved narrow the lookup to link rows of the same
        // cover type.
        Set<Long> personIdSet = saveDataList.stream().map(single -> single.getLong("calperson"))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("covertype", "=", coverType);
        DynamicObjectCollection existCoverDataObjs = coverDataHelper
                .queryOriginalCollection("calperson", new QFilter[] {filter});

        Set<Long> existPersonIdSet = existCoverDataObjs.stream()
                .map(single -> single.getLong("calperson"))
                .collect(Collectors.toSet());
        for (DynamicObject saveData : saveDataList) {
            // 已有覆盖数据或重复的人员不处理
            Long personId = saveData.getLong("calperson");
            // Set.add returns false when the person already has a link row or appeared earlier in
            // this batch; with existing person 7 and rows for persons 7, 8, 8, only one link row
            // is built, for 8.
            if (!existPersonIdSet.add(personId)) {
                continue;
            }
            // Rows of cover type "2" carry the task id in caltask, other rows in caltaskid; the
            // link row stores it under caltask either way.
            Long calTaskId = SWCStringUtils.equals("2",coverType) ? saveData.getLong("caltask")
                    : saveData.getLong("caltaskid") ;
            Long salaryFileId = saveData.getLong("salaryfile");
            assembleCoverDataObjs(coverDataHelper, coverDataList, calTaskId, personId, salaryFileId, currUserId, now, coverType);
        }
        coverDataHelper.save(coverDataList.toArray(new DynamicObject[coverDataList.size()]));
        log.info("CalResultCoverDataSaveTask end, save.size={},cost:{} ms", result, System.currentTimeMillis() - st);
        return null;
    }

    /**
     * Builds a fresh hsas_coverdata object from the helper and stamps the current user as both
     * creator and modifier, with one shared timestamp. It appends the object to coverDataList and
     * also returns it, so callers can either collect rows for one bulk save or use the single
     * object.
     */
    public static DynamicObject assembleCoverDataObjs(SWCDataServiceHelper coverDataHelper, List<DynamicObject> coverDataList, Long calTaskId,
                                                Long personId, Long salaryFileId, long currUserId, Date now, String coverType) {
        DynamicObject coverDataObj = coverDataHelper.generateEmptyDynamicObject();
        coverDataObj.set("caltask", calTaskId);
        coverDataObj.set("calperson", personId);
        coverDataObj.set("salaryfile", salaryFileId);
        coverDataObj.set("covertype", coverType);
        coverDataObj.set("creator", currUserId);
        coverDataObj.set("modifier", currUserId);
        coverDataObj.set("createtime", now);
        coverDataObj.set("modifytime", now);
        coverDataList.add(coverDataObj);
        return coverDataObj;
    }
}
