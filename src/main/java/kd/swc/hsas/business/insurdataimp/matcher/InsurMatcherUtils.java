/*
 * Reads the business month from the import's withhodeinfo extension parameter, which other
 * matchers can use as a shared match date.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.Date;
import java.util.Map;

import kd.sdk.swc.hsbp.business.extpoint.customimport.args.ImportBaseEventArgs;

/**
 * 社保模块导入匹配器公共工具方法
 */
public final class InsurMatcherUtils {

    private InsurMatcherUtils() {
    }

    /**
     * 从扩展参数 withhodeinfo 中获取 perioddate（业务月份）。
     */
    public static Date getGlobalMatchDate(ImportBaseEventArgs args) {
        Object extParam = args.getExtParam("withhodeinfo");
        // A missing parameter, a non-map parameter or a perioddate that is not a Date all give
        // null rather than an exception.
        if (!(extParam instanceof Map)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> withhodeinfo = (Map<String, Object>) extParam;
        Object insurPayMonth = withhodeinfo.get("perioddate");
        if (insurPayMonth instanceof Date) {
            return (Date) insurPayMonth;
        }
        return null;
    }
}
