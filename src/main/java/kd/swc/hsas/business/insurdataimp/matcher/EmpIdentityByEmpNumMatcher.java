/*
 * Resolves each import row to an employee by the employee number and name in the row. doMatch
 * chooses a reference date for each row key, collects the rows that have both values, and passes
 * them to EmployeeMatchHelper.matchByEmpNumber. The results are written back through
 * buildMatchKey, the same key function used for the date map.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsas.business.insurdataimp.InsurDataImportConstants;
import kd.swc.hsbp.business.customimport.EmployeeMatchHelper;
import kd.swc.hsbp.business.customimport.matcher.AbstractEmployeeMatcher;
import kd.swc.hsbp.business.customimport.model.EmployeeMatchResult;
import kd.swc.hsbp.business.util.SWCDateHelper;

/**
 * 工号 + 姓名 匹配人员主身份。
 * 提取每行的 工号 和 姓名，调用 EmployeeMatchHelper 按(工号 + 姓名)匹配员工。
 */
public class EmpIdentityByEmpNumMatcher extends AbstractEmployeeMatcher {

	@Override
	protected void doMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs ctx) {
		// A global match date, when present, replaces the per-row dates for every row.
		Date globalMatchDate = InsurMatcherUtils.getGlobalMatchDate(ctx);
		Map<String, Date> matchKeyToDateMap = buildMatchKeyToDateMap(billDataList, globalMatchDate);
		List<Map<String, String>> matchParams = buildMatchParams(billDataList);
		Map<String, EmployeeMatchResult> results = EmployeeMatchHelper.matchByEmpNumber(
				matchParams, matchKeyToDateMap, ctx.getCheckRightAppId(), ctx.getTargetEntity());
		// Results are joined to rows through buildMatchKey, so the key built here must equal the
		// one the helper uses for its result map.
		EmployeeMatchHelper.writeBackMatchResults(billDataList, results, this::buildMatchKey);
	}

	/**
	 * 构建 matchKey → matchDate 的映射 Map
	 */
	private Map<String, Date> buildMatchKeyToDateMap(List<SWCImportBillData> billDataList,
			Date globalMatchDate) {
		Map<String, Date> map = new HashMap<>(billDataList.size());
		for (SWCImportBillData billData : billDataList) {
			String matchKey = buildMatchKey(billData);
			// Rows with equal keys overwrite each other's date, so the last row wins. Rows with no
			// usable date get no map entry.
			if (globalMatchDate != null) {
				map.put(matchKey, globalMatchDate);
			} else {
				Date rowDate = getPerioddateFromBillData(billData);
				if (rowDate != null) {
					// The reference date is the last day of the month that contains the row's
					// date.
					map.put(matchKey, SWCDateHelper.lastDateOfMonth(rowDate));
				}
			}
		}
		return map;
	}

	/**
	 * 从 billData 中取出模板映射到期间日期列的值，作为行级参考日期返回
	 */
	private Date getPerioddateFromBillData(SWCImportBillData billData) {
		for (FieldValueResult result : billData.getFieldResults()) {
			// Unlike a first-match stop, this scan skips fields with this fixed id whose value is
			// not a Date, and returns the first one that is.
			if ("2393645195339034624".equals(result.getFieldId())) {
				Object value = result.getValue();
				if (value instanceof Date) {
					return (Date) value;
				}
			}
		}
		return null;
	}

	/**
	 * 构建匹配参数列表，每行提取 empName 和 empNumber
	 */
	private List<Map<String, String>> buildMatchParams(List<SWCImportBillData> billDataList) {
		List<Map<String, String>> matchParams = new ArrayList<>(billDataList.size());
		for (SWCImportBillData billData : billDataList) {
			List<FieldValueResult> fieldResults = billData.getFieldResults();
			// Parameters are keyed by the field id as a string. The system id is optional and is
			// copied when mapped.
			Map<String, String> param = new HashMap<>();
			boolean hasRequiredFields = true;
			for (FieldValueResult result : fieldResults) {
				String fieldId = result.getFieldId();
				if (fieldId == null) {
					continue;
				}
				// 判断模板映射的字段是姓名，则从模板中获取姓名
				if (fieldId.equals(String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NAME))) {
					String rawValue = result.getRawValue();
					if (rawValue == null || rawValue.isEmpty()) {
						hasRequiredFields = false;
					}
					param.put(fieldId, rawValue);
				} else if (fieldId
						.equals(String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_SYS_ID))) {
					param.put(fieldId, result.getRawValue());
				}
				// 判断模板映射的字段是工号，则从模板中获取工号
				else if (fieldId
						.equals(String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NUMBER))) {
					String rawValue = result.getRawValue();
					if (rawValue == null || rawValue.isEmpty()) {
						hasRequiredFields = false;
					}
					param.put(fieldId, rawValue);
				}
			}
			// Rows missing the employee number or name are left out of the request but keep their
			// entry in the date map.
			if (!hasRequiredFields
					|| !param.containsKey(String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NUMBER))
					|| !param.containsKey(String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NAME))) {
				continue;
			}
			matchParams.add(param);
		}
		return matchParams;
	}

	/**
	 * 构建匹配Key：通过 EmployeeMatchHelper.buildEmpNumberKey 由 empNumber 和 empName 生成
	 */
	private String buildMatchKey(SWCImportBillData billData) {
		List<FieldValueResult> fieldResults = billData.getFieldResults();
		String empNumber = "";
		String empName = "";
		for (FieldValueResult result : fieldResults) {
			String fieldId = result.getFieldId();
			if (fieldId == null) {
				continue;
			}
			// 判断模板映射的字段是工号，则从模板中获取工号
			if (fieldId.equals(String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NUMBER))) {
				// Null values are turned into empty strings so that buildEmpNumberKey always
				// receives two non-null parts.
				empNumber = result.getRawValue() != null ? result.getRawValue() : "";
			}
			// 判断模板映射的字段是姓名，则从模板中获取姓名
			else if (fieldId.equals(String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NAME))) {
				empName = result.getRawValue() != null ? result.getRawValue() : "";
			}
		}
		return EmployeeMatchHelper.buildEmpNumberKey(empNumber, empName);
	}
}
