/*
 * Pre-processes one batch of temporary import rows for an import task, run as a Callable under the
 * caller's RequestContext. It returns early if the verify record's pre-processing has been
 * cancelled. Otherwise it takes the common or the regular DataPreDealService path based on
 * writeTaskType, then adds the batch's success and failure counts to the progress kept on the
 * verify record. When that update reports the work finished, the import task status is set. On any
 * exception, the whole batch counts as failed and a verify-detail row is saved for each temporary
 * row, so the task can still complete.
 */
package kd.swc.hsas.business.importtaskguide;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;

public class DataPreDealTask implements Callable<String> {
    private static final Log logger = LogFactory.getLog(DataPreDealTask.class);

    private List<Long> temporaryIdList;
    // 创建人
    private Long creator;
    private RequestContext rc;

    private Long importTaskId;
    private Long verifyRecordId;
    private String writeTaskType;
    private String empGroupName;
    /**
     * The seven-argument constructor sets this to false. Either way it is passed straight to
     * DataPreDealService.
     */
    private boolean isMulTimeOnePeriod;


    public DataPreDealTask(List<Long> temporaryIdList, Long creator, RequestContext rc, Long importTaskId, Long verifyRecordId,
                           String writeTaskType, String empGroupName) {
        this.temporaryIdList = temporaryIdList;
        this.creator = creator;
        this.rc = rc;
        this.importTaskId = importTaskId;
        this.verifyRecordId = verifyRecordId;
        this.writeTaskType = writeTaskType;
        this.empGroupName = empGroupName;
        this.isMulTimeOnePeriod=false;
    }


    public DataPreDealTask(List<Long> temporaryIdList, Long creator, RequestContext rc, Long importTaskId, Long verifyRecordId,
                           String writeTaskType, String empGroupName,boolean isMulTimeOnePeriod) {
        this.temporaryIdList = temporaryIdList;
        this.creator = creator;
        this.rc = rc;
        this.importTaskId = importTaskId;
        this.verifyRecordId = verifyRecordId;
        this.writeTaskType = writeTaskType;
        this.empGroupName = empGroupName;
        this.isMulTimeOnePeriod=isMulTimeOnePeriod;
    }

    @Override
    public String call() throws Exception {
        // Used only by the regular dataPreDeal path, not the common one.
        final String appId = "/UHMBBGZQ65X";
        // Set before the cancellation check, so that check and all later work run under the
        // submitter's context.
        RequestContext.copyAndSet(rc);
        logger.info("DataPreDealTask.call start");
        // 已撤销数据不再处理
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return null;
        }
        try {
            DataPreDealService preDealService = new DataPreDealService(importTaskId, verifyRecordId,isMulTimeOnePeriod);
            // Only the COMMON code takes dataPreDealForCommon. Any other value, including null,
            // goes to dataPreDeal with the creator, group name and app id.
            if (WriteTaskTypeEnum.COMMON.getCode().equals(writeTaskType)) {
                preDealService.dataPreDealForCommon(temporaryIdList);
            } else {
                preDealService.dataPreDeal(temporaryIdList, creator, empGroupName, appId);
            }
            // 按照执行成功和失败的数据量来累计总的进度
            updateProgress(preDealService.getSuccessCount(), preDealService.getFailCount());
        } catch (Exception e) {
            logger.error("preDealService.dataPreDeal error,", e);
            // 执行失败时也保证任务能够完成，因此也需要按批来更新进度
            updateProgress(0, temporaryIdList.size());
            saveErrorVerifyDetailData();
        }
        logger.info("DataPreDealTask.call end");
        return null;
    }

    private void saveErrorVerifyDetailData() {
        // Reads every batch row from hsas_temporarydata and builds one hsas_verifydetail object
        // per row, with fail type "3", UNDEFINE_EXCEPTION and the verify record id. Ids no longer
        // present in the temporary table get no detail row.
        DynamicObjectCollection list = new DynamicObjectCollection();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        DynamicObjectCollection result = helper.queryOriginalCollection("id,empname,filenumber,caltaskname",
                new QFilter[]{new QFilter("id", "in", temporaryIdList)});
        final String FAILTYPE_NULL = "3";
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        for (DynamicObject temp : result) {
            list.add(ImportTaskUtils.getVerifyDetailObj(type, temp,
                    FAILTYPE_NULL, ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
        }
        // The same helper is re-pointed at the detail entity, so save writes to hsas_verifydetail
        // rather than the temporary table.
        helper.setEntityName("hsas_verifydetail");
        helper.save(list);
    }

    private void updateProgress(int successCount, int failCount) {
        // Only when this update reports the pre-processing finished is the import task status set
        // to "1". Otherwise the status is left for a later batch.
        boolean isFinsh = ImportTaskUtils.updatePreDaalProgress(successCount, failCount, verifyRecordId);
        if(isFinsh){
            ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");
        }
    }
}
