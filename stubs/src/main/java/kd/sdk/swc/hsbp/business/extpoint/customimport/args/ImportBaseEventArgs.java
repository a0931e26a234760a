/*
 * Stand-in for the payroll SDK's ImportBaseEventArgs: what the custom-import framework tells an
 * extension about the import: the target entity, the app whose rights are checked and the
 * import's extension parameters.
 */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import java.util.HashMap;
import java.util.Map;

public class ImportBaseEventArgs {

    private final String targetEntity;
    private final String checkRightAppId;
    private final Map<String, Object> extParams;

    public ImportBaseEventArgs(String targetEntity, String checkRightAppId, Map<String, Object> extParams) {
        this.targetEntity = targetEntity;
        this.checkRightAppId = checkRightAppId;
        this.extParams = extParams == null ? new HashMap<>() : extParams;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public Object getExtParam(String key) {
        return extParams.get(key);
    }
}
