/*
 * Stand-in for the HR platform's HRQueryEntityHelper: reads a query entity (a main entity joined
 * with others, metadata "@query") from the in-memory store as a DataSet or a collection of flat rows.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Store;

public class HRQueryEntityHelper {

    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    public DataSet getQueryDataSet(QueryEntityType entityType, String fields, QFilter[] filters, String orderBy) {
        return new ListDataSet(Store.get().query(entityType.getName(), fields, filters, orderBy, -1), fields);
    }

    /** The rows also carry the main entity's id, which the caller reads without selecting it. */
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType entityType, String fields, QFilter[] filters,
            String orderBy) {
        boolean hasId = java.util.Arrays.stream(fields.split(",")).anyMatch(f -> "id".equalsIgnoreCase(f.trim()));
        return Store.get().query(entityType.getName(), hasId ? fields : "id," + fields, filters, orderBy, -1);
    }
}
