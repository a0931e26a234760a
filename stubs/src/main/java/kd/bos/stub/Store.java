/*
 * Part of the platform stand-in: the one in-memory data store behind every data service of the
 * stand-in (BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper, SWCDataServiceHelper,
 * HRBaseServiceHelper, operations...). Rows are kept per entity as detached DynamicObjects whose
 * references are held as Ref (entity, id) and read back lazily, so what one job saves the next
 * one reads. Writes join the current transaction (Tx) and can be undone; entities whose metadata
 * names a table are mirrored into the embedded database (Sql) for the given SQL. The rows the
 * module ships (data/*.json) are put in when the store is first used and again after it is emptied.
 */
package kd.bos.stub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public final class Store {

    /** A stored reference: the referenced entity and id, read from the store when used. */
    public static final class Ref implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String entity;
        private final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public String getEntity() {
            return entity;
        }

        public Object getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only the id through Values.idKey, so refs to two different
            // entities with the same id are equal.
            return o instanceof Ref && Objects.equals(Values.idKey(id), Values.idKey(((Ref) o).id));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(Values.idKey(id));
        }
    }

    private static final Store INSTANCE = new Store();

    private final Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    /**
     * Ids come from a counter local to this process: the first one handed out is 100000000000001.
     * clear() does not reset it, so ids keep growing after a clear.
     */
    private final AtomicLong sequence = new AtomicLong(100000000000000L);
    private volatile boolean preset;

    private Store() {
    }

    public static Store get() {
        if (!INSTANCE.preset) {
            INSTANCE.loadPreset();
        }
        return INSTANCE;
    }

    /** Puts in the shipped rows, in a transaction of their own so no caller's rollback undoes them. */
    private synchronized void loadPreset() {
        if (preset) {
            return;
        }
        preset = true;
        Tx.Scope scope = Tx.begin(true);
        try {
            for (String text : Resources.readAll("data", ".json")) {
                put(JSON.parseObject(text));
            }
        } finally {
            Tx.close(scope);
        }
    }

    /**
     * Stores rows given as JSON: entity to its rows (field to value; a list of objects is an entry;
     * a reference is given by the id of its row).
     */
    public synchronized void put(JSONObject rowsByEntity) {
        for (String entity : rowsByEntity.keySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object row : rowsByEntity.getJSONArray(entity)) {
                DynamicObject obj = new DynamicObject(Metadata.get(entity));
                fill(obj, (JSONObject) row);
                rows.add(obj);
            }
            save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject obj, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
    }

    public long nextId() {
        return sequence.incrementAndGet();
    }

    /** Empties the store (a new, empty database). */
    public synchronized void clear() {
        // Only the in-memory rows go here; the mirrored H2 tables are not touched.
        tables.clear();
        preset = false;
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    public synchronized DynamicObject findById(String entity, Object id) {
        DynamicObject stored = table(entity).get(Values.idKey(id));
        // Readers get a full copy; changing it reaches the store only through save.
        return stored == null ? null : copy(stored, null);
    }

    // ------------------------------------------------------------------ reads

    /** Stored rows of the entity that pass every filter, ordered. */
    private List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, filters, null)) {
                rows.add(row);
            }
        }
        sort(rows, orderBy, null);
        return rows;
    }

    /**
     * The stored rows of an entity; for a query entity, its main entity's rows, each with the
     * matching rows of every joined entity under the join's name (so paths through a join read
     * one row per joined row, as through an entry).
     */
    private Collection<DynamicObject> rows(String entity) {
        kd.bos.entity.MainEntityType type = Metadata.get(entity);
        if (!(type instanceof kd.bos.entity.QueryEntityType)) {
            return table(entity).values();
        }
        kd.bos.entity.QueryEntityType query = (kd.bos.entity.QueryEntityType) type;
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject main : table(query.getMainEntity()).values()) {
            DynamicObject row = copy(main, null);
            for (Map.Entry<String, String[]> join : query.getJoins().entrySet()) {
                String[] spec = join.getValue();
                Object key = first(row, spec[1]);
                DynamicObjectCollection joined = new DynamicObjectCollection(Metadata.get(spec[0]), row);
                for (DynamicObject other : table(spec[0]).values()) {
                    if (key != null && Values.equal(key, first(other, spec[2]))) {
                        joined.add(copy(other, null));
                    }
                }
                row.getRawValues().put(join.getKey(), joined);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Navigable copies of the matching rows holding the selected fields (all with null or "*"). */
    public synchronized DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy,
                                             int start, int limit) {
        List<DynamicObject> rows = select(entity, filters, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        // A negative start reads from the first row, and a negative limit reads to the end. With
        // start 2 and limit 3, the third to the fifth sorted matches come back.
        for (int i = Math.max(start, 0); i < rows.size() && (limit < 0 || result.size() < limit); i++) {
            result.add(copy(rows.get(i), selectTree(fields, rows.get(i))));
        }
        return result.toArray(new DynamicObject[0]);
    }

    public synchronized int count(String entity, QFilter[] filters) {
        return select(entity, filters, null).size();
    }

    public synchronized boolean exists(String entity, Object id) {
        return table(entity).containsKey(Values.idKey(id));
    }

    /**
     * Flat rows keyed by the selected paths: one row for each entry row that the selected paths
     * (and the filters) go through; references give their id.
     */
    public synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String> keys = splitFields(fields);
        // order-by fields that are not selected are carried along for the sort, then dropped
        List<String> hidden = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String path = item.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
            if (!path.isEmpty() && keys.stream().noneMatch(key -> key.equalsIgnoreCase(path))) {
                hidden.add(path);
            }
        }
        keys.addAll(hidden);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : select(entity, filters, null)) {
            Map<String, String> paths = new LinkedHashMap<>();
            for (String key : keys) {
                paths.put(key.toLowerCase(Locale.ROOT), qualify(row, key));
            }
            // As an SQL left join over entries would, each entry row the paths pass through yields
            // its own flat row. An entry without rows still yields one row, whose entry fields are
            // null.
            expand(row, paths, filters, new HashMap<>(), rowType, out);
        }
        sort(out, orderBy, null);
        for (DynamicObject row : out) {
            row.getRawValues().keySet().removeAll(hidden);
        }
        // top is applied after the full sort: a negative top keeps every row, and 0 keeps none.
        if (top >= 0 && out.size() > top) {
            out = new ArrayList<>(out.subList(0, top));
        }
        return new DynamicObjectCollection(rowType, null, out);
    }

    private void expand(DynamicObject root, Map<String, String> paths, QFilter[] filters, Map<String, DynamicObject> bind,
                        DynamicObjectType rowType, List<DynamicObject> out) {
        for (String path : paths.values()) {
            String prefix = unboundCollection(root, path, bind);
            if (prefix != null) {
                DynamicObjectCollection coll = (DynamicObjectCollection) valueAt(root, prefix, bind);
                if (coll.isEmpty()) {
                    bind.put(prefix, null);
                    expand(root, paths, filters, bind, rowType, out);
                } else {
                    for (DynamicObject item : coll) {
                        Map<String, DynamicObject> next = new HashMap<>(bind);
                        next.put(prefix, item);
                        expand(root, paths, filters, next, rowType, out);
                    }
                }
                return;
            }
        }
        if (!matches(root, filters, bind)) {
            return;
        }
        DynamicObject flat = new DynamicObject(rowType);
        for (Map.Entry<String, String> path : paths.entrySet()) {
            List<Object> found = new ArrayList<>();
            walk(root, path.getValue().split("\\."), 0, "", bind, found);
            Object v = found.isEmpty() || found.get(0) == NO_ROW ? null : found.get(0);
            flat.getRawValues().put(path.getKey(), v instanceof DynamicObject || v instanceof Ref ? Values.plain(v) : v);
        }
        out.add(flat);
    }

    /** The first path prefix of the given path that is a collection not yet bound to a row. */
    private String unboundCollection(DynamicObject root, String path, Map<String, DynamicObject> bind) {
        String[] parts = path.toLowerCase(Locale.ROOT).split("\\.");
        Object cur = root;
        String prefix = "";
        for (String part : parts) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            prefix = prefix.isEmpty() ? part : prefix + "." + part;
            DynamicObject d = (DynamicObject) cur;
            Object raw = d.getRawValues().get(part);
            Object next = raw instanceof DynamicObjectCollection || raw == null && d.getDataEntityType() != null
                    && d.getDataEntityType().getItemType(part) != null ? d.getDynamicObjectCollection(part) : raw;
            if (next instanceof DynamicObjectCollection) {
                if (!bind.containsKey(prefix)) {
                    return prefix;
                }
                cur = bind.get(prefix);
            } else {
                cur = next instanceof Ref ? INSTANCE.findById(((Ref) next).getEntity(), ((Ref) next).getId()) : next;
            }
        }
        return null;
    }

    private Object valueAt(DynamicObject root, String prefix, Map<String, DynamicObject> bind) {
        Object cur = root;
        String seen = "";
        for (String part : prefix.split("\\.")) {
            seen = seen.isEmpty() ? part : seen + "." + part;
            cur = ((DynamicObject) cur).get(part);
            if (cur instanceof DynamicObjectCollection && bind.containsKey(seen) && !seen.equals(prefix)) {
                cur = bind.get(seen);
            }
        }
        return cur;
    }

    /** What a path through an entry without rows reaches. */
    private static final Object NO_ROW = new Object();

    /**
     * Collects the values a path reaches: through references, and through every row of a
     * collection unless the row is bound (an empty collection gives NO_ROW).
     */
    static void walk(Object cur, String[] parts, int i, String prefix, Map<String, DynamicObject> bind, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            if (bind != null && bind.containsKey(prefix)) {
                DynamicObject bound = bind.get(prefix);
                if (bound == null) {
                    out.add(NO_ROW);
                } else {
                    walk(bound, parts, i, prefix, bind, out);
                }
                return;
            }
            DynamicObjectCollection coll = (DynamicObjectCollection) cur;
            if (coll.isEmpty() || i == parts.length) {
                out.add(i == parts.length ? coll : NO_ROW);
                return;
            }
            for (DynamicObject item : coll) {
                walk(item, parts, i, prefix, bind, out);
            }
            return;
        }
        if (i == parts.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        String part = parts[i];
        Object raw = d.getRawValues().get(part);
        if (i + 2 == parts.length && "id".equals(parts[i + 1]) && raw != null && !(raw instanceof DynamicObject)
                && !(raw instanceof DynamicObjectCollection)) {
            // A path ending in "ref.id" gives the stored id without reading the referenced row, so
            // it still works after that row is deleted. Other fields reached through that
            // reference give null.
            out.add(raw instanceof Ref ? ((Ref) raw).getId() : raw);
            return;
        }
        if (i + 1 == parts.length && raw instanceof Ref) {
            // a reference compares by its id, also when the referenced row is not in the store
            out.add(((Ref) raw).getId());
            return;
        }
        // a reference is read without being cached on the row, which may be a stored one
        Object next = raw instanceof Ref ? INSTANCE.findById(((Ref) raw).getEntity(), ((Ref) raw).getId()) : d.get(part);
        walk(next, parts, i + 1, prefix.isEmpty() ? part : prefix + "." + part, bind, out);
    }

    // ------------------------------------------------------------------ filters

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        return matches(row, filters, null);
    }

    static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bind) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(row, filter, bind)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject row, QFilter filter, Map<String, DynamicObject> bind) {
        boolean result = test(row, filter, bind);
        // Nests are folded left to right with no precedence: A with the nests "or B" then "and C"
        // tests as (A or B) and C.
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if (QFilter.OR.equals(nest.getOp())) {
                result = result || matches(row, nest.getFilter(), bind);
            } else {
                result = result && matches(row, nest.getFilter(), bind);
            }
        }
        return result;
    }

    private static final Pattern CONSTANT = Pattern.compile("-?\\d+");

    private static boolean test(DynamicObject row, QFilter filter, Map<String, DynamicObject> bind) {
        String property = filter.getProperty().trim();
        List<Object> found = new ArrayList<>();
        // A property that is a whole number, as in new QFilter("1", "=", 1), is compared as that
        // constant and not read from the row.
        if (CONSTANT.matcher(property).matches()) {
            found.add(Long.parseLong(property));
        } else {
            walk(row, qualify(row, property).split("\\."), 0, "", bind, found);
        }
        Object value = filter.getValue();
        if (value instanceof QFilter.FieldValue) {
            // a field-to-field comparison: the other path's value on the same row
            List<Object> other = new ArrayList<>();
            walk(row, qualify(row, ((QFilter.FieldValue) value).getPath()).split("\\."), 0, "", bind, other);
            value = other.isEmpty() || other.get(0) == NO_ROW ? null : Values.plain(other.get(0));
        }
        for (Object v : found) {
            // a path through an entry without rows is NULL: it matches "is null" only
            if (v == NO_ROW ? QCP.is_null.equals(filter.getCP()) : test(v, filter.getCP(), value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object v, String cp, Object value) {
        switch (cp) {
            case QCP.equals:
                return Values.equal(v, value);
            case QCP.not_equals:
            case "<>":
                return !Values.equal(v, value);
            case QCP.large_than:
                return v != null && Values.compare(v, value) > 0;
            case QCP.large_equals:
                return v != null && Values.compare(v, value) >= 0;
            case QCP.less_than:
                return v != null && Values.compare(v, value) < 0;
            case QCP.less_equals:
                return v != null && Values.compare(v, value) <= 0;
            case QCP.in:
                return in(v, value);
            case QCP.not_in:
                return !in(v, value);
            case QCP.like:
                return v != null && like(Values.plain(v).toString(), String.valueOf(value));
            case QCP.not_like:
                // A null field passes not like here, whereas SQL's NOT LIKE on NULL is unknown and
                // leaves the row out.
                return v == null || !like(Values.plain(v).toString(), String.valueOf(value));
            case QCP.is_null:
                // Blank text counts as null here too, unlike SQL's IS NULL, which is false for an
                // empty string.
                return Values.plain(v) == null || "".equals(Values.plain(v).toString().trim());
            case QCP.is_notnull:
                return Values.plain(v) != null && !"".equals(Values.plain(v).toString().trim());
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private static boolean in(Object v, Object value) {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            items = list;
        } else {
            items = java.util.Collections.singletonList(value);
        }
        for (Object item : items) {
            if (Values.equal(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    // ------------------------------------------------------------------ order

    /** Sorts by an order-by text like "a.b asc, c desc". */
    public static void sort(List<DynamicObject> rows, String orderBy, Map<String, DynamicObject> bind) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            String path = words[0].toLowerCase(Locale.ROOT);
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> Values.compare(first(a, path), first(b, path));
            one = desc ? one.reversed() : one;
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        // List.sort is stable, so ties keep the store's insertion order, whereas SQL's ORDER BY
        // leaves the order of ties open.
        rows.sort(comparator);
    }

    private static Object first(DynamicObject row, String path) {
        if (row.getRawValues().containsKey(path)) {
            return row.getRawValues().get(path);
        }
        List<Object> found = new ArrayList<>();
        walk(row, qualify(row, path).split("\\."), 0, "", null, found);
        return found.isEmpty() || found.get(0) == NO_ROW ? null : found.get(0);
    }

    /**
     * The path with the entry it goes through put in front when its first name is not a field of
     * the row itself but of the rows of one of its entries ("taxcategory.id" for
     * "taxmapentry.taxcategory.id"): entry fields may be named without their entry.
     */
    static String qualify(DynamicObject row, String path) {
        String lower = path.trim().toLowerCase(Locale.ROOT);
        int dot = lower.indexOf('.');
        String head = dot < 0 ? lower : lower.substring(0, dot);
        DynamicObjectType type = row.getDataEntityType();
        // Entry fields may be named here without their entry. The first entry, in declared order
        // and then by held rows, that has the field is chosen, and nested entries are searched
        // only after every direct one.
        if ("id".equals(head) || row.getRawValues().containsKey(head) || head.endsWith("_id")
                || type != null && type.getProperty(head) != null) {
            return lower;
        }
        String entry = entryOf(row, type, head);
        return entry == null ? lower : entry + "." + lower;
    }

    /** The entry (or "entry.subentry") of the row or its type that declares or holds the field. */
    private static String entryOf(DynamicObject row, DynamicObjectType type, String head) {
        Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
        if (type != null) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof kd.bos.entity.property.EntryProp) {
                    entries.put(prop.getName(), ((kd.bos.entity.property.EntryProp) prop).getDynamicCollectionItemPropertyType());
                }
            }
        }
        Map<String, DynamicObjectCollection> rows = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row == null ? java.util.Collections.<String, Object>emptyMap().entrySet()
                : row.getRawValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && !isMultiRef((DynamicObjectCollection) e.getValue())) {
                rows.put(e.getKey(), (DynamicObjectCollection) e.getValue());
                entries.putIfAbsent(e.getKey(), ((DynamicObjectCollection) e.getValue()).getDynamicObjectType());
            }
        }
        for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
            boolean declared = e.getValue() != null && e.getValue().getProperty(head) != null;
            DynamicObjectCollection coll = rows.get(e.getKey());
            for (int i = 0; !declared && coll != null && i < coll.size(); i++) {
                declared = coll.get(i).getRawValues().containsKey(head);
            }
            if (declared) {
                return e.getKey();
            }
        }
        for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
            DynamicObjectCollection coll = rows.get(e.getKey());
            String sub = entryOf(coll == null || coll.isEmpty() ? null : coll.get(0), e.getValue(), head);
            if (sub != null) {
                return e.getKey() + "." + sub;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ writes

    /** Stores the objects (ids assigned to new headers and rows), each in the current transaction. */
    public synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            assignIds(obj);
            Map<Object, DynamicObject> table = table(entity);
            Object key = Values.idKey(obj.getPkValue());
            DynamicObject before = table.get(key);
            // An object with loaded fields (one read with a field list) is written over the stored
            // row, so the fields it did not load keep their stored values. Any other object
            // replaces the row whole.
            DynamicObject stored = before != null && obj.getLoadedFields() != null ? merge(before, obj) : detach(obj);
            table.put(key, stored);
            // The undo puts the earlier row back, or removes the row when it was new, both in
            // memory and in the table.
            Tx.onWrite(() -> restore(entity, key, before));
            Sql.mirror(stored);
            obj.getDataEntityState().setDirty(false);
        }
    }

    public synchronized int delete(String entity, Collection<?> ids) {
        int count = 0;
        Map<Object, DynamicObject> table = table(entity);
        for (Object id : ids) {
            Object key = Values.idKey(id);
            DynamicObject before = table.remove(key);
            if (before != null) {
                count++;
                Tx.onWrite(() -> restore(entity, key, before));
                Sql.mirrorDelete(before);
            }
        }
        return count;
    }

    private synchronized void restore(String entity, Object key, DynamicObject before) {
        if (before == null) {
            DynamicObject gone = table(entity).remove(key);
            if (gone != null) {
                Sql.mirrorDelete(gone);
            }
        } else {
            table(entity).put(key, before);
            Sql.mirror(before);
        }
    }

    private void assignIds(DynamicObject obj) {
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.getRawValues().put("id", nextId());
        }
        for (Object v : obj.getRawValues().values()) {
            if (v instanceof DynamicObjectCollection && !isMultiRef((DynamicObjectCollection) v)) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    // Entry rows whose seq reads as 0 get their position: a three-row entry with
                    // no seq gets 1, 2 and 3. A seq already set is kept.
                    if (Values.toLong(row.getRawValues().get("seq")) == 0L) {
                        row.getRawValues().put("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    private static boolean isMultiRef(DynamicObjectCollection coll) {
        DynamicObjectType type = coll.getDynamicObjectType();
        // A collection whose row type has fbasedataid is taken as a multi-select reference field.
        // It gets no seq or ids here and is not searched for entry fields.
        return type != null && type.getProperty("fbasedataid") != null;
    }

    /** A stored copy: references reduced to Ref, rows copied. */
    private DynamicObject detach(DynamicObject obj) {
        DynamicObject stored = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getRawValues().entrySet()) {
            stored.getRawValues().put(e.getKey(), detachValue(obj, e.getKey(), e.getValue(), stored));
        }
        return stored;
    }

    private Object detachValue(DynamicObject owner, String name, Object v, DynamicObject newOwner) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(coll.getDynamicObjectType(), newOwner);
            for (DynamicObject row : coll) {
                copy.add(detach(row));
            }
            return copy;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (Values.isEmptyId(ref.getPkValue())) {
                return detach(ref);
            }
            IDataEntityProperty prop = owner.getDataEntityType() == null ? null : owner.getDataEntityType().getProperty(name);
            String entity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                    : ref.getDataEntityType().getName();
            // References are kept as entity and id and are read again from the store when
            // navigated, so a later change to the referenced row shows through. A reference
            // without an id is stored as a nested copy instead.
            return new Ref(entity, Values.normalizeId(ref.getPkValue()));
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** The stored row with the loaded (or since set) fields of a partly loaded object written over it. */
    private DynamicObject merge(DynamicObject stored, DynamicObject partial) {
        DynamicObject merged = copy(stored, null);
        for (String name : partial.getLoadedFields()) {
            Object v = partial.getRawValues().get(name);
            Object old = merged.getRawValues().get(name);
            if (v == null && old == null) {
                continue;
            }
            if (v instanceof DynamicObjectCollection && old instanceof DynamicObjectCollection) {
                Map<Object, DynamicObject> oldRows = new HashMap<>();
                for (DynamicObject row : (DynamicObjectCollection) old) {
                    oldRows.put(Values.idKey(row.getPkValue()), row);
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) old).getDynamicObjectType(), merged);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject oldRow = oldRows.get(Values.idKey(row.getPkValue()));
                    rows.add(oldRow != null && row.getLoadedFields() != null ? merge(oldRow, row) : detach(row));
                }
                merged.getRawValues().put(name, rows);
            } else {
                merged.getRawValues().put(name, detachValue(partial, name, v, merged));
            }
        }
        return detach(merged);
    }

    // ------------------------------------------------------------------ projection

    private static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<>();
        if (fields != null) {
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim());
                }
            }
        }
        return list;
    }

    /** The selected fields as a tree: name to its selected sub-fields, or null for the whole field. */
    private static Map<String, Object> selectTree(String fields, DynamicObject row) {
        List<String> list = splitFields(fields);
        if (list.isEmpty() || list.contains("*")) {
            return null;
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        for (String f : list) {
            add(tree, qualify(row, f));
        }
        return tree;
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> tree, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (dot < 0) {
            tree.put(head, null);
            return;
        }
        // A whole field wins over its sub-fields: "a.b, a" and "a, a.b" both load all of a.
        if (tree.containsKey(head) && tree.get(head) == null) {
            return;
        }
        Map<String, Object> sub = (Map<String, Object>) tree.computeIfAbsent(head, k -> new LinkedHashMap<>());
        add(sub, path.substring(dot + 1));
    }

    /** A copy of a stored object with the selected fields (all when tree is null). */
    @SuppressWarnings("unchecked")
    private DynamicObject copy(DynamicObject stored, Map<String, Object> tree) {
        DynamicObject obj = new DynamicObject(stored.getDataEntityType());
        // id and seq are always kept, whatever the field list.
        Set<String> loaded = tree == null ? null : new LinkedHashSet<>(Arrays.asList("id", "seq"));
        for (Map.Entry<String, Object> e : stored.getRawValues().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            boolean keep = tree == null || loaded.contains(name) || tree.containsKey(name);
            if (!keep) {
                continue;
            }
            Object sub = tree == null ? null : tree.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(coll.getDynamicObjectType(), obj);
                for (DynamicObject row : coll) {
                    rows.add(copy(row, isMultiRef(coll) ? null : (Map<String, Object>) sub));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v, null);
            }
            obj.getRawValues().put(name, v);
            if (loaded != null) {
                loaded.add(name);
            }
        }
        if (tree != null) {
            loaded.addAll(tree.keySet());
        }
        obj.setLoadedFields(loaded);
        return obj;
    }

    /** Every stored row of the entity (copies), in insertion order. */
    public synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            list.add(copy(row, null));
        }
        return list;
    }

    /** Every stored row as text, by entity and id: what the start prints the changes of. */
    public synchronized Map<String, Map<Object, String>> snapshot() {
        Map<String, Map<Object, String>> all = new java.util.TreeMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            Map<Object, String> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), text(row.getValue()));
            }
            all.put(table.getKey(), rows);
        }
        return all;
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getRawValues().entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(text(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(text(row));
            }
            return rows.toString();
        }
        return String.valueOf(Values.plain(v));
    }
}
