/*
 * Stand-in for the HR coordination engine's CoordBizFieldFilterGenerator: an extension that
 * builds field filters of coordination forms; the callers only pass it on.
 */
package kd.hr.hbp.business.coordination.api.ext;

public interface CoordBizFieldFilterGenerator {
}
