/*
 * Declares the contract for pluggable agency pay bill generators and a static factory that
 * resolves an implementation by its service name. A caller passes the name to generateWith, checks
 * the returned BaseResult, then uses the generator to pick the fields that split entries into
 * groups and to push pay details together with the bill to finance.
 */
package kd.swc.hsas.business.agencypay;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
  * @Description : 代发单生成器
  */
public interface AgencyPayGenerator {
    /**
     * Interface fields are implicitly static and final, so this one logger is shared by the
     * factory method and every implementation.
     */
    Log log = LogFactory.getLog(AgencyPayGenerator.class);

    /**
      * @Description : 分录过滤字段
      * @param fields 需要过滤的字段值
      * @return : 分组的字段
      */
    List<String> getSplitProperty(List<String> fields);

    /**
      * @Description : 下推到财务
      * @param operateOption
      * @param payDetailFinanceBds
      * @param agencyPayBillFinanceBd
      * @return : OperationResult
      */
    kd.bos.entity.operate.result.OperationResult pushFinance(OperateOption operateOption, DynamicObject[] payDetailFinanceBds, DynamicObject agencyPayBillFinanceBd);


    /**
      * @Description : 根据实例获取代发结果单实例
      * @param agencyPayGenerate 自定义代发服务名
      * @return : kd.swc.hsas.common.utils.BaseResult<AgencyPayGenerator>
      */
    static BaseResult<AgencyPayGenerator> generateWith(String agencyPayGenerate) {
        // An empty name is reported as a failed result rather than an exception; its message is a
        // JSON array holding the text Name Null.
        if (SWCStringUtils.isEmpty(agencyPayGenerate)) {
            return BaseResult.fail(JSON.toJSONString(Collections.singleton("Name Null")));
        }
        try {
            // The cast sits inside the try, so a type that does not implement this interface also
            // lands in the catch; any failure is logged and rethrown as KDBizException, never
            // returned as a failed BaseResult.
            return BaseResult.success((AgencyPayGenerator) TypesContainer.getOrRegisterSingletonInstance(agencyPayGenerate));
        } catch (Exception e) {
            log.warn("Error occurs when generate AgencyPayGenerator With ", e);
            throw new KDBizException(e.getMessage());
        }
    }
}
