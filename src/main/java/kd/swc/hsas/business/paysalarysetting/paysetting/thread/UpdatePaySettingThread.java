/*
 * Recomputes the pay settings (hsas_paysetting) of one batch of salary files from their pay rules.
 * It loads the files and refuses those that are missing, abandoned (status E) or submitted
 * (status B). For the others it gathers the audited, enabled pay rule of the file's org and payroll
 * region, the person's values for the rule's special conditions, the payout salary items and the
 * calculation currency of the payroll group, the employee's bank cards and the current pay setting
 * (a new one when the file has none), and runs UpdateCoverStrategy. The pay settings it rebuilt
 * are saved together; a file counts as a success when its pay setting was saved, otherwise as a
 * failure, and every error or warning is kept in the result. When the update was asked for because
 * bank cards were changed by hand, an unchanged pay setting is reported as NOT_UPDATE_BANK_CARD.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateCoverStrategy;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class UpdatePaySettingThread implements Callable<UpdatePaySettingResult> {

    private static final Log logger = LogFactory.getLog(UpdatePaySettingThread.class);

    /**
     * Only these fields are loaded for each file: status for the refusal checks, org and payroll
     * region for the rule lookup, payroll group for items and currency, and employee id for bank
     * cards; the file object carrying them also goes into the DTO and the error results.
     */
    private static final String SALARY_FILE_FIELDS = "id,number,status,employee.id,employee.name,employee.empnumber,"
            + "org.id,org.name,payrollregion.id,payrollregion.name,payrollgroup.id,payrollgroup.name,"
            + "payrollgroup.defaultpaysubject.id";

    private final List<Long> salaryFileIds;
    private final boolean isHandUpdateBankCard;

    public UpdatePaySettingThread(List<Long> salaryFileIds, Boolean isHandUpdateBankCard) {
        this.salaryFileIds = salaryFileIds;
        // A null flag counts as false.
        this.isHandUpdateBankCard = Boolean.TRUE.equals(isHandUpdateBankCard);
    }

    @Override
    public UpdatePaySettingResult call() {
        UpdatePaySettingResult result = new UpdatePaySettingResult();
        ErrorResultObserver observer = new ErrorResultObserver();
        try {
            update(result, observer);
        } catch (Exception e) {
            logger.error("UpdatePaySettingThread update error", e);
            // Nothing of the batch was saved: every file of the batch fails with the system error.
            result = new UpdatePaySettingResult();
            observer = new ErrorResultObserver();
            for (Long salaryFileId : salaryFileIds) {
                observer.setErrorResult(bareSalaryFile(salaryFileId), UpdatePaySettingErrorEnum.ERROR_ENUM);
                result.addFail();
            }
        }
        // Errors are copied into the result only here, after update has finished, because the
        // per-file loop and savePaySettings still rewrite or add entries in the observer's list
        // until then.
        result.getErrorList().addAll(observer.getErrorList());
        return result;
    }

    /**
     * Works in three passes. It loads and filters the files, then gathers each file's inputs
     * through maps that fetch every rule, group and employee once per batch, then runs the
     * strategy per file and saves all changed pay settings together.
     */
    private void update(UpdatePaySettingResult result, ErrorResultObserver observer) {
        List<DynamicObject> salaryFiles = getUsableSalaryFiles(result, observer);
        if (salaryFiles.isEmpty()) {
            return;
        }
        // Keyed "orgId-countryId"; org 1001 and region 86 give "1001-86". containsKey is used
        // instead of computeIfAbsent so that a null answer (no rule) is cached too and not queried
        // again for the next file of the same pair.
        Map<String, DynamicObject> ruleMap = new HashMap<>(16);
        Map<Long, DynamicObject> fileRuleMap = new HashMap<>(salaryFiles.size());
        // Groups file ids by rule id, so the person-range lookup below runs once per rule rather
        // than once per file.
        Map<Long, List<Long>> ruleFileIdsMap = new LinkedHashMap<>(16);
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject salaryFile : salaryFiles) {
            long orgId = salaryFile.getLong("org.id");
            long countryId = salaryFile.getLong("payrollregion.id");
            String ruleKey = orgId + "-" + countryId;
            if (!ruleMap.containsKey(ruleKey)) {
                ruleMap.put(ruleKey, PaySalarySettingHelper.getAuditAndEnableData(orgId, countryId));
            }
            DynamicObject rule = ruleMap.get(ruleKey);
            // The group id is collected before the no-rule skip. Files without a rule still get
            // items and currency, and still reach the strategy with a null rule.
            groupIds.add(salaryFile.getLong("payrollgroup.id"));
            if (rule == null) {
                continue;
            }
            fileRuleMap.put(salaryFile.getLong("id"), rule);
            ruleFileIdsMap.computeIfAbsent(rule.getLong("id"), key -> new ArrayList<>(10)).add(salaryFile.getLong("id"));
        }
        Map<Long, PersonRangeDTO> personRangeMap = new HashMap<>(salaryFiles.size());
        // Each list holds at least one id, and its first file's rule object stands for the whole
        // rule id. personRangeMap is passed in to be filled per file; a file without a rule gets
        // no entry and so a null person range in its DTO.
        ruleFileIdsMap.forEach((ruleId, fileIds) -> PaySalarySettingHelper.getSalaryFilePersonRangeRule(
            fileRuleMap.get(fileIds.get(0)), fileIds, personRangeMap));
        Map<Long, Set<Long>> groupItemMap = PaySalarySettingHelper.getPayRollGroupAndItemMap(groupIds);
        Map<Long, DynamicObject> paySettingMap = getPaySettings(salaryFiles);
        // Filled lazily in the loop below. computeIfAbsent stores no null, so a group without a
        // currency, or an employee with a null bank card answer, is queried again for each of its
        // files.
        Map<Long, DynamicObject> currencyMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> bankCardMap = new HashMap<>(16);

        UpdateCoverStrategy strategy = new UpdateCoverStrategy(observer);
        List<DynamicObject> changedPaySettings = new ArrayList<>(salaryFiles.size());
        for (DynamicObject salaryFile : salaryFiles) {
            Long salaryFileId = salaryFile.getLong("id");
            // Marks where this file's entries begin in the shared error list, so that only those
            // entries are rewritten after a hand bank card update.
            int errorCount = observer.getErrorList().size();
            try {
                long groupId = salaryFile.getLong("payrollgroup.id");
                DynamicObject currency = currencyMap.computeIfAbsent(groupId,
                    PaySalarySettingHelper::getSalaryFileCalCurrency);
                List<DynamicObject> bankCards = bankCardMap.computeIfAbsent(salaryFile.getLong("employee.id"),
                    PaySalarySettingHelper::queryBankCardAllInfoByEmployeeId);
                DynamicObject paySetting = paySettingMap.get(salaryFileId);
                if (paySetting == null) {
                    paySetting = newPaySetting(salaryFileId);
                }
                UpdatePaySettingDTO dto = new UpdatePaySettingDTO(fileRuleMap.get(salaryFileId), paySetting,
                    salaryFile, groupItemMap.get(groupId), personRangeMap.get(salaryFileId), currency, bankCards);
                // True means the rebuilt pay setting is queued. It is not counted here: success or
                // failure is decided by savePaySettings.
                if (strategy.strategyMethod(dto)) {
                    changedPaySettings.add(dto.getPaySetting());
                    continue;
                }
                if (isHandUpdateBankCard) {
                    reportUnchangedBankCard(observer.getErrorList().subList(errorCount, observer.getErrorList().size()));
                }
            } catch (Exception e) {
                logger.error("UpdatePaySettingThread salary file " + salaryFileId + " error", e);
                observer.setErrorResult(salaryFile, UpdatePaySettingErrorEnum.ERROR_ENUM);
            }
            // Reached when the strategy answered false or anything above threw; either way the
            // file fails and nothing of it is saved.
            result.addFail();
        }
        savePaySettings(changedPaySettings, salaryFiles, result, observer);
    }

    /**
     * Loads the files of the batch; missing, abandoned and submitted files fail here.
     */
    private List<DynamicObject> getUsableSalaryFiles(UpdatePaySettingResult result, ErrorResultObserver observer) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] files = helper.query(SALARY_FILE_FIELDS, new QFilter[] {new QFilter("id", "in", salaryFileIds)});
        Map<Long, DynamicObject> fileMap = new HashMap<>(files.length);
        for (DynamicObject file : files) {
            fileMap.put(file.getLong("id"), file);
        }
        List<DynamicObject> usable = new ArrayList<>(files.length);
        // Walks the requested ids rather than the query answer, so results follow the input order
        // and an id the query did not return is detected.
        for (Long salaryFileId : salaryFileIds) {
            DynamicObject file = fileMap.get(salaryFileId);
            UpdatePaySettingErrorEnum error = null;
            if (file == null) {
                // A bare object holding only the id, so the error can still name the file.
                file = bareSalaryFile(salaryFileId);
                error = UpdatePaySettingErrorEnum.ERROR_ENUM;
            } else if ("E".equals(file.getString("status"))) {
                error = UpdatePaySettingErrorEnum.SALARY_FILE_ABANDON;
            } else if ("B".equals(file.getString("status"))) {
                error = UpdatePaySettingErrorEnum.SALARY_FILE_SUBMIT;
            }
            if (error == null) {
                usable.add(file);
            } else {
                observer.setErrorResult(file, error);
                result.addFail();
            }
        }
        return usable;
    }

    /**
     * The current pay setting of each file, with its entries.
     */
    private Map<Long, DynamicObject> getPaySettings(List<DynamicObject> salaryFiles) {
        List<Long> ids = new ArrayList<>(salaryFiles.size());
        salaryFiles.forEach(file -> ids.add(file.getLong("id")));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        // The history filter keeps current versions only. If more than one row per file remains,
        // the map keeps the last one loaded.
        DynamicObject[] paySettings = helper.loadDynamicObjectArray(
            new QFilter[] {new QFilter("salaryfile.id", "in", ids), BaseDataHisHelper.getHisCurrFilter()});
        Map<Long, DynamicObject> map = new HashMap<>(paySettings.length);
        for (DynamicObject paySetting : paySettings) {
            map.put(paySetting.getLong("salaryfile.id"), paySetting);
        }
        return map;
    }

    private DynamicObject newPaySetting(Long salaryFileId) {
        DynamicObject paySetting = new SWCDataServiceHelper("hsas_paysetting").generateEmptyDynamicObject();
        // id and boid take the same newly generated id. The modifier fields are left for
        // savePaySettings to stamp.
        long id = DB.genLongId("hsas_paysetting");
        paySetting.set("id", id);
        paySetting.set("boid", id);
        paySetting.set("salaryfile_id", salaryFileId);
        paySetting.set("status", "C");
        paySetting.set("enable", "1");
        paySetting.set("iscurrentversion", "1");
        paySetting.set("creator_id", RequestContext.get().getCurrUserId());
        paySetting.set("createtime", new Date());
        return paySetting;
    }

    /**
     * A hand bank card update that changes nothing reports that the bank cards did not change.
     */
    private void reportUnchangedBankCard(List<UpdateErrorResult> fileErrors) {
        for (UpdateErrorResult error : fileErrors) {
            // Only NOT_UPDATE_RULE entries change. The reason text is replaced along with the enum
            // so that code and message agree.
            if (error.getErrorEnum() == UpdatePaySettingErrorEnum.NOT_UPDATE_RULE) {
                error.setErrorEnum(UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD);
                error.setErrorReason(UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD.getDesc());
            }
        }
    }

    private void savePaySettings(List<DynamicObject> paySettings, List<DynamicObject> salaryFiles,
            UpdatePaySettingResult result, ErrorResultObserver observer) {
        // With nothing changed, no save runs and no count is added.
        if (paySettings.isEmpty()) {
            return;
        }
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // Every pay setting of the batch gets the same user and the same timestamp.
        for (DynamicObject paySetting : paySettings) {
            paySetting.set("modifier_id", userId);
            paySetting.set("modifytime", now);
        }
        DynamicObject[] array = paySettings.toArray(new DynamicObject[0]);
        // TX.required joins a running transaction or starts one. The after-rule step runs inside
        // it, receives the observer's error list, and may hand back a different array, which is
        // what gets saved.
        try (TXHandle tx = TX.required()) {
            try {
                array = PaySalarySettingHelper.invokeAfterRulePaySetting(array, observer.getErrorList());
                new SWCDataServiceHelper("hsas_paysetting").save(array);
            } catch (Exception e) {
                // On failure the whole batch is rolled back, and each queued pay setting's file
                // fails with SAVE_DATA, found through the loaded salary files by salary file id.
                tx.markRollback();
                logger.error("UpdatePaySettingThread save error", e);
                Map<Long, DynamicObject> fileMap = new HashMap<>(salaryFiles.size());
                salaryFiles.forEach(file -> fileMap.put(file.getLong("id"), file));
                for (DynamicObject paySetting : paySettings) {
                    observer.setErrorResult(fileMap.get(paySetting.getLong("salaryfile.id")),
                        UpdatePaySettingErrorEnum.SAVE_DATA);
                    result.addFail();
                }
                return;
            }
        }
        // Successes are taken from the array returned by the after-rule step, not from the queued
        // list, once the transaction has closed.
        for (DynamicObject paySetting : array) {
            result.addSuccess(paySetting.getLong("id"), paySetting.getLong("salaryfile.id"));
        }
    }

    private static DynamicObject bareSalaryFile(Long salaryFileId) {
        // An empty hsas_salaryfile object with only its id set, used when the real file could not
        // be loaded.
        DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").generateEmptyDynamicObject();
        salaryFile.set("id", salaryFileId);
        return salaryFile;
    }
}
