/*
 * The direct-connect tax calculation state of a calc person (hsas_calperson.taxdirectcalstatus).
 * A person is WAITING once a tax calculation task was generated for it, SUCCESS or FAILED after the
 * bureau's result, and back to UNPROCESSED after a successful rollback. CalTaxApiTaskHandler
 * compares constants by identity and CalRollBackService compares stored codes with equals. No
 * caller reveals the codes: "0".."3" were chosen, with UNPROCESSED = "0" as the value of persons
 * never sent.
 */
package kd.swc.hsas.common.enums;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum TaxDirectCalStatusEnum {

    UNPROCESSED("0", new MultiLangEnumBridge("未处理", "TaxDirectCalStatusEnum_0", "swc-hsas-common")),
    WAITING("1", new MultiLangEnumBridge("等待结果", "TaxDirectCalStatusEnum_1", "swc-hsas-common")),
    SUCCESS("2", new MultiLangEnumBridge("算税成功", "TaxDirectCalStatusEnum_2", "swc-hsas-common")),
    FAILED("3", new MultiLangEnumBridge("算税失败", "TaxDirectCalStatusEnum_3", "swc-hsas-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    TaxDirectCalStatusEnum(String code, MultiLangEnumBridge desc) {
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
