/*
 * Stand-in for the platform's DeleteServiceHelper: removes rows from the in-memory store.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().load(entity, "id", filters, null, 0, -1)) {
            ids.add(row.getPkValue());
        }
        return Store.get().delete(EntityMetadataCache.getDataEntityType(entity).getName(), ids);
    }
}
