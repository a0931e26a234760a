/*
 * Deletes the selected payroll-calculation persons of one payroll task in batches and returns
 * their localized failure messages. Requested ids are first split by data-rule permission and by
 * calculation status, and only permitted, not-yet-calculated persons go on to doDeleteInfo. Each
 * batch of at most 5000 runs in its own new transaction. In that transaction checkTaxSendStatus
 * drops persons whose personal-tax info is already sent, and the rest are deleted with their
 * dependent data. One CalPersonOPProgressInfo is shared across all batches and re-cached after
 * each one, so progress polling sees running totals.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

public class DeleteCalPersonTask {

    private static final Log LOGGER = LogFactory.getLog(DeleteCalPersonTask.class);

    /**
     * Permission check, status check and batched deletion run inside try, so the finally block
     * always releases the task's delete locks and refreshes the list, even when a batch throws.
     * The ids list is modified in place, so the caller's list no longer holds the rejected ids
     * afterwards.
     */
    @SuppressWarnings("unchecked")
    public List<String> execute(List<Long> ids, Long taskId, String appId) {
        try {
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject task = taskHelper.queryOriginalOne("taxstartdate", taskId);
            // The task's tax start date is reduced to a "yyyy-MM" string, which checkTaxSendStatus
            // compares against belongperiod. It stays null when the task has no date.
            final Date taxDate = task.getDate("taxstartdate");
            String taxDateStr = null;
            if (taxDate != null) {
                taxDateStr = SWCDateTimeUtils.format(taxDate, "yyyy-MM");
            }

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("id", QCP.in, ids);
            //增加数据规则筛选
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                    .getAuthorizedDataRuleQFilter(appId, "hsas_calperson", CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
            // Each authorized rule is ANDed onto the id filter, so a person counts as permitted
            // only if it matches every rule.
            if (authorizedDataRuleQFilter != null) {
                authorizedDataRuleQFilter.forEach(filter::and);
            } else {
                // 无数据规则时赋一个永远为false的条件
                filter.and("1", "!=", 1);
            }
            DynamicObjectCollection hasPermsDatas = helper.queryOriginalCollection("id", filter.toArray());
            Set<Long> hasPermIds = (Set<Long>) hasPermsDatas.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            // Requested ids minus the permitted ones gives the ids that fail for lack of
            // permission.
            Set<Long> notHasPermIds = new HashSet<>(ids);
            notHasPermIds.removeAll(hasPermIds);

            QFilter permFilter = new QFilter("id", QCP.in, hasPermIds);
            // Only permitted persons are status-checked, so a person is reported once, either for
            // permission or for status.
            permFilter.and("calstatus", "!=", CalStateEnum.UNCAL.getCode());
            DynamicObjectCollection statusfails = helper.queryOriginalCollection("id,filenumber",
                    permFilter.toArray());

            DynamicObjectCollection noPermFails = helper.queryOriginalCollection("id,filenumber",
                    new QFilter("id", QCP.in, notHasPermIds).toArray());

            // Example: 10 ids with 2 unpermitted and 3 already calculated give 5 messages here, so
            // fail = finish = 5 and remain = 5 before any batch runs.
            List<String> errormsglist = new ArrayList(statusfails.size() + notHasPermIds.size());
            String errmsg = ResManager.loadKDString("%s：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。", "DeleteCalPersonTask_0", "swc-hsas-business", new Object[0]);
            String noPermMsg = ResManager.loadKDString("%s：很抱歉，您没有“删除”“核算名单”的数据规则权限，请联系管理员。", "DeleteCalPersonTask_1", "swc-hsas-business", new Object[0]);
            statusfails.forEach(o -> errormsglist.add(String.format(Locale.ROOT, errmsg, o.getString("filenumber"))));
            noPermFails.forEach(o -> errormsglist.add(String.format(Locale.ROOT, noPermMsg, o.getString("filenumber"))));
            Set<Long> errids = (Set<Long>) statusfails.stream().map(o -> o.getLong("id"))
                    .collect(Collectors.toSet());
            Set<Long> noPermFailIds = (Set<Long>) noPermFails.stream().map(o -> o.getLong("id"))
                    .collect(Collectors.toSet());

            CalPersonOPProgressInfo progressinfo = new CalPersonOPProgressInfo();
            progressinfo.setTotal(ids.size());
            progressinfo.setFail(errormsglist.size());
            progressinfo.setFailList(errormsglist);
            progressinfo.setFinish(errormsglist.size());
            progressinfo.setRemain(progressinfo.getTotal() - progressinfo.getFinish());
            ISWCAppCache appCache = SWCAppCache.get("hsas");
            // Both failure sets are removed, so only permitted persons in the uncalculated state
            // reach the batches.
            ids.removeAll(errids);
            ids.removeAll(noPermFailIds);
            SalaryDetailResultMarkListHelper salaryDetailHelper = new SalaryDetailResultMarkListHelper();
            // 删除核算人员，单次 5000 条
            List<List<Long>> partition = Lists.partition(ids, 5000);
            for (List<Long> bathids : partition) {
                doDeleteInfo(taskId, bathids, helper, salaryDetailHelper, progressinfo, appCache, taxDateStr);
            }
            // The final progress is cached again so pollers see the end state even when ids became
            // empty and no batch ran.
            appCache.put(CalPersonHelper.getDelPersonProgresKey(taskId), progressinfo);
            return errormsglist;
        } finally {
            CalPersonHelper.releaseLock(taskId, CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(taskId), CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());

            // 刷新进度条
            CalPersonListHelper.createProgressInfo(taskId);
            // Both hscs service calls run after the locks are released. A failure in one of them
            // replaces any exception thrown from the try block.
            SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
                    "getCalRefreshList", new Object[]{taskId, new ArrayList(
                            0), "updateandadd"});
            SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
                    "compareCurrentPeriodDiff", new Object[]{taskId,
                            CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey()});
        }
    }

    /**
     * Deletes one batch in a new transaction and updates the shared progress. Any exception rolls
     * back only this batch's writes and is rethrown as KDBizException, which stops the remaining
     * batches. Batches already committed stay deleted.
     */
    private static void doDeleteInfo(Long taskId, List<Long> bathids, SWCDataServiceHelper helper, SalaryDetailResultMarkListHelper salaryDetailHelper,
                                     CalPersonOPProgressInfo progressinfo, ISWCAppCache appCache, String taxDateStr) {
        List<Long> deleteRecordIds = new ArrayList<>(bathids.size());
        List<DynamicObject> deleteFailCalPersons = new ArrayList<>(bathids.size());
        // 个税人员信息已报送的核算人员不允许删除
        checkTaxSendStatus(taskId, bathids, taxDateStr, deleteFailCalPersons, deleteRecordIds);

        // Tax-sent failures are appended to the list already held by progressinfo, which is the
        // same list execute returns.
        List<String> failList = progressinfo.getFailList();
        String errMsg = ResManager.loadKDString("%s：删除失败，个税人员信息已报送。", "DeleteCalPersonTask_2", "swc-hsas-business",
                new Object[0]);
        deleteFailCalPersons.forEach(o -> failList.add(String.format(Locale.ROOT, errMsg, o.getString("filenumber"))));

        // Copying bathids keeps the partition view of the caller's list unchanged. Example: a
        // batch of 5 with 1 tax-sent person leaves 4 ids, so finish rises by 5 and success by 4.
        List<Long> deleteCalPersonIds = new ArrayList<>(bathids);
        deleteFailCalPersons.forEach(o -> deleteCalPersonIds.remove(o.getLong("id")));

        TXHandle txHandle = TX.requiresNew();
        try {
            // Retro-calculation persons are removed before the calperson rows themselves, and
            // result marks are removed after them, all in the same transaction.
            RetroCalHelper.deleteRetroCalPerson(taskId, deleteCalPersonIds);
            helper.delete(deleteCalPersonIds.toArray());
            salaryDetailHelper.delCalPersonAndDelCalPersonMark(taskId, new HashSet<>(deleteCalPersonIds));
            progressinfo.setFail(failList.size());
            // finish advances by the whole batch, tax-sent failures included, because they were
            // already counted in fail through failList.size().
            progressinfo.setFinish(progressinfo.getFinish() + bathids.size());
            progressinfo.setSuccess(progressinfo.getSuccess() + deleteCalPersonIds.size());
            progressinfo.setRemain(progressinfo.getTotal() - progressinfo.getFinish());

            // 删除核算人员的分摊结果
            CalPersonHelper.deleteProration(deleteCalPersonIds);
            CalResultCoverHelper.cleanPersonCoverData(deleteCalPersonIds);
            appCache.put(CalPersonHelper.getDelPersonProgresKey(taskId), progressinfo);
            CalPersonListHelper.updatePersonCount(taskId);

            // Unsent tax-person records collected by checkTaxSendStatus are deleted last, so they
            // are rolled back together with the persons if any earlier step fails.
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
            SWCDataServiceHelper taxRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
            taxRecordHelper.deleteByFilter(new QFilter("id", QCP.in, deleteRecordIds).toArray());
        } catch (Exception exception) {
            LOGGER.error("doDeleteInfo error :", exception);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Matches tax-person records of this task and tax period to the batch's persons by employee
     * and tax unit. When a record is "sended", every person under that employee and tax unit goes
     * into deleteFailCalPersons. When a record is "unsend", its record id goes into
     * deleteRecordIds for later deletion. Records with any other status, or with no matching
     * person, are ignored.
     */
    private static void checkTaxSendStatus(Long taskId, List<Long> bathids, String taxDateStr,
                                           List<DynamicObject> deleteFailCalPersons, List<Long> deleteRecordIds) {
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calpersons = calpersonHelper.queryOriginalCollection("id,employee.id,employeetaxcnsndet.taxunit.id,filenumber", new QFilter("id", QCP.in, bathids).toArray());
        // employee -> taxunit -> calperson
        Map<Long, Map<Long, List<DynamicObject>>> employeeCalpersonMap = calpersons.stream().collect(Collectors.groupingBy(o -> o.getLong("employee.id"), Collectors.groupingBy(o -> o.getLong("employeetaxcnsndet.taxunit.id"))));

        SWCDataServiceHelper taxRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        // Records are queried only for employees in this batch, then narrowed to exact tax-unit
        // matches in the loop below.
        QFilter recordFilter = new QFilter("employee", QCP.in, employeeCalpersonMap.keySet());
        recordFilter.and("caltask", QCP.equals, taskId);
        recordFilter.and("belongperiod", QCP.equals, taxDateStr);

        DynamicObjectCollection records = taxRecordHelper.queryOriginalCollection("id,taxunit.id,employee.id,sendstatus", recordFilter.toArray());

        for (DynamicObject record : records) {
            String sendstatus = record.getString("sendstatus");
            long employeeId = record.getLong("employee.id");
            long taxunitId = record.getLong("taxunit.id");

            Map<Long, List<DynamicObject>> taxUnitRecordMap = employeeCalpersonMap.get(employeeId);
            if (taxUnitRecordMap != null) {
                List<DynamicObject> calpersonList = taxUnitRecordMap.get(taxunitId);
                if (!SWCListUtils.isEmpty(calpersonList)) {
                    if (SWCStringUtils.equals(sendstatus, "sended")) {
                        // 状态为已报送的，都排除掉
                        deleteFailCalPersons.addAll(calpersonList);
                    } else if (SWCStringUtils.equals(sendstatus, "unsend")) {
                        // 状态为未报送的，删除它
                        deleteRecordIds.add(record.getLong("id"));
                    }
                }
            }
        }

    }

    /**
     * 删除核算人员的分摊结果
     *
     * @param calPersonIdList 核算人员id集合
     */
    public void deleteProration(List<Long> calPersonIdList) {
        if (CollectionUtils.isEmpty(calPersonIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("calpersonid", QCP.in, calPersonIdList);
        DynamicObject[] calProrationRels = helper.queryOriginalArray("id,prorationevent.id", filters);
        if (calProrationRels == null || calProrationRels.length == 0) {
            return;
        }
        Object[] pks = new Object[calProrationRels.length];
        List<Long> eventIds = new LinkedList<>();
        for (int index = 0; index < calProrationRels.length; index++) {
            pks[index] = calProrationRels[index].get("id");
            eventIds.add(calProrationRels[index].getLong("prorationevent.id"));
        }
        helper.delete(pks);

        // This query runs after the delete, so any event id still found here is referenced by some
        // other person and keeps its status. removeAll also drops duplicate ids that came from
        // several deleted relations.
        DynamicObjectCollection existRels = helper.queryOriginalCollection("prorationevent.id", new QFilter[]{new QFilter("prorationevent.id", QCP.in, eventIds)});
        Set<Long> existEventIdSet = existRels.stream().map(existRel -> existRel.getLong("prorationevent.id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existEventIdSet)) {
            eventIds.removeAll(existEventIdSet);
        }
        if (!CollectionUtils.isEmpty(eventIds)) {
            // The helper is switched to another entity and reused, so each later call depends on
            // the entity name set just before it.
            helper.setEntityName("hsas_prorationevent");
            DynamicObject[] prorationEvents = helper.query(eventIds.toArray());
            for (DynamicObject prorationEvent : prorationEvents) {
                prorationEvent.set("referencestatus", "1");
            }
            helper.update(prorationEvents);
        }

        helper.setEntityName("hsas_slprorationrecord");
        // The filter built for relations is reused on proration records, relying on their
        // calpersonid field having the same name.
        helper.deleteByFilter(filters);
    }

}
