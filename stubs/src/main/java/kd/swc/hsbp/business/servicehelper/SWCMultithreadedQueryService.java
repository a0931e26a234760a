/*
 * Stand-in for the payroll base module's SWCMultithreadedQueryService: loads the objects of an
 * entity (with the entry rows the select names) in batches; the stand-in store answers them in one
 * read, in the given order.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class SWCMultithreadedQueryService {

    private static final SWCMultithreadedQueryService INSTANCE = new SWCMultithreadedQueryService();

    public static SWCMultithreadedQueryService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getData(String entity, String fields, QFilter[] filters, String orderBy, int batchSize)
            throws InterruptedException {
        return Store.get().load(entity, fields, filters, orderBy, 0, -1);
    }
}
