/*
 * Bill list that reports a caller-supplied entity type, so a list can be built for a dynamically
 * created type.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import kd.bos.entity.EntityType;
import kd.bos.list.BillList;

/**
 * 生成单据列表所用类, 可指定EntityType, 用于动态创建列表
 */
public class BizDataEntityTypeBillList extends BillList {
    private EntityType entityType;

    public BizDataEntityTypeBillList(EntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        super.getEntityType();
        // A null type falls back to the inherited one.
        return (this.entityType == null) ? super.getEntityType() : this.entityType;
    }
}
