/*
 * Creates and abandons person-change records, each identified by a salary file, a change reason
 * and a change date, and keeps them in step with proration events. The salary-file, collaboration
 * and interface entry points validate the request maps and then call genPersonChange. That method
 * calls createPersonChange, which holds a cluster-wide lock while it reuses a matching valid
 * record or saves a new one. A background task then waits until the records can be read back and
 * calls generateProrationEvent. The abandon paths validate their input, set status to "0" and
 * abandon any proration events already generated. Each request map also holds that item's result:
 * success, message, personChange id and number are written into it, and the same list comes back
 * under "result".
 */
package kd.swc.hsas.business.personchange;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.prorationevent.ProrationEventService;
import kd.swc.hsas.common.enums.PersonChangeSourceEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 人员变动记录服务类
 */
public class PersonChangeServiceHelper {

    /**
     * Shared by the static and instance methods; every other field is also static, so all
     * instances share one set of helpers and metadata.
     */
    public static final Log log = LogFactory.getLog(PersonChangeServiceHelper.class);
    // 人员变动记录数据操作服务类
    private static SWCDataServiceHelper pcHelper = new SWCDataServiceHelper("hsas_personchange");
    // 业务数据数据操作服务类
    private static SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_personchgbizdata");

    // 变动原因服务类
    private static SWCDataServiceHelper changeReasonHelper = new SWCDataServiceHelper("hsbs_changereason");
    // 薪资档案服务类
    private static SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
    // 人员变动记录元数据
    private static DynamicObjectType personChangeType = EntityMetadataCache
        .getDataEntityType("hsas_personchange");
    // 变动业务数据记录元数据
    private static DynamicObjectType personChgBizDataType = EntityMetadataCache.getDataEntityType(
        "hsas_personchgbizdata");
    // 折算事件服务
    private static ProrationEventService prorationEventService = new ProrationEventService();
    // 分隔符
    private static final char SPLIT_CHAR = '、';
    // 接口返回成功的code值
    private static final int SUCCESS_CODE = 200;
    // 新增人员变动时，来源有接口的"-1"
    private static final String SOURCE_ITF = "-1";

    // 业务数据的"2"
    private static final String SOURCE_BIZDATA = "2";

    // 生成人员变动时，如果编码已达上限，该返回码供调用者识别
    public static final String STEP_SIZE_IS_FULL = "codeRuleStepSizeIsFull";

    /**
     * Returns a fresh object on each call; instances hold no state of their own, so any instance
     * behaves the same.
     */
    public static PersonChangeServiceHelper getInstance(){return new PersonChangeServiceHelper();}

    /**
     * 生成折算事件并回写结果到人员变动记录
     *
     * @param dataEntities
     * @return
     */
    public static List<Map<String, Object>> generateProrationEvent(DynamicObject[] dataEntities) {
        // A null or empty array returns null, not an empty list, so callers must check for null
        // before using the result.
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return null;
        }
        // Builds one parameter map per record, in array order, holding the salary file, proration
        // date, change reason, record id and current user.
        List<Map<String, Object>> params = assembleGenProrationEvent(dataEntities);
        // The code below reads "personChange", "code" and "message" from each returned entry.
        List<Map<String, Object>> result = prorationEventService.autoGenrateEvent(params);

        // Indexes the service result by person-change id; if two entries share an id, the later
        // one replaces the earlier.
        Map<Long, Map<String, Object>> resMap = new HashMap<>(result.size());
        for (Map<String, Object> subMap : result) {
            resMap.put(MapUtils.getLong(subMap, "personChange"), subMap);
        }

