/*
 * Stand-in for the payroll base module's SceneGroupVO: one group of a payroll scene's group content
 * (stored as JSON on the scene). No caller reads its values; the stand-in's rule does not use them.
 */
package kd.swc.hsbp.common.vo;

import java.io.Serializable;

public class SceneGroupVO implements Serializable {

    private static final long serialVersionUID = 1L;
}
