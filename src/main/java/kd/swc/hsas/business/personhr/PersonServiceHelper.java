/*
 * Wraps the employee extension-field sync in a result map with a "success" flag, so callers read
 * the outcome from the map instead of catching exceptions. A successful call returns {"success":
 * true, "data": {"presetDataMap": {}}}. Any exception is logged and turned into "success" false
 * plus the exception's message.
 */
package kd.swc.hsas.business.personhr;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Description: Helper类
 */
public class PersonServiceHelper {

	private static final Log LOG = LogFactory.getLog(PersonServiceHelper.class);

	/**
	 * 同步员工扩展字段
	 *
	 * @param param 参数
	 * @return 结果
	 */
	public Map<String, Object> syncEmployeeExtField(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<>();
		try {
			if (result.containsKey("success")) {
				return result;
			}
			Map<String, Object> datas = syncEmployeeExtFieldCore(param);
			result.put("success", Boolean.TRUE);
			result.put("data", datas);
		} catch (Exception ex) {
			// The full exception goes to the log, while the caller receives only its message text.
			LOG.error("PersonServiceHelper...syncEmployeeExtField.error：", ex);
			result.put("success", Boolean.FALSE);
			result.put("message", ex.getMessage());
		}
		return result;
	}

	/**
	 * Builds the payload that syncEmployeeExtField places under "data"; it holds a single entry,
	 * an empty presetDataMap.
	 */
	private Map<String, Object> syncEmployeeExtFieldCore(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<>();

		Map<String,Object> presetDataMap = new HashMap<>();
		result.put("presetDataMap", presetDataMap);
		return result;
	}
}
