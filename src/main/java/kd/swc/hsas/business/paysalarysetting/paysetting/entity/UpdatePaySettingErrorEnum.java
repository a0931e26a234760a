/*
 * Lists the outcomes a pay-setting update can report for a salary file. Each constant carries a
 * short string code, a multi-language message and a second string code. getDesc resolves the
 * message through MultiLangEnumBridge when called, and ErrorResultObserver uses that text as the
 * reason when none is given. Several messages keep {0}/{1} placeholders that this code never
 * fills, so a caller wanting filled text must format it and pass the reason explicitly. Not every
 * constant is a failure: NOT_UPDATE_RULE and NOT_UPDATE_BANK_CARD report that nothing changed.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum UpdatePaySettingErrorEnum {
	/** 异常 **/
	ERROR_ENUM("0", new MultiLangEnumBridge("系统异常，请联系管理员。",
			"UpdatePaySettingErrorEnum_8", "swc-hsas-business"), "40000"),
	/** 不存在“国家/地区”为“{1}”的，已审核、可用的发放规则 */
	NOT_PAY_RULE("1", new MultiLangEnumBridge(
			"{0}：不存在“国家/地区”为“{1}”的，已审核、可用的发放规则，生成发放设置失败。",
			"UpdatePaySettingErrorEnum_0", "swc-hsas-business"), "40004"),

	/**
	 * 生成发放设置失败：发放规则中未设置默认规则，且特殊规则与薪资档案不匹配。
	 */
	NOT_MATCH_RULE("2",
			new MultiLangEnumBridge("生成发放设置失败：发放规则中未设置默认规则，且特殊规则与薪资档案不匹配。", "UpdatePaySettingErrorEnum_1",
					"swc-hsas-business"), "40005"),
	/**
	 * 根据发放规则匹配不到银行卡，将无法进行薪资发放，请及时维护银行卡。
	 */
	NOT_BANK_CARD("3", new MultiLangEnumBridge(
			"根据发放规则匹配不到银行卡，将无法进行薪资发放，请及时维护银行卡。",
			"UpdatePaySettingErrorEnum_2", "swc-hsas-business"), "40010"),
	/**
	 * 根据发放规则未匹配到唯一的银行卡，将无法进行薪资发放，请及时维护银行卡。
	 */
	MORE_BANK_CARD("4", new MultiLangEnumBridge(
			"根据发放规则未匹配到唯一的银行卡，将无法进行薪资发放，请及时维护银行卡。",
			"UpdatePaySettingErrorEnum_3", "swc-hsas-business"), "40009"),
	/**
	 * 发放设置无变化，无需更新。
	 */
	NOT_UPDATE_RULE("5", new MultiLangEnumBridge("发放设置无变化，无需更新。",
			"UpdatePaySettingErrorEnum_4", "swc-hsas-business"), "40007"),
	/**
	 * 银行卡无变化，无需更新。
	 */
	NOT_UPDATE_BANK_CARD("6",
			new MultiLangEnumBridge("银行卡无变化，无需更新。", "UpdatePaySettingErrorEnum_5",
					"swc-hsas-business"), "40011"),
	/**
	 * 使用的银行卡已删除，将无法进行薪资发放，请及时维护银行卡。
	 */
	BANK_CARD_DELETE("7",
			new MultiLangEnumBridge("使用的银行卡已删除，将无法进行薪资发放，请及时维护银行卡。", "UpdatePaySettingErrorEnum_6",
					"swc-hsas-business"), "40012"),
	/**
	 * 生成发放设置失败：发放规则中设置的“发放金额”与{0}金额精度要求（{1}位小数）不匹配。
	 */
	AMOUNT_ACCURACY("8", new MultiLangEnumBridge(
			"生成发放设置失败：发放规则中设置的“发放金额”与{0}金额精度要求（{1}位小数）不匹配。", "UpdatePaySettingErrorEnum_7",
			"swc-hsas-business"), "40006"),
	/**
	 * 您没有该薪资档案的权限，无法更新。
	 */
	NOT_SALARY_FILE_PERM("9",
			new MultiLangEnumBridge("您没有该薪资档案的权限，无法更新。", "UpdatePaySettingErrorEnum_9",
					"swc-hsas-business"), "40002"),
	/**
	 * 档案已废弃，无法更新。
	 */
	SALARY_FILE_ABANDON("10", new MultiLangEnumBridge("档案已废弃，无法更新。",
			"UpdatePaySettingErrorEnum_10", "swc-hsas-business"), "40003"),
	/**
	 * 发放规则中的实发薪酬项目：“{0}”，在薪资核算组包含的计算规则中，均未设置为“实发项目”，生成发放设置失败。
	 */
	SALARY_ITEM_UNUSE("11", new MultiLangEnumBridge(
			"发放规则中的实发薪酬项目：“{0}”，在薪资核算组包含的计算规则中，均未设置为“实发项目”，生成发放设置失败。",
			"UpdatePaySettingErrorEnum_11", "swc-hsas-business"), "40008"),

	/**
	 * 档案已提交，无法更新。
	 */
	SALARY_FILE_SUBMIT("12",
			new MultiLangEnumBridge("档案已提交，无法更新。", "UpdatePaySettingErrorEnum_12",
					"swc-hsas-business"), "40002"),

	/**
	 * 权限内计薪人员无关联薪资档案，或计薪人员不存在，无需更新发放设置。
	 */
	NOT_SALARY_FILE("13",
			new MultiLangEnumBridge("权限内计薪人员无关联薪资档案，或计薪人员不存在，无需更新发放设置。", "UpdatePaySettingErrorEnum_13",
					"swc-hsas-business"), "40001"),

	/**
	 * 薪资核算组“{0}”未配置默认支付主体，请检查后重试。
	 */
	NOT_DEFAULT_PAYSUBJECT("14",
			new MultiLangEnumBridge("薪资核算组“{0}”未配置默认支付主体，请检查后重试。", "UpdatePaySettingErrorEnum_14",
					"swc-hsas-business"), "40013"),
	/**
	 * 二开校验异常
	 */
	EXTRA_DATA("15", new MultiLangEnumBridge("二开校验异常。", "UpdatePaySettingErrorEnum_15", "swc-hsas-business"), "40015"),
	/**
	 * 保存异常
	 */
	SAVE_DATA("16", new MultiLangEnumBridge("保存异常。", "UpdatePaySettingErrorEnum_16", "swc-hsas-business"), "40016");

	/**
	 * Runs "0" to "16", one distinct value per constant.
	 */
	private String code;
	/**
	 * Holds the default message text, its resource key and the resource project the text is looked
	 * up in.
	 */
	private MultiLangEnumBridge i18nParam;
	/**
	 * Not unique: NOT_SALARY_FILE_PERM and SALARY_FILE_SUBMIT both carry "40002", so this value
	 * alone cannot identify the constant.
	 */
	private String errorEnum;

	UpdatePaySettingErrorEnum(String code, MultiLangEnumBridge i18nParam, String errorEnum) {
		this.code = code;
		this.i18nParam = i18nParam;
		this.errorEnum = errorEnum;
	}

	public String getCode() {
		return code;
	}

	public MultiLangEnumBridge getI18nParam() {
		return this.i18nParam;
	}

	/**
	 * Asks the bridge again on every call, because nothing is cached here; placeholders come back
	 * exactly as written.
	 */
	public String getDesc() {
		return i18nParam.loadKDString();
	}

	public String getErrorEnum() {
		return errorEnum;
	}
}
