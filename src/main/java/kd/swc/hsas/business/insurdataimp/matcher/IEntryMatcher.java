package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

/**
 * 分录主数据匹配策略接口
 * 不同的批量导入类型只需实现对应策略。
 */
public interface IEntryMatcher {

    /**
     * 返回分录实体 key（如 "entryentity"、"entryentity1"）
     */
    String getEntryEntityKey();

    /**
     * 匹配分录主数据信息
     *
     * @param dynamicObjects 已构造好的 DynamicObject 列表
     * @param billDataList   每条记录的解析结果（ParseError / startIndex）
     */
    void matchEntries(List<DynamicObject> dynamicObjects, List<SWCImportBillData> billDataList);

    /**
     * 设置列索引 → 错误提示用表头名称 的映射
     * Map<Integer, String> key=列索引(0-based), value=列名/错误文字
     */
    default void setColToHeaderNameMapping(Map<Integer, String> colToHeaderNameMapping) {
        // 默认空实现，子类按需覆写
    }

    /**
     * 设置导入结果标注列标志。
     * 为 true 时，所有列索引已含前置结果列偏移（+1）。
     */
    default void setHasImportResultCol(boolean hasImportResultCol) {
        // 默认空实现，子类按需覆写
    }
}
