/*
 * Static helpers that turn raw values into the types a DataConverter needs, and that read one
 * property from a DynamicObject, a Map or a List by name or index. Values that are already of the
 * wanted type pass through unchanged. Multi-language text is reduced to its value for the current
 * language.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.bankoffer.excel.DataConverter;
import kd.swc.hsas.business.bankoffer.excel.DefaultFixValuePropEnum;

import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class BaseDataConverter<T> implements DataConverter<T> {
	
	/**
	 * 转化值
	 */
	public static <T> T convert(Object object, Class<T> clazz) {
		// Null and values already assignable to clazz are returned as they are. Only other values
		// go through ObjectConverter.
		if (object == null || clazz.isAssignableFrom(object.getClass())) {
			return (T) object;
		}
		return (T) ObjectConverter.convert(object, clazz, true);
	}
	
	/**
	 * 转化值
	 */
	public static <T> T convert(Object object, Class<T> clazz, T defValue) {
		// The default applies when the value is null, either from the start or after conversion.
		T convert = convert(object, clazz);
		return convert == null ? defValue : convert;
	}
	
	/**
	 * 根据属性获取值
	 */
	public static Object getValueByProp(Object object, String valueProp) {
		Object result = null;
		// The NULL enum entry's property name always yields null, whatever the object.
		if (DefaultFixValuePropEnum.NULL.getValueProp().equals(valueProp)) {
			return null;
		}
		if (object instanceof DynamicObject) {
			try {
          	 result = ((DynamicObject) object).get(valueProp);
			} catch (Exception e) {
				throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
			}
		} else if (object instanceof Map) {
			result = ((Map<String, Object>) object).get(valueProp);
		} else if (object instanceof List) {
			// For a List, valueProp must be a numeric index. For example, "2" returns the third
			// element, and a non-numeric value throws NumberFormatException. Objects that are not
			// a DynamicObject, Map or List yield null.
			result = ((List<Object>) object).get(Integer.parseInt(valueProp));
		}
		// 多语言文本取当前语言的值
		if (result instanceof ILocaleString) {
			result = ((ILocaleString) result).getLocaleValue();
		}
		return result;
	}
	
}
