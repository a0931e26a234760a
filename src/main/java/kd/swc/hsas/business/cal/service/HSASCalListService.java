/*
 * Runs the audit and un-audit lifecycle of salary calculation records (hsas_calperson) and keeps
 * their pay details (hsas_paydetail), cost allocation data and approval bill entries in step with
 * them. doAudit marks records audited and, for task type "0", updates salary file calculation time
 * records. doUnAudit reverses the status, then hands pay details to abandonPayDetail, which chains
 * getPayDetailUnAuditStatusMap, setPayDetailAbandon and dealPayDetailUnAudit, and clears
 * allocation details. The remaining public methods classify records before calculation results are
 * deleted and then abandon or delete their pay details by category. Abandoned pay details are
 * never deleted; they keep abandonedstatus, a reason text, the modifier and the modify time.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Holds no state apart from the logger, so each caller can create its own instance.
 */
public class HSASCalListService {

    public final Log log = LogFactory.getLog(HSASCalListService.class);

    /**
     * Marker status meaning "delete this pay detail". It also serves as the starting value when
     * the lowest status per calculation record is chosen, so any reason code that sorts below "99"
     * replaces it.
     */
    private static final String KEY_DELETE_STATUS = "99";

    /**
     * 审核
     *
     * @param checkedDyObjs     hsas_calperson
     * @param taxCalEnableStatus 是否启用个税计算
     */
    @Deprecated
    public void doAudit(DynamicObject[] checkedDyObjs, Boolean taxCalEnableStatus) {
        // taxCalEnableStatus 个税计算状态
        doAudit(checkedDyObjs, taxCalEnableStatus, "0");
    }

    /**
     * Expects a non-empty array whose records all belong to one calculation task, because scene,
     * period, task type and task id are read from the first element only. taxCalEnableStatus is
     * unboxed, so it must not be null. needCreate "1" enables creation of retro events; any other
     * value skips that step.
     */
    public void doAudit(DynamicObject[] checkedDyObjs, Boolean taxCalEnableStatus, String needCreate) {
        // taxCalEnableStatus 个税计算状态
        List<Long> salaryFileIdList = new ArrayList<>(checkedDyObjs.length);
        DynamicObject personObj = checkedDyObjs[0];
        Long sceneId = personObj.getLong("caltask.payrollscene.id");
        Long periodId = personObj.getLong("caltask.period.id");
        String taskType = personObj.getString("caltask.tasktype");
        Long taskId = personObj.getLong("caltask.id");
        List<Long> personIdList = new ArrayList<>(checkedDyObjs.length);
        // Every record is set to AUDIT in memory. The salary file ids and record ids are collected
        // in the same pass.
        for (DynamicObject dynamicObject : checkedDyObjs) {
            dynamicObject.set("calstatus", CalStateEnum.AUDIT.getCode());
            if (taxCalEnableStatus) {
                // Tax status moves to CONFIRM only when tax calculation is enabled; otherwise the
                // tax status is left as it is.
                dynamicObject.set("taxstatus", TaxStateEnum.CONFIRM.getCode());
            }
            salaryFileIdList.add(dynamicObject.getLong("salaryfile.id"));
            personIdList.add(dynamicObject.getLong("id"));
        }
        // 回溯更新没事件则创建回溯事件
        if (SWCStringUtils.equals("1", needCreate)) {
            // Retro events are created before the records are saved.
            RetroCalService retroCalService = new RetroCalService();
            Map<Long, String> fileNumberPersonMap = retroCalService.checkPersonHasCalRecordChange(taskId, personIdList);
            // A retro event is created only for the salary file numbers returned in the map's key
            // set; an empty or null map creates nothing.
            if (MapUtils.isNotEmpty(fileNumberPersonMap)) {
                retroCalService.createRetroEventForAudit(fileNumberPersonMap.keySet(), taskId);
            }
        }
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // All changed records are written back in one batch update.
        calTableHelper.update(checkedDyObjs);
        // 更新薪资档案的计算时间记录
        if (SWCStringUtils.equals("0", taskType)) {
            RetroCalService retroCalService = new RetroCalService();
            // Flag "1" marks the audit side of the calculation time record; doUnAudit passes "2"
            // for the same salary files.
            retroCalService.updateSalaryFileCalTimeRecordForAudit(salaryFileIdList, sceneId, periodId, "1");
        }
    }

