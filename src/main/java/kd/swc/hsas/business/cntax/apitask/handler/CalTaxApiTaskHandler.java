/*
 * Builds the direct-connect tax-calculation API tasks for a payroll calculation task, then turns
 * each task's stored query response into tax result records. generate reads the withholding
 * declaration rows of the given calc persons and groups them by tax unit, tax group and tax
 * category. It turns each tax unit's groups into one JSON request using the outgoing field
 * mapping, saves one task per unit and marks the persons WAITING. The whole param map is also
 * stored on each task as bizdataparams, so the later callbacks depend on the keys generate
 * received (calTaskId, calBatchId, calRecordId, isRollBack, cancelType and the person id lists).
 * queryResultCallback matches response rows to calc persons by trimmed card number. In normal mode
 * it saves tax results, sets person statuses and calls the hscs afterTaxCal service; in rollback
 * mode it deletes the persons' tax results and reports the rollback outcome.
 */
package kd.swc.hsas.business.cntax.apitask.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hsas.business.internal.spi.impl.AbstractTaxApiTaskHandler;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsas.common.enums.TaxCalApiTaskStatusEnum;
import kd.swc.hsas.common.enums.TaxDirectCalStatusEnum;
import kd.swc.hsas.common.enums.TaxDirectTaskTypeEnum;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDirectTaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 直连技术模式-个税计算结果处理Handler
 *
 */
public class CalTaxApiTaskHandler extends AbstractTaxApiTaskHandler {

    private static final Log logger = LogFactory.getLog(CalTaxApiTaskHandler.class);

    /**
     * 主表扣缴申报应用分组 → 请求报文字段映射
     */
    private static final Map<String, String> TAX_CATEGORY_MAP = new HashMap<>();

    static {
        // Keys are tax group numbers as read from taxcategory.taxgroup.number. Values are the
        // top-level keys under data, both in the request built by buildDataParam and in the
        // response read by parseTaxCalResponse. A group number missing from this map is dropped in
        // both directions; for example, rows whose group is 1020_S are sent and read under
        // data.flsd.
        TAX_CATEGORY_MAP.put("1010_S", "ykyj");
        TAX_CATEGORY_MAP.put("1020_S", "flsd");
        TAX_CATEGORY_MAP.put("1030_S", "fjmsd");
    }

    /**
     * 特殊字段key：子表名称字段（对应主表扣缴申报类别对应枚举获取）
     */
    private static final Long TAX_CATEGORY_FIELD_KEY = -1L;
    /**
     * 特殊字段key：应税项目编码（对应子表的应税项目字段值，用于构建请求报文中的 sdxm 字段）
     */
    private static final Long TAXABLE_ITEM_NUM_KEY = -2L;

    /**
     * 子表名称字段后缀
     */
    private static final String SUFFIX_TABLE = "lb";

    /**
     * Salary item datatype ids checked by isNumericDataType. Entry values of either type go into
     * the request as BigDecimal. Values of any other datatype are sent as they are, with a single
     * space for empty ones.
     */
    private static final long DATATYPE_NUMERIC = 1010L;

    private static final long DATATYPE_AMOUNT = 1020L;

    /**
     * Returns each saved task mapped to the calc persons of its tax unit. An empty map means
     * nothing was saved, and every affected person has already gone through handleGenerateFailure.
     * calTaskId is read with a direct cast, so param must hold it as a Long. isRollBack counts
     * only when it is Boolean.TRUE.
     */
    @SuppressWarnings("unchecked")
    public Map<DynamicObject, List<DynamicObject>> generate(DynamicObject taskType,
                                                            List<DynamicObject> bizData, Map<String, Object> param) {
        logger.info("CalTaxApiTaskHandler.generate start, bizDataSize={}",
                bizData == null ? 0 : bizData.size());
        // Null or empty input returns at once, with no query, no saved task and no failure
        // recorded.
        if (bizData == null || bizData.isEmpty()) {
            return new HashMap<>(0);
        }

        // 1. 从param中获取核算任务ID
        Long calTaskId = (Long) param.get("calTaskId");

        // 2. 查询核算任务基本信息
        DynamicObject calTask = TaxDirectConnectHandlerHelper.queryCalTask(calTaskId);
        // The same yyyyMM string filters the declaration rows by belongperiod and is sent as the
        // sdyf request field, so the request period and the period of the rows always agree.
        String sdyf = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM");

        // 3. 查询个税扣缴申报数据
        List<DynamicObject> noTaxDclCalPersonList = new ArrayList<>();
        // Fills noTaxDclCalPersonList as a side effect with the persons that have no declaration
        // row for their own employee and tax unit pair. The returned map is nested as tax unit id
        // → tax group number → tax category id → declaration rows.
        Map<Long, Map<String, Map<Long, List<DynamicObject>>>> taxUnitDataMap = queryTaxWithholdDclData(
                bizData, sdyf, noTaxDclCalPersonList);

        // 3.1 全部人员都无个税扣缴申报数据
        if (taxUnitDataMap.isEmpty()) {
            // No person has declaration rows, so every input person is failed with the same
            // message and no task is built.
            String errorMsg = ResManager.loadKDString("未找到个税扣缴申报数据",
                    "CalTaxApiTaskHandler_1", "swc-hsas-business");
            handleGenerateFailure(bizData, param, calTaskId, errorMsg);
            return new HashMap<>(0);
        }

        // 3.2 部分人员无个税扣缴申报数据，将其标记失败，后续排除
        if (!noTaxDclCalPersonList.isEmpty()) {
            // Persons without rows are failed first and then removed by id. They therefore get no
            // task and are not later set to WAITING by updateCalPersonTaxDirectCalStatus.
            String errorMsg = ResManager.loadKDString("未找到个税扣缴申报数据",
                    "CalTaxApiTaskHandler_1", "swc-hsas-business");
            handleGenerateFailure(noTaxDclCalPersonList, param, calTaskId, errorMsg);

            Set<Long> noTaxDclIds = noTaxDclCalPersonList.stream()
                    .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            bizData = bizData.stream()
                    .filter(obj -> !noTaxDclIds.contains(obj.getLong("id")))
                    .collect(Collectors.toList());
            // Returns here instead of reaching the generic "task generation failed" branch, so
            // persons already failed above are not failed a second time.
            if (bizData.isEmpty()) {
                return new HashMap<>(0);
            }
        }

        // 4. 查询字段映射（关联枚举项 → 接口字段名，用于构建请求参数）
        Map<String, Map<Long, Map<Long, String>>> itfFieldMap = queryItfFieldMap();

        // 5. 查询纳税单位信息
        Set<Long> taxUnitIdSet = taxUnitDataMap.keySet();
        // Keyed by tax unit id. A unit id missing from this map is skipped in the task loop below.
        Map<Long, DynamicObject> taxUnitMap = TaxDirectConnectHandlerHelper.queryTaxUnits(taxUnitIdSet);

        // 6. 查询行政区划ID
        Set<Long> adminDivIdSet = new HashSet<>(taxUnitMap.size());
        for (DynamicObject taxUnit : taxUnitMap.values()) {
            // Units with no admin division (id 0) stay out of the lookup. buildCreateReqParams
            // then finds no entry for id 0 and sends an empty areaid.
            long adminDivId = taxUnit.getLong("admindivision.id");
            if (adminDivId != 0) {
                adminDivIdSet.add(adminDivId);
            }
        }
        Map<Long, String> areaIdMap = TaxDirectConnectHandlerHelper.queryAreaIdMap(adminDivIdSet);

        // 7. 查询accept_id
        Map<Long, String> acceptIdMap = TaxDirectConnectHandlerHelper.queryLatestPersonReportAcceptIds(taxUnitIdSet);

        // 8. 按taxUnitId分组核算人员（复用至handler中）
        Map<Long, List<DynamicObject>> taxUnitPersonsMap = new LinkedHashMap<>(taxUnitDataMap.size());
        // Input order is kept, and each person goes under their own unit. This map later supplies
        // the person list for each unit's task.
        for (DynamicObject calPerson : bizData) {
            long taxUnitId = calPerson.getLong("taxunit.id");
            taxUnitPersonsMap.computeIfAbsent(taxUnitId, k -> new ArrayList<>()).add(calPerson);
        }

        // 9. 构建任务实体，按纳税人分组生成任务
        Map<DynamicObject, List<DynamicObject>> resultMap = new LinkedHashMap<>(taxUnitDataMap.size());
        // The same helper creates the empty task objects and saves them all in one batch after the
        // loop.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // Serialized once and stored unchanged on every task. queryResultCallback parses it back
        // to find the calc task, batch, record, rollback flag and person id lists.
        String bizDataParamsJson = SerializationUtils.toJsonString(param);

        for (Map.Entry<Long, Map<String, Map<Long, List<DynamicObject>>>> taxUnitEntry : taxUnitDataMap.entrySet()) {
            Long taxUnitId = taxUnitEntry.getKey();
            Map<String, Map<Long, List<DynamicObject>>> groupDataMap = taxUnitEntry.getValue();
            DynamicObject taxUnit = taxUnitMap.get(taxUnitId);
            // A declaration tax unit that cannot be loaded gets no request and no task. It is only
            // logged.
            if (taxUnit == null) {
                logger.warn("CalTaxApiTaskHandler.generate: taxUnit not found, taxUnitId={}", taxUnitId);
                continue;
            }

            // 构建创建任务请求参数
            boolean isRollBack = Boolean.TRUE.equals(param.get("isRollBack"));
            String createReqParams = buildCreateReqParams(taxUnit, taxUnitId, sdyf, groupDataMap, itfFieldMap,
                    areaIdMap, acceptIdMap, isRollBack);

            // 构建任务实体
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            task.set("tasktype", taskType);
            task.set("taxunit_id", taxUnitId);
            task.set("taxoffices_id", taxUnit.getLong("taxoffices.id"));
            task.set("yearmonth", calTask.getDate("taxstartdate"));
            task.set("status", TaxCalApiTaskStatusEnum.NEW.getCode());
            task.set("createreqparams", createReqParams);
            task.set("bizdataparams", bizDataParamsJson);
            task.set("creator_id", RequestContext.get().getCurrUserId());

            // 设置该任务的核算人员列表
            List<DynamicObject> calPersonList = taxUnitPersonsMap.get(taxUnitId);
            if (calPersonList != null) {
                resultMap.put(task, calPersonList);
            }
        }

        // 10. 保存任务
        if (!resultMap.isEmpty()) {
            // All tasks are saved together before any person status changes. The persons are set
            // to WAITING only after that save returns.
            DynamicObject[] taskArray = resultMap.keySet().toArray(new DynamicObject[0]);
            taskHelper.save(taskArray);
            List<DynamicObject> taskPersonList = resultMap.values().stream()
                    .flatMap(List::stream).collect(Collectors.toList());
            updateCalPersonTaxDirectCalStatus(taskPersonList);
            Set<Long> taskPersonIds = taskPersonList.stream()
                    .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            List<DynamicObject> noTaskPersonList = bizData.stream()
                    .filter(obj -> !taskPersonIds.contains(obj.getLong("id")))
                    .collect(Collectors.toList());
            if (!noTaskPersonList.isEmpty()) {
                String errorMsg = ResManager.loadKDString("生成税款计算任务失败", "CalTaxApiTaskHandler_2",
                        "swc-hsas-business");
                handleGenerateFailure(noTaskPersonList, param, calTaskId, errorMsg);
            }
        } else {
            // Reached when every declaration unit was skipped. All remaining input persons are
            // then failed with the generic generation message.
            String errorMsg = ResManager.loadKDString("生成税款计算任务失败", "CalTaxApiTaskHandler_2",
                    "swc-hsas-business");
            handleGenerateFailure(bizData, param, calTaskId, errorMsg);
        }

        logger.info("CalTaxApiTaskHandler.generate end, taskCount={}", resultMap.size());
        return resultMap;
    }

