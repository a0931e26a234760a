/*
 * Stand-in for the payroll base module's SWCDataServiceHelper: data access to one entity on the
 * in-memory store, as HRBaseServiceHelper.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {

    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }

    /** An empty collection of the object's entry rows, not yet set on the object. */
    public DynamicObjectCollection genEmptyEntryCollection(DynamicObject object, String entryName) {
        return new DynamicObjectCollection(object.getDataEntityType().getItemType(entryName), object);
    }

    /** The same as genEmptyEntryCollection. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject object, String entryName) {
        return genEmptyEntryCollection(object, entryName);
    }

    /** A new object of the entity holding the given id (the fields are the caller's to set). */
    public DynamicObject generateDynamicObject(String entity, long pk, String fields) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("id", pk);
        return object;
    }
}
