/*
 * Reads the data behind salary result checks: the check statistic records of a calculation task,
 * limited to the admin orgs the user may see, then the index values and flagged persons stored
 * under those statistics, the item rows of check schemes, check marks, detail marks and the items
 * a user chose not to be prompted about again. Every method builds its own SWCDataServiceHelper
 * for one entity, ANDs its conditions into a single QFilter and returns the query result
 * unchanged, so the methods share no state and can be called in any order. Statistic ids returned
 * by the task-level queries are the values the checkstatid filters of the index queries expect.
 */
package kd.swc.hsas.business.salaryresultcheck.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

//薪资结果检测辅助类
public class SalaryResultCheckHelper {

    /**
     *  根据核算任务id和应用appId，获取有权限的hsas_checkretstats表数据
     *  @param calTaskId
     *  @return
     */
    public DynamicObject[] getSalaryResultCheckInfoByCalTaskId(long calTaskId, String appId) {
        // Selects checkscheme along with id, so one call gives both the statistic ids and the
        // scheme ids that the scheme-item queries below take as input.
        SWCDataServiceHelper checkRetHelp = new SWCDataServiceHelper("hsas_checkretstats");
        String field = "id,checkscheme";
        QFilter qf = new QFilter("caltask", "=", calTaskId);
        
        //获取管理组织权限，仅查询权限范围内的管理组织
        String permAppId = appId;
        String permEntityId = "hsas_calperson";
        String permItemId = "47150e89000000ac";
        // The org set is looked up for the hsas_calperson entity, the fixed permission item id and
        // the adminorg field. When the helper returns null, no org condition is added and every
        // statistic record of the task is returned. When it returns a set, even an empty one, the
        // records are limited with adminorg in that set.
        Set<Long> allAdminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(permAppId, permEntityId, permItemId, "adminorg");
        if (allAdminOrgIds != null) {
            qf.and("adminorg", "in", allAdminOrgIds);
        }
        // The sort argument is null, so rows come back in no defined order.
        DynamicObject[] checkRetDyn = checkRetHelp.query(field, new QFilter[] {qf}, null);
        return checkRetDyn;
    }
    
    /**
     * 获取核算任务下有权限的检测结果id
     * @param calTaskId
     * @return
     */
    public DynamicObjectCollection getCheckStatsIdByCalTaskId(long calTaskId, String appId) {
        // Uses the same task and org filter as the method above but selects only id and returns
        // plain rows through queryOriginalCollection. The two permission lookups have to be kept
        // identical, or the two methods will see different record sets.
        SWCDataServiceHelper checkRetStatsHelp = new SWCDataServiceHelper("hsas_checkretstats");
        String field = "id";
        QFilter qf = new QFilter("caltask", "=", calTaskId);
        //获取管理组织权限，仅查询权限范围内的管理组织
        String permAppId = appId;
        String permEntityId = "hsas_calperson";
        String permItemId = "47150e89000000ac";
        Set<Long> allAdminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(permAppId, permEntityId, permItemId, "adminorg");
        if (allAdminOrgIds != null) {
            qf.and("adminorg", "in", allAdminOrgIds);
        }
                
        DynamicObjectCollection checkStatsIdColl = checkRetStatsHelp.queryOriginalCollection(field, new QFilter[] {qf});
        return checkStatsIdColl;
    }
    
    /**
     *  获取指标汇总值集合
     * @param chkStatsIdList
     * @return
     */
    public DynamicObjectCollection getCheckIndexStatsByItemIdAndCheckStatsId(Set<Long> chkStatsIdList, long itemId) {
        SWCDataServiceHelper checkIndexStatsHelp = new SWCDataServiceHelper("hsas_checkindexstats");
        String field = "indexcode,indexvalue";
        // Both conditions must match: the statistic id has to be in the given set and the row has
        // to belong to the one item. The result is indexcode and indexvalue pairs for that item.
        QFilter qf = new QFilter("checkstatid", "in", chkStatsIdList);
        qf.and("itemid", "=", itemId);
       
        DynamicObjectCollection checkIndexStatsColl = checkIndexStatsHelp.queryOriginalCollection(field, new QFilter[] {qf});
        return checkIndexStatsColl;
    }
    
    /***
     *   获取检测员工清单
     *   @param chkStatsIdSet
     *   @return
     */
    public DynamicObjectCollection getCheckIndexPersonByItemIdAndCheckStatsId(Set<Long> chkStatsIdSet, long itemId, Set<String> indexCodeSet) {
        SWCDataServiceHelper checkIndexPersonHelp = new SWCDataServiceHelper("hsas_checkindexperson");
        String field = "indexcode,personid";
        // Three ANDed conditions. The indexCodeSet narrows the person list to the requested
        // indexes only, for example only the indexes whose summary value the caller found
        // non-zero.
        QFilter qf = new QFilter("checkstatid", "in", chkStatsIdSet);
        qf.and("itemid", "=", itemId);
        qf.and("indexcode", "in", indexCodeSet);
        DynamicObjectCollection checkIndexPersonColl = checkIndexPersonHelp.queryOriginalCollection(field, new QFilter[] {qf});
        return checkIndexPersonColl;
    }

    /***
     *   根据薪酬校验Id获取员工清单
     *   @param checkRetstatsIdList
     *   @return
     */
    public DynamicObjectCollection getCheckIndexPersonByCheckRetStatsIds(List<Long> checkRetstatsIdList) {
        SWCDataServiceHelper checkIndexPersonHelp = new SWCDataServiceHelper("hsas_checkindexperson");
        // Has no item condition, so it returns the persons of every item under the given
        // statistics. itemid is selected so the caller can group the persons by item.
        QFilter qf = new QFilter("checkstatid", "in", checkRetstatsIdList);
        DynamicObjectCollection checkIndexPersonColl = checkIndexPersonHelp.queryOriginalCollection("personid,itemid", new QFilter[] {qf});
        return checkIndexPersonColl;
    }
    