    /**
     * Marks every given calc person WAITING. generate calls it only after its tasks are saved.
     */
    private void updateCalPersonTaxDirectCalStatus(List<DynamicObject> bizData) {
        List<Long> calPersonIdList = bizData.stream()
                .map(calPerson -> calPerson.getLong("id"))
                .collect(Collectors.toList());
        updateCalPersonTaxDirectCalStatusByIds(calPersonIdList, TaxDirectCalStatusEnum.WAITING);
    }

    /**
     * Single writer of taxdirectcalstatus for every path in this class. It loads only the id and
     * the two status fields, sets them and updates in one batch. A null or empty id collection
     * does nothing. Only SUCCESS also moves calstatus to TAX_CALED; FAILED, WAITING and
     * UNPROCESSED leave calstatus as it was. Ids that match no record are simply absent from the
     * loaded array.
     */
    private void updateCalPersonTaxDirectCalStatusByIds(Collection<Long> calPersonIds,
                                                        TaxDirectCalStatusEnum statusEnum) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersonArray = calPersonHelper.load(
                "id,taxdirectcalstatus,calstatus",
                new QFilter[]{new QFilter("id", "in", calPersonIds)});
        for (DynamicObject calPerson : calPersonArray) {
            calPerson.set("taxdirectcalstatus", statusEnum.getCode());
            // 核算成功后，同步更新核算状态为"已个税计算"
            if (TaxDirectCalStatusEnum.SUCCESS == statusEnum) {
                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
            }
        }
        calPersonHelper.update(calPersonArray);
    }

    /**
     * 安全解析Param中的Long值，避免String.valueOf("null")导致NumberFormatException。
     */
    private Long parseLongParam(Map<String, Object> params, String key) {
        // Accepts both typed and stringified values from the param map. Any Number is narrowed
        // with longValue, so an Integer 5 becomes 5L. A null value, the text "null" or an empty
        // string gives null. Other text goes to Long.valueOf, which throws NumberFormatException
        // for input such as "12a".
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = String.valueOf(value);
        if ("null".equals(str) || str.isEmpty()) {
            return null;
        }
        return Long.valueOf(str);
    }

    /**
     * Produces the JSON body for one tax unit. LinkedHashMap keeps the header fields in insertion
     * order, followed by the nested data object. Its shape is header fields, then data → group key
     * → list key → person rows.
     */
    private String buildCreateReqParams(DynamicObject taxUnit, Long taxUnitId, String sdyf,
                                        Map<String, Map<Long, List<DynamicObject>>> groupDataMap,
                                        Map<String, Map<Long, Map<Long, String>>> itfFieldMap,
                                        Map<Long, String> areaIdMap, Map<Long, String> acceptIdMap,
                                        boolean isRollBack) {
        Map<String, Object> reqBody = new LinkedHashMap<>();

        // 构建请求参数头部
        reqBody.put("nsrsbh", taxUnit.getString("taxpayernum"));
        reqBody.put("djxhid", taxUnit.getString("taxoffices.registnumber"));
        // Lookups fall back to an empty string, so a unit without an accept id or an area id still
        // gets both keys in the request.
        reqBody.put("accept_id", acceptIdMap.getOrDefault(taxUnitId, ""));
        reqBody.put("areaid", areaIdMap.getOrDefault(taxUnit.getLong("admindivision.id"), ""));
        reqBody.put("sdyf", sdyf);
        reqBody.put("ver", "V2.0.000");
        reqBody.put("sbmm", taxUnit.getString("declarepwd"));
        // These two flags are fixed literals, sent the same way for every tax unit and period.
        reqBody.put("zxzdkc", "是");
        reqBody.put("gryljyt", "是");

        Map<String, Object> data = buildDataParam(groupDataMap, itfFieldMap, isRollBack);
        reqBody.put("data", data);

        return SerializationUtils.toJsonString(reqBody);
    }

    /**
     * Converts each tax group of this unit into its request key through TAX_CATEGORY_MAP. For
     * example, group 1010_S becomes data.ykyj. Groups not in that map are skipped. A group with no
     * outgoing field mapping still appears, holding an empty object.
     */
    private Map<String, Object> buildDataParam(Map<String, Map<Long, List<DynamicObject>>> groupDataMap,
                                               Map<String, Map<Long, Map<Long, String>>> itfFieldMap,
                                               boolean isRollBack) {
        Map<String, Object> data = new LinkedHashMap<>(16);

        for (Map.Entry<String, Map<Long, List<DynamicObject>>> groupEntry : groupDataMap.entrySet()) {
            String taxGroupNumber = groupEntry.getKey();
            Map<Long, List<DynamicObject>> ctgDataMap = groupEntry.getValue();

            String field = TAX_CATEGORY_MAP.get(taxGroupNumber);
            if (field == null) {
                continue;
            }

            Map<Long, Map<Long, String>> ctgFieldMap = itfFieldMap.get(taxGroupNumber);
            Map<String, Object> categoryData = buildCategoryData(ctgDataMap, ctgFieldMap, isRollBack);
            data.put(field, categoryData);
        }

        return data;
    }

    private Map<String, Object> buildCategoryData(Map<Long, List<DynamicObject>> ctgDataMap,
                                                  Map<Long, Map<Long, String>> ctgFieldMap,
                                                  boolean isRollBack) {
        // Keyed by list name, for example Xlb for a category whose enum value is X. Without a
        // field mapping for the group, an empty map is returned and the group's rows are not sent.
        Map<String, Object> categoryData = new LinkedHashMap<>(ctgDataMap.size());
        if (ctgFieldMap == null) {
            return categoryData;
        }

        for (Map.Entry<Long, List<DynamicObject>> ctgEntry : ctgDataMap.entrySet()) {
            Long taxCategoryId = ctgEntry.getKey();
            List<DynamicObject> taxWithholdDclList = ctgEntry.getValue();

            Map<Long, String> itemFieldMap = ctgFieldMap.get(taxCategoryId);
            // A category with no mapped fields, or no -1 list key because it has no enum value, is
            // left out. Its declaration rows are then not sent at all.
            if (itemFieldMap == null) {
                continue;
            }

            String listKey = itemFieldMap.get(TAX_CATEGORY_FIELD_KEY);
            if (listKey == null) {
                continue;
            }

            List<Map<String, Object>> personList = buildPersonList(
                    taxWithholdDclList, itemFieldMap, isRollBack);
            categoryData.put(listKey, personList);
        }

        return categoryData;
    }

    /**
     * Turns each declaration row into one person object. The object has name, card type and card
     * number first, then sdxm and sfsc when they apply, then one key per mapped salary item.
     */
    private List<Map<String, Object>> buildPersonList(List<DynamicObject> taxWithholdDclList,
                                                      Map<Long, String> itemFieldMap,
                                                      boolean isRollBack) {
        List<Map<String, Object>> personList = new ArrayList<>(taxWithholdDclList.size());
        // 获取子表的应税项目编码（特殊字段，每个子表对应一个应税项目编码）
        String taxableItemNum = itemFieldMap.get(TAXABLE_ITEM_NUM_KEY);
        for (DynamicObject dcl : taxWithholdDclList) {
            Map<String, Object> personData = new LinkedHashMap<>();

            String employeeName = dcl.getString("employee.name");
            // A null name or card number becomes an empty string, and both are trimmed. The
            // trimmed card number matters because response rows are matched back to persons by
            // trimmed zzhm.
            personData.put("xm", employeeName != null ? employeeName.trim() : "");
            personData.put("zzlx", dcl.getString("cardtype"));

            String cardNo = dcl.getString("cardno");
            personData.put("zzhm", cardNo != null ? cardNo.trim() : "");

            // 若应税项目编码不为空，则设置sdxm字段
            if (!SWCObjectUtils.isEmpty(taxableItemNum)) {
                personData.put("sdxm", taxableItemNum);
            }

            // In rollback mode every person row carries sfsc so the request covers the rollback of
            // this period's results.
            if (isRollBack) {
                personData.put("sfsc", "是");
            }

            // Each entry's salary item id picks its interface field. Items without a mapping are
            // left out of the person object.
            DynamicObjectCollection entryCollection = dcl.getDynamicObjectCollection("entryentity");
            if (entryCollection != null) {
                for (DynamicObject entry : entryCollection) {
                    Long salaryItemId = entry.getLong("salaryitem.id");
                    String itemField = itemFieldMap.get(salaryItemId);
                    if (itemField != null) {
                        Object value = entry.get("value");
                        long datatypeId = entry.getLong("salaryitem.datatype.id");
                        // Numeric and amount items are sent only when the stored value is a
                        // non-blank String. For example, " 1200.50 " becomes BigDecimal 1200.50. A
                        // blank string, or a value that is not a String, leaves the key out. Text
                        // such as "abc" throws NumberFormatException from the BigDecimal
                        // constructor.
                        if (isNumericDataType(datatypeId)) {
                            if (value instanceof String) {
                                String strValue = ((String) value).trim();
                                if (!strValue.isEmpty()) {
                                    personData.put(itemField, new BigDecimal(strValue));
                                }
                            }
                        } else {
                            // Other datatypes keep any non-null value that is not an empty string.
                            // A whitespace-only string counts as non-empty and is kept. A null or
                            // an empty string is sent as one space, so the key is always present.
                            if (value != null && (!(value instanceof String) || !((String) value).isEmpty())) {
                                personData.put(itemField, value);
                            } else {
                                personData.put(itemField, " ");
                            }
                        }
                    }
                }
            }

            personList.add(personData);
        }
        return personList;
    }

    /**
     * True only for the two numeric datatype ids defined above.
     */
    private boolean isNumericDataType(long datatypeId) {
        return datatypeId == DATATYPE_NUMERIC || datatypeId == DATATYPE_AMOUNT;
    }

    /**
     * Loads the declaration rows for the persons' employees and tax units in period sdyf. It
     * groups them for request building and reports, through the out-parameter, the persons whose
     * own employee and tax unit pair matched no row.
     */
    @SuppressWarnings("unchecked")
    private Map<Long, Map<String, Map<Long, List<DynamicObject>>>> queryTaxWithholdDclData(
            List<DynamicObject> bizData, String sdyf,
            List<DynamicObject> noTaxDclCalPersonList) {
        // 1. 收集查询所需的维度字段：员工集合 + 纳税单位集合
        Set<Long> employeeIdSet = new HashSet<>(bizData.size());
        // Sets remove duplicates, so several persons sharing a unit or employee produce one IN
        // value each.
        Set<Long> taxUnitIdSet = new HashSet<>(bizData.size());
        Set<String> personKeys = new HashSet<>(bizData.size());
        for (DynamicObject calPerson : bizData) {
            employeeIdSet.add(calPerson.getLong("employee.id"));
            taxUnitIdSet.add(calPerson.getLong("taxunit.id"));
            personKeys.add(calPerson.getLong("employee.id") + "_" + calPerson.getLong("taxunit.id"));
        }

        // 2. 按员工+纳税单位+期间查询个税扣缴申报数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxwithholddcl");
        // The filter applies the employee set and the unit set separately, then the period. The
        // pair check below is what ties each person to its own unit.
        QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
        filter.and("taxunit.id", "in", taxUnitIdSet);
        filter.and("belongperiod", "=", sdyf);

        // Loads the entry rows together with each salary item's datatype id, which buildPersonList
        // needs for its numeric conversion.
        DynamicObject[] dclArray = helper.load(
                "id,employee.id,employee.name,cardtype,cardno,"
                        + "taxunit.id,taxcategory.id,taxcategory.taxgroup.number,"
                        + "entryentity.salaryitem,entryentity.salaryitem.datatype.id,entryentity.value",
                new QFilter[]{filter});
        logger.info("queryTaxWithholdDclData dclArray.length={}, sdyf={}", dclArray.length, sdyf);

        // 3. 构建已匹配数据的key集合（用于后续判断哪些人员无数据）
        Set<String> matchedKeys = new HashSet<>(dclArray.length);
        // 4. 三级嵌套分组：纳税单位 → 主表扣缴分组 → 扣缴申报类别 → 扣缴申报数据列表
        Map<Long, Map<String, Map<Long, List<DynamicObject>>>> taxUnitDataMap = new LinkedHashMap<>();
        for (DynamicObject dcl : dclArray) {
            // Pair key in employeeId_taxUnitId form, for example 1001_2002. It is compared with
            // the same key built from each calc person below.
            String dclKey = dcl.getLong("employee.id") + "_" + dcl.getLong("taxunit.id");
            if (!personKeys.contains(dclKey)) {
                continue;
            }
            matchedKeys.add(dclKey);

            Long taxUnitId = dcl.getLong("taxunit.id");
            String taxGroupNumber = dcl.getString("taxcategory.taxgroup.number");
            Long taxCategoryId = dcl.getLong("taxcategory.id");

            // Nested LinkedHashMaps keep the load order at every level, so groups, categories and
            // persons go into the request in that order.
            taxUnitDataMap.computeIfAbsent(taxUnitId, k -> new LinkedHashMap<>())
                    .computeIfAbsent(taxGroupNumber, k -> new LinkedHashMap<>())
                    .computeIfAbsent(taxCategoryId, k -> new ArrayList<>())
                    .add(dcl);
        }

        // 5. 找出无个税扣缴申报数据的核算人员
        for (DynamicObject calPerson : bizData) {
            // A person is listed as lacking data only when no row has both their employee id and
            // their unit id. Rows for that employee in another unit do not count.
            String key = calPerson.getLong("employee.id") + "_" + calPerson.getLong("taxunit.id");
            if (!matchedKeys.contains(key)) {
                noTaxDclCalPersonList.add(calPerson);
            }
        }

        return taxUnitDataMap;
    }

    /**
     * Builds the outgoing field mapping: tax group number → category id → salary item id →
     * interface field name. Each category map also holds -1, the request list name, and -2, the
     * taxable item number, when these exist. Only the first mapping record found is used.
     */
    private Map<String, Map<Long, Map<Long, String>>> queryItfFieldMap() {
        // 1. 按税务云渠道（taxcloud）+ 生效状态 + 当前版本查询字段映射
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trdtaxfieldmap");
        // Selects the mapping for the taxcloud channel by status, enable flag and current version.
        // queryTaxReturnFieldMap uses the same filter for the response direction.
        QFilter filter = new QFilter("trdlogo.number", "=", "taxcloud");
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");

        // 需要 submittaxcategory.taxconnectenumval（用于拼接子表名称如 ykyjlb）
        // 需要 submittaxcategory.taxableitemnum（应税项目编码，对应请求报文的 sdxm 字段）
        DynamicObject[] fieldMaps = helper.load(
                "id,number,submittaxcategory.id,submittaxcategory.taxgroup.number,"
                        + "submittaxcategory.taxconnectenumval,"
                        + "submittaxcategory.taxableitemnum,"
                        + "submitsalaryitem.id,"
                        + "submittaxmapentry.submittaxenumval",
                new QFilter[]{filter});
        // 2. 三级嵌套结构：taxGroupNumber → taxCategoryId → {salaryItemId → submitTaxEnumVal}
        Map<String, Map<Long, Map<Long, String>>> itfFieldMap = new LinkedHashMap<>();
        // No mapping record leaves every category without fields. buildDataParam then sends empty
        // group objects.
        if (fieldMaps == null || fieldMaps.length == 0) {
            logger.warn("queryItfFieldMap: no field map found for taxcloud");
            return itfFieldMap;
        }
        DynamicObject fieldMap = fieldMaps[0];
        logger.info("queryItfFieldMap: using fieldMap number={}, id={}",
                fieldMap.getString("number"), fieldMap.getLong("id"));
        // 这里只要取到一个就行，没必要取多个
        DynamicObjectCollection entries = fieldMap.getDynamicObjectCollection("submittaxmapentry");
        if (entries == null) {
            return itfFieldMap;
        }
        // First pass: caches each category's list enum value and taxable item number. The second
        // pass can then add the -1 and -2 keys as soon as a category's first mapped item appears.
        Map<Long, String> taxCategoryEnumValMap = new HashMap<>();
        Map<Long, String> taxCategoryItemNumMap = new HashMap<>();
        // 预先缓存扣缴申报类别的枚举值和应税项目编码
        for (DynamicObject entry : entries) {
            Long taxCategoryId = entry.getLong("submittaxcategory.id");
            String taxCategoryEnumVal = entry.getString("submittaxcategory.taxconnectenumval");
            String taxableItemNum = entry.getString("submittaxcategory.taxableitemnum");
            // Empty enum values and item numbers are not cached. Such a category never gets a -1
            // key, so buildCategoryData skips it.
            if (taxCategoryId != null && !SWCObjectUtils.isEmpty(taxCategoryEnumVal)) {
                taxCategoryEnumValMap.put(taxCategoryId, taxCategoryEnumVal);
            }
            if (taxCategoryId != null && !SWCObjectUtils.isEmpty(taxableItemNum)) {
                taxCategoryItemNumMap.put(taxCategoryId, taxableItemNum);
            }
        }
        for (DynamicObject entry : entries) {
            String taxGroupNumber = entry.getString("submittaxcategory.taxgroup.number");
            Long taxCategoryId = entry.getLong("submittaxcategory.id");
            Long salaryItemId = entry.getLong("submitsalaryitem.id");
            String taxEnumVal = entry.getString("submittaxenumval");
            // Entries without an interface field name are skipped. A category whose entries all
            // lack one never gets a map and is not sent.
            if (SWCObjectUtils.isEmpty(taxEnumVal)) {
                continue;
            }
            Map<Long, Map<Long, String>> ctgFieldMap = itfFieldMap
                    .computeIfAbsent(taxGroupNumber, k -> new LinkedHashMap<>());
            Map<Long, String> itemFieldMap = ctgFieldMap
                    .computeIfAbsent(taxCategoryId, k -> new LinkedHashMap<>());
            // If two entries map the same salary item in one category, the later entry's field
            // name replaces the earlier one.
            itemFieldMap.put(salaryItemId, taxEnumVal);
            // 扣缴申报类别字段：子表枚举值（如 ykyj）拼接 "lb" 后缀作为子表名称
            if (!itemFieldMap.containsKey(TAX_CATEGORY_FIELD_KEY)) {
                // The list name is the category's enum value plus "lb". An enum value X gives the
                // list key Xlb in the request, and the response is read under the same name.
                String categoryEnumVal = taxCategoryEnumValMap.get(taxCategoryId);
                if (!SWCObjectUtils.isEmpty(categoryEnumVal)) {
                    itemFieldMap.put(TAX_CATEGORY_FIELD_KEY, categoryEnumVal + SUFFIX_TABLE);
                }
            }
            // 应税项目编码字段（对应请求报文中的sdxm字段，一个子表只对应一个应税项目编码）
            if (!itemFieldMap.containsKey(TAXABLE_ITEM_NUM_KEY)) {
                // Set once per category. Every person row in that list carries the same sdxm
                // value.
                String taxableItemNum = taxCategoryItemNumMap.get(taxCategoryId);
                if (!SWCObjectUtils.isEmpty(taxableItemNum)) {
                    itemFieldMap.put(TAXABLE_ITEM_NUM_KEY, taxableItemNum);
                }
            }
        }
        return itfFieldMap;
    }

    /**
     * Keeps the base handling and returns its result unchanged. It then reloads the task and
     * records a follow-up entry of type TAX_CALCULATE_RESULT for the later result query. taskId
     * must be numeric text, since Long.parseLong throws otherwise. If the task no longer exists,
     * no record is created.
     */
    @Override
    public Map<String, Object> acceptIdCallback(String taskId, String acceptId) {
        logger.info("CalTaxApiTaskHandler.acceptIdCallback start, taskId={}, acceptId={}", taskId, acceptId);

        Map<String, Object> result = super.acceptIdCallback(taskId, acceptId);

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");
        DynamicObject task = taskHelper.queryOriginalOne(
                "id,taxunit.id,yearmonth,acceptid",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(taskId))});
        if (task != null) {
            // 生成"计算结果"类型的定时任务记录
            List<DynamicObject> tasks = new ArrayList<>();
            tasks.add(task);
            TaxDirectTaskRecordHelper.genDirectTaskRecord(tasks,
                    TaxDirectTaskTypeEnum.TAX_CALCULATE_RESULT.getCode());
        }

        return result;
    }

    /**
     * Processes one task's stored query response. It returns false when the task or its persons
     * are missing. It returns true when the calc task is missing or not processing, without
     * touching any person. Otherwise it updates the task status and goes on to the rollback or the
     * normal result handling.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryResultCallback(String taskId, String acceptId) {
        logger.info("CalTaxApiTaskHandler.queryResultCallback start, taskId={}, acceptId={}", taskId, acceptId);

        // 1. 查询任务，含bizDataParams
        DynamicObject task = TaxDirectConnectHandlerHelper.queryTaskWithParams(taskId);
        if (task == null) {
            logger.error("CalTaxApiTaskHandler.queryResultCallback: task not found, taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(false, "任务不存在");
        }

        // 2. 解析bizDataParams
        Map<String, Object> bizDataParams = TaxDirectConnectHandlerHelper.parseBizDataParams(task);
        boolean isRollBack = Boolean.TRUE.equals(bizDataParams.get("isRollBack"));
        // Read with parseLongParam because these values come back from the JSON in bizdataparams
        // and may be numbers or text.
        Long calBatchId = parseLongParam(bizDataParams, "calBatchId");
        Long calRecordId = parseLongParam(bizDataParams, "calRecordId");
        Long taxUnitId = task.getLong("taxunit.id");

        // 3. 查询核算任务并检查状态
        Long calTaskId = parseLongParam(bizDataParams, "calTaskId");
        DynamicObject calTask = TaxDirectConnectHandlerHelper.queryCalTask(calTaskId);
        if (calTask == null) {
            logger.info("CalTaxApiTaskHandler.queryResultCallback: calTask not found, calTaskId={}", calTaskId);
            return TaxDirectConnectHandlerHelper.buildResult(true, "核算任务不存在，跳过处理");
        }
        // Only a calc task in CALPROCESSING state takes part. Any other state returns success so
        // that results are not applied to a finished or cancelled task.
        if (!CalPayrollTaskStateEnum.CALPROCESSING.getCode().equals(calTask.getString("taskstatus"))) {
            logger.info("CalTaxApiTaskHandler.queryResultCallback: task not in processing, taskId={}, taskStatus={}",
                    taskId, calTask.getString("taskstatus"));
            return TaxDirectConnectHandlerHelper.buildResult(true, "核算任务非处理中状态，跳过处理");
        }

        // 4. 查询核算人员列表
        List<DynamicObject> calPersonList = queryCalPersonList(isRollBack, bizDataParams, calBatchId, taxUnitId);
        if (calPersonList.isEmpty()) {
            logger.warn("CalTaxApiTaskHandler.queryResultCallback: no calPerson found, taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(false, "未找到核算名单数据");
        }

        // 5. 构建映射（证件号码→核算人员，核算人员→申报明细）
        String sdyf = TaxDirectConnectHandlerHelper.getTaxPeriod(task);
        Map<String, DynamicObject> cardNoCalPersonMap = new HashMap<>();
        Map<Long, DynamicObject> calPersonRecordMap = new HashMap<>();
        // Both maps are filled in place. Only persons with a declaration record that has a card
        // number enter them, and only those can be matched to response rows.
        buildCardNoAndRecordMaps(calPersonList, taxUnitId, sdyf, cardNoCalPersonMap, calPersonRecordMap);

        // 6. 构建核算人员详情映射
        Map<Long, DynamicObject> calPersonDetailMap = new HashMap<>(calPersonList.size());
        for (DynamicObject calPerson : calPersonList) {
            calPersonDetailMap.put(calPerson.getLong("id"), calPerson);
        }

        // 7. 查询字段映射（接口字段名 → 扣缴申报类别/字段）
        Map<String, Map<String, Map<String, DynamicObject>>> itfFieldMap = queryTaxReturnFieldMap();

        // 8. 查询渠道ID
        Long trdLogoId = queryTrdLogoId();

        // 9. 解析API查询响应
        String queryResParams = task.getString("queryresparams");
        // A null parse result leaves code and msg null, and updateTaskStatus still runs with them.
        Map<String, Object> responseMap = (Map<String, Object>) SerializationUtils
                .fromJsonString(queryResParams, Map.class);
        String code = responseMap != null ? (String) responseMap.get("code") : null;
        String message = responseMap != null ? (String) responseMap.get("msg") : null;

        // 10. 更新任务状态
        TaxDirectConnectHandlerHelper.updateTaskStatus(taskId, code, message);

        // 11. 回滚流程
        if (isRollBack) {
            Map<Long, String> hasFailMap = parseFailPersons(queryResParams, cardNoCalPersonMap);
            return handleRollBackCallback(bizDataParams, hasFailMap, calPersonList, calRecordId,
                    calTask, itfFieldMap);
        }

        // 12. 正常流程：解析税款计算结果
        TaxResultParseContext ctx = new TaxResultParseContext();
        ctx.cardNoCalPersonMap = cardNoCalPersonMap;
        ctx.calPersonDetailMap = calPersonDetailMap;
        ctx.calPersonRecordMap = calPersonRecordMap;
        ctx.itfFieldMap = itfFieldMap;
        ctx.task = task;
        ctx.calTask = calTask;
        ctx.taxUnitId = taxUnitId;
        ctx.trdLogoId = trdLogoId;
        ctx.calTaskId = calTaskId;
        ctx.calRecordId = calRecordId;
        ctx.calBatchId = calBatchId;
        ctx.bizDataParams = bizDataParams;
        ctx.waitSaveTaxResultList = new ArrayList<>();
        ctx.hasFailMap = new HashMap<>();
        return handleNormalCalResult(taskId, queryResParams, ctx);
    }

    /**
     * Rollback persons are loaded with only id, employee and tax unit, which is enough for status
     * updates and result deletion. The normal path also loads adminorg and employeetaxcnsndet,
     * which buildTaxResult copies into each result.
     */
    private List<DynamicObject> queryCalPersonList(boolean isRollBack,
                                                   Map<String, Object> bizDataParams,
                                                   Long calBatchId, Long taxUnitId) {
        if (isRollBack) {
            @SuppressWarnings("unchecked")
            List<Long> canRollBackIdList = (List<Long>) bizDataParams.get("canRollBackIdList");
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            QFilter calPersonFilter = new QFilter("id", "in", canRollBackIdList);
            calPersonFilter.and("taxunit.id", "=", taxUnitId);
            DynamicObject[] calPersonArr = calPersonHelper.queryOriginalArray(
                    "id,employee.id,taxunit.id", new QFilter[]{calPersonFilter});
            return Arrays.asList(calPersonArr);
        }

        // The person id list is passed to the helper in its String.valueOf form.
        String calPersonIdStr = String.valueOf(bizDataParams.get("calPersonIdList"));
        return TaxDirectConnectHandlerHelper.queryCalPersonListByIds(calPersonIdStr, taxUnitId,
                "id,employee.id,taxunit.id,empposorgrelsndet.adminorg.id,employeetaxcnsndet.id");
    }

    /**
     * 构建证件号码→核算人员映射和核算人员ID→申报明细映射。
     * 先通过employee.id + taxunit.id查询个税人员申报明细，再通过cardno关联核算人员。
     */
    private void buildCardNoAndRecordMaps(List<DynamicObject> calPersonList, Long taxUnitId,
                                          String sdyf,
                                          Map<String, DynamicObject> cardNoCalPersonMap,
                                          Map<Long, DynamicObject> calPersonRecordMap) {
        // 先构建employeeId → calPerson 映射，再通过个税人员申报明细桥接到cardNo
        Map<Long, DynamicObject> employeeCalPersonMap = new HashMap<>(calPersonList.size());
        // If two persons share an employee, the later one replaces the earlier in
        // employeeCalPersonMap.
        Set<Long> employeeIdSet = new HashSet<>(calPersonList.size());
        for (DynamicObject calPerson : calPersonList) {
            long employeeId = calPerson.getLong("employee.id");
            employeeIdSet.add(employeeId);
            employeeCalPersonMap.put(employeeId, calPerson);
        }

        // 通过employee.id + taxunit.id查询个税人员申报明细，确保cardno关联到正确的纳税单位
        DynamicObject[] taxPersonRecords = TaxDirectConnectHandlerHelper.queryTaxPersonRecordsByEmployee(
                employeeIdSet, taxUnitId, sdyf,
                "id,employee.id,cardtype,cardno");
        // Declaration records whose employee is not in the list, or that have no card number, are
        // skipped. Keys are trimmed, so " A123 " and "A123" match the same person. If two records
        // share a card number, the last one wins.
        for (DynamicObject record : taxPersonRecords) {
            long employeeId = record.getLong("employee.id");
            String cardNo = record.getString("cardno");
            DynamicObject calPerson = employeeCalPersonMap.get(employeeId);
            if (calPerson != null && cardNo != null) {
                cardNoCalPersonMap.put(cardNo.trim(), calPerson);
                calPersonRecordMap.put(calPerson.getLong("id"), record);
            }
        }
    }

    /**
     * 处理generate阶段的失败情况。
     * 回滚模式：按回滚结果回写失败信息。
     * 计算模式：将受影响的核算人员全部标记为失败。
     *
     * @param bizData     核算人员列表
     * @param param       参数
     * @param calTaskId   核算任务ID
     * @param failMsg     失败信息
     */
    private void handleGenerateFailure(List<DynamicObject> bizData, Map<String, Object> param,
                                       Long calTaskId, String failMsg) {
        // Every affected person gets the same message. Rollback mode reports them through
        // handleRollBackResult with an empty success list and leaves their status unchanged here.
        // Normal mode records the failures and sets each person to FAILED.
        Long calRecordId = parseLongParam(param, "calRecordId");
        // 受影响的核算人员全部标记为失败
        Map<Long, String> failMap = new HashMap<>(bizData.size());
        for (DynamicObject calPerson : bizData) {
            failMap.put(calPerson.getLong("id"), failMsg);
        }
        if (Boolean.TRUE.equals(param.get("isRollBack"))) {
            // 回滚模式失败处理
            String cancelType = (String) param.get("cancelType");
            TaxDirectConnectHandlerHelper.handleRollBackResult(failMap,
                    new ArrayList<>(0), calTaskId, calRecordId, cancelType);
        } else {
            Long calBatchId = parseLongParam(param, "calBatchId");
            TaxDirectConnectHandlerHelper.handleFailList(failMap, calTaskId, calRecordId, calBatchId);
            updateCalPersonTaxDirectCalStatusByIds(failMap.keySet(), TaxDirectCalStatusEnum.FAILED);
        }
    }

    /**
     * 处理正常流程的税款计算结果。
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> handleNormalCalResult(String taskId, String queryResParams,
                                                      TaxResultParseContext ctx) {
        // 1. 解析税款计算响应
        parseTaxCalResponse(queryResParams, ctx);

        // 2. 处理失败的核算人员，记录失败原因
        if (!ctx.hasFailMap.isEmpty()) {
            // Failures are written before successes are checked. A person with both a failed and a
            // successful row is therefore already FAILED and is left out of the success list
            // below.
            TaxDirectConnectHandlerHelper.handleFailList(ctx.hasFailMap, ctx.calTaskId, ctx.calRecordId, ctx.calBatchId);
            updateCalPersonTaxDirectCalStatusByIds(ctx.hasFailMap.keySet(), TaxDirectCalStatusEnum.FAILED);
        }

        // 3. 处理无成功数据的情况，更新定时任务记录状态为失败
        if (ctx.waitSaveTaxResultList.isEmpty()) {
            // No result to save, so the scheduled task record is marked failed. Its message is the
            // response msg, or the generic message when msg is empty. The callback still returns
            // success because the response has been handled.
            Map<Long, String> taskMsgMap = new HashMap<>(1);
            Map<String, Object> responseMap = (Map<String, Object>) SerializationUtils
                    .fromJsonString(queryResParams, Map.class);
            String msg = responseMap != null ? (String) responseMap.get("msg") : null;
            String failMsg = SWCObjectUtils.isEmpty(msg) ? ResManager.loadKDString("税款计算失败",
                    "CalTaxApiTaskHandler_0", "swc-hsas-business") : msg;
            taskMsgMap.put(Long.parseLong(taskId), failMsg);
            TaxDirectTaskRecordHelper.updateDirectTaskRecords(
                    null, Collections.singletonList(Long.parseLong(taskId)), taskMsgMap);
            logger.info("CalTaxApiTaskHandler.queryResultCallback end (no success), taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(true, "税款计算结果处理完成");
        }

        // 4. 保存税款计算结果
        BusinessDataServiceHelper.loadRefence(ctx.waitSaveTaxResultList.toArray(new DynamicObject[0]), ctx.waitSaveTaxResultList.get(0).getDynamicObjectType());
        TaxResultHelper
                .saveTaxResultDyn(ctx.waitSaveTaxResultList, new HashMap<>(0));  // 5. 更新定时任务记录状态为成功
        // Marks the scheduled task record successful. The null arguments mean no failed ids and no
        // messages.
        TaxDirectTaskRecordHelper.updateDirectTaskRecords(
                Collections.singletonList(Long.parseLong(taskId)), null, null);
        // 6. 更新核算人员状态为成功
        boolean resultCheck = Boolean.parseBoolean(String.valueOf(ctx.bizDataParams.get("resultCheck")));
        // Takes each person id once, even when that person has results in several lists. For
        // example, if person 7 has one row with status 0 and another with status 3, the first
        // result is saved, but 7 is in hasFailMap and is neither set to SUCCESS nor passed on.
        List<Long> successCalPersonIdList = ctx.waitSaveTaxResultList.stream()
                .map(obj -> obj.getLong("calpersonid"))
                .distinct()
                .filter(id -> !ctx.hasFailMap.containsKey(id))
                .collect(Collectors.toList());
        updateCalPersonTaxDirectCalStatusByIds(successCalPersonIdList, TaxDirectCalStatusEnum.SUCCESS);
        // 7. 调用跨服务afterTaxCal
        SWCMServiceUtils.invokeSWCService(
                "hscs",
                "IHSCSService",
                "afterTaxCal",
                new Object[]{ctx.calTaskId, ctx.calRecordId, ctx.calBatchId, successCalPersonIdList, resultCheck});
        logger.info("CalTaxApiTaskHandler.queryResultCallback end, taskId={}", taskId);
        return TaxDirectConnectHandlerHelper.buildResult(true, "税款计算结果处理完成");
    }

    /**
     * Returns null when no taxcloud channel exists. Every tax result then carries a null trdlogo.
     */
    private Long queryTrdLogoId() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trdlogo");
        QFilter filter = new QFilter("number", "=", "taxcloud");
        DynamicObject trdLogo = helper.queryOriginalOne("id", new QFilter[]{filter});
        return trdLogo != null ? trdLogo.getLong("id") : null;
    }

    /**
     * Builds the response-side mapping from the first taxcloud mapping record. Group numbers
     * become request keys through TAX_CATEGORY_MAP. Each list key maps response field names to
     * their trdtaxfield objects, and "-1" holds the category object.
     */
    private Map<String, Map<String, Map<String, DynamicObject>>> queryTaxReturnFieldMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trdtaxfieldmap");
        QFilter filter = new QFilter("trdlogo.number", "=", "taxcloud");
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");

        DynamicObject[] fieldMaps = helper.load(
                "id,taxcategory.id,"
                        + "taxcategory.taxgroup.number,"
                        + "taxcategory.taxconnectenumval,"
                        + "trdtaxfield.id,"
                        + "taxmapentry.taxenumval",
                new QFilter[]{filter});
        // 三级嵌套结构：ctgName(主表扣缴申报分组) → listKey(子表key) → {taxEnumVal → DynamicObject(完整trdtaxfield)}
        Map<String, Map<String, Map<String, DynamicObject>>> itfFieldMap = new LinkedHashMap<>();
        if (fieldMaps == null || fieldMaps.length == 0) {
            return itfFieldMap;
        }
        // 这里只要取到一个就行，没必要取多个
        DynamicObject fieldMap = fieldMaps[0];
        DynamicObjectCollection entries = fieldMap.getDynamicObjectCollection("taxmapentry");
        if (entries == null) {
            return itfFieldMap;
        }
        for (DynamicObject entry : entries) {
            String taxGroupNumber = entry.getString("taxcategory.taxgroup.number");
            String taxCategoryEnumVal = entry.getString("taxcategory.taxconnectenumval");
            String taxEnumVal = entry.getString("taxenumval");
            // Entries without both a response field name and a category enum value cannot be
            // placed under a list key and are skipped.
            if (!SWCObjectUtils.isEmpty(taxEnumVal) && !SWCObjectUtils.isEmpty(taxCategoryEnumVal)) {
                String field = TAX_CATEGORY_MAP.get(taxGroupNumber);
                if (field == null) {
                    continue;
                }
                // listKey 是子表key（如 ykyjlb），用于查找接口返回数据中的子表
                String listKey = taxCategoryEnumVal + SUFFIX_TABLE;
                Map<String, Map<String, DynamicObject>> ctgFieldMap = itfFieldMap
                        .computeIfAbsent(field, k -> new LinkedHashMap<>());
                Map<String, DynamicObject> itemFieldMap = ctgFieldMap
                        .computeIfAbsent(listKey, k -> new LinkedHashMap<>());
                // 存储完整的trdtaxfield DynamicObject
                itemFieldMap.put(taxEnumVal, entry.getDynamicObject("trdtaxfield"));
                // 特殊字段：扣缴申报类别
                if (!itemFieldMap.containsKey("-1")) {
                    itemFieldMap.put("-1", entry.getDynamicObject("taxcategory"));
                }
            }
        }
        return itfFieldMap;
    }

    /**
     * 解析税款计算接口响应。
     * 直连response的data直接包含应用分组key（ykyj/flsd等）。
     * 示例：{"data":{"ykyj":{"bxtsjkzlb":[...],"qyndzbggzlb":[...]}},"code":"0000"}
     */
    @SuppressWarnings("unchecked")
    private void parseTaxCalResponse(String queryResParams, TaxResultParseContext ctx) {
        // An empty response records nothing. handleNormalCalResult then sees no results and marks
        // the task record failed.
        if (SWCObjectUtils.isEmpty(queryResParams)) {
            return;
        }
        Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(
                queryResParams, Map.class);
        String code = (String) response.get("code");
        String msg = (String) response.get("msg");

        Object dataObj = response.get("data");
        // When data is missing or not an object, a non-"0000" code fails every person that could
        // be matched by card number. A "0000" code without data records nothing.
        if (!(dataObj instanceof Map)) {
            if (!"0000".equals(code)) {
                String errorMsg = SWCObjectUtils.isEmpty(msg) ? ResManager.loadKDString("税款计算失败",
                        "CalTaxApiTaskHandler_0", "swc-hsas-business") : msg;
                for (DynamicObject calPerson : ctx.cardNoCalPersonMap.values()) {
                    ctx.hasFailMap.put(calPerson.getLong("id"), errorMsg);
                }
            }
            return;
        }
        Map<String, Object> data = (Map<String, Object>) dataObj;
        // Loaded from the same task field as in queryResultCallback, so the value in the context
        // does not change.
        ctx.taxUnitId = ctx.task.getLong("taxunit.id");
        ctx.taxResultHelper = new SWCDataServiceHelper("hsas_taxresult");
        // 标记是否有人员数据（区分"全员失败"与"无数据"）
        boolean hasPersonData = false;

        // 按应用分组（ykyj/flsd等）→ 子表（ykyjlb/ykyjcmlb等）遍历解析
        for (Map.Entry<String, Map<String, Map<String, DynamicObject>>> categoryEntry : ctx.itfFieldMap.entrySet()) {
            String categoryField = categoryEntry.getKey();
            Map<String, Map<String, DynamicObject>> ctgFieldMap = categoryEntry.getValue();
            Object categoryDataObj = data.get(categoryField);
            if (!(categoryDataObj instanceof Map)) {
                continue;
            }
            Map<String, Object> categoryData = (Map<String, Object>) categoryDataObj;

            for (Map.Entry<String, Map<String, DynamicObject>> ctgEntry : ctgFieldMap.entrySet()) {
                String listKey = ctgEntry.getKey(); // 如 ykyjlb, ykyjcmlb
                Map<String, DynamicObject> itemFieldMap = ctgEntry.getValue();
                // 获取主表扣缴申报类别ID
                DynamicObject taxCategoryObj = itemFieldMap.get("-1");
                if (taxCategoryObj == null) {
                    continue;
                }
                Long taxCategoryId = taxCategoryObj.getLong("id");

                Object listObj = categoryData.get(listKey);
                if (!(listObj instanceof List)) {
                    continue;
                }
                List<Map<String, Object>> personList = (List<Map<String, Object>>) listObj;
                // Any non-empty list counts, even if none of its rows match a person, so the
                // fallback below does not apply in that case.
                if (!personList.isEmpty()) {
                    hasPersonData = true;
                }
                parsePersonTaxResult(listKey, personList, itemFieldMap, taxCategoryId, ctx);
            }
        }

        // 接口返回全员失败且无成功数据时（data中无人员记录），将所有核算人员标记为failed
        if (!hasPersonData && !"0000".equals(code)) {
            String errorMsg = SWCObjectUtils.isEmpty(msg) ? ResManager.loadKDString("税款计算失败",
                    "CalTaxApiTaskHandler_0", "swc-hsas-business") : msg;
            for (DynamicObject calPerson : ctx.cardNoCalPersonMap.values()) {
                ctx.hasFailMap.put(calPerson.getLong("id"), errorMsg);
            }
        }
    }

    /**
     * 解析个人税款结果，构建TaxResult实体
     */
    private void parsePersonTaxResult(String listKey, List<Map<String, Object>> personList,
                                      Map<String, DynamicObject> itemFieldMap, Long taxCategoryId,
                                      TaxResultParseContext ctx) {
        // Only these two lists get their cumulative fields recomputed from the current-period
        // values. All other lists copy response values as they are.
        boolean isLwbc = "bxzqlwlb".equals(listKey);
        boolean isZcgzxj = "zcgzxjlb".equals(listKey);
        for (Map<String, Object> personData : personList) {
            // Rows without a card number, or whose trimmed number matches no person, are skipped
            // with no failure recorded.
            String zzhm = (String) personData.get("zzhm");
            if (SWCObjectUtils.isEmpty(zzhm)) {
                continue;
            }
            DynamicObject calPerson = ctx.cardNoCalPersonMap.get(zzhm.trim());
            if (calPerson == null) {
                continue;
            }
            Long calPersonId = calPerson.getLong("id");

            // 按响应中的 status 字段判断计算结果
            // status=0 或 1 表示成功，即使 errorinfo 有提示也记录并正常处理
            // 其他 status 值才视为失败
            Object statusObj = personData.get("status");
            // A missing or non-numeric status becomes -99 and counts as a failure. A String "0"
            // therefore fails, while a Number 0 or 1 succeeds. The errorinfo text, which may be
            // null, becomes the failure message.
            int status = statusObj instanceof Number ? ((Number) statusObj).intValue() : -99;
            if (status != 0 && status != 1) {
                String errorinfo = (String) personData.get("errorinfo");
                ctx.hasFailMap.put(calPersonId, errorinfo);
                continue;
            }

            // A person found by card number but missing from the detail map gets no result. In
            // practice both maps are built from the same person list.
            DynamicObject calPersonDetail = ctx.calPersonDetailMap.get(calPersonId);
            if (calPersonDetail == null) {
                continue;
            }

            // May be null. buildTaxResult then stores empty card type and card number.
            DynamicObject personRecord = ctx.calPersonRecordMap.get(calPersonId);

            // 构建TaxResult实体
            DynamicObject taxResult = buildTaxResult(ctx.taxResultHelper, ctx.taxUnitId, calPerson, calPersonDetail,
                    personRecord, taxCategoryId, ctx.calTask, ctx.trdLogoId);

            // 构建明细数据：遍历响应字段 → 字段映射 → entryentity
            DynamicObjectCollection entryCollection = taxResult.getDynamicObjectCollection("entryentity");
            // Adds one entry row per mapped response field that is present in the row. Values are
            // stored as String.valueOf, so BigDecimal 1500.00 becomes "1500.00". Fields missing
            // from the row produce no entry.
            for (Map.Entry<String, DynamicObject> itemEntry : itemFieldMap.entrySet()) {
                String itemKey = itemEntry.getKey();
                if ("-1".equals(itemKey)) {
                    continue;
                }
                Object itemValue = personData.get(itemKey);
                if (itemValue == null) {
                    continue;
                }
                // 本次预扣累计转换：累计字段（ljsre/ljfy/ljmssd）= previous + current
                if (isLwbc) {
                    itemValue = adjustLwbcCumulativeValue(itemKey, itemValue, personData);
                }
                // 正常工资薪金累计字段适配：ljsre = previous + sre，ljmssr = previous + mssd
                if (isZcgzxj) {
                    itemValue = adjustZcgzxjCumulativeValue(itemKey, itemValue, personData);
                }
                DynamicObject trdTaxFieldObj = itemEntry.getValue();
                DynamicObject entryRow = entryCollection.addNew();
                entryRow.set("trdtaxfield_id", trdTaxFieldObj.getLong("id"));
                entryRow.set("value", String.valueOf(itemValue));
            }

            // One result per person per list. A person who appears in several lists gets several
            // results.
            ctx.waitSaveTaxResultList.add(taxResult);
        }
    }

    /**
     * 调整本次预扣累计字段值
     * <p>
     * 将累计字段 = previous + current，把"截至上月的历史累计"转换为"含本次预扣的最终累计值"。
     * 适用字段：ljsre（累计收入额）、ljfy（累计费用）、ljmssd（累计免税收入）
     */
    private Object adjustLwbcCumulativeValue(String itemKey, Object itemValue,
                                             Map<String, Object> personData) {
        // 映射累计字段 → 对应的当期字段
        String currentKey = null;
        // Only ljsre, ljfy and ljmssd are paired with the current values sre, fy and mssd. Any
        // other field, or a missing current value, keeps the response value. For example, ljfy
        // "800.00" with fy "200.5" gives BigDecimal 1000.50, since add keeps the larger scale.
        // Non-numeric text throws NumberFormatException.
        if ("ljsre".equals(itemKey)) {
            currentKey = "sre";
        } else if ("ljfy".equals(itemKey)) {
            currentKey = "fy";
        } else if ("ljmssd".equals(itemKey)) {
            currentKey = "mssd";
        }

        if (currentKey == null) {
            return itemValue;
        }

        Object currentValue = personData.get(currentKey);
        if (currentValue == null) {
            return itemValue;
        }

        BigDecimal cumulative = new BigDecimal(String.valueOf(itemValue));
        BigDecimal current = new BigDecimal(String.valueOf(currentValue));
        return cumulative.add(current);
    }

    /**
     * 调整正常工资薪金累计字段值
     * <p>
     * 累计收入额（ljsre）= previous + current（sre = 收入额）
     * 累计免税收入（ljmssr）= previous + current（mssd）
     * 其他累计字段保持原值
     */
    private Object adjustZcgzxjCumulativeValue(String itemKey, Object itemValue,
                                               Map<String, Object> personData) {
        // Only ljsre, paired with sre, and ljmssr, paired with mssd, are summed. For example,
        // ljsre 10000 with sre 2000 gives 12000. A missing current value, or any other field,
        // keeps the response value.
        String currentKey = null;
        if ("ljsre".equals(itemKey)) {
            currentKey = "sre";
        } else if ("ljmssr".equals(itemKey)) {
            // 累计免税收入累加当期 mssd
            currentKey = "mssd";
        }

        if (currentKey == null) {
            return itemValue;
        }

        Object currentValue = personData.get(currentKey);
        if (currentValue == null) {
            return itemValue;
        }

        BigDecimal cumulative = new BigDecimal(String.valueOf(itemValue));
        BigDecimal current = new BigDecimal(String.valueOf(currentValue));
        return cumulative.add(current);
    }

    /**
     * 解析回滚失败人员列表（返回hasFailMap）
     */
    @SuppressWarnings("unchecked")
    private Map<Long, String> parseFailPersons(String queryResParams,
                                               Map<String, DynamicObject> cardNoCalPersonMap) {
        // Collects only failures. It walks every group and every list in the response, whether or
        // not they are mapped, because rollback saves no results. The "0000" and empty-data
        // fallbacks work the same way as in parseTaxCalResponse.
        Map<Long, String> hasFailMap = new HashMap<>();
        if (SWCObjectUtils.isEmpty(queryResParams)) {
            return hasFailMap;
        }
        Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(queryResParams, Map.class);
        String code = (String) response.get("code");
        String msg = (String) response.get("msg");

        Object dataObj = response.get("data");
        if (!(dataObj instanceof Map)) {
            // 接口返回全员失败且无成功数据
            if (!"0000".equals(code)) {
                String errorMsg = SWCObjectUtils.isEmpty(msg) ? ResManager.loadKDString("税款计算失败",
                        "CalTaxApiTaskHandler_0", "swc-hsas-business") : msg;
                for (DynamicObject calPerson : cardNoCalPersonMap.values()) {
                    hasFailMap.put(calPerson.getLong("id"), errorMsg);
                }
            }
            return hasFailMap;
        }
        Map<String, Object> data = (Map<String, Object>) dataObj;
        // 标记是否有人员数据（区分"全员失败"与"无数据"）
        boolean hasPersonData = false;
        // 按应用分组（ykyj/flsd等）→ 子表（ykyjlb/ykyjcmlb等）遍历
        for (Object categoryObj : data.values()) {
            if (!(categoryObj instanceof Map)) {
                continue;
            }
            Map<String, Object> categoryData = (Map<String, Object>) categoryObj;
            for (Object listObj : categoryData.values()) {
                if (!(listObj instanceof List)) {
                    continue;
                }
                List<Map<String, Object>> personList = (List<Map<String, Object>>) listObj;
                if (!personList.isEmpty()) {
                    hasPersonData = true;
                }
                for (Map<String, Object> personData : personList) {
                    String zzhm = (String) personData.get("zzhm");
                    if (SWCObjectUtils.isEmpty(zzhm)) {
                        continue;
                    }
                    DynamicObject calPerson = cardNoCalPersonMap.get(zzhm.trim());
                    if (calPerson == null) {
                        continue;
                    }
                    // 按响应中的 status 字段判断计算结果
                    // status=0 或 1 表示成功，其他值才视为失败
                    Object statusObj = personData.get("status");
                    // Same rule as the normal path: only Number 0 or 1 counts as success, and
                    // anything else records errorinfo as the failure.
                    int status = statusObj instanceof Number ? ((Number) statusObj).intValue() : -99;
                    if (status != 0 && status != 1) {
                        String errorinfo = (String) personData.get("errorinfo");
                        hasFailMap.put(calPerson.getLong("id"), errorinfo);
                    }
                }
            }
        }

        // 接口返回全员失败且无成功数据时（data中无人员记录），将所有核算人员标记为failed
        if (!hasPersonData && !"0000".equals(code)) {
            String errorMsg = SWCObjectUtils.isEmpty(msg) ? ResManager.loadKDString("税款计算失败",
                    "CalTaxApiTaskHandler_0", "swc-hsas-business") : msg;
            for (DynamicObject calPerson : cardNoCalPersonMap.values()) {
                hasFailMap.put(calPerson.getLong("id"), errorMsg);
            }
        }
        return hasFailMap;
    }

    /**
     * 处理回滚回调
     */
    private Map<String, Object> handleRollBackCallback(Map<String, Object> bizDataParams, Map<Long, String> hasFailMap,
                                                       List<DynamicObject> calPersonList, Long calRecordId,
                                                       DynamicObject calTask,
                                                       Map<String, Map<String, Map<String, DynamicObject>>> itfFieldMap) {
        // Every loaded person missing from hasFailMap counts as rolled back. This includes persons
        // with no matching card number in the response.
        String cancelType = (String) bizDataParams.get("cancelType");
        List<DynamicObject> successCalPersonList = new ArrayList<>();
        for (DynamicObject calPerson : calPersonList) {
            if (!hasFailMap.containsKey(calPerson.getLong("id"))) {
                successCalPersonList.add(calPerson);
            }
        }
        List<Long> successIdList = successCalPersonList.stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        // Rolled-back persons return to UNPROCESSED before their results are deleted. Failed
        // persons keep their current status here.
        updateCalPersonTaxDirectCalStatusByIds(successIdList, TaxDirectCalStatusEnum.UNPROCESSED);

        // 删除回滚成功人员对应的hsas_taxresult记录，先于 handleRollBackResult 执行
        deleteTaxResultForRollBack(successCalPersonList, calTask, itfFieldMap);

        Long calTaskId = calTask.getLong("id");
        logger.info("CalTaxApiTaskHandler.handleRollBackCallback, calTaskId={}, successCount={}, failCount={}",
                calTaskId, successIdList.size(), hasFailMap.size());
        // Called after the deletion, so the rollback outcome is reported only once the rolled-back
        // persons' results are gone.
        TaxDirectConnectHandlerHelper.handleRollBackResult(hasFailMap, successIdList, calTaskId, calRecordId, cancelType);
        return TaxDirectConnectHandlerHelper.buildResult(true, "回滚任务处理完成");
    }

    /**
     * 回滚成功后，删除对应的hsas_taxresult记录。
     * 通过 TaxResultHelper 按员工+纳税单位+类别+期间批量查询后删除。
     *
     * @param successCalPersonList 回滚成功的核算人员列表
     * @param calTask              核算任务
     * @param itfFieldMap          字段映射（三级结构：ctgField → listKey → taxEnumVal → DynamicObject）
     */
    private void deleteTaxResultForRollBack(List<DynamicObject> successCalPersonList, DynamicObject calTask,
                                             Map<String, Map<String, Map<String, DynamicObject>>> itfFieldMap) {
        // Errors are caught and only logged, so a failed deletion does not stop the rollback
        // result from being reported.
        if (successCalPersonList.isEmpty()) {
            return;
        }
        try {
            // The same yyyyMM period that generate sent and that buildTaxResult stored as
            // belongperiod.
            String belongPeriod = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM");

            // 1. 从回滚成功的核算人员中提取查询所需的维度字段
            Set<Long> empIds = new HashSet<>(successCalPersonList.size());
            Set<Long> taxUnitIds = new HashSet<>(successCalPersonList.size());
            Set<String> personBizKeys = new HashSet<>(successCalPersonList.size());
            for (DynamicObject calPerson : successCalPersonList) {
                long empId = calPerson.getLong("employee.id");
                long taxUnitId = calPerson.getLong("taxunit.id");
                empIds.add(empId);
                taxUnitIds.add(taxUnitId);
                // Exact person key in employeeId_taxUnitId_period form, for example 1001_2002
                // followed by the period. It limits deletion to the rolled-back pairs.
                personBizKeys.add(empId + "_" + taxUnitId + "_" + belongPeriod);
            }

            // 2. 从字段映射结构中提取所有涉及的扣缴申报类别ID
            Set<Long> taxCatIds = new HashSet<>();
            for (Map<String, Map<String, DynamicObject>> ctgFieldMap : itfFieldMap.values()) {
                for (Map<String, DynamicObject> itemFieldMap : ctgFieldMap.values()) {
                    DynamicObject taxCategoryDyn = itemFieldMap.get("-1");
                    if (taxCategoryDyn != null) {
                        taxCatIds.add(taxCategoryDyn.getLong("id"));
                    }
                }
            }

            // 3. 复用 TaxResultHelper 查询工具，按员工+纳税单位+类别+期间批量查询税款结果
            Set<String> periods = new HashSet<>(1);
            periods.add(belongPeriod);
            // The query takes separate sets of employees, units, categories and periods. It can
            // therefore return results for pairs outside the rollback list, which the exact keys
            // below filter out.
            Map<String, List<DynamicObject>> bizKeyToResultMap = TaxResultHelper.queryBizKeyToTaxResultDynMap(
                    empIds, taxUnitIds, taxCatIds, periods, null);
            if (bizKeyToResultMap.isEmpty()) {
                return;
            }

            // 4. 将按[跨类别key]索引的查询结果转为按[员工+单位+期间]索引，匹配待删除人群
            Map<String, List<DynamicObject>> personKeyToResultMap = new HashMap<>(bizKeyToResultMap.size());
            for (List<DynamicObject> resultList : bizKeyToResultMap.values()) {
                for (DynamicObject taxResult : resultList) {
                    String key = taxResult.getLong("employee.id") + "_"
                            + taxResult.getLong("taxunit.id") + "_"
                            + taxResult.getString("belongperiod");
                    // Results are regrouped by employee, unit and period. All categories of one
                    // person in the period then fall under one key.
                    personKeyToResultMap.computeIfAbsent(key, k -> new ArrayList<>())
                            .add(taxResult);
                }
            }

            // 5. 提取待删除记录ID并批量删除
            List<Object> deleteIds = new ArrayList<>();
            for (String personKey : personBizKeys) {
                List<DynamicObject> matchedResults = personKeyToResultMap.get(personKey);
                if (matchedResults != null) {
                    for (DynamicObject taxResult : matchedResults) {
                        deleteIds.add(taxResult.getLong("id"));
                    }
                }
            }
            // Deletes all matched results by id in one call. Nothing is deleted when no key
            // matched.
            if (!deleteIds.isEmpty()) {
                SWCDataServiceHelper taxResultHelper = new SWCDataServiceHelper("hsas_taxresult");
                taxResultHelper.delete(deleteIds.toArray());
                logger.info("deleteTaxResultForRollBack: deleted {} taxResult records", deleteIds.size());
            }
        } catch (Exception e) {
            logger.error("deleteTaxResultForRollBack error", e);
        }
    }

    /**
     * 构建TaxResult实体
     */
    private DynamicObject buildTaxResult(SWCDataServiceHelper taxResultHelper, Long taxUnitId,
                                         DynamicObject calPerson, DynamicObject calPersonDetail,
                                         DynamicObject personRecord, Long taxCategoryId,
                                         DynamicObject calTask, Long trdLogoId) {
        // Fills one new tax result from the calc person, its loaded details, the calc task dates
        // and the channel. belongperiod is the yyyyMM form of taxstartdate, the same as the
        // generated request period. Card fields come from the declaration record, or are empty
        // without one, and usestatus is always "0".
        DynamicObject taxResult = taxResultHelper.generateEmptyDynamicObject();
        taxResult.set("taxunit_id", taxUnitId);
        taxResult.set("employee_id", calPerson.getLong("employee.id"));
        taxResult.set("adminorg_id", calPersonDetail.getLong("empposorgrelsndet.adminorg.id"));
        taxResult.set("taxcategory_id", taxCategoryId);
        taxResult.set("payrolltask_id", calTask.getLong("id"));
        taxResult.set("employeetaxcnsndet_id", calPersonDetail.getLong("employeetaxcnsndet.id"));
        taxResult.set("trdlogo_id", trdLogoId);
        taxResult.set("calpersonid", calPerson.getLong("id"));
        // 所属期间从核算任务税款所属开始日期计算（yyyyMM）
        taxResult.set("belongperiod", SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM"));
        taxResult.set("taxstartdate", calTask.getDate("taxstartdate"));
        taxResult.set("taxenddate", calTask.getDate("taxenddate"));
        // 证件类型与证件号码从个税人员申报明细获取
        taxResult.set("crdtype", personRecord != null ? personRecord.getString("cardtype") : "");
        taxResult.set("crdno", personRecord != null ? personRecord.getString("cardno") : "");
        // 启用状态
        taxResult.set("usestatus", "0");
        return taxResult;
    }

    /**
     * 结果解析上下文，防止 queryResultCallback 多个私有辅助方法的参数爆炸
     */
    private static class TaxResultParseContext {
        /**
         * Trimmed card number → calc person. Every match between a response row and a person goes
         * through this map.
         */
        Map<String, DynamicObject> cardNoCalPersonMap;
        /**
         * Calc person id → loaded person with the adminorg and employeetaxcnsndet fields that
         * buildTaxResult reads.
         */
        Map<Long, DynamicObject> calPersonDetailMap;
        /**
         * Calc person id → declaration record, which supplies card type and number to each result.
         */
        Map<Long, DynamicObject> calPersonRecordMap;
        /**
         * Response-side field mapping from queryTaxReturnFieldMap, walked group by group and then
         * list by list.
         */
        Map<String, Map<String, Map<String, DynamicObject>>> itfFieldMap;
        /**
         * Set only in parseTaxCalResponse after the response data is found, and used to create
         * each tax result.
         */
        SWCDataServiceHelper taxResultHelper;
        DynamicObject task;
        DynamicObject calTask;
        Long taxUnitId;
        Long trdLogoId;
        Long calTaskId;
        Long calRecordId;
        Long calBatchId;
        Map<String, Object> bizDataParams;
        /**
         * Results built by parsePersonTaxResult, saved in one batch by handleNormalCalResult.
         */
        List<DynamicObject> waitSaveTaxResultList;
        /**
         * Calc person id → failure message. It is filled by the status checks and fallbacks, and
         * it removes those persons from the success list.
         */
        Map<Long, String> hasFailMap;
    }
}
