/*
 * Why a pay detail was abandoned. The text of a reason (getDesc) is what hsas_paydetail stores in
 * abandonedres; getLocaleStringDesc carries it in every language that has a translation. The
 * ABANDON_* reasons are the old wordings of the account-change reasons, which PayDetailUpdateTask
 * rewrites to the current ones. The codes and texts are not given by the code that uses them:
 * they are chosen here, the codes as distinct numbers below "99" (the delete marker that
 * HSASCalListService compares them with).
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum PayDetailAbandonReasonEnum {

    ACCOUNT_MODIFY("1", new MultiLangEnumBridge("银行账号变更", "PayDetailAbandonReasonEnum_0", "swc-hsas-common")),
    ACCOUNT_MODIFY_UNAUDIT("2", new MultiLangEnumBridge("银行账号变更单反审核", "PayDetailAbandonReasonEnum_1", "swc-hsas-common")),
    ACCOUNT_MODIFY_DISAPPROVE("3", new MultiLangEnumBridge("银行账号变更单审批不通过", "PayDetailAbandonReasonEnum_2", "swc-hsas-common")),
    ABANDON_ACCOUNT_MODIFY("4", new MultiLangEnumBridge("账号变更废弃", "PayDetailAbandonReasonEnum_3", "swc-hsas-common")),
    ABANDON_ACCOUNT_MODIFY_UNAUDIT("5", new MultiLangEnumBridge("账号变更反审核废弃", "PayDetailAbandonReasonEnum_4", "swc-hsas-common")),
    ABANDON_ACCOUNT_MODIFY_DISAPPROVE("6", new MultiLangEnumBridge("账号变更审批不通过废弃", "PayDetailAbandonReasonEnum_5", "swc-hsas-common")),
    OFFER_END_UNAUDIT("7", new MultiLangEnumBridge("报盘结束后反审核", "PayDetailAbandonReasonEnum_6", "swc-hsas-common")),
    UNAUDIT("8", new MultiLangEnumBridge("审批单反审核", "PayDetailAbandonReasonEnum_7", "swc-hsas-common")),
    DELETE_DETAIL_ABANDON("9", new MultiLangEnumBridge("删除发放明细废弃", "PayDetailAbandonReasonEnum_8", "swc-hsas-common")),
    PAY_RELIEF_UNAUDIT("10", new MultiLangEnumBridge("解除停缓发反审核", "PayDetailAbandonReasonEnum_9", "swc-hsas-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    PayDetailAbandonReasonEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public LocaleString getLocaleStringDesc() {
        return desc.getLocaleString();
    }

    /** The text of the reason with the code, or null for an unknown code. */
    public static String getDesc(String code) {
        for (PayDetailAbandonReasonEnum reason : values()) {
            if (reason.code.equals(code)) {
                return reason.getDesc();
            }
        }
        return null;
    }
}
