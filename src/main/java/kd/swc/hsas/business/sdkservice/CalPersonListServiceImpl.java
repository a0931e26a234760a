/*
 * Implements the salary calculation-list update service: callers pass salary-file ids to add,
 * update or delete for one calculation task and get back a summary plus per-id failures.
 * updateCalPerson drives the flow. It checks the task, takes the task lock, and caps the total id
 * count. Each list then passes existence, duplicate, state, permission and rule checks, and an id
 * that fails is removed from the caller's list and recorded as a failure. The surviving ids go to
 * the hscs addAndDelPerson service. The rule check reuses getUpdateInfoByTaskId, which starts a
 * list refresh and polls a shared app cache until the refresh reports 100 percent progress.
 */
package kd.swc.hsas.business.sdkservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.swc.hsas.business.internal.spi.CalPersonListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Holds no instance state, so calls share only the refresh-progress cache entry and the task lock.
 */
public class CalPersonListServiceImpl implements CalPersonListService {

    private static final Log LOG = LogFactory.getLog(CalPersonListServiceImpl.class);

    /**
     * 该方法功能：直接对核算名单根据薪资档案信息进行刷新操作，并等待刷新结果
     * 
     * @return
     */
    public Map<String, Set<Long>> getUpdateInfoByTaskId(Long id) {
        // Starts a refresh of the task's list and blocks until its add, update and delete id sets
        // are ready in the cache. The task must exist and not be approved or disused; otherwise a
        // KDBizException is thrown before any cache entry is written.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(id);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("核算任务不存在。", "CalPersonListServiceImpl_0", "swc-hsas-business",
                    new Object[0]));
        }
        String taskstatus = task.getString("taskstatus");
        if (SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskstatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED.getCode(), taskstatus)) {
            throw new KDBizException(ResManager.loadKDString("薪资核算任务的状态为“审批通过”或“已废弃”，无可更新核算人员。",
                    "CalPersonListServiceImpl_1", "swc-hsas-business", new Object[0]));
        }

        // The progress entry is seeded before the refresh is dispatched, so the poll below reads
        // this fresh entry under the task's key rather than one left by an earlier refresh.
        CalPersonListServiceImpl.createProgressInfo(id);
        // Passes the task id, an empty id list and the mode "updateandadd"; the result is not read
        // here but comes back through the cache entry polled below.
        DispatchServiceHelper.invokeBizService("swc", "hscs",
                "ICalPersonService", "getCalRefreshList",
                new Object[] {id, new ArrayList<Long>(10), "updateandadd" });

        // 轮询刷新进度，最多等待约300秒
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        for (int i = 0; i < 300; i++) {
            CalPersonRefreshProgressInfo progressInfo =
                    cache.get(CalPersonHelper.getRefreshPersonProgresKey(id), CalPersonRefreshProgressInfo.class);
            // Only a progress of exactly 100 ends the wait; a missing entry or any lower value
            // keeps polling.
            if (progressInfo != null && progressInfo.getProgress() == 100) {
                // The three keys are the contract read back by updateCalPerson: "addFileHisIds",
                // "updateFileIds" and "delFileIds".
                Map<String, Set<Long>> result = new HashMap<>(3);
                result.put("addFileHisIds", progressInfo.getAddIds());
                result.put("updateFileIds", progressInfo.getUpdateIds());
                result.put("delFileIds", progressInfo.getDelIds());
                return result;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the one-second sleep aborts the wait as a business
                // exception.
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }
        }
        // Reached after 300 polls without completion; inside updateCalPerson this becomes a failed
        // result with the message "time out".
        throw new KDBizException("time out");
    }

    /**
     * Writes a fresh progress record (status 1, current start time, shown as in progress) under
     * the task's refresh key, replacing any record already stored there.
     */
    private static void createProgressInfo(Long calTaskId) {
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo calPersonRefreshProgressInfo = new CalPersonRefreshProgressInfo();
        calPersonRefreshProgressInfo.setStatus(1);
        calPersonRefreshProgressInfo.setStartDate(new Date());
        calPersonRefreshProgressInfo.setShowInProgress(true);
        cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), calPersonRefreshProgressInfo);
    }

    /**
     * 该方法功能：更新核算人员，可支持新增、删除、更新人员
     * 
     * @param calTaskId
     *            核算任务ID
     * @param addFileIdList
     *            需要添加的薪资档案信息VID
     * @param delFileIdList
     *            需要删除的薪资档案信息boid
     * @param updateFileIdList
     *            需要更新的薪资档案信息VID
     * @return
     */
    public Map<String, Object> updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList,
            List<Long> updateFileIdList) {
        // Returns a map with "success", "message" and "data". On success, data holds "add",
        // "update" and "delete" lists of per-id failure maps. Any exception, including a
        // rule-refresh timeout, yields success false with the exception message and null data. The
        // caller's lists are edited in place: every failed id is removed, so on return they hold
        // only the ids that were sent for processing.
        Map<String, Object> resultMap = new HashMap<>(16);
        // Used as the app id for both permission-filter lookups below.
        String appId = "/UHMBBGZQ65X";
        // Set only after the lock is obtained, so the finally block never releases a lock this
        // call did not take, such as when checkTask throws first.
        boolean islock = false;
        try {
            // 记录添加、删除、更新失败的信息
            List<Map<String, Object>> addResultList = new ArrayList<>(5000);
            List<Map<String, Object>> delResultList = new ArrayList<>(5000);
            List<Map<String, Object>> updateResultList = new ArrayList<>(5000);
            // 检查核算任务是否存在，是否可更新名单
            checkTask(calTaskId);
            // 获取核算任务锁
            String errMsg = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.UPDATE);
            // A non-empty message from tryLock means the lock was not granted; the method returns
            // early with that message, and islock stays false.
            if (SWCStringUtils.isNotEmpty(errMsg)) {// 返回锁的提示信息
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("message", errMsg);
                resultMap.put("data", null);
                return resultMap;
            }
            islock = true;

            // 检查添加、删除、更新ID数量之和是否超过5000
            List<Long> allFileIds = new ArrayList<>(5000);
            // fileCounts is the raw total before any id is removed, duplicates included, so the
            // summary's "共{0}人" figure counts every id submitted.
            int fileCounts = checkParams(addFileIdList, delFileIdList, updateFileIdList, allFileIds);

            // 查询参数对应的boid
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            // One query loads id and boid for every submitted id across all three lists; fileMap
            // is the only source of boids for the later checks.
            DynamicObjectCollection files = fileHelper.queryOriginalCollection("id,boid",
                    new QFilter("id", "in", allFileIds).toArray());
            // If the query returns the same id twice, the merge function keeps the first row.
            Map<Long, DynamicObject> fileMap =
                    files.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (x, y) -> x));
            // 检查添加、更新、删除的档案id是否重复、是否存在，并记录错误信息
            checkFileId(addFileIdList, addResultList,
                    ResManager.loadKDString("添加", "CalPersonListServiceImpl_5", "swc-hsas-business", new Object[0]),
                    fileMap);
            checkFileId(updateFileIdList, updateResultList,
                    ResManager.loadKDString("更新", "CalPersonListServiceImpl_6", "swc-hsas-business", new Object[0]),
                    fileMap);
            checkFileId(delFileIdList, delResultList,
                    ResManager.loadKDString("删除", "CalPersonListServiceImpl_7", "swc-hsas-business", new Object[0]),
                    fileMap);

            // 检查更新名单的状态是否都为未计算，是否有权限
            checkUpdateFile(calTaskId, updateFileIdList, fileMap, fileHelper, updateResultList, appId);
            // 检查需要删除的文件，是否存在，是否有权限，是否是未计算状态
            checkDelFile(calTaskId, delFileIdList, delResultList, appId);

            // 检查增加、修改、删除的文件是否都编号是否在规则范围中
            // 执行规则
            Map<String, Set<Long>> updateInfoByTaskId = this.getUpdateInfoByTaskId(calTaskId);
            // Runs a full refresh of the task while the lock is held, so this call blocks for up
            // to about 300 seconds.
            Set<Long> addruleIds = updateInfoByTaskId.get("addFileHisIds");
            Set<Long> updateRuleIds = updateInfoByTaskId.get("updateFileIds");
            Set<Long> delRuleIds = updateInfoByTaskId.get("delFileIds");
            // 筛选出在规则范围内的可操作的档案
            List<Long> delSalaryFileBoids = new ArrayList<>(5000);
            // After this, each list holds only ids that passed every check, and delSalaryFileBoids
            // holds the boids of the updated files followed by the delete ids.
            checkUpdateRule(addFileIdList, delFileIdList, updateFileIdList, addruleIds, addResultList, updateRuleIds,
                    updateResultList, fileMap, delSalaryFileBoids, delRuleIds, delResultList);

            // 删除+新增
            List<Long> addFileVids = new ArrayList<>(5000);
            // Update ids are re-added by their vid after their boid has been deleted, so the hscs
            // call carries both added and updated ids in one list.
            if (addFileIdList != null) {
                addFileVids.addAll(addFileIdList);
            }
            if (updateFileIdList != null) {
                addFileVids.addAll(updateFileIdList);// 更新名单要把当前核算名单行id更新为要增加的档案vid
            }
            // Failures inside this remote call propagate to the catch block, so the whole call
            // reports failure even though the earlier checks passed.
            DispatchServiceHelper.invokeBizService("swc", "hscs",
                    "ICalPersonService", "addAndDelPerson",
                    new Object[] {calTaskId, addFileVids, delSalaryFileBoids });

            // 返回true，消息提示具体添加，更新，删除人数
            StringBuilder sb =
                new StringBuilder(ResManager.loadKDString("更新（备份）人员完成，共{0}人",
                    "CalPersonListServiceImpl_18", "swc-hsas-business", new Object[] {fileCounts }));
            // The success counts are the list sizes after failed ids were removed. For example, 10
            // add ids with 2 recorded failures give "添加成功8人，添加失败2人".
            if (addFileIdList != null) {
                sb.append("，").append(ResManager.loadKDString("添加成功{0}人，添加失败{1}人",
                    "CalPersonListServiceImpl_19", "swc-hsas-business",
                    new Object[] {addFileIdList.size(), addResultList.size() }));
            }
            if (updateFileIdList != null) {
                sb.append("，").append(ResManager.loadKDString("更新成功{0}人，更新失败{1}人",
                    "CalPersonListServiceImpl_20", "swc-hsas-business",
                    new Object[] {updateFileIdList.size(), updateResultList.size() }));
            }
            if (delFileIdList != null) {
                sb.append("，")
                        .append(ResManager.loadKDString("删除成功{0}人，删除失败{1}人", "CalPersonListServiceImpl_21",
                            "swc-hsas-business", new Object[] {delFileIdList.size(), delResultList.size() }));
            }
            sb.append("。");

            resultMap.put("success", Boolean.TRUE);
            resultMap.put("message", sb.toString());
            // 组装数据集合
            Map<String, List<Map<String, Object>>> data = new HashMap<>(16);
            data.put("add", addResultList);
            data.put("update", updateResultList);
            data.put("delete", delResultList);
            resultMap.put("data", data);

        } catch (Exception ex) {
            LOG.error("update service eror", ex);
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", ex.getMessage());
            resultMap.put("data", null);
            return resultMap;
        } finally {
            // Runs on every exit after the lock was taken, including the early return from the
            // catch block.
            if (islock) {
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            }
        }
        return resultMap;
    }

    /**
     * Drops ids that the refreshed rule sets do not allow. Add ids must be in addruleIds, update
     * ids in updateRuleIds, and delete ids in delRuleIds. Each rejected id is recorded and
     * removed. The rule sets come from the refresh map and are dereferenced without a null check
     * whenever the matching list is non-null.
     */
    private static void checkUpdateRule(List<Long> addFileIdList, List<Long> delFileIdList, List<Long> updateFileIdList,
            Set<Long> addruleIds, List<Map<String, Object>> addResultList, Set<Long> updateRuleIds,
            List<Map<String, Object>> updateResultList, Map<Long, DynamicObject> fileMap,
            List<Long> delSalaryFileBoids, Set<Long> delRuleIds, List<Map<String, Object>> delResultList) {
        if (addFileIdList != null) { // 需新增名单
            Iterator<Long> addIterator = addFileIdList.iterator();
            while (addIterator.hasNext()) {
                Long addFileId = addIterator.next();
                // An add id that the refresh did not mark as an addition fails with the "does not
                // meet the list filter" message.
                if (!addruleIds.contains(addFileId)) {
                    addErrorMsg(addResultList, addFileId, addIterator,
                        ResManager.loadKDString("添加失败，不符合核算名单筛选条件。", "CalPersonListServiceImpl_15",
                            "swc-hsas-business", new Object[0]));
                }
            }
        }
        if (updateFileIdList != null) { // 需更新名单
            Iterator<Long> updateIterator = updateFileIdList.iterator();
            while (updateIterator.hasNext()) {
                Long updateFileId = updateIterator.next();
                if (!updateRuleIds.contains(updateFileId)) {
                    addErrorMsg(updateResultList, updateFileId, updateIterator,
                        ResManager.loadKDString("更新失败，无待更新内容。", "CalPersonListServiceImpl_16", "swc-hsas-business",
                            new Object[0]));
                    continue;
                }
                // A file missing from fileMap has already been removed by checkFileId, so a null
                // here only skips the boid.
                DynamicObject file = fileMap.get(updateFileId);
                if (file != null) {
                    // 更新：先根据boid删除，再根据vid添加
                    delSalaryFileBoids.add(file.getLong("boid"));
                }
            }
        }
        // 开始检查删除名单
        if (delFileIdList != null) {
            Iterator<Long> delIterator = delFileIdList.iterator();
            while (delIterator.hasNext()) {
                Long delFileId = delIterator.next();
                if (!delRuleIds.contains(delFileId)) {
                    addErrorMsg(delResultList, delFileId, delIterator,
                        ResManager.loadKDString("删除失败，该档案符合核算名单筛选条件。", "CalPersonListServiceImpl_17",
                            "swc-hsas-business", new Object[0]));
                }
            }
            // Added after the loop, so only delete ids that passed every check, stored as given,
            // end up in the delete list.
            delSalaryFileBoids.addAll(delFileIdList);
        }
    }

    /**
     * Checks each delete id against the task's calculation-person rows, in this order: a row must
     * exist, its calstatus must be uncalculated, and the current user must have delete permission
     * on it. Only the first failing check is recorded, because each removal is followed by
     * continue or is the last step.
     */
    private static void checkDelFile(Long calTaskId, List<Long> delFileIdList, List<Map<String, Object>> delResultList,
            String appId) {
        if (delFileIdList != null) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

            // 查询本次核算任务下对应的名单信息
            QFilter filter = new QFilter("salaryfile", "in", delFileIdList);
            filter.and("caltask", "=", calTaskId);
            // Rows are matched by salaryfile.id against the delete ids as given. The map is keyed
            // the same way, and the first row wins if a file appears twice in the task.
            DynamicObjectCollection calpersons = helper.queryOriginalCollection("id,salaryfile.id,calstatus",
                filter.toArray());
            // 按薪资档案boid索引核算人员名单
            Map<Long, DynamicObject> calPersonMap = calpersons.stream().collect(
                Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> o, (x, y) -> x));
            // 检查删除名单是否有权限
            Set<Long> exsitPermFileIds;
            // The permission lookup returns data-rule filters for the delete-person permission;
            // the task and file conditions are appended so the query returns only permitted rows
            // of this task.
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                    .getAuthorizedDataRuleQFilter(appId, "hsas_calperson",
                        CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
            if (authorizedDataRuleQFilter != null) {
                authorizedDataRuleQFilter
                        .add(new QFilter("salaryfile", "in", delFileIdList));
                authorizedDataRuleQFilter.add(new QFilter("caltask", "in", calTaskId));
                DynamicObjectCollection permFile = helper.queryOriginalCollection("salaryfile.id",
                    authorizedDataRuleQFilter.toArray(new QFilter[0]));
                exsitPermFileIds =
                        permFile.stream().map(o -> o.getLong("salaryfile.id"))
                                .collect(Collectors.toSet());
            } else {
                // With no filter list returned, the permitted set is empty, so every delete id
                // that is still in the list fails the permission check.
                exsitPermFileIds = new HashSet<>();
            }

            Iterator<Long> iterator = delFileIdList.iterator();
            while (iterator.hasNext()) {
                Long fileBoid = iterator.next();
                DynamicObject calperson = calPersonMap.get(fileBoid);
                // A missing row means the file is not on this task's list.
                if (calperson == null) {
                    addErrorMsg(delResultList, fileBoid, iterator,
                        ResManager.loadKDString("删除失败，该薪资档案不在核算任务中。", "CalPersonListServiceImpl_12",
                            "swc-hsas-business", new Object[0]));
                    continue;
                } else if (!SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calperson.getString("calstatus"))) {
                    addErrorMsg(delResultList, fileBoid, iterator,
                        ResManager.loadKDString("删除失败，只可对核算状态为“未计算”的核算人员记录操作更新。",
                            "CalPersonListServiceImpl_13", "swc-hsas-business", new Object[0]));
                    continue;
                }
                // Reached only when the row exists and is uncalculated; the permission check is
                // the last test, so no continue is needed.
                if (!exsitPermFileIds.contains(fileBoid)) {
                    addErrorMsg(delResultList, fileBoid, iterator,
                        ResManager.loadKDString("删除失败，该薪资档案不在权限范围内。", "CalPersonListServiceImpl_14",
                            "swc-hsas-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Checks update ids in three steps. Each vid is mapped to its boid through fileMap. The task's
     * calculation-person rows are then found by boid. Finally each id must be on the task, be
     * uncalculated, and pass the salary-file permission filter. Permission is checked by vid
     * against hsas_salaryfile ids, while task membership is checked by boid.
     */
    private static void checkUpdateFile(Long calTaskId, List<Long> updateFileIdList,
            Map<Long, DynamicObject> fileMap, SWCDataServiceHelper fileHelper,
            List<Map<String, Object>> updateResultList, String appId) {
        if (updateFileIdList != null) {
            // 根据boid，先获取核算人员信息数据集合
            List<Long> updateBoids = new ArrayList<>(updateFileIdList.size());
            // Ids without a fileMap entry are skipped; checkFileId has already removed them.
            for (Long fileId : updateFileIdList) {
                DynamicObject file = fileMap.get(fileId);
                if (file != null) {
                    long fileBoid = file.getLong("boid");
                    updateBoids.add(fileBoid);
                }
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            // Rows are matched on salaryfile against boids, so a task row is found even when the
            // submitted vid differs from the id stored on the row.
            QFilter filter = new QFilter("salaryfile", "in", updateBoids);
            filter.and("caltask", "=", calTaskId);
            DynamicObjectCollection calpersons = helper.queryOriginalCollection("id,salaryfile.id,calstatus",
                filter.toArray());
            // 按薪资档案boid索引核算人员名单
            Map<Long, DynamicObject> calPersonMap = calpersons.stream().collect(
                Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> o, (x, y) -> x));

            // 检查是否有权限
            Set<Long> exsitPermFileIds = new HashSet<>(updateBoids);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId,
                "hsas_salaryfile", "47150e89000000ac");
            // The permission query is run on hsas_salaryfile and limited to the submitted vids, so
            // the resulting set holds vids that the user may update.
            if (authorizedDataRuleQFilter != null) {
                authorizedDataRuleQFilter.add(new QFilter("id", "in", updateFileIdList));
                DynamicObjectCollection permFile =
                        fileHelper.queryOriginalCollection("id", authorizedDataRuleQFilter.toArray(new QFilter[0]));
                exsitPermFileIds = permFile.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            } else {
                // No filter list means no permitted ids, so every remaining update id fails the
                // permission check.
                exsitPermFileIds = new HashSet<>();
            }

            Iterator<Long> iterator = updateFileIdList.iterator();
            while (iterator.hasNext()) {
                Long fileVid = iterator.next();
                DynamicObject file = fileMap.get(fileVid);
                // Every id left in the list here should have a fileMap entry, because checkFileId
                // ran earlier on the same list.
                if (file != null) {
                    long fileBoid = file.getLong("boid");
                    DynamicObject calperson = calPersonMap.get(fileBoid);
                    if (calperson == null) {
                        addErrorMsg(updateResultList, fileVid, iterator,
                            ResManager.loadKDString("更新失败，该薪资档案不在核算任务中。", "CalPersonListServiceImpl_9",
                                "swc-hsas-business", new Object[0]));
                        continue;
                    } else if (!SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(),
                        calperson.getString("calstatus"))) {
                        addErrorMsg(updateResultList, fileVid, iterator,
                            ResManager.loadKDString("更新失败，只可对核算状态为“未计算”的核算人员记录操作更新。",
                                "CalPersonListServiceImpl_10", "swc-hsas-business", new Object[0]));
                        continue;
                    }
                    if (!exsitPermFileIds.contains(fileVid)) {
                        addErrorMsg(updateResultList, fileVid, iterator,
                            ResManager.loadKDString("更新失败，该薪资档案不在权限范围内。",
                                "CalPersonListServiceImpl_11", "swc-hsas-business", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Records one failure map with "success" false, "message" and "salaryFileId", then removes the
     * current element through the iterator. It must be called at most once per next(); otherwise
     * the iterator throws IllegalStateException, which is why callers continue straight after it.
     */
    private static void addErrorMsg(List<Map<String, Object>> updateResultList, Long fileVid, Iterator<Long> iterator,
            String msg) {
        Map<String, Object> tempMap = new HashMap<>(16);
        tempMap.put("success", Boolean.FALSE);
        tempMap.put("message", msg);
        tempMap.put("salaryFileId", fileVid);
        updateResultList.add(tempMap);
        iterator.remove();
    }

    /**
     * Copies all three lists into allFileIds for the single file query and returns their combined
     * size. Null lists count as zero.
     */
    private static int checkParams(List<Long> addFileIdList, List<Long> delFileIdList, List<Long> updateFileIdList,
            List<Long> allFileIds) {
        int fileCounts = 0;// 记录添加、更新、删除3个之和
        if (addFileIdList != null) {
            fileCounts += addFileIdList.size();
            allFileIds.addAll(addFileIdList);
        }
        if (delFileIdList != null) {
            fileCounts += delFileIdList.size();
            allFileIds.addAll(delFileIdList);
        }
        if (updateFileIdList != null) {
            fileCounts += updateFileIdList.size();
            allFileIds.addAll(updateFileIdList);
        }
        // The cap applies to the sum of the lists. For example, 3000 adds, 1500 deletes and 600
        // updates total 5100 and throw, so nothing is processed.
        if (fileCounts > 5000) {
            throw new KDBizException(
                    ResManager.loadKDString("入参字段值非法,添加、更新、删除ID总和数量上限为5000。", "CalPersonListServiceImpl_3",
                        "swc-hsas-business", new Object[0]));
        }
        return fileCounts;
    }

    /**
     * Makes the same existence and status checks as getUpdateInfoByTaskId, but reads the task
     * through SWCDataServiceHelper and also rejects one task type.
     */
    private static void checkTask(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loads only id, taskstatus and tasktype; a missing task throws the same "核算任务不存在"
        // message.
        DynamicObject task = taskHelper.queryOriginalOne("id,taskstatus,tasktype", calTaskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("核算任务不存在。", "CalPersonListServiceImpl_0", "swc-hsas-business",
                    new Object[0]));
        }
        String taskstatus = task.getString("taskstatus");
        if (SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskstatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED.getCode(), taskstatus)) {
            throw new KDBizException(ResManager.loadKDString("薪资核算任务的状态为“审批通过”或“已废弃”，无可更新核算人员。",
                "CalPersonListServiceImpl_1", "swc-hsas-business", new Object[0]));
        }
        // 任务类型2为历史数据导入
        String taskType = task.getString("tasktype");
        if (SWCStringUtils.equals("2", taskType)) {
            throw new KDBizException(
                    ResManager.loadKDString("薪资核算任务类型为“历史数据导入”，不允许更新核算名单。", "CalPersonListServiceImpl_2",
                        "swc-hsas-business", new Object[0]));
        }
    }

    // 检查档案vid列表中的重复项和不存在的档案，记录错误信息并从列表中删除
    private static void checkFileId(List<Long> addFileIdList, List<Map<String, Object>> addResultList, String msg,
            Map<Long, DynamicObject> fileMap) {
        // The first occurrence of an id is kept and later copies fail as duplicates; a first
        // occurrence not found in fileMap fails as missing. For example, [7, 7, 9] with only 7
        // found keeps the first 7, rejects the second 7 as a duplicate, and rejects 9 as not
        // existing, leaving [7].
        if (addFileIdList != null) {
            Set<Long> idSet = new HashSet<>(addFileIdList.size());
            Iterator<Long> iterator = addFileIdList.iterator();
            while (iterator.hasNext()) {
                Long fileId = iterator.next();
                // A duplicate fails before fileMap is checked, so a repeated id that also does not
                // exist is reported as a duplicate.
                if (!idSet.add(fileId)) {// 档案vid列表中已存在该vid
                    Map<String, Object> tempMap = new HashMap<>(16);
                    tempMap.put("success", Boolean.FALSE);
                    tempMap.put("message", ResManager.loadKDString("档案ID#{0}#重复,{1}失败。", "CalPersonListServiceImpl_4",
                        "swc-hsas-business", new Object[] {fileId, msg }));
                    tempMap.put("salaryFileId", fileId);
                    addResultList.add(tempMap);
                    iterator.remove();
                } else {
                    // Delete ids are checked here against the same id-keyed fileMap as add and
                    // update ids.
                    DynamicObject file = fileMap.get(fileId);// fileId无法在fileMap中
                    if (file == null) {
                        Map<String, Object> tempMap = new HashMap<>(16);
                        tempMap.put("success", Boolean.FALSE);
                        tempMap.put("message", ResManager.loadKDString("档案不存在。", "CalPersonListServiceImpl_8",
                            "swc-hsas-business", new Object[] {fileId, msg }));
                        tempMap.put("salaryFileId", fileId);
                        addResultList.add(tempMap);
                        iterator.remove();
                    }
                }
            }
        }
    }
}