        // Records with no matching entry in the result keep their current status and error
        // message.
        for (DynamicObject dataEntity : dataEntities) {
            // 回写结果到人员变动记录
            Long personChangeId = dataEntity.getLong("id");
            // Each write-back runs in its own new transaction, so a failure here throws out of the
            // loop and leaves the earlier records already committed.
            Map<String, Object> res = resMap.get(personChangeId);
            if (null != res) {
                dealReturnData(dataEntity, res);
            }
        }
        // Returns the service result unchanged, whether or not each write-back succeeded.
        return result;
    }

    /**
     * 废弃折算单据
     *
     * @param personChanges
     */
    public static List<Map<String, Object>> abandonProrationEvent(List<DynamicObject> personChanges) {
        // 组装参数 personChange , salaryFile
        List<Map<String, Long>> params = new ArrayList<>(personChanges.size());
        // Each entry pairs a record id with its salary-file id, the two keys the proration service
        // uses to find the events to abandon; an empty list gives an empty request.
        for (DynamicObject personChange : personChanges) {
            Map<String, Long> param = new HashMap<>(16);
            param.put("personChange", personChange.getLong("id"));
            param.put("salaryFile", personChange.getLong("salaryfile.id"));
            params.add(param);
        }
        // Entries whose "code" is not SUCCESS_CODE are treated as failures by the two abandon
        // routines below.
        List<Map<String, Object>> result = prorationEventService.abandonProrationEvent(params);
        return result;
    }

    /**
     * 处理折算事件返回数据
     */
    private static void dealReturnData(DynamicObject perosnChange, Map<String, Object> returnData) {
        // Converts the code with String.valueOf, so an Integer 200 and the string "200" both match
        // the success test.
        String code = String.valueOf(returnData.get("code"));
        // Starts a transaction separate from any caller's, so this record's write-back commits or
        // rolls back by itself.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Status values follow the comments below: "1" generated, "2" generation failed, "0"
            // not generated.
            if (String.valueOf(SUCCESS_CODE).equals(code)) {
                // 成功情况下，更新状态为已生成
                perosnChange.set("generatedstatus", "1");
                perosnChange.set("errormsg", null);
                // A success result is saved at once, without the lock or re-read used on the
                // failure path.
                pcHelper.saveOne(perosnChange);
            } else {
                // 失败的情况
                if ("300".equals(code)) {
                    // 生成失败，更新状态为生成失败，并把错误信息回写到字段
                    perosnChange.set("generatedstatus", "2");
                    // Stores the service's message in errormsg so it can be read on the record.
                    perosnChange.set("errormsg", MapUtils.getString(returnData, "message"));
                } else if ("400".equals(code)) {
                    // 未生成，更新状态为未生成，并把错误信息回写到字段
                    perosnChange.set("generatedstatus", "0");
                    // For codes other than 300 and 400 neither field is changed, but the record
                    // still goes through the locked save below.
                    perosnChange.set("errormsg", MapUtils.getString(returnData, "message"));
                }
                // The lock is per record id, so write-backs for different records do not block
                // each other.
                Long personChangeId = perosnChange.getLong("id");
                // This per-record lock name is the only place the code locks a single
                // person-change record.
                DLock lock = DLock.create("UPDATE_PERSON_CHANGE_LOCK_" + personChangeId);
                // tryLock does not wait; if another holder has the lock, this failure write-back
                // is skipped and the transaction still commits.
                if (lock.tryLock()) {
                    try {
                        // Re-reads the stored row so the check below sees the latest generated
                        // status, not the in-memory copy.
                        DynamicObject personChangeNew = pcHelper.queryOne(personChangeId);
                        // A failure result is never saved over a record already marked "1", so a
                        // concurrent success cannot be reverted to failed or not generated.
                        if (!"1".equals(personChangeNew.getString("generatedstatus"))) {
                            pcHelper.saveOne(perosnChange);
                        }
                    } finally {
                        // Released in finally so that a failing query or save cannot leave the
                        // lock held.
                        lock.unlock();
                    }
                }
            }
            // Reached on both the success path and the failure path, including when the lock was
            // not obtained.
            txHandle.commit();
        } catch (Exception exp) {
            log.error("dealReturnData() Exception : ", exp);
            txHandle.markRollback();
            // Wraps the full stack trace as the message of the business exception, after marking
            // the transaction for rollback.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exp));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 组装生成折算事件的参数
     */
    private static List<Map<String, Object>> assembleGenProrationEvent(DynamicObject[] dataEntities) {
        // One map per record, in array order; generateProrationEvent later matches results back by
        // the "personChange" key, not by position.
        List<Map<String, Object>> params = new ArrayList<>(dataEntities.length);
        for (DynamicObject dy : dataEntities) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("salaryFile", dy.getLong("salaryfile.id"));
            // The record's change date becomes the proration date.
            map.put("prorationDate", dy.getDate("changedate"));
            map.put("changeReason", dy.getLong("changereason.id"));
            map.put("personChange", dy.getLong("id"));
            // Every entry uses the user of the current request as operator, whoever created the
            // record.
            map.put("operator", RequestContext.get().getCurrUserId());
            params.add(map);
        }
        return params;
    }

    /**
     * 获取匹配条件的key
     *
     * @param params
     * @return
     */
    public static String getKey(Object... params) {
        // Joins the values with '-' and no prefix; StringBuilder.append writes null as "null", so
        // getKey(5L, 7L) gives "5-7" and getKey(5L, null) gives "5-null".
        StringBuilder buf = new StringBuilder();
        for (Object param : params) {
            // A separator goes only between values, never before the first one or after the last.
            if (buf.length() > 0) {
                buf.append('-');
            }
            buf.append(param);
        }
        // createPersonChange uses this key to match request groups with stored records, and
        // doAbandonPersonChangeFromBizData uses it to match biz-data rows; both sides must pass
        // the same values in the same order.
        return buf.toString();
    }

    /**
     * 等待人员变动记录写入数据库后生成折算事件
     *
     * @param personChanges
     */
    private static void tryCallGenerateProrationEvent(List<DynamicObject> personChanges) {
        // Nothing to do for a null or empty list; genPersonChange passes only records whose
        // generated status is not "1".
        if (CollectionUtils.isEmpty(personChanges)) {
            return;
        }
        // A Set, so the count check below compares against distinct ids.
        Set<Long> personChangeIds =
            personChanges.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Only the id is read back; the check needs to know whether the rows exist, not what they
        // hold.
        QFilter filter = new QFilter("id", "in", personChangeIds);
        // Polls up to 20 times, 3 seconds apart, so it waits about 60 seconds at most; if the rows
        // never all appear, it returns without generating events.
        for (int i = 0; i < 20; i++) {
            try {
                // The wait comes before each query, so even the first check happens 3 seconds
                // after the task starts.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // After an interrupt the flag is restored and polling stops.
                log.error("InterruptedException：", e);
                Thread.currentThread().interrupt();
                return;
            }
            DynamicObject[] personChagnesInDB = pcHelper.query("id", new QFilter[] {filter});
            // Proceeds only when every distinct id is found; a partial match waits for the next
            // round.
            if (!SWCArrayUtils.isEmpty(personChagnesInDB) && personChagnesInDB.length == personChangeIds.size()) {
                // 人员变动记录已写入数据库,可以开始折算
                generateProrationEvent(personChanges.toArray(new DynamicObject[personChanges.size()]));
                // Stops after one generation attempt, whatever its outcome.
                break;
            }
        }
    }

    /**
     * 生成人员变动记录
     *
     * @param params
     * @return
     */
    public Map<String, Object> genPersonChange(String source, List<Map<String, Object>> params) {
        // params must not be null, because its size is read before the try block.
        log.info("genPersonChange params size is :{}",params.size());
        Map<String, Object> resultMap = new HashMap<>(16);
        try {
            // 人员变动记录返回数据集合
            DynamicObject[] personChangeArr = createPersonChange(source, params);
            // 异步触发未生成折算事件的记录
            SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
                // Runs on the shared async pool after this method returns, so the caller's
                // response does not wait for proration events.
                List<DynamicObject> waitGenerateEventDys =
                    Arrays.stream(personChangeArr)
                        .filter(dy -> !"1".equals(dy.getString("generatedstatus")))
                        .collect(Collectors.toList());
                tryCallGenerateProrationEvent(waitGenerateEventDys);
            });

            // The overall result is false if any item was marked false; items with no "success"
            // entry count as successful.
            Boolean isSuccess = Boolean.TRUE;
            StringBuilder messageSB = new StringBuilder();
            for (Map<String, Object> paramTmp : params) {
                if (Boolean.FALSE.equals(paramTmp.get("success"))) {
                    isSuccess = Boolean.FALSE;
                    // Failed item messages are concatenated with no separator between them.
                    messageSB.append(paramTmp.get("message"));
                }
            }
            resultMap.put("success", isSuccess);
            resultMap.put("message", messageSB.toString());

        } catch (Exception exp) {
            // 返回失败
            String msg;
            // initPersonChange raises this error code when generating a record number fails.
            if (exp instanceof KDException && STEP_SIZE_IS_FULL.equals(((KDException)exp).getErrorCode().getCode())) {
                msg = ResManager.loadKDString("编码规则流水号已用完，生成人员变动记录失败，请调整编码规则配置。",
                    "PersonChangeServiceHelper_20", "swc-hsas-business", new Object[0]);
                // 如果是人员业务数据变动，额外标记流水号不足
                if (PersonChangeSourceEnum.BIZDATA.getCode().equals(source)) {
                    // Stores the key with a null value; callers must test for it with containsKey,
                    // because get returns null either way.
                    resultMap.put(PersonChangeServiceHelper.STEP_SIZE_IS_FULL, null);
                }
            } else {
                msg = ResManager.loadKDString("内部异常，生成人员变动记录失败。", "PersonChangeServiceHelper_1",
                    "swc-hsas-business", new Object[0]);
            }
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", msg); // 错误信息
            // 标记失败信息
            markOperationResult(params, Boolean.FALSE, msg);
            // Only the exception message is logged, not the stack trace.
            log.error("genPersonChange() error {}:", exp.getMessage());
            // The finally block still runs after this return and adds "result" to the same map
            // object, so the caller receives it.
            return resultMap;
        }

        finally {
            // Runs on both normal and exceptional exits, so "result" always holds the same list
            // object the caller passed in, now annotated.
            resultMap.put("result", params);
        }
        return resultMap;
    }

    /**
     * 在薪资档案中生成人员变动记录
     *
     * @param params
     * @return
     */
    public Map<String, Object> genPersonChangeForSalaryFile(List<Map<String, Object>> params) {
        // Set before validation so that, if anything throws, the caller still gets the annotated
        // input list.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("result", params);
        try {
            log.info("genPersonChangeForSalaryFile() params size: {}", params.size());
            // Items missing a required field are marked failed in place and left out of the
            // returned list.
            List<Map<String, Object>> successList = checkMustInputCommon(PersonChangeSourceEnum.MANUAL.getCode(), params);
            log.info("genPersonChangeForSalaryFile() successList size: {}", successList.size());
            successList.forEach(map -> {
                // Fills in the current user only where the caller gave no creator.
                if (SWCObjectUtils.isEmpty(map.get("creatorId"))) {
                    map.put("creatorId", RequestContext.get().getCurrUserId());
                }
            });
            // This replaces resultMap with the map from genPersonChange, whose "result" holds only
            // the items that passed validation.
            resultMap = genPersonChange(PersonChangeSourceEnum.MANUAL.getCode(), successList);
        } catch (Exception e) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("genPersonChangeForSalaryFile() error {0}", e);
        }
        return resultMap;
    }

    /**
     * 在协作任务中生成人员变动记录
     *
     * @param params
     * @return
     */
    public Map<String, Object> genPersonChangeForColla(List<Map<String, Object>> params) {
        // Set before validation so that, if anything throws, the caller still gets the annotated
        // input list.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("result", params);
        try {
            log.info("genPersonChangeForColla() params size: {}", params.size());
            List<Map<String, Object>> successList = checkMustInputCommon(PersonChangeSourceEnum.COLLA.getCode(), params);
            log.info("genPersonChangeForColla() successList size: {}", successList.size());
            // No creator default is set here, but initPersonChange falls back to the current user
            // when "creatorId" is empty.
            resultMap = genPersonChange(PersonChangeSourceEnum.COLLA.getCode(), successList);
        } catch (Exception e) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("genPersonChangeForSalaryFile() error {0}", e);
        }
        return resultMap;
    }

    /**
     * 接口调用，生成人员变动记录
     *
     * @param params
     * @return
     */
    public Map<String, Object> genPersonChangeIF(List<Map<String, Object>> params) {
        Map<String, Object> resultMap = new HashMap<>(16);
        // A null list gets a "result" of null and an explanatory message.
        if (params == null) {
            resultMap.put("result", null);
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param is null");
            return resultMap;
        }
        resultMap.put("result", params);
        // An empty list fails with no message and never reaches validation.
        if (CollectionUtils.isEmpty(params)) {
            resultMap.put("success", Boolean.FALSE);
            return resultMap;
        }
        try {
            log.info("genPersonChangeIF() params size: {}", params.size());

            // Passing SOURCE_ITF makes the check also require a per-item "source".
            List<Map<String, Object>> successList = checkMustInputCommon(SOURCE_ITF, params);
            // Checks that each salary file and change reason exists and is usable, marking failing
            // items in place.
            successList = checkDataValid(successList);
            // Runs after validation so that only passing items are parsed; a date that fails to
            // parse throws, and the catch below fails the whole call.
            convertDate(successList);
            log.info("genPersonChangeIF() successList size: {}", successList.size());
            successList.forEach(map -> {
                // Fills in the current user only where the caller gave no creator.
                if (SWCObjectUtils.isEmpty(map.get("creatorId"))) {
                    map.put("creatorId", RequestContext.get().getCurrUserId());
                }
            });
            // The first original item's source is only a fallback: initPersonChange prefers each
            // item's own "source", which the check above requires.
            resultMap = genPersonChange(MapUtils.getString(params.get(0), "source"), successList);
            // Restores the full input list, including items that failed validation, in place of
            // the filtered list genPersonChange put there.
            resultMap.put("result", params);
        } catch (Exception e) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("genPersonChangeIF() error {0}", e);
        }
        return resultMap;
    }

    /**
     * 接口调用，废弃人员变动记录
     *
     * @param params
     * @return
     */
    public Map<String, Object> abandonPersonChangeIF(List<Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<String, Object>(16);
        // A null list gets a "result" of null and an explanatory message.
        if (params == null) {
            result.put("result", null);
            result.put("success", Boolean.FALSE);
            result.put("message", "param is null");
            return result;
        }
        // Unlike genPersonChangeIF, an empty list goes on to validation and ends with success true
        // and nothing abandoned.
        log.info("abandonPersonChangeIF() params size: {}", params.size());

        // 校验必要参数
        List<Map<String, Object>> successList = checkAbandonMustInput(SOURCE_ITF, params);
        // 校验业务状态
        successList = checkAbandonStatus(successList);
        // Status checking runs only on this interface path, so the abandon step sees only existing
        // records that are not yet abandoned.
        log.info("abandonPersonChangeIF() successList size: {}", successList.size());
        // 执行废弃人员变动记录
        Map<String, Object> resultMap = doAbandonPersonChange(SOURCE_ITF, successList);
        // Replaces the filtered list with the full input so that callers also see the items that
        // failed validation.
        resultMap.put("result", params);
        return resultMap;
    }

    /**
     * 废弃人员变动记录
     *
     * @param params
     * @return
     */
    public Map<String, Object> abandonPersonChange(String type, List<Map<String, Object>> params) {
        // type chooses the validation and abandon routine ("-1" interface, "2" biz data); any
        // other value leaves nothing to process, and the result reports success.
        log.info("abandonPersonChange() params size: {}", params.size());
        // 校验必要参数
        List<Map<String, Object>> successList = checkAbandonMustInput(type, params);
        // Unlike abandonPersonChangeIF, record status is not checked here before abandoning.
        log.info("abandonPersonChange() successList size: {}", successList.size());
        // 执行废弃人员变动记录
        Map<String, Object> resultMap = doAbandonPersonChange(type, successList);
        // Replaces the filtered list with the full input so that callers also see the items that
        // failed validation.
        resultMap.put("result", params);
        return resultMap;
    }

    /**
     * 创建人员变动记录
     *
     * @param params
     * @return
     */
    public DynamicObject[] createPersonChange(String source, List<Map<String, Object>> params) {
        // Returned unchanged if an exception occurs before the final query, although the exception
        // still propagates.
        DynamicObject[] personChangeArr = new DynamicObject[0];
        // A single lock name for every caller serialises all record creation across the cluster,
        // so two batches cannot both insert the same salary-file, reason and date combination.
        DLock lock = DLock.create("CREATE_PERSON_CHANGE_LOCK");
        // Start time for the duration logged after the lock is released.
        long beginTime = System.currentTimeMillis();
        try {
            // Waits as long as needed for the lock; it is released in the outer finally.
            lock.lock();
            // 查询数据库中已有的人员变动记录
            DynamicObject[] dbPersonChangeArr = getPersonChanges(params);
            // Keys stored records by salary-file id, reason id and the change date formatted to
            // the day, matching the grouping key built below; if two stored records share a key,
            // the first one is kept.
            Map<String, DynamicObject> dbMap = Arrays.stream(dbPersonChangeArr)
                    .collect(Collectors.toMap(
                            dy -> getKey(dy.getLong("salaryfile.id"), dy.getLong("changereason.id"),
                                    SWCDateTimeUtils.format(dy.getDate("changedate"), "yyyy-MM-dd")),
                        dy -> dy, (k1, k2) -> k1));

            // 按薪资档案/变动原因/变动日期分组
            Map<String, List<Map<String, Object>>> pMap = params.stream().collect(
                    Collectors.groupingBy(item -> getKey(MapUtils.getLong(item, "salaryFileId"), MapUtils.getLong(item, "changeReasonId"),
                            SWCDateTimeUtils.format((Date)MapUtils.getObject(item, "changeDate"), "yyyy-MM-dd"))));
            // 批量生成ID
            long[] ids = DB.genLongIds("hsas_personchange", pMap.size());
            // 生成结果集
            List<Long> personChangeIds = new ArrayList<>(ids.length);
            // successList collects items that reuse a stored record, waitCreateList collects items
            // whose record is saved here, and personChangeList holds the new records.
            List<Map<String, Object>> successList = new ArrayList<>(params.size());
            List<Map<String, Object>> waitCreateList = new ArrayList<>(params.size());
            List<DynamicObject> personChangeList = new ArrayList<>(pMap.size());
            // index advances only when a new record is built, so ids from the generated batch go
            // out in order and those for groups that reuse a record stay unused.
            int index = 0;
            // Each group holds every request item with the same salary file, reason and change
            // day; the iteration order is not specified.
            for (Map.Entry<String, List<Map<String, Object>>> entry : pMap.entrySet()) {
                List<Map<String, Object>> entryValues = entry.getValue();
                DynamicObject dbPersonChange = dbMap.get(entry.getKey());
                // A stored valid record with the same key is reused: every item in the group is
                // linked to it and later marked successful.
                if (!SWCObjectUtils.isEmpty(dbPersonChange)) {
                    successList.addAll(entryValues);
                    personChangeIds.add(dbPersonChange.getLong("id"));
                    // Writes the stored record's id and number into every item of the group.
                    writeBackProcessing(entryValues, dbPersonChange);
                    continue;
                }
                // The group's first item supplies the record's fields; for example, three items
                // with salary file 5, reason 7 and the same day produce one record, and all three
                // get its id and number.
                Map<String, Object> param = entryValues.get(0);
                // initPersonChange also writes the new id into this first item only; save errors
                // are matched back below through the "personChange" id on every item.
                DynamicObject personChange = initPersonChange(ids[index], source, param);
                personChangeIds.add(ids[index]);
                personChangeList.add(personChange);
                waitCreateList.addAll(entryValues);
                // The number written here was just generated, before the save; if the save fails
                // the item keeps it along with its failure message.
                writeBackProcessing(entryValues, personChange);
                index++;
            }

            // 构造人员变动记录，调用保存操作进行事务处理
            if (CollectionUtils.isNotEmpty(personChangeList)) {
                // Joins the caller's transaction if there is one, otherwise starts one, so a
                // rollback here can also undo work done earlier in that transaction.
                TXHandle txHandle = TX.required();
                try {
                    OperationServiceImpl opImpl = new OperationServiceImpl();
                    OperateOption operateOption = OperateOption.create();
                    // Values passed to the save operation: the two skip flags turn off its
                    // data-permission checks, and "source" names this method as the caller.
                    operateOption.setVariableValue("ishasright", "true");
                    //设置跳过数据权限校验
                    operateOption.setVariableValue("skipCheckDataPermission", "true");
                    // 设置不校验特殊人力云数据权限
                    operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
                    operateOption.setVariableValue("source", "PersonChangeServiceHelper.createPersonChange");
                    // Saves every new record in one save operation call.
                    OperationResult operationResult = opImpl.localInvokeOperation("save",
                        personChangeList.toArray(new DynamicObject[personChangeList.size()]), operateOption);
                    // Throws if the operation failed for a reason other than cancellation or
                    // validation, and the catch below then fails every pending item.
                    Map<String, Set<String>> opErrorInfosMap = assembleErrorInfos(operationResult);
                    for (Map<String, Object> paramTmp : waitCreateList) {
                        // Every item of a new group holds its record id under "personChange", so
                        // each item can be matched to a save error.
                        if (paramTmp.get("personChange") == null) {
                            continue;
                        }
                        // Error messages are keyed by the string form of the primary key, the same
                        // form assembleErrorInfos uses.
                        Set<String> errorInfos = opErrorInfosMap.get(String.valueOf(paramTmp.get("personChange")));
                        if (errorInfos != null) {
                            // Joins a record's distinct messages with no separator.
                            String msg =
                                errorInfos.stream().collect(Collectors.joining(""));
                            // Items whose record saved are not marked here and keep no "success"
                            // entry, which genPersonChange treats as success.
                            markOperationResult(Collections.singletonList(paramTmp), Boolean.FALSE, msg);
                        }
                    }
                    // Commits even if some records failed validation; those are reported per item
                    // rather than failing the batch.
                    txHandle.commit();
                } catch (Exception e) {
                    // Any failure marks every pending item with one shared message and rolls the
                    // transaction back.
                    log.error(e);
                    String errorMsg = ResManager.loadKDString("人员变动记录保存失败。", "PersonChangeServiceHelper_0",
                            "swc-hsas-business", new Object[0]);
                    markOperationResult(waitCreateList, Boolean.FALSE, errorMsg);
                    txHandle.markRollback();
                } finally {
                    txHandle.close();
                }
            }
            // Items linked to existing records are marked successful with a null message.
            markOperationResult(successList, Boolean.TRUE, null);
            // Reads back the records by their ids with all selectable fields; records that were
            // not saved are simply missing from the result.
            QFilter filter = new QFilter("id", "in", personChangeIds);
            personChangeArr = pcHelper.query(SWCEntityServiceHelper.getSelectProperties("hsas_personchange"),
                new QFilter[] {filter});
        } finally {
            // Released in finally, so an exception while grouping, saving or querying cannot leave
            // the global lock held.
            lock.unlock();
        }

        long endTime = System.currentTimeMillis();
        // The logged time includes any wait for the lock.
        log.info("createPersonChange() spend time : {}", endTime - beginTime);
        return personChangeArr;
    }

    /**
     * 把错误信息按人员变动记录ID分组
     *
     * @param operationResult
     * @return
     */
    private Map<String, Set<String>> assembleErrorInfos(OperationResult operationResult) {
        // An empty map is returned when the operation succeeded.
        Map<String, Set<String>> opErrorInfosMap = new HashMap<>(16);
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                // Uses the string form of the primary key, which is how createPersonChange looks
                // up messages by the "id" value.
                String pkId = String.valueOf(operateInfo.getPkValue());
                if(!opErrorInfosMap.containsKey(pkId)){
                    // 错误信息可能重复
                    Set<String> errorMsg = new LinkedHashSet<>();
                    opErrorInfosMap.put(pkId, errorMsg);
                }
                opErrorInfosMap.get(pkId).add(operateInfo.getMessage());
            }

            // Both texts are loaded in the current language so they can be compared with the
            // operation's message.
            String cancelMsg =
                ResManager.loadKDString("取消了操作", "PersonImportDataTask_12", "swc-hsas-business", new Object[0]);
            String validateMsg = ResManager.loadKDString("数据校验发现错误。",
                "EntityOperateService_11", "bos-mservice-operation", new Object[0]);
            // Validation failures are already reported per record above; any other non-empty
            // message counts as a failure of the whole operation.
            String msg = operationResult.getMessage();
            // 取消操作和校验错误的提示由系统提供，可忽略
            if (StringUtils.isNotEmpty(msg)
                    && !(msg.contains(cancelMsg) || msg.contains(validateMsg))) {
                // createPersonChange catches this and marks all pending items with its generic
                // save-failed message.
                throw new KDException(msg);
            }
        }
        return opErrorInfosMap;
    }

    /**
     * 人员变动记录单据废弃
     */
    private Map<String, Object> doAbandonPersonChange(String source, List<Map<String, Object>> params) {
        log.info("doAbandonPersonChange() params size is : {}", params.size());
        Map<String, Object> resultMap = new HashMap<String, Object>(16);
        // Starts as success, so an empty list, or a source with no matching routine, returns
        // success without doing anything.
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("result", params);
        if (CollectionUtils.isEmpty(params)) {
            return resultMap;
        }

        try {
            // Values other than "-1" and "2" fall through to the default and abandon nothing, but
            // the items are still marked successful.
            switch (source) {
                case SOURCE_ITF:
                    doAbandonPersonChangeIF(params);
                    break;
                case SOURCE_BIZDATA:
                    doAbandonPersonChangeFromBizData(params);
                    break;
                default:
                    break;
            }
            // Reached only if the routine did not throw; every item is marked successful with a
            // null message.
            markOperationResult(params, Boolean.TRUE, null);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("内部异常。废弃人员变动记录失败。",
                    "PersonChangeServiceHelper_11", "swc-hsas-business", new Object[0]);
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", msg);
            // Every item gets the same failure message; changes the routine made before throwing
            // are not undone here.
            markOperationResult(params, Boolean.FALSE, msg);
            log.error("genPersonChange() error : {}", e.getMessage());
        }
        return resultMap;
    }

    /**
     * 从业务数据中废弃人员变动记录
     * @param params
     */
    private void doAbandonPersonChangeFromBizData(List<Map<String, Object>> params) {
        // Collects the biz-data ids for the query and the (bizDataId, cycle) keys for exact
        // matching.
        Set<Long> bizDataIds = new HashSet<>(params.size());
        Set<String> keySet = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            bizDataIds.add(MapUtils.getLong(param, "bizDataId"));
            // The key combines the biz-data id with the cycle read as a string, the same form used
            // for the stored rows below.
            keySet.add(getKey(MapUtils.getLong(param, "bizDataId"), MapUtils.getString(param, "cycle")));
        }
        // The query filters on biz-data id only; the cycle is matched in memory below.
        QFilter bizFilter = new QFilter("bizdataid", "in", bizDataIds);
        DynamicObject[] bizDyArr = bizDataHelper.query("id, personchange.id, bizdataid, cycle", new QFilter[] {bizFilter});
        if (SWCArrayUtils.isEmpty(bizDyArr)) {
            return;
        }
        // Keeps only rows whose biz-data id and cycle pair was requested; for example, request
        // (10, "3") keeps the stored row (10, "3") and leaves (10, "4").
        List<DynamicObject> bizDys = Arrays.stream(bizDyArr)
                .filter(dy -> keySet.contains(getKey(dy.getLong("bizdataid"), dy.getString("cycle"))))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(bizDys)) {
            return;
        }
        // 删除人员变动业务数据
        List<Object> pkIds = new ArrayList<>(bizDys.size());
        Set<Long> pcIds = new HashSet<>(bizDys.size());
        for (DynamicObject bizDy : bizDys) {
            pkIds.add(bizDy.getPkValue());
            pcIds.add(bizDy.getLong("personchange.id"));
        }
        // Deletes the matched biz-data rows first, so the query below sees only the rows that
        // remain.
        bizDataHelper.delete(pkIds.toArray());
        // 查询人员变动业务数据，废弃不包含任何人员变动业务数据的人员变动记录
        QFilter bizFilterNew = new QFilter("personchange.id", "in", pcIds);
        // Finds which of the affected records still have biz data; a record is abandoned only when
        // none remains.
        DynamicObject[] bizDyArrNew = bizDataHelper.query("id, personchange.id", new QFilter[] {bizFilterNew});
        Set<Long> waitAbandonIds;
        // With no rows left, every affected record is abandoned.
        if (SWCArrayUtils.isEmpty(bizDyArrNew)) {
            waitAbandonIds = pcIds;
        } else {
            // 取出还存在的人员变动记录ID，取不存在的
            Set<Long> pcIdSet = Arrays.stream(bizDyArrNew)
                                    .map(dy -> dy.getLong("personchange.id"))
                                    .collect(Collectors.toSet());
            // Keeps ids that no longer appear in any biz-data row.
            waitAbandonIds = pcIds.stream().filter(id -> !pcIdSet.contains(id)).collect(Collectors.toSet());
        }

        // If every affected record still has biz data, nothing is abandoned.
        if (CollectionUtils.isEmpty(waitAbandonIds)) {
            return;
        }
        // 废弃人员变动记录单据
        QFilter filter = new QFilter("id", "in", waitAbandonIds);
        // Loads the fields that are updated below, together with the generated status used for
        // filtering.
        DynamicObject[] personChangeArr = pcHelper.query(
                "id, salaryfile.id, status, generatedstatus, errormsg", new QFilter[] {filter});
        // 过滤出生成过折算单据的数据
        List<DynamicObject> personChanges =
                Arrays.stream(personChangeArr)
                        .filter(dy -> "1".equals(dy.getString("generatedstatus")))
                        .collect(Collectors.toList());

        // Only records with generated status "1" have proration events to abandon; the others are
        // just marked abandoned.
        List<Map<String, Object>> result = abandonProrationEvent(personChanges);
        // Maps each failing entry's record id to its message; Collectors.toMap throws if two
        // failing entries share an id or if a failing entry's message is null.
        Map<Long, String> failMap = result.stream().filter(item -> SUCCESS_CODE != MapUtils.getIntValue(item, "code"))
                .collect(Collectors.toMap(item -> MapUtils.getLong(item, "personChange"), item -> MapUtils.getString(item, "message")));
        // Every queried record is set to abandoned, including those whose event abandonment
        // failed; those also get the service's message in errormsg.
        for (DynamicObject personChange : personChangeArr) {
            personChange.set("status", "0");
            String errorMsg = failMap.get(personChange.getLong("id"));
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                personChange.set("errormsg", errorMsg);
            }
        }
        // Persists status and errormsg for all the loaded records in one call.
        pcHelper.update(personChangeArr);
    }

    /**
     * 接口废弃的人员变动记录
     * @param params
     */
    private void doAbandonPersonChangeIF(List<Map<String, Object>> params) {
        // 查询所有人员变动记录
        List<Long> personChangeIds = params.stream()
                .map(param -> MapUtils.getLong(param, "personChange"))
                .collect(Collectors.toList());
        // The ids come from the "personChange" values that checkAbandonMustInputIF required.
        QFilter filter = new QFilter("id", "in", personChangeIds);
        // Loads the fields that are updated below, together with the generated status used for
        // filtering.
        DynamicObject[] personChangeArr = pcHelper.query(
                "id, salaryfile.id, status, generatedstatus, errormsg", new QFilter[] {filter});
        // 过滤出生成过折算单据的数据
        List<DynamicObject> personChanges =
                Arrays.stream(personChangeArr)
                        .filter(dy -> "1".equals(dy.getString("generatedstatus")))
                        .collect(Collectors.toList());

        // Only records with generated status "1" have proration events to abandon.
        List<Map<String, Object>> result = abandonProrationEvent(personChanges);
        // Maps each failing entry's record id to its message; duplicate ids or a null message make
        // Collectors.toMap throw.
        Map<Long, String> failMap = result.stream().filter(item -> SUCCESS_CODE != MapUtils.getIntValue(item, "code"))
                .collect(Collectors.toMap(item -> MapUtils.getLong(item, "personChange"), item -> MapUtils.getString(item, "message")));
        // Every record is marked abandoned whatever the event outcome; a failure message is
        // recorded in errormsg.
        for (DynamicObject personChange : personChangeArr) {
            personChange.set("status", "0");
            String errorMsg = failMap.get(personChange.getLong("id"));
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                personChange.set("errormsg", errorMsg);
            }
        }
        // Persists status and errormsg for all the loaded records in one call.
        pcHelper.update(personChangeArr);
    }

    /**
     * 公共必填字段校验
     * 用于 薪资档案入口/协作入口/接口入口
     *
     * @param params
     * @return
     */
    private List<Map<String, Object>> checkMustInputCommon(String source, List<Map<String, Object>> params) {
        // The labels are loaded in the current language and joined with SPLIT_CHAR after the
        // prefix, for example prefix + reason label + SPLIT_CHAR + date label when both are
        // missing.
        String msgStart =
            ResManager.loadKDString("必录项未录入：", "PersonChangeServiceHelper_2", "swc-hsas-business", new Object[0]);
        String msgSalaryFIle =
            ResManager.loadKDString("薪资档案", "PersonChangeServiceHelper_3", "swc-hsas-business", new Object[0]);
        String msgChangeReason =
            ResManager.loadKDString("变动原因", "PersonChangeServiceHelper_4", "swc-hsas-business", new Object[0]);
        String msgChangeDate =
            ResManager.loadKDString("变动日期", "PersonChangeServiceHelper_5", "swc-hsas-business", new Object[0]);
        ResManager.loadKDString("协作任务", "PersonChangeServiceHelper_6", "swc-hsas-business", new Object[0]);
        String msgSource =
                ResManager.loadKDString("来源", "PersonChangeServiceHelper_19", "swc-hsas-business", new Object[0]);

        // Items that pass are returned in input order; items that fail are marked in place and
        // left out.
        List<Map<String, Object>> successList = new ArrayList<>();
        for (Map<String, Object> param : params) {
            Boolean flag = Boolean.TRUE;
            StringBuilder stringBuilder = new StringBuilder();
            // Read through MapUtils.getLong, so a value that cannot be read as a number counts as
            // missing.
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "salaryFileId"))) {
                flag = Boolean.FALSE;
                stringBuilder.append(msgSalaryFIle);
            }
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "changeReasonId"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgChangeReason);
            }
            // changeDate is tested as a string, so both a Date and a non-empty date string pass
            // here.
            if (SWCStringUtils.isEmpty(MapUtils.getString(param, "changeDate"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgChangeDate);
            }
            // The per-item "source" is required only when the caller passes SOURCE_ITF.
            if (SOURCE_ITF.equals(source) && SWCStringUtils.isEmpty(MapUtils.getString(param, "source"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgSource);
            }

            // Every missing field is listed in one message instead of stopping at the first.
            if (flag) {
                successList.add(param);
            } else {
                param.put("success", Boolean.FALSE);
                // The message starts with the prefix and then lists the missing field labels.
                param.put("message", new StringBuilder(msgStart).append(stringBuilder).toString());
            }
        }
        return successList;
    }

    /**
     * 废弃必填字段校验
     *
     * @param params
     * @return
     */
    private List<Map<String, Object>> checkAbandonMustInput(String type, List<Map<String, Object>> params) {
        // An unknown type returns an empty list, so nothing goes on to be abandoned.
        List<Map<String, Object>> successList = new ArrayList<>(10);
        switch (type) {
            case SOURCE_ITF:
                // 接口调用
                successList = checkAbandonMustInputIF(params);
                break;
            case SOURCE_BIZDATA:
                // 业务数据调用
                successList = checkAbandonMustInputBizData(params);
                break;
            default:
                break;
        }
        return successList;
    }

    /**
     * 接口废弃必填字段校验
     *
     * @param params
     * @return
     */
    private List<Map<String, Object>> checkAbandonMustInputIF(List<Map<String, Object>> params) {
        // Items are passed on in input order; only the record id is required.
        List<Map<String, Object>> successList = new ArrayList<>(params.size());
        String msgStart =
            ResManager.loadKDString("必录项未录入：", "PersonChangeServiceHelper_2", "swc-hsas-business", new Object[0]);
        String msgPcId = ResManager.loadKDString("人员变动记录ID", "PersonChangeServiceHelper_16",
            "swc-hsas-business", new Object[0]);
        // The same message is used for every item that fails.
        String errMsg = msgStart + msgPcId;
        for (Map<String, Object> param : params) {
            // 如果人员变动记录ID为空，则返回校验失败
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "personChange"))) {
                param.put("success", Boolean.FALSE);
                param.put("message", errMsg);
            } else {
                successList.add(param);
            }
        }
        return successList;
    }

    /**
     * 业务数据废弃必填校验
     *
     * @param params
     * @return
     */
    private List<Map<String, Object>> checkAbandonMustInputBizData(List<Map<String, Object>> params) {
        // Both the biz-data id and the cycle are required; every missing field is listed in the
        // message.
        List<Map<String, Object>> successList = new ArrayList<>();
        String msgStart =
                ResManager.loadKDString("必录项未录入：", "PersonChangeServiceHelper_2", "swc-hsas-business", new Object[0]);
        String msgBizDataId = ResManager.loadKDString("业务数据ID", "PersonChangeServiceHelper_7",
                "swc-hsas-business", new Object[0]);
        String msgCycle = ResManager.loadKDString("循环项", "PersonChangeServiceHelper_9",
                "swc-hsas-business", new Object[0]);
        for (Map<String, Object> param : params) {
            Boolean flag = Boolean.TRUE;
            StringBuilder builder = new StringBuilder();
            StringBuilder stringBuilder = new StringBuilder();
            // 如果业务数据ID为空，则返回校验失败
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "bizDataId"))) {
                flag = Boolean.FALSE;
                stringBuilder.append(msgBizDataId);
            }
            // The cycle is checked with getLong, so a cycle that cannot be read as a number counts
            // as missing, even though it is later matched as a string.
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "cycle"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgCycle);
            }
            if (flag) {
                successList.add(param);
            } else {
                builder.append(msgStart);
                param.put("success", Boolean.FALSE);
                // The message starts with the prefix and then lists the missing field labels.
                param.put("message", builder.append(stringBuilder).toString());
            }
        }
        return successList;
    }

    /**
     * 废弃校验变动记录状态
     *
     * @param params
     * @return
     */
    private List<Map<String, Object>> checkAbandonStatus(List<Map<String, Object>> params) {
        // An item fails if its record cannot be found or is already abandoned (status "0").
        String notExistsMsg = ResManager.loadKDString("该人员变动记录不存在。", "PersonChangeServiceHelper_18",
            "swc-hsas-business", new Object[0]);
        // {0} is filled in with the record number through MessageFormat.
        String statusErrMsg = ResManager.loadKDString("{0}：该数据已废弃。", "PersonChangeServiceHelper_17",
            "swc-hsas-business", new Object[0]);
        List<Long> personChangeIds =
            params.stream().map(param1 -> MapUtils.getLong(param1, "personChange")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", personChangeIds);
        // One query covers every id in the batch; number is loaded only for the error message.
        DynamicObject[] personChanges = pcHelper.query("id, number, status", new QFilter[] {filter});
        // Indexes the records by id; if an id appears twice, the first one is kept.
        Map<Long, DynamicObject> pcStatusMap = Arrays.stream(personChanges)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        List<Map<String, Object>> successList = new ArrayList<>(personChanges.length);
        for (Map<String, Object> param : params) {
            DynamicObject personChange = pcStatusMap.get(MapUtils.getLong(param, "personChange"));
            // 人员变动记录不存在
            if (SWCObjectUtils.isEmpty(personChange)) {
                param.put("success", Boolean.FALSE);
                param.put("message", notExistsMsg);
                continue;
            }
            // 人员变动记录已废弃
            if ("0".equals(personChange.getString("status"))) {
                param.put("success", Boolean.FALSE);
                // For example, record number N gives "N" followed by the already-abandoned text.
                param.put("message", MessageFormat.format(statusErrMsg, personChange.getString("number")));
                continue;
            }
            // Items pass on in input order.
            successList.add(param);
        }
        return successList;
    }

    /**
     * 校验变动原因/薪资档案是否可用(存在且可用的)
     *
     * @param params
     * @return
     */
    private List<Map<String, Object>> checkDataValid(List<Map<String, Object>> params) {
        // Checks run in order: salary file exists, salary file status is "C", change reason
        // exists, change reason is enabled; the first failing check sets the item's message.
        String msgSalaryFileNotExists =
            ResManager.loadKDString("薪资档案不存在。", "PersonChangeServiceHelper_12", "swc-hsas-business", new Object[0]);
        String msgSalaryFileInvalid = ResManager.loadKDString("薪资档案不是已审核状态，不允许生成变动记录。",
            "PersonChangeServiceHelper_13", "swc-hsas-business", new Object[0]);
        String msgChangeReasonNotExists =
            ResManager.loadKDString("变动原因不存在。", "PersonChangeServiceHelper_14", "swc-hsas-business", new Object[0]);
        String msgChangeReasonInvalid = ResManager.loadKDString("变动原因不可用，不允许生成变动记录。",
            "PersonChangeServiceHelper_15", "swc-hsas-business", new Object[0]);

        // Ids are collected for two batch queries, one for change reasons and one for salary
        // files, instead of one query per item.
        List<Long> salaryFileIds = new ArrayList<>(params.size());
        List<Long> changeReasonIds = new ArrayList<>(params.size());
        params.forEach(param -> {
            salaryFileIds.add(MapUtils.getLong(param, "salaryFileId"));
            changeReasonIds.add(MapUtils.getLong(param, "changeReasonId"));
        });
        // 构造查询薪资档案、变动原因参数
        QFilter crFilter = new QFilter("id", "in", changeReasonIds);
        // Only id and enable are needed for the checks below.
        DynamicObject[] changeReasonArr = changeReasonHelper.query("id, enable", crFilter.toArray());
        // Indexes change reasons by id; duplicate ids keep the first.
        Map<Long, DynamicObject> crMap = Arrays.stream(changeReasonArr)
            .collect(Collectors.toMap(cr -> cr.getLong("id"), cr -> cr, (k1, k2) -> k1));
        QFilter sfFilter = new QFilter("id", "in", salaryFileIds);
        // Only id and status are needed for the checks below.
        DynamicObject[] salaryFileArr = salaryFileHelper.query("id, status",
            sfFilter.toArray());
        // Indexes salary files by id; duplicate ids keep the first.
        Map<Long, DynamicObject> sfMap = Arrays.stream(salaryFileArr)
            .collect(Collectors.toMap(sf -> sf.getLong("id"), sf -> sf, (k1, k2) -> k1));
        List<Map<String, Object>> successList = new ArrayList<>(params.size());
        // 薪资档案、变动原因是否可用（存在且可用）
        for (Map<String, Object> param : params) {

            // A salary file that does not exist fails the item before its change reason is
            // checked.
            DynamicObject dy = sfMap.get(MapUtils.getLong(param, "salaryFileId"));
            if (SWCObjectUtils.isEmpty(dy)) {
                param.put("success", Boolean.FALSE);
                param.put("message", msgSalaryFileNotExists);
                continue;
            }

            // Only status "C" passes; the error message for any other status calls it not audited.
            if (!"C".equals(dy.getString("status"))) {
                param.put("success", Boolean.FALSE);
                param.put("message", msgSalaryFileInvalid);
                continue;
            }

            // The same variable now holds the change reason.
            dy = crMap.get(MapUtils.getLong(param, "changeReasonId"));
            if (SWCObjectUtils.isEmpty(dy)) {
                param.put("success", Boolean.FALSE);
                param.put("message", msgChangeReasonNotExists);
                continue;
            }

            // A change reason must be enabled to pass.
            if (!dy.getBoolean("enable")) {
                param.put("success", Boolean.FALSE);
                param.put("message", msgChangeReasonInvalid);
                continue;
            }
            // Passing items keep no "success" entry until later steps set one.
            successList.add(param);
        }
        return successList;
    }

    /**
     * 查询已存在人员变动记录数据
     *
     * @param params
     * @return
     */
    private DynamicObject[] getPersonChanges(List<Map<String, Object>> params) {
        // Sets remove repeats so each id and date appears once in the query.
        Set<Long> salaryFileIds = new HashSet<>(params.size());
        Set<Long> changeReasonIds = new HashSet<>(params.size());
        Set<Date> changeDates = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            salaryFileIds.add(MapUtils.getLong(param, "salaryFileId"));
            changeReasonIds.add(MapUtils.getLong(param, "changeReasonId"));
            // The cast requires changeDate to already be a Date; genPersonChangeIF converts
            // strings first, while the other entry points must pass a Date.
            changeDates.add((Date) MapUtils.getObject(param, "changeDate"));
        }
        // Only valid records (status "1") can be reused; abandoned ones are ignored, so a new
        // record is created in their place.
        QFilter qFilter = new QFilter("status", "=", "1");
        // Each field is filtered on its own, so the query can return combinations nobody asked
        // for; createPersonChange matches exact combinations through getKey.
        qFilter.and("salaryfile.id", "in", salaryFileIds); // 薪资档案
        qFilter.and("changereason.id", "in", changeReasonIds); // 变动原因
        // The in test compares the Date values as given, while createPersonChange's key compares
        // only the day.
        qFilter.and("changedate", "in", changeDates); // 变动日期
        DynamicObject[] personChangeArr =
                pcHelper.query("id, number, salaryfile.id, changereason.id, changedate", new QFilter[] {qFilter});
        return personChangeArr;
    }

    /**
     * 初始化人员变动记录
     *
     * @param id
     * @param source
     * @param param
     * @return
     */
    private DynamicObject initPersonChange(Long id, String source, Map<String, Object> param) {
        // Builds an unsaved record from the metadata loaded once in a static field.
        DynamicObject personChange = (DynamicObject) personChangeType.createInstance();
        personChange.set("id", id);
        // Writes the id back into the request map so that createPersonChange can match save errors
        // to this item.
        param.put("id", id);
        // 使用编码规则生成编号
        try {
            // The number comes from the code rule before the record is saved; any failure here,
            // whatever its cause, is reported under STEP_SIZE_IS_FULL.
            personChange.set("number", CodeRuleHelper.getNumber(personChange, null));
        } catch (Exception exp) {
            throw new KDException(exp, new ErrorCode(STEP_SIZE_IS_FULL,
                    exp.getMessage()));
        }
        // "1" is the valid status that getPersonChanges matches and that abandoning changes to
        // "0".
        personChange.set("status", "1"); // 默认为有效状态
        personChange.set("salaryfile_id", param.get("salaryFileId"));
        personChange.set("changereason_id", param.get("changeReasonId"));
        personChange.set("changedate", param.get("changeDate"));
        // The item's own "source" wins over the source passed in by the method.
        personChange.set("source", param.getOrDefault("source", source));
        personChange.set("action_id", param.get("actionId"));
        // Uses the given creator, otherwise the user of the current request.
        if (!SWCObjectUtils.isEmpty(param.get("creatorId"))) {
            personChange.set("creator", param.get("creatorId"));
        } else {
            personChange.set("creator", RequestContext.get().getCurrUserId());
        }
        return personChange;
    }

    /**
     * Overwrites both keys on every map; a null msg clears any earlier message, as happens when
     * existing-record items are marked successful.
     */
    private void markOperationResult(List<Map<String, Object>> params, Boolean result, String msg) {
        for (Map<String, Object> param : params) {
            param.put("success", result);
            param.put("message", msg);
        }
    }

    /**
     * 获取对某个标识有权限的所有组织的记录的过滤条件
     *
     * @param fieldKey
     * @param appId 应用ID
     */
    public static QFilter getFilterHasPermOrg(String fieldKey, String appId) {
        // 人员变动日志的权限项
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(appId, "hsas_personchangelog", "47150e89000000ac");
        // A null return means no org restriction is needed; callers must skip adding the filter
        // when they get null.
        if (permOrgResult.hasAllOrgPerm()){
            return null;
        }
        // The permitted org ids are used as the in-list for the caller's field.
        List<Long> orgIds = permOrgResult.getHasPermOrgs();
        // With no org list, a constant 1 != 1 condition is returned so the query matches no rows.
        if(null == orgIds){
            return new QFilter("1","!=",1);
        }
        // fieldKey names the caller's org field; the filter keeps records whose org is among the
        // permitted ones.
        return new QFilter(fieldKey, "in", orgIds);
    }

    /**
     * Converts each changeDate to a Date in place so that getPersonChanges' cast and the key's day
     * formatting work.
     */
    private void convertDate(List<Map<String, Object>> params){
        for(Map<String, Object> param : params){
            Object changeDate = param.get("changeDate");
            // Values that are already Date are left unchanged.
            if(changeDate instanceof Date){
                continue;
            }

            try {
                // Converts the value with String.valueOf before parsing; checkMustInputCommon has
                // already rejected empty dates.
                Date newChangeDate = SWCDateTimeUtils.parseDate(String.valueOf(changeDate));
                param.put("changeDate", newChangeDate);
            } catch (ParseException e) {
                log.error("ChangeDate Format Error!");
                // A single unparseable date aborts the whole batch; genPersonChangeIF catches this
                // and fails the call.
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }
    }

    /**
     * Every item in a group gets the same record id and number, whether the record was reused from
     * the database or just built.
     */
    private void writeBackProcessing(List<Map<String, Object>> params, DynamicObject personChange){
        for(Map<String, Object> param: params){
            // The id is written as a Long; doAbandonPersonChangeIF later reads this same key to
            // find the record.
            param.put("personChange", personChange.getLong("id"));
            param.put("number", personChange.getString("number"));
        }
    }
}
