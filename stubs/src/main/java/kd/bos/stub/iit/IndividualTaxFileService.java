/*
 * Stand-in for the individual income tax app's IndividualTaxFileService (iit), a host that is not
 * rebuilt: a plain tax-file service over the store's "itc_taxfile" records (versioned, see
 * kd.bos.stub.History; the region is "taxregion", taxstatus "1" is normal taxation, status "E"
 * abandoned). saveTaxFiles creates a record per row unless the employee already has one in that
 * tax unit; the find methods answer the asked properties of current rows (findTaxFile: of the
 * versions); validateSalaryTaxFileRel refuses a new tax file whose period overlaps one of the old.
 * Replies are maps {success, status, message, data}.
 */
package kd.bos.stub.iit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.History;
import kd.bos.stub.Store;
import kd.bos.stub.Values;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Every lookup except findTaxFile's version load goes through current, which adds iscurrentversion
 * "1" and drops null filters, so an optional condition (region 0, stopped or abandoned files,
 * excluded ids) is switched off by passing null. saveTaxFiles copies every non-null row field
 * except tmpid, forces status "C" and taxstatus "1", and sets bsed to today when it is missing.
 * Each row answers its tmpid and either the new id or 500 with the reason, while the outer reply
 * is always success. validateSalaryTaxFileRel takes the new file's firstbsed and bsled when
 * newTaxFileId is given, and stops at the first overlapping old file. findPropOfTaxFile skips ids
 * without a row and keeps boid and id over same-named props.
 */
public class IndividualTaxFileService {

    private static final String ENTITY = "itc_taxfile";

