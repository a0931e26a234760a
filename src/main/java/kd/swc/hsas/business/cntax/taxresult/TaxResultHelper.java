/*
 * Reads and writes tax result records for imported tax data. Saving starts in saveTaxResultDyn,
 * which takes a mutex on the records. doSaveTaxResultDyn then matches each incoming record against
 * stored ones by the key from buildBusinessKey and splits them into new instances or overwrites.
 * saveData writes both groups in one transaction and maps every failure back to the caller's own
 * object. All queries go through queryTaxResult on the shared hsas_taxresult helper, and the
 * grouping queries sort by instance descending so the first entry per key is the latest instance.
 */
package kd.swc.hsas.business.cntax.taxresult;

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

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.cntax.imports.CnTaxImportHelper;
import kd.swc.hsbp.business.cal.lock.TaxResultMutexLock;
import kd.swc.hsbp.business.newexport.HeadCellInfoHelper;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.snapshot.SWCSnapshotHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A static-only utility; it keeps no per-call state, only the shared logger and data helper.
 */
public class TaxResultHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxResultHelper.class);

    /**
     * Shared by initTaxResultDyn, queryTaxResult and the isnewest update in saveData, so all three
     * act on the hsas_taxresult entity.
     */
    private static final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxresult");

    /**
     * Loads enabled categories with status C and indexes them by tax group id, then by taxable
     * item name. A later category with the same group and item name replaces the earlier one, and
     * no matches give an empty map rather than null.
     */
    public static Map<Long, Map<String, DynamicObject>> queryTaxCatDyns() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_taxcategory");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        DynamicObject[] load =
            helper.loadDynamicObjectArray(new QFilter[] {filter});
        if (ArrayUtils.isEmpty(load)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, Map<String, DynamicObject>> groupToTaxAbleItemToCatMap = // 注意内层 map 的初始化长度可能偏大，但可以保证每次不用扩容
            Maps.newHashMapWithExpectedSize(load.length);
        for (DynamicObject catDyn : load) {
            long groupId = catDyn.getLong("taxgroup.id");
            Map<String, DynamicObject> taxAbleItemToCatMap =
                groupToTaxAbleItemToCatMap.computeIfAbsent(groupId, ob -> Maps.newHashMapWithExpectedSize(load.length));
            taxAbleItemToCatMap.put(catDyn.getString("taxableitemname"), catDyn);
        }
        return groupToTaxAbleItemToCatMap;
    }

    /** 返回信息 payrolltask, calpersonid, modifytime, value,usevalue */
    public static List<Map<String, Object>> querySameTrdTaxFieldUseLog(Long employeeId, Long taxUnitId,
        Long taxCategoryId, Long trdTaxFieldId, String belongPeriod) {
        // Only used records (usestatus 1) of this exact employee, tax unit, category and period
        // that contain the given tax field are read. The method returns null rather than an empty
        // list when none match, so callers must check for null.
        QFilter filter = new QFilter("employee", "=", employeeId);
        filter.and("taxunit", "=", taxUnitId);
        filter.and("taxcategory", "=", taxCategoryId);
        filter.and("entryentity.trdtaxfield", "=", trdTaxFieldId);
        filter.and("belongperiod", "=", belongPeriod);
        filter.and("usestatus", "=", "1");
        DynamicObject[] taxResultDyns = queryTaxResult(null, filter, "modifytime"); // 按修改时间升序排列
        if (ArrayUtils.isEmpty(taxResultDyns)) {
            return null;
        }
        List<Map<String, Object>> sameTrdTaxFieldUseMap = Lists.newArrayListWithCapacity(taxResultDyns.length); // 可能偏大，可以保证不扩容
        for (DynamicObject taxResultDyn : taxResultDyns) {
            for (DynamicObject itemDyn : taxResultDyn.getDynamicObjectCollection("entryentity")) {
                // trdTaxFieldId must be non-null, since comparing it with this primitive id
                // unboxes it.
                long trdItemId = itemDyn.getLong("trdtaxfield.id");
                if (trdItemId != trdTaxFieldId) {
                    continue;
                }
                Map<String, Object> infoMap = Maps.newHashMapWithExpectedSize(16);
                infoMap.put("payrolltask", taxResultDyn.getLong("payrolltask.id"));
                infoMap.put("calpersonid", taxResultDyn.getLong("calpersonid"));
                infoMap.put("modifytime", taxResultDyn.getDate("modifytime"));
                infoMap.put("value", itemDyn.getString("value"));
                infoMap.put("usevalue", itemDyn.getString("usevalue"));
                sameTrdTaxFieldUseMap.add(infoMap);
                break;// 每条记录只取第一条匹配的明细
            }
        }
        return sameTrdTaxFieldUseMap;
    }

    /**
     * Builds an unsaved record stamped with one user and time as both creator and modifier, and
     * marked unused (usestatus 0). Instance, isnewest and id are left for doSaveTaxResultDyn and
     * saveData to set.
     */
    public static DynamicObject initTaxResultDyn(Long userId, Date date) {
        DynamicObject taxResult = helper.generateEmptyDynamicObject();
        taxResult.set("creator", userId);
        taxResult.set("createtime", date);
        taxResult.set("modifier", userId);
        taxResult.set("modifytime", date);
        taxResult.set("usestatus", "0");
        return taxResult;
    }

    /**
     * Joins the four ids and the period with underscores; for example, employee 10, unit 20,
     * category 30 and period P1 give 10_20_30_P1. Incoming and stored records are matched only
     * when all four parts are equal.
     */
    public static String buildBusinessKey(DynamicObject taxResult) {
        return taxResult.getString("employee.id") + "_" + taxResult.getString("taxunit.id") + "_"
            + taxResult.getString("taxcategory.id") + "_" + taxResult.getString("belongperiod");
    }

    public static Map<DynamicObject, String> saveTaxResultDyn(List<DynamicObject> taxResultList,
        Map<Long, List<Long>> empTaxSnapMap) {
        // Records returned as keys by the lock call are removed from the caller's list, so only
        // records that got the lock are saved, and their lock messages stay in the returned map.
        try {
            Map<DynamicObject, String> lockMsgMap = TaxResultMutexLock.addTaxResultMutexData(taxResultList);
            // A null lock result becomes an empty map so that save failures can still be merged
            // into it.
            lockMsgMap = lockMsgMap == null ? Maps.newHashMapWithExpectedSize(taxResultList.size()) : lockMsgMap;
            taxResultList.removeAll(lockMsgMap.keySet());
            Map<DynamicObject, String> saveMsgMap = doSaveTaxResultDyn(taxResultList, empTaxSnapMap);
            if (!MapUtils.isEmpty(saveMsgMap)) {
                lockMsgMap.putAll(saveMsgMap);
            }
            return lockMsgMap;
        } finally {
            // Releases the list as it stands after the removal, so only the records kept for
            // saving are released; this also runs when saving throws.
            TaxResultMutexLock.releaseTaxResultMutexData(taxResultList);
        }
    }

    /**
     * Expects records already locked by saveTaxResultDyn, and returns each failed input record
     * with its error text, or an empty map when all succeed.
     */
    public static Map<DynamicObject, String> doSaveTaxResultDyn(List<DynamicObject> taxResultList,
        Map<Long, List<Long>> empTaxSnapMap) {
        if (CollectionUtils.isEmpty(taxResultList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 本次插入主表，并更新明细的标准字段值记录；若是重复，则会记为新一次的数据；

        Map<String, List<DynamicObject>> businessKeyToResultMap = queryBizKeyToTaxResultDynMap(taxResultList);
        List<DynamicObject> addTaxResults = Lists.newArrayListWithExpectedSize(taxResultList.size()); // 可能偏大，但可以保证不用扩容
        Map<DynamicObject, DynamicObject> addToUpdateIsNewestDynMap // 需在新数据保存成功后才更新原记录的 isnewest，所以此处先保存起来
            = Maps.newHashMapWithExpectedSize(taxResultList.size());
        List<DynamicObject> updateTaxResults = Lists.newArrayListWithExpectedSize(taxResultList.size()); // 可能偏大，但可以保证不用扩容
        // Maps the object actually saved back to the caller's object, so a failure on an
        // overwritten stored record is still reported against the input record.
        Map<DynamicObject, DynamicObject> saveDynToParmDynMap = Maps.newHashMapWithExpectedSize(taxResultList.size());
        for (DynamicObject taxResult : taxResultList) {
            // Each input is matched only against stored records, not against other inputs, so two
            // inputs with the same key and no stored record both become instance 1.
            String businessKey = buildBusinessKey(taxResult);
            List<DynamicObject> dbTaxResults = businessKeyToResultMap.get(businessKey);
            // With no stored record for the key, the input becomes instance 1 and the newest.
            if (CollectionUtils.isEmpty(dbTaxResults)) {
                taxResult.set("instance", 1);
                taxResult.set("isnewest", "1");
                addTaxResults.add(taxResult);
                saveDynToParmDynMap.put(taxResult, taxResult);
                continue;
            }
            // 已有记录：已使用则新增一个实例，未使用则覆盖其数据及明细
            // 理论上这里只有可能是【0未使用】或【1已使用】
            DynamicObject dbTaxResult = dbTaxResults.get(0);
            // The stored list is sorted by instance descending, so the first entry holds the
            // highest instance; for example, stored instances 3 and 2 give the new record instance
            // 4.
            String useStatus = dbTaxResult.getString("usestatus");
            if (StringUtils.equals(useStatus, "1")) {
                taxResult.set("instance", dbTaxResult.getInt("instance") + 1);
                taxResult.set("isnewest", "1");
                // This is set only on the stored object in memory; saveData writes it, and only if
                // the new instance saves.
                dbTaxResult.set("isnewest", "0");
                addTaxResults.add(taxResult);
                addToUpdateIsNewestDynMap.put(taxResult, dbTaxResult);
                saveDynToParmDynMap.put(taxResult, taxResult);
                continue;
            }
            // 已经导入过了，放一个直接更新记录的list
            dbTaxResult.set("employeetaxcnsndet", taxResult.get("employeetaxcnsndet"));
            DynamicObjectCollection dbItems = dbTaxResult.getDynamicObjectCollection("entryentity");
            // Clearing before copying drops old detail rows that the input lacks. Only trdtaxfield
            // and value are copied, so the input's usevalue is not carried onto the new rows.
            dbItems.clear();
            for (DynamicObject itemDyn : taxResult.getDynamicObjectCollection("entryentity")) {
                DynamicObject dbItemDyn = dbItems.addNew();
                dbItemDyn.set("trdtaxfield", itemDyn.get("trdtaxfield"));
                dbItemDyn.set("value", itemDyn.get("value"));
            }
            updateTaxResults.add(dbTaxResult);
            saveDynToParmDynMap.put(dbTaxResult, taxResult);
        }
        return saveData(addTaxResults, updateTaxResults, addToUpdateIsNewestDynMap, saveDynToParmDynMap, empTaxSnapMap);
    }

    private static Map<DynamicObject, String> saveData(List<DynamicObject> addTaxResults,
        List<DynamicObject> updateTaxResults, Map<DynamicObject, DynamicObject> addToUpdateIsNewestDynMap,
        Map<DynamicObject, DynamicObject> saveDynToParmDynMap, Map<Long, List<Long>> empTaxSnapMap) {
        // The linked map keeps failures in the order they are found.
        Map<DynamicObject, String> parmDynMsgMap = Maps.newLinkedHashMapWithExpectedSize(saveDynToParmDynMap.size());
        // Snapshot use and both saves run in one required transaction, so an exception rolls them
        // back together.
        TXHandle required = TX.required();
        try {
            // Snapshot use for hsbs_employeetaxcnsndet is recorded before any save. A missing or
            // false success flag throws with the service's errorMsg, which reaches the catch and
            // fails every record.
            if (!MapUtils.isEmpty(empTaxSnapMap)) {
                Map<String, Map<Long, List<Long>>> snapDataMap = new HashMap<>(16);
                snapDataMap.put("hsbs_employeetaxcnsndet", empTaxSnapMap);
                Map<String, Object> useSnapResult = SWCSnapshotHelper.getInstance().useSnap(snapDataMap);
                Boolean success = (Boolean)useSnapResult.get("success");
                if (success == null || !success) {
                    throw new KDBizException((String)useSnapResult.get("errorMsg"));
                }
            }
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            // The save operation is flagged as an import, with the right flag and both
            // data-permission skip flags set to true.
            operateOption.setVariableValue("import", "1");
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
            operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());

            Map<Long, DynamicObject> idToDynMap = Maps.newHashMapWithExpectedSize(addTaxResults.size());
            if (!CollectionUtils.isEmpty(addTaxResults)) { // 添加
                ORM orm = ORM.create();
                // Ids are generated before saving so that failures reported by primary key can be
                // traced back to the input through idToDynMap.
                long[] resultIds = orm.genLongIds("hsas_taxresult", addTaxResults.size());
                for (int i = 0; i < resultIds.length; i++) {
                    long resultId = resultIds[i];
                    DynamicObject addTaxResult = addTaxResults.get(i);
                    addTaxResult.set("id", resultId);
                    idToDynMap.put(resultId, addTaxResult);
                }
                OperationResult operationResult =
                    opImpl.localInvokeOperation("save", addTaxResults.toArray(new DynamicObject[0]), operateOption);
                Map<Long, String> msgMap = parseOperationResult(operationResult, addTaxResults);
                if (!MapUtils.isEmpty(msgMap)) {
                    msgMap.entrySet().forEach(obj -> {
                        DynamicObject saveTaxResult = idToDynMap.get(obj.getKey());
                        // A failed new instance leaves its predecessor marked newest, because the
                        // predecessor is dropped from the pending isnewest update.
                        addToUpdateIsNewestDynMap.remove(saveTaxResult); // 失败就不更新已有的了
                        parmDynMsgMap.put(saveDynToParmDynMap.get(saveTaxResult), obj.getValue());
                    });
                }
                if (!MapUtils.isEmpty(addToUpdateIsNewestDynMap)) { // 元素可能都被删除了
                    // Predecessors get isnewest 0 through the plain helper save, not the save
                    // operation, and only after their new instances have succeeded.
                    helper.save(addToUpdateIsNewestDynMap.values().toArray(new DynamicObject[0]));
                }
            }

            if (!CollectionUtils.isEmpty(updateTaxResults)) { // 更新
                // Overwritten records go into the same id map, keyed by their stored ids, so their
                // failures can be traced the same way.
                updateTaxResults.stream().forEach(ob -> {
                    DynamicObject object = idToDynMap.put(ob.getLong("id"), ob);
                });
                OperationResult operationResult =
                    opImpl.localInvokeOperation("save", updateTaxResults.toArray(new DynamicObject[0]), operateOption);
                Map<Long, String> msgMap = parseOperationResult(operationResult, updateTaxResults);
                if (!MapUtils.isEmpty(msgMap)) {
                    msgMap.entrySet().forEach(obj -> {
                        DynamicObject saveTaxResult = idToDynMap.get(obj.getKey());
                        parmDynMsgMap.put(saveDynToParmDynMap.get(saveTaxResult), obj.getValue());
                    });
                }
            }
        } catch (Exception e) {
            // On any exception the whole transaction is marked for rollback, and every input
            // record gets the same message built from the exception, replacing any message it
            // already had.
            required.markRollback();
            LOGGER.error("[taximport]saveTaxResultDyn error", e);
            String msg = ResManager.loadKDString("保存数据异常：{0}", "TaxResultHelper_1", "swc-hsas-business", e);
            saveDynToParmDynMap.entrySet().stream().forEach(ob -> {
                String s = parmDynMsgMap.put(ob.getValue(), msg);
            });
            return parmDynMsgMap;
        } finally {
            // Closes the transaction handle on every path, including the early return from the
            // catch.
            required.close();
        }
        return parmDynMsgMap;
    }

    /** 返回保存失败数据的 id 与对应的错误信息 */
    private static Map<Long, String> parseOperationResult(OperationResult operationResult,
        List<DynamicObject> taxResults) {
        // Builds id-to-message entries only when the operation is not a success; a successful
        // operation gives an empty map.
        LOGGER.info("[taximport]parseOperationResult operationResult:{}", operationResult);

        Map<Long, String> msgMap = Maps.newHashMapWithExpectedSize(16);
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            if (!CollectionUtils.isEmpty(operateInfos)) {
                for (IOperateInfo operateInfo : operateInfos) {
                    // Primary keys are cast to Long, which holds for ids set by genLongIds or read
                    // from storage. Several messages for the same id are joined with no separator.
                    Long pkId = (Long)operateInfo.getPkValue();
                    String msg = msgMap.computeIfAbsent(pkId, ob -> "");
                    msg += operateInfo.getMessage();
                    msgMap.put(pkId, msg);
                }
            }
            // 保存失败需要标识
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Set<Long> successIds = Sets.newHashSetWithExpectedSize(taxResults.size());
            if (!CollectionUtils.isEmpty(successPkIds)) {
                successPkIds.forEach(ob -> successIds.add((Long)ob));
            }
            String message = operationResult.getMessage(); // 可能为空
            message = StringUtils.isEmpty(message)
                ? ResManager.loadKDString("保存失败：未知异常。", "TaxResultHelper_0", "swc-hsas-business")
                : message;
            // A record that is neither in the success list nor already given a message gets the
            // overall message. For example, with successes for ids 1 and 2 and an error for 3, id
            // 4 gets the operation message or the fallback text.
            for (DynamicObject taxResult : taxResults) {
                long id = taxResult.getLong("id");
                if (!successIds.contains(id) && !msgMap.containsKey(id)) {
                    msgMap.put(id, message);
                }
            }
        }
        return msgMap;
    }

    /** 获取其他未使用且非最新的记录 */
    public static Map<String, List<DynamicObject>> queryOtherNoUseData(ArrayList<DynamicObject> taxResults) {
        // Restricts to unused, non-newest records, and the true flag excludes the given records'
        // own ids, so only other stored rows with the same keys come back.
        QFilter filter = new QFilter("usestatus", "=", "0");
        filter.and("isnewest", "=", "0");
        return queryBizKeyToTaxResultDynMap(taxResults, true, filter);
    }

    public static Map<String, List<DynamicObject>> queryBizKeyToTaxResultDynMap(List<DynamicObject> taxResultDyns) {
        return queryBizKeyToTaxResultDynMap(taxResultDyns, false, null);
    }

    public static Map<String, List<DynamicObject>> queryBizKeyToTaxResultDynMap(List<DynamicObject> taxResultDyns,
        boolean isExcludeSelf, QFilter filter) {
        // Empty input returns an empty map without running a query.
        if (CollectionUtils.isEmpty(taxResultDyns)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Set<Long> empIds = Sets.newHashSetWithExpectedSize(taxResultDyns.size());
        Set<Long> taxUnitIds = Sets.newHashSetWithExpectedSize(taxResultDyns.size());
        Set<Long> taxCatId = Sets.newHashSetWithExpectedSize(taxResultDyns.size());
        Set<String> periods = Sets.newHashSetWithExpectedSize(taxResultDyns.size());
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(taxResultDyns.size());
        taxResultDyns.forEach(obj -> {
            empIds.add(obj.getLong("employee.id"));
            taxUnitIds.add(obj.getLong("taxunit.id"));
            taxCatId.add(obj.getLong("taxcategory.id"));
            periods.add(obj.getString("belongperiod"));
            idSet.add(obj.getLong("id"));
        });
        // The id filter is joined to the caller's filter with and, which changes that QFilter
        // object in place.
        if (isExcludeSelf) {
            QFilter idFilter = new QFilter("id", "not in", idSet);
            if (filter != null) {
                filter.and(idFilter);
            } else {
                filter = idFilter;
            }
        }
        return queryBizKeyToTaxResultDynMap(empIds, taxUnitIds, taxCatId, periods, filter);
    }

    public static Map<String, List<DynamicObject>> queryBizKeyToTaxResultDynMap(Set<Long> empIds, Set<Long> taxUnitIds,
        Set<Long> taxCatId, Set<String> periods, QFilter filter) {
        // Each field is filtered by its own in list, so the query can return combinations not
        // among the inputs. For example, employee A with period P2 comes back when A was sent only
        // with P1; callers look up by exact key, so these extras are never matched.
        QFilter bizFilter = new QFilter("employee", "in", empIds);
        bizFilter.and("taxunit", "in", taxUnitIds);
        bizFilter.and("taxcategory", "in", taxCatId);
        bizFilter.and("belongperiod", "in", periods);
        if (filter != null) {
            bizFilter.and(filter);
        }
        // Descending instance order puts the latest instance first in each key's list, which
        // doSaveTaxResultDyn relies on.
        DynamicObject[] taxResultDyns = queryTaxResult(null, bizFilter, "instance desc");
        Map<String, List<DynamicObject>> businessKeyToResultMap = Maps.newHashMapWithExpectedSize(empIds.size());
        for (DynamicObject taxResult : taxResultDyns) {
            List<DynamicObject> results = businessKeyToResultMap.computeIfAbsent(buildBusinessKey(taxResult),
                ob -> Lists.newArrayListWithCapacity(12));
            results.add(taxResult);
        }
        return businessKeyToResultMap;
    }

    /**
     * Loads records by id with the default fields and no ordering, keyed by id; a null or empty
     * set returns an empty map without a query.
     */
    public static Map<Long, DynamicObject> queryTaxResultById(Set<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        DynamicObject[] dyns = queryTaxResult(null, new QFilter("id", "in", ids), "");
        return Arrays.stream(dyns).collect(Collectors.toMap(ob -> ob.getLong("id"), ob -> ob));
    }

    /**
     * @param select 无特殊需求传 null 即可，为空时使用默认查询字段
     * @param bizFilter 查询条件
     * @param order 排序
     */
    public static DynamicObject[] queryTaxResult(String select, QFilter bizFilter, String order) {
        // A null or empty select falls back to the default field list, which includes the detail
        // rows and the snapshot reference that doSaveTaxResultDyn reads and overwrites.
        if (StringUtils.isEmpty(select)) {
            select = "id,modifytime,payrolltask,calpersonid,crdtype,employee,taxunit,taxcategory,belongperiod,instance,usestatus,isnewest,entryentity.trdtaxfield,entryentity.value,entryentity.usevalue,employeetaxcnsndet";
        }
        return helper.load(select, new QFilter[] {bizFilter}, order);
    }

    /**
     * Finds the header cell for the given tax field and formats the raw text with it, so the type
     * of the returned value depends on that cell.
     */
    public static Object formatValue(String valueStr, DynamicObject trdTaxItemDyn) {
        HeadCellInfo headCellInfo = CnTaxImportHelper.getHeadCellByTrdTaxItemDyn(trdTaxItemDyn);
        return HeadCellInfoHelper.formatValue(valueStr, headCellInfo);
    }
}
