/*
 * Contract for a handler that writes one part of the employee tax coordination result. An
 * implementation checks the incoming per-entity params against an EmployeeTaxCNCoordContext in
 * validate, fills that context in init, and writes data in saveOrUpdateData. getEntityNumberSet
 * names the entities it takes, in turn, from the source result set. The default helpers delegate
 * to EmployeeTaxCNCoordHelper, so every handler builds result maps and raises validation errors
 * the same way.
 */
package kd.swc.hsas.business.coordination;

import java.util.List;
import java.util.Map;

/**
 * 协同引擎-数据处理接口
 *
 */
public interface IEmployeeTaxCNCoordDataHandler {

    /**
     * 校验入参
     * @param paramsOfEntity  当前待协同的单据
     * @param context 协同算法上下文对象
     * @param employeeTaxCNPentityName  需对应要校验数据的实体标识
     * @return true：校验通过   false：校验失败
     */
    boolean validate(Map<String, Map<String, Object>> paramsOfEntity, EmployeeTaxCNCoordContext context , String employeeTaxCNPentityName);

    /**
     * 初始化，如各种上下文值
     * @param paramsOfEntity  当前待协同的单据
     * @param context 协同算法上下文对象
     * @param employeeTaxCNPentityName  需对应要校验数据的实体标识
     */
    void init(Map<String, Map<String, Object>> paramsOfEntity, EmployeeTaxCNCoordContext context , String employeeTaxCNPentityName);

    /**
     * biz数据写入，除实体本身数据外，还可能包含关联实体数据的写入
     * @param biddate bid日期
     * @return
     */
    Map<String,Object> saveOrUpdateData(Long biddate);

    /**
     * 获取需处理的实体数据集合：在协同来源结果集中，依次取匹配这些数据
     * @return
     */
    List<String> getEntityNumberSet();

    /**
     * 抛异常
     * @param condition
     * @param msg
     */
    default void validateTrue(boolean condition, String msg) {
        // Pure delegation; anything the helper throws propagates to the handler's caller
        // unchanged.
        EmployeeTaxCNCoordHelper.validateTrue(condition, msg);
    }

    /**
     * 抛异常
     * @param object
     * @param msg
     */
    default void validateNotNull(Object object, String msg) {
        EmployeeTaxCNCoordHelper.validateNotNull(object, msg);
    }

    /**
     * The result map's layout is defined by EmployeeTaxCNCoordHelper, not by this interface.
     */
    default Map<String,Object> success(Object data){
        return EmployeeTaxCNCoordHelper.success(data);
    }

    default Map<String,Object> success(Object data, String msg){
        return EmployeeTaxCNCoordHelper.success(data, msg);
    }

    default Map<String,Object> error(Object data, String msg){
        return EmployeeTaxCNCoordHelper.error(data, msg);
    }

    /**
     * 处理顺序，默认1000
     * @return
     */
    default int getOrder() {
        // Handlers that do not override this method all share 1000, so their relative order
        // depends on the code that sorts them.
        return 1000;
    }

}
