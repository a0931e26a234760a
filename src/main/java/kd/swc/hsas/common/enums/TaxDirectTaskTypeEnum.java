/*
 * The steps of the tax handlers that are logged as direct-connect task records
 * (hsas_taxdirecttaskrecord, through TaxDirectTaskRecordHelper.genDirectTaskRecord). The types
 * "1" (the create request, closed when the accept id arrives) and "2" (the result query) are the
 * tax service's own records of every task; these steps get codes of their own. No caller reveals
 * the codes: they are chosen, one per step.
 */
package kd.swc.hsas.common.enums;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum TaxDirectTaskTypeEnum {

    SPEC_DEDUCTION_DECLARE("3", new MultiLangEnumBridge("专项附加扣除申报", "TaxDirectTaskTypeEnum_0", "swc-hsas-common")),
    SPEC_DEDUCTION_QUERY("4", new MultiLangEnumBridge("专项附加扣除申报结果查询", "TaxDirectTaskTypeEnum_1", "swc-hsas-common")),
    PENSION_COLLECT("5", new MultiLangEnumBridge("个人养老金采集", "TaxDirectTaskTypeEnum_2", "swc-hsas-common")),
    PENSION_COLLECT_QUERY("6", new MultiLangEnumBridge("个人养老金采集结果查询", "TaxDirectTaskTypeEnum_3", "swc-hsas-common")),
    TAX_CALCULATE_RESULT("7", new MultiLangEnumBridge("税款计算结果查询", "TaxDirectTaskTypeEnum_4", "swc-hsas-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    TaxDirectTaskTypeEnum(String code, MultiLangEnumBridge desc) {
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
