/*
 * Stand-in for the platform's BaseDataServiceHelper: the base data an org may use. The stand-in has
 * no base data control: an org may use every row of the entity, so the use filter holds for every
 * row and a query answers the rows that pass the caller's filter (flat rows of the selected fields).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {

    /** The filter of the rows the org may use: every row (a new filter, for the caller to extend). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("1", "=", 1);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        return Store.get().query(entity, fields, new QFilter[] {filter, getBaseDataFilter(entity, orgId)}, null, -1);
    }
}
