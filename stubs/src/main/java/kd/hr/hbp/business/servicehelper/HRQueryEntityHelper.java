/*
 * Stand-in for the HR platform's HRQueryEntityHelper: reads a query entity (a main entity joined
 * with others, metadata "@query") from the in-memory store as a DataSet of flat rows.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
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
        return new ListDataSet(Store.get().query(entityType.getName(), fields, filters, orderBy, -1));
    }
}
