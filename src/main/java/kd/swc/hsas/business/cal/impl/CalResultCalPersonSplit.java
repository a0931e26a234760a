/*
 * Sorts calculation persons into named ID groups that decide how each is recalculated, based on
 * each person's calstatus and, for partly calculated or pre-calculation-failed persons, on whether
 * any changed salary item maps to block "1". Both maps come from the constructor or the setters;
 * if either is null or empty, the whole split is handed to DefaultCalPersonSplit. Persons flagged
 * in the task cache as lacking a tax file or an audited tax file are not grouped; each gets a
 * failed detail row appended to calDetailList instead. Grouped persons have calstatus rewritten in
 * place, so callers see the new state on the same objects.
 */
package kd.swc.hsas.business.cal.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员计算情况拆分
 *
 */
public class CalResultCalPersonSplit implements CalPersonSplit {

    /**
     *  人员-薪酬项目变动集合
     */
    private Map<Long, Set<Long>> changeItemMap;

    /**
     * 薪酬项目-计算分段集合
     */
    private Map<Long, String> salaryItemCalBlockMap;

    /**
     * Either map may be null; the split then falls back to the default splitter instead of
     * failing.
     */
    public CalResultCalPersonSplit(Map<Long, Set<Long>> changeItemMap,
                                   Map<Long, String> salaryItemCalBlockMap) {
        this.changeItemMap = changeItemMap;
        this.salaryItemCalBlockMap = salaryItemCalBlockMap;
    }

