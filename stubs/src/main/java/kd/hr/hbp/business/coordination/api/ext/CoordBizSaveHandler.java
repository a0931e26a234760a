/*
 * Stand-in for the HR coordination engine's CoordBizSaveHandler: an extension that runs at a stage
 * of a coordination save; it answers a map with "success" and "message".
 */
package kd.hr.hbp.business.coordination.api.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.CoordBizContext;

public interface CoordBizSaveHandler {

    Map<String, Object> handle(Map<String, DynamicObject> bizObject, Map<String, Map<String, Object>> paramsOfEntity,
                               DynamicObject verifBill, CoordBizContext context);
}
