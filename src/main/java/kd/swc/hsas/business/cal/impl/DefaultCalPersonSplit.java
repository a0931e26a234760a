/*
 * Sorts payroll calculation persons into processing groups by their current calculation status and
 * the configured calculation mode for that status, returning a map from group name to person ids.
 * Before grouping, it reads three per-task id lists from the application cache; a person in any of
 * them gets a failed check detail appended to the caller's collection and joins no group. Persons
 * that are grouped also have their calstatus changed in place on the passed objects, so the caller
 * sees both the groups and the new statuses. Which decision table applies depends on the engine,
 * third-party tax and direct-connect flags in param.
 */
package kd.swc.hsas.business.cal.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * @Description 默认核算人员拆分策略实现
 *              根据核算人员的计算状态与计算模式，将人员分组到不同的计算流程
 *              DefaultCalPersonSplit
 */
public class DefaultCalPersonSplit implements CalPersonSplit {

    /**
     * Shared single instance; the class has no fields, so calls through it keep no state between
     * them.
     */
    private static final DefaultCalPersonSplit INSTANCE = new DefaultCalPersonSplit();

    /**
     * Returns the shared instance rather than creating a new object for each caller.
     */
    public static DefaultCalPersonSplit getInstance() {
        return INSTANCE;
    }

