package kd.swc.hsas.business.formula;

import kd.sdk.swc.hsas.business.extpoint.payroll.IFormulaSaveExtPlugin;

/**
 * The type Formula save ext service.
 */
public class FormulaSaveExtService implements IFormulaSaveExtPlugin {
}
