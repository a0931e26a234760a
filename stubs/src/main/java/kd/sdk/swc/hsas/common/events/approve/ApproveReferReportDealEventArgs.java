/*
 * Stand-in for the payroll SDK's ApproveReferReportDealEventArgs: the event handed to IApproveBillExtPlugin
 * when a referenced report of an approval bill is handled. The project only passes it through, so it carries nothing.
 */
package kd.sdk.swc.hsas.common.events.approve;

public class ApproveReferReportDealEventArgs {
}
