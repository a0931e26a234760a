/*
 * Keeps per-person accumulator work apart by recording rows in hsas_salarycalmutex, keyed by
 * global person id. Callers pass a map from global person id to its employee and salaryfile ids.
 * addSalaryCalMutexData takes a cluster-wide DLock and moves every person who already has a mutex
 * row into the error map with a localized reason. It then registers the remaining persons through
 * AccCalMutexGlobalPersonLock and returns the ids it kept. releaseSalaryCalMutexData later deletes
 * the rows of one type, so each add should be paired with a release that uses the same type.
 */
package kd.swc.hsas.business.accumulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.lock.AccCalMutexGlobalPersonLock;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 工资核算互斥工具类
 *
 */
public class AccCalMutexUtils {

    private static final Log LOGGER = LogFactory.getLog(AccCalMutexUtils.class);

    /**
     * Changes both maps: every person that already has a mutex row is moved from personIndexMap to
     * errorDataMap, so on return personIndexMap holds only free persons. It only checks and writes
     * no rows. Empty input returns before any query.
     */
    public static void checkPersonHrIsCalingAndAddMutexData(Map<Long, Map<String, Long>> personIndexMap, Map<Long, String> errorDataMap) {
        if (personIndexMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection calMutexDataList = getSalaryCalMutexData(personIndexMap.keySet());
        // If one person has several rows, the last row iterated decides the message, because put
        // overwrites the earlier one.
        for (DynamicObject obj : calMutexDataList) {
            errorDataMap.put(obj.getLong("globalperson"), getMsgByType(obj));
            personIndexMap.remove(obj.getLong("globalperson"));
        }
    }

    /**
     * Type "1" gives the in-calculation message with the task number, and "2" gives the
     * calculation-rollback message. Any other value, including the "3" used by
     * AccResultCheckService, gives the message naming the modifier's number and name.
     */
    private static String getMsgByType(DynamicObject obj) {
        String type = obj.getString("type");
        String msg = "";
        switch (type) {
            case "1":
                msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算，需要在其计算完成后，再尝试当前操作。",
                        "AccCalMutexUtils_0",
                        "swc-hsas-business",
                        new Object[]{obj.getString("caltask.number")});
                break;
            case "2":
                msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算回滚，需要在其计算回滚完成后，再尝试当前操作。",
                        "AccCalMutexUtils_2",
                        "swc-hsas-business",
                        new Object[]{obj.getString("caltask.number")});
                break;
            default:
                msg = ResManager.loadKDString("该人员的累加结果正在被{0}{1}用户操作，请等待其他用户操作完成后，再尝试当前操作。",
                        "AccCalMutexUtils_3",
                        "swc-hsas-business",
                        new Object[]{obj.getString("modifier.number"),
                                obj.getString("modifier.name")});
                break;
        }

