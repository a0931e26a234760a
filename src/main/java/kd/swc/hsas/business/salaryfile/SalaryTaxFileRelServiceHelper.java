/*
 * Keeps the link records between salary files and individual income tax files, which live in a
 * remote "iit" service, and pushes staged tax file data to that service. Pushes send rows from the
 * hsas_taxfiletmp staging entity through saveTaxFiles. Rows that succeed become link rows and are
 * deleted from staging. Rows that fail are saved back with a higher push count and retried on a
 * small background pool after growing delays. Linking, whether single, batch or match-only, checks
 * abandoned status, employee identity, overlap of normal pay and normal tax periods, and existing
 * links before saving links in a transaction. Links are never physically removed: status "C" marks
 * an active link and "E" an invalidated one.
 */
package kd.swc.hsas.business.salaryfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.swc.hsas.common.enums.TaxMatchSalFileErrorEnums;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.common.enums.ResultStatusEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsas.common.utils.HsasDateUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.enums.DataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 薪资档案与个税档案关联关系单据持久层
 */
public class SalaryTaxFileRelServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelServiceHelper.class);

    /**
     * Resource module name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    public static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * Staging entity that holds tax file data waiting to be pushed, with its push count and last
     * failure.
     */
    public static final String HSAS_TAX_FILE_TMP = "hsas_taxfiletmp";

    /**
     * Link entity: one row per salary file and tax file pair, with status "C" when active and "E"
     * when invalidated.
     */
    public static final String HSAS_SALARY_TAX_FILE_REL = "hsas_salarytaxfilerel";

    public static final String ITC_TAX_FILE = "itc_taxfile";

    /**
     * 失败原因状态码上限，小于该值的临时记录才会重新推送
     */
    public static final int FAIL_REASON_CEIL_FOR_DEAL = 200;

    /**
     * 调用个税接口最大次数
     */
    public static final int MAX_PUSH_TIMES = 10;

    /**
     * 消息字符串最大长度
     */
    public static final int MAX_MSG_LENGTH = 254;

    /**
     * Property names for the effective start and end dates. Tax file maps from the remote service
     * and salary file objects use the same keys.
     */
    public static final String ITC_TAX_FILE_BSED = "bsed";

    public static final String ITC_TAX_FILE_BSLED = "bsled";

    public static final String SALARY_FILE_BSED = "bsed";

    public static final String SALARY_FILE_BSLED = "bsled";

    protected static final Date MIN_DATE = new Date(0L);

    protected static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    /**
     * Builds the staging record that is pushed to the tax service. An existing row with
     * taxFileTmpId is reloaded so it is updated in place rather than duplicated. All properties of
     * taxEntity are then copied over it, and the identity, employee and salary file fields are
     * forced afterwards.
     */
    public static DynamicObject copySalaryPropToTax(SWCDataServiceHelper dataServiceHelper,
                                                    DynamicObject salaryModel,
                                                    DynamicObject taxEntity,
                                                    long salaryFileId,
                                                    long taxFileTmpId) {
        DynamicObject taxFileTmp;
        if (dataServiceHelper.isExists(taxFileTmpId)) {
            taxFileTmp = dataServiceHelper.loadSingle(taxFileTmpId);
        } else {
            taxFileTmp = dataServiceHelper.generateEmptyDynamicObject();
        }

        // The copy runs before the id is set, so an id that came from taxEntity is always replaced
        // by taxFileTmpId.
        HRDynamicObjectUtils.copy(taxEntity, taxFileTmp);
        taxFileTmp.set("id", taxFileTmpId);
        taxFileTmp.set("employee", salaryModel.get("employee"));
        // A salary file is attached only when a non-zero id is given and the record has none yet.
        // If salaryModel is itself an hsas_salaryfile it is stored as is. Otherwise a minimal
        // salary file object carrying only id and empposorgrel is generated from the model.
        if (salaryFileId != 0 && SWCObjectUtils.isEmpty(taxFileTmp.get("salaryfile"))) {
            if ("hsas_salaryfile".equals(salaryModel.getDataEntityType().getName())) {
                taxFileTmp.set("salaryfile", salaryModel);
            } else {
                DynamicObject salaryFileEntity = dataServiceHelper.generateDynamicObject("hsas_salaryfile", salaryFileId, "id,empposorgrel");
                salaryFileEntity.set("empposorgrel", salaryModel.get("empposorgrel"));
                taxFileTmp.set("salaryfile", salaryFileEntity);
            }
        }
        // Resetting the count makes the row eligible again for the retry query in
        // pushTaxFileFormTemp, which requires pushcount below MAX_PUSH_TIMES.
        taxFileTmp.set("pushcount", 0);
        assignSystemFieldValue(taxFileTmp);
        return taxFileTmp;
    }

    /**
     * 同步新建一条个税档案
     *
     * @param taxEntity 个税档案
     * @return 新建结果，记录新建的个税档案id
     */
    public static BaseResult<DynamicObject> pushTaxFileToItc(DynamicObject taxEntity, int todoType) {

        BatchResult<DynamicObject> result = pushTaxFilesToItc(Collections.singletonList(taxEntity), "0", todoType + "");
        boolean success = true;
        List<DynamicObject> successResult = result.getSuccessResult();
        List<DynamicObject> failResult = result.getFailResult();
        DynamicObject data;
        // With no success item, the one entity is taken from the fail list. Its failmsg may have
        // been filled by packageDefaultFailInfo.
        if (CollectionUtils.isEmpty(successResult)) {
            success = false;
            data = failResult.get(0);
        } else {
            data = successResult.get(0);
        }
        // A per-item failure message wins. Otherwise the batch-level message from the remote reply
        // is used.
        String message = data.getString("failmsg");
        message = StringUtils.isEmpty(message) ? result.getMessage() : message;
        BaseResult<DynamicObject> res = new BaseResult<>(success, data, message);
        // The remote status code is carried over so callers can tell a business rejection from
        // other failures.
        return res.ofStatus(result.getStatus());
    }

    /**
     * 同步新建一条个税档案（批量操作接口）
     *
     * @param taxEntities 个税档案
     * @return 新建结果，记录新建的个税档案id
     */
    public static BatchResult<DynamicObject> pushTaxFilesToItc(List<DynamicObject> taxEntities,
                                                               String actionWay,
                                                               String action) {
        // Each entity is flattened to a request map and indexed by its own id. The remote reply
        // refers back to each row through the "tmpid" it was sent with.
        List<Map<String, Object>> params = Lists.newArrayListWithCapacity(taxEntities.size());
        Map<Long, DynamicObject> objMap = Maps.newHashMapWithExpectedSize(taxEntities.size());
        for (DynamicObject taxEntity : taxEntities) {
            params.add(convertTaxDynamicObjToMap(taxEntity));
            objMap.put(taxEntity.getLong("id"), taxEntity);
        }
        // Synchronous call to the tax service. The reply is expected to carry success, status,
        // message and a data list with one entry per pushed row.
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService", "saveTaxFiles", new Object[]{params, actionWay, action});
        // A missing or unconvertible success flag is treated as false.
        Boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        LOGGER.info("by zmq pushTaxFilesToItc success = " + success + " result = " + result);
        BatchResult<DynamicObject> res;
        // When the whole call fails, every input is returned as failed unchanged. pushcount and
        // failmsg are not updated on this path.
        if (!success) {
            res = new BatchResult<>(false, taxEntities);
        } else {
            res = new BatchResult<>(true, Lists.newArrayListWithCapacity(taxEntities.size()));
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");

            for (Map<String, Object> datum : data) {
                // Each reply entry is matched to its entity by tmpid. The entry's "id" is the tax
                // file id that was created or found remotely.
                DynamicObject object = objMap.get(datum.get("tmpid"));
                Long taxFileId = BaseDataConverter.convert(datum.get("id"), Long.class, 0L);
                Boolean successData = BaseDataConverter.convert(datum.get("success"), Boolean.class, false);
                if (successData != null && successData) {
                    // The remote tax file id is stored on the staging row. convertTaxFileTempToRel
                    // later reads "taxfile" to build the link.
                    object.set("taxfile", taxFileId);
                    res.addSuccessItem(object);
                } else {
                    // Failed rows get an incremented pushcount and the remote message and status
                    // stored, so the retry selection can filter on them.
                    packageDefaultFailInfo(datum, object);
                    res.addFailItem(object, MapUtils.getString(datum, "message"));
                }
            }
            LOGGER.info("by zmq pushTaxFilesToItc objMap = " + objMap);
        }
        // When the reply has no status, 200 is assumed.
        Integer status = BaseDataConverter.convert(result.get("status"), Integer.class, 200);

        // String.valueOf turns a missing message into the text "null".
        return res.ofMessage(String.valueOf(result.get("message"))).ofStatus(status);
    }

    /**
     * 批量获取个税档案信息
     *
     * @param regionId      管理属地id
     * @param taxFileIds    个税档案id
     * @param props         需要返回的属性
     * @param isShowStopTax 是否返回停止算税的个税档案
     * @param useHis        是否使用历史数据
     * @return 个税档案数据
     */
    public static Map<Long, DynamicObject> findTaxFiles(long regionId,
                                                        List<Long> taxFileIds,
                                                        Set<String> props,
                                                        boolean isShowStopTax, boolean useHis) {
        // "id" is always requested, because the result is keyed by it. A caller-supplied set is
        // modified in place.
        if (props == null) {
            props = Sets.newHashSet("id");
        } else {
            props.add("id");
        }
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit",
                "IndividualTaxFileService",
                "findTaxFiles",
                new Object[]{regionId, taxFileIds, props, isShowStopTax, useHis});
        // If two returned objects share an id, the first one is kept.
        return packageTaxFileFromApi(result, props).stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (k1, k2) -> k1));
    }

    /**
     * 获取一个雇员的所有个税档案
     *
     * @param regionId           管理属地
     * @param employeeId         雇员id
     * @param props              需要的属性
     * @param excludeTaxFileIds  排除的个税档案id
     * @return 一个雇员的所有个税档案
     */
    public static List<DynamicObject> findTaxFilesOfEmployee(long regionId,
                                                             long employeeId,
                                                             Set<String> props,
                                                             Set<Long> excludeTaxFileIds) {
        // Unlike findTaxFiles, "id" is not added to props, so the returned objects carry only the
        // properties the caller asks for.
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit",
                "IndividualTaxFileService",
                "findTaxFilesOfEmployee",
                new Object[]{regionId, employeeId, props, Boolean.TRUE, excludeTaxFileIds});
        return packageTaxFileFromApi(result, props);
    }

    /**
     * 将传入的DynamicObject转化为Map<String, Object>
     */
    public static Map<String, Object> convertTaxDynamicObjToMap(DynamicObject taxEntity) {
        // Builds the request map for saveTaxFiles. The salary file is sent only by its id, through
        // the "salaryfile.id" path.
        Map<String, Object> map = new HashMap<>(32);
        map.put("number", taxEntity.get("number"));
        map.put("employee", taxEntity.get("employee"));
        map.put("org", taxEntity.get("org"));
        map.put("taxregion", taxEntity.get("taxregion"));
        map.put("empgroup", taxEntity.get("empgroup"));
        map.put("taxunit", taxEntity.get("taxunit"));
        map.put("empposorgrel", taxEntity.get("empposorgrel"));
        map.put("salaryfileid", taxEntity.get("salaryfile.id"));
        map.put("bsed", taxEntity.get("bsed"));
        map.put("isescrowstaff", taxEntity.get("isescrowstaff"));
        // 临时表id，接口返回结果依此回填到对应的临时记录
        map.put("tmpid", taxEntity.get("id"));
        map.put("taxpayertype", taxEntity.get("taxpayertype"));
        map.put("emptype", taxEntity.get("emptype"));
        map.put("empdate", taxEntity.get("empdate"));
        map.put("empsituation", taxEntity.get("empsituation"));
        // An unset isdeductexps is sent as TRUE.
        map.put("isdeductexps", taxEntity.get("isdeductexps") == null ? Boolean.TRUE : taxEntity.get("isdeductexps"));
        map.put("creator", taxEntity.get("creator"));
        map.put("createtime", taxEntity.get("createtime"));
        map.put("modifier", taxEntity.get("modifier"));
        map.put("modifytime", taxEntity.get("modifytime"));
        return map;
    }

    /**
     * 处理push个税接口返回成功的数据
     *
     * @param successResult 推送成功结果
     */
    public static void dealSuccessRecords(SWCDataServiceHelper tempDataServiceHelper, List<DynamicObject> successResult) {
        // Builds one link per successful staging row while collecting the staging ids to delete.
        // pkIds and relations stay index-aligned with successResult.
        SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        Object[] pkIds = new Object[successResult.size()];
        List<DynamicObject> relations = new ArrayList<>(pkIds.length);
        for (int i = 0; i < pkIds.length; i++) {
            DynamicObject taxEntity = successResult.get(i);
            pkIds[i] = taxEntity.get("id");
            relations.add(convertTaxFileTempToRel(relDataServiceHelper, taxEntity));
        }
        try {
            // 保存薪资档案与个税档案关联关系，删除个税档案临时记录
            relDataServiceHelper.save(relations.toArray(new DynamicObject[0]));
            tempDataServiceHelper.delete(pkIds);
        } catch (Exception e) {
            LOGGER.error("Error occurs when relate salary and tax files", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        // Runs the post-save hook with the created or reactivated links and no invalidated ones.
        afterSaveSalTaxFileRel(relations, null);
    }

    /**
     * 为个税档案设置一个默认的失败信息
     *
     * @param res         单条个税失败数据
     * @param taxEntity   待处理的个税档案数据
     */
    public static void packageDefaultFailInfo(Map<String, Object> res, DynamicObject taxEntity) {
        // Called once per failed push, so pushcount counts the failed attempts. After
        // MAX_PUSH_TIMES (10) the row is no longer picked up by pushTaxFileFormTemp.
        taxEntity.set("pushcount", taxEntity.getInt("pushcount") + 1);
        // Without a remote message, the localized network-timeout text is used. It is cut to 254
        // characters to fit the stored failmsg.
        String message = MapUtils.getString(res, "message", ResManager.loadKDString("网络超时", "SalaryFileTaxAddNewPlugin_9", SWC_HSAS_BUSINESS));
        if (message.length() > 254) {
            message = message.substring(0, 254);
        }
        taxEntity.set("failmsg", message);
        // failreason takes the remote status, or 0 when absent. For example, status 500 gives 500,
        // which is not below FAIL_REASON_CEIL_FOR_DEAL (200), so the row is excluded from retries.
        // A missing status gives 0 and keeps it eligible.
        taxEntity.set("failreason", MapUtils.getInteger(res, "status", 0));
    }

    /**
     * Looks for an existing link with the same tax file and salary file, whatever its status. If
     * one exists it is reactivated by setting status "C". Otherwise a new link is built with
     * creator and modifier copied from the staging row and the current time.
     */
    private static DynamicObject convertTaxFileTempToRel(SWCDataServiceHelper relDataServiceHelper, DynamicObject taxEntity) {
        QFilter taxFileId = new QFilter("taxfile", "=", taxEntity.get("taxfile"));
        QFilter salaryFileId = new QFilter("salaryfile.id", "=", taxEntity.get("salaryfile.id"));
        DynamicObject relEntity = relDataServiceHelper.queryOne("id,status", new QFilter[]{taxFileId, salaryFileId});
        if (relEntity != null) {
            relEntity.set("status", "C");
            return relEntity;
        } else {
            relEntity = relDataServiceHelper.generateEmptyDynamicObject();
            relEntity.set("creator", taxEntity.get("creator"));
            relEntity.set("createtime", new Date());
            relEntity.set("modifier", taxEntity.get("modifier"));
            relEntity.set("modifytime", new Date());
            relEntity.set("status", "C");
            relEntity.set("salaryfile", taxEntity.get("salaryfile"));
            relEntity.set("taxfile", taxEntity.get("taxfile"));
            return relEntity;
        }
    }

    /**
     * 根据条件中的薪资档案、个税档案及原关系id，新增或替换薪资档案与个税档案的关联关系
     *
     * @param cond 条件，包含salaryFile、taxFile、oldRelId
     */
    public static Map<String, Object> saveOrUpdateSalaryTaxFileRel(Map<String, Object> cond, boolean fromTax) {
        // Reads salaryFile, taxFile and oldRelId from the condition map. A missing or empty salary
        // or tax id returns an error result map at once.
        Long salaryFile = MapUtils.getLong(cond, "salaryFile");
        Long taxFile = MapUtils.getLong(cond, "taxFile");
        Long oldRelId = MapUtils.getLong(cond, "oldRelId");
        if (SWCObjectUtils.isEmpty(salaryFile) || SWCObjectUtils.isEmpty(taxFile)) {
            String msg = ResManager.loadKDString("参数不完整。", "HSASService_03", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Loads the salary file by primary id with the fields the validation needs: region, boid
        // and effective dates, and its pay status.
        DynamicObject salaryFileObj = salaryFileHelper.queryOne("id,bsed,bsled,payrollregion,employee.id,boid,paystatus", salaryFile);
        if (salaryFileObj == null) {
            String msg = ResManager.loadKDString("薪资档案参数错误。", "HSASService_04", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        // Delegates to the object-based overload and converts its BaseResult to a map for the
        // service caller.
        return saveOrUpdateSalaryTaxFileRel(taxFile, salaryFileObj, salaryFileObj.getDynamicObject("employee"), oldRelId, fromTax).toMap(false);
    }

    /**
     * 薪资档案与个税档案建立关联
     *
     * @param taxFile   个税档案id
     * @param salaryFile 薪资档案boid
     * @param oldRelId  原关系id，若有则执行替换操作
     * @return 关联结果
     */
    public static BaseResult<?> relateSalaryWithTaxFile(Long taxFile, Long salaryFile, Long oldRelId) {
        // Wraps one request into the batch shape {"data":[item]} and unwraps the first result.
        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(1);
        Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
        item.put("taxFileId", taxFile);
        item.put("salaryFileId", salaryFile);
        item.put("oldRelId", oldRelId);
        data.add(item);
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("data", data);
        Map<String, Object> map = relateSalaryWithTaxFile(param);
        // The batch returns a success flag only on early parameter errors, so a missing flag
        // counts as success.
        boolean success = MapUtils.getBooleanValue(map, "success", true);
        if (!success) {
            return BaseResult.fail(MapUtils.getString(map, "message"));
        }
        // The batch can return rows without a data list, for example when every row failed
        // validation before counting. An empty list is reported as success with the original item.
        data = (List<Map<String, Object>>) map.get("data");
        if (CollectionUtils.isEmpty(data)) {
            return BaseResult.success(item);
        }
        item = data.get(0);
        success = MapUtils.getBooleanValue(item, "success", true);
        if (!success) {
            return BaseResult.fail(MapUtils.getString(item, "message"));
        }
        return BaseResult.success(item);
    }

    /**
     * 薪资档案与个税档案批量建立关联
     *
     * @param params 需要关联的参数
     * @return {"successRows":3, "failRows":1, "waitDealRows": 1, "data": ["taxFileId":1, "salaryFileId":2, "success":true, "message":""]}
     */
    public static Map<String, Object> relateSalaryWithTaxFile(Map<String, Object> params) {
        // Batch linking. Each row is validated in stages: ids present, salary file exists and is
        // not abandoned, tax file exists and is not abandoned, same employee, overlapping normal
        // periods, and no conflicting existing link. The surviving rows are then saved in one
        // transaction.
        String paramNotComplete = ResManager.loadKDString("参数不完整。", "SalaryTaxFileRelServiceHelper_11", SWC_HSAS_BUSINESS);
        if (params == null) {
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), paramNotComplete, null);
        }
        // Each row carries salaryFileId (the salary file boid), taxFileId and an optional oldRelId
        // naming the link to replace.
        List<Map<String, Object>> data = (List<Map<String, Object>>) params.get("data");
        if (data == null) {
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), paramNotComplete, null);
        }
        // successParams holds the rows still in play and shrinks stage by stage. failParams
        // collects finished rows, including re-related rows that are marked success.
        List<Map<String, Object>> successParams = Lists.newArrayListWithCapacity(data.size());
        List<Map<String, Object>> failParams = Lists.newArrayListWithCapacity(data.size());

        Set<Long> salaryFileIds = Sets.newHashSetWithExpectedSize(data.size());
        for (Map<String, Object> datum : data) {
            Long salaryFile = MapUtils.getLong(datum, "salaryFileId");
            Long taxFile = MapUtils.getLong(datum, "taxFileId");
            // Rows missing either id, or with a zero id, fail immediately. Copies are made so the
            // caller's maps are never modified.
            if (salaryFile == null || salaryFile == 0 || taxFile == null || taxFile == 0) {
                Map<String, Object> failItem = Maps.newHashMap(datum);
                failItem.put("message", paramNotComplete);
                failItem.put("success", Boolean.FALSE);
                failParams.add(failItem);
                continue;
            }
            successParams.add(Maps.newHashMap(datum));
            salaryFileIds.add(salaryFile);
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // When no row is usable, only data is returned, without successRows or failRows counts.
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            return result;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_salaryfile");
        // salaryFileId is matched against boid, so every version of each salary file is loaded.
        // Versions with a deleted or "-1" datastatus are excluded.
        QFilter idFilter = new QFilter("boid", "in", salaryFileIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), "-1"});
        DynamicObject[] salaryFiles = serviceHelper.query("id,boid,number,payrollregion.id,employee.id,employee.name,bsed,bsled,paystatus,iscurrentversion,status", new QFilter[]{idFilter, dataStatusFilter});
        String salaryFileNotExist = ResManager.loadKDString("薪资档案不存在。", "SalaryTaxFileRelServiceHelper_12", SWC_HSAS_BUSINESS);
        if (ArrayUtils.isEmpty(salaryFiles)) {
            for (Map<String, Object> param : successParams) {
                param.put("message", salaryFileNotExist);
                param.put("success", Boolean.FALSE);
            }
            failParams.addAll(successParams);
            result.put("data", failParams);
            return result;
        }
        Map<Long, Long> taxFileIds = Maps.newHashMapWithExpectedSize(data.size());
        // 薪资档案根据boid分组
        Map<Long, List<DynamicObject>> salaryFilesGroupByBoId = Arrays.stream(salaryFiles).collect(Collectors.groupingBy(e -> e.getLong("boid")));
        String salaryFileAbd = ResManager.loadKDString("个税人员{0}的薪资档案为已废弃，无法关联。", "SalaryTaxFileRelServiceHelper_13", SWC_HSAS_BUSINESS);
        Iterator<Map<String, Object>> iterator = successParams.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            Long salaryFile = MapUtils.getLong(next, "salaryFileId");
            List<DynamicObject> objects = salaryFilesGroupByBoId.get(salaryFile);
            if (CollectionUtils.isEmpty(objects)) {
                iterator.remove();
                next.put("success", Boolean.FALSE);
                next.put("message", salaryFileNotExist);
                failParams.add(next);
                continue;
            }
            // A salary file counts as abandoned only when its current version has status "E".
            if (isSalaryFileAbandon(objects)) {
                iterator.remove();
                next.put("success", Boolean.FALSE);
                next.put("message", MessageFormat.format(salaryFileAbd, objects.get(0).getString("employee.name")));
                failParams.add(next);
                continue;
            }
            Long taxFile = MapUtils.getLong(next, "taxFileId");
            // Records the payroll region of each tax file to query. If two rows share a tax file
            // id, the later row's region wins.
            taxFileIds.put(taxFile, objects.get(0).getLong("payrollregion.id"));
            next.put("employeeId", objects.get(0).getLong("employee.id"));
        }
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            return result;
        }

        // One query entry per distinct tax file id, paired with the region of its salary file.
        List<Map<String, Object>> iitParamsData = Lists.newArrayListWithExpectedSize(taxFileIds.size());
        for (Map.Entry<Long, Long> entry : taxFileIds.entrySet()) {
            Map<String, Object> item = Maps.newLinkedHashMapWithExpectedSize(2);
            item.put("taxFileId", entry.getKey());
            item.put("regionId", entry.getValue());
            iitParamsData.add(item);
        }
        Map<String, Object> iitParams = Maps.newHashMapWithExpectedSize(2);
        iitParams.put("data", iitParamsData);
        // includeStop and includeAbandon are on here so that stopped and abandoned tax files come
        // back and can be reported with specific messages instead of "not found".
        iitParams.put("props", Sets.newHashSet("id", "boid", "number", "employee.id", "bsed", "bsled", "status", "taxstatus"));
        iitParams.put("useHis", 0);
        iitParams.put("dataStatus", 2);
        iitParams.put("includeStop", Boolean.TRUE);
        iitParams.put("includeAbandon", 1);
        Map<String, Object> iitResult = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit",
                "IndividualTaxFileService",
                "findPropOfTaxFile",
                new Object[]{iitParams});
        String taxFileNotExist = ResManager.loadKDString("个税档案不存在。", "SalaryTaxFileRelServiceHelper_14", SWC_HSAS_BUSINESS);
        // When the remote call fails, every remaining row fails with the remote message, or with
        // the "tax file does not exist" text.
        if (iitResult == null || !MapUtils.getBooleanValue(iitResult, "success", false)) {
            String failMsg = MapUtils.getString(iitResult, "message", taxFileNotExist);
            for (Map<String, Object> param : successParams) {
                param.put("success", Boolean.FALSE);
                param.put("message", failMsg);
                failParams.add(param);
            }
            result.put("data", failParams);
            return result;
        }
        // The reply is keyed by tax file id, with one map per version. Versions are regrouped by
        // boid, falling back to the key when boid is absent, and each row's taxFileId is then
        // looked up as a boid.
        Map<Long, Map<String, Object>> iitResultData = (Map<Long, Map<String, Object>>) iitResult.get("data");
        if (CollectionUtils.isEmpty(iitResultData)) {
            for (Map<String, Object> param : successParams) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileNotExist);
                failParams.add(param);
            }
            result.put("data", failParams);
            return result;
        }
        Map<Long, List<Map<String, Object>>> taxFileGroupByBoId = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        for (Map.Entry<Long, Map<String, Object>> entry : iitResultData.entrySet()) {
            Map<String, Object> datum = entry.getValue();
            Long boId = MapUtils.getLong(datum, "boid");
            if (boId == null) {
                boId = entry.getKey();
            }
            List<Map<String, Object>> mapList = taxFileGroupByBoId.computeIfAbsent(boId, ky -> Lists.newArrayListWithExpectedSize(4));
            mapList.add(datum);
        }
        // salaryFileIds is reused to hold only the salary files whose rows pass the tax file
        // checks below.
        salaryFileIds.clear();
        iterator = successParams.iterator();
        // 个税档案已废弃
        String taxFileAbd = ResManager.loadKDString("个税档案状态为已废弃，无法关联薪资档案。", "SalaryTaxFileRelServiceHelper_10", SWC_HSAS_BUSINESS);
        // 个税档案与薪资档案人员不一致
        String employeeNotSame = ResManager.loadKDString("个税档案与薪资档案的人员不一致，无法关联。", "SalaryTaxFileRelServiceHelper_6", SWC_HSAS_BUSINESS);
        // 个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。
        String dateOverLap1 = ResManager.loadKDString("个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。", "SalaryTaxFileRelServiceHelper_7", SWC_HSAS_BUSINESS);
        // The codes from hasOverLapTaxSalary pick the message. Code 1 means the tax file is normal
        // while the overlapping salary version is stopped. Code 2 means the reverse. Code 3 means
        // both are stopped or there is no overlap at all.
        String dateOverLap2 = ResManager.loadKDString("个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。", "SalaryTaxFileRelServiceHelper_8", SWC_HSAS_BUSINESS);
        String dateOverLap3 = ResManager.loadKDString("个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。", "SalaryTaxFileRelServiceHelper_9", SWC_HSAS_BUSINESS);

        Map<Integer, String> dateOverLapMsg = Maps.newHashMapWithExpectedSize(3);
        dateOverLapMsg.put(1, dateOverLap1);
        dateOverLapMsg.put(2, dateOverLap2);
        dateOverLapMsg.put(3, dateOverLap3);
        while (iterator.hasNext()) {
            Map<String, Object> param = iterator.next();
            Long taxFile = MapUtils.getLong(param, "taxFileId");
            List<Map<String, Object>> taxFiles = taxFileGroupByBoId.get(taxFile);
            if (taxFiles == null) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileNotExist);
                failParams.add(param);
                iterator.remove();
                continue;
            }
            // A single entry with success false is the remote service's per-file failure, and its
            // message is passed on.
            if (taxFiles.size() == 1) {
                Map<String, Object> taxFileMap = taxFiles.get(0);
                boolean success = MapUtils.getBooleanValue(taxFileMap, "success", true);
                if (!success) {
                    param.put("success", Boolean.FALSE);
                    param.put("message", MapUtils.getString(taxFileMap, "message", taxFileNotExist));
                    failParams.add(param);
                    iterator.remove();
                    continue;
                }
            }
            Map<String, Object> taxFileMap = taxFiles.get(0);
            // Only the first version's status is checked for abandonment.
            if ("E".equals(MapUtils.getString(taxFileMap, "status"))) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileAbd);
                failParams.add(param);
                iterator.remove();
                continue;
            }
            Long salaryFile = MapUtils.getLong(param, "salaryFileId");
            List<DynamicObject> salaryFileList = salaryFilesGroupByBoId.get(salaryFile);
            // The employee on the salary file must equal the tax file's employee.id. A missing
            // value compares as 0 and fails.
            if (salaryFileList.get(0).getLong("employee.id") != MapUtils.getLongValue(taxFileMap, "employee.id", 0L)) {
                param.put("success", Boolean.FALSE);
                param.put("message", employeeNotSame);
                failParams.add(param);
                iterator.remove();
                continue;
            }
            // Requires at least one pair of overlapping periods in which both tax and salary are
            // normal, unless the salary parameter relaxes this.
            BaseResult<Integer> baseResult = hasOverLapTaxSalary(taxFiles, salaryFileList);
            if (!baseResult.isSuccess()) {
                param.put("success", Boolean.FALSE);
                param.put("message", MessageFormat.format(dateOverLapMsg.get(baseResult.getData()), MapUtils.getString(taxFileMap, "number"), salaryFileList.get(0).getString("number")));
                failParams.add(param);
                iterator.remove();
                continue;
            }
            salaryFileIds.add(salaryFile);
        }
        //已关联的薪资档案
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileIds);
        // 已有关联关系
        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        DynamicObject[] relQuery = relServiceHelper.query("id,salaryfile,taxfile,status", new QFilter[]{salaryFileFilter, statusFilter});
        // Counts rows whose exact pair is already linked. Those rows sit in failParams marked
        // success, so they are added to successRows and subtracted from failRows.
        int reRelateNum = 0;
        List<DynamicObject> deleteRel = Lists.newArrayListWithExpectedSize(salaryFileIds.size());
        if (!ArrayUtils.isEmpty(relQuery)) {
            // 已有的关联关系
            Map<Long, Map<Long, Long>> taxFileOfSalaryFile = Maps.newHashMapWithExpectedSize(relQuery.length);
            Map<Long, Set<Long>> oldRelIdOfSalaryFile = Maps.newHashMapWithExpectedSize(relQuery.length);
            Map<Long, DynamicObject> oldRelMap = Maps.newHashMapWithExpectedSize(relQuery.length);
            for (DynamicObject object : relQuery) {
                long salaryFileId = object.getLong("salaryfile.id");
                long taxFileId = object.getLong("taxfile.id");
                long id = object.getLong("id");
                oldRelMap.put(id, object);
                // 薪资档案已关联的关联关系
                Set<Long> oldRelIds = oldRelIdOfSalaryFile.computeIfAbsent(salaryFileId, ky -> Sets.newHashSetWithExpectedSize(4));
                oldRelIds.add(id);
                // 薪资档案已关联的个税档案
                Map<Long, Long> oldTaxFileIds = taxFileOfSalaryFile.computeIfAbsent(salaryFileId, ky -> Maps.newHashMapWithExpectedSize(4));
                oldTaxFileIds.put(taxFileId, id);
            }
            // 收集薪资档案已关联的个税档案，用于再次查询
            List<Map<String, Object>> iitParamsData2 = Lists.newArrayListWithExpectedSize(relQuery.length);
            iterator = successParams.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                Long salaryFileId = MapUtils.getLong(next, "salaryFileId");
                Long taxFileId = MapUtils.getLong(next, "taxFileId");
                Map<Long, Long> taxFileIdOld = taxFileOfSalaryFile.get(salaryFileId);
                if (taxFileIdOld == null) {
                    // 没有关联的个税档案，下一步
                    continue;
                }
                Long oldRelId = taxFileIdOld.get(taxFileId);
                // The same pair is already linked. The row reports success with the existing link
                // id as newRelId, and the salary file's bookkeeping is dropped so the later
                // overlap pass skips it.
                if (oldRelId != null) {
                    // 重新关联已存在的关联关系
                    next.put("success", Boolean.TRUE);
                    next.put("newRelId", oldRelId);
                    failParams.add(next);
                    iterator.remove();
                    oldRelIdOfSalaryFile.remove(salaryFileId);
                    taxFileOfSalaryFile.remove(salaryFileId);
                    reRelateNum++;
                    continue;
                }
                // 收集待校验的个税档案
                long regionId = salaryFilesGroupByBoId.get(salaryFileId).get(0).getLong("payrollregion.id");
                for (Map.Entry<Long, Long> entry : taxFileIdOld.entrySet()) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(2);
                    item.put("taxFileId", entry.getKey());
                    item.put("regionId", regionId);
                    iitParamsData2.add(item);
                }
            }
            // Every remaining row was re-related. For example, with 3 rows where 1 was invalid and
            // 2 were re-related, failParams has 3 entries, successRows is 0+2=2 and failRows is
            // 3-2=1.
            if (CollectionUtils.isEmpty(successParams)) {
                result.put("data", failParams);
                result.put("successRows", successParams.size() + reRelateNum);
                result.put("failRows", failParams.size() - reRelateNum);
                result.put("waitDealRows", 0);
                return result;
            }
            // 再次校验薪资档案已关联的个税档案与目标个税档案是否可以关联
            iitParams.put("includeStop", Boolean.FALSE);
            iitParams.put("includeAbandon", 0);
            iitParams.put("data", iitParamsData2);
            iitResult = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService", "findPropOfTaxFile", new Object[]{iitParams});
            // When this lookup fails, rows whose salary file already has links fail with the
            // remote message, or with the "tax file does not exist" text.
            if (iitResult != null && MapUtils.getBooleanValue(iitResult, "success", false)) {
                iitResultData = (Map<Long, Map<String, Object>>) iitResult.get("data");
                // 存在相同的个税档案boid
                Map<Long, List<Map<String, Object>>> taxFileGroupByBoId2 = Maps.newHashMapWithExpectedSize(taxFileIds.size());
                for (Map.Entry<Long, Map<String, Object>> entry : iitResultData.entrySet()) {
                    Map<String, Object> datum = entry.getValue();
                    Long boId = MapUtils.getLong(datum, "boid");
                    // Unlike the first grouping, versions without a boid all fall under a null
                    // key.
                    List<Map<String, Object>> mapList = taxFileGroupByBoId2.computeIfAbsent(boId, ky -> Lists.newArrayListWithExpectedSize(4));
                    mapList.add(datum);
                }
                String oldRelDateOverlap = ResManager.loadKDString("关联失败，薪资档案{0}在生效日期范围内已关联个税档案{1}，需要确保薪资档案与个税档案的关联关系在一个时间段内唯一对应。", "SalaryTaxFileRelServiceHelper_15", SWC_HSAS_BUSINESS);
                iterator = successParams.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> next = iterator.next();
                    Long salaryFile = MapUtils.getLong(next, "salaryFileId");
                    Long taxFile = MapUtils.getLong(next, "taxFileId");
                    Long relId = MapUtils.getLong(next, "oldRelId");
                    Map<Long, Long> oldTaxFileId = taxFileOfSalaryFile.get(salaryFile);
                    if (oldTaxFileId == null) {
                        // 没有关联的个税档案，下一步
                        continue;
                    }
                    Long oldRelId = oldTaxFileId.get(taxFile);
                    if (oldRelId != null) {
                        // 重新关联已存在的关联关系
                        next.put("success", Boolean.TRUE);
                        next.put("newRelId", oldRelId);
                        failParams.add(next);
                        iterator.remove();
                        reRelateNum++;
                        continue;
                    }
                    // 获取当前薪资档案已有关联的个税档案
                    List<Map<String, Object>> oldTaxFiles = Lists.newArrayListWithExpectedSize(oldTaxFileId.size());
                    for (Map.Entry<Long, Long> entry : oldTaxFileId.entrySet()) {
                        // 因为已关联的关联关系状态马上要改变，因此排除此关联关系。
                        if (entry.getValue().equals(relId)) {
                            continue;
                        }
                        List<Map<String, Object>> maps = taxFileGroupByBoId2.get(entry.getKey());
                        if (maps != null) {
                            oldTaxFiles.addAll(maps);
                        }
                    }
                    List<Map<String, Object>> newFiles = taxFileGroupByBoId.get(taxFile);
                    // Any date overlap between a version of a still-linked tax file and a version
                    // of the requested tax file rejects the row. The message names the first
                    // conflicting tax file.
                    if (hasOverLapTax(oldTaxFiles, newFiles)) {
                        List<DynamicObject> salaryFileList = salaryFilesGroupByBoId.get(salaryFile);
                        next.put("success", Boolean.FALSE);
                        next.put("message", MessageFormat.format(oldRelDateOverlap, salaryFileList.get(0).getString("number"), MapUtils.getString(oldTaxFiles.get(0), "number")));
                        failParams.add(next);
                        iterator.remove();
                        continue;
                    }
                    // The replaced link is invalidated only if it really belongs to this salary
                    // file. An oldRelId from another salary file is ignored.
                    Set<Long> oldRelIds = oldRelIdOfSalaryFile.get(salaryFile);
                    if (oldRelIds.contains(relId)) {
                        DynamicObject dynamicObject = oldRelMap.get(relId);
                        dynamicObject.set("status", "E");
                        deleteRel.add(dynamicObject);
                    }
                }
            } else {
                String failMsg = MapUtils.getString(iitResult, "message", taxFileNotExist);
                iterator = successParams.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> next = iterator.next();
                    if (taxFileOfSalaryFile.get(MapUtils.getLong(next, "salaryFileId")) == null) {
                        continue;
                    }
                    next.put("success", Boolean.FALSE);
                    next.put("message", failMsg);
                    failParams.add(next);
                    iterator.remove();
                }
            }
        }
        // Every surviving row was consumed by the re-relate or conflict checks, so nothing is
        // saved.
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            result.put("successRows", successParams.size() + reRelateNum);
            result.put("failRows", failParams.size() - reRelateNum);
            result.put("waitDealRows", 0);
            return result;
        }
        // All new links share the current user and one timestamp.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // Keeps each new link paired with its request row, so the id assigned on save can be
        // written back as newRelId.
        Map<DynamicObject, Map<String, Object>> mapping = Maps.newHashMapWithExpectedSize(successParams.size());
        List<DynamicObject> newRelList = Lists.newArrayListWithExpectedSize(successParams.size());
        for (Map<String, Object> param : successParams) {
            DynamicObject object = relServiceHelper.generateEmptyDynamicObject();
            newRelList.add(object);
            object.set("salaryfile", MapUtils.getLong(param, "salaryFileId"));
            object.set("taxfile", MapUtils.getLong(param, "taxFileId"));
            object.set("status", "C");
            object.set("creator", userId);
            object.set("modifier", userId);
            object.set("createtime", now);
            object.set("modifytime", now);
            mapping.put(object, param);
        }
        // New links and invalidated replaced links are written in one transaction. Any failure
        // rolls back both and is rethrown as KDBizException, so no result map is returned.
        TXHandle required = TX.required();
        try {
            relServiceHelper.save(newRelList.toArray(new DynamicObject[0]));
            for (DynamicObject object : newRelList) {
                mapping.get(object).put("newRelId", object.getLong("id"));
            }
            if (!CollectionUtils.isEmpty(deleteRel)) {
                relServiceHelper.update(deleteRel.toArray(new DynamicObject[0]));
            }
            required.commit();
        } catch (Exception ex) {
            required.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        } finally {
            required.close();
        }
        // Runs the post-save hook outside the transaction, after commit.
        afterSaveSalTaxFileRel(newRelList, deleteRel);
        result.put("successRows", successParams.size() + reRelateNum);
        result.put("failRows", failParams.size() - reRelateNum);
        result.put("waitDealRows", 0);
        // Saved rows come first in the returned data, followed by failed and re-related rows.
        successParams.addAll(failParams);
        result.put("data", successParams);

        return result;
    }

    /**
     * 薪资档案已废弃
     */
    public static boolean isSalaryFileAbandon(List<DynamicObject> salaryFiles) {
        // Older versions with status "E" are ignored. Only an abandoned current version marks the
        // whole salary file as abandoned.
        for (DynamicObject salaryFile : salaryFiles) {
            if (salaryFile.getBoolean("iscurrentversion") && "E".equals(salaryFile.getString("status"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断个税档案与薪资档案是否在正常算薪算税的重叠时间段内
     *
     * @param taxFiles       个税档案
     * @param salaryFileList 薪资档案集合
     * @return 是否在正常算薪时间段内，失败时data为提示信息的类型
     */
    private static BaseResult<Integer> hasOverLapTaxSalary(List<Map<String, Object>> taxFiles, List<DynamicObject> salaryFileList) {
        // Returns success with data 0 as soon as one tax version and one salary version overlap
        // with both normal. Otherwise it fails with the most specific reason code seen: 1 when the
        // tax version is normal and the salary version stopped, 2 when the tax version is stopped
        // and the salary version normal, and 3 otherwise.
        int resData = 3;
        boolean relStopSalFile = isRelStopSalFile();
        for (Map<String, Object> taxFile : taxFiles) {
            Date taxFileEffect = BaseDataConverter.convert(taxFile.get(ITC_TAX_FILE_BSED), Date.class);
            Date taxFileExpire = BaseDataConverter.convert(taxFile.get(ITC_TAX_FILE_BSLED), Date.class);

            // A taxstatus or paystatus of "0" is treated as stopped.
            boolean taxStop = "0".equals(BaseDataConverter.convert(taxFile.get("taxstatus"), String.class));
            // When the parameter allows linking stopped salary files, any tax version that is not
            // stopped is enough, and dates are not compared.
            if (relStopSalFile && !taxStop) {
                return BaseResult.success(0);
            }
            for (DynamicObject object : salaryFileList) {
                Date salaryFileEffect = object.getDate(SALARY_FILE_BSED);
                Date salaryFileExpire = object.getDate(SALARY_FILE_BSLED);
                boolean salaryStop = "0".equals(object.getString("paystatus"));
                if (HsasDateUtil.isDateRangeOverlap(taxFileEffect, taxFileExpire, salaryFileEffect, salaryFileExpire)) {
                    if (taxStop || salaryStop) {
                        // A lower code is never raised again. Once code 1 is set, a later pair
                        // cannot change it to 2, because the checks only lower resData.
                        if (!taxStop && resData > 1) {
                            resData = 1;
                        } else if (!salaryStop && resData > 2) {
                            resData = 2;
                        }
                    } else {
                        return BaseResult.success(0);
                    }
                }
            }
        }
        // The code is put into both the fail message and the data. Callers read the data to choose
        // the localized message.
        BaseResult<Integer> result = BaseResult.fail(resData + "");
        result.setData(resData);
        return result;
    }

    /**
     * 判断个税档案之间是否存在重叠时间段
     *
     * @param taxFiles     个税档案
     * @param salaryFiles 薪资档案集合
     * @return 是否存在重叠的个税档案
     */
    private static boolean hasOverLapTax(List<Map<String, Object>> taxFiles, List<Map<String, Object>> salaryFiles) {
        // True when any version in the first list overlaps any version in the second. Both lists
        // are tax file maps read with the same bsed and bsled keys.
        for (Map<String, Object> taxFile : taxFiles) {
            for (Map<String, Object> salaryFile : salaryFiles) {
                Date taxFileEffect = BaseDataConverter.convert(taxFile.get(ITC_TAX_FILE_BSED), Date.class);
                Date taxFileExpire = BaseDataConverter.convert(taxFile.get(ITC_TAX_FILE_BSLED), Date.class);
                Date salaryFileEffect = BaseDataConverter.convert(salaryFile.get(SALARY_FILE_BSED), Date.class);
                Date salaryFileExpire = BaseDataConverter.convert(salaryFile.get(SALARY_FILE_BSLED), Date.class);
                if (HsasDateUtil.isDateRangeOverlap(taxFileEffect, taxFileExpire, salaryFileEffect, salaryFileExpire)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据个税档案匹配薪资档案，只返回匹配结果，不保存关联关系
     *
     * @param params 匹配条件，region为管理属地id，taxfileinfo为雇员id与个税档案id的映射
     * @return 匹配结果
     */
    public static Map<String, Object> matchSalaryFileByTaxFile(Map<String, Object> params) {
        // Copies taxfileinfo into the caller's map under "data", the key the shared routine reads,
        // then runs it without saving.
        if (params != null) {
            params.put("data", MapUtils.getObject(params, "taxfileinfo"));
        }
        return batchRelateSalaryTaxFile(params, false);
    }

    /**
     * 薪资档案根据个税档案批量进行关联
     *
     * @param cond 关联条件，region为管理属地id，data为雇员id与个税档案id的映射
     * @return 关联结果
     */
    public static Map<String, Object> batchRelateSalaryTaxFile(Map<String, Object> cond) {
        return batchRelateSalaryTaxFile(cond, true);
    }

    /**
     * 薪资档案根据个税档案批量进行关联
     * 管理属地不同、没有对应薪资档案、存在多个薪资档案、已关联的雇员均返回失败信息。
     *
     * @param cond      关联条件，region为管理属地id，data为雇员id与个税档案id的映射，dateMap为个税档案的有效日期
     * @param isSaveRel 是否保存关联关系
     * @return 关联结果
     */
    private static Map<String, Object> batchRelateSalaryTaxFile(Map<String, Object> cond, boolean isSaveRel) {
        // Matches each employee's tax file to that employee's single usable salary file in the
        // given region. Depending on isSaveRel it either saves the new links and invalidates stale
        // ones, or only reports the matches.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        Long regionId = BaseDataConverter.convert(cond.get("region"), Long.class);
        // data maps employee id to the tax file id to link.
        Map<Long, Long> taxFileOfEmployee = (Map<Long, Long>) cond.get("data");
        String noMatchSalaryFiles = ResManager.loadKDString("个税人员无法匹配到可用的薪资档案。",
                "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS);
        // A missing or zero region, or an empty mapping, is reported as the generic no-match
        // failure.
        if (regionId == null || regionId == 0L || CollectionUtils.isEmpty(taxFileOfEmployee)) {
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            return result;
        }
        // Loads every non-invalidated, non-deleted salary version of the listed employees. The
        // region is filtered later so that a different-region file can be reported.
        QFilter employeeFilter = new QFilter("employee.id", "in", taxFileOfEmployee.keySet());
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter dataStatusFilter = new QFilter("datastatus", "not in",
                new String[]{DataStatusEnum.DELETE.getCode(), "-1"});
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFiles = serviceHelper.query("id,boid,number,payrollregion.id," +
                "employee.id,bsed,bsled,paystatus,iscurrentversion", new QFilter[]{employeeFilter, statusFilter,
                dataStatusFilter});

        if (ArrayUtils.isEmpty(salaryFiles)) {
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            return result;
        }
        // 当前生效的所有薪资档案
        Set<Long> salaryFileBoIds = Sets.newHashSetWithExpectedSize(salaryFiles.length / 2);
        for (DynamicObject salaryFile : salaryFiles) {
            if (salaryFile.getBoolean("iscurrentversion")) {
                salaryFileBoIds.add(salaryFile.getLong("boid"));
            }
        }
        Map<Long, Long> salaryFileOfEmployee = Maps.newHashMapWithExpectedSize(taxFileOfEmployee.size());
        // 存在重复的薪资档案
        Set<Long> failEmployeeIds = Sets.newHashSetWithExpectedSize(taxFileOfEmployee.size());
        // 管理属地不同
        Map<Long, DynamicObject> diffRegionEmployeeIds = Maps.newHashMapWithExpectedSize(taxFileOfEmployee.size());
        // 没有正常算薪时间段内的薪资档案
        Set<Long> notOverlapEmployees = Sets.newHashSetWithExpectedSize(taxFileOfEmployee.size());
        boolean relStopSalFile = isRelStopSalFile();
        // dateMap maps tax file id to (effective start to effective end) for each tax version.
        // Without an entry for the employee's tax file, the employee is treated as having no
        // overlap.
        Map<Long, Map<Date, Date>> dateMap = (Map<Long, Map<Date, Date>>) cond.get("dateMap");
        Map<Long, Map<Long, Date>> employeeSalFileDateInfo = Maps.newHashMapWithExpectedSize(salaryFiles.length);
        for (DynamicObject salaryFile : salaryFiles) {
            if (!salaryFileBoIds.contains(salaryFile.getLong("boid"))) {
                continue;
            }
            long regionIdSalary = salaryFile.getLong("payrollregion.id");
            long employeeId = salaryFile.getLong("employee.id");
            // The first other-region version seen for an employee is kept for the message. It is
            // used only when no same-region file is accepted.
            if (regionId != regionIdSalary) {
                diffRegionEmployeeIds.putIfAbsent(employeeId, salaryFile);
            } else {
                // 校验薪资档案正常算薪时间段是否在个税范围内
                Long taxFileId = taxFileOfEmployee.get(employeeId);
                Map<Date, Date> taxDates;
                if (dateMap != null && (taxDates = dateMap.get(taxFileId)) != null) {
                    Date salFileBsed = salaryFile.getDate("bsed");
                    // dateMap是个税档案的有效日期，校验是否在个税的有效日期范围内
                    if (!relStopSalFile) {
                        boolean overlap = false;
                        for (Map.Entry<Date, Date> dateEntry : taxDates.entrySet()) {
                            if ("1".equals(salaryFile.getString("paystatus")) &&
                                    HsasDateUtil.isDateRangeOverlap(dateEntry.getKey(), dateEntry.getValue(),
                                            salFileBsed, salaryFile.getDate("bsled"))) {
                                overlap = true;
                                break;
                            }
                        }
                        if (!overlap) {
                            notOverlapEmployees.add(employeeId);
                            continue;
                        }
                    }
                    // 记录每个薪资档案最早的生效日期
                    long salaryFileId = salaryFile.getLong("boid");
                    // The first accepted salary file wins. A second distinct boid for the same
                    // employee marks the employee as having several salary files.
                    Long oldSalaryFile = salaryFileOfEmployee.putIfAbsent(employeeId, salaryFileId);
                    if (oldSalaryFile != null && oldSalaryFile != salaryFileId) {
                        failEmployeeIds.add(employeeId);
                    }
                    // Keeps the earliest start date per salary file per employee. It is returned
                    // with the multiple-salary-file failure.
                    Map<Long, Date> salFileDateInfo = employeeSalFileDateInfo.computeIfAbsent(employeeId, key -> Maps.newHashMapWithExpectedSize(12));
                    Date lastBsed = salFileDateInfo.get(salaryFileId);
                    if (lastBsed == null || salFileBsed.before(lastBsed)) {
                        salFileDateInfo.put(salaryFileId, salFileBsed);
                    }
                } else {
                    notOverlapEmployees.add(employeeId);
                }
            }
        }
        List<Map<String, Object>> data = Lists.newArrayListWithCapacity(taxFileOfEmployee.size());
        result.put("data", data);
        String repeatMatchSalaryFiles = ResManager.loadKDString("同一管理属地下，个税人员{0}存在多个薪资档案，无法批量关联个税档案。",
                "SalaryTaxFileRelServiceHelper_2", SWC_HSAS_BUSINESS);
        String regionNotMatchSalaryFiles = ResManager.loadKDString("个税人员{0}的个税档案{1}与薪资档案{2}不是同一管理属地，无法关联。",
                "SalaryTaxFileRelServiceHelper_3", SWC_HSAS_BUSINESS);
        for (Map.Entry<Long, Long> entry : taxFileOfEmployee.entrySet()) {
            // An employee with an accepted salary file is reported here only on the multiple-file
            // failure, and is then removed so no link is made. Otherwise it waits for the link
            // checks below.
            if (salaryFileOfEmployee.containsKey(entry.getKey())) {
                if (failEmployeeIds.contains(entry.getKey())) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("employee", entry.getKey());
                    item.put("success", Boolean.FALSE);
                    item.put("message", repeatMatchSalaryFiles);
                    item.put("salfiledateinfo", employeeSalFileDateInfo.get(entry.getKey()));
                    item.put("status", TaxMatchSalFileErrorEnums.MUL_SALFILES.getCode());
                    data.add(item);
                    salaryFileOfEmployee.remove(entry.getKey());
                }
                continue;
            }
            DynamicObject salaryFile;
            if ((salaryFile = diffRegionEmployeeIds.get(entry.getKey())) != null) {
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                item.put("employee", entry.getKey());
                item.put("success", Boolean.FALSE);
                // Formatting with the literal "{0}" and "{1}" leaves those placeholders in the
                // message and fills only the salary file number. For example "...{0}...{1}...{2}"
                // becomes "...{0}...{1}...<number>".
                item.put("message", MessageFormat.format(regionNotMatchSalaryFiles, "{0}", "{1}", salaryFile.getString("number")));
                item.put("status", TaxMatchSalFileErrorEnums.NO_SAME_REGION.getCode());
                data.add(item);
                continue;
            }
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
            item.put("employee", entry.getKey());
            item.put("success", Boolean.FALSE);
            data.add(item);
            // Employees with no accepted salary file are reported as date non-overlap when one was
            // flagged, and otherwise as no salary file found.
            if (notOverlapEmployees.contains(entry.getKey())) {
                item.put("message", ResManager.loadKDString("个税人员{0}的个税档案{1}正常算税时间段内，不存在正常算薪的薪资档案，无法关联。",
                        "SalaryTaxFileRelServiceHelper_5", SWC_HSAS_BUSINESS));
                item.put("status", TaxMatchSalFileErrorEnums.DATE_NO_OVERLAP.getCode());
            } else {
                item.put("message", noMatchSalaryFiles);
                item.put("status", TaxMatchSalFileErrorEnums.NO_SALFILE.getCode());
            }
        }
        // Active or pending links of the matched salary files, by boid. statusFilter excludes
        // links already invalidated.
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileOfEmployee.values());
        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper("hsas_salarytaxfilerel");
        DynamicObject[] relQuery = relServiceHelper.query("id,salaryfile,taxfile,status", new QFilter[]{salaryFileFilter, statusFilter});
        List<DynamicObject> newRelList = Lists.newArrayListWithExpectedSize(salaryFileOfEmployee.size());
        List<DynamicObject> delRelList = Lists.newArrayListWithExpectedSize(salaryFileOfEmployee.size());
        Map<Long, List<DynamicObject>> taxFileIdToOldRelDynMap = Maps.newHashMapWithExpectedSize(relQuery.length);
        if (!ArrayUtils.isEmpty(relQuery)) {
            // Current tax versions in normal taxation, grouped by employee and tax boid. They
            // decide which existing links are stale and which conflict.
            Map<Long, Map<Long, Map<Date, Date>>> employeeToTaxBoidToBsedMap = getEmployeeToTaxBoidToBsedMap(taxFileOfEmployee);
            String relatedMsg = ResManager.loadKDString("个税人员{0}的个税档案{1}已关联薪资档案{2}。",
                    "SalaryTaxFileRelServiceHelper_4", SWC_HSAS_BUSINESS);
            Map<Long, Long> salFileIdToEmployeeIdMap = Maps.newHashMapWithExpectedSize(relQuery.length);
            Map<Long, Map<Long, DynamicObject>> salToTaxIdToRelDynMap = Maps.newHashMapWithExpectedSize(salaryFileOfEmployee.size());
            // Indexes the existing links by salary file and tax file, and remembers each salary
            // file's employee for the checks below.
            for (DynamicObject object : relQuery) {
                long employeeId = object.getLong("salaryfile.employee.id");
                long oldTaxFileId = object.getLong("taxfile.id");
                long salFileId = object.getLong("salaryfile.id");
                Long taxFileId = taxFileOfEmployee.get(employeeId);
                salFileIdToEmployeeIdMap.put(salFileId, employeeId);
                Map<Long, DynamicObject> oldTaxIdToRelDynMap = salToTaxIdToRelDynMap.computeIfAbsent(salFileId, obj -> Maps.newHashMapWithExpectedSize(16));
                oldTaxIdToRelDynMap.put(oldTaxFileId, object);
            }
            for (Map.Entry<Long, Map<Long, DynamicObject>> entry : salToTaxIdToRelDynMap.entrySet()) {
                Long salFileId = entry.getKey();
                Map<Long, DynamicObject> oldTaxIdToRelDynMap = entry.getValue();
                Long employeeId = salFileIdToEmployeeIdMap.get(salFileId);
                Long needRelTaxFileId = taxFileOfEmployee.get(employeeId);
                DynamicObject sameTaxFileRelDyn = oldTaxIdToRelDynMap.get(needRelTaxFileId);
                // The salary file is already linked to the requested tax file. This is reported as
                // already related and no new link is created.
                if (sameTaxFileRelDyn != null) {
                    // 已存在与该个税档案的关联关系
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("employee", employeeId);
                    item.put("success", Boolean.FALSE);
                    item.put("message", MessageFormat.format(relatedMsg, "{0}", "{1}", sameTaxFileRelDyn.getString("salaryfile.number")));
                    item.put("status", TaxMatchSalFileErrorEnums.RELED.getCode());
                    data.add(item);
                    salaryFileOfEmployee.remove(employeeId);
                    continue;
                }
                for (Map.Entry<Long, DynamicObject> oldTaxIdToRelDynEntry : oldTaxIdToRelDynMap.entrySet()) {
                    Long oldTaxFileId = oldTaxIdToRelDynEntry.getKey();
                    DynamicObject oldRelDyn = oldTaxIdToRelDynEntry.getValue();
                    // 旧的个税档案与新的个税档案的生效日期存在重叠时，不允许关联
                    Map<Long, Map<Date, Date>> taxBoidToBsedMap = employeeToTaxBoidToBsedMap.get(employeeId);
                    // 旧关联关系的个税档案已不在正常算税的个税档案中，则将旧关联关系作废
                    if (taxBoidToBsedMap == null || !taxBoidToBsedMap.containsKey(oldTaxFileId)) {
                        // 旧关联关系失效
                        oldRelDyn.set("status", "E");
                        delRelList.add(oldRelDyn);
                        continue;
                    }
                    Map<Date, Date> oldRelTaxDateMap = taxBoidToBsedMap.get(oldTaxFileId);
                    Map<Date, Date> needRelTaxDateMap = taxBoidToBsedMap.get(needRelTaxFileId);
                    // An old tax file whose period overlaps the requested one blocks the link. The
                    // old link is recorded under the requested tax file id for the conflict
                    // report.
                    if (overlapDate(oldRelTaxDateMap, needRelTaxDateMap)) {
                        List<DynamicObject> oldRelDyns = taxFileIdToOldRelDynMap.computeIfAbsent(needRelTaxFileId, obj -> Lists.newArrayListWithExpectedSize(6));
                        oldRelDyns.add(oldRelDyn);
                    }
                }
            }
        }
        // 将存在重复关联关系的数据反馈
        if (!CollectionUtils.isEmpty(taxFileIdToOldRelDynMap)) {
            String msgEmployeeRepeat = ResManager.loadKDString("{0}薪资档案已经与其他个税档案关联，无法关联。",
                    "SalaryTaxFileRelServiceHelper_18", SWC_HSAS_BUSINESS);
            for (Map.Entry<Long, List<DynamicObject>> entry : taxFileIdToOldRelDynMap.entrySet()) {
                Long taxFileId = entry.getKey();
                List<DynamicObject> oldRelDyns = entry.getValue();
                DynamicObject oldRel = oldRelDyns.get(0);
                long employeeId = oldRel.getLong("salaryfile.employee.id");
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                item.put("employee", employeeId);
                item.put("success", Boolean.FALSE);
                item.put("message", MessageFormat.format(msgEmployeeRepeat, oldRel.getString("salaryfile.number")));
                item.put("taxfile", taxFileId);
                item.put("salfile", oldRel.getLong("salaryfile.id"));
                item.put("status", TaxMatchSalFileErrorEnums.REL_OTHER_TAXFILE.getCode());
                List<Map<String, Object>> repeatRels = Lists.newArrayListWithCapacity(oldRelDyns.size());
                for (DynamicObject oldRelDyn : oldRelDyns) {
                    Map<String, Object> repeatRel = Maps.newHashMapWithExpectedSize(3);
                    repeatRel.put("relid", oldRelDyn.getLong("id"));
                    repeatRel.put("oldtaxfile", oldRelDyn.getLong("taxfile.id"));
                    repeatRel.put("salfile", oldRelDyn.getLong("salaryfile.id"));
                    repeatRels.add(repeatRel);
                }
                item.put("repeatrels", repeatRels);
                data.add(item);
                salaryFileOfEmployee.remove(employeeId);
            }
        }
        // Every employee still in the map gets a new active link. In match-only mode each is also
        // reported with its tax file and salary file ids.
        if (!CollectionUtils.isEmpty(salaryFileOfEmployee)) {
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            for (Map.Entry<Long, Long> entry : salaryFileOfEmployee.entrySet()) {
                DynamicObject object = relServiceHelper.generateEmptyDynamicObject();
                newRelList.add(object);
                object.set("status", "C");
                object.set("salaryfile", entry.getValue());
                object.set("taxfile", taxFileOfEmployee.get(entry.getKey()));
                object.set("creator", userId);
                object.set("modifier", userId);
                object.set("createtime", now);
                object.set("modifytime", now);
                if (!isSaveRel) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("employee", entry.getKey());
                    item.put("success", Boolean.TRUE);
                    item.put("status", TaxMatchSalFileErrorEnums.SUCCESS.getCode());
                    item.put("taxfile", taxFileOfEmployee.get(entry.getKey()));
                    item.put("salfile", entry.getValue());
                    data.add(item);
                }
            }
        }
        // Match-only mode returns here. Status changes made on loaded links stay in memory and are
        // never saved.
        if (!isSaveRel) {
            result.put("success", Boolean.TRUE);
            return result;
        }

        TXHandle required = TX.required();
        try {
            if (!ArrayUtils.isEmpty(relQuery)) {
                // The whole loaded link array is saved, covering both the links changed to "E" and
                // the unchanged ones.
                relServiceHelper.save(relQuery);
            }
            if (!CollectionUtils.isEmpty(newRelList)) {
                relServiceHelper.save(newRelList.toArray(new DynamicObject[0]));
            }
            result.put("success", Boolean.TRUE);
        } catch (Exception e) {
            LOGGER.error("Error occurs when batchRelateSalaryTaxFile By Robin", e);
            // A save failure is logged and reported as the generic no-match message instead of
            // being thrown.
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            required.markRollback();
        } finally {
            required.close();
        }
        afterSaveSalTaxFileRel(newRelList, delRelList);
        return result;
    }

    /**
     * Builds employee → tax boid → (start → end) from the local tax file entity. It keeps only
     * versions in normal taxation ("1") that are not invalidated and whose datastatus is neither
     * "-1" nor "-2". Two versions with the same start date collapse into one entry.
     */
    private static Map<Long, Map<Long, Map<Date, Date>>> getEmployeeToTaxBoidToBsedMap(Map<Long, Long> taxFileOfEmployee) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter employeeFilter = new QFilter("employee.id", "in", taxFileOfEmployee.keySet());
        QFilter taxStatusFilter = new QFilter("taxstatus", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "not in", new String[]{"-1", "-2"});
        QFilter statusFilter = new QFilter("status", "!=", "E");
        DynamicObject[] query = serviceHelper.query("employee.id,boid,bsed,bsled", new QFilter[]{employeeFilter, taxStatusFilter, dataStatusFilter, statusFilter});
        // 雇员： 个税boid： 日期
        Map<Long, Map<Long, Map<Date, Date>>> employeeToTaxBoidToBsedMap = Maps.newHashMapWithExpectedSize(taxFileOfEmployee.size());
        if (!ArrayUtils.isEmpty(query)) {
            for (DynamicObject object : query) {
                long employeeId = object.getLong("employee.id");
                long boid = object.getLong("boid");
                Map<Long, Map<Date, Date>> taxBesdMap = employeeToTaxBoidToBsedMap.computeIfAbsent(employeeId, obj -> Maps.newHashMapWithExpectedSize(4));
                Map<Date, Date> bsedDateMap = taxBesdMap.computeIfAbsent(boid, obj -> Maps.newHashMapWithExpectedSize(6));
                bsedDateMap.put(object.getDate(ITC_TAX_FILE_BSED), object.getDate(ITC_TAX_FILE_BSLED));
            }
        }
        return employeeToTaxBoidToBsedMap;
    }

    /**
     * 新增薪资档案与个税档案的关联关系，同时作废被替换的关联关系
     *
     * @param taxFile   个税档案id
     * @param salaryFile 薪资档案
     * @param oldRelId  被更新的关联关系，若有则执行替换操作
     * @param fromTax   是否由个税档案发起
     * @return 新的薪资档案与个税档案的关联关系id
     */
    public static BaseResult<Object> saveOrUpdateSalaryTaxFileRel(Long taxFile,
                                                                  DynamicObject salaryFile,
                                                                  DynamicObject employee,
                                                                  Long oldRelId, boolean fromTax) {
        // Validates the pair, then saves the new link and invalidates the replaced one in one
        // transaction. The new link's primary key is returned.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        // 校验薪资档案与个税档案是否可以关联
        BaseResult<Object> result = validateRel(salaryFile, oldRelId, false, taxFile, null, dataServiceHelper, fromTax);
        if (!result.isSuccess()) {
            return result;
        }

        DynamicObject dynamicObjectRel = dataServiceHelper.generateEmptyDynamicObject();
        dynamicObjectRel.set("salaryFile", salaryFile);
        dynamicObjectRel.set("taxFile", taxFile);
        dynamicObjectRel.set("status", "C");
        assignSystemFieldValue(dynamicObjectRel);

        // If invalidating oldRelId fails, the exception rolls back the new link too, and a generic
        // save-failed result is returned instead of being thrown.
        TXHandle required = TX.required();
        Object pk;
        try {
            pk = dataServiceHelper.saveOne(dynamicObjectRel);
            if (oldRelId != null && !Long.valueOf(0L).equals(oldRelId)) {
                boolean isDeleted = doDeleteSalaryTaxFileRel(Collections.singletonList(oldRelId)).isSuccess();
                if (!isDeleted) {
                    throw new KDBizException("Data delete failed");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error occurs when save or update salary tax file relation", e);
            required.markRollback();
            return BaseResult.fail(ResManager.loadKDString("数据保存失败", "SalaryFileTaxAddNewPlugin_18", SWC_HSAS_BUSINESS));
        } finally {
            required.close();
        }

        // The hook receives the new link and the replaced link id after the transaction closes.
        afterSaveSalTaxFileRelById(Lists.newArrayList(dynamicObjectRel), Lists.newArrayList(oldRelId));
        return BaseResult.success(pk);
    }

    /**
     * 验证两份档案是否可以进行关联。
     */
    public static BaseResult<Object> validateRel(DynamicObject salaryFile,
                                                 Long oldRelId, boolean bothAdd,
                                                 Long taxFile,
                                                 Date taxBsed,
                                                 SWCDataServiceHelper dataServiceHelper,
                                                 boolean fromTax) {

        // When both files are being created together, there is nothing stored to check, so
        // validation passes.
        if (bothAdd) {
            return BaseResult.success(null);
        }
        // Date ranges are checked first. Only then are other active links of the salary file
        // compared through the tax service.
        BaseResult<Object> validateDateRangeResult = validateSalaryFileAndTaXfileDateRange(salaryFile, taxFile, taxBsed, fromTax);
        if (!validateDateRangeResult.isSuccess()) {
            return validateDateRangeResult;
        }
        List<QFilter> filters = Lists.newArrayListWithCapacity(4);
        long salaryId = salaryFile.getLong("id");
        // 校验生效的状态
        filters.add(new QFilter("salaryFile.id", "=", salaryId));
        filters.add(new QFilter("status", "=", "C"));
        if (oldRelId != null && oldRelId != 0L) {
            filters.add(new QFilter("id", "!=", oldRelId));
        }
        DynamicObject[] query = dataServiceHelper.query("id,taxFile", filters.toArray(new QFilter[0]));
        if (ArrayUtils.isEmpty(query)) {
            return BaseResult.success(null);
        }
        Map<String, Object> params = new HashMap<>(16);
        // The tax service decides whether the already linked tax files conflict with the new one.
        // The new file is identified by id when one is given, and otherwise only by its intended
        // start date.
        params.put("oldTaxFileIds", Arrays.stream(query).map(e -> e.getLong("taxfile.id")).collect(Collectors.toSet()));
        if (taxFile != null && taxFile != 0L) {
            params.put("newTaxFileId", taxFile);
        } else {
            params.put("newTaxFileBsed", taxBsed);
        }
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit",
                "IndividualTaxFileService",
                "validateSalaryTaxFileRel",
                new Object[]{salaryFile.getLong("payrollregion.id"), params});
        boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        if (success) {
            return BaseResult.success(null);
        } else {
            return BaseResult.fail((String) result.get("message"));
        }
    }

    /**
     * 判断个税档案与薪资档案是否在算薪算税时间段内
     *
     * @param salaryFile 薪资档案
     * @param taxFile    个税档案id
     * @return 是否在正常算薪时间段内
     */
    private static BaseResult<Object> validateSalaryFileAndTaXfileDateRange(DynamicObject salaryFile, Long taxFile, Date taxBsed, boolean fromTax) {

        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // With neither a tax file id nor a start date there is nothing to compare, so the check
        // passes.
        if ((null == taxFile || 0L == taxFile) && null == taxBsed) {
            return BaseResult.success(null);
        }
        List<QFilter> salaryFilters = Lists.newArrayListWithCapacity(4);
        // All normal-pay versions of the salary file, matched by boid, excluding invalidated and
        // deleted versions.
        salaryFilters.add(new QFilter("boid", "=", salaryFile.getLong("boid")));
        salaryFilters.add(new QFilter("status", "!=", "E"));
        salaryFilters.add(new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), "-1"}));
        salaryFilters.add(new QFilter("paystatus", "=", "1"));
        DynamicObject[] salaryFiles = salaryFileHelper.query("bsed,bsled", salaryFilters.toArray(new QFilter[0])
        );
        String msg;
        // The failure message depends on which side started the link. A salary file that is itself
        // stopped gets its own message.
        if (fromTax) {
            msg = ResManager.loadKDString("当前个税档案正常算税时间段内，无正常算薪薪资档案。", "SalaryTaxFileRelServiceHelper_16", SWC_HSAS_BUSINESS);
        } else {
            msg = ResManager.loadKDString("当前薪资档案正常算薪时间段内，没有正常算税的个税档案。",
                    "SalaryTaxFileRelServiceHelper_17", SWC_HSAS_BUSINESS);
            if ("0".equals(salaryFile.getString("paystatus"))) {
                msg = ResManager.loadKDString("当前薪资档案为停止算薪，无法关联个税档案。",
                        "SalaryTaxFileRelServiceHelper_19", SWC_HSAS_BUSINESS);
            }
        }
        boolean relStopSalFile = isRelStopSalFile();
        // 至少有一个可用的薪资档案
        boolean isOverlap = false;
        // With only a start date, the tax period is taken to run from taxBsed to the maximum
        // lose-effect date. One overlapping normal-pay version is enough.
        if (taxBsed != null) {
            if (!relStopSalFile) {
                for (DynamicObject file : salaryFiles) {
                    Date bsled = file.getDate(SALARY_FILE_BSLED);
                    Date bsed = file.getDate(SALARY_FILE_BSED);
                    if (HsasDateUtil.isDateRangeOverlap(bsed, bsled, taxBsed, SWCBaseUtils.getMaxLoseEffectDate())) {
                        isOverlap = true;
                        break;
                    }
                }
            } else {
                isOverlap = true;
            }
        }
        if ((null != taxFile && 0L != taxFile)) {
            Map<String, Object> taxFileInfos = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService",
                    "findTaxFile", new Object[]{salaryFile.getLong("payrollregion.id"), taxFile, Sets.newHashSet("datastatus", "taxstatus", ITC_TAX_FILE_BSED, ITC_TAX_FILE_BSLED, "boid"), false});
            // The tax file lookup must succeed and return data. The data map is keyed by tax file
            // id and then by version.
            boolean success = BaseDataConverter.convert(taxFileInfos.get("success"), Boolean.class, Boolean.FALSE);
            if (!success) {
                return BaseResult.fail((String) taxFileInfos.get("message"));
            }
            Map<Long, Object> datas = (Map<Long, Object>) taxFileInfos.get("data");
            if (CollectionUtils.isEmpty(datas)) {
                return BaseResult.fail(ResManager.loadKDString("个税人员无法匹配到可用的薪资档案。",
                        "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS));
            }
            Map<Long, Map<String, Object>> taxFiles = (Map<Long, Map<String, Object>>) datas.get(taxFile);
            if (relStopSalFile) {
                isOverlap = true;
            } else {
                // Any overlap between a normal-pay salary version and a version of the tax file
                // passes. The break leaves only the inner loop, which does not change the result.
                for (DynamicObject file : salaryFiles) {
                    Date bsled = file.getDate(SALARY_FILE_BSLED);
                    Date bsed = file.getDate(SALARY_FILE_BSED);
                    taxFiles.entrySet();
                    for (Map.Entry<Long, Map<String, Object>> entry : taxFiles.entrySet()) {
                        Map<String, Object> value = entry.getValue();
                        Date taxFileBsed = (Date) value.get(ITC_TAX_FILE_BSED);
                        Date taxFileBsled = (Date) value.get(ITC_TAX_FILE_BSLED);
                        if (HsasDateUtil.isDateRangeOverlap(bsed, bsled, taxFileBsed, taxFileBsled)) {
                            isOverlap = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!isOverlap) {
            return BaseResult.fail(msg);
        }
        return BaseResult.success(null);
    }

    /**
     * 批量删除工资档案与个税档案关联关系
     *
     * @param ids 工资档案与个税档案关联关系id
     * @return 删除结果
     */
    public static BaseResult<Object> deleteSalaryTaxFileRel(List<Long> ids) {
        // Invalidates the links, then runs the post-save hook with the same ids.
        BaseResult<Object> result = doDeleteSalaryTaxFileRel(ids);
        afterSaveSalTaxFileRelById(null, ids);
        return result;
    }

    /**
     * 将薪资档案与个税档案关联关系置为失效
     */
    private static BaseResult<Object> doDeleteSalaryTaxFileRel(List<Long> ids) {
        // Links are invalidated by setting status "E", never physically deleted. Unknown ids are
        // ignored and the result is always success.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);

        // 删除个税档案和薪资档案建立的关联关系
        QFilter qFilter = new QFilter("id", "in", ids.toArray());
        DynamicObject[] query = dataServiceHelper.query("id,status", new QFilter[]{qFilter});
        if (!SWCArrayUtils.isEmpty(query)) {
            for (DynamicObject obj : query) {
                obj.set("status", "E");
            }
            dataServiceHelper.save(query);
        }
        return BaseResult.success(null);
    }

    /**
     * 依据个税档案删除薪资档案与个税档案关联关系
     *
     * @param ids 个税档案id
     * @return 删除结果
     */
    public static BaseResult<Object> deleteSalaryTaxFileRelByTax(List<Long> ids) {
        // Invalidates every link, in any status, that points at one of the given tax file ids. The
        // hook then receives the loaded links.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        // 关联关系表中根据个税档案taxfile删除当前勾选的
        QFilter qFilter = new QFilter("taxfile", "in", ids.toArray());
        DynamicObject[] query = dataServiceHelper.query("id,status,salaryfile,taxfile", new QFilter[]{qFilter});
        if (!SWCArrayUtils.isEmpty(query)) {
            for (DynamicObject obj : query) {
                obj.set("status", "E");
            }
            dataServiceHelper.save(query);
            afterSaveSalTaxFileRel(null, Lists.newArrayList(query));
        }
        return BaseResult.success(null);
    }

    /**
     * 推送个税档案临时表中待处理的数据
     */
    public static void pushTaxFileFormTemp() {
        // Picks up staging rows that still have retries left and whose last failure code is below
        // 200. For example, a row that failed three times without a status has pushcount 3 and
        // failreason 0, so it is pushed again.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);

        QFilter filterCount = new QFilter("pushcount", "<", MAX_PUSH_TIMES);
        QFilter filterReason = new QFilter("failreason", "<", FAIL_REASON_CEIL_FOR_DEAL);
        DynamicObject[] taxEntities = dataServiceHelper.query("id,employee,org,taxregion,adminorg,attachadminorg,empgroup,taxunit,starttaxdate,bsed,bsled,isescrowstaff,salaryfile,taxappnumber,taxfile,pushcount,failreason,failmsg,creator,createtime,modifier,modifytime", new QFilter[]{filterCount, filterReason});
        if (SWCArrayUtils.isEmpty(taxEntities)) {
            return;
        }
        // Starts at attempt 0, which has no delay, so the push runs as soon as a pool thread is
        // free.
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(0, Lists.newArrayList(taxEntities), "0", null, dataServiceHelper);
    }

    /**
     * 推送个税接口失败，备份数据方法
     */
    public static void backUpForPushTaxFail(DynamicObject taxEntity) {
        // The staging row is saved before pushing, so a crash or failure still leaves a record for
        // pushTaxFileFormTemp. Starting at attempt 1 delays the first push by one minute.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        dataServiceHelper.saveOne(taxEntity);
        //调用个税接口
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(1, Collections.singletonList(taxEntity), "0", null, dataServiceHelper);
    }

    /**
     * 推送个税接口失败，批量备份数据方法
     */
    public static void backUpForPushTaxFail(List<DynamicObject> taxEntities, String actionWay, String action) {
        // Same as the single version for a batch. actionWay and action are passed through to every
        // retry.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        dataServiceHelper.save(taxEntities.toArray(new DynamicObject[0]));
        //调用个税接口
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(1, taxEntities, actionWay, action, dataServiceHelper);
    }

    /**
     * 推送个税档案，并根据结果决定后续动作的内部类
     */
    private static class ScheduledThreadPoolHolder {

        /**
         * Delay in minutes before each attempt, indexed by the attempt count. From count 1 the
         * waits are 1, 10, 20 and 30 minutes; after that the rows stay in staging for
         * pushTaxFileFormTemp.
         */
        private static final long[] JOB_EXEC_INTERVAL = {0L, 1L, 10L, 20L, 30L};

        /**
         * Two worker threads shared by all callers. A task sleeps inside its thread, so two
         * pending delays hold both threads and later tasks queue behind them.
         */
        private static final ThreadPool EXECUTOR = ThreadPools.newFixedThreadPool("swc-hsas-salary-tax", 2);

        public static void pushTaxFileAndCycle(int count, List<DynamicObject> taxEntities, String actionWay, String action, SWCDataServiceHelper dataServiceHelper) {
            // Stops rescheduling once every interval has been used.
            if (count >= JOB_EXEC_INTERVAL.length) {
                return;
            }
            // The caller's request context is captured here and restored in the worker, because
            // the push and saves need the user and tenant context on another thread.
            RequestContext ctx = RequestContext.get();
            EXECUTOR.execute(() -> {
                try {
                    try {
                        TimeUnit.MINUTES.sleep(JOB_EXEC_INTERVAL[count]);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag. The thrown exception is caught by the outer
                        // handler and logged, which ends the cycle for this batch.
                        Thread.currentThread().interrupt();
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                    }
                    RequestContext.copyAndSet(ctx);

                    // Successful rows become links and leave staging. Failed rows are saved with
                    // their updated counts and messages, and only those are scheduled for the next
                    // attempt.
                    BatchResult<DynamicObject> result = pushTaxFilesToItc(taxEntities, actionWay, action);
                    List<DynamicObject> successResult = result.getSuccessResult();
                    if (!SWCListUtils.isEmpty(successResult)) {
                        dealSuccessRecords(dataServiceHelper, successResult);
                    }
                    List<DynamicObject> failResult = result.getFailResult();
                    if (!SWCListUtils.isEmpty(failResult)) {
                        try {
                            dataServiceHelper.save(failResult.toArray(new DynamicObject[0]));
                        } catch (Exception e) {
                            LOGGER.error("Error occurs when update tax file temp data", e);
                            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                        }
                        // cycle
                        pushTaxFileAndCycle(count + 1, failResult, actionWay, action, dataServiceHelper);
                    }
                } catch (Exception e) {
                    // Every exception is logged and swallowed. A failed attempt schedules nothing
                    // further, so the rows wait in staging.
                    LOGGER.error("pushTaxFileAndCycle error", e);
                }
            }, ctx);
        }
    }

    /**
     * 设置公共系统字段内容
     *
     * @param object 需要设置系统字段的DynamicObject
     */
    private static void assignSystemFieldValue(DynamicObject object) {
        // Stamps creator and modifier with the current user, and both times with the same instant.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        object.set("creator", userId);
        object.set("modifier", userId);

        object.set("createtime", now);
        object.set("modifytime", now);
    }

    /**
     * 将个税接口返回的数据转换为个税档案临时表对象
     *
     * @param result 个税接口返回结果
     * @param props  需要的属性
     * @return 个税档案数据
     */
    private static List<DynamicObject> packageTaxFileFromApi(Map<String, Object> result,
                                                             Set<String> props) {
        // A failed reply gives an empty list. Otherwise each reply map is copied, property by
        // property for the requested props only, onto a blank staging object. These objects are
        // never saved, and missing properties are set to null.
        boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        if (!success) {
            return Lists.newArrayList();
        }
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) result.get("data");
        List<DynamicObject> res = Lists.newArrayListWithCapacity(data.size());
        for (Map.Entry<Long, Map<String, Object>> datum : data.entrySet()) {
            DynamicObject object = dataServiceHelper.generateEmptyDynamicObject();
            for (String prop : props) {
                object.set(prop, datum.getValue().get(prop));
            }
            res.add(object);
        }
        return res;
    }

    /**
     * 查询当前薪资档案的启用的有效关联的个税档案
     *
     * @param salaryFileIds 薪资档案id集合
     * @param props         需要的属性
     * @return 薪资档案与个税档案的关联信息
     */
    public static Map<Long, List<DynamicObject>> findSalaryTaxFileRel(Set<Long> salaryFileIds, Set<String> props) {
        // Returns null, not an empty map, when no ids are given or no active link exists.
        if (CollectionUtils.isEmpty(salaryFileIds)) {
            return null;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        QFilter filter = new QFilter("salaryFile.id", "in", salaryFileIds);
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] query = serviceHelper.query("id,taxFile,salaryFile.id,salaryFile.payrollregion.id",
                new QFilter[]{filter});
        if (ArrayUtils.isEmpty(query)) {
            return null;
        }
        // Tax file ids are grouped by the salary file's region, because findTaxFiles queries one
        // region at a time. taxSalaryFileIds maps tax file id to salary file id; if one tax file
        // is linked to several salary files, the last one wins.
        Map<Long, List<Long>> regionTaxFileIds = Maps.newHashMapWithExpectedSize(4);
        Map<Long, Long> taxSalaryFileIds = Maps.newHashMapWithExpectedSize(salaryFileIds.size());
        for (DynamicObject rel : query) {
            List<Long> taxFileIds = regionTaxFileIds.computeIfAbsent(rel.getLong("salaryFile.payrollregion.id"), k -> Lists.newArrayListWithCapacity(query.length));
            taxFileIds.add(rel.getLong("taxfile.id"));
            taxSalaryFileIds.put(rel.getLong("taxfile.id"), rel.getLong("salaryFile.id"));
        }
        Map<Long, List<DynamicObject>> salaryTaxFileMap = Maps.newHashMapWithExpectedSize(salaryFileIds.size());
        for (Map.Entry<Long, List<Long>> regionEntry : regionTaxFileIds.entrySet()) {
            // History versions are included and stopped tax files are left out.
            Map<Long, DynamicObject> taxFileMap = findTaxFiles(regionEntry.getKey(), regionEntry.getValue(), props, false, true);
            if (CollectionUtils.isEmpty(taxFileMap)) {
                continue;
            }
            for (Map.Entry<Long, DynamicObject> entry : taxFileMap.entrySet()) {
                DynamicObject taxFile = entry.getValue();
                // Each returned tax file is matched to its salary file through its boid, so props
                // should include "boid".
                List<DynamicObject> taxFiles = salaryTaxFileMap.computeIfAbsent(taxSalaryFileIds.get(taxFile.getLong("boid")),
                        k -> Lists.newArrayListWithCapacity(10));
                taxFiles.add(taxFile);
            }
        }
        return salaryTaxFileMap;
    }

    /**
     * 薪资参数中是否允许关联停止算薪的薪资档案
     *
     * @return 参数值
     */
    public static boolean isRelStopSalFile() {
        // Reads the salary parameter controlling whether stopped salary files may be linked. A
        // missing or empty parameter map means false.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(2058142751748456448L);
        if (paramMap == null || paramMap.size() == 0) {
            return false;
        }
        return MapUtils.getBooleanValue(paramMap, "isrelstopsalfile");
    }

    @SuppressWarnings("rawtypes")
    public static void afterSaveSalTaxFileRelById(List<DynamicObject> newRelDyns, List<Long> delRelIds) {
        // Loads the replaced links by id so the hook gets full objects instead of ids.
        List<DynamicObject> delRelDyns = null;
        if (!CollectionUtils.isEmpty(delRelIds)) {
            HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper(HSAS_SALARY_TAX_FILE_REL);
            DynamicObject[] relQuery = relServiceHelper.loadDynamicObjectArray(delRelIds.toArray());
            delRelDyns = Lists.newArrayList(relQuery);
        }
        afterSaveSalTaxFileRel(newRelDyns, delRelDyns);
    }

    @SuppressWarnings("rawtypes")
    public static void afterSaveSalTaxFileRel(List<DynamicObject> newRelDyns, List<DynamicObject> delRelDyns) {
        // Common hook called after every link save or invalidation. It receives the created links
        // and the invalidated links, and returns at once when both are empty.
        if (CollectionUtils.isEmpty(newRelDyns) && CollectionUtils.isEmpty(delRelDyns)) {
            return;
        }
    }

    /**
     * 验证两组日期区间是否存在重叠
     */
    private static boolean overlapDate(Map<Date, Date> oldRelTaxDateMap, Map<Date, Date> needRelTaxDateMap) {
        // An empty or missing range map on either side never overlaps. Otherwise any overlapping
        // pair of start and end ranges is enough.
        if (CollectionUtils.isEmpty(oldRelTaxDateMap) || CollectionUtils.isEmpty(needRelTaxDateMap)) {
            return false;
        }
        for (Map.Entry<Date, Date> oldDateEntry : oldRelTaxDateMap.entrySet()) {
            for (Map.Entry<Date, Date> needDateEntry : needRelTaxDateMap.entrySet()) {
                if (SWCDateTimeUtils.isDateRangeOverlap(oldDateEntry.getKey(), oldDateEntry.getValue(), needDateEntry.getKey(), needDateEntry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}
