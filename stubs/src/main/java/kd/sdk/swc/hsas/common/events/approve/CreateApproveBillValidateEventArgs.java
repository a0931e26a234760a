/*
 * Stand-in for the payroll SDK's CreateApproveBillValidateEventArgs: the event of validating before approval bills are created
 * (IApproveBillCreateExtPlugin); the project reads no member of it.
 */
package kd.sdk.swc.hsas.common.events.approve;

public class CreateApproveBillValidateEventArgs {
}
