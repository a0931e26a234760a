/*
 * Stand-in for the payroll SDK's IApproveBillExtPlugin: the extension point of approval bills
 * (special-rule verification, filters before a report opens, referenced reports, overview values).
 */
package kd.sdk.swc.hsas.business.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveOverViewDealEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDealEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDownEventArgs;

public interface IApproveBillExtPlugin {

    default void afterVerifySpecialRule(AfterVerifySpecialRuleEventArgs event) {
    }

    default void beforeOpenAddFilter(ApproveInvokeReportFormEventArgs event) {
    }

    default void onReferReportDeal(ApproveReferReportDealEventArgs event) {
    }

    default void onReferReportDown(ApproveReferReportDownEventArgs event) {
    }

    default void afterDealOverViewValue(ApproveOverViewDealEventArgs event) {
    }
}