    /**
     * 按计算模式拆分核算人员，校验失败的人员写入计算明细
     *
     * @return 分组名称到核算人员id列表的映射
     */
    @Override
    public Map<String, List<Long>> splitCalPersonByCalMode(DynamicObject[] calPersonArray, Map<String, String> calModeMap,
                                                           DynamicObjectCollection calDetailList, boolean openTaxCal, Long calTaskId, Long calRecordId,
                                                           Map<String, Object> param) {
        // Holds the result; it always ends with the same seven keys, even when every list is
        // empty.
        Map<String, List<Long>> calModeGroupIdListMap = new HashMap<>(5);
        List<Long> calOrReCalIdList = new ArrayList<>(10);
        List<Long> onlyPreCalIdList = new ArrayList<>(10);
        List<Long> afterCalIdList = new ArrayList<>(10);
        List<Long> pushTaxIdList = new ArrayList<>(10);
        List<Long> reAfterTaxCalIdList = new ArrayList<>(10);

        // The cache is scoped per task, e.g. calTaskId 1001 reads from "caltask_notaxfile_1001",
        // so lists for one task never affect another.
        ISWCAppCache cache = SWCAppCache.get(String
            .format(Locale.ROOT, "caltask_notaxfile_%s", calTaskId));
        List<Long> noTaxFileIdList = cache.get("noTaxFileList", List.class);
        List<Long> noAuditTaxFileIdList = cache.get("noAuditTaxFileList", List.class);
        List<Long> notReportedCalPersonIdList =
            cache.get("notReportedCalPersonIds", List.class);
        // 读取后移除缓存
        cache.remove("noTaxFileList");
        cache.remove("noAuditTaxFileList");
        cache.remove("notReportedCalPersonIds");

        // A missing list means nobody failed that check; an empty list keeps the contains calls in
        // the loop from throwing.
        if (noTaxFileIdList == null) {
            noTaxFileIdList = new ArrayList<>(0);
        }
        if (noAuditTaxFileIdList == null) {
            noAuditTaxFileIdList = new ArrayList<>(0);
        }
        if (notReportedCalPersonIdList == null) {
            notReportedCalPersonIdList = new ArrayList<>(0);
        }
        // Localized failure texts are loaded once here and reused for every failing person.
        String noTaxFileMsg = ResManager.loadKDString("薪资档案未关联个税档案，请检查数据。", "PreCalCheckService_0", "swc-hsas-business");
        String noAuditTaxFileMsg = ResManager.loadKDString("个税档案不是已审核，请检查个税档案。", "PreCalCheckService_1", "swc-hsas-business");
        String notReportedMsg = ResManager.loadKDString("个税人员未报送，请检查。", "TaxCloudPreCalCheck_1", "swc-hsas-business");

        // Metadata of the calculation detail entity is looked up once outside the loop and passed
        // to getCalDetail for each failing person.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");

        // pullTaxIdList is filled only in the general branch and directTaxCalIdList only in the
        // engine, third-party, direct-connect branch, so each stays empty under the other
        // configurations.
        List<Long> pullTaxIdList = new ArrayList<>(10);
        List<Long> directTaxCalIdList = new ArrayList<>(10);
        // calMode is reused across iterations, but every branch assigns it from calModeMap before
        // reading it, so no value carries over from an earlier person.
        String calState = null;
        String calMode = null;
        boolean isCalEngineMode = false;
        boolean isThirdCalTax = false;
        boolean isDirectConnect = false;
        // With a null param all three flags stay false and every person goes through the general
        // table at the bottom.
        if (param != null) {
            // The cast requires opentaxcal to be a String or null; a value of another type would
            // throw ClassCastException.
            isCalEngineMode = SWCStringUtils.equals("2", (String)param.get("opentaxcal"));
            Object istrdtaxcalObj = param.get("istrdtaxcal");
            // Only a Boolean true counts; a String "true" leaves the flag false.
            isThirdCalTax = istrdtaxcalObj != null && Boolean.TRUE.equals(istrdtaxcalObj);
            // Object equality is used here, so only the String "2" matches, not a numeric 2.
            isDirectConnect = "2".equals(param.get("trdtaxcalmethod"));
        }
        // The engine tables apply only when both engine mode and third-party tax are on; either
        // one alone falls through to the general table.
        boolean isEngineThirdTax = isCalEngineMode && isThirdCalTax;
        for (DynamicObject calPerson : calPersonArray) {
            // The checks run in this order and stop at the first match, so a person listed in
            // several caches gets exactly one detail, with the no-tax-file message taking
            // precedence. Failing persons keep their calstatus unchanged.
            if (noTaxFileIdList.contains(calPerson.getLong("id"))) {
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, noTaxFileMsg));
            } else if (noAuditTaxFileIdList.contains(calPerson.getLong("id"))) {
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, noAuditTaxFileMsg));
            } else if (notReportedCalPersonIdList.contains(calPerson.getLong("id"))) {
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, notReportedMsg));
            } else {
                // A status that none of the branches below handles leaves the person unchanged and
                // outside every group.
                calState = calPerson.getString("calstatus");
                if (isEngineThirdTax) {
                    if (isDirectConnect) {
                        // 未计算
                        if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            calMode = calModeMap.get("uncalstate");
                            if (SWCStringUtils.equals(calMode, "4")) {
                                calOrReCalIdList.add(calPerson.getLong("id"));
                            } else {
                                onlyPreCalIdList.add(calPerson.getLong("id"));
                            }
                        } else if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                            // 部分算薪
                            calMode = calModeMap.get("partialcaledstate");
                            // Mode "2" resumes after pre-calculation: the status becomes
                            // pre-calculated and the person goes to direct tax calculation. "1"
                            // gives pre-calculation only, and anything else gives full
                            // calculation.
                            if (SWCStringUtils.equals(calMode, "2")) {
                                calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                                directTaxCalIdList.add(calPerson.getLong("id"));
                            } else if (SWCStringUtils.equals(calMode, "1")) {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                onlyPreCalIdList.add(calPerson.getLong("id"));
                            } else {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                calOrReCalIdList.add(calPerson.getLong("id"));
                            }
                        } else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode()) || SWCStringUtils
                            .equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())
                            || SWCStringUtils.equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())) {
                            // 计算失败
                            calMode = calModeMap.get("errorstate");
                            // Only in this table is a tax-calculation error handled together with
                            // the other failures. Under mode "2", each failure resumes from the
                            // step that failed; under other modes it is treated like any other
                            // error.
                            if (SWCStringUtils.equals(calMode, "2")) {
                                // 预计算失败
                                if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())) {
                                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                    calOrReCalIdList.add(calPerson.getLong("id"));
                                    // 后计算失败
                                } else if (SWCStringUtils.equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                                    // An after-calculation failure is marked tax-calculated, so
                                    // only the after-calculation step is repeated.
                                    calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                                    afterCalIdList.add(calPerson.getLong("id"));
                                    // 算税失败
                                } else if (SWCStringUtils.equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())) {
                                    // A tax-calculation failure is put back to pre-calculated and
                                    // goes to direct tax calculation again.
                                    calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                                    directTaxCalIdList.add(calPerson.getLong("id"));
                                }
                            } else if (SWCStringUtils.equals(calMode, "1")) {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                onlyPreCalIdList.add(calPerson.getLong("id"));
                            } else {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                calOrReCalIdList.add(calPerson.getLong("id"));
                            }
                        } else if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                            // 薪酬算完
                            calMode = calModeMap.get("caledstate");
                            // The literal comes first in the comparison, so a missing caledstate
                            // mode cannot throw and simply means full recalculation.
                            if ("5".equals(calMode)) {
                                // Under mode "5", fully calculated persons are marked
                                // tax-calculated and go to the re-run of steps after tax; any
                                // other mode recalculates them from the start.
                                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                                reAfterTaxCalIdList.add(calPerson.getLong("id"));
                            } else {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                calOrReCalIdList.add(calPerson.getLong("id"));
                            }
                        }
                    } else {
                        // 未计算
                        if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                            // This table matches the direct-connect one except in two places:
                            // partial mode "2" resumes at after-calculation instead of direct tax
                            // calculation, and a tax-calculation error is not handled, so such a
                            // person joins no group.
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            calMode = calModeMap.get("uncalstate");
                            if (SWCStringUtils.equals(calMode, "4")) {
                                calOrReCalIdList.add(calPerson.getLong("id"));
                            } else {
                                onlyPreCalIdList.add(calPerson.getLong("id"));
                            }
                        } else if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                            // 部分算薪
                            calMode = calModeMap.get("partialcaledstate");
                            // Example: a partially calculated person with partialcaledstate "2"
                            // becomes tax-calculated and lands in afterCalIdList.
                            if (SWCStringUtils.equals(calMode, "2")) {
                                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                                afterCalIdList.add(calPerson.getLong("id"));
                            } else if (SWCStringUtils.equals(calMode, "1")) {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                onlyPreCalIdList.add(calPerson.getLong("id"));
                            } else {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                calOrReCalIdList.add(calPerson.getLong("id"));
                            }
                        } else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode()) || SWCStringUtils
                            .equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                            // 计算失败
                            calMode = calModeMap.get("errorstate");
                            if (SWCStringUtils.equals(calMode, "2")) {
                                // 预计算失败
                                if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())) {
                                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                    calOrReCalIdList.add(calPerson.getLong("id"));
                                    // 后计算失败
                                } else {
                                    calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                                    afterCalIdList.add(calPerson.getLong("id"));
                                }
                            } else if (SWCStringUtils.equals(calMode, "1")) {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                onlyPreCalIdList.add(calPerson.getLong("id"));
                            } else {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                calOrReCalIdList.add(calPerson.getLong("id"));
                            }
                        } else if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                            // 薪酬算完
                            calMode = calModeMap.get("caledstate");
                            if ("5".equals(calMode)) {
                                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                                reAfterTaxCalIdList.add(calPerson.getLong("id"));
                            } else {
                                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                                calOrReCalIdList.add(calPerson.getLong("id"));
                            }
                        }
                    }
                } else {
                    // 未计算
                    if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                        // General table, used when engine third-party tax is off. Unlike the
                        // engine tables, it handles push and pull tax errors, and for a partial
                        // result it lets openTaxCal choose between pushing tax and
                        // after-calculation.
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        calMode = calModeMap.get("uncalstate");
                        if (SWCStringUtils.equals(calMode, "4")) {
                            calOrReCalIdList.add(calPerson.getLong("id"));
                        } else {
                            onlyPreCalIdList.add(calPerson.getLong("id"));
                        }
                    } else if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                        // 部分算薪
                        calMode = calModeMap.get("partialcaledstate");
                        if (SWCStringUtils.equals(calMode, "1")) {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            onlyPreCalIdList.add(calPerson.getLong("id"));
                        } else if (SWCStringUtils.equals(calMode, "2")) {
                            // When tax calculation is on, the person is marked pre-calculated and
                            // queued to push tax. Otherwise the tax step is skipped, and the
                            // person is marked tax-calculated and goes straight to
                            // after-calculation.
                            if (openTaxCal) {
                                calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                                pushTaxIdList.add(calPerson.getLong("id"));
                            } else {
                                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                                afterCalIdList.add(calPerson.getLong("id"));
                            }
                        } else {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            calOrReCalIdList.add(calPerson.getLong("id"));
                        }
                    } else if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                        // 薪酬算完
                        calMode = calModeMap.get("caledstate");
                        if ("5".equals(calMode)) {
                            calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                            reAfterTaxCalIdList.add(calPerson.getLong("id"));
                        } else {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            calOrReCalIdList.add(calPerson.getLong("id"));
                        }
                    } else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())) {
                        // 预计算失败
                        calMode = calModeMap.get("errorstate");
                        // A pre-calculation failure has no resume option: mode "2" falls into the
                        // full-recalculation branch, the same as any mode other than "1".
                        if (SWCStringUtils.equals(calMode, "1")) {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            onlyPreCalIdList.add(calPerson.getLong("id"));
                        } else {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            calOrReCalIdList.add(calPerson.getLong("id"));
                        }
                    } else if (SWCStringUtils.equals(calState, CalStateEnum.PUSHTAX_ERROR.getCode()) || SWCStringUtils
                        .equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())) {
                        // 推送个税失败或算税失败
                        calMode = calModeMap.get("errorstate");
                        // With mode "2", a push or tax-calculation failure goes back to
                        // pre-calculated and is queued to push tax again.
                        if (SWCStringUtils.equals(calMode, "1")) {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            onlyPreCalIdList.add(calPerson.getLong("id"));
                        } else if (SWCStringUtils.equals(calMode, "2")) {
                            calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                            pushTaxIdList.add(calPerson.getLong("id"));
                        } else {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            calOrReCalIdList.add(calPerson.getLong("id"));
                        }
                    } else if (SWCStringUtils.equals(calState, CalStateEnum.PULLTAX_ERROR.getCode())) {
                        // 拉取个税失败
                        calMode = calModeMap.get("errorstate");
                        // With mode "2", a pull failure goes back to pre-calculated and is queued
                        // to pull tax again, not to push.
                        if (SWCStringUtils.equals(calMode, "1")) {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            onlyPreCalIdList.add(calPerson.getLong("id"));
                        } else if (SWCStringUtils.equals(calMode, "2")) {
                            calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                            pullTaxIdList.add(calPerson.getLong("id"));
                        } else {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            calOrReCalIdList.add(calPerson.getLong("id"));
                        }
                    } else if (SWCStringUtils.equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                        // 后计算失败
                        calMode = calModeMap.get("errorstate");
                        // With mode "2", an after-calculation failure is marked tax-calculated and
                        // repeats only the after-calculation step.
                        if (SWCStringUtils.equals(calMode, "1")) {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            onlyPreCalIdList.add(calPerson.getLong("id"));
                        } else if (SWCStringUtils.equals(calMode, "2")) {
                            calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                            afterCalIdList.add(calPerson.getLong("id"));
                        } else {
                            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                            calOrReCalIdList.add(calPerson.getLong("id"));
                        }
                    }
                }
            }
        }

        // 未开启个税计算时，推送和拉取个税的人员并入后计算
        if (!openTaxCal) {
            // Example: push [7], pull [9] and after [3] become after [3, 7, 9], with push and pull
            // empty. The persons moved here keep the pre-calculated status set in the loop; it is
            // not changed to tax-calculated.
            afterCalIdList.addAll(pushTaxIdList);
            afterCalIdList.addAll(pullTaxIdList);
            pushTaxIdList.clear();
            pullTaxIdList.clear();
        }

        // 结果填装
        calModeGroupIdListMap.put("calOrReCalIdList", calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList", onlyPreCalIdList);
        calModeGroupIdListMap.put("afterCalIdList", afterCalIdList);
        calModeGroupIdListMap.put("pushTaxIdList", pushTaxIdList);
        calModeGroupIdListMap.put("pullTaxIdList", pullTaxIdList);
        calModeGroupIdListMap.put("directTaxCalIdList", directTaxCalIdList);
        calModeGroupIdListMap.put("reAfterTaxCalIdList", reAfterTaxCalIdList);
        return calModeGroupIdListMap;
    }

    /**
     * 生成校验失败的计算明细记录
     *
     * @param calPerson
     * @param type
     * @param calTaskId
     * @param calRecordId
     * @param failMsg
     * @return
     */
    private DynamicObject getCalDetail(DynamicObject calPerson, DynamicObjectType type, Long calTaskId,
                                       Long calRecordId, String failMsg) {
        // Builds one failed check record for a person. The record is returned, not saved, and the
        // caller adds it to calDetailList.
        DynamicObject calDetail = (DynamicObject)type.createInstance();
        calDetail.set("calpersonid", calPerson.getLong("id"));
        // The salary file id is read through the reference path "salaryfile.id", so the person
        // object must carry that reference loaded.
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("record", calRecordId);
        // A batch of 0 is used because these persons fail before any calculation batch is formed.
        calDetail.set("batch", 0L);
        calDetail.set("caltask", calTaskId);
        // The record is marked failed with a check-failure type, and "-" is written as the error
        // element because no single calculation element caused the failure.
        calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
        calDetail.set("failtype", FailureTypeEnum.CHECK_FAIL.getCode());
        calDetail.set("errorelement", "-");
        calDetail.set("failmsg", failMsg);
        // Creator and modifier are both the current request user. The two timestamps come from
        // separate Date instances and may differ by a few milliseconds.
        calDetail.set("creator", RequestContext.get().getCurrUserId());
        calDetail.set("createtime", new Date());
        calDetail.set("modifier", RequestContext.get().getCurrUserId());
        calDetail.set("modifytime", new Date());
        return calDetail;
    }
}
