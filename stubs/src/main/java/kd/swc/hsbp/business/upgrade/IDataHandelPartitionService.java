/*
 * Stand-in for the payroll base module's IDataHandelPartitionService: upgrade jobs walk a large
 * entity in batches. queryBigDataAndHandelBiz selects the matching rows (the given fields, ordered
 * by id) and hands them to the handler in DataSets of "customBatchSize" rows (1000 when absent),
 * with the batch size and the parameter map.
 */
package kd.swc.hsbp.business.upgrade;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Store;

public interface IDataHandelPartitionService {

    /** Handles one batch of rows. */
    @FunctionalInterface
    interface BizHandler {
        void handle(DataSet dataSet, int size, Map<String, Object> params);
    }

    static void queryBigDataAndHandelBiz(String entity, QFilter filter, String fields, Map<String, Object> params,
                                         BizHandler handler) {
        Object batch = params == null ? null : params.get("customBatchSize");
        int size = batch == null ? 1000 : Integer.parseInt(batch.toString());
        DynamicObjectCollection rows = Store.get().query(entity, fields, new QFilter[] {filter}, "id asc", -1);
        for (int from = 0; from < rows.size(); from += size) {
            List<DynamicObject> part = rows.subList(from, Math.min(from + size, rows.size()));
            try (DataSet dataSet = new ListDataSet(part)) {
                handler.handle(dataSet, size, params);
            }
        }
    }
}
