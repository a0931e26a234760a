/*
 * Stand-in for the SDK's ITaxApiTaskOpService: the service other modules call to create tax API
 * tasks; the platform finds its implementation through the service factory.
 */
package kd.sdk.swc.hsas.business.internal.spi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;

public interface ITaxApiTaskOpService {

    Map<String, Object> createTaskApiTask(TaxApiTaskTypeEnum taskTypeEnum, List<DynamicObject> bizData,
                                          Map<String, Object> param);
}
