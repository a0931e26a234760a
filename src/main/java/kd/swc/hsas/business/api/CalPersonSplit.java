package kd.swc.hsas.business.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 算薪人员拆分接口
 *
 */
public interface CalPersonSplit {

    /**
     * 算薪人员拆分方法
     * @param persons 待拆分的算薪人员
     * @param calMode 计算方式设置
     * @param paylevels 计算薪资发放层级
     * @param isSameSchema 是否是相同的薪资核算方案
     * @param bizCycle 业务周期
     * @param version 薪资核算方案版本
     * @param PayPeriod 期间属性
     * @return 返回拆分后的<相同层级，相同人员>组合
     */
    public Map<String, List<Long>> splitCalPersonByCalMode(DynamicObject[] persons, Map<String, String> calMode, DynamicObjectCollection paylevels, boolean isSameSchema, Long bizCycle, Long version, Map<String, Object> PayPeriod);
}
