/*
 * Stand-in for the payroll SDK's ApproveInvokeReportFormEventArgs: the event handed to IApproveBillExtPlugin
 * before a report form is opened from an approval bill. The project only passes it through, so it carries nothing.
 */
package kd.sdk.swc.hsas.common.events.approve;

public class ApproveInvokeReportFormEventArgs {
}
