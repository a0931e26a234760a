/*
 * Stand-in for the payroll SDK's ImportEntityRel: an import or export layout, a main entity with
 * the other entities joined to it.
 */
package kd.sdk.swc.hsas.common.entity;

import java.io.Serializable;
import java.util.List;

public class ImportEntityRel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ImportEntity mainEntity;
    private final List<ImportEntity> otherEntities;
    private final boolean mainEntityRequired;

    public ImportEntityRel(ImportEntity mainEntity, List<ImportEntity> otherEntities, boolean mainEntityRequired) {
        this.mainEntity = mainEntity;
        this.otherEntities = otherEntities;
        this.mainEntityRequired = mainEntityRequired;
    }

    public ImportEntity getMainEntity() {
        return mainEntity;
    }

    public List<ImportEntity> getOtherEntities() {
        return otherEntities;
    }

    public boolean isMainEntityRequired() {
        return mainEntityRequired;
    }
}
