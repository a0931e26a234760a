/*
 * Stand-in for the payroll SDK's AfterVerifySpecialRuleEventArgs: the event handed to IApproveBillExtPlugin
 * after the special rules of an approval bill are verified. The project only passes it through, so it carries nothing.
 */
package kd.sdk.swc.hsas.common.events.approve;

public class AfterVerifySpecialRuleEventArgs {
}
