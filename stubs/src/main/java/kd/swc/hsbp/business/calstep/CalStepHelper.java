/*
 * Stand-in for the payroll base module's CalStepHelper: page drawers of the calculation-step
 * pages. No step page is open in the stand-in, so a form keeps the way it is shown.
 */
package kd.swc.hsbp.business.calstep;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class CalStepHelper {

    public static void setPageDrawer(IFormView view, FormShowParameter showParameter) {
        // no calculation-step drawer to open the form in: shown as the caller set it
    }
}
