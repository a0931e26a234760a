/*
 * The state of a direct-connect tax API task (hsas_taxcalapitask.status) as written by the
 * special-deduction, pension and tax-calculation handlers. The codes are the same as those of the
 * payroll base module's TaxCalApiTaskStatusEnum, which the other handlers and
 * TaxApiTaskServiceHelper write to the same field (NEW is its CREATE), so the dispatcher sees one
 * set of values. No caller reveals the codes: "0".."3" in life order were chosen for both enums.
 */
package kd.swc.hsas.common.enums;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum TaxCalApiTaskStatusEnum {

    NEW("0", new MultiLangEnumBridge("新建", "TaxCalApiTaskStatusEnum_0", "swc-hsas-common")),
    ACCEPTED("1", new MultiLangEnumBridge("已受理", "TaxCalApiTaskStatusEnum_1", "swc-hsas-common")),
    END("2", new MultiLangEnumBridge("已结束", "TaxCalApiTaskStatusEnum_2", "swc-hsas-common")),
    FAILED("3", new MultiLangEnumBridge("失败", "TaxCalApiTaskStatusEnum_3", "swc-hsas-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    TaxCalApiTaskStatusEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
