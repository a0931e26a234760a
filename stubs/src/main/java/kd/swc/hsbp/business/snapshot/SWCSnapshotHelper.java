/*
 * Stand-in for the payroll base module's SWCSnapshotHelper: marks snapshot rows as used by a
 * business record, so they are kept. useSnap takes, per snapshot entity, the snapshot ids with
 * the ids of their detail rows; every named row gets isused "1". A row that does not exist fails
 * the call.
 */
package kd.swc.hsbp.business.snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCSnapshotHelper {

    private static final SWCSnapshotHelper INSTANCE = new SWCSnapshotHelper();

    public static SWCSnapshotHelper getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> useSnap(Map<String, Map<Long, List<Long>>> snapData) {
        Map<String, Object> result = new HashMap<>(4);
        for (Map.Entry<String, Map<Long, List<Long>>> entity : snapData.entrySet()) {
            List<Long> ids = new ArrayList<>();
            for (Map.Entry<Long, List<Long>> snap : entity.getValue().entrySet()) {
                ids.addAll(snap.getValue() == null || snap.getValue().isEmpty() ? java.util.Collections.singletonList(snap.getKey()) : snap.getValue());
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entity.getKey());
            DynamicObject[] rows = helper.query("id,isused", new QFilter[] {new QFilter("id", "in", ids)});
            if (rows.length < new java.util.HashSet<>(ids).size()) {
                result.put("success", Boolean.FALSE);
                result.put("errorMsg", "snapshot rows not found in " + entity.getKey() + ": " + ids);
                return result;
            }
            for (DynamicObject row : rows) {
                row.set("isused", "1");
            }
            helper.update(rows);
        }
        result.put("success", Boolean.TRUE);
        return result;
    }
}
