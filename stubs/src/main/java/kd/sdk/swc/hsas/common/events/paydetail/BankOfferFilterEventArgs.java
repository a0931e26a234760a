/*
 * Stand-in for the payroll SDK's BankOfferFilterEventArgs: the argument of the bank-offer filter
 * extension point; nothing in this module reads it.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

public class BankOfferFilterEventArgs {
}
