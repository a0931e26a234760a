/*
 * Save and submit (生效) of the on-hold settings that the on-hold edit page keeps in its JSON cache
 * (see OnHoldBillHelper): per selected employee, the salary-file rows and calc-person rows marked on
 * hold become hsas_onholdbill rows (salary-file level: caltableid 0, no task; task level: caltableid
 * = calc person id). Rows whose calc person is paid or paying, whose pay detail is bank-exported, or
 * that another bill already holds fail with a message. Submit puts the bills in effect and applies
 * the hold to the on-hold file, calc persons, pay details and allot details. The cache rows get the
 * bill id, status and pass flag back.
 */
package kd.swc.hsas.business.onhold.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * saveOrSubmit drives both entry points. It collects the marked rows from the cache per employee
 * and validates them in bulk. It then builds one bill per row that passed and saves them in one
 * transaction, applying the hold in that transaction on submit. Finally it writes ids and statuses
 * back into the cache rows. A failing row does not stop the others; failures come back grouped by
 * employee and row index, with counts. The cache JSON is changed in place, so callers see the
 * updated rows after the call.
 */
public class OnHoldBillService {

    private static final Log LOGGER = LogFactory.getLog(OnHoldBillService.class);

    /** Status of a saved bill not yet in effect (chosen; below STATUS_RELEASE, so the page keeps it editable). */
    public static final String STATUS_SAVED = "0";

    /** Cache key of the saved bill id on a row (chosen). */
    private static final String ONHOLD_ID = "onholdid";

    public Map<String, Object> saveOnHold(JSONObject onholdCache, List<String> selectedEmployeeIds, String pageId) {
        return saveOrSubmit(onholdCache, selectedEmployeeIds, false);
    }

    /**
     * Runs the same flow with the on-hold status; the hold is then applied in the same transaction
     * and a submit message is dispatched.
     */
    public Map<String, Object> submitOnHold(JSONObject onholdCache, List<String> selectedEmployeeIds, String pageId) {
        return saveOrSubmit(onholdCache, selectedEmployeeIds, true);
    }

