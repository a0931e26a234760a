/*
 * The kind of an attendance business item (hsbs_attbizitem.attitemtype). "0" is the detail kind,
 * as AttBizDataServiceHelper compares it; "1" for the summary kind is not revealed by any caller
 * and was chosen. getDesc gives the localized name of a kind.
 */
package kd.swc.hsas.common.enums;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum AttBizItemtypeEnum {

    DETAIL("0", new MultiLangEnumBridge("明细", "AttBizItemtypeEnum_0", "swc-hsas-common")),
    SUMMARY("1", new MultiLangEnumBridge("汇总", "AttBizItemtypeEnum_1", "swc-hsas-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    AttBizItemtypeEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The name of the kind with the code, or null for an unknown code. */
    public static String getDesc(String code) {
        for (AttBizItemtypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.desc.loadKDString();
            }
        }
        return null;
    }
}
