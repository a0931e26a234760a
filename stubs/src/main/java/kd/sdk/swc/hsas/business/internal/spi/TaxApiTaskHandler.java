/*
 * Stand-in for the SDK's TaxApiTaskHandler: the handler of one kind of tax API task. generate
 * builds and stores the tasks for a batch of business rows; the two callbacks handle the tax
 * service's answers (the accept id, then the query result).
 */
package kd.sdk.swc.hsas.business.internal.spi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface TaxApiTaskHandler {

    Map<DynamicObject, List<DynamicObject>> generate(DynamicObject taskType, List<DynamicObject> bizData,
                                                     Map<String, Object> param);

    Map<String, Object> acceptIdCallback(String taskId, String acceptId);

    Map<String, Object> queryResultCallback(String taskId, String acceptId);
}