        return msg;
    }

    private static DynamicObjectCollection getSalaryCalMutexData(Set<Long> personIndexIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        QFilter filter = new QFilter("globalperson", "in", personIndexIdSet);
        return helper.queryOriginalCollection("caltask.number,globalperson,type,modifier.number,modifier.name", new QFilter[]{filter});
    }

    /**
     * Returns the ids that were actually locked. The set is personIndexMap.keySet(), so later
     * changes to the map show through it. Empty input returns a new empty set without taking the
     * DLock.
     */
    public static Set<Long> addSalaryCalMutexData(Map<Long, Map<String, Long>> personIndexMap, Map<Long, String> errorDataMap, String type) {
        LOGGER.info("addSalaryCalMutexData start");
        if (personIndexMap.isEmpty()) {
            return new HashSet<>(0);
        }
        // A single fixed key makes every caller in the cluster run check-then-insert one at a
        // time, so two callers cannot both see the same person as free.
        String lockKey = "_swc_hscs_salarycal";
        try (DLock lock = DLock.create(lockKey)) {
            LOGGER.info("start try lock...");
            // Waits at most 30000 ms for the lock.
            if (lock.tryLock(30000L)) {
                LOGGER.info("get locked...");
                checkPersonHrIsCalingAndAddMutexData( personIndexMap, errorDataMap);
                if (!personIndexMap.isEmpty()) {
                    addSalaryCalMutexData(personIndexMap, type);
                }
            } else {
                LOGGER.error("try lock fail,time out");
                // On timeout every remaining person gets the lock-failure message and the map is
                // cleared, so the returned set is empty. Persons already moved by the check keep
                // their earlier message.
                handleExceptionData(personIndexMap, errorDataMap);
            }
        } catch (Exception ex) {
            LOGGER.error("addSalaryCalMutex error.", ex);
            // Any exception is handled like a timeout; persons not yet moved get the lock-failure
            // message.
            handleExceptionData(personIndexMap, errorDataMap);
        }
        LOGGER.info("addSalaryCalMutexData end");
        return personIndexMap.keySet();
    }

    /**
     * Overwrites only the entries of persons still in personIndexMap, then clears it so the caller
     * gets no locked ids.
     */
    private static void handleExceptionData(Map<Long, Map<String, Long>> personIndexMap, Map<Long, String> errorDataMap) {
        String tryLockFailMsg = ResManager.loadKDString("获取分布式锁失败，请稍后再试。",
                "AccCalMutexUtils_1",
                "swc-hsas-business",
                new Object[]{});
        for (Long personIndexId : personIndexMap.keySet()) {
            errorDataMap.put(personIndexId, tryLockFailMsg);
        }
        personIndexMap.clear();
    }

    /**
     * Builds properties shared by all rows: caltask 0, the given type, the current time and the
     * current user as creator and modifier. It also builds per-person properties with employee and
     * salaryfile. These go to personLock.lock with the person ids as business keys and a fresh
     * random UUID for this operation.
     */
    private static Set<Long> addSalaryCalMutexData(Map<Long, Map<String, Long>> personIndexMap, String type) {
        LOGGER.info("addSalaryCalMutexData start,personIndexMap size = {}", personIndexMap.size());
        Collection<Object> bizKeys = new ArrayList<>(10);
        String operateUuid = UUID.randomUUID().toString();
        Map<String, Object> commPropMap = new HashMap<>(16);
        commPropMap.put("caltask", 0L);
        commPropMap.put("type", type);
        commPropMap.put("createtime", new Date());
        commPropMap.put("modifytime", new Date());
        commPropMap.put("creator", RequestContext.get().getCurrUserId());
        commPropMap.put("modifier", RequestContext.get().getCurrUserId());
        Map<Object, Map<String, Object>> divParams = new HashMap<>(16);
        Map<String, Object> tempMap = null;
        for (Map.Entry<Long, Map<String, Long>> entry : personIndexMap.entrySet()) {
            bizKeys.add(entry.getKey());
            tempMap = new HashMap<>(2);
            tempMap.put("employee", entry.getValue().get("employee"));
            tempMap.put("salaryfile", entry.getValue().get("salaryfile"));
            divParams.put(entry.getKey(), tempMap);
        }
        AccCalMutexGlobalPersonLock personLock = AccCalMutexGlobalPersonLock.getInstance();
        personLock.lock(bizKeys, operateUuid, commPropMap, divParams);
        LOGGER.info("addSalaryCalMutexData end");
        return personIndexMap.keySet();
    }

    /**
     * Deletes only rows that match both the persons and the given type, so rows of another type
     * for the same persons stay. A null or empty set returns without touching the table.
     */
    public static void releaseSalaryCalMutexData(Set<Long> globalPersonIdSet, String type) {
        LOGGER.info("releaseSalaryCalMutexData start");
        if (globalPersonIdSet == null || globalPersonIdSet.size() == 0) {
            LOGGER.info("globalPersonIdSet is empty");
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        QFilter filter = new QFilter("globalperson", "in", globalPersonIdSet);
        filter.and("type", "=", type);
        helper.deleteByFilter(new QFilter[]{filter});
        LOGGER.info("releaseSalaryCalMutexData end");
    }

    /**
     * 获取累加结果列表默认的排序规则
     *
     * @param isPersonAcc 是否是人对应的累加器结果，如果是则按人员排序
     * @return 累加结果列表默认的排序规则
     */
    public static String getAccResultListOrderBy(Boolean isPersonAcc) {
        // A null argument is treated as false, so the list is sorted by employee number first.
        if (isPersonAcc != null && isPersonAcc.booleanValue()) {
            return "globalperson asc,acc.number asc,instancenum desc,startdate desc";
        } else {
            return "employee.empnumber asc,acc.number asc,instancenum desc,startdate desc";
        }
    }

}
