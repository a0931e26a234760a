/*
 * Stand-in for the payroll base module's CodeRuleHelper: numbers from the code rule of an entity.
 * A rule is a row of the store entity "bos_coderule" (number = the entity, prefix, maxserial, and
 * the last serial given); an entity without one gets a rule with no prefix and no limit. The number
 * is the prefix and a six-digit serial; a rule whose serials are used up throws.
 */
package kd.swc.hsbp.business.coderule;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class CodeRuleHelper {

    private static final String ENTITY = "bos_coderule";

    public static synchronized String getNumber(DynamicObject object, Object orgId) {
        String entity = object.getDataEntityType().getName();
        DynamicObject[] rules = Store.get().load(ENTITY, null, new QFilter[] {new QFilter("number", "=", entity)}, null, 0, 1);
        DynamicObject rule = rules.length > 0 ? rules[0] : new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        rule.set("number", entity);
        long serial = rule.getLong("serial") + 1;
        long max = rule.getLong("maxserial");
        if (max > 0 && serial > max) {
            throw new KDBizException("the code rule of " + entity + " has no serial left");
        }
        rule.set("serial", serial);
        Store.get().save(new DynamicObject[] {rule});
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + String.format(Locale.ROOT, "%06d", serial);
    }
}
