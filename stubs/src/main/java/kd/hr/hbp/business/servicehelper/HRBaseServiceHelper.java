/*
 * Stand-in for the HR module's HRBaseServiceHelper: data access to one entity on the in-memory
 * store. query / load give navigable objects (only the selected fields, saved back as such);
 * queryOriginal* give flat rows keyed by the selected paths. An order-by on an entry's field
 * ("entryentity.seq asc") also orders the entry rows of each object.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Data access to one entity of the in-memory Store in this stub, whereas the platform's helper
 * reads and writes the database through the platform's data services.
 */
public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(query(null, new QFilter[] {filter}, null));
    }

    /**
     * This stub ignores algoKey and wraps the Store's flat rows in a list-backed DataSet; the
     * platform's helper passes the key on to its query service.
     */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return new kd.bos.stub.ListDataSet(Store.get().query(entityName, fields, filters, null, -1), fields);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        DynamicObjectType itemType = EntityMetadataCache.getDataEntityType(entityName).getItemType(entryName);
        return new DynamicObject(itemType == null ? new EntryType(entryName) : itemType);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return sortEntries(Store.get().load(entityName, fields, filters, orderBy, 0, -1), orderBy);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return sortEntries(Store.get().load(entityName, fields, filters, orderBy, 0, top), orderBy);
    }

    /** Orders the entry rows of each object by the order-by items on that entry's fields. */
    private static DynamicObject[] sortEntries(DynamicObject[] rows, String orderBy) {
        if (orderBy == null || rows.length == 0) {
            return rows;
        }
        Map<String, StringBuilder> byEntry = new LinkedHashMap<>();
        for (String item : orderBy.split(",")) {
            String text = item.trim().toLowerCase(Locale.ROOT);
            int dot = text.indexOf('.');
            if (dot > 0 && rows[0].getDataEntityType().getProperty(text.substring(0, dot)) instanceof EntryProp) {
                StringBuilder order = byEntry.computeIfAbsent(text.substring(0, dot), k -> new StringBuilder());
                order.append(order.length() == 0 ? "" : ",").append(text.substring(dot + 1));
            }
        }
        for (Map.Entry<String, StringBuilder> entry : byEntry.entrySet()) {
            for (DynamicObject row : rows) {
                DynamicObjectCollection coll = row.getDynamicObjectCollection(entry.getKey());
                List<DynamicObject> sorted = new ArrayList<>(coll);
                Store.sort(sorted, entry.getValue().toString(), null);
                coll.clear();
                coll.addAll(sorted);
            }
        }
        return rows;
    }

    /** The rows matching the filters, with all their fields. */
    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    /** The rows of the given ids, with all their fields. */
    public DynamicObject[] query(Object[] pks) {
        return loadDynamicObjectArray(pks);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return first(Store.get().load(entityName, fields, filters, null, 0, 1));
    }

    /** The first matching row in the given order (filters may be null). */
    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        return first(query(fields, filters, orderBy, 1));
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(fields, byId(pk));
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, byId(pk));
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(String entity, QFilter[] filters) {
        return new HRBaseServiceHelper(entity).query(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(null, new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))}, null);
    }

    public DynamicObject loadOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(null, byId(pk));
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, fields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy, int top) {
        return Store.get().query(entityName, fields, filters, orderBy, top);
    }

    public DynamicObjectCollection queryColl(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalArray(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.get().query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first matching flat row in the given order (orderBy may be null). */
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.get().query(entityName, fields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOriginalOne(fields, byId(pk));
    }

    public int count(QFilter[] filters) {
        return Store.get().count(entityName, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public boolean isExists(Object pk) {
        return Store.get().exists(entityName, pk);
    }

    public Object[] save(DynamicObject[] objects) {
        Store.get().save(objects);
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        return save(new DynamicObject[] {object})[0];
    }

    public void update(DynamicObject[] objects) {
        Store.get().save(objects);
    }

    public void updateOne(DynamicObject object) {
        update(new DynamicObject[] {object});
    }

    public void delete(Object[] pks) {
        Store.get().delete(entityName, Arrays.asList(pks));
    }

    public void delete(Object pk) {
        delete(new Object[] {pk});
    }

    public int deleteByFilter(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().load(entityName, "id", filters, null, 0, -1)) {
            ids.add(row.getPkValue());
        }
        return Store.get().delete(entityName, ids);
    }
}
