/*
 * Stand-in for the platform's privacy center: a field is desensitized in a scene when a
 * hrcs_desensitizefield row names its entity (entitynumber), field (fieldkey) and the scene; the
 * value's text then keeps its first and last character, the others become "*". Other values are
 * answered as given.
 */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject data,
            Object value) {
        if (property == null || value == null || property.getParent() == null) {
            return value;
        }
        QFilter filter = new QFilter("entitynumber", "=", property.getParent().getName());
        filter.and(new QFilter("fieldkey", "=", property.getName()));
        filter.and(new QFilter("scene", "=", scene));
        if (Store.get().load("hrcs_desensitizefield", "id", new QFilter[] {filter}, null, 0, -1).length == 0) {
            return value;
        }
        String text = String.valueOf(value);
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            masked.append(i == 0 || i == text.length() - 1 ? text.charAt(i) : '*');
        }
        return masked.toString();
    }
}
