/*
 * Stand-in for the payroll base module's HSBPErrInfoEnum: messages of the import checks, filled
 * with String.format from the column letter, the header name and the value (and, for a precision
 * overflow, the digit limit).
 */
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum HSBPErrInfoEnum {

    BIZ_IMPORT_ERR_REQUIRED_EMPTY("第%1$s列“%2$s”为必填项，不能为空。"),
    BIZ_IMPORT_ERR_DATA_FORMAT("第%1$s列“%2$s”的值“%3$s”格式不正确。"),
    BIZ_IMPORT_ERR_PRECISION_OVERFLOW("第%1$s列“%2$s”的值“%3$s”整数位不能超过%4$s位。");

    private final String desc;

    HSBPErrInfoEnum(String desc) {
        this.desc = desc;
    }

    public String getStrFormatDesc(Object... args) {
        return String.format(ResManager.loadKDString(desc, "HSBPErrInfoEnum_" + name(), "swc-hsbp-common"), args);
    }
}
