/*
 * Stand-in for the payroll SDK's CreateApproveBillCalPersonDealEventArgs: the event of setting the calculation persons of an approval bill being created
 * (IApproveBillCreateExtPlugin); the project reads no member of it.
 */
package kd.sdk.swc.hsas.common.events.approve;

public class CreateApproveBillCalPersonDealEventArgs {
}
