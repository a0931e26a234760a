/*
 * Rolls back payroll calculation for the given persons of one payroll task. beforeCancelCalDeal
 * picks the persons whose calstatus allows rollback and records their old status in
 * calPersonStatusMap. In one transaction it creates or extends the calculation record and request,
 * marks those persons as cancelling and caches both the id list and the old statuses under keys
 * built from calRecordId. The undo is then passed to the hscs IHSCSService: cancelCal,
 * syncCancelCal, or a tax API task in tax-direct mode. If that call throws, handleExceptionData
 * uses the captured map to put each person's status back and closes the record as failed.
 */
package kd.swc.hsas.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.cntax.apitask.TaxApiTaskServiceHelper;
import kd.swc.hsas.common.enums.TaxDirectCalStatusEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxDirectServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬算薪—算薪回滚
 */
public class CalRollBackService {

    private static final Log logger = LogFactory.getLog(CalRollBackService.class);

    /**
     * Payroll task id; every person query, record, request, lock release and remote call is scoped
     * to it.
     */
    private long calTaskId;

    /**
     * Requested person ids; must be non-null because both entry points call size() on it before
     * any query.
     */
    private List<Long> calPersonIdList;

    // 可回滚的人数
    private int canRollBackCount = 0;

    public CalRollBackService(long calTaskId, List<Long> calPersonIdList) {
        this.calTaskId = calTaskId;
        this.calPersonIdList = calPersonIdList;
    }

    /**
     * Returns the calculation record id in every path where beforeCancelCalDeal does not throw. A
     * KDBizException from that step propagates, because it is outside the try. Failures of the
     * remote dispatch are logged and handled by restoring statuses, not rethrown, so callers must
     * read the outcome from the record rather than from an exception.
     */
    public long calRollBack(String cancelType, String batchNum) {
        long calRecordId = CalHelper.getCalRecordPkId();
        logger.info("calRollBack-start,calTaskId = {},calRecordId = {},cancelType = {},calPersonIdList size = {}", calTaskId,
            calRecordId, cancelType, calPersonIdList.size());

        Map<String, String> calPersonStatusMap = new HashMap<>(calPersonIdList.size());
        List<Long> canRollBackIdList = new ArrayList<>(10);

        // Fills canRollBackIdList and calPersonStatusMap as side effects; true means no person was
        // eligible and the record was already or newly closed, so no remote call is needed.
        boolean isFinished = beforeCancelCalDeal(batchNum, calRecordId, canRollBackIdList, calPersonStatusMap);
        if (isFinished) {
            logger.info("calRollBack-end,calTaskId = {},calRecordId = {},cancelType = {},isFinished = {}",
                calTaskId, calRecordId, cancelType, isFinished);
            return calRecordId;
        }

        /* 其它逻辑，比如调用其它端的接口回滚 */
        boolean isFail = false;
        String errorMsg = null;
        try {
            // Tax-direct mode may split persons between cancelCal and an external API task;
            // otherwise all eligible ids go to cancelCal at once.
            if (isTaxDirectConnectMode()) {
                createTaxDirectRollBackTask(calRecordId, cancelType, canRollBackIdList, calPersonStatusMap);
            } else {
                SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal",
                    new Object[] {calTaskId, calRecordId, canRollBackIdList, cancelType});
            }
        } catch (Exception ex) {
            isFail = true;
            logger.error("invoke IHSCSService.cancelCal error.", ex);
            errorMsg = ex.getMessage();
        } finally {
            // Restoring in finally only when isFail is set means a successful dispatch leaves
            // persons in CANCELCALING for the remote side to finish; errorMsg can be null if the
            // exception had no message.
            if (isFail) {
                handleExceptionData(calPersonStatusMap, calRecordId, canRollBackIdList, errorMsg);
            }
        }

        logger.info("calRollBack-end,calTaskId = {},calRecordId = {},cancelType = {}", calTaskId, calRecordId, cancelType);

