/*
 * Stand-in for the payroll base module's TaxTemplateSchemaHelper: the audited, enabled tax
 * import/export templates (hsas_taxtemplate) of a scene type, narrowed to a tax group and a tax
 * category when given (an id of 0 is none), and to the default templates when asked; all fields unless a select list
 * is given.
 */
package kd.swc.hsbp.business.cntax;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxTemplateSchemaHelper {

    public static DynamicObject[] getTaxTemplateBySceneTypeAndScene(String sceneType, Long taxGroupId, Long taxCategoryId,
                                                                    boolean onlyDefault, String selectFields) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("scenetype", "=", sceneType));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        if (taxGroupId != null && taxGroupId != 0L) {
            filters.add(new QFilter("taxgroup.id", "=", taxGroupId));
        }
        if (taxCategoryId != null && taxCategoryId != 0L) {
            filters.add(new QFilter("taxcategory.id", "=", taxCategoryId));
        }
        if (onlyDefault) {
            filters.add(new QFilter("defaulttemplate", "=", "1"));
        }
        return new SWCDataServiceHelper("hsas_taxtemplate").query(selectFields, filters.toArray(new QFilter[0]), "number asc");
    }
}
