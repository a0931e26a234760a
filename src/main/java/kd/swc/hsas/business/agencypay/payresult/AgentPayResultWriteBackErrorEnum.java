/*
 * The reasons a pay result from finance cannot be written back onto an agency-pay bill entry: the
 * entry does not exist, the result does not agree with the entry (employee, currency or amount),
 * or the entry already has a final pay state.
 */
package kd.swc.hsas.business.agencypay.payresult;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum AgentPayResultWriteBackErrorEnum {

    COMMON_DATANOTEXIST(new MultiLangEnumBridge("薪资代发单分录不存在。",
            "AgentPayResultWriteBackErrorEnum_0", "swc-hsas-business")),
    SAVE_PAYINFO_ERROR(new MultiLangEnumBridge("支付信息与薪资代发单分录的员工、币种或金额不一致。",
            "AgentPayResultWriteBackErrorEnum_1", "swc-hsas-business")),
    SAVE_PAYINFO_REPEAT(new MultiLangEnumBridge("薪资代发单分录已有支付结果，不能重复回写。",
            "AgentPayResultWriteBackErrorEnum_2", "swc-hsas-business"));

    private final MultiLangEnumBridge errorMsg;

    AgentPayResultWriteBackErrorEnum(MultiLangEnumBridge errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg.loadKDString();
    }
}
