/*
 * Stand-in for the payroll base module's AccCalMutexGlobalPersonLock: locks global persons for a
 * calculation by inserting one hsas_salarycalmutex row per person (business key): globalperson,
 * the properties common to all rows, the person's own properties and the operation's uuid.
 */
package kd.swc.hsbp.business.cal.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AccCalMutexGlobalPersonLock {

    private static final AccCalMutexGlobalPersonLock INSTANCE = new AccCalMutexGlobalPersonLock();

    public static AccCalMutexGlobalPersonLock getInstance() {
        return INSTANCE;
    }

    public void lock(Collection<Object> bizKeys, String uuid, Map<String, Object> commonProps,
            Map<Object, Map<String, Object>> keyProps) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        List<DynamicObject> rows = new ArrayList<>(bizKeys.size());
        for (Object key : bizKeys) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("globalperson", key);
            row.set("uuid", uuid);
            commonProps.forEach(row::set);
            Map<String, Object> own = keyProps.get(key);
            if (own != null) {
                own.forEach(row::set);
            }
            rows.add(row);
        }
        helper.save(rows.toArray(new DynamicObject[0]));
    }
}