    private Map<String, Object> saveOrSubmit(JSONObject cache, List<String> employeeIds, boolean isSubmit) {
        List<JSONObject> fileRows = new ArrayList<>(10);
        List<JSONObject> calRows = new ArrayList<>(10);
        int personCount = 0;
        // Employees absent from the cache are skipped and not counted in totalPersonCount.
        for (String employeeId : employeeIds) {
            JSONObject node = cache == null ? null : cache.getJSONObject(employeeId);
            if (node == null) {
                continue;
            }
            personCount++;
            collectRows(node.getJSONArray("salaryfileList"), "salaryonholdstatus", "salaryfileStatus", fileRows);
            collectRows(node.getJSONArray("caltableList"), "caltableonholdstatus", "caltableStatus", calRows);
        }
        // Messages are grouped under "employee_rowIndex", so several failures of one row share a
        // key.
        LinkedHashMap<String, List<String>> errorMap = new LinkedHashMap<>(16);
        // Validation only marks failing rows with an "error" key; rows without it go on to become
        // bills.
        validateFileRows(fileRows, errorMap);
        validateCalRows(calRows, errorMap);

        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        String status = isSubmit ? String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()) : STATUS_SAVED;
        // okRows and bills are filled in the same order, file rows first, so okRows[i] is the
        // cache row of billArr[i] when ids are written back.
        List<JSONObject> okRows = new ArrayList<>(fileRows.size() + calRows.size());
        List<DynamicObject> bills = new ArrayList<>(okRows.size());
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (JSONObject row : fileRows) {
            if (!row.containsKey("error")) {
                okRows.add(row);
                bills.add(buildBill(billHelper, row, true, status, now, userId));
            }
        }
        for (JSONObject row : calRows) {
            if (!row.containsKey("error")) {
                okRows.add(row);
                bills.add(buildBill(billHelper, row, false, status, now, userId));
            }
        }
        List<Long> savePkIds = new ArrayList<>(bills.size());
        if (!bills.isEmpty()) {
            DynamicObject[] billArr = bills.toArray(new DynamicObject[0]);
            // Saving and applying the hold share one transaction. A RuntimeException marks it for
            // rollback and is rethrown, so neither bills nor hold updates persist and no ids are
            // written back.
            TXHandle tx = TX.required();
            try {
                billHelper.save(billArr);
                if (isSubmit) {
                    applyHold(billArr, now, userId);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                LOGGER.error("save on-hold bills error", e);
                throw e;
            } finally {
                tx.close();
            }
            // This runs after the transaction closes. Each row gets its bill id, new status and a
            // passed flag, so a later save updates that bill instead of creating another.
            for (int i = 0; i < billArr.length; i++) {
                JSONObject row = okRows.get(i);
                // File rows are told apart from calc rows by their salaryfileStatus key.
                boolean isFile = row.containsKey("salaryfileStatus");
                savePkIds.add(billArr[i].getLong("id"));
                row.put(ONHOLD_ID, billArr[i].getLong("id"));
                row.put(isFile ? "salaryfileStatus" : "caltableStatus", status);
                row.put(isFile ? "salaryIsPass" : "caltableIsPass", Boolean.TRUE);
            }
            // The submit message goes out only after the save succeeded.
            if (isSubmit) {
                OnHoldMsgHelper.dispatchSendMsgTask("onholdbillsubmit", billArr);
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("SavePkIds", savePkIds);
        // SavePkIds is always returned; messages and counts are added only when some row failed.
        // successCount counts saved rows, and totalRecordCount counts every row considered.
        if (!errorMap.isEmpty()) {
            Set<String> errorMsgSet =
                    new LinkedHashSet<>(OnHoldBillHelper.mergeMapValues(OnHoldBillHelper.getKeySortedMap(errorMap)));
            result.put("errorMsgSet", errorMsgSet);
            result.put("successCount", okRows.size());
            result.put("totalRecordCount", fileRows.size() + calRows.size());
            result.put("totalPersonCount", personCount);
        }
        return result;
    }

    /** Rows marked on hold that are not in effect yet (a status above STATUS_RELEASE is locked). */
    private static void collectRows(JSONArray rows, String flagKey, String statusKey, List<JSONObject> target) {
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String status = row.getString(statusKey);
            // A row qualifies when its flag is Boolean true and its status is empty or parses to
            // at most the release code. A non-numeric status makes Integer.parseInt throw.
            if (Boolean.TRUE.equals(row.getBoolean(flagKey)) && (SWCStringUtils.isEmpty(status)
                    || Integer.parseInt(status) <= OnHoldStatusEnum.STATUS_RELEASE.getCode())) {
                // Errors from an earlier attempt are cleared, so only this round's validation
                // decides.
                row.remove("error");
                target.add(row);
            }
        }
    }

    private static void validateFileRows(List<JSONObject> rows, Map<String, List<String>> errorMap) {
        List<Long> fileIds = new ArrayList<>(rows.size());
        for (JSONObject row : rows) {
            fileIds.add(row.getLong("salaryfile"));
        }
        // The query is skipped when there are no file rows. Held bills are looked up by salary
        // file id text.
        Map<String, List<DynamicObject>> heldMap = fileIds.isEmpty() ? new HashMap<>(0)
                : OnHoldBillHelper.queryOnHoldedSalaryMap(fileIds);
        Map<String, String> existMap = queryExisting(rows);
        for (JSONObject row : rows) {
            Long ownId = row.getLong(ONHOLD_ID);
            // A row that names its own bill must still find it. If the bill was deleted, the row
            // fails and the held check is skipped.
            if (ownId != null && !existMap.containsKey(String.valueOf(ownId))) {
                addError(row, "salaryIndex", errorMap, ResManager.loadKDString("薪资档案{0}：停缓发记录已被删除。",
                        "OnHoldBillService_0", "swc-hsas-business", row.getString("salaryNumber")));
                continue;
            }
            List<DynamicObject> held = heldMap.get(row.getString("salaryfile"));
            // A row fails when another unreleased bill holds the same salary file; its own bill
            // never counts.
            if (held != null && isHeldByOther(held, ownId)) {
                addError(row, "salaryIndex", errorMap, ResManager.loadKDString("薪资档案{0}：已存在未解除的停缓发记录。",
                        "OnHoldBillService_1", "swc-hsas-business", row.getString("salaryNumber")));
            }
        }
    }

    private static void validateCalRows(List<JSONObject> rows, Map<String, List<String>> errorMap) {
        if (rows.isEmpty()) {
            return;
        }
        List<Long> calPersonIds = new ArrayList<>(rows.size());
        for (JSONObject row : rows) {
            calPersonIds.add(row.getLong("caltable"));
        }
        // Three lookups by calc person id: paid or paying persons, exported cal table ids and held
        // bills.
        Map<String, DynamicObject> payedMap = OnHoldBillHelper.queryPayedCalPersonMap(calPersonIds);
        Set<String> exportedCalTableIds = OnHoldBillHelper.validateSalaryFilePayDetail(calPersonIds);
        Map<String, String> calPersonToCalTable = new HashMap<>(calPersonIds.size());
        // The exported set holds cal table ids, so each calc person is mapped to its calresultid
        // before the test.
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").query("id,calresultid",
                new QFilter[]{new QFilter("id", "in", calPersonIds)})) {
            calPersonToCalTable.put(calPerson.getString("id"), calPerson.getString("calresultid"));
        }
        Map<String, DynamicObject> heldMap = OnHoldBillHelper.queryOnHoldedCalPersonMap(calPersonIds);
        Map<String, String> existMap = queryExisting(rows);
        for (JSONObject row : rows) {
            String calPersonId = row.getString("caltable");
            String number = row.getString("caltableSalaryfileNumber");
            Long ownId = row.getLong(ONHOLD_ID);
            String message = null;
            // Checks run in order and the first failure gives the row its only message: bill
            // deleted, paid or paying, bank-exported, then held by another bill.
            if (ownId != null && !existMap.containsKey(String.valueOf(ownId))) {
                message = ResManager.loadKDString("薪资档案{0}：停缓发记录已被删除。", "OnHoldBillService_0",
                        "swc-hsas-business", number);
            } else if (payedMap.containsKey(calPersonId)) {
                message = ResManager.loadKDString("薪资档案{0}：核算记录已发放或发放中，不能停缓发。", "OnHoldBillService_2",
                        "swc-hsas-business", number);
            } else if (exportedCalTableIds.contains(calPersonToCalTable.get(calPersonId))) {
                message = ResManager.loadKDString("薪资档案{0}：核算记录已通过银企互联导出，不能停缓发。", "OnHoldBillService_3",
                        "swc-hsas-business", number);
            } else {
                DynamicObject held = heldMap.get(calPersonId);
                // heldMap keeps one bill per calc person, which is wrapped in a list to reuse the
                // same held test.
                if (held != null && isHeldByOther(Collections.singletonList(held), ownId)) {
                    message = ResManager.loadKDString("薪资档案{0}：核算记录已存在未解除的停缓发记录。", "OnHoldBillService_4",
                            "swc-hsas-business", number);
                }
            }
            if (message != null) {
                addError(row, "caltableIndex", errorMap, message);
            }
        }
    }

    /**
     * Returns the rows' own bill ids that still exist, as text keys; there is no query when no row
     * has one.
     */
    private static Map<String, String> queryExisting(List<JSONObject> rows) {
        List<Long> ownIds = new ArrayList<>(rows.size());
        for (JSONObject row : rows) {
            Long ownId = row.getLong(ONHOLD_ID);
            if (ownId != null) {
                ownIds.add(ownId);
            }
        }
        return ownIds.isEmpty() ? new HashMap<>(0) : OnHoldBillHelper.queryOnHoldIdRefIdByIdList(ownIds);
    }

    /** Held by another bill that is not released. */
    private static boolean isHeldByOther(List<DynamicObject> bills, Long ownId) {
        String released = String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode());
        for (DynamicObject bill : bills) {
            // With ownId null, any unreleased bill counts; otherwise only bills with another id
            // do. ownId is unboxed for the comparison with getLong.
            if ((ownId == null || bill.getLong("id") != ownId) && !released.equals(bill.getString("status"))) {
                return true;
            }
        }
        return false;
    }

    private static void addError(JSONObject row, String indexKey, Map<String, List<String>> errorMap, String message) {
        row.put("error", message);
        // The pass flag matching the index key is set false so the row shows as failed.
        row.put("salaryIndex".equals(indexKey) ? "salaryIsPass" : "caltableIsPass", Boolean.FALSE);
        String key = row.getString("employee") + "_" + row.getString(indexKey);
        errorMap.computeIfAbsent(key, k -> new ArrayList<>(2)).add(message);
    }

    private static DynamicObject buildBill(SWCDataServiceHelper helper, JSONObject row, boolean isFile, String status,
            Date now, Long userId) {
        Long ownId = row.getLong(ONHOLD_ID);
        // A row with a bill id reloads that bill and overwrites it, keeping its creator and create
        // time; otherwise a new bill records them.
        DynamicObject bill = ownId == null ? helper.generateEmptyDynamicObject() : helper.queryOne(ownId);
        if (ownId == null) {
            bill.set("creator", userId);
            bill.set("createtime", now);
        }
        bill.set("employee", row.getLong("employee"));
        bill.set("salaryfile", row.getLong("salaryfile"));
        for (String key : new String[]{"org", "adminorg", "payrollgroup", "company", "position", "department", "job"}) {
            bill.set(key, row.getLong(key));
        }
        String prefix = isFile ? "salary" : "caltable";
        String cause = row.getString(prefix + "onholdreason");
        // An empty or "0" reason saves no cause.
        bill.set("cause", SWCStringUtils.isEmpty(cause) || "0".equals(cause) ? null : Long.valueOf(cause));
        // Fields not set for a level, such as enddate for a file-level bill, keep whatever a
        // reloaded bill already held.
        if (isFile) {
            // caltableid 0 marks a salary-file level bill, which applyHold relies on.
            bill.set("caltableid", 0L);
            bill.set("caltask", null);
            bill.set("startdate", row.getDate("salaryonholdstartdate"));
            bill.set("releasedate", row.getDate("salaryreleasedate"));
            bill.set("isallowcal", Boolean.TRUE.equals(row.getBoolean("salaryisallowcal")));
        } else {
            // Task-level bills point at the calc person and carry its task, period, pay item and
            // amount.
            bill.set("caltableid", row.getLong("caltable"));
            bill.set("caltask", row.getLong("caltask"));
            bill.set("startdate", row.getDate("caltableStartdate"));
            bill.set("enddate", row.getDate("caltableEnddate"));
            bill.set("payoutitem", row.getLong("payoutitem"));
            bill.set("calamount", row.getBigDecimal("caltablecalamount"));
            bill.set("calcurrency", row.getLong("caltablecalcurrency"));
        }
        bill.set("status", status);
        bill.set("modifier", userId);
        bill.set("modifytime", now);
        return bill;
    }

    /** Puts submitted bills in effect: task-level bills first, so the salary-file level skips their tasks. */
    private static void applyHold(DynamicObject[] bills, Date now, Long userId) {
        // Bills are split by caltableid into calc person ids and salary file ids, each with its
        // start date. If two bills share an id, the later start date wins.
        Set<Long> calPersonIds = new HashSet<>(16);
        Map<Long, Date> calPersonStart = new HashMap<>(16);
        Set<Long> fileIds = new HashSet<>(16);
        Map<Long, Date> fileStart = new HashMap<>(16);
        List<DynamicObject> fileBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            long calPersonId = bill.getLong("caltableid");
            if (calPersonId != 0L) {
                calPersonIds.add(calPersonId);
                calPersonStart.put(calPersonId, bill.getDate("startdate"));
            } else {
                // File-level bills are keyed by salaryfile.id.
                long fileId = bill.getLong("salaryfile.id");
                fileIds.add(fileId);
                fileStart.put(fileId, bill.getDate("startdate"));
                fileBills.add(bill);
            }
        }
        if (!calPersonIds.isEmpty()) {
            // Calc persons held directly get their cal table, pay detail and allot detail updated.
            OnHoldBillHelper.updateCalTable(calPersonIds, calPersonStart);
            OnHoldBillHelper.updatePayDetail(now, userId, calPersonIds);
            OnHoldBillHelper.updateAllotDetail(now, userId, calPersonIds);
        }
        if (!fileIds.isEmpty()) {
            // File-level bills insert on-hold file rows, then update the files' calc persons. The
            // returned calc person statuses drive the pay and allot detail updates, which are
            // skipped when none come back.
            OnHoldBillHelper.insertOnHoldFile(now, userId, fileBills.toArray(new DynamicObject[0]));
            Map<Long, String> calPersonStatus = OnHoldBillHelper.updateCalTableBySalaryFile(fileIds, fileStart);
            if (!calPersonStatus.isEmpty()) {
                OnHoldBillHelper.updatePayDetailByCalPerson(now, userId, calPersonStatus);
                OnHoldBillHelper.updateAllotDetailByCalPerson(now, userId, calPersonStatus);
            }
        }
    }
}
