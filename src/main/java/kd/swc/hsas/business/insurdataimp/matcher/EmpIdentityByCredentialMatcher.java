/*
 * Resolves each import row to an employee by the name and credential number in the row. doMatch
 * chooses a reference date for each row key, collects the rows that have both values, and passes
 * them to EmployeeMatchHelper.matchByCredential. The results are written back through
 * buildMatchKey, so the date map and the write-back use the same key.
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
 * 基于证件信息匹配人员主身份。
 * 提取每行的 姓名 和 证件号码，调用 EmployeeMatchHelper 按证件信息匹配员工。
 */
public class EmpIdentityByCredentialMatcher extends AbstractEmployeeMatcher {

	@Override
	protected void doMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs ctx) {
		// A global match date, when present, overrides every row's own date.
		Date globalMatchDate = InsurMatcherUtils.getGlobalMatchDate(ctx);
		Map<String, Date> matchKeyToDateMap = buildMatchKeyToDateMap(billDataList, globalMatchDate);
		List<Map<String, String>> matchParams = buildMatchParams(billDataList);
		Map<String, EmployeeMatchResult> results = EmployeeMatchHelper.matchByCredential(
				matchParams, matchKeyToDateMap, ctx.getCheckRightAppId(), ctx.getTargetEntity());
		// buildMatchKey is passed as the key function, so results are joined to rows with the same
		// name-plus-credential key that was used for the date map.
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
			// Rows that share a key overwrite each other's date, so the last row wins. A row with
			// no global date and no row date gets no entry in the map.
			if (globalMatchDate != null) {
				map.put(matchKey, globalMatchDate);
			} else {
				Date rowDate = getPerioddateFromBillData(billData);
				if (rowDate != null) {
					// The row date is moved to the last day of its month before it is used as the
					// reference date.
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
			// The scan stops at the first field with this fixed id. If that field's value is not a
			// Date, the result is null even if a later field holds one.
			if ("2393645195339034624".equals(result.getFieldId())) {
				Date date = null;
				Object value = result.getValue();
				if (value instanceof Date) {
					date = (Date) value;
				}
				return date;
			}
		}
		return null;
	}

	/**
	 * 构建匹配参数列表，每行提取 empName 和 credentialNo
	 */
	private List<Map<String, String>> buildMatchParams(List<SWCImportBillData> billDataList) {
		List<Map<String, String>> matchParams = new ArrayList<>(billDataList.size());
		for (SWCImportBillData billData : billDataList) {
			List<FieldValueResult> fieldResults = billData.getFieldResults();
			// Parameters are keyed by the field id as a string. The system id is passed along when
			// mapped but is not required.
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
				// 判断模板映射的字段是证件号码，则从模板中获取证件号码
				else if (fieldId
						.equals(String.valueOf(InsurDataImportConstants.FIELD_ID_CREDENTIAL_NO))) {
					String rawValue = result.getRawValue();
					if (rawValue == null || rawValue.isEmpty()) {
						hasRequiredFields = false;
					}
					param.put(fieldId, rawValue);
				}
			}
			// Rows with an empty name or credential number are left out of the match request, yet
			// they still received a key in the date map above.
			if (!hasRequiredFields) {
				continue;
			}
			matchParams.add(param);
		}
		return matchParams;
	}

	/**
	 * 构建匹配Key：通过 EmployeeMatchHelper.buildCredentialKey 由 empName 和 credentialNo 生成
	 */
	private String buildMatchKey(SWCImportBillData billData) {
		List<FieldValueResult> fieldResults = billData.getFieldResults();
		String empName = "";
		String credNo = "";
		for (FieldValueResult result : fieldResults) {
			String fieldId = result.getFieldId();
			if (fieldId == null) {
				continue;
			}
			// 判断模板映射的字段是姓名，则从模板中获取姓名
			if (fieldId.equals(String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NAME))) {
				// A null value becomes an empty string, so a key can be built even for rows left
				// out of the match request.
				empName = result.getRawValue() != null ? result.getRawValue() : "";
			}
			// 判断模板映射的字段是证件号码，则从模板中获取证件号码
			else if (fieldId
					.equals(String.valueOf(InsurDataImportConstants.FIELD_ID_CREDENTIAL_NO))) {
				credNo = result.getRawValue() != null ? result.getRawValue() : "";
			}
		}
		return EmployeeMatchHelper.buildCredentialKey(empName, credNo);
	}
}
