/*
 * The business-side entry of a payroll calculation. cal takes the persons of one task that may be
 * calculated, lets the given CalPersonSplit group them by calculation mode (PreCalCheckService cuts
 * the groups into batches), and in one transaction saves the calc record, the batches, the check
 * failures, the persons' new statuses and the calc request, and writes the calc version number on
 * the task. The batches are then handed to the calculation service (hscs ICalService, method cal;
 * no caller shows the engine's service or method, so both are chosen) with the run's settings; the
 * engine reads the batches from the app cache SWC_CAL_<recordId>. When that hand-over
 * fails, CalHelper.handExceptionData puts the persons back and closes the record as failed.
 * The version methods serve CalHelper: they gather the formula and data-grade versions that are in
 * effect for a period, read those stored for a calc version number and name the differences.
 */
package kd.swc.hsas.business.cal.service;

import java.text.ParseException;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.check.PreCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalTableCalService {

    private static final Log logger = LogFactory.getLog(CalTableCalService.class);

    public Map<String, Object> cal(List<Long> calPersonIds, Long calTaskId, String calType, Integer salaryItemCount,
        String calVersionNo, Map<String, String> calModeMap, Long taxItemSchemeVid, boolean resultCheck,
        CalPersonSplit split, String batchNum, String cacheUUID, boolean containRetroCal,
        Map<String, Object> extParam, boolean resetProration) throws Exception {
        return cal(calPersonIds, calTaskId, calType, salaryItemCount, calVersionNo, calModeMap, taxItemSchemeVid,
            resultCheck, split, batchNum, cacheUUID, containRetroCal, extParam, resetProration, false, false, false,
            null);
    }

    public Map<String, Object> cal(List<Long> calPersonIds, Long calTaskId, String calType, Integer salaryItemCount,
        String calVersionNo, Map<String, String> calModeMap, Long taxItemSchemeVid, boolean resultCheck,
        CalPersonSplit split, String batchNum, String cacheUUID, boolean containRetroCal,
        Map<String, Object> extParam, boolean resetProration, boolean regenTaxWithHold,
        boolean isCalRuleVersionChange) throws Exception {
        return cal(calPersonIds, calTaskId, calType, salaryItemCount, calVersionNo, calModeMap, taxItemSchemeVid,
            resultCheck, split, batchNum, cacheUUID, containRetroCal, extParam, resetProration, regenTaxWithHold,
            isCalRuleVersionChange, false, null);
    }

    /**
     * Starts one calculation of the given persons (all persons of the task when the list is empty)
     * and returns calRecordId and calpersonidList, the persons handed to the engine. Persons that are
     * stopped from pay or in a status that cannot be calculated are left out; when none is left, no
     * record is made. containRetroCal and extParam are passed false and null by every caller; their
     * names are chosen here: the first is kept on the record (containretrocal), the second is added
     * to the parameters the split receives.
     */
    public Map<String, Object> cal(List<Long> calPersonIds, Long calTaskId, String calType, Integer salaryItemCount,
        String calVersionNo, Map<String, String> calModeMap, Long taxItemSchemeVid, boolean resultCheck,
        CalPersonSplit split, String batchNum, String cacheUUID, boolean containRetroCal,
        Map<String, Object> extParam, boolean resetProration, boolean regenTaxWithHold,
        boolean isCalRuleVersionChange, boolean reloadUsedProration, Set<Long> removedCoverItemIds) throws Exception {
        logger.info("CalTableCalService.cal start, calTaskId = {}, calType = {}", calTaskId, calType);
        Map<String, Object> result = new HashMap<>(4);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> validIdList = new ArrayList<>(10);
        for (DynamicObject obj : CalHelper.getCalPersonData(calPersonIds, calTaskId, null)) {
            validIdList.add(obj.getLong("id"));
        }
        if (validIdList.isEmpty()) {
            result.put("calpersonidList", new ArrayList<Long>(0));
            return result;
        }
        DynamicObject[] calPersons = calPersonHelper.query("id,calstatus,salaryfile.id,modifytime,modifier",
            new QFilter[] {new QFilter("id", "in", validIdList)});
        Map<String, String> loadedStatusMap = new HashMap<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            loadedStatusMap.put(String.valueOf(calPerson.getLong("id")), calPerson.getString("calstatus"));
        }

        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne(
            "id,calrulev.opentaxcal,calrulev.istrdtaxcal,calrulev.trdtaxcalmethod", calTaskId);
        Map<String, Object> param = new HashMap<>(8);
        param.put("opentaxcal", task.getString("calrulev.opentaxcal"));
        param.put("istrdtaxcal", task.getBoolean("calrulev.istrdtaxcal"));
        param.put("trdtaxcalmethod", task.getString("calrulev.trdtaxcalmethod"));
        if (extParam != null) {
            param.putAll(extParam);
        }
        boolean openTaxCal = SWCStringUtils.equals("1", task.getString("calrulev.opentaxcal"));

        long calRecordId = CalHelper.getCalRecordPkId();
        Map<String, Object> batchData = new PreCalCheckService(calTaskId, calRecordId)
            .handlePreTaxCal(calPersons, calModeMap, openTaxCal, split, param);
        CalHelper.cacheFinishPerson(cacheUUID, calPersons.length);
        DynamicObjectCollection calBatchDataList = (DynamicObjectCollection) batchData.get("calBatchDataList");
        DynamicObjectCollection calDetailList = (DynamicObjectCollection) batchData.get("calDetailList");
        @SuppressWarnings("unchecked")
        List<String> calBatchIdList = (List<String>) batchData.get("calBatchIdList");

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        List<Long> calIdList = new ArrayList<>(calPersons.length);
        for (String calBatchId : calBatchIdList) {
            @SuppressWarnings("unchecked")
            Map<String, Object> calBatch = appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
            for (Object id : (List<?>) calBatch.get("calPersonIdList")) {
                calIdList.add(Long.valueOf(String.valueOf(id)));
            }
        }
        Map<String, String> oldCalStatusMap = new HashMap<>(calIdList.size());
        for (Long id : calIdList) {
            oldCalStatusMap.put(String.valueOf(id), loadedStatusMap.get(String.valueOf(id)));
        }

        boolean isFinished = calIdList.isEmpty();
        TXHandle txHandle = TX.required();
        try {
            saveCalRecord(calTaskId, calRecordId, calIdList.size() + calDetailList.size(), calDetailList.size(),
                salaryItemCount, resultCheck, containRetroCal);
            new SWCDataServiceHelper("hsas_calbatch").save(calBatchDataList);
            new SWCDataServiceHelper("hsas_caldetail").save(calDetailList);
            Date now = new Date();
            for (DynamicObject calPerson : calPersons) {
                calPerson.set("modifytime", now);
                calPerson.set("modifier", RequestContext.get().getCurrUserId());
            }
            calPersonHelper.update(calPersons);
            CalRequestHelper.saveCalRequest(calTaskId, calIdList.size(), "cal", isFinished
                ? CalRequestStatusEnum.FINISHED.getCode() : CalRequestStatusEnum.DOING.getCode(), calRecordId, batchNum);
            if (isFinished) {
                TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
            }
            updateTask(calTaskId, calVersionNo);
            if (!isFinished) {
                appCache.put("calBatchIdList", calBatchIdList);
                appCache.put("oldCalStatusMap", oldCalStatusMap);
                appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId), calIdList);
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            logger.error("CalTableCalService.cal error", ex);
            throw ex;
        } finally {
            txHandle.close();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.OP_CAL.getOperationKey());
        }

        if (!isFinished) {
            Map<String, Object> calParam = new HashMap<>(16);
            calParam.put("calType", calType);
            calParam.put("calVersionNo", calVersionNo);
            calParam.put("salaryItemCount", salaryItemCount);
            calParam.put("taxItemSchemeVid", taxItemSchemeVid);
            calParam.put("resultCheck", resultCheck);
            calParam.put("resetProration", resetProration);
            calParam.put("regenTaxWithHold", regenTaxWithHold);
            calParam.put("isCalRuleVersionChange", isCalRuleVersionChange);
            calParam.put("reloadUsedProration", reloadUsedProration);
            calParam.put("removedCoverItemIds", removedCoverItemIds);
            try {
                SWCMServiceUtils.invokeSWCService("hscs", "ICalService", "cal",
                    new Object[] {calTaskId, calRecordId, calParam});
            } catch (Exception ex) {
                logger.error("invoke ICalService.cal error.", ex);
                CalHelper.handExceptionData(appCache, calIdList, calRecordId, oldCalStatusMap, ex.getMessage(),
                    calTaskId);
            }
        }
        result.put("calRecordId", calRecordId);
        result.put("calpersonidList", calIdList);
        logger.info("CalTableCalService.cal end, calRecordId = {}", calRecordId);
        return result;
    }

    /**
     * A new record (optype "1") counts every person of the run; persons failing the pre-checks
     * are counted failed from the start, so a run where all fail is finished at once.
     */
    private void saveCalRecord(Long calTaskId, long calRecordId, int totalCount, int failCount,
        Integer salaryItemCount, boolean resultCheck, boolean containRetroCal) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("id", calRecordId);
        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", totalCount);
        calRecord.set("sucesscount", 0);
        calRecord.set("failcount", failCount);
        calRecord.set("starttime", now);
        if (failCount == totalCount) {
            calRecord.set("calstatus", "2");
            calRecord.set("endtime", now);
        } else {
            calRecord.set("calstatus", "1");
        }
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", now);
        calRecord.set("modifytime", now);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecord.set("reportnum", CalHelper.getReportNum());
        calRecord.set("optype", "1");
        calRecord.set("containretrocal", containRetroCal ? "1" : "0");
        calRecord.set("isresultcheck", resultCheck);
        calRecordHelper.saveOne(calRecord);
    }

    /** The task keeps the version number it is calculated with and counts its calculations. */
    private void updateTask(Long calTaskId, String calVersionNo) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,calversionno,calcount", calTaskId);
        task.set("calversionno", calVersionNo);
        task.set("calcount", task.getInt("calcount") + 1);
        taskHelper.updateOne(task);
    }

    /**
     * The formula and data-grade versions in effect from startDate to endDate for the formulas of
     * the rule version, in the shape CalTableCalHelper.createCalVersion takes. A formula depends on
     * the data grades whose unique codes its dependondatagrade lists, comma-separated. calType is
     * not read: no caller shows what it changes here.
     */
    public Map<String, Object> getCalFormulaGradeVInfo(Long calRuleHisId, String calType, String startDate,
        String endDate, String taxItemSchemeVid) {
        Date start;
        Date end;
        try {
            start = SWCDateTimeUtils.parseDate(startDate);
            end = SWCDateTimeUtils.parseDate(endDate);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        Map<Long, Integer> formulabaseMap = new HashMap<>(16);
        for (DynamicObject entry : CalTableCalHelper.getCalRuleFormula(calRuleHisId)) {
            long formulaId = entry.getLong("calruleitementry.formula.id");
            if (formulaId != 0L) {
                formulabaseMap.put(formulaId, entry.getInt("calruleitementry.seq"));
            }
        }
        List<DynamicObject> formulas = CalTableCalHelper.getFormulaGradeData(start, end,
            new ArrayList<>(formulabaseMap.keySet()));
        List<Map<String, Object>> formulaDataList = new ArrayList<>(formulas.size());
        List<String> gradeCodeList = new ArrayList<>(10);
        for (DynamicObject formula : formulas) {
            Map<String, Object> formulaData = new HashMap<>(8);
            formulaData.put("id", formula.getLong("id"));
            formulaData.put("boid", formula.getLong("boid"));
            formulaData.put("name", formula.getString("name"));
            formulaData.put("number", formula.getString("number"));
            formulaData.put("originalexp", formula.getString("originalexp"));
            formulaData.put("salaryitem.name", formula.getString("salaryitem.name"));
            formulaData.put("dependondatagrade", formula.getString("dependondatagrade"));
            formulaData.put("bsed", formula.getDate("bsed"));
            formulaDataList.add(formulaData);
            gradeCodeList.addAll(getGradeCodes(formula.getString("dependondatagrade")));
        }
        Map<String, Map<String, Object>> dataGradeVMap = gradeCodeList.isEmpty() ? new HashMap<>(0)
            : CalTableCalHelper.getGradeVidMap(gradeCodeList, start, end);
        Map<Long, List<Long>> formulaVidAndGradeVidMap = new HashMap<>(16);
        for (Map<String, Object> formulaData : formulaDataList) {
            List<Long> gradeVidList = new ArrayList<>(4);
            for (String code : getGradeCodes((String) formulaData.get("dependondatagrade"))) {
                Map<String, Object> grade = dataGradeVMap.get(code);
                if (grade != null) {
                    gradeVidList.add((Long) grade.get("id"));
                }
            }
            formulaVidAndGradeVidMap.put((Long) formulaData.get("id"), gradeVidList);
        }
        Map<String, Object> formulaMap = new HashMap<>(2);
        formulaMap.put("formulaDataList", formulaDataList);
        Map<String, Object> result = new HashMap<>(8);
        result.put("formulaMap", formulaMap);
        result.put("formulabaseMap", formulabaseMap);
        result.put("dataGradeVMap", dataGradeVMap);
        result.put("formulaVidAndGradeVidMap", formulaVidAndGradeVidMap);
        result.put("taxItemSchVMap", getTaxItemSchVMap(taxItemSchemeVid));
        result.put("calRuleHisVid", calRuleHisId);
        return result;
    }

    private List<String> getGradeCodes(String dependOnDataGrade) {
        List<String> codes = new ArrayList<>(4);
        if (SWCStringUtils.isEmpty(dependOnDataGrade)) {
            return codes;
        }
        for (String code : dependOnDataGrade.split(",")) {
            if (SWCStringUtils.isNotEmpty(code.trim())) {
                codes.add(code.trim());
            }
        }
        return codes;
    }

    /** id, name and effective date (yyyyMMdd, as the other version names show it) of the scheme version. */
    private Map<String, String> getTaxItemSchVMap(String taxItemSchemeVid) {
        Map<String, String> taxItemSchVMap = new HashMap<>(3);
        if (SWCStringUtils.isEmpty(taxItemSchemeVid)) {
            return taxItemSchVMap;
        }
        DynamicObject scheme = new SWCDataServiceHelper("hsbs_taxprojscheme").queryOriginalOne("id,name,bsed",
            Long.valueOf(taxItemSchemeVid));
        if (scheme != null) {
            taxItemSchVMap.put("id", String.valueOf(scheme.getLong("id")));
            taxItemSchVMap.put("name", scheme.getString("name"));
            taxItemSchVMap.put("bsed", SWCDateTimeUtils.format(scheme.getDate("bsed"), "yyyyMMdd"));
        }
        return taxItemSchVMap;
    }

    /** The calc version number the task was last calculated with; empty when never calculated. */
    public String getTaskCalVersionNo(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("calversionno",
            calTaskId);
        return task == null ? null : task.getString("calversionno");
    }

    /**
     * Puts the version data (calVersionNo and the formula and grade maps) into versionData for the
     * calculation to use. Every caller passes false for the flag; its meaning is not revealed, so
     * it changes nothing here.
     */
    public void cacheVersionData(Map<String, Object> versionData, Map<String, Object> formulaAndGradeMap,
        boolean flag) {
        versionData.putAll(formulaAndGradeMap);
    }

    public DynamicObjectCollection getCalVersionFormulaGradeVInfo(String calVersionNo, Long calRuleHisId) {
        return CalTableCalHelper.getCalVersionData(calVersionNo, calRuleHisId);
    }

    /**
     * The stored version rows as formulaMap.formulaDataList (formula version id, boid, salary item
     * name) and formulaVidAndGradeVidMap (formula version id to the grade version ids it used).
     */
    public Map<String, Object> assembleFormulaGradeByDyObj(DynamicObjectCollection versionRows) {
        List<Map<String, Object>> formulaDataList = new ArrayList<>(versionRows.size());
        Map<Long, List<Long>> formulaVidAndGradeVidMap = new HashMap<>(16);
        for (DynamicObject row : versionRows) {
            if ("1".equals(row.getString("datatype"))) {
                Map<String, Object> formulaData = new HashMap<>(4);
                formulaData.put("id", row.getLong("formulav.id"));
                formulaData.put("boid", row.getLong("formulav.boid"));
                formulaData.put("salaryitem.name", row.getString("salaryitemname"));
                formulaDataList.add(formulaData);
            } else if ("2".equals(row.getString("datatype"))) {
                List<Long> gradeVidList = formulaVidAndGradeVidMap.get(row.getLong("formulav.id"));
                if (gradeVidList == null) {
                    gradeVidList = new ArrayList<>(4);
                    formulaVidAndGradeVidMap.put(row.getLong("formulav.id"), gradeVidList);
                }
                gradeVidList.add(row.getLong("datagradev.id"));
            }
        }
        Map<String, Object> formulaMap = new HashMap<>(2);
        formulaMap.put("formulaDataList", formulaDataList);
        Map<String, Object> result = new HashMap<>(4);
        result.put("formulaMap", formulaMap);
        result.put("formulaVidAndGradeVidMap", formulaVidAndGradeVidMap);
        return result;
    }

    /**
     * Names the formulas and data grades whose version in effect now is not among the stored ones
     * (diffFormula, diffGrade: names joined by ","); an empty map means nothing changed.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> checkCalVersionDiff(DynamicObjectCollection storedRows, Map<String, Object> latest) {
        Set<Long> formulaVids = new HashSet<>(16);
        Set<Long> gradeVids = new HashSet<>(16);
        for (DynamicObject row : storedRows) {
            if ("1".equals(row.getString("datatype"))) {
                formulaVids.add(row.getLong("formulav.id"));
            } else if ("2".equals(row.getString("datatype"))) {
                gradeVids.add(row.getLong("datagradev.id"));
            }
        }
        List<String> diffFormula = new ArrayList<>(10);
        Map<String, Object> formulaMap = (Map<String, Object>) latest.get("formulaMap");
        for (Map<String, Object> formula : (List<Map<String, Object>>) formulaMap.get("formulaDataList")) {
            if (!formulaVids.contains(Long.valueOf(String.valueOf(formula.get("id"))))) {
                diffFormula.add(String.valueOf(formula.get("name")));
            }
        }
        List<String> diffGrade = new ArrayList<>(10);
        Map<String, Map<String, Object>> dataGradeVMap = (Map<String, Map<String, Object>>) latest.get("dataGradeVMap");
        for (Map<String, Object> grade : dataGradeVMap.values()) {
            if (!gradeVids.contains(Long.valueOf(String.valueOf(grade.get("id"))))) {
                diffGrade.add(String.valueOf(grade.get("name")));
            }
        }
        Map<String, String> diffMap = new HashMap<>(2);
        if (!SWCListUtils.isEmpty(diffFormula)) {
            diffMap.put("diffFormula", String.join(",", diffFormula));
        }
        if (!SWCListUtils.isEmpty(diffGrade)) {
            diffMap.put("diffGrade", String.join(",", diffGrade));
        }
        return diffMap;
    }
}
