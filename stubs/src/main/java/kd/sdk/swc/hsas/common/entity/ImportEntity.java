/*
 * Stand-in for the payroll SDK's ImportEntity: one entity of an import or export layout (entity id,
 * app, the field keys in column order, the parent entity and property it hangs on, the check box
 * that turns it on, the save operation) and the dropdown values per field.
 */
package kd.sdk.swc.hsas.common.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityId;
    private final String appId;
    private String[] fieldKey;
    private String parentEntityId;
    private String parentProp;
    private String checkboxKey;
    private String saveOp;
    private final Map<String, List<String>> fieldDropdownValsMap = new HashMap<>();

    public ImportEntity(String entityId, String appId, String[] fieldKey) {
        this.entityId = entityId;
        this.appId = appId;
        this.fieldKey = fieldKey;
    }

    public ImportEntity(String entityId, String appId, String[] fieldKey, String saveOp) {
        this(entityId, appId, fieldKey);
        this.saveOp = saveOp;
    }

    public ImportEntity(String entityId, String appId, String[] fieldKey, String parentEntityId, String parentProp) {
        this(entityId, appId, fieldKey);
        this.parentEntityId = parentEntityId;
        this.parentProp = parentProp;
    }

    public ImportEntity(String entityId, String appId, String[] fieldKey, String parentEntityId, String parentProp,
            String checkboxKey, String saveOp) {
        this(entityId, appId, fieldKey, parentEntityId, parentProp);
        this.checkboxKey = checkboxKey;
        this.saveOp = saveOp;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String[] getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String[] fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getParentEntityId() {
        return parentEntityId;
    }

    public String getParentProp() {
        return parentProp;
    }

    public String getCheckboxKey() {
        return checkboxKey;
    }

    public String getSaveOp() {
        return saveOp;
    }

    public Map<String, List<String>> getFieldDropdownValsMap() {
        return fieldDropdownValsMap;
    }
}