    /**
     * 将人员根据不同方式进行拆分分类
     *
     * @param calPersonArray 计算人员
     * @param calModeMap 计算方式
     * @param calDetailList 计算明细列表
     * @param openTaxCal 是否启用个税计算
     * @param calTaskId 计算任务ID
     * @param calRecordId 计算记录ID
     * @param param 扩展参数
     * @return 按计算方式分组的人员ID列表
     */
    @Override
    public Map<String, List<Long>> splitCalPersonByCalMode(DynamicObject[] calPersonArray,
                                                           Map<String, String> calModeMap,
                                                           DynamicObjectCollection calDetailList,
                                                           boolean openTaxCal, Long calTaskId, Long calRecordId,Map<String, Object> param) {
        // Both maps are needed to choose between full recalculation and pre-calculation only, so
        // with either one null or empty the default splitter takes over and the tax-file cache
        // below is never read or cleared.
        if (this.changeItemMap == null
                || this.salaryItemCalBlockMap == null
                || this.changeItemMap.isEmpty()
                || this.salaryItemCalBlockMap.isEmpty()) {
            return DefaultCalPersonSplit.getInstance()
                    .splitCalPersonByCalMode(calPersonArray, calModeMap, calDetailList, openTaxCal,
                            calTaskId, calRecordId, param);
        }

        // Every group list is created up front so that each returned key maps to a list, even when
        // it is empty.
        Map<String, List<Long>> calModeGroupIdListMap = new HashMap<>(5);
        List<Long> calOrReCalIdList = new ArrayList<>(10);
        List<Long> onlyPreCalIdList = new ArrayList<>(10);
        List<Long> afterCalIdList = new ArrayList<>(10);
        List<Long> reAfterTaxCalIdList = new ArrayList<>(10);
        List<Long> pushTaxIdList = new ArrayList<>(10);
        //从缓存取出个税档案有问题的人员列表,取出后清除
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "caltask_notaxfile_%s", calTaskId));
        // The cache is scoped per task through the calTaskId in its name; either list may be
        // absent, and that case is handled as empty below.
        List<Long> noTaxFileIdList = cache.get("noTaxFileList", List.class);
        List<Long> noAuditTaxFileIdList = cache.get("noAuditTaxFileList", List.class);
        // Both entries are removed right after reading, so a later split for the same task sees no
        // flagged persons unless the lists are stored again.
        cache.remove("noTaxFileList");
        cache.remove("noAuditTaxFileList");

        if (noTaxFileIdList == null) {
            noTaxFileIdList = new ArrayList<>(0);
        }
        if (noAuditTaxFileIdList == null) {
            noAuditTaxFileIdList = new ArrayList<>(0);
        }
        // Messages are loaded once outside the loop and reused for every flagged person.
        String noTaxFileMsg = ResManager.loadKDString("薪资档案未关联个税档案。", "PreCalCheckService_0",
                "swc-hsas-business", new Object[0]);
        String noAuditTaxFileMsg = ResManager.loadKDString("个税档案不是已审核，请先提交审核。",
                "PreCalCheckService_1", "swc-hsas-business", new Object[0]);

        // Entity metadata is fetched once and passed to getCalDetail for each failed row rather
        // than looked up per person.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        List<Long> pullTaxIdList = new ArrayList<>(10);
        String calState;
        String calMode = null;
        for (DynamicObject calPerson : calPersonArray) {
            //个税档案为空
            if (noTaxFileIdList.contains(calPerson.getLong("id"))) {
                // The missing-tax-file check runs first, so a person in both cached lists gets
                // only this message; flagged persons keep their calstatus and join no group.
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, noTaxFileMsg));
                continue;
            }
            if (noAuditTaxFileIdList.contains(calPerson.getLong("id"))) {
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, noAuditTaxFileMsg));
                continue;
            }
            // A state matched by no branch below, such as CALING, leaves the person unchanged and
            // in no group.
            calState = calPerson.getString("calstatus");
            if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                //待计算
                //没有任何计算中间结果,直接做完整的预计算+计算后结果
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                // An uncalculated person has no intermediate results, so it always goes to the
                // full calculation group.
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                //部分计算
                Set<Long> itemIdSet = this.changeItemMap
                        .getOrDefault(calPerson.getLong("id"), new HashSet<Long>(0));
                // A person missing from changeItemMap yields an empty set, so the flag stays false
                // and the person goes to onlyPreCalIdList. Example: changed items {7, 9} with
                // block map {7:"0", 9:"1"} sets the flag at item 9 and sends the person to
                // calOrReCalIdList.
                boolean containsAfterCalBlock = false;
                for (Long itemId : itemIdSet) {
                    // An item absent from salaryItemCalBlockMap returns null, which never equals
                    // "1", so such items cannot force a full recalculation.
                    if ("1".equals(this.salaryItemCalBlockMap.get(itemId))) {
                        containsAfterCalBlock = true;
                        break;
                    }
                }
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                if (containsAfterCalBlock) {
                    calOrReCalIdList.add(calPerson.getLong("id"));
                } else {
                    onlyPreCalIdList.add(calPerson.getLong("id"));
                }
            } else if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                //全部计算
                calMode = calModeMap.get("caledstate");
                // For fully calculated persons the task-wide caledstate mode picks the branch, not
                // anything on the person: mode "5" sets TAX_CALED and adds the person to
                // reAfterTaxCalIdList, while any other value, including a missing key, sends it to
                // full recalculation.
                if ("5".equals(calMode)) {
                    calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                    reAfterTaxCalIdList.add(calPerson.getLong("id"));
                } else {
                    //需要全部重新计算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    calOrReCalIdList.add(calPerson.getLong("id"));
                }
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())) {
                //获取人员-薪酬项目变动信息
                Set<Long> itemIdSet = this.changeItemMap
                        .getOrDefault(calPerson.getLong("id"), new HashSet<Long>(0));
                //变动项目中是否存在计算后分段的项目
                boolean containsAfterCalBlock = false;
                // Same rule as the partial-calculation branch: a pre-calculation failure is rerun
                // as pre-calculation only unless a changed item maps to block "1".
                for (Long itemId : itemIdSet) {
                    if ("1".equals(this.salaryItemCalBlockMap.get(itemId))) {
                        containsAfterCalBlock = true;
                        break;
                    }
                }
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                if (containsAfterCalBlock) {
                    calOrReCalIdList.add(calPerson.getLong("id"));
                } else {
                    onlyPreCalIdList.add(calPerson.getLong("id"));
                }
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PUSHTAX_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())) {
                // Push, tax-calculation, pull and after-calculation failures, like a completed
                // pre-calculation below, all restart with a full calculation rather than resuming
                // at the failed step.
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PULLTAX_ERROR.getCode())) {
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_CALED.getCode())) {
                //预计算完成
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                calOrReCalIdList.add(calPerson.getLong("id"));
            }
        }
        calModeGroupIdListMap.put("calOrReCalIdList", calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList", onlyPreCalIdList);
        calModeGroupIdListMap.put("afterCalIdList", afterCalIdList);
        calModeGroupIdListMap.put("pushTaxIdList", pushTaxIdList);
        calModeGroupIdListMap.put("pullTaxIdList", pullTaxIdList);
        // Gets its own empty list so that this key is present like the others.
        calModeGroupIdListMap.put("directTaxCalIdList", new ArrayList<>(0));
        calModeGroupIdListMap.put("reAfterTaxCalIdList", reAfterTaxCalIdList);
        return calModeGroupIdListMap;
    }

    /**
     * Builds an unsaved hsas_caldetail row that records a check failure for one person; the caller
     * only appends it to calDetailList, and nothing here saves it.
     */
    private DynamicObject getCalDetail(DynamicObject calPerson, DynamicObjectType type,
                                       Long calTaskId, Long calRecordId, String failMsg) {
        DynamicObject calDetail = (DynamicObject) type.createInstance();
        calDetail.set("calpersonid", calPerson.getLong("id"));
        // Reads the ID through the person's salaryfile reference rather than storing the reference
        // itself.
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("record", calRecordId);
        calDetail.set("batch", 0L);
        calDetail.set("caltask", calTaskId);
        calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
        calDetail.set("failtype", FailureTypeEnum.CHECK_FAIL.getCode());
        calDetail.set("errorelement", "-");
        calDetail.set("failmsg", failMsg);
        // Creator and modifier are both the current request user; the two separate new Date()
        // calls can differ by a few milliseconds.
        calDetail.set("creator", RequestContext.get().getCurrUserId());
        calDetail.set("createtime", new Date());
        calDetail.set("modifier", RequestContext.get().getCurrUserId());
        calDetail.set("modifytime", new Date());
        return calDetail;
    }

    public Map<Long, Set<Long>> getChangeItemMap() {
        return changeItemMap;
    }

    /**
     * Replacing a map after construction changes the next split, including whether it falls back
     * to the default splitter.
     */
    public void setChangeItemMap(Map<Long, Set<Long>> changeItemMap) {
        this.changeItemMap = changeItemMap;
    }

    public Map<Long, String> getSalaryItemCalBlockMap() {
        return salaryItemCalBlockMap;
    }

    public void setSalaryItemCalBlockMap(Map<Long, String> salaryItemCalBlockMap) {
        this.salaryItemCalBlockMap = salaryItemCalBlockMap;
    }
}
