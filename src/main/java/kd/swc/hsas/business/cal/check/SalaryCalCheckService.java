/*
 * Runs the checks a payroll calculation task must pass before calculating, returning the first
 * failure as a localized message or null when all pass. beforeCalCheck rejects a task that already
 * has a running record or, outside interface calls, one that clashes with another task, then hands
 * off to checkCalConditionInvalid. That method loads the task's calculation-rule entries and
 * validates them. For tax mode "1" it checks the rule's tax items against the matching tax item
 * mapping scheme, and for mode "2" with direct method it caches unreported persons. On success it
 * writes item count, rule history id and possibly scheme id into the task's operation parameters.
 */
package kd.swc.hsas.business.cal.check;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class SalaryCalCheckService {

    /**
     * 计算前校验.
     *
     * @param calPayRollTask
     * @param taskDyObj      calPayRollTask的DynamicObject
     * @return String for errorMsg
     */
    public String beforeCalCheck(CalPayRollTask calPayRollTask, DynamicObject taskDyObj, Map<String, Object> extParmaMap) {
        // 同一任务正在运行时，不能重复运行
        if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "1")) {
            // The template has one %s, filled by String.format with the task number.
            String errMsg = ResManager.loadKDString("%s正在计算中，请稍候。", "SalaryCalCheckService_0", "swc-hsas-business", new Object[0]);
            return String.format(Locale.ROOT, errMsg, calPayRollTask.getNumber());
        }
        //接口调用场景下不校验任务互斥
        String invokeType = (String) extParmaMap.get("invokeType");
        if (!SWCStringUtils.equals("calInterface", invokeType)) {
            String msg = CalPayrollTaskHelper.checkCalTaskIsMutex(calPayRollTask.getCalPayRollTaskId(), CalPersonOperationEnum.OP_CAL);
            if (SWCStringUtils.isNotEmpty(msg)) {
                return msg;
            }
        }
        // The running and mutex checks return early, so the rule checks below only run for a task
        // that is free to calculate.
        return checkCalConditionInvalid(calPayRollTask, taskDyObj, extParmaMap);
    }

    /**
     * 检查计算条件是否有效.
     *
     * @param calPayRollTaskVo
     * @param taskDyObj      calPayRollTask的DynamicObject
     * @return String for errorMsg
     */
    public String checkCalConditionInvalid(CalPayRollTask calPayRollTaskVo, DynamicObject taskDyObj, Map<String, Object> extParmaMap) {
        // The task must carry a calrulev reference; its id is used both to query the rule and as
        // the rule history id stored at the end.
        DynamicObject calRuleHisObj = taskDyObj.getDynamicObject("calrulev");

        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // Each returned row is treated as one rule entry carrying its rule's id and name, which is
        // why size() is later stored as the salary item count.
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id,calruleitementry.salaryitem.id,calruleitementry.salaryitem.number,calruleitementry.salaryitem.name,calruleitementry.seq,calruleitementry.salaryitem.calblock,calruleitementry.salaryitem.taxtag",
                new QFilter[]{qFilter});

        String errorMsg = checkCalRuleData(calRuleData, calRuleHisObj.getString("name"));
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            return errorMsg;
        }

        // 前置个税-校验计算规则关联的薪酬项目
        Map<String, String> operationParam = calPayRollTaskVo.getOperationParam();
        // openTaxCal "1" runs the item and scheme checks and can fail; "2" with method "2" only
        // records unreported persons and never fails; any other value skips both.
        if (SWCStringUtils.equals("1", calPayRollTaskVo.getOpenTaxCal())) {

            errorMsg = preCalCheck(calRuleData, taskDyObj, operationParam, extParmaMap);
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                return errorMsg;
            }

        }
        // 前置个税-对接直连前，检查报送状态
        if (SWCStringUtils.equals("2", calPayRollTaskVo.getOpenTaxCal())) {
             // The method flag is read from the rule history object, not from the task.
             String trdTaxCalMethod = calRuleHisObj.getString("trdtaxcalmethod");
             if ("2".equals(trdTaxCalMethod)) {
                 List<Long> calPersonIds = calPayRollTaskVo.getCalPersons();
                 List<Long> notReportedIds = TaxCloudPreCalCheck.getNotReportedCalPersonIds(calPersonIds,
                     calPayRollTaskVo.getCalPayRollTaskId());
                 // Unreported persons do not stop the calculation; their ids are only written to a
                 // per-task cache named caltask_notaxfile_ plus the task id.
                 if (!notReportedIds.isEmpty()) {
                     //未报送的个税试算人员
                     ISWCAppCache appCache = SWCAppCache
                         .get(String.format(Locale.ROOT, "caltask_notaxfile_%s", calPayRollTaskVo.getCalPayRollTaskId()));
                     appCache.put("notReportedCalPersonIds", notReportedIds);
                 }
             }
        }
        // 计算规则含有薪酬项目的数目
        operationParam.put("salaryItemCount", String.valueOf(calRuleData.size()));
        // 计算规则缓存历史id
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));

        // Reaching here means every check passed; the results live only in the operation
        // parameters updated in place above.
        return null;
    }


    /**
     * Two message styles are mixed here: the first template uses %s with String.format, the second
     * {0} and {1} with MessageFormat, so a changed template must keep the placeholder style of its
     * formatter.
     */
    private String checkCalRuleData(DynamicObjectCollection calRuleData, String calRuleName) {
        String msg = null;
        if (calRuleData == null || calRuleData.size() == 0) {
            msg = ResManager.loadKDString("计算规则“%s”没有维护薪酬项目。", "SalaryCalCheckService_1", "swc-hsas-business", new Object[0]);
            return String.format(Locale.ROOT, msg, calRuleName);
        }
        // Fails on the first entry whose salary item number is null, reporting that entry's seq; a
        // missing item on seq 3 of rule A yields row 3 of rule A.
        for (DynamicObject entry : calRuleData) {
            String salaryItemNumber = entry.getString("calruleitementry.salaryitem.number");
            if (null == salaryItemNumber) {
                msg = ResManager.loadKDString("计算规则“{0}”的第{1}行分录的薪酬项目不存在或已删除，请重新维护计算规则。", "SalaryCalCheckService_2", "swc-hsas-business", new Object[0]);
                return MessageFormat.format(msg, calRuleName, entry.getInt("calruleitementry.seq"));
            }
        }
        return null;
    }

    /**
     * 前置个税1.计算规则关联的薪酬项目必须要同时包含税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目
     * 2.校验当前核算任务是否对接了“个税项目映射方案”
     * <p>
     *
     * @param calRuleData    计算规则数据
     * @param task           计算任务
     * @param operationParam 操作参数
     * @param extParmaMap    扩展参数
     */
    private String preCalCheck(DynamicObjectCollection calRuleData, DynamicObject task,
                               Map<String, String> operationParam, Map<String, Object> extParmaMap) {

        // Keyed by salary item id, so an item listed twice in the rule collapses to one entry.
        Map<Long, DynamicObject> taxSourceItemMap = new HashMap(16);
        Map<Long, DynamicObject> taxResultItemMap = new HashMap(16);
        // 是否有非个税计算块（0-个税前非个税，其余-个税后非个税）
        boolean haveNoItemForPreTax = false;
        boolean haveNoItemForAfterTax = false;

        // Classification is exclusive and ordered: taxtag "1" goes to the source map, "2" to the
        // result map, and calblock is consulted only for entries with neither tag, where "0" marks
        // pre-tax and any other value after-tax.
        for (DynamicObject entryObj : calRuleData) {
            if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"), "1")) {
                taxSourceItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"), entryObj);
            } else if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"), "2")) {
                taxResultItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"), entryObj);
            } else if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.calblock"),
                    "0")) {
                haveNoItemForPreTax = true;
            } else {
                haveNoItemForAfterTax = true;
            }
        }

        // All four groups must be non-empty; a rule whose only tax-tagged items are "1" fails
        // because taxResultItemMap stays empty.
        if (!haveNoItemForPreTax || !haveNoItemForAfterTax || taxSourceItemMap.size() == 0 || taxResultItemMap.size() == 0) {
            String msg = ResManager.loadKDString("计算规则“{0}”中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。", "SalaryCalCheckService_3", "swc-hsas-business",
                    new Object[] {calRuleData.get(0).getString("name")});
            return msg;
        }

        // 个税项目方案

        long taxItemSchemeVid = task.getLong("taxitemschemev.id");
        // A zero id is not written; a written value is replaced at the end of checkTaxItemSchema
        // when the matched scheme passes.
        if (0 != taxItemSchemeVid) {
            operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));
        }

        String msg = checkTaxItemSchema(task, taxSourceItemMap, taxResultItemMap, operationParam, extParmaMap);
        if (SWCStringUtils.isNotEmpty(msg)) {
            return msg;
        }

        return null;
    }

    /**
     * 校验当前核算任务的个税项目映射方案
     * 1.当前核算任务有对应的、启用且日期有效的个税项目映射方案
     * 2.个税项目映射方案包含了计算规则中所有的个税源项目和个税结果项目
     *
     * @param task             计算任务
     * @param taxSourceItemMap 个税源项目
     * @param taxResultItemMap 个税结果项目
     * @param operationParam   操作参数
     * @param extParmaMap      扩展参数
     */
    private String checkTaxItemSchema(DynamicObject task, Map<Long, DynamicObject> taxSourceItemMap,
                                      Map<Long, DynamicObject> taxResultItemMap,
                                      Map<String, String> operationParam, Map<String, Object> extParmaMap) {
        // 获取正常 && 启用 && 有效的个税项目方案
        DynamicObject taxProjectSchObj = matchTaxProjSchemeHis(task.getLong("org.id"), task.getLong("country.id"), task.getDate("enddate"));
        // The scheme is matched by the task's org and country and a history version dated on or
        // before the task's end date; no match ends the check with this message.
        if (null == taxProjectSchObj) {
            String msg = ResManager.loadKDString("当前核算任务无对应个税项目映射方案。", "SalaryCalCheckService_4",
                    "swc-hsas-business", new Object[0]);
            return msg;
        }

        DynamicObjectCollection salaryMapEntry = taxProjectSchObj.getDynamicObjectCollection("salarymapentry");
        DynamicObjectCollection taxMapEntry = taxProjectSchObj.getDynamicObjectCollection("taxmapentry");

        // Source items must appear among the scheme's presalaryitem ids and result items among its
        // aftersalaryitem ids; the two lists are never cross-checked.
        List<Long> preItemIdList = salaryMapEntry.stream().map(salaryMap -> salaryMap.getLong("presalaryitem.id")).collect(Collectors.toList());
        List<Long> afterItemIdList = taxMapEntry.stream().map(salaryMap -> salaryMap.getLong("aftersalaryitem.id")).collect(Collectors.toList());

        // Every missing item is collected rather than stopping at the first, so the user sees the
        // whole list at once.
        boolean isMatch = true;
        // 保存校验失败的信息
        List<String> failList = new ArrayList(10);
        for (Map.Entry<Long, DynamicObject> sourceEntry : taxSourceItemMap.entrySet()) {
            if (!preItemIdList.contains(sourceEntry.getKey())) {
                isMatch = false;
                // Each entry reads number：name, joined with a full-width colon.
                failList.add(sourceEntry.getValue().getString("calruleitementry.salaryitem.number") + "："
                    + sourceEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }

        for (Map.Entry<Long, DynamicObject> resultEntry : taxResultItemMap.entrySet()) {
            if (!afterItemIdList.contains(resultEntry.getKey())) {
                isMatch = false;
                failList.add(resultEntry.getValue().getString("calruleitementry.salaryitem.number") + "："
                    + resultEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }

        // 不匹配
        if (!isMatch) {
            String title = MessageFormat.format(
                ResManager.loadKDString("核算任务（{0}）对应的个税项目映射方案“{1}”未包含以下个税源项目/个税结果项目。",
                    "SalaryCalCheckService_6", "swc-hsas-business", new Object[0]),
                task.getString("number"), taxProjectSchObj.getString("name"));
            // Besides the returned message, extParmaMap gets isShowForm, title and the ordered
            // failList for the caller. The message joins a Set copy instead, so its item order is
            // not fixed and duplicates are dropped.
            extParmaMap.put("isShowForm", Boolean.TRUE);
            extParmaMap.put("title", title);
            extParmaMap.put("failList", failList);
            Set<String> failParamSet = failList.stream().collect(Collectors.toSet());
            String msg = MessageFormat.format(
                ResManager.loadKDString("核算任务（{0}）对应的个税项目映射方案“{1}”未包含以下个税源项目/个税结果项目:{2}。",
                    "SalaryCalCheckService_7", "swc-hsas-business", new Object[0]),
                task.getString("number"), taxProjectSchObj.getString("name"), SWCListUtils.join(failParamSet, ","));
            return msg;
        }

        // 操作记录缓存历史个税项目方案id
        operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxProjectSchObj.getLong("id")));
        return null;
    }

    /**
     * Two queries: the first finds current scheme rows for the org and country with status C and
     * enable 1, and the second picks a history version of the first match.
     */
    private DynamicObject matchTaxProjSchemeHis(long orgId, long countryId, Date endDate) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("country", "=", countryId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        BaseDataHisHelper.addHisCurrFilter(filter);

        // Only ids are fetched here; names and map entries come from the versioned row below.
        DynamicObject[] taxProjSchObjArray = helper.query("id", new QFilter[]{filter});

        if (taxProjSchObjArray.length == 0) {
            return null;
        }

        // When several schemes match, the first returned row is used; no ordering is given to the
        // query.
        DynamicObject taxProjSch = taxProjSchObjArray[0];

        // Versions of that scheme whose bsed is on or before endDate and whose datastatus is
        // valid qualify, and sorting by bsed descending makes queryOne return the latest of them.
        QFilter qFilter = new QFilter("boid", "=", taxProjSch.getLong("id"));
        qFilter.and("bsed", "<=", endDate);
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(qFilter);

        return helper.queryOne("id,name,salarymapentry,presalaryitem,taxmapentry,aftersalaryitem", new QFilter[]{qFilter},
                "bsed desc");
    }

}
