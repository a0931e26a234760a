/*
 * Stand-in for the payroll base module's TaxCalServiceHelper: whether a task's tax is calculated by
 * the tax service, from its rule version's flag calrulev.opentaxcal ("1": by the tax service, as
 * the module's own CalTableCalService reads it; "2": by the calculation engine). By country, the
 * tax service is open for China only.
 */
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCBaseConstants;

public class TaxCalServiceHelper {

    public static Boolean getTaxCalEnableStatusByTaskId(Long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle("hsas_calpayrolltask", "id,calrulev.opentaxcal",
                new QFilter[] {new QFilter("id", "=", taskId)});
        return task != null && "1".equals(task.getString("calrulev.opentaxcal"));
    }

    public static boolean isOpenTaxCalByCalEngine(String openTaxCal) {
        return "2".equals(openTaxCal);
    }

    /** Whether tax calculation by the tax service is open for the country: for China only. */
    public static boolean getTaxCalEnableStatusByCountryId(long countryId) {
        return SWCBaseConstants.COUNTRY_ID_CHINA == countryId;
    }
}
