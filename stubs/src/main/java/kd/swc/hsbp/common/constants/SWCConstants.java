/*
 * Stand-in for the payroll base module's SWCConstants: the constants the code uses.
 */
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public interface SWCConstants {

    /** The database route of the payroll cloud. */
    DBRoute SWC_ROUETE = DBRoute.of("swc");
}