    /**
     * 根据检测ids获取所有指标值
     * @param checkRetstatsIdList
     * @return
     */
    public DynamicObjectCollection getCheckIndexStatsByCheckRetStatsIds(List<Long> checkRetstatsIdList) {
        SWCDataServiceHelper checkIndexStatsHelp = new SWCDataServiceHelper("hsas_checkindexstats");
        QFilter qf = new QFilter("checkstatid", "in", checkRetstatsIdList);
        // Returns every index value of the given statistics. itemid is included so the values can
        // be split by item.
        DynamicObjectCollection checkIndexStatsColl = checkIndexStatsHelp.queryOriginalCollection("indexcode,indexvalue,itemid", new QFilter[] {qf});
        return checkIndexStatsColl;
    }
    
    /**
     * 根据检测方案ids获取排序后的工资项目列表
     * @param retCheckSchemeIdSet
     */
    public DynamicObject[] getItemSeqByCheckSchemeId(Set<Long> retCheckSchemeIdSet) {
        SWCDataServiceHelper checkSchemeHelp = new SWCDataServiceHelper("hsas_resultcheckscheme");
        String selectProperties = "valueentry.itemid";
        // Sorting on the entry sequence returns the item ids in the order of the rows in the
        // scheme's value entry.
        String sortFiled = "valueentry.seq asc";
        QFilter[] qfs = new QFilter[] {new QFilter("id", "in", retCheckSchemeIdSet)};
        return checkSchemeHelp.query(selectProperties, qfs, sortFiled);
    }
    
    /**
     * 根据检测方案ids和工资项目ids获取工资项目信息
     * @param retCheckSchemeIdSet
     */
    public DynamicObject[] getItemInfoByItemIdAndSchemeId(Set<Long> retCheckSchemeIdSet, Set<Long> itemIds) {
        SWCDataServiceHelper checkSchemeHelp = new SWCDataServiceHelper("hsas_resultcheckscheme");
        QFilter qf = new QFilter("id", "in", retCheckSchemeIdSet);
        // The filter on valueentry.itemid limits which entry rows are returned, and the scheme id
        // set limits which schemes are read.
        qf.and("valueentry.itemid", "in", itemIds);
        DynamicObject[] itemInfoArray =  checkSchemeHelp.query("valueentry.itemtype, valueentry.itemname, valueentry.itemid", new QFilter[] {qf}, null);
        return itemInfoArray;
    }
    
    /**
     * 根据核算任务获取原数据标记信息
     * @param calTaskId
     */
    public DynamicObject[] getSalaryCheckMarkInfoByCalTaskId(long calTaskId, Long itemId) {
        SWCDataServiceHelper markKindHelp = new SWCDataServiceHelper("hsas_salarycheckmark");
        String field = "markid,checktype";
        QFilter qf = new QFilter("caltaskid", "=", calTaskId);
        // A null itemId returns every mark of the task. Otherwise the itemId is compared against
        // the markid field.
        if (itemId != null) {
            qf.and("markid", "=", itemId);
        }
        
        DynamicObject[] markInfo = markKindHelp.query(field, new QFilter[] {qf}, null);
        return markInfo;
    }
    
    /**
     * 根据核算任务id获取薪资明细原数据标记表ids
     * @param calTaskId
     * @return
     */
    public DynamicObject getSalaryRetMarkIdsByCalTaskId(long calTaskId, String itemType) {
        SWCDataServiceHelper markHelpHelp = new SWCDataServiceHelper("hsas_salarycheckmark");
        String field = "salaryretmarkids";
        QFilter qf = new QFilter("caltaskid", "=", calTaskId);
        qf.and("checktype", "=", itemType);
        // Only the first matching record is returned, and any further records for the same task
        // and check type are ignored. The method returns null when nothing matches, so callers
        // must check for null.
        DynamicObject[] markObjs = markHelpHelp.query(field, new QFilter[] {qf}, null);
        if (markObjs != null && markObjs.length != 0) {
            return markObjs[0];
        } else {
            return null;
        }
    }
    
    /**
     * 根据薪资明细原数据标记表id获取标记id
     * @param markIds
     * @return
     */
    public DynamicObject[] getSalaryRetMarkInfoByIds(Long[] markIds) {
        // Null or empty input returns null, not an empty array, and no query is run.
        if (markIds == null || markIds.length == 0) {
            return null;
        }
        SWCDataServiceHelper salaryRetMarkHelp = new SWCDataServiceHelper("hsas_salarydtmark");
        String field = "id";
        QFilter qf = new QFilter("id", "in", markIds);
        DynamicObject[] markArray = salaryRetMarkHelp.query(field, new QFilter[] {qf}, null);
        return markArray;
    }
    
    /**
     * 根据核算任务和用户获取不再提示的检测项
     * hsas_salarychecknotprompt
     */
    public DynamicObjectCollection getCheckNotPromptInfo(long calTaskId, long userId) {
        SWCDataServiceHelper salaryCheckNotPromptHelp = new SWCDataServiceHelper("hsas_salarychecknotprompt");
        // A row counts only if both the task and the user match, so the setting is kept per user
        // for each task.
        QFilter qf = new QFilter("caltaskid", "=", calTaskId);
        qf.and("userid", "=", userId);
        return salaryCheckNotPromptHelp.queryOriginalCollection("itemid", new QFilter[] {qf});
    }
}