    public Map<String, Object> saveTaxFiles(List<Map<String, Object>> rows, String actionWay, String action) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("tmpid", Values.normalizeId(row.get("tmpid")));
            Object employee = Values.plain(row.get("employee"));
            Object taxUnit = Values.plain(row.get("taxunit"));
            String error = Values.isEmptyId(employee) ? "no employee"
                    : current(new QFilter("employee.id", "=", employee), new QFilter("taxunit.id", "=", taxUnit),
                    new QFilter("status", "!=", "E")).length > 0 ? "the employee has a tax file in this tax unit" : null;
            if (error == null) {
                DynamicObject taxFile = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    if (!"tmpid".equals(e.getKey()) && e.getValue() != null) {
                        taxFile.set(e.getKey(), e.getValue());
                    }
                }
                taxFile.set("status", "C");
                taxFile.set("taxstatus", "1");
                if (taxFile.get("bsed") == null) {
                    taxFile.set("bsed", SWCDateTimeUtils.getTodayDateWithoutTime());
                }
                History.create(taxFile);
                item.put("id", taxFile.getPkValue());
            }
            item.put("success", error == null);
            item.put("status", error == null ? 200 : 500);
            item.put("message", error == null ? "" : error);
            data.add(item);
        }
        Map<String, Object> reply = reply(true, "", data);
        reply.put("status", 200);
        return reply;
    }

    public Map<String, Object> findTaxFiles(long regionId, List<Long> taxFileIds, Set<String> props,
                                            boolean isShowStopTax, boolean useHis) {
        return reply(true, "", props(current(new QFilter("id", "in", taxFileIds), region(regionId),
                isShowStopTax ? null : new QFilter("taxstatus", "=", "1")), props));
    }

    public Map<String, Object> findTaxFilesOfEmployee(long regionId, long employeeId, Set<String> props,
                                                      Boolean includeStop, Set<Long> excludeIds) {
        return reply(true, "", props(current(new QFilter("employee.id", "=", employeeId), region(regionId),
                excludeIds == null ? null : new QFilter("id", "not in", excludeIds),
                Boolean.TRUE.equals(includeStop) ? null : new QFilter("taxstatus", "=", "1")), props));
    }

    /**
     * The asked properties of each tax file (data: [{taxFileId, regionId}]), with its boid and id; a
     * file of another region is answered with success false. Stopped and abandoned files are left
     * out unless includeStop / includeAbandon (1) ask for them.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findPropOfTaxFile(Map<String, Object> params) {
        Collection<String> props = (Collection<String>) params.get("props");
        boolean includeStop = Values.toBoolean(params.get("includeStop"));
        boolean includeAbandon = Values.toBoolean(params.get("includeAbandon"));
        Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) params.get("data")) {
            DynamicObject[] rows = current(new QFilter("id", "=", item.get("taxFileId")),
                    includeStop ? null : new QFilter("taxstatus", "=", "1"),
                    includeAbandon ? null : new QFilter("status", "!=", "E"));
            if (rows.length == 0) {
                continue;
            }
            Map<String, Object> values = new HashMap<>(16);
            values.put("boid", rows[0].getLong("id"));
            values.put("id", rows[0].getLong("id"));
            if (Values.compare(rows[0].get("taxregion.id"), item.get("regionId")) != 0) {
                values.put("success", Boolean.FALSE);
                values.put("message", "the tax file is not of this region");
            } else {
                for (String prop : props) {
                    values.putIfAbsent(prop, Values.plain(rows[0].get(prop)));
                }
            }
            data.put(rows[0].getLong("id"), values);
        }
        return reply(true, "", data);
    }

    /** Refuses when the new tax file's period (or the period from newTaxFileBsed on) overlaps an old one's. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> validateSalaryTaxFileRel(Long regionId, Map<String, Object> params) {
        Date start = Values.toDate(params.get("newTaxFileBsed"));
        Date end = SWCDateTimeUtils.getMaxBsled();
        Object newId = params.get("newTaxFileId");
        if (newId != null) {
            DynamicObject[] rows = current(new QFilter("id", "=", newId));
            if (rows.length == 0) {
                return reply(false, "the tax file does not exist", null);
            }
            start = rows[0].getDate("firstbsed");
            end = rows[0].getDate("bsled");
        }
        Collection<Object> oldIds = (Collection<Object>) params.get("oldTaxFileIds");
        for (DynamicObject old : current(new QFilter("id", "in", oldIds), new QFilter("taxstatus", "=", "1"),
                new QFilter("status", "!=", "E"))) {
            if (SWCDateTimeUtils.isDateRangeOverlap(start, end, old.getDate("firstbsed"), old.getDate("bsled"))) {
                return reply(false, "the period overlaps tax file " + old.getString("number"), null);
            }
        }
        return reply(true, "", null);
    }

    /** The asked properties of the normal-taxation versions of a tax file of the region, by version id. */
    public Map<String, Object> findTaxFile(Long regionId, Long taxFileId, Set<String> props, boolean includeStop) {
        if (current(new QFilter("id", "=", taxFileId), region(regionId)).length == 0) {
            return reply(false, "the tax file does not exist", null);
        }
        DynamicObject[] versions = Store.get().load(ENTITY, null, new QFilter[] {new QFilter("boid", "=", taxFileId),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "in", new String[] {"0", "1", "2"}),
                includeStop ? null : new QFilter("taxstatus", "=", "1")}, "bsed", 0, -1);
        Map<Long, Map<Long, Map<String, Object>>> data = new HashMap<>(4);
        data.put(taxFileId, props(versions, props));
        return reply(true, "", data);
    }

    private static QFilter region(long regionId) {
        return regionId == 0L ? null : new QFilter("taxregion.id", "=", regionId);
    }

    private static DynamicObject[] current(QFilter... filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("iscurrentversion", "=", "1"));
        for (QFilter filter : filters) {
            if (filter != null) {
                all.add(filter);
            }
        }
        return Store.get().load(ENTITY, null, all.toArray(new QFilter[0]), null, 0, -1);
    }

    private static Map<Long, Map<String, Object>> props(DynamicObject[] rows, Collection<String> props) {
        Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>(16);
            values.put("id", row.getLong("id"));
            for (String prop : props) {
                values.put(prop, Values.plain(row.get(prop)));
            }
            data.put(row.getLong("id"), values);
        }
        return data;
    }

    private static Map<String, Object> reply(boolean success, String message, Object data) {
        Map<String, Object> reply = new HashMap<>(8);
        reply.put("success", success);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }
}
