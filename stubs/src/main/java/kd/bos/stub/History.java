/*
 * Part of the platform stand-in: the time-versioned base data of the platform's history framework,
 * on the store. An entity is versioned when its metadata holds "@history": true. A record is a
 * current row (iscurrentversion "1", boid = its own id, sourcevid = the version it shows) and its
 * version rows (iscurrentversion "0", boid = the current row, sourcevid = the current row), each
 * with bsed/bsled and a datastatus: "1" in effect today, "0" ended, "2" effective later, "-2"
 * deleted (superseded). The current row shows its latest version and carries firstbsed, the
 * earliest bsed. A reference of a versioned entity to itself points to the current row. A new
 * record is enabled (enable "1") unless it says otherwise, as base data is by default.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class History {

    private static final String DELETED = "-2";

    private History() {
    }

    public static boolean isVersioned(String entity) {
        return Metadata.isVersioned(entity);
    }

    /** The id of the record (its current row) that a current or version row belongs to. */
    public static Object recordId(DynamicObject row) {
        Object boid = row.get("boid");
        return row.getBoolean("iscurrentversion") || Values.isEmptyId(boid) ? row.getPkValue() : boid;
    }

    /** A new record: stores the object as the current row and adds its first version. */
    public static void create(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", Store.get().nextId());
        }
        Object id = obj.getPkValue();
        obj.set("boid", id);
        obj.set("iscurrentversion", "1");
        if (obj.get("enable") == null) {
            obj.set("enable", "1");
        }
        if (obj.get("bsled") == null) {
            obj.set("bsled", SWCDateTimeUtils.getMaxBsled());
        }
        pointToRecord(obj, id);
        Store.get().save(new DynamicObject[] {obj});
        DynamicObject version = Store.get().findById(entity, id);
        version.set("id", Store.get().nextId());
        version.set("iscurrentversion", "0");
        version.set("sourcevid", id);
        Store.get().save(new DynamicObject[] {version});
        refresh(entity, id);
    }

    /**
     * A new version of a record from the object's values, in effect from its bsed to its bsled
     * (open-ended when empty): earlier versions it overlaps end the day before, later ones start
     * the day after, and those it covers are deleted.
     */
    public static String addVersion(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        Object id = recordId(obj);
        DynamicObject current = Store.get().findById(entity, id);
        if (current == null) {
            return "no current version of " + entity + " " + id;
        }
        Date bsed = obj.getDate("bsed");
        Date bsled = obj.getDate("bsled") == null ? SWCDateTimeUtils.getMaxBsled() : obj.getDate("bsled");
        for (DynamicObject old : versions(entity, id)) {
            Date oldBsed = old.getDate("bsed");
            Date oldBsled = old.getDate("bsled");
            if (oldBsled.before(bsed) || oldBsed.after(bsled)) {
                continue;
            }
            if (oldBsed.before(bsed)) {
                old.set("bsled", SWCDateTimeUtils.addDay(bsed, -1L));
            } else if (oldBsled.after(bsled)) {
                old.set("bsed", SWCDateTimeUtils.addDay(bsled, 1L));
            } else {
                old.set("datastatus", DELETED);
            }
            Store.get().save(new DynamicObject[] {old});
        }
        DynamicObject version = current;
        for (Map.Entry<String, Object> e : obj.getRawValues().entrySet()) {
            version.set(e.getKey(), obj.get(e.getKey()));
        }
        version.set("id", Store.get().nextId());
        version.set("boid", id);
        version.set("iscurrentversion", "0");
        version.set("sourcevid", id);
        version.set("bsled", bsled);
        pointToRecord(version, id);
        Store.get().save(new DynamicObject[] {version});
        refresh(entity, id);
        return null;
    }

    /** Removes a record: its current row and every version. */
    public static void delete(String entity, Object id) {
        List<Object> ids = new ArrayList<>();
        ids.add(id);
        for (DynamicObject row : Store.get().load(entity, "id", new QFilter[] {new QFilter("boid", "=", id)}, null, 0, -1)) {
            ids.add(row.getPkValue());
        }
        Store.get().delete(entity, ids);
    }

    /** The record's versions that are not deleted, by bsed. */
    private static DynamicObject[] versions(String entity, Object id) {
        return Store.get().load(entity, null, new QFilter[] {new QFilter("boid", "=", id),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "!=", DELETED)}, "bsed", 0, -1);
    }

    /** Sets the versions' data status by today, and the current row to show the latest version. */
    private static void refresh(String entity, Object id) {
        Date today = SWCDateTimeUtils.getTodayDateWithoutTime();
        DynamicObject[] versions = versions(entity, id);
        for (DynamicObject version : versions) {
            Date bsed = version.getDate("bsed");
            Date bsled = version.getDate("bsled");
            version.set("datastatus", bsed != null && bsed.after(today) ? "2"
                    : bsled != null && bsled.before(today) ? "0" : "1");
        }
        Store.get().save(versions);
        if (versions.length == 0) {
            return;
        }
        DynamicObject latest = versions[versions.length - 1];
        DynamicObject current = Store.get().findById(entity, latest.getPkValue());
        current.set("id", id);
        current.set("iscurrentversion", "1");
        current.set("sourcevid", latest.getPkValue());
        current.set("firstbsed", versions[0].getDate("bsed"));
        Store.get().save(new DynamicObject[] {current});
    }

    private static void pointToRecord(DynamicObject row, Object id) {
        String entity = row.getDataEntityType().getName();
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            if (prop instanceof BasedataProp && entity.equalsIgnoreCase(((BasedataProp) prop).getBaseEntityId())) {
                row.set(prop.getName(), id);
            }
        }
    }
}