        return calRecordId;
    }

    /**
     * Synchronous variant returning one map per person with calPersonId, success and message. A
     * null calRecordId gets a fresh id. Unlike calRollBack, a failure in beforeCancelCalDeal is
     * caught and reported as a failure for every requested person. This path always calls
     * syncCancelCal, with no tax-direct branch.
     */
    public List<Map<String, Object>> syncCalRollBack(String cancelType, String batchNum, Long calRecordId) {

        boolean isFail = false;
        if (calRecordId == null) {
            calRecordId = CalHelper.getCalRecordPkId();
        }

        List<Map<String, Object>> response = new ArrayList<>(10);

        Map<String, String> calPersonStatusMap = new HashMap<>(calPersonIdList.size());
        List<Long> canRollBackIdList = new ArrayList<>(10);

        boolean isFinished = false;
        try {
            isFinished = beforeCancelCalDeal(batchNum, calRecordId, canRollBackIdList, calPersonStatusMap);
        } catch (Exception e) {
            logger.error("beforeCancelCalDeal error", e);
            dealFailData(calPersonIdList, response, e.getMessage());
            return response;
        }

        String msg = ResManager.loadKDString("核算名单正在处理中/未计算/已审核，无法计算回滚。",
            "CalRollBackService_0", "swc-hsas-business");
        // isFinished here implies the eligible list is empty, so every requested person is
        // reported with the not-eligible message.
        if (isFinished) {
            logger.info("calRollBack-end,calTaskId = {},calRecordId = {},cancelType = {},isFinished = {}",
                calTaskId, calRecordId, cancelType, isFinished);
            dealFailData(calPersonIdList, response, msg);
            return response;
        }

        // Only when some persons were filtered out, each of them gets a failure entry; contains on
        // a list makes this quadratic in the number of persons.
        if (calPersonIdList.size() > canRollBackIdList.size()) {
            Map<String, Object> tempMap = null;
            for (Long personId : calPersonIdList) {
                if (canRollBackIdList.contains(personId)) {
                    continue;
                }

                tempMap = new HashMap<>(4);
                tempMap.put("calPersonId", personId);
                tempMap.put("success", Boolean.FALSE);
                tempMap.put("message", msg);
                response.add(tempMap);
            }
        }

        /* 其它逻辑，比如调用其它端的接口回滚 */
        String errorMsg = null;
        try {
            List<Map<String, Object>> result = (List<Map<String, Object>>)SWCMServiceUtils.invokeSWCService("hscs",
                "IHSCSService", "syncCancelCal", new Object[] {calTaskId, calRecordId, canRollBackIdList, cancelType});
            response.addAll(result);
        } catch (Exception ex) {
            isFail = true;
            errorMsg = ex.getMessage();
            logger.error("invoke IHSCSService.syncCancelCal error.", ex);
        } finally {
            if (isFail) {
                // The remote result was never added because the call threw, so every eligible
                // person gets exactly one failure entry here, after its status has been restored.
                if (calPersonStatusMap != null) {
                    handleExceptionData(calPersonStatusMap, calRecordId, canRollBackIdList, errorMsg);
                    dealFailData(canRollBackIdList, response, errorMsg);
                }
            }
        }
        return response;
    }

    // 处理校验不通过的数据
    private void dealFailData(List<Long> calPersonIdList, List<Map<String, Object>> response, String msg) {
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        Map<String, Object> tempMap = null;
        for (Long personId : calPersonIdList) {
            tempMap = new HashMap<>(4);
            tempMap.put("calPersonId", personId);
            tempMap.put("success", Boolean.FALSE);
            tempMap.put("message", msg);
            response.add(tempMap);
        }
    }

    /**
     * Runs in this order: count rule items, load eligible persons, change them in memory, then
     * persist everything in one transaction. Person rows are written and cache entries created
     * only when work remains, so a finished rollback leaves person data untouched. The task's
     * cancel-cal lock is released in finally, whether the step finished, failed or handed off
     * work.
     */
    private boolean beforeCancelCalDeal(String batchNum, long calRecordId, List<Long> canRollBackIdList,
        Map<String, String> calPersonStatusMap) {
        int salaryItemCount = assembleSalaryItemCount();

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        // 只有处于这些计算状态的核算人员可以回滚
        QFilter filter = new QFilter("calstatus", "in", new String[] {CalStateEnum.PULLTAX_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
                CalStateEnum.TAXCAL_ERROR.getCode()});
        DynamicObject[] calPersons = getCalPersonData(calPersonIdList, filter);

        // Keys are the person id as a string, matching the lookup in handleExceptionData; the
        // value is the pre-rollback status used for recovery.
        for (DynamicObject calPerson : calPersons) {
            calPersonStatusMap.put(String.valueOf(calPerson.getLong("id")), calPerson.getString("calstatus"));
            calPerson.set("calstatus", CalStateEnum.CANCELCALING.getCode());
            calPerson.set("modifytime", new Date());
            calPerson.set("modifier", RequestContext.get().getCurrUserId());
            canRollBackIdList.add(calPerson.getLong("id"));
        }

        // Exposed through getCanRollBackCount after either entry point has run.
        setCanRollBackCount(canRollBackIdList.size());
        logger.info("can roll back count is {}", canRollBackIdList.size());

        boolean isFinished = false;
        // TX.required joins a caller's transaction if one exists, so a markRollback here can undo
        // the caller's work too.
        TXHandle txHandle = TX.required();
        try {
            isFinished = saveCalRecordData(canRollBackIdList.size(), salaryItemCount, calRecordId);
            String runStatus = CalRequestStatusEnum.DOING.getCode();
            if (isFinished) {
                runStatus = CalRequestStatusEnum.FINISHED.getCode();
                // 添加薪酬组织日历推送任务
                TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
            }

            SWCDataServiceHelper calRequestHelper = new SWCDataServiceHelper("hsas_calrequest");
            DynamicObject calRequest = calRequestHelper.queryOne("id,runstatus,modifytime,count", new QFilter(
                "calrecord", "=", calRecordId).toArray());
            if (calRequest != null) {
                // The request count accumulates across calls for the same record, e.g. an existing
                // count of 5 plus 3 newly eligible persons gives 8.
                int count = calRequest.getInt("count") + canRollBackIdList.size();
                calRequest.set("runstatus", runStatus);
                calRequest.set("count", count);
                calRequest.set("modifytime", new Date());
                calRequestHelper.updateOne(calRequest);

            } else {
                // No request exists yet for this record, so one is created with the eligible
                // count, the uncal type and the chosen run status.
                CalRequestHelper.saveCalRequest(calTaskId, canRollBackIdList.size(), "uncal",
                    runStatus, calRecordId, batchNum);
            }

            if (!isFinished) {
                ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
                // The id list is cached before the person update so whatever later reads this key
                // can see which persons this record covers.
                appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId), canRollBackIdList);

                calPersonHelper.update(calPersons);
                // 缓存核算人员回滚前的状态，供异常时恢复使用
                appCache.put(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId), calPersonStatusMap);
            }
        } catch (Exception ex) {
            // Any failure undoes the record, request and person changes, then is rethrown as
            // KDBizException with an empty error code and the original message.
            txHandle.markRollback();
            logger.error("calRollBack error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        }
        return isFinished;
    }

    /**
     * Loads persons by id, ANDing the optional extra filter; the selected fields are the ones
     * later updated or copied into calculation details.
     */
    private DynamicObject[] getCalPersonData(List<Long> idList, QFilter otherFilter) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", idList);
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        DynamicObject[] calPersons = calPersonHelper.query("id,calstatus,modifytime,modifier,salaryfile.id",
            new QFilter[] {filter});
        return calPersons;
    }

	/**
	 * Reverts persons to their captured status and writes one calculation detail per person
	 * carrying the truncated error. It then closes the record with these persons counted as
	 * failed, marks the request FINISHED, removes both cache entries and publishes progress with
	 * zero successes. It runs in TX.requiresNew so the restore commits independently of any
	 * surrounding transaction. Its own failures are logged and swallowed.
	 */
	private void handleExceptionData(Map<String, String> calPersonStatusMap, long calRecordId, List<Long> canRollBackIdList,
			String errorMsg) {
		logger.info("handleExceptionData start");
		DynamicObject[] calPersons = getCalPersonData(canRollBackIdList, null);
		// 错误信息最多保留900个字符
		if (errorMsg != null && errorMsg.length() > 900) {
			errorMsg = errorMsg.substring(0, 900);
		}

		String calStatus = null;
		DynamicObjectCollection calDetailList = new DynamicObjectCollection();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
		for (DynamicObject calPerson : calPersons) {
			calStatus = calPersonStatusMap.get(String.valueOf(calPerson.getLong("id")));
			// Persons missing from the map keep their current status but still receive a detail
			// row.
			if (SWCStringUtils.isNotEmpty(calStatus)) {
				calPerson.set("calstatus", calStatus);
				calPerson.set("modifytime", new Date());
				calPerson.set("modifier", RequestContext.get().getCurrUserId());
			}
			// 创建核算明细
			calDetailList.add(CalHelper.createCalDetailObj(type, calPerson, errorMsg, calRecordId, calTaskId));
		}

		TXHandle txHandle = TX.requiresNew();
		try {
			SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
			calPersonHelper.update(calPersons);

			// 更新核算记录
			updateCalRecord(calRecordId, canRollBackIdList.size());

			// 更新核算请求
			CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.FINISHED.getCode());
			// 添加薪酬组织日历推送任务
			TransCaltableCommonHelper.addTransTask(calTaskId, "cal");

			// 保存核算明细
			SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
			calDetailHelper.save(calDetailList);

			// 删除缓存
			ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
			appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId));
            appCache.remove(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId));

            ISWCAppCache progressAppCache = SWCAppCache.get("SWC_CAL");
            // Progress entry, e.g. 4 eligible persons gives successcount 0 and failcount 4 under
            // tax_record_progress_ followed by the record id.
            String cacheKey = MessageFormat.format("tax_record_progress_{0}", String.valueOf(calRecordId));
            Map<String, Object> result = new HashMap<>(2);
            result.put("successcount", 0);
            result.put("failcount", canRollBackIdList.size());
            progressAppCache.put(cacheKey, result);
        } catch (Exception ex) {
            txHandle.markRollback();
            logger.error("handleExceptionData error.", ex);
		} finally {
			txHandle.close();
		}

		logger.info("handleExceptionData end");
	}

    /**
     * Reads the open-tax, third-party-tax and method flags of the task's rule version and lets
     * TaxDirectServiceHelper decide the mode.
     */
    private boolean isTaxDirectConnectMode() {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOriginalOne("calrulev.opentaxcal,calrulev.istrdtaxcal,calrulev.trdtaxcalmethod",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        return TaxDirectServiceHelper.isTaxDirectConnect(task);
    }

    /**
     * Splits eligible persons by taxdirectcalstatus: WAITING or SUCCESS go to an external tax API
     * task, all others go through cancelCal. For example, with 10 eligible and 4 synced, cancelCal
     * gets 6 ids and the API task gets 4.
     */
    private void createTaxDirectRollBackTask(long calRecordId, String cancelType, List<Long> canRollBackIdList,
        Map<String, String> calPersonStatusMap) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.queryOriginalArray(
            "id,employee.id,taxunit.id,taxdirectcalstatus",
            new QFilter[] {new QFilter("id", "in", canRollBackIdList)});

        List<DynamicObject> hasSyncList = new ArrayList<>(calPersons.length);
        List<Long> noSyncIdList = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            String status = calPerson.getString("taxdirectcalstatus");
            if (TaxDirectCalStatusEnum.WAITING.getCode().equals(status)
                || TaxDirectCalStatusEnum.SUCCESS.getCode().equals(status)) {
                hasSyncList.add(calPerson);
            } else {
                noSyncIdList.add(calPerson.getLong("id"));
            }
        }

        // 所有人员都未同步成功的，不需要走外部数据源计算，采用非外部计算模式
        if (hasSyncList.isEmpty()) {
            // The full eligible list goes to cancelCal and no API task is created.
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal",
                new Object[] {calTaskId, calRecordId, canRollBackIdList, cancelType});
            return;
        }

        // 非同步状态的人员进行非外部数据源计算
        if (!noSyncIdList.isEmpty()) {
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal",
                new Object[] {calTaskId, calRecordId, noSyncIdList, cancelType});
        }

        // 创建外部数据API任务
        Map<String, Object> param = new HashMap<>(16);
        param.put("calTaskId", calTaskId);
        param.put("calRecordId", calRecordId);
        param.put("isRollBack", true);
        param.put("cancelType", cancelType);
        List<Long> hasSyncIdList = hasSyncList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        param.put("canRollBackIdList", hasSyncIdList);
        // The whole status map is passed, including persons already routed to cancelCal, so the
        // task can restore any of them.
        param.put("calPersonStatusMap", calPersonStatusMap);
        TaxApiTaskServiceHelper.createTaskApiTask(TaxApiTaskTypeEnum.TAX_CALCULATE, hasSyncList, param);

    }

    // 累加核算记录失败人数并置为计算完成
    private void updateCalRecord(long calRecordId, int failCount) {
        // Assumes the record exists, since queryOne's result is dereferenced. The failure count is
        // added to the stored one, e.g. 2 stored plus 3 gives 5, and calstatus "2" marks the
        // record finished.
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject calRecord = calRecordHelper.queryOne("id,failcount,endtime,calstatus,modifytime", calRecordId);

        failCount += calRecord.getInt("failcount");
        calRecord.set("failcount", failCount);
        calRecord.set("endtime", new Date());
        calRecord.set("calstatus", "2");
        calRecord.set("modifytime", new Date());
        calRecordHelper.updateOne(calRecord);
    }

    /**
     * Returns the number of rows the query yields for the task's current rule version, selected
     * with its item entry ids; the result is stored only when a new record is created.
     */
    private int assembleSalaryItemCount() {
        // 统计计算规则中的薪资项目数
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection(
                "id,name,calruleitementry.id", new QFilter[] {qFilter});
        return calRuleData.size();

    }

    /**
     * Returns true only when nothing is left to roll back. With an existing record and no eligible
     * persons it returns true only if calstatus is already "2" and saves nothing. With eligible
     * persons it adds them to totalcount, e.g. 5 plus 3 gives 8, and reopens the record with "1".
     * A new record is saved with "2" when the count is 0, and with "1" otherwise.
     */
    private boolean saveCalRecordData(int totalCount, Integer salaryItemCount, long calRecordId) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        boolean isFinished = false;
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calRecord = calRecordHelper.loadOne(
            "id,totalcount,calstatus,modifytime",
            new QFilter[] {new QFilter("id", "=", calRecordId)});
        if (calRecord != null) {
            // 没有可回滚的人员时，按已有核算记录的状态判断是否完成
            if (totalCount == 0) {
                isFinished = "2".equals(calRecord.getString("calstatus"));
                return isFinished;
            }
            totalCount += calRecord.getInt("totalcount");
            calRecord.set("totalcount", totalCount);
            calRecord.set("calstatus", "1");
            calRecord.set("modifytime", nowDate);
            isFinished = false;
            calRecordHelper.updateOne(calRecord);
        } else {
            // Builds the new record under the preallocated calRecordId so callers and cache keys
            // can refer to it before it is saved.
            calRecord = calRecordHelper.generateEmptyDynamicObject();
            calRecord.set("id", calRecordId);
            calRecord.set("caltask", calTaskId);
            calRecord.set("totalcount", totalCount);
            calRecord.set("starttime", nowDate);
            if (totalCount == 0) {
                isFinished = true;
                calRecord.set("calstatus", "2");
            } else {
                calRecord.set("calstatus", "1");
            }
            calRecord.set("salaryitemcount", salaryItemCount);
            calRecord.set("createtime", nowDate);
            calRecord.set("modifytime", nowDate);
            calRecord.set("creator", userId);
            calRecord.set("modifier", userId);
            calRecord.set("reportnum", CalHelper.getReportNum());
            calRecord.set("optype", "2");
            calRecord.set("containretrocal", "0");
            calRecord.set("isresultcheck", false);
            calRecordHelper.saveOne(calRecord);

        }
        return isFinished;
    }

    /**
     * Stays 0 until beforeCancelCalDeal has run on this instance.
     */
    public int getCanRollBackCount() {
        return canRollBackCount;
    }

    public void setCanRollBackCount(int canRollBackCount) {
        this.canRollBackCount = canRollBackCount;
    }

}
