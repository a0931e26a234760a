/*
 * Stand-in for the HR module's OrgServiceUtil: the HR root organisation of the stand-in tenant,
 * the org of the default request context.
 */
package kd.hr.hbp.business.util;

public class OrgServiceUtil {

    public static final long HR_ROOT_ORG_ID = 100000L;

    public static long getHRRootOrgId() {
        return HR_ROOT_ORG_ID;
    }
}
