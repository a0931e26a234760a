/*
 * Fallback coordination handler that takes part in nothing: validate always returns false, init
 * does nothing, saveOrUpdateData always reports success with no payload, and it lists no entity
 * numbers.
 */
package kd.swc.hsas.business.coordination.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.swc.hsas.business.coordination.IHsasCoordDataHandler;
import kd.swc.hsas.business.coordination.SalaryCoordContext;
import kd.swc.hsas.business.coordination.SalaryFileCoordHelper;

/**
 * 默认数据协作处理器，不处理任何数据
 */
public class DefaultDataCoordHandler implements IHsasCoordDataHandler {
    @Override
    public boolean validate(Map<String, Map<String, Object>> param,
                            SalaryCoordContext salaryCoordContext, String entityNumber) {
        // Returning false tells the caller this handler never applies, whatever the parameters or
        // entity number.
        return false;
    }

    @Override
    public void init(Map<String, Map<String, Object>> param,
                     SalaryCoordContext salaryCoordContext, String entityNumber) {

    }

    /**
     * 无默认处理逻辑，直接返回成功
     *
     * @param fileId 薪资档案ID
     * @return 操作结果
     */
    @Override
    public Map<String, Object> saveOrUpdateData(Long fileId) {
        return SalaryFileCoordHelper.success(null);
    }

    @Override
    public List<String> getEntityNumberSet() {
        return Collections.emptyList();
    }
}
