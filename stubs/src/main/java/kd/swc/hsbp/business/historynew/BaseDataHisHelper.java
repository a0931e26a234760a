/*
 * Stand-in for the payroll base module's BaseDataHisHelper: versioned base data (kd.bos.stub.History),
 * where the current version of a record has iscurrentversion "1" and a version row "0": their
 * filters, saving objects as new time versions, disabling records, and whether a page shows a
 * version row (a history page), creating versions from copies (a new record when the copy names
 * none).
 */
package kd.swc.hsbp.business.historynew;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.History;
import kd.bos.stub.Store;

public class BaseDataHisHelper {

    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** Adds the current-version condition to the filter (changed in place and returned). */
    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and(getHisCurrFilter());
    }

    /** Adds the version-row condition to the filter (changed in place and returned). */
    public static QFilter addHisVerFilter(QFilter filter) {
        return filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** Whether the page shows a version row of a record (not its current row). */
    public static boolean isHisPage(IFormView view) {
        DynamicObject data = view.getModel() == null ? null : view.getModel().getDataEntity();
        return data != null && !data.getBoolean("iscurrentversion") && data.getLong("boid") != 0L
                && data.getLong("boid") != data.getLong("id");
    }

    /** Saves each object as a new version of its record, from its bsed on. */
    public static void saveTimeVersion(DynamicObject[] objects, boolean isAudit) {
        for (DynamicObject object : objects) {
            String error = History.addVersion(object);
            if (error != null) {
                throw new KDBizException(error);
            }
        }
    }

    /** Disables the records (enable "0") of the given current rows. */
    public static void disableBo(List<DynamicObject> objects) {
        for (DynamicObject object : objects) {
            object.set("enable", "0");
        }
        Store.get().save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * Creates a version for each object: a copy naming its record (boid) becomes a new version of
     * it from its bsed (today when it has none); one naming none becomes a new record.
     */
    public static void createDataVersions(List<DynamicObject> objects, Object options) {
        for (DynamicObject object : objects) {
            if (kd.bos.stub.Values.isEmptyId(object.get("boid"))) {
                History.create(object);
                continue;
            }
            object.set("iscurrentversion", "0");
            if (object.getDate("bsed") == null) {
                object.set("bsed", kd.swc.hsbp.common.util.SWCDateTimeUtils.getTodayDateWithoutTime());
            }
            String error = History.addVersion(object);
            if (error != null) {
                throw new KDBizException(error);
            }
        }
    }
}
