/*
 * Part of the platform stand-in: builds entity types from the metadata resources metadata/*.json
 * (the project's own entities in src/main/resources, other modules' in stubs/src/main/resources).
 * Each file maps an entity number to its declared fields; a field spec is "ref:<entity>"
 * (reference), "mref:<entity>" (multi-reference), "combo:<v>=<name>;..." (combo items), a property
 * class name such as "DateProp", or an object holding an entry's own fields. "@table" names the
 * entity's table, whose rows the store mirrors into the embedded database; "@name" is its display
 * name; "@history": true marks a versioned entity (kd.bos.stub.History); "@query" makes it a query entity over a "main" entity with "joins" (name to the
 * joined "entity" and "on": "<main path>=<joined path>"), "select" fields (path to name) and
 * "fields" of its own (declared as an entity's).
 * What several files declare for one entity is merged. Undeclared entities and fields are plain.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Metadata {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static volatile JSONObject specs;

    private Metadata() {
    }

    public static MainEntityType get(String entityNumber) {
        String key = entityNumber.toLowerCase(Locale.ROOT);
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            // built outside the map: a query entity's type needs the types it joins
            MainEntityType built = build(key);
            type = TYPES.putIfAbsent(key, built);
            type = type == null ? built : type;
        }
        return type;
    }

    /** Whether the entity is declared versioned ("@history": true). */
    public static boolean isVersioned(String entityNumber) {
        JSONObject spec = specs().getJSONObject(entityNumber.toLowerCase(Locale.ROOT));
        return spec != null && Boolean.TRUE.equals(spec.getBoolean("@history"));
    }

    private static MainEntityType build(String entity) {
        JSONObject spec = specs().getJSONObject(entity);
        JSONObject query = spec == null ? null : spec.getJSONObject("@query");
        if (query == null) {
            MainEntityType type = new BasedataEntityType(entity);
            if (spec != null) {
                declare(type, type, spec);
            }
            return type;
        }
        // A query entity: the main entity's properties, one reference per join, and its select fields.
        QueryEntityType type = new QueryEntityType(entity);
        MainEntityType main = get(query.getString("main"));
        for (IDataEntityProperty prop : main.getProperties()) {
            type.getProperties().add(prop);
        }
        JSONObject joins = query.getJSONObject("joins");
        type.setMainEntity(query.getString("main"));
        for (String join : joins == null ? java.util.Collections.<String>emptySet() : joins.keySet()) {
            JSONObject joinSpec = joins.getJSONObject(join);
            String joined = joinSpec.getString("entity");
            type.getAllJoinEntityType().add(get(joined));
            type.registerProperty(new BasedataProp(join, joined));
            String[] on = joinSpec.getString("on").split("=");
            type.getJoins().put(join.toLowerCase(Locale.ROOT), new String[] {joined, on[0].trim(), on[on.length - 1].trim()});
        }
        if (query.getJSONObject("fields") != null) {
            declare(type, type, query.getJSONObject("fields"));
        }
        JSONObject select = query.getJSONObject("select");
        for (String alias : select == null ? java.util.Collections.<String>emptySet() : select.keySet()) {
            type.getSelectFields().add(new QuerySelectField(alias, select.getString(alias)));
        }
        return type;
    }

    private static void declare(MainEntityType main, DynamicObjectType type, JSONObject spec) {
        for (Map.Entry<String, Object> field : spec.entrySet()) {
            String name = field.getKey().toLowerCase(Locale.ROOT);
            Object value = field.getValue();
            if ("@table".equals(name)) {
                type.setAlias(value.toString());
            } else if ("@name".equals(name)) {
                type.setDisplayName(value.toString());
            } else if ("@history".equals(name)) {
                continue;
            } else if (value instanceof JSONObject) {
                EntryType entryType = new EntryType(name);
                declare(main, entryType, (JSONObject) value);
                main.getAllEntities().put(name, entryType);
                type.registerProperty(new EntryProp(name, entryType));
            } else {
                type.registerProperty(property(type.getName(), name, value.toString()));
            }
        }
    }

    private static DynamicProperty property(String owner, String name, String spec) {
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String arg = colon < 0 ? "" : spec.substring(colon + 1);
        switch (kind) {
            case "ref":
                return new BasedataProp(name, arg);
            case "mref":
                DynamicObjectType itemType = new DynamicObjectType(owner + "." + name);
                itemType.registerProperty(new BasedataProp("fbasedataid", arg));
                return new MulBasedataProp(name, itemType, arg);
            case "combo":
                ComboProp combo = new ComboProp(name);
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : arg.split(";")) {
                    String[] pair = item.split("=", 2);
                    items.add(new ValueMapItem(null, pair[0], new LocaleString(pair.length > 1 ? pair[1] : pair[0])));
                }
                combo.setComboItems(items);
                return combo;
            default:
                try {
                    return (DynamicProperty) Class.forName("kd.bos.entity.property." + kind)
                            .getConstructor(String.class).newInstance(name);
                } catch (ReflectiveOperationException e) {
                    return new FieldProp(name);
                }
        }
    }

    /** Puts a spec in, merging it field by field into what other files declared for the entity. */
    private static void merge(JSONObject into, String key, Object value) {
        Object old = into.get(key);
        if (old instanceof JSONObject && value instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                merge((JSONObject) old, e.getKey(), e.getValue());
            }
        } else {
            into.put(key, value);
        }
    }

    private static JSONObject specs() {
        if (specs == null) {
            synchronized (Metadata.class) {
                if (specs == null) {
                    JSONObject all = new JSONObject();
                    for (String text : Resources.readAll("metadata", ".json")) {
                        JSONObject one = JSON.parseObject(text);
                        for (Map.Entry<String, Object> e : one.entrySet()) {
                            merge(all, e.getKey().toLowerCase(Locale.ROOT), e.getValue());
                        }
                    }
                    specs = all;
                }
            }
        }
        return specs;
    }
}
