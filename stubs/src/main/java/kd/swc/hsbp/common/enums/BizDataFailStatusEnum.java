/*
 * Stand-in for the payroll base module's BizDataFailStatusEnum: the failure codes of the business
 * data services, each named after its code (FAILSTATUS_1080 is "1080"), with its message. The
 * messages of 1023 and 1024 hold a {0} the callers fill with the limit.
 */
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BizDataFailStatusEnum {

    FAILSTATUS_0("0", "操作失败。"),
    FAILSTATUS_1005("1005", "周期性业务数据不支持修改。"),
    FAILSTATUS_1010("1010", "业务数据编码已存在。"),
    FAILSTATUS_1020("1020", "业务数据编码不存在。"),
    FAILSTATUS_1021("1021", "业务项目不存在或不可用。"),
    FAILSTATUS_1022("1022", "业务数据编码与业务项目不匹配。"),
    FAILSTATUS_1023("1023", "获取编码数量须在1到{0}之间。"),
    FAILSTATUS_1024("1024", "每批数据不能超过{0}条。"),
    FAILSTATUS_1025("1025", "业务项目属性不存在或不可用。"),
    FAILSTATUS_1026("1026", "人员变动操作不存在或不可用。"),
    FAILSTATUS_1032("1032", "未匹配到薪资档案。"),
    FAILSTATUS_1033("1033", "匹配到多个薪资档案。"),
    FAILSTATUS_1038("1038", "人员任职经历不存在。"),
    FAILSTATUS_1042("1042", "发放频度不存在或不可用。"),
    FAILSTATUS_1043("1043", "薪资核算组不存在或不可用。"),
    FAILSTATUS_1044("1044", "业务项目不是周期性业务项目。"),
    FAILSTATUS_1050("1050", "业务数据已被使用。"),
    FAILSTATUS_1051("1051", "操作类型不正确。"),
    FAILSTATUS_1052("1052", "业务数据已被改号。"),
    FAILSTATUS_1060("1060", "开始日期不能晚于结束日期。"),
    FAILSTATUS_1077("1077", "业务数据不是可用状态。"),
    FAILSTATUS_1080("1080", "必填项为空。"),
    FAILSTATUS_1085("1085", "业务项目属性重复。"),
    FAILSTATUS_1088("1088", "币别必须为空。"),
    FAILSTATUS_1089("1089", "币别不存在或不可用。"),
    FAILSTATUS_1090("1090", "数据长度超出业务项目设置。"),
    FAILSTATUS_1091("1091", "数据格式不正确。"),
    FAILSTATUS_1092("1092", "数值不在业务项目设置的范围内。"),
    FAILSTATUS_1093("1093", "日期不在业务项目设置的范围内。"),
    FAILSTATUS_1094("1094", "币别必填。"),
    FAILSTATUS_1095("1095", "币别不在业务项目设置的范围内。"),
    FAILSTATUS_1096("1096", "小数位数超出业务项目设置。"),
    FAILSTATUS_1097("1097", "小数位数超出币别精度。"),
    FAILSTATUS_1098("1098", "业务项目属性值不正确。"),
    FAILSTATUS_1102("1102", "业务项目属性不属于该业务项目。"),
    FAILSTATUS_1104("1104", "数值整数位不能超过13位，小数位不能超过10位。"),
    FAILSTATUS_1110("1110", "业务数据已修改过，不能删除。"),
    FAILSTATUS_2020("2020", "系统异常，请联系管理员。"),
    FAILSTATUS_2021("2021", "保存校验未通过。"),
    FAILSTATUS_6013("6013", "考勤业务数据已被使用。"),
    FAILSTATUS_6015("6015", "同组的其他考勤业务数据已被使用。");

    private final String code;
    private final String desc;

    BizDataFailStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "BizDataFailStatusEnum_" + code, "swc-hsbp-common");
    }

    /** The message of the code, or null for an unknown code. */
    public static String getDesc(String code) {
        for (BizDataFailStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getDesc();
            }
        }
        return null;
    }
}
