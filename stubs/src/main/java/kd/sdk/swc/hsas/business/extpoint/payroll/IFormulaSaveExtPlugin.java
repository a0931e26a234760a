/*
 * Stand-in for the payroll SDK's IFormulaSaveExtPlugin: the extension point of formula saving; the
 * project's default implementation adds nothing, so it declares no hook.
 */
package kd.sdk.swc.hsas.business.extpoint.payroll;

public interface IFormulaSaveExtPlugin {
}