    /**
     * 反审核
     *
     * @param checkedDyObjs      hsas_calperson
     * @param allotCalResultIds  已分摊的数据
     * @param taxCalEnableStatus 是否启用个税计算
     */
    public void doUnAudit(DynamicObject[] checkedDyObjs, String[] allotCalResultIds, Boolean taxCalEnableStatus) {
        // Ids of records whose approval was rejected; their approval bill entries are reset at the
        // end through updateApproveBillEnt.
        Set<Long> needUpdateApproveEntId = new HashSet<>(16);
        List<Long> delPayDetailIdsList = new ArrayList<>(checkedDyObjs.length);
        List<Long> prepayPayDetailIdsList = new ArrayList<>(checkedDyObjs.length);
        List<Long> calPersonIds = new ArrayList<>(checkedDyObjs.length);
        List<Long> salaryFileIdList = new ArrayList<>(checkedDyObjs.length);
        // Stays empty when no allocated result ids are passed, which turns the allocation branch
        // off.
        List<Long> allotCalResultIdList = new ArrayList<>(10);
        if (allotCalResultIds != null) {
            // Each id string is parsed with Long.parseLong, so a non-numeric entry throws
            // NumberFormatException before any record is changed.
            allotCalResultIdList = Arrays.asList(allotCalResultIds).stream().map(Long::parseLong).collect(Collectors.toList());
        }
        List<Long> allotCalPersonIds = new ArrayList<>(10);
        // Each record is sorted into lists in this one pass. Those lists drive the pay detail,
        // allocation and approval steps that follow.
        for (DynamicObject dynamicObject : checkedDyObjs) {
            String calState = dynamicObject.getString("calstatus");
            String onHoldStatus = dynamicObject.getString("onholdstatus");
            String payState = dynamicObject.getString("paystatus");
            // 审批不通过的记录需更新审批单分录状态
            if (CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)) {
                needUpdateApproveEntId.add(dynamicObject.getLong("id"));
                dynamicObject.set("calstatus", CalStateEnum.ALL_CALED.getCode());
            }
            // Because && binds tighter than ||, this reads as AUDIT, or released on-hold status
            // together with APPROVALED. Either case drops back to ALL_CALED.
            if (CalStateEnum.AUDIT.getCode().equals(calState)
                    || String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)
                    && CalStateEnum.APPROVALED.getCode().equals(calState)) {
                dynamicObject.set("calstatus", CalStateEnum.ALL_CALED.getCode());
            }
            // 未发放的记录按是否暂缓发放分别处理发放明细
            if (String.valueOf(PayStateEnum.UNPAY.getCode()).equals(payState)) {
                // Only unpaid records have their pay status reset later. Released on-hold ones go
                // to delPayDetailIdsList, where only their on-hold status is updated; the rest go
                // to prepayPayDetailIdsList, whose details are abandoned or deleted.
                calPersonIds.add(dynamicObject.getLong("id"));
                if (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)) {
                    delPayDetailIdsList.add(dynamicObject.getLong("id"));
                } else {
                    prepayPayDetailIdsList.add(dynamicObject.getLong("id"));
                }
            }
            if (taxCalEnableStatus) {
                // With tax calculation enabled, the status becomes ALL_CALED whatever the branches
                // above decided, and the tax status goes back to PULLED.
                dynamicObject.set("calstatus", CalStateEnum.ALL_CALED.getCode());
                dynamicObject.set("taxstatus", TaxStateEnum.PULLED.getCode());
            }
            salaryFileIdList.add(dynamicObject.getLong("salaryfile.id"));
            // A record counts as allocated when its calresultid is among the passed ids; those
            // records get allocation cleanup below.
            if (!SWCListUtils.isEmpty(allotCalResultIdList) && allotCalResultIdList.contains(dynamicObject.getLong("calresultid"))) {
                // 处理分摊的数据
                allotCalPersonIds.add(dynamicObject.getLong("id"));
            }
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Records are saved before pay detail handling, because abandonPayDetail reloads them and
        // updates paystatus separately.
        calPersonHelper.update(checkedDyObjs);

        // Pay details are handled for every unpaid record, whether or not tax or allocation steps
        // apply.
        abandonPayDetail(calPersonIds, delPayDetailIdsList, prepayPayDetailIdsList, calPersonHelper);
        // 分摊的数据处理
        if (!SWCListUtils.isEmpty(allotCalPersonIds)) {
            // key:calPersonId value:CalResultId
            Map<Long, Long> releaseMap = queryReleaseStatusByIds(allotCalPersonIds);
            // Keys are allocated records whose on-hold status is released. Their allocation
            // details are kept, and only their on-hold status is updated.
            List<Long> releaseObjIds = new ArrayList<>(releaseMap.keySet());
            List<Long> notReleaseObjsIds = new ArrayList<>(allotCalPersonIds.size());
            // When no allocated record is released, every passed calculation result id is taken as
            // not released.
            if (CollectionUtils.isEmpty(releaseMap)) {
                notReleaseObjsIds.addAll(allotCalResultIdList);
            } else {
                for (Long allotCalResultId : allotCalResultIdList) {
                    if (!releaseMap.containsValue(allotCalResultId)) {
                        notReleaseObjsIds.add(allotCalResultId);
                    }
                }
            }

            // 删除未暂缓发放记录的分摊明细
            QFilter calPersonIdFilter = new QFilter("caltableid", QCP.in, notReleaseObjsIds);

            // Allocation details are matched on caltableid against the collected ids and removed
            // in one call.
            DeleteServiceHelper.delete("pcs_allotdetail", new QFilter[]{calPersonIdFilter});


            // 删除已无分摊明细的分摊任务，更新分摊的暂缓发放状态
            boolean enableCost = CostHelper.isEnableCost();
            // The allocation task cleanup runs only when cost allocation is enabled. It uses the
            // task of the first record.
            if (enableCost) {

                DynamicObject calPerson = checkedDyObjs[0];
                long taskId = calPerson.getLong("caltask.id");
                // A task id of 0 means the record has no task, so nothing is counted or deleted.
                if (taskId != 0) {
                    SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
                    QFilter filter = new QFilter("caltask.id", "=", taskId);
                    // 查询分摊任务下是否有分摊明细
                    int count = allotDetailHelper.count(new QFilter[]{filter});
                    // An allocation task is deleted only when none of its allocation details
                    // remain after the deletion above.
                    if (count < 1) {
                        SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
                        allotTaskHelper.deleteByFilter(new QFilter[]{filter});
                    }
                }
            }
            if (!releaseObjIds.isEmpty()) {
                AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
                // Released records keep their allocation details; only their on-hold status is
                // changed there.
                allotDetailHelper.updateOnHoldStatus(releaseObjIds);
            }
            // Every allocated record, released or not, gets allotstatus "A".
            updateCalAllotStatus(allotCalPersonIds);
        }

        updateApproveBillEnt(needUpdateApproveEntId);
        // Scene, period, task type and start date are again taken from the first record, on the
        // same single-task assumption as doAudit.
        DynamicObject personObj = checkedDyObjs[0];
        Long sceneId = personObj.getLong("caltask.payrollscene.id");
        Long periodId = personObj.getLong("caltask.period.id");
        String taskType = personObj.getString("caltask.tasktype");
        Date startdate = personObj.getDate("caltask.startdate");
        if (SWCStringUtils.equals("0", taskType)) {
            RetroCalService retroCalService = new RetroCalService();
            // Flag "2" records the un-audit. The retro events are then removed by salary file,
            // scene and the task start date.
            retroCalService.updateSalaryFileCalTimeRecordForAudit(salaryFileIdList, sceneId, periodId, "2");
            // 删除回溯事件
            retroCalService.deleteRetroEventCreatedByAudit(salaryFileIdList, sceneId, startdate);
        }

    }

    /**
     * 反审核时废弃或删除薪酬发放明细，并重置薪资发放记录的发放状态
     *
     * @param calPersonIds 要更新的薪资发放记录id
     */
    private void abandonPayDetail(List<Long> calPersonIds, List<Long> delPayDetailIdsList, List<Long> prepayPayDetailIdsList, SWCDataServiceHelper calPersonHelper) {
        // Only details of unpaid records that are not released and not yet abandoned are loaded
        // (abandonedstatus false or null). Released records are handled only through the on-hold
        // status update below.
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", QCP.in, prepayPayDetailIdsList);
        QFilter abandonedFilter = new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", QCP.is_null, null));
        filter.and(abandonedFilter);
        DynamicObject[] payDetailArray = payDetailHelper.query(
                "calpersonid,bankofferstatus,agencypaystate,acctmodifybill,onholdstatus,abandonedstatus,modifytime,modifier,abandonedres,approvebill", new QFilter[]{filter}
        );
        // Each calculation record gets one status covering all of its details; see
        // setPayDetailUnAuditStatus.
        Map<Long, String> payDetailStatusMap = getPayDetailUnAuditStatusMap(payDetailArray);
        List<Long> payDetailIdNeedDelete = new ArrayList<>(10);
        // The order matters: the details are first changed in memory, then dealPayDetailUnAudit
        // saves the whole array and deletes the ids collected here.
        setPayDetailAbandon(payDetailIdNeedDelete, payDetailStatusMap, payDetailArray);
        dealPayDetailUnAudit(payDetailIdNeedDelete, payDetailArray);
        if (!delPayDetailIdsList.isEmpty()) {
            HSASCalListHelper hsasCalListHelper = new HSASCalListHelper();
            hsasCalListHelper.updateOnHoldStatus(delPayDetailIdsList);
        }
        // 批量更新hsas_calperson
        QFilter caltableFilter = new QFilter("id", QCP.in, calPersonIds);
        // The records are reloaded with only paystatus and reset to UNCREATE, so the earlier batch
        // update of calstatus is not overwritten.
        DynamicObject[] caltableDelArr = calPersonHelper.query("paystatus", new QFilter[]{caltableFilter});
        for (DynamicObject dynamicObject : caltableDelArr) {
            dynamicObject.set("paystatus", PayStateEnum.UNCREATE.getCode());
        }
        calPersonHelper.update(caltableDelArr);
    }

    /**
     * Checks are tried in a fixed order for each detail: an invalidated bank offer gives
     * OFFER_END_UNAUDIT, then an account modify bill gives ACCOUNT_MODIFY_UNAUDIT, then an
     * approval bill with status "F" from a pay-detail template gives UNAUDIT. Anything else gets
     * the delete marker.
     */
    private Map<Long, String> getPayDetailUnAuditStatusMap(DynamicObject[] payDetailArray) {
        Map<Long, String> payDetailStatusMap = new HashMap<>(16);
        // Keyed by calpersonid, so when a record has several details the last one put here decides
        // which approval bill is checked for all of them.
        Map<Long, DynamicObject> approveBillDyMap = new HashMap<>(16);
        for (DynamicObject payDetail : payDetailArray) {
            approveBillDyMap.put(payDetail.getLong("calpersonid"), payDetail.getDynamicObject("approvebill"));
        }
        for (DynamicObject payDetail : payDetailArray) {
            if (BankOfferEnum.INVALIDED.getCode().equals(payDetail.getString("bankofferstatus"))) {
                setPayDetailUnAuditStatus(payDetailStatusMap, payDetail.getLong("calpersonid"), PayDetailAbandonReasonEnum.OFFER_END_UNAUDIT.getCode());
            } else if (payDetail.getLong("acctmodifybill.id") != 0) {
                setPayDetailUnAuditStatus(payDetailStatusMap, payDetail.getLong("calpersonid"), PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_UNAUDIT.getCode());
            } else {
                DynamicObject approveBillDy = approveBillDyMap.get(payDetail.getLong("calpersonid"));
                if (approveBillDy != null) {
                    Long approveBillId = approveBillDy.getLong("id");
                    // An approval bill id of 0 means no bill, and the detail falls through to the
                    // delete marker.
                    if (0 != approveBillId) {
                        // 根据审批单模板判断是否为发放明细审批
                        Long approveBillTplId = approveBillDy.getLong("approvebilltpl.id");
                        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
                        QFilter qfilter = new QFilter("id", QCP.equals, approveBillTplId);
                        String selectProperties = SWCEntityServiceHelper.getSelectProperties("hsas_approvebilltpl");
                        // The template is loaded with one query for each detail that has a bill,
                        // to decide whether it is a pay-detail approval.
                        DynamicObject approveBillTplDy = helper.queryOne(selectProperties, new QFilter[]{qfilter});
                        Boolean isPayDetail = ApproveBillService.isPayDetail(approveBillTplDy);
                        String billStatus = approveBillDy.getString("billstatus");
                        log.info("billStatus = {}, isPayDetail = {}", billStatus, isPayDetail);
                        // 审批单状态为F且为发放明细审批时，明细需废弃
                        if ("F".equals(billStatus) && isPayDetail) {
                            setPayDetailUnAuditStatus(payDetailStatusMap, payDetail.getLong("calpersonid"), PayDetailAbandonReasonEnum.UNAUDIT.getCode());
                            // Skips the delete marker so that the UNAUDIT reason stays in place.
                            continue;
                        }
                    }
                }
                // 其余明细待删除
                setPayDetailUnAuditStatus(payDetailStatusMap, payDetail.getLong("calpersonid"), KEY_DELETE_STATUS);
            }
        }
        return payDetailStatusMap;
    }

    /**
     * 同一计算结果的多条明细取较小的状态码
     *
     * @param payDetailStatusMap key calPersonId
     * @param calPersonId        需要更新的calPersonId
     * @param status             可更新的新状态
     */
    private void setPayDetailUnAuditStatus(Map<Long, String> payDetailStatusMap, Long calPersonId, String status) {
        // Keeps the lexicographically smaller code, with "99" as the default. For example, a first
        // call with "2" compares "99" with "2", and since "99" sorts higher, "2" is stored. A
        // later call with "99" compares "2" with "99" and keeps "2". So one detail that must be
        // abandoned makes every detail of that record be abandoned. The comparison is on strings,
        // not numbers.
        String unAuditStatus = payDetailStatusMap.getOrDefault(calPersonId, KEY_DELETE_STATUS);
        payDetailStatusMap.put(calPersonId, unAuditStatus.compareTo(status) < 0 ? unAuditStatus : status);
    }

    /**
     * Only changes objects in memory; dealPayDetailUnAudit saves them.
     */
    private void setPayDetailAbandon(List<Long> payDetailIdNeedDelete, Map<Long, String> payDetailStatusMap, DynamicObject[] payDetailArray) {
        // 不删除的明细置为废弃，删除要删除的
        for (DynamicObject payDetail : payDetailArray) {
            // Status is looked up by the detail's calculation record, so every detail of one
            // record gets the same treatment.
            String status = payDetailStatusMap.get(payDetail.getLong("calpersonid"));
            if (KEY_DELETE_STATUS.equals(status)) {
                // 待删除明细
                payDetailIdNeedDelete.add(payDetail.getLong("id"));
            } else {
                // 将明细置为废弃，废弃原因为当前状态
                payDetail.set("abandonedstatus", Boolean.TRUE);
                payDetail.set("modifytime", new Date());
                payDetail.set("modifier", RequestContext.get().getCurrUserId());
                // The stored reason is the description of the chosen code, not the code itself.
                payDetail.set("abandonedres", PayDetailAbandonReasonEnum.getDesc(status));
            }
        }
    }

    private void dealPayDetailUnAudit(List<Long> payDetailIdNeedDelete, DynamicObject[] payDetailArray) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // 保存已废弃单据
        helper.save(payDetailArray);
        if (payDetailIdNeedDelete == null || payDetailIdNeedDelete.isEmpty()) {
            return;
        }
        // 仅删除未废弃、未导出银行报盘且无账户修改单的明细
        QFilter filter = new QFilter("id", QCP.in, payDetailIdNeedDelete);
        // 废弃的不能删除
        filter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        QFilter abandonedFilter = new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", QCP.is_null, null));
        filter.and(abandonedFilter);
        filter.and(new QFilter("bankofferstatus", QCP.equals, BankOfferEnum.UNDEXPORT.getCode()));
        // An id of 0 is how the query expresses "no account modify bill".
        QFilter modifyBillFilter = new QFilter("acctmodifybill", QCP.equals, 0L);
        filter.and(modifyBillFilter);
        helper.deleteByFilter(new QFilter[]{filter});

    }

    /**
     * Resets the audit status of approval bill entries whose fcaltableid matches the given
     * calculation record ids. It uses plain SQL with bound parameters.
     */
    public void updateApproveBillEnt(Set<Long> updateEntIds) {
        // The early return avoids building an empty "in ()" clause.
        if (updateEntIds.isEmpty()) {
            return;
        }
        StringBuilder stateSql = new StringBuilder(
                "update t_hsas_approvebillent " + "set fauditstatus = '1' " + "where fcaltableid in (");
        Object[] entryIds = updateEntIds.toArray();
        // One placeholder is added per id, with commas only between them; three ids give "in
        // (?,?,?)".
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        // The ids are bound in the array's order, matching the placeholders one to one.
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * Loads only the allotstatus field for the given records and writes "A" back in one batch.
     */
    private void updateCalAllotStatus(List<Long> allotElimiIds) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", QCP.in, allotElimiIds);
        DynamicObject[] calPersonDelArr = calTableHelper.query("allotstatus", new QFilter[]{calPersonFilter});
        for (int i = 0; i < calPersonDelArr.length; i++) {
            calPersonDelArr[i].set("allotstatus", "A");
        }
        calTableHelper.update(calPersonDelArr);
    }

    /**
     * 带上权限过滤查询
     *
     * @param filters 权限过滤filter
     * @return 查询的结果集
     */
    public DynamicObject[] queryCalTableForShowDetail(QFilter[] filters) {
        // Permission filtering depends entirely on the filters the caller passes; none is added
        // here.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,salaryfile.employee.empnumber,caltask.number,paystatus,onholdstatus,belongperiod";
        return helper.query(selectProperties, filters);
    }

    /**
     * 根据计算结果id集合判断是否存在已进入发放流程或暂缓发放状态不为空的薪资发放记录
     */
    public Boolean isExsitCalTableForShowDetail(List<Long> calPersonIds) {
        // Returns true if at least one of the given records either has one of the five pay states
        // or has an on-hold status other than a single space.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", QCP.in, calPersonIds);
        List<String> payStatus = Arrays.asList(PayStateEnum.UNPAY.getCode(),
                PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode(),
                PayStateEnum.PREPAREPAY.getCode(), PayStateEnum.PAYFAIL.getCode());
        QFilter status = new QFilter("paystatus", QCP.in, payStatus);
        // 暂缓发放状态不等于 " "
        status.or(new QFilter("onholdstatus", "!=", " "));
        return helper.isExists(new QFilter[]{filter, status});

    }

    /**
     * 废弃或删除薪酬发放明细记录，删除条件：
     * 1.calpersonid
     * 2.onholdstatus 不为废弃
     * 3.abandonedstatus 为 false 或为空
     *
     * @param notReleasePkList 要删除的薪酬发放明细记录
     * @return 始终返回 true
     */
    public boolean deletePayDetail(List<Long> notReleasePkList, List<Long> releasePkList,
                                   Set<Long> bankOfferInvalidedIds, Set<Long> acctModifyCalTableIds) {
        // 根据不同类型id 设置废弃内容
        // 因账户修改取消计算结果
        if (null != acctModifyCalTableIds && !acctModifyCalTableIds.isEmpty()) {
            // Abandoning runs first. The later delete excludes abandoned details, so those just
            // abandoned here are not deleted.
            setPayDetailAbandonedByAcctModify(acctModifyCalTableIds);
        }
        // 因bankOfferStatus为非未导出取消计算结果
        if (null != bankOfferInvalidedIds && !bankOfferInvalidedIds.isEmpty()) {
            // These details are matched on caltableid, unlike the calpersonid match used for the
            // account modify case.
            setPayDetailAbandoned(bankOfferInvalidedIds);
        }

        // Details that are abandoned, or on hold as abandoned, are kept; every other detail of
        // these records is deleted.
        if (null != notReleasePkList && !notReleasePkList.isEmpty()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            QFilter filter = new QFilter("calpersonid", QCP.in, notReleasePkList);
            filter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
            QFilter abandonedFilter = new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE);
            abandonedFilter.or(new QFilter("abandonedstatus", QCP.is_null, null));
            filter.and(abandonedFilter);
            helper.deleteByFilter(new QFilter[]{filter});
        }
        if (null != releasePkList && !releasePkList.isEmpty()) {
            HSASCalListHelper hsasCalListHelper = new HSASCalListHelper();
            // Released records have their details kept; only their on-hold status changes.
            hsasCalListHelper.updateOnHoldStatus(releasePkList);
        }
        return true;
    }

    /**
     * 计算列表删除计算结果，同步薪酬发放明细状态
     *
     * @param calPersonIdList 根据计算结果的「主键ID」
     */
    public void deleteAndAbandonedPayDetailByCalPersonDeleteDetail(Set<Long> calPersonIdList) {
        // Loads the records' non-abandoned details, then decides per record whether to abandon or
        // delete them.
        DynamicObject[] payDetails = queryPayDetailsForDelete(calPersonIdList);
        deleteAndAbandonedPayDetailByCalPersonDeleteDetail(payDetails);
    }

    /**
     * 查询发放明细
     *
     * @param calPersonIdList 计算结果
     * @return 发放明细
     */
    public DynamicObject[] queryPayDetailsForDelete(Set<Long> calPersonIdList) {
        SWCDataServiceHelper payDetailDataServiceHelper =
                new SWCDataServiceHelper("hsas_paydetail");
        QFilter calPersonIdsFilter = new QFilter("calpersonid", QCP.in, calPersonIdList);
        // Only rows whose abandonedstatus is exactly false are returned; rows where it is null are
        // not matched by this filter.
        calPersonIdsFilter.and(new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE));
        return payDetailDataServiceHelper.query(
                "id,paystate,agencypaystate,onholdstatus,bankofferstatus,calpersonid,abandonedstatus,abandonedres,"
                        + "acctmodifybill.billstatus,acctmodifybill.id,modifytime,modifier,approvebill.billstatus,"
                        + "ismustbankcard,perbankcard.id",
                new QFilter[]{calPersonIdsFilter});
    }

    /**
     * 计算列表删除计算结果明细时，同步废弃或删除薪酬发放明细
     *
     * @param payDetails 删除计算列表删除计算结果明细薪酬发放明细
     */
    public void deleteAndAbandonedPayDetailByCalPersonDeleteDetail(DynamicObject[] payDetails) {
        // Decided per calculation record: if any one detail meets a condition below, every detail
        // of that record is abandoned. Otherwise all of them are deleted.
        Set<Long> needAbandonedCalPersonIdSet = new HashSet<>(16);
        for (DynamicObject payDetail : payDetails) {
            Long calPersonId = payDetail.getLong("calpersonid");
            // A record that is already marked needs no further checks.
            if (needAbandonedCalPersonIdSet.contains(calPersonId)) {
                continue;
            }
            // A released on-hold detail whose agencypaystate is "1" marks its record.
            if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()),
                    payDetail.getString("onholdstatus")) &&
                    SWCStringUtils.equals("1", payDetail.getString("agencypaystate"))) {
                needAbandonedCalPersonIdSet.add(calPersonId);
                continue;
            }
            if (payDetail.getLong("acctmodifybill.id") !=0) {
                needAbandonedCalPersonIdSet.add(calPersonId);
                continue;
            }
            if (SWCStringUtils.equals(BankOfferEnum.INVALIDED.getCode(), payDetail.getString("bankofferstatus"))) {
                needAbandonedCalPersonIdSet.add(calPersonId);
                continue;
            }
            // A failed payment also keeps the details as abandoned rather than deleted.
            if (SWCStringUtils.equals(payDetail.getString("paystate"), PayStateEnum.PAYFAIL.getCode())) {
                needAbandonedCalPersonIdSet.add(calPersonId);
                continue;
            }
            if (SWCStringUtils.equals(payDetail.getString("approvebill.billstatus"), "F")) {
                needAbandonedCalPersonIdSet.add(calPersonId);
            }
        }
        List<DynamicObject> abandonedList = new ArrayList<>(needAbandonedCalPersonIdSet.size());
        List<Long> payDetailIds = new ArrayList<>(payDetails.length);
        for (DynamicObject payDetail : payDetails) {
            Long calPersonId = payDetail.getLong("calpersonid");
            if (needAbandonedCalPersonIdSet.contains(calPersonId)) {
                abandonedList.add(payDetail);
                // The detail is changed in memory and saved with the others in one call below.
                abandonedPayDetail(payDetail);
                continue;
            }
            payDetailIds.add(payDetail.getLong("id"));
        }
        SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Abandoned details are saved before any deletes. An empty array is still passed to save.
        payDetailDataServiceHelper.save(abandonedList.toArray(new DynamicObject[0]));
        if (!payDetailIds.isEmpty()) {
            // Deletes run in chunks of 1000 ids; for example, 2500 ids give three deletes of 1000,
            // 1000 and 500.
            SWCListUtils.split(payDetailIds, 1000).forEach((ids) -> {
                QFilter filter = new QFilter("id", QCP.in, ids);
                payDetailDataServiceHelper.deleteByFilter(new QFilter[]{filter});
            });
        }
    }

    /**
     * 根据条件过滤薪资发放记录，筛选出因账户修改而引起的无效薪资发放记录
     *
     * @param list 要查询的薪资记录id
     * @return 筛选出的因账户修改而引起的无效薪资发放记录
     */
    public Set<Long> acctModifyIds(List<Long> list) {
        // Collects distinct records that have a detail which is not abandoned, not released on
        // hold and linked to an account modify bill.
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", QCP.in, list);
        QFilter abandonedFilter = new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", QCP.is_null, null));
        filter.and(abandonedFilter);
        QFilter releaseFilter = new QFilter("onholdstatus", "!=",
                String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        filter.and(releaseFilter);
        QFilter modifyBillFilter = new QFilter("acctmodifybill", QCP.not_equals, 0L);
        filter.and(modifyBillFilter);
        DynamicObject[] dynamicObjects = calPayDetailHelper.query("calpersonid", new QFilter[]{filter});
        Set<Long> calPersonIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            calPersonIds.add(calPersonId);
        }
        return calPersonIds;
    }

    /**
     * 根据条件过滤薪资发放记录，筛选出银行报盘状态非未导出且未导出银行报盘的薪资发放记录
     *
     * @param list 薪资记录id
     * @return 筛选出的因银行报盘状态而无效的薪资发放记录
     */
    public Set<Long> bankOfferInvalidedIds(List<Long> list) {
        // Looks at details that are not abandoned, have no account modify bill and have a bank
        // offer status other than UNDEXPORT. Each is split into exported and other statuses.
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", QCP.in, list);
        QFilter abandonedFilter = new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", QCP.is_null, null));
        filter.and(abandonedFilter);
        filter.and(new QFilter("bankofferstatus", QCP.not_equals, BankOfferEnum.UNDEXPORT.getCode()));
        QFilter modifyBillFilter = new QFilter("acctmodifybill", QCP.equals, 0L);
        filter.and(modifyBillFilter);
        DynamicObject[] dynamicObjects = calPayDetailHelper
                .query("calpersonid,bankofferstatus", new QFilter[]{filter});
        Set<Long> calPersonIds = new HashSet<>(16);
        Set<Long> calPersonIdBankOfferExports = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            String bankOfferStatus = dynamicObject.getString("bankofferstatus");
            if (BankOfferEnum.getBankOfferExportArray().contains(bankOfferStatus)) {
                calPersonIdBankOfferExports.add(calPersonId);
            } else {
                calPersonIds.add(calPersonId);
            }
        }
        // A record with any exported detail is dropped. If record 7 has one exported detail and
        // one in another status, it is added to both sets and then removed, so only records with
        // no exported detail remain.
        calPersonIds.removeAll(calPersonIdBankOfferExports);
        return calPersonIds;
    }

    /**
     * 根据calPersonId查询存在已导出银行报盘且未废弃的薪酬发放明细的记录
     */
    public Set<Long> getBankOfferExportedIds(List<Long> list) {
        // Only details whose abandonedstatus is exactly false are counted; null does not match.
        QFilter unableFilter = new QFilter("calpersonid", QCP.in, list);
        unableFilter.and(new QFilter("bankofferstatus", QCP.in, BankOfferEnum.getBankOfferExportArray()));
        unableFilter.and(new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE));
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] query = calPayDetailHelper.query("calpersonid", new QFilter[]{unableFilter});
        Set<Long> calPersonIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            long calPersonId = dynamicObject.getLong("calpersonid");
            calPersonIds.add(calPersonId);
        }
        return calPersonIds;
    }

    /**
     * Changes the detail in memory only; the caller must save it. The reason is always
     * DELETE_DETAIL_ABANDON.
     */
    private static void abandonedPayDetail(DynamicObject payDetail) {
        payDetail.set("abandonedstatus", Boolean.TRUE);
        payDetail.set("modifytime", new Date());
        payDetail.set("modifier", RequestContext.get().getCurrUserId());
        payDetail.set("abandonedres",
                PayDetailAbandonReasonEnum.DELETE_DETAIL_ABANDON.getDesc());
        String holdStatus = payDetail.getString("onholdstatus");
        // 暂缓发放的明细同时将暂缓发放状态置为废弃
        if (StringUtils.equals(holdStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
            payDetail.set("onholdstatus", String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
        }
    }

    /**
     * Every detail of the given records is loaded, with no filter on abandoned state, so already
     * abandoned ones get a new reason, time and modifier too.
     */
    private void setPayDetailAbandonedByAcctModify(Set<Long> ids) {
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", QCP.in, ids);
        DynamicObject[] dynamicObjects = calPayDetailHelper
                .query("id,caltableid,abandonedstatus,abandonedres,modifytime,modifier", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("abandonedstatus", Boolean.TRUE);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_UNAUDIT.getDesc());
        }
        calPayDetailHelper.update(dynamicObjects);
    }

    private void setPayDetailAbandoned(Set<Long> ids) {
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Matched on caltableid, so the given ids must be values of that field.
        QFilter filter = new QFilter("caltableid", QCP.in, ids);
        DynamicObject[] dynamicObjects = calPayDetailHelper
                .query("id,caltableid,abandonedstatus,abandonedres,bankofferstatus,modifytime,modifier", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String bankOfferStatus = dynamicObject.getString("bankofferstatus");
            dynamicObject.set("abandonedstatus", Boolean.TRUE);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            // An invalidated bank offer gets its own reason text; all other statuses get the
            // UNAUDIT reason.
            if (BankOfferEnum.INVALIDED.getCode().equals(bankOfferStatus)) {
                dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.OFFER_END_UNAUDIT.getDesc());
            } else {
                dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.UNAUDIT.getDesc());
            }
        }
        calPayDetailHelper.update(dynamicObjects);
    }

    /**
     * Maps record id to calresultid only for records whose on-hold status is released. Other
     * records, and ids with no matching record, are missing from the map.
     */
    public Map<Long, Long> queryReleaseStatusByIds(List<Long> idList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter idsFilter = new QFilter("id", QCP.in, idList);
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus,calresultid", new QFilter[]{idsFilter});
        Map<Long, Long> releaseMap = new HashMap<>(idList.size());
        // The enum code is turned into a string, because onholdstatus is read as a string.
        String releaseStatus = OnHoldStatusEnum.STATUS_RELEASE.getCode() + "";
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            Long calResultId = dynamicObject.getLong("calresultid");
            String onHoldStatus = dynamicObject.getString("onholdstatus");
            if (releaseStatus.equals(onHoldStatus)) {
                releaseMap.put(id, calResultId);
            }
        }
        return releaseMap;
    }

}
