/*
 * Stand-in for the payroll SDK's ApproveReferReportDownEventArgs: the event handed to IApproveBillExtPlugin
 * when a referenced report of an approval bill is downloaded. The project only passes it through, so it carries nothing.
 */
package kd.sdk.swc.hsas.common.events.approve;

public class ApproveReferReportDownEventArgs {
}
