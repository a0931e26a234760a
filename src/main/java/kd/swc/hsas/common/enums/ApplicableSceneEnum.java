package kd.swc.hsas.common.enums;

import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;

/**
 * The scene a migration template is used in: an ordinary write task, a history-data import, or a
 * history-data import of several runs in one period. The code is matched (contains) against the
 * applicablescene text of the fixed fields (hsbs_fixedfield). Codes chosen here: no caller reveals them.
 */
public enum ApplicableSceneEnum {

    COMMON_AND_ADD("1"),
    HISDATA("2"),
    HISDATA_MULTIME("3");

    private final String code;

    ApplicableSceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ApplicableSceneEnum matchApplicableScene(String writeTaskType, boolean isMulTimeOnePeriod) {
        if (!WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            return COMMON_AND_ADD;
        }
        return isMulTimeOnePeriod ? HISDATA_MULTIME : HISDATA;
    }
}
