/*
 * Publishes or withdraws salary slips for calculation persons (hsas_calperson rows), grouped by
 * calculation task. Publishing reads each task's candidate rows, filters them in memory against
 * that task's release setting, and marks the kept rows as releasing. Then, in one transaction, it
 * writes one operation record, one record per task and chunked batch records, and fills an app
 * cache keyed by the record id with each batch's person ids. Withdrawal follows the same path for
 * rows already released. On the asynchronous path the hscs ISalarySlipService is then called with
 * the record id; any failure rolls the transaction back and releases the task locks.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipListDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 *
 * @Description: 批量发布或者反发布薪资条
 */
public class CalSalarySlipService {
    private static final Log logger = LogFactory.getLog(CalSalarySlipService.class);

    /**
     * 每批条数
     */
    private static final int DEFAULT_COUNT = 10000;

    /**
     * 批量发放薪资条
     *
     * @param calSalarySlipOperationDTO 薪资条操作DTO
     * @param appId                     应用id
     * @throws Exception 异常
     */
    public void sendSalarySlip(CalSalarySlipOperationDTO calSalarySlipOperationDTO, String appId) throws Exception {
        // taskIdList must not be null, because it sizes the map and drives both loops. calList may
        // be null; the query methods then select by task and permission instead of by id, or on
        // the synchronous path by a filter on id 0.
        List<Long> taskIdList = calSalarySlipOperationDTO.getTaskIdList();
        logger.info("[sendSalarySlip] start, calTaskIds={}", taskIdList);

        List<Long> calList = calSalarySlipOperationDTO.getCalList();
        Boolean isUseOldView = calSalarySlipOperationDTO.getUseOldView();
        Boolean isSyn = calSalarySlipOperationDTO.getSyn();
        logger.info("[sendSalarySlip] calList size={}, isSyn={}, isUseOldView={}", calList == null ? "null" : calList.size(), isSyn, isUseOldView);
        // Shared state for the whole send: one DTO per task. filterReleaseSalarySlip fills it, and
        // the record and batch writers read it. Every task gets an entry here, even one whose rows
        // all fail the filter.
        Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips = new HashMap<>(taskIdList.size());
        // The per-task release setting decides which status field filterReleaseSalarySlip checks
        // for that task's rows.
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper.getReleaseSalarySlip(taskIdList);
        logger.info("[sendSalarySlip] releaseSalarySlip={}", releaseSalarySlip);

        // Kept rows from every task collect here so that a single update call inside the
        // transaction writes all of them.
        List<DynamicObject> calPersons = new ArrayList<>(10);
        for (Long taskId : taskIdList) {
            int calPersonCount = 0;
            List<Long> idsFirstList = new ArrayList<>(10);
            List<Long> idsRepeatList = new ArrayList<>(10);
            CalSalarySlipListDTO calSalarySlipListDTO = new CalSalarySlipListDTO(calPersonCount, idsFirstList, idsRepeatList);
            mapCalTaskIdSalarySlips.put(taskId, calSalarySlipListDTO);
            DynamicObject[] allCalPersons;
            // 1.根据批次id要级联提交的核算名单（根据 核算状态 + 发薪状态+发布人核算范围）
            long startTime = System.currentTimeMillis();
            // Picks the synchronous or the permission-scoped query, depending on isSyn.
            allCalPersons = getCalPersonData(taskId, calList, appId, isSyn, isUseOldView);
            long endTime = System.currentTimeMillis();
            logger.info("[sendSalarySlip] taskId={}, 查询所有核算名单耗时：{}ms, 查到数量={}", taskId, endTime - startTime, allCalPersons.length);
            // 2.在内存中过滤符合发布条件的核算名单
            startTime = System.currentTimeMillis();
            // The filter changes the DTOs in mapCalTaskIdSalarySlips and sets salarystatus on the
            // kept rows in memory only. Nothing reaches the database until the update inside the
            // transaction.
            List<DynamicObject> filtered = filterReleaseSalarySlip(releaseSalarySlip, allCalPersons, mapCalTaskIdSalarySlips);
            calPersons.addAll(filtered);
            endTime = System.currentTimeMillis();
            // Read back only for logging. The filter has already added this task's ids to calFirst
            // and calRepeat.
            CalSalarySlipListDTO dtoAfterFilter = mapCalTaskIdSalarySlips.get(taskId);
            logger.info("[sendSalarySlip] taskId={}, 内存过滤耗时：{}ms, 过滤后数量={}, calFirst={}, calRepeat={}",
                taskId, endTime - startTime, filtered.size(),
                dtoAfterFilter.getCalFirst().size(), dtoAfterFilter.getCalRepeat().size());
        }
        // Tasks whose count stayed 0 have no rows to publish and are passed to
        // PayrollTaskHelper.release with the create-salary operation key. This loop runs before
        // the early return below, so it also runs when nothing at all is published.
        for (Long taskId : taskIdList) {
            CalSalarySlipListDTO calSalarySlipListDTO = mapCalTaskIdSalarySlips.get(taskId);
            if (calSalarySlipListDTO.getCalPersonCount() == 0) {
                PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(taskId), CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            }
        }
        int totalNum = calPersons.size();
        logger.info("[sendSalarySlip] totalNum={}", totalNum);
        // With no eligible rows, nothing is written, no transaction is opened and no record id is
        // set on the DTO.
        if (totalNum == 0) {
            logger.warn("[sendSalarySlip] totalNum=0, 无可发布数据，直接返回");
            return;
        }
        ISWCAppCache appCache = null;
        String calCacheKey = "";
        // The current user is stamped as creator and modifier on the operation record, each task
        // record and each batch row.
        Long userId = RequestContext.get().getCurrUserId();

        DynamicObject[] calPersonArrays = new DynamicObject[calPersons.size()];
        // All writes below share this transaction, so the status update and every record either
        // commit together or roll back together in the catch block.
        TXHandle txHandle = TX.required();
        try {
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            // 3.更新核算名单记录为发布中,[薪资条状态]
            calPersonHelper.update(calPersons.toArray(calPersonArrays));
            logger.info("[sendSalarySlip] 已将{}条记录状态改为发布中", totalNum);
            // 4.生成发布明细数据
            //----------操作日志----------开始
            Long recordId = saveCalSalarySlipRecordData(userId, totalNum, "1", "1");
            logger.info("[sendSalarySlip] recordId={}", recordId);
            //缓存数据
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
            // The per-task record ids come back keyed by task, so each batch row can point at its
            // task record.
            Map<Long, Long> recordIdByCalTask = saveCalSalarySlipCalTaskRecordData(recordId, mapCalTaskIdSalarySlips, userId, "1", "1");
            List<String> calBatchIdList = saveCalBatchDataRelease(mapCalTaskIdSalarySlips, recordIdByCalTask, appCache, userId);
            logger.info("[sendSalarySlip] calBatchIdList size={}, ids={}", calBatchIdList.size(), calBatchIdList);
            // calBatchIdList holds every batch id in creation order, which lets a reader locate
            // each calbatch_<id> entry. The view settings and isSyn are cached next to it for the
            // same record.
            appCache.put("calBatchIdList", calBatchIdList);
            appCache.put("calTaskIdList", taskIdList);
            appCache.put("calSalarySlipView", calSalarySlipOperationDTO.getCalSalarySlipViewDTO());
            appCache.put("calIsUseOldView", isUseOldView);
            appCache.put("isSyn", isSyn);
            //----------操作日志----------结束
            // 5.异步时调用薪资条服务的发布接口，报错则回滚
            if (!isSyn) {
                logger.info("[sendSalarySlip] 调用hscs calSalarySlipRelease, recordId={}", recordId);
                SWCMServiceUtils.invokeSWCService("hscs", "ISalarySlipService", "calSalarySlipRelease", new Object[]{recordId});
                logger.info("[sendSalarySlip] 调用hscs calSalarySlipRelease 完成, recordId={}", recordId);
            }
            // Set only after every write and the remote call have succeeded, so a caller never
            // receives the id of a rolled-back record.
            calSalarySlipOperationDTO.setRecordId(recordId);
        } catch (Exception e) {
            logger.error("[sendSalarySlip] release salaryslip error", e);
            // Marks the shared transaction for rollback, which the close call in finally then
            // applies. It also releases the create-salary lock for every task and rethrows the
            // error wrapped in a new Exception.
            txHandle.markRollback();
            if (appCache != null) {
                appCache.remove(calCacheKey);
            }
            PaySalarySlipHelper.unSalarySlipLock(taskIdList, CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            throw new Exception(e);
        } finally {
            // Always runs. It ends the transaction, committing unless markRollback was called.
            txHandle.close();
        }
    }

    /**
     * 在内存中根据发布薪资条设置过滤符合条件待发布的核算名单
     */
    @NotNull
    private List<DynamicObject> filterReleaseSalarySlip(Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip, DynamicObject[] allCalPersons, Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips) {
        // Returns only the rows that pass their task's release setting. As a side effect it
        // records each kept id in that task's DTO, increments the DTO count and sets the row's
        // salarystatus to releasing.
        List<DynamicObject> calPersons = new ArrayList<>(allCalPersons.length);
        for (DynamicObject calPerson : allCalPersons) {
            // The DTO is chosen by the row's own caltask.id, not by the caller's loop variable. A
            // row is therefore counted under the task it belongs to.
            Long taskId = calPerson.getLong("caltask.id");
            String calStatus = calPerson.getString("calstatus");
            String payStatus = calPerson.getString("paystatus");
            boolean flag = false;
            ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(taskId);
            // AUDIT and APPROVE test calstatus against their sets, and PAY tests paystatus against
            // a single value. Any other setting, or none, keeps no row.
            if (releaseSalarySlipEnum == null) {
                continue;
            }
            switch (releaseSalarySlipEnum) {
                case AUDIT:
                    Set<String> auditCalState = ReleaseSalarySlipEnum.getAuditCalState();
                    if (auditCalState.contains(calStatus)) {
                        flag = true;
                    }
                    break;
                case APPROVE:
                    Set<String> approveCalState = ReleaseSalarySlipEnum.getApproveCalState();
                    if (approveCalState.contains(calStatus)) {
                        flag = true;
                    }
                    break;
                case PAY:
                    String payState = ReleaseSalarySlipEnum.getPayState();
                    if (SWCStringUtils.equals(payState, payStatus)) {
                        flag = true;
                    }
                    break;
                default:
                    break;
            }
            if (flag) {
                CalSalarySlipListDTO calSalarySlipListDTO = mapCalTaskIdSalarySlips.get(taskId);

                // Splits kept rows by their previous slip status. A row that was UNRELEASE or
                // RELEASEFAILED goes to calFirst and is later batched with operation type "1". A
                // row that was, say, RELEASED goes to calRepeat and is batched with type "3".
                String salarySlipStatus = calPerson.getString("salarystatus");
                // 薪资条发布状态：发布失败，未发布 放在没发送过的
                if (ReleaseStateEnum.RELEASEFAILED.getCode().equals(salarySlipStatus)
                    || ReleaseStateEnum.UNRELEASE.getCode().equals(salarySlipStatus)
                ) {
                    calSalarySlipListDTO.getCalFirst().add(calPerson.getLong("id"));
                } else {
                    calSalarySlipListDTO.getCalRepeat().add(calPerson.getLong("id"));
                }
                calSalarySlipListDTO.setCalPersonCount(calSalarySlipListDTO.getCalPersonCount() + 1);
                // The status is read before this line and only then overwritten, so the
                // first/repeat split sees the row's earlier value.
                calPerson.set("salarystatus", ReleaseStateEnum.RELEASEING.getCode());
                mapCalTaskIdSalarySlips.put(taskId, calSalarySlipListDTO);
                calPersons.add(calPerson);
            }
        }
        return calPersons;
    }

    /**
     * 反发布薪资条
     *
     * @param taskIdList 批次id
     * @param calList    核算名单列表
     * @param appId      应用id
     * @param isSyn      是否同步发布薪资条
     * @return 操作历史记录id
     * @throws Exception 异常
     */
    public Long recoverSalarySlip(List<Long> taskIdList, List<Long> calList, String appId, Boolean isSyn) throws Exception {
        // Withdraws released slips. It returns the new record id, or null when nothing matched. A
        // failure is rethrown.
        Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips = new HashMap<>(taskIdList.size());
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        //查询核算批次的 个人核算名单
        QFilter taskIdFilter = new QFilter("caltask", "in", taskIdList);
        // On the synchronous path, rows are limited to calList only. On the asynchronous path an
        // empty or null calList means "everything the user may withdraw", taken from the
        // permission filters. If those filters are null, the condition 1 != 1 matches no row, and
        // the method unlocks and returns null.
        if (isSyn) {
            taskIdFilter.and(new QFilter("id", "in", calList));
        } else if (null == calList || calList.isEmpty()) {
            List<QFilter> authorizedDataRuleQFilter = PaySalarySlipHelper.getPermFilter(appId, CalPersonOperationEnum.OP_RECOVERSALARY.getPermission());
            if (authorizedDataRuleQFilter != null) {
                for (QFilter qFilter : authorizedDataRuleQFilter) {
                    taskIdFilter.and(qFilter);
                }
            } else {
                taskIdFilter.and(new QFilter("1", "!=", 1));
            }
        } else {
            taskIdFilter.and(new QFilter("id", "in", calList));
        }
        // 只处理已发布的核算名单
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        // Only rows whose salarystatus is RELEASED are loaded. Only the fields the loop below
        // reads and writes are fetched.
        DynamicObject[] calPersons = calPersonHelper.query("id,salarystatus,caltask,calmainid", new QFilter[]{taskIdFilter, salaryFilter});
        int totalNum = calPersons.length;
        // Nothing to withdraw, so the withdraw lock is released for all tasks and no record is
        // written.
        if (totalNum == 0) {
            PaySalarySlipHelper.unSalarySlipLock(taskIdList, CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            return null;
        }
        // Every task gets an empty DTO with a count of 0, including tasks that have no matching
        // rows; those still receive a task record with totalcount 0.
        for (Long taskId : taskIdList) {
            List<Long> idsList = new ArrayList<>(10);
            CalSalarySlipListDTO calSalarySlipListDTO = new CalSalarySlipListDTO(0, idsList);
            mapCalTaskIdSalarySlips.put(taskId, calSalarySlipListDTO);
        }

        for (DynamicObject calPerson : calPersons) {
            Long taskId = calPerson.getLong("caltask.id");
            Long calMainId = calPerson.getLong("calmainid");
            calPerson.set("salarystatus", ReleaseStateEnum.RECOVEREING.getCode());
            // Every loaded row is set to recovering, but only rows with calmainid 0 are listed for
            // withdrawal and counted. Example: of 5 rows, 2 with a non-zero calmainid leave
            // totalNum at 3 and 3 ids in the DTOs, while all 5 rows are updated.
            if (calMainId == 0L) {
                CalSalarySlipListDTO calSalarySlipListDTO = mapCalTaskIdSalarySlips.get(taskId);
                calSalarySlipListDTO.getCalRecover().add(calPerson.getLong("id"));
                calSalarySlipListDTO.setCalPersonCount(calSalarySlipListDTO.getCalPersonCount() + 1);
                mapCalTaskIdSalarySlips.put(taskId, calSalarySlipListDTO);
            } else {
                totalNum--;
            }
        }
        ISWCAppCache appCache = null;
        String calCacheKey = "";
        Long userId = RequestContext.get().getCurrUserId();
        // As in sendSalarySlip, the update and all records share one transaction that the catch
        // block can roll back.
        TXHandle txHandle = TX.required();
        try {
            calPersonHelper.update(calPersons);
            // Salary status "3" with operation type "1" marks the record of a withdrawal.
            Long recordId = saveCalSalarySlipRecordData(userId, totalNum, "3", "1");
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
            Map<Long, Long> recordIdByCalTask = saveCalSalarySlipCalTaskRecordData(recordId, mapCalTaskIdSalarySlips, userId, "3", "1");
            List<String> calBatchIdList = saveCalBatchDataRecover(mapCalTaskIdSalarySlips, recordIdByCalTask, appCache, userId);
            appCache.put("calBatchIdList", calBatchIdList);
            appCache.put("calTaskIdList", taskIdList);
            appCache.put("isSyn", isSyn);
            // Only the asynchronous path calls the remote withdrawal. Its failure rolls everything
            // back through the catch block.
            if (!isSyn) {
                SWCMServiceUtils.invokeSWCService("hscs", "ISalarySlipService", "calSalarySlipRecover", new Object[]{recordId});
            }
            // The return value is computed first; the finally block closes the transaction before
            // the caller receives it.
            return recordId;
        } catch (Exception e) {
            // The error is logged and rethrown wrapped in a new Exception, so a caller can tell a
            // failure from "nothing to withdraw".
            logger.error("recover salaryslip error", e);
            txHandle.markRollback();
            if (appCache != null) {
                appCache.remove(calCacheKey);
            }
            PaySalarySlipHelper.unSalarySlipLock(taskIdList, CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            throw new Exception(e);
        } finally {
            txHandle.close();
        }
    }

    /**
     * 反发布薪资条
     *
     * @param taskIdList 批次id
     * @param calList    核算名单列表
     * @param appId      应用id
     * @throws Exception 异常
     */
    public void recoverSalarySlip(List<Long> taskIdList, List<Long> calList, String appId) throws Exception {
        // Always takes the asynchronous path, and the record id is discarded.
        recoverSalarySlip(taskIdList, calList, appId, Boolean.FALSE);
    }

    private QFilter[] getQFilter(List<QFilter> filters) {
        // Copies the list into an array of the same size, in list order. An empty list gives an
        // empty array.
        QFilter[] newFilters = new QFilter[filters.size()];
        newFilters = filters.toArray(newFilters);
        return newFilters;
    }

    private DynamicObject[] getCalPersonData(Long taskId, List<Long> calList, String appId, Boolean isSyn, Boolean isUserOldView) {
        // The synchronous query is scoped to one task and to the ids in calList. No permission
        // filter is applied here.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        if (isSyn) {
            QFilter calTaskIdFilter = new QFilter("caltask.id", "=", taskId);
            QFilter salaryPayFilter;
            // With the old view only the paid-status filter applies. Otherwise the unpaid and paid
            // filters are combined with OR. and/or are called for their effect on the filter
            // object, and their return values are ignored.
            if (isUserOldView) {
                salaryPayFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter();
            } else {
                salaryPayFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter();
                salaryPayFilter.or(PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter());
            }
            calTaskIdFilter.and(salaryPayFilter);
            QFilter calPersonIdFilter;
            // Without calList the query asks for id 0 rather than leaving ids open, so a
            // synchronous call without ids does not widen to the whole task.
            if (calList != null) {
                calPersonIdFilter = new QFilter("id", "in", calList);
            } else {
                calPersonIdFilter = new QFilter("id", "=", 0L);
            }
            calTaskIdFilter.and(calPersonIdFilter);
            return calPersonHelper.query("id,calstatus,salarystatus,paystatus,caltask", calTaskIdFilter.toArray());
        } else {
            // The asynchronous query ignores isUserOldView and always accepts both the unpaid and
            // the paid filters.
            return getCalPersonData(taskId, calList, appId);
        }
    }

    private DynamicObject[] getCalPersonData(Long taskId, List<Long> calList, String appId) {
        // 生成权限范围的过滤条件
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryUnPayFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter();
        QFilter salaryPayedFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter();

        // Merges the paid condition into salaryUnPayFilter, so the name now covers both states.
        salaryUnPayFilter.or(salaryPayedFilter);

        QFilter[] calFilter;
        // With a null calList the rows are this task's rows, narrowed by the create-salary
        // permission filters. With a calList the rows are those ids of this task plus the status
        // condition; permissions do not enter that branch.
        if (calList == null) {
            List<QFilter> permFilter = PaySalarySlipHelper.getPermFilter(appId, CalPersonOperationEnum.OP_CREATESALARY.getPermission());
            QFilter calTaskIdFilter = new QFilter("caltask.id", "=", taskId);
            calTaskIdFilter.and(salaryUnPayFilter);
            calFilter = PaySalarySlipHelper.getQFilterArray(new QFilter[]{calTaskIdFilter}, permFilter);
        } else {
            QFilter calPersonIdFilter = new QFilter("id", "in", calList);
            calPersonIdFilter.and(salaryUnPayFilter);
            calPersonIdFilter.and(new QFilter("caltask.id", "=", taskId));
            calFilter = new QFilter[]{calPersonIdFilter};
        }

        return calPersonHelper.query("id,calstatus,salarystatus,paystatus,caltask", calFilter);
    }

    private Long saveCalSalarySlipRecordData(Long userId, int totalNum, String salaryStatus, String operationType) {
        // Writes the single header record for one send or withdrawal, with the start, create and
        // modify times all set to the same moment.
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calsalarysliprecord");
        Date nowDate = new Date();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("totalcount", totalNum);
        calRecord.set("starttime", nowDate);
        calRecord.set("salarystatus", salaryStatus);
        calRecord.set("operationtype", operationType);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecordHelper.saveOne(calRecord);
        // The id is read after saveOne, so it is the value that saveOne assigned to the object.
        return calRecord.getLong("id");
    }

    private Map<Long, Long> saveCalSalarySlipCalTaskRecordData(Long record, Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips, Long userId, String salaryStatus, String operationType) {
        SWCDataServiceHelper calTaskRecordHelper = new SWCDataServiceHelper("hsas_caltasksalarybatch");
        DynamicObjectCollection calTaskCollection = new DynamicObjectCollection();
        // 生成核算批次操作记录id
        int size = mapCalTaskIdSalarySlips.size();
        // One id is generated per map entry up front. index walks the ids in entrySet order. For
        // example, three tasks get ids [a, b, c] in the order the map iterates them.
        long[] calTaskRecordIdArray = DB.genLongIds("hsas_caltasksalarybatch", size);
        int index = 0;
        Date nowDate = new Date();
        Map<Long, Long> recordIdByCalTask = new HashMap<>(size);
        for (Map.Entry<Long, CalSalarySlipListDTO> entry : mapCalTaskIdSalarySlips.entrySet()) {
            Long calTaskId = entry.getKey();
            CalSalarySlipListDTO dto = entry.getValue();
            DynamicObject calTaskRecord = calTaskRecordHelper.generateEmptyDynamicObject();
            Long calTaskRecordId = calTaskRecordIdArray[index];
            calTaskRecord.set("id", calTaskRecordId);
            calTaskRecord.set("record", record);
            calTaskRecord.set("caltask", calTaskId);
            // This is the task's DTO count, which can be 0 for a task that had no eligible rows.
            calTaskRecord.set("totalcount", dto.getCalPersonCount());
            calTaskRecord.set("salarystatus", salaryStatus);
            calTaskRecord.set("operationtype", operationType);
            calTaskRecord.set("createtime", nowDate);
            calTaskRecord.set("modifytime", nowDate);
            calTaskRecord.set("creator", userId);
            calTaskRecord.set("modifier", userId);
            calTaskCollection.add(calTaskRecord);
            recordIdByCalTask.put(calTaskId, calTaskRecordId);
            index++;
        }
        // All task records are saved in one call. The returned map lets the batch writers link
        // batches without querying these rows again.
        calTaskRecordHelper.save(calTaskCollection);
        return recordIdByCalTask;
    }

    /**
     * 保存核算批次数据,添加到集合中
     *
     * @param mapCalTaskIdSalarySlips 待操作薪资条的核算单
     * @param recordIdByCalTask       核算批次操作记录id
     * @param appCache                缓存工具类
     * @param userId                  操作人id
     * @return 核算批次的操作记录ID
     */
    private List<String> saveCalBatchDataRelease(Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips, Map<Long, Long> recordIdByCalTask, ISWCAppCache appCache, Long userId) {
        List<String> calBatchIdList = new ArrayList<>(10);
        SWCDataServiceHelper calBatchHelper = new SWCDataServiceHelper("hsas_calsalaryslipbatch");
        DynamicObjectCollection calBatchCollection = new DynamicObjectCollection();
        for (Map.Entry<Long, CalSalarySlipListDTO> entry : mapCalTaskIdSalarySlips.entrySet()) {
            Long calTaskId = entry.getKey();
            Long recordTask = recordIdByCalTask.get(calTaskId);
            CalSalarySlipListDTO dto = entry.getValue();
            // The id lists are chunked by DEFAULT_COUNT. For example, 25,000 first-time ids become
            // chunks of 10,000, 10,000 and 5,000, each of which becomes one batch row.
            List<List<Long>> splitCalPersonIdFirstList = SWCListUtils.split(dto.getCalFirst(), DEFAULT_COUNT);
            List<List<Long>> splitCalPersonIdRepeatList = SWCListUtils.split(dto.getCalRepeat(), DEFAULT_COUNT);
            // First-time chunks use operation type "1" and repeat chunks use "3"; both carry
            // salary status "1".
            setCalBatchData(splitCalPersonIdFirstList, calBatchHelper, recordTask, userId, calBatchIdList, calBatchCollection, appCache, "1", calTaskId, "1");
            setCalBatchData(splitCalPersonIdRepeatList, calBatchHelper, recordTask, userId, calBatchIdList, calBatchCollection, appCache, "3", calTaskId, "1");
        }
        // Batch rows from every task accumulate in one collection and are saved once at the end.
        calBatchHelper.save(calBatchCollection);
        return calBatchIdList;
    }

    /** 保存 核算批次操作记录 */
    private void setCalBatchData(List<List<Long>> splitCalPersonIdList,
        SWCDataServiceHelper calBatchHelper, Long recordTask,
        Long userId, List<String> calBatchIdList,
        DynamicObjectCollection calBatchCollection,
        ISWCAppCache appCache, String type,
        Long calTaskId, String salaryStatus) {
        // Writes one batch row per chunk and one matching cache entry for it. It appends into the
        // caller's collection and id list, so callers can combine several calls before saving.
        int index=0;
        DynamicObject calBatch = null;
        // One id is generated per chunk. An empty chunk list generates none and adds nothing.
        long[] calBatchIdArray = DB.genLongIds("hsas_calsalaryslipbatch", splitCalPersonIdList.size());
        for (List<Long> tempIdList : splitCalPersonIdList) {
            calBatch = calBatchHelper.generateEmptyDynamicObject();
            calBatch.set("caltaskbatch", recordTask);
            calBatch.set("totalcount", tempIdList.size());
            calBatch.set("salarystatus", salaryStatus);
            calBatch.set("operationtype", type);
            calBatch.set("createtime", new Date());
            calBatch.set("modifytime", new Date());
            calBatch.set("creator", userId);
            calBatch.set("modifier", userId);
            // The id is stored as a String in the row, in the returned id list and in the cache
            // key, so readers must use the same string form.
            String calBatchId = String.valueOf(calBatchIdArray[index]);
            calBatch.set("id", calBatchId);
            calBatchIdList.add(calBatchId);
            index++;
            calBatchCollection.add(calBatch);
            // The cache entry holds the chunk's person ids, its task and its operation type under
            // calbatch_<id>. It is written before the batch rows are saved.
            Map<String, Object> calBatchMap = new HashMap<>(3);
            calBatchMap.put("calTaskId", calTaskId);
            calBatchMap.put("calPersonIdList", tempIdList);
            calBatchMap.put("operationtype", type);
            appCache.put(String.format(Locale.ROOT, "calbatch_%s", calBatchId), calBatchMap);
        }
    }

    /**
     * 恢复已发布的 核算批次 的 操作记录
     *
     * @param mapCalTaskIdSalarySlips 待操作薪资条的核算单
     * @param recordIdByCalTask       核算批次操作记录id
     * @param appCache                缓存工具类
     * @param userId                  操作人id
     * @return 核算批次的操作记录ID
     */
    private List<String> saveCalBatchDataRecover(Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips, Map<Long, Long> recordIdByCalTask, ISWCAppCache appCache, Long userId) {
        // Builds withdrawal batches from each task's calRecover list only, so a task with a count
        // of 0 produces no batch.
        List<String> calBatchIdList = new ArrayList<>(10);
        SWCDataServiceHelper calBatchHelper = new SWCDataServiceHelper("hsas_calsalaryslipbatch");
        DynamicObjectCollection calBatchCollection = new DynamicObjectCollection();
        for (Map.Entry<Long, CalSalarySlipListDTO> entry : mapCalTaskIdSalarySlips.entrySet()) {
            Long calTaskId = entry.getKey();
            Long recordTask = recordIdByCalTask.get(calTaskId);
            CalSalarySlipListDTO dto = entry.getValue();
            List<List<Long>> splitCalPersonIdList = SWCListUtils.split(dto.getCalRecover(), DEFAULT_COUNT);
            // Withdrawal batches use operation type "2" and salary status "3".
            setCalBatchData(splitCalPersonIdList, calBatchHelper, recordTask, userId, calBatchIdList, calBatchCollection, appCache, "2", calTaskId, "3");
        }
        calBatchHelper.save(calBatchCollection);
        return calBatchIdList;
    }
}
