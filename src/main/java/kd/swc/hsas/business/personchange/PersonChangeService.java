/*
 * Serves as a facade over PersonChangeServiceHelper for generating person-change records from
 * salary-file and collaboration data and for abandoning them. Each method forwards its arguments
 * unchanged and returns the helper's result map, so all behaviour lives in the helper.
 */
package kd.swc.hsas.business.personchange;

import java.util.List;
import java.util.Map;

/**
 * 
 * Description: 人员异动Service
 * 
 */
public class PersonChangeService {
    private final PersonChangeServiceHelper serviceHelper;

    public PersonChangeService() {
        // The helper is taken from its getInstance factory once per service object and reused by
        // every call.
        serviceHelper = PersonChangeServiceHelper.getInstance();
    }

    /**
     * 
     * Description: 生成薪资档案相关人员异动
     * 
     * @param params
     *            参数
     * @return 结果
     */
    public Map<String, Object> genPersonChangeForSalaryFile(List<Map<String, Object>> params) {
        return serviceHelper.genPersonChangeForSalaryFile(params);
    }

    /**
     * 
     * Description: 生成协同人员单相关人员异动
     * 
     * @param params
     *            参数
     * @return 结果
     */
    public Map<String, Object> genPersonChangeForColla(List<Map<String, Object>> params) {
        return serviceHelper.genPersonChangeForColla(params);
    }

    /**
     * Description: 作废人员异动
     * 
     * @param entityNumber
     *            作废人异动类型
     * @param params
     *            人员异动id
     * @return 作业结果
     */
    public Map<String, Object> abandonPersonChange(String entityNumber, List<Map<String, Object>> params) {
        return serviceHelper.abandonPersonChange(entityNumber, params);
    }
}
