/*
 * Imports tax withholding result rows for a payroll task. Each batch is validated, matched to one
 * employee tax snapshot record, given an administrative organisation, turned into a tax result
 * object and saved. dealData drives the flow: baseValidate filters rows and collects names,
 * matchEmployeeTaxRels uses those names to query snapshot records and keeps exactly one per row,
 * queryAdminDyn resolves organisations by assignment, and saveTaxResultDyn saves the objects and
 * logs per-row messages. A row that fails any step is logged against its row index and dropped
 * from later steps. The duplicate-key set lives in the config's cache map, so every batch run with
 * the same config shares it.
 */
package kd.swc.hsas.business.cntax.imports;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsas.business.dataport.ImportRowInfo;
import kd.swc.hsbp.business.service.employee.impl.EmployeeTaxCNApplicationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class TaxResultImportTask extends TaxResultImportDataBaseTask {
    
    private static final Log LOGGER = LogFactory.getLog(TaxResultImportTask.class);
    
    private static final Set<String> calStatus =
        ImmutableSetUtil.of("1", "5", "6", "18", "21", "20", new String[0]);
    
    public TaxResultImportTask(RequestContext ctx, TaxResultImportConfig conf, String action) {
        super(ctx, conf, action);
    }

    /**
     * Each stage sees only the rows that passed the one before. nameSet must be filled by
     * baseValidate before getTaxResultDynMap runs, because the snapshot query filters by those
     * names. empTaxSnapMap is filled while the objects are built and is then handed to the save
     * helper together with them.
     */
    @Override
    protected void dealData(List<ImportRowInfo> rowInfos, ImportLogger importLogger) {
        if (CollectionUtils.isEmpty(rowInfos)) {
            LOGGER.info("[taximport]dealData rowInfos is null...");
            return;
        }
        // 基本校验 + 配置校验
        Set<String> nameSet = Sets.newHashSetWithExpectedSize(rowInfos.size());
        List<ImportRowInfo> successRowInfos = baseValidate(conf, rowInfos, importLogger, nameSet);
        if (CollectionUtils.isEmpty(successRowInfos)) {
            LOGGER.info("[taximport]baseValidate successRowInfos is null...");
            return;
        }
        Map<Long, List<Long>> empTaxSnapMap = Maps.newHashMapWithExpectedSize(successRowInfos.size());
        // 获取个税扣缴动态实体
        Map<DynamicObject, Integer> taxResultToIndexMap = getTaxResultDynMap(successRowInfos, nameSet, conf, importLogger, empTaxSnapMap);
        // 保存
        saveTaxResultDyn(taxResultToIndexMap, importLogger, empTaxSnapMap);
    }

    /**
     * The map's keys are the built objects and its values their source row indexes, so any message
     * the save helper returns for an object can be logged against the original row. A null map (no
     * row matched) or an empty one returns here without calling the helper.
     */
    private void saveTaxResultDyn(Map<DynamicObject, Integer> taxResultToIndexMap, ImportLogger importLogger, Map<Long, List<Long>> empTaxSnapMap) {
        if (taxResultToIndexMap == null || taxResultToIndexMap.size() == 0) {
            LOGGER.info("[taximport]getTaxResultDynMap taxResultToIndexMap is null...");
            return;
        } else {
            LOGGER.info("[taximport]getTaxResultDynMap taxResultToIndexMap size:{}, index:{}", taxResultToIndexMap.size(), taxResultToIndexMap.values());
        }
        // The helper receives the objects together with the snapshot-id to detail-id lists
        // gathered while building them.
        Map<DynamicObject, String> taxResultToMsgMap = TaxResultHelper.saveTaxResultDyn(Lists.newArrayList(taxResultToIndexMap.keySet()),empTaxSnapMap);
        LOGGER.info("[taximport]saveTaxResultDyn taxResultToMsgMap：{}", taxResultToMsgMap);
        if (!MapUtils.isEmpty(taxResultToMsgMap)) {
            // 记录日志
            taxResultToMsgMap.entrySet().forEach(ob -> importLogger.log(taxResultToIndexMap.get(ob.getKey()), ob.getValue()));
        }
    }

    /**
     * Builds one unsaved tax result per matched row. It returns null when no row matches a
     * snapshot record, which saveTaxResultDyn treats like an empty map. A row whose assignment has
     * no admin org is skipped with a logged message.
     */
    private Map<DynamicObject, Integer> getTaxResultDynMap(List<ImportRowInfo> successRowInfos, Set<String> nameSet,
        TaxResultImportConfig conf, ImportLogger importLogger, Map<Long,List<Long>> empTaxSnapMap) {
        List<Map<String, Object>> adminQueryParams = Lists.newArrayListWithExpectedSize(successRowInfos.size());
        Map<String, DynamicObject> ableItemToCatDynMap = conf.getAbleItemToCatDynMap();
        // 获取员工个税任职信息快照
        successRowInfos = matchEmployeeTaxRels(successRowInfos, nameSet, conf, importLogger, adminQueryParams);
        if (CollectionUtils.isEmpty(successRowInfos)) {
            LOGGER.info("[taximport]matchEmployeeTaxRels successRowInfos is null...");
            return null;
        }
        LOGGER.info("[taximport]getTaxResultDynMap adminQueryParams:{}", adminQueryParams);
        // 获取行政组织
        Map<Long, Long> assignIdToAdminIdMap = queryAdminDyn(adminQueryParams);
        LOGGER.info("[taximport]getTaxResultDynMap assignIdToAdminIdMap:{}", assignIdToAdminIdMap);
        // 个税扣缴
        Map<DynamicObject, Integer> taxResultToIndexMap = Maps.newHashMapWithExpectedSize(successRowInfos.size());
        List<DynamicObject> trdTaxFieldList = conf.getTrdTaxFieldList();
        // One user id and one timestamp are taken before the loop, so every object in the batch
        // carries the same values.
        Long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (ImportRowInfo rowInfo : successRowInfos) {
            DynamicObject empTaxRelDyn = rowInfo.getEntityDyobj("hsbs_employeetaxcnsnrel");
            // matchEmployeeTaxRels stored the matched record under this entity key and queued an
            // org query for the same assignment id. A null here therefore means the org query
            // returned nothing usable for that assignment.
            Long adminId = assignIdToAdminIdMap.get(empTaxRelDyn.getLong("snapdet.assignment.id"));
            if (!validAdminId(adminId, rowInfo.getRowIndex(), importLogger)) {
                continue;
            }
            DynamicObject taxResultDyn = TaxResultHelper.initTaxResultDyn(userId, date);
            fillTaxResultDyn(taxResultDyn, rowInfo.getData(), empTaxRelDyn, ableItemToCatDynMap, adminId, trdTaxFieldList,
                conf.getPayRollTask().getTaxPeriod());
            taxResultToIndexMap.put(taxResultDyn, rowInfo.getRowIndex());
            // 按快照id缓存任职经历明细id
            List<Long> snapDetailId = empTaxSnapMap.computeIfAbsent(empTaxRelDyn.getLong("snapid"), ob -> Lists.newArrayListWithCapacity(10));
            snapDetailId.add(empTaxRelDyn.getLong("snapdet.id"));
        }
        return taxResultToIndexMap;
    }

    /**
     * Null covers an assignment missing from the org query result or one without an adminorg
     * value; zero is rejected as well.
     */
    private boolean validAdminId(Long adminId, int rowIndex, ImportLogger importLogger) {
        if (adminId == null || adminId == 0L) {
            importLogger.log(rowIndex, ResManager.loadKDString("未匹配到行政组织。", "TaxResultImportTask_0", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /**
     * Turns the service's assignment-id to field-map result into assignment id to adminorg id. A
     * null service result gives an empty map, and every row then fails validAdminId.
     */
    private Map<Long, Long> queryAdminDyn(List<Map<String, Object>> adminQueryParams) {
        // 查询任职经历 行政组织
        Map<Long, Map<String, Object>> assignmentIdToFieldToValMap =
            new EmployeeTaxCNApplicationServiceImpl().queryMainEmpPosOrgRelMap(adminQueryParams);
        if (assignmentIdToFieldToValMap == null) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, Long> assignmentIdToAdminIdMap = Maps.newHashMapWithExpectedSize(adminQueryParams.size());
        assignmentIdToFieldToValMap.entrySet().forEach(obj -> {
            // MapUtils.getLong yields null when adminorg is absent or not convertible, and that
            // null is stored as it is.
            assignmentIdToAdminIdMap.put(obj.getKey(), MapUtils.getLong(obj.getValue(), "adminorg"));
        });
        return assignmentIdToAdminIdMap;
    }

    /**
     * Builds an empty object of the named entity and sets only its id; nothing is loaded or saved
     * here.
     */
    public static DynamicObject buildDynamicObject(String entityName, Object Id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName); 
        DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
        dynamicObject.set("id", Id); // 设置主键
        return dynamicObject;
    }

    /**
     * Matches each row to one snapshot record, then checks the employee number and the assignment.
     * For each accepted row the record is attached to the row, and an org query parameter
     * (assignment, task start, task end) is appended, so adminQueryParams and the returned list
     * grow together in the same order. The snapshot map and the permission set are built once for
     * the whole batch.
     */
    private List<ImportRowInfo>  matchEmployeeTaxRels(List<ImportRowInfo> rowInfos, Set<String> nameSet,
        TaxResultImportConfig conf, ImportLogger importLogger, List<Map<String, Object>> adminQueryParams) {
        CalPayRollTaskEntity payRollTask = conf.getPayRollTask();
        // 获取员工个税任职信息快照
        Map<String, List<DynamicObject>> perUniqueAndEmpTaxRelMap =
            getEmployeeTaxCNMap(nameSet, payRollTask.getTaxStartDate(), payRollTask.getTaxEndDate());
        // 查询有权限的个税人员id
        Set<Long> hasPermEmpTaxIds = queryHasPermEmployeeTaxIds(perUniqueAndEmpTaxRelMap);
        Date startDate = payRollTask.getTaxStartDate();
        Date endDate = payRollTask.getTaxEndDate();
        List<ImportRowInfo> successRowInfos = Lists.newArrayListWithExpectedSize(rowInfos.size());
        for (ImportRowInfo rowInfo : rowInfos) {
            JSONObject data = rowInfo.getData();
            int rowIndex = rowInfo.getRowIndex();
            DynamicObject empTaxRelDyn = doMatchEmpTaxRelDyn(rowInfo, perUniqueAndEmpTaxRelMap, hasPermEmpTaxIds, importLogger);
            if (empTaxRelDyn == null) {
                LOGGER.info("[taxResultImport]matchEmployeeTaxRels empTaxRelDyn == null");
                continue;
            }
            if (!validateEmpNumber(data, empTaxRelDyn, importLogger, rowIndex)
                || !validateEmpTaxInfo(empTaxRelDyn, importLogger, rowIndex)) {
                continue;
            }
            // getTaxResultDynMap reads the record back under this key.
            rowInfo.putEntityDyobj("hsbs_employeetaxcnsnrel", empTaxRelDyn);
            // 行政组织
            Map<String, Object> adminQueryParamMap = Maps.newHashMapWithExpectedSize(3);
            adminQueryParamMap.put("assignment", empTaxRelDyn.getLong("snapdet.assignment.id"));
            adminQueryParamMap.put("startdate", startDate);
            adminQueryParamMap.put("enddate", endDate);
            adminQueryParams.add(adminQueryParamMap);
            successRowInfos.add(rowInfo);
        }
        return successRowInfos;
    }

    /**
     * The org lookup needs the assignment id, so a record whose assignment id is zero cannot
     * produce a result.
     */
    private boolean validateEmpTaxInfo(DynamicObject empTaxDyn, ImportLogger importLogger, int rowIndex) {
        if ((empTaxDyn.getLong("snapdet.assignment.id") == 0L)) {
            importLogger.log(rowIndex,
                ResManager.loadKDString("员工个税信息的组织分配号不存在。", "TaxResultImportTask_10", "swc-hsas-business"));
            LOGGER.info("[taximport]validateEmpTaxInfo “snapdet.assignment.id” == 0L, snapdet.id:{}",
                empTaxDyn.getLong("snapdet.id"));
            return false;
        }
        return true;
    }

    /**
     * An empty employee number in the row skips this check. Only a non-empty value that differs
     * from the snapshot's number rejects the row.
     */
    private boolean validateEmpNumber(JSONObject data, DynamicObject empTaxDyn, ImportLogger importLogger, int rowIndex) {
        String empNumber = data.getString("employee.empnumber");
        if (!StringUtils.isEmpty(empNumber)
            && !StringUtils.equals(empNumber, empTaxDyn.getString("snapdet.employee.empnumber"))) {
            importLogger.log(rowIndex, ResManager.loadKDString("“工号”字段值填写有误。", "TaxResultImportTask_0", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /**
     * Narrows the snapshot records that share the row's name, credential type and number. It
     * filters first by the configured tax unit when one is set (non-null and non-zero), then by
     * permission on each record's source id. Exactly one record must remain; none and several are
     * logged with different messages, and both return null.
     */
    private DynamicObject doMatchEmpTaxRelDyn(ImportRowInfo rowInfo, Map<String, List<DynamicObject>> perUniqueAndEmpTaxRelMap,
        Set<Long> hasPermEmpTaxIds, ImportLogger importLogger) {
        JSONObject data = rowInfo.getData();
        String name = data.getString("employee.name");
        String creType = data.getString("hsbs_percre.credentialstype.name");
        String creNumber = data.getString("hsbs_percre.number");
        // The key is built the same way as in getEmployeeTaxCNMap, so the row's credential type
        // name and number must match the employee's card data text for text.
        List<DynamicObject> empTaxRelDynList = perUniqueAndEmpTaxRelMap.get(buildPerUnique(name, creType, creNumber));
        if (CollectionUtils.isEmpty(empTaxRelDynList)) {
            importLogger.log(rowInfo.getRowIndex(), ResManager
                .loadKDString("导入的个税人员在当前税款期间内不存在或者个税状态为“停止”，请检查数据。", "TaxResultImportTask_1", "swc-hsas-business"));
            return null;
        }
        Long taxUnitId = conf.getTaxUnitId();
        if (taxUnitId != null && taxUnitId != 0L) {
            empTaxRelDynList = empTaxRelDynList.stream()
                .filter(obj -> (taxUnitId.equals(obj.getLong("snapdet.taxunit.id"))))
                .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(empTaxRelDynList)) {
                importLogger.log(rowInfo.getRowIndex(),
                    ResManager.loadKDString("未匹配到员工的纳税单位，请检查数据。", "TaxResultImportTask_11", "swc-hsas-business"));
                return null;
            }
        }
        // 有权限
        empTaxRelDynList = empTaxRelDynList.stream()
            .filter(obj -> (hasPermEmpTaxIds.contains(obj.getLong("snapdet.sourceid"))))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(empTaxRelDynList)) {
            importLogger.log(rowInfo.getRowIndex(),
                ResManager.loadKDString("没有导入的个税人员的权限。", "TaxResultImportTask_2", "swc-hsas-business"));
            return null;
        } else if (empTaxRelDynList.size() > 1) {
            importLogger.log(rowInfo.getRowIndex(),
                ResManager.loadKDString("匹配到员工存在多个纳税单位。", "TaxResultImportTask_3", "swc-hsas-business"));
            return null;
        }
        return empTaxRelDynList.get(0);
    }

    /**
     * 同一个纳税员工、同一所得项目、同一开始、结束时间不能导入多条。
     */
    private List<ImportRowInfo> baseValidate(TaxResultImportConfig conf, List<ImportRowInfo> rowInfos, ImportLogger importLogger,
        Set<String> nameSet) {
        CalPayRollTaskEntity payRollTask = conf.getPayRollTask();
        Map<String, DynamicObject> taxAbleItemToCatMap = conf.getAbleItemToCatDynMap();
        Set<String> taxAbleItemSet = conf.getTaxAbleItemSet();
        List<ImportRowInfo> successRowInfos = Lists.newArrayListWithCapacity(rowInfos.size());
        // The set comes from the config's cache map, so a key seen in an earlier batch with the
        // same config also counts as a duplicate.
        Set<String> uniqueKeySet = getUniqueKeySet(conf);
        for (ImportRowInfo rowInfo : rowInfos) {
            JSONObject data = rowInfo.getData();
            String name = data.getString("employee.name");
            String creType = data.getString("hsbs_percre.credentialstype.name");
            String creNumber = data.getString("hsbs_percre.number");
            Date startDate = data.getDate("startdate");
            Date endDate = data.getDate("enddate");
            String taxableItem = data.getString("taxableitem");
            // Example: name Li, type ID, number 123 and item X give Li_ID_123_<start>_<end>_X.
            // Null fields appear as the text null, and dates use Date.toString.
            String uniqueKey = name + "_" + creType + "_" + creNumber + "_" + startDate + "_" + endDate + "_" + taxableItem;
            // The key is recorded before the period and item checks. A later row with the same key
            // is therefore rejected as a duplicate even if this row fails those checks.
            if (!uniqueKeySet.add(uniqueKey)) {
                // 已存在
                importLogger.log(rowInfo.getRowIndex(),
                    ResManager.loadKDString("导入的人员存在相同所得项目{0}的重复数据。", "TaxResultImportTask_4", "swc-hsas-business", taxableItem));
                continue;
            }
            // Both dates must equal the payroll task's tax period bounds, as judged by
            // SWCDateUtils.isEqual.
            if (!SWCDateUtils.isEqual(startDate, payRollTask.getTaxStartDate())
                || !SWCDateUtils.isEqual(endDate, payRollTask.getTaxEndDate())) {
                importLogger.log(rowInfo.getRowIndex(), ResManager
                    .loadKDString("“税款所属期起”和“税款所属期止”与核算任务的税款所属期起止日期不一致，请检查数据。", "TaxResultImportTask_5", "swc-hsas-business"));
                continue;
            } else if (!taxAbleItemSet.contains(taxableItem)) {
                importLogger.log(rowInfo.getRowIndex(), ResManager.loadKDString(
                    "导入的人员个税扣缴数据的所得项目不在当前系统的个税种类范围内。", "TaxResultImportTask_6", "swc-hsas-business"));
                continue;
            }
            // An item can be in the allowed set and still have no category mapping; such rows are
            // rejected with their own message.
            DynamicObject taxCategoryDyn = taxAbleItemToCatMap.get(taxableItem);
            if (taxCategoryDyn == null) {
                importLogger.log(rowInfo.getRowIndex(), ResManager
                    .loadKDString("个税数据所属个税种类，不在当前个税大类范围内，请检查数据。", "TaxResultImportTask_7", "swc-hsas-business"));
                continue;
            }
            // Only names of rows that pass are collected, so the snapshot query is limited to
            // those names.
            nameSet.add(name);
            successRowInfos.add(rowInfo);
        }
        return successRowInfos;
    }

    /**
     * Copies the employee, tax unit and snapshot detail from the matched record, the category from
     * the row's taxable item, and the credentials and dates from the row itself. Then one entry is
     * added per configured field, in list order, with its value read from the import data under
     * that field object's id. seq starts at 1, so three fields give seq 1, 2, 3. With no fields
     * configured, the object has no entries.
     */
    private void fillTaxResultDyn(DynamicObject taxResult, JSONObject data, DynamicObject empTaxRelDyn,
        Map<String, DynamicObject> ableItemToCatDynMap, Long adminId, List<DynamicObject> trdTaxFieldList, String taxPeriod) {
        taxResult.set("employee", empTaxRelDyn.getDynamicObject("snapdet.employee"));
        taxResult.set("taxunit", empTaxRelDyn.getDynamicObject("snapdet.taxunit"));
        taxResult.set("taxcategory", ableItemToCatDynMap.get(data.getString("taxableitem")));
        taxResult.set("employeetaxcnsndet", empTaxRelDyn.getDynamicObject("snapdet"));
        taxResult.set("adminorg", adminId);
        taxResult.set("belongperiod", taxPeriod);
        taxResult.set("crdtype", data.getString("hsbs_percre.credentialstype.name"));
        taxResult.set("crdno", data.getString("hsbs_percre.number"));
        taxResult.set("taxstartdate", data.getDate("startdate"));
        taxResult.set("taxenddate", data.getDate("enddate"));
        taxResult.set("trdlogo", 2378991337241681920L);
        if (CollectionUtils.isEmpty(trdTaxFieldList)) {
            return;
        }
        DynamicObjectCollection itemDyns = taxResult.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < trdTaxFieldList.size(); i++) {
            DynamicObject trdTaxFieldDyn = trdTaxFieldList.get(i);
            DynamicObject itemDyn = itemDyns.addNew();
            itemDyn.set("trdtaxfield", trdTaxFieldDyn);
            itemDyn.set("value", data.getString(trdTaxFieldDyn.getString("id")));
            itemDyn.set("seq", i + 1);
        }
    }

    /**
     * Returns those source ids, taken from all matched snapshot records, that the current user may
     * see under the data rule of the query config entity. If there are no records or the rule
     * filter list is null, the set is empty and every row then fails the permission step.
     */
    private Set<Long> queryHasPermEmployeeTaxIds(Map<String, List<DynamicObject>> perUniqueAndEmpTaxRelMap) {
        if (MapUtils.isEmpty(perUniqueAndEmpTaxRelMap)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        List<QFilter> ruleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
            "/UHMBBGZQ65X", "hsas_employeetaxcnqueryconfig", "47150e89000000ac");
        if (ruleQFilter == null) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> empTaxIds = Sets.newHashSetWithExpectedSize(perUniqueAndEmpTaxRelMap.size());
        perUniqueAndEmpTaxRelMap.values().forEach(empTaxList -> empTaxList
            .forEach(ob -> empTaxIds.add(ob.getLong("snapdet.sourceid"))));
        ruleQFilter.add(new QFilter("id", "in", empTaxIds));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_employeetaxcnqueryconfig");
        DynamicObject[] load = helper.load("id",ruleQFilter.toArray(new QFilter[0]));
        return load == null ? Sets.newHashSetWithExpectedSize(0)
            : Arrays.stream(load).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Joins the parts with underscores: Li, ID and 123 give Li_ID_123, and null parts appear as
     * null.
     */
    private String buildPerUnique(String name, String creType, String creNumber) {
        return name + "_" + creType + "_" + creNumber;
    }

    /**
     * Builds a map from name_type_number to snapshot records. Records come from
     * queryEmployeeTaxCNDyns, sorted by employee, tax unit and start date descending. The first
     * record of each employee and tax unit pair is kept if its source id still exists in the query
     * config entity and the employee has card info. Credential type and number come from the
     * employee service, not the snapshot. Any empty or null step returns an empty map, and every
     * row then fails matching.
     */
    private Map<String, List<DynamicObject>> getEmployeeTaxCNMap(Set<String> nameSet, Date startDate, Date endDate) {
        DynamicObject[] employeeTaxCNDyns = queryEmployeeTaxCNDyns(nameSet, startDate, endDate);
        if (employeeTaxCNDyns == null || employeeTaxCNDyns.length == 0) {
            LOGGER.info("[taxResultImport]getEmployeeTaxCNMap employeeTaxCNDyns is null...");
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 获取证件信息的查询参数
        List<Map<String, Object>> params = new ArrayList<>(10);
        
        Set<Long> sourceIds = Sets.newHashSetWithExpectedSize(employeeTaxCNDyns.length);
        
        for (DynamicObject employeeTaxCNDyn : employeeTaxCNDyns) {
            Map<String, Object> param = new HashMap<>(3);
            params.add(param);
            param.put("employee", employeeTaxCNDyn.getLong("snapdet.employee.id"));
            // 个税人员配置
            sourceIds.add(employeeTaxCNDyn.getLong("snapdet.sourceid"));
        }
        // 员工证件信息
        Map<Long, Map<String, Object>> employeeToCardInfoMap =
            new EmployeeTaxCNApplicationServiceImpl().queryEmployeeInfoForTaxCN(params);
        if (employeeToCardInfoMap == null) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        LOGGER.info("[taxResultImport]getEmployeeTaxCNMap employeeToCardInfoMap.size:{}", employeeToCardInfoMap.size());
        // 有效的sourceId
        Set<Long> validSourceIds = queryValidSourceIds(sourceIds);
        if (CollectionUtils.isEmpty(validSourceIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        LOGGER.info("[taxResultImport]getEmployeeTaxCNMap validSourceIds:{}", validSourceIds);
        // 个税人员任职情况
        // 证件->[ 个税人员任职经历（同一员工、相同纳税单位只取一条，开始时间降序）],
        Map<String, List<DynamicObject>> perUniqueAndEmpTaxCNMap = Maps.newHashMapWithExpectedSize(nameSet.size());
        // 同一员工、相同纳税单位只取一条
        Set<String> empTaxUnitIdSet = Sets.newHashSetWithExpectedSize(employeeTaxCNDyns.length);
        for (DynamicObject employeeTaxCNDyn : employeeTaxCNDyns) {
            long employeeId = employeeTaxCNDyn.getLong("snapdet.employee.id");
            long taxUnitId = employeeTaxCNDyn.getLong("snapdet.taxunit.id");
            // 来源员工个税任职经历的id,表单单据体ID
            // 同一员工、纳税单位的重复数据跳过
            // 无效数据跳过
            long sourceId = employeeTaxCNDyn.getLong("snapdet.sourceid");
            String empAntTaxUnitIdStr = employeeId + "_" + taxUnitId;
            // add runs first, so the pair is marked as seen even when the source id is invalid,
            // and older records of the same pair are then skipped too. Because of the sort order,
            // the first record of a pair is the one with the latest start date.
            if (!empTaxUnitIdSet.add(empAntTaxUnitIdStr) || !validSourceIds.contains(sourceId)) {
                LOGGER.info(
                    "[taxResultImport]getEmployeeTaxCNMap empTaxUnitIdSet add || validSourceIds.contains false,empAntTaxUnitIdStr:{},sourceId:{}",
                    empAntTaxUnitIdStr, sourceId);
                continue;
            }
            Map<String, Object> cardInfoMap = employeeToCardInfoMap.get(employeeId);
            if (cardInfoMap == null) {
                LOGGER.info("[taxResultImport]getEmployeeTaxCNMap cardInfoMap == null employeeId:{}", employeeId);
                continue;
            }
            String creNumber = MapUtils.getString(cardInfoMap, "percrenumber");
            String creType = MapUtils.getString(cardInfoMap, "credentialstypename");
            String name = employeeTaxCNDyn.getString("snapdet.employee.name");
            // Several employees sharing a name and credentials, or one employee with several tax
            // units, collect in one list; doMatchEmpTaxRelDyn later requires a single record to
            // remain.
            List<DynamicObject> empTaxCNList = perUniqueAndEmpTaxCNMap.computeIfAbsent(buildPerUnique(name, creType, creNumber),
                obj -> Lists.newArrayListWithExpectedSize(12));
            // 查询结果已按开始时间倒序排，只需要加到后面
            empTaxCNList.add(employeeTaxCNDyn);
        }
        return perUniqueAndEmpTaxCNMap;
    }
    
    /**
     * Returns null for an empty name set; getEmployeeTaxCNMap treats null and empty results alike.
     */
    private DynamicObject[] queryEmployeeTaxCNDyns(Set<String> nameSet, Date startDate, Date endDate) {
        if (CollectionUtils.isEmpty(nameSet)) {
            return null;
        }
        QFilter qFilter = new QFilter("snapdet.employee.name", "in", nameSet);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("latest", "=", "1");// 最新版本
        // 结束时间大于或者等于起始时间，开始时间小于或者等于结束时间
        qFilter.and("snapdet.startdate", "<=", endDate);
        qFilter.and("snapdet.enddate", ">=", startDate);
        qFilter.and("snapdet.taxstatus", "=", "1");
        String select =
            "snapid,snapdet.id,snapdet.startdate,snapdet.enddate,"
                + "snapdet.assignment.id,snapdet.taxunit.id,"
                + "snapdet.employee,snapdet.employee.id,"
                + "snapdet.employee.name,snapdet.employee.empnumber,"
                + "snapdet.sourceid,snapdet.taxunit,snapdet";
        // getEmployeeTaxCNMap relies on this sort order to keep the latest record per employee and
        // tax unit.
        return new SWCDataServiceHelper("hsbs_employeetaxcnsnrel").load(select, new QFilter[] {qFilter},
            "snapdet.employee.id,snapdet.taxunit.id,"
                + "snapdet.startdate desc");
    }
    
    /**
     * The set is created on first use under uniqueKeySet and returned from the cache on later
     * calls.
     */
    private Set<String> getUniqueKeySet(TaxResultImportConfig cacheInfoMap) {
        return (Set<String>)cacheInfoMap.getCacheInfoMap().computeIfAbsent("uniqueKeySet", obj -> Sets.newHashSetWithExpectedSize(16));
    }
    
    /**
     * Keeps only those given source ids that still load from the query config entity. An empty
     * input or a null load gives an empty set.
     */
    private Set<Long> queryValidSourceIds(Set<Long> sourceIds) {
        if (CollectionUtils.isEmpty(sourceIds)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_employeetaxcnqueryconfig");
        DynamicObject[] load = helper.load("id",new QFilter[] {
            new QFilter("id", "in", sourceIds)});
        return load == null ? Sets.newHashSetWithExpectedSize(0)
            : Arrays.stream(load).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }
    
}
