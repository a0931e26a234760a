/*
 * Stand-in for the HR coordination engine's CoordBizOldMatcher: an extension that picks, among
 * the existing business objects, those a change bill updates.
 */
package kd.hr.hbp.business.coordination.api.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface CoordBizOldMatcher {

    List<DynamicObject> match(DynamicObject[] objects, DynamicObject verifBill);
}
