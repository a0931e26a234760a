/*
 * Default implementation of IApproveBillExtPlugin in which all five hooks have empty bodies, so it
 * leaves every event argument unchanged. The hooks cover special-rule verification, adding filters
 * before a report opens, referenced-report handling and download, and overview value handling.
 */
package kd.swc.hsas.business.approve;

import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin;
import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveOverViewDealEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDealEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDownEventArgs;

public class DefaultApproveBillExtPlugin implements IApproveBillExtPlugin {

    public void afterVerifySpecialRule(AfterVerifySpecialRuleEventArgs event) {

    }

    public void beforeOpenAddFilter(ApproveInvokeReportFormEventArgs approveInvokeReportFormEvent) {

    }

    public void onReferReportDeal(ApproveReferReportDealEventArgs dealEvent) {

    }

    public void onReferReportDown(ApproveReferReportDownEventArgs downEvent) {

    }

    @Override
    public void afterDealOverViewValue(ApproveOverViewDealEventArgs approveOverViewDealEvent) {

    }
}
