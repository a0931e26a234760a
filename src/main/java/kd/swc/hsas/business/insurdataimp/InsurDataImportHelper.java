/*
 * Supplies the withholding fields that the import requires, built from the shared constants.
 */
package kd.swc.hsas.business.insurdataimp;

import static kd.swc.hsas.business.insurdataimp.InsurDataImportConstants.KEY_PERIODDATE;
import static kd.swc.hsas.business.insurdataimp.InsurDataImportConstants.KEY_WITHHOLDDATE;
import static kd.swc.hsas.business.insurdataimp.InsurDataImportConstants.KEY_WITHHOLDTYPE;

import com.google.common.collect.Lists;

import java.util.List;

public class InsurDataImportHelper {

    /**
     * Builds a new mutable list on each call, so a caller may change it without affecting other
     * callers.
     */
    public static List<String> getWithholdMustFields(){
        return Lists.newArrayList(KEY_WITHHOLDDATE,KEY_PERIODDATE,KEY_WITHHOLDTYPE);
    }
}
