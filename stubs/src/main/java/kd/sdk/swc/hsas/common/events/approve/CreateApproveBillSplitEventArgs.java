/*
 * Stand-in for the payroll SDK's CreateApproveBillSplitEventArgs: the event of splitting the calculation persons of approval bills into bills
 * (IApproveBillCreateExtPlugin); the project reads no member of it.
 */
package kd.sdk.swc.hsas.common.events.approve;

public class CreateApproveBillSplitEventArgs {
}
