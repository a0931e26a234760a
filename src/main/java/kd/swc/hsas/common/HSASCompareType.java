/*
 * Texts of the filter conditions shown on an approval-bill template: the compare types and the
 * logic joining the rows. The keys (compare type ids of a filter row, logic "0" and "1") and the
 * texts are not revealed by any caller and were chosen; the caller joins the two values of a range
 * with "~" only when its compare text is "between", so that text is kept literally.
 */
package kd.swc.hsas.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class HSASCompareType {

    private HSASCompareType() {
    }

    public static Map<String, String> getCompareTypeMap() {
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("=", ResManager.loadKDString("等于", "HSASCompareType_0", "swc-hsas-common"));
        map.put("!=", ResManager.loadKDString("不等于", "HSASCompareType_1", "swc-hsas-common"));
        map.put(">", ResManager.loadKDString("大于", "HSASCompareType_2", "swc-hsas-common"));
        map.put(">=", ResManager.loadKDString("大于或等于", "HSASCompareType_3", "swc-hsas-common"));
        map.put("<", ResManager.loadKDString("小于", "HSASCompareType_4", "swc-hsas-common"));
        map.put("<=", ResManager.loadKDString("小于或等于", "HSASCompareType_5", "swc-hsas-common"));
        map.put("like", ResManager.loadKDString("包含", "HSASCompareType_6", "swc-hsas-common"));
        map.put("not like", ResManager.loadKDString("不包含", "HSASCompareType_7", "swc-hsas-common"));
        map.put("in", ResManager.loadKDString("等于其中之一", "HSASCompareType_8", "swc-hsas-common"));
        map.put("not in", ResManager.loadKDString("不等于其中之一", "HSASCompareType_9", "swc-hsas-common"));
        map.put("is null", ResManager.loadKDString("为空", "HSASCompareType_10", "swc-hsas-common"));
        map.put("is not null", ResManager.loadKDString("不为空", "HSASCompareType_11", "swc-hsas-common"));
        map.put("between", "between");
        return map;
    }

    public static Map<String, String> getLogicTypeMap() {
        Map<String, String> map = new LinkedHashMap<>(2);
        map.put("0", ResManager.loadKDString("并且", "HSASCompareType_12", "swc-hsas-common"));
        map.put("1", ResManager.loadKDString("或者", "HSASCompareType_13", "swc-hsas-common"));
        return map;
    }
}
