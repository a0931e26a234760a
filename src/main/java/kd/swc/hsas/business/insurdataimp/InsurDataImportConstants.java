/*
 * Holds the string keys for importing insurance data: entity identifiers, form field and control
 * keys, operation keys, parameter and mapping keys, detail field names, and fixed values such as
 * import types and storage types. Several values match literals used by the ledger service:
 * ENTITY_INSURANCEDATA is "hsas_insurancedata", KEY_ENTRYENTITY is "entryentity", OP_SAVE is
 * "save", and USESTATUS_UNUSED is the "0" written on new ledger records. The class is final and
 * has only a private constructor, so it serves purely as a namespace for static constants.
 */
package kd.swc.hsas.business.insurdataimp;

/**
 * 社保数据导入常量
 */
public final class InsurDataImportConstants {

    /**
     * 导入数据实体标识
     */
    public static final String ENTITY_INSURDATAIMP = "hsas_insurdataimp";

    /**
     * 模板
     */
    public static final String ENTITY_INSURDATAIMPTPL = "hsas_insurdataimptpl";

    /**
     * 社保台账
     */
    public static final String ENTITY_INSURANCEDATA = "hsas_insurancedata";

    /**
     * 社保台账明细
     */
    public static final String ENTITY_INSURANCEDATAENT = "hsas_insurancedataent";

    /**
     * 通用导入字段
     */
    public static final String HSBS_BIZDATAIMPFIELD = "hsbs_bizdataimpfield";

    /**
     * 人员任职经历实体标识
     */
    public static final String ENTITY_EMPENTREL = "hsbs_empentrel";

    /**
     * 福利大类
     */
    public static final String ENTITY_WELFARETYPE = "sitbs_welfaretype";

    /**
     * 保险项目
     */
    public static final String ENTITY_INSURANCEITEM = "sitbs_insuranceitem";

    /**
     * 保险属性
     */
    public static final String ENTITY_INSURANCEPROP = "sitbs_insuranceprop";

    /************** 字段标识 ************/

    /**
     * 附件字段
     */
    public static final String KEY_ATTACHMENT = "attachment";

    /**
     * Sheet页
     */
    public static final String KEY_SHEET = "sheet";

    /**
     * 导入类型
     */
    public static final String KEY_IMPORTTYPE = "importtype";

    /**
     * 导入模板
     */
    public static final String KEY_IMPORTTPL = "importtpl";

    /**
     * 模板名称
     */
    public static final String KEY_TPLNAME = "tplname";

    /**
     * 表头起始行
     */
    public static final String KEY_HEADSTARTROW = "headstartrow";

    /**
     * 表头行数的字段
     */
    public static final String KEY_HEADROWNUM = "headrownum";

    /**
     * 人员匹配方式字段标识
     */
    public static final String KEY_INSURANCEMATCHTYPE = "matchtype";

    /**
     * 人员匹配配置字段标识
     */
    public static final String KEY_EMPMATCHCONFIG = "empmatchconfig";

    /**
     * 是否预置模板数据字段标识
     */
    public static final String KEY_ISTPLDATA = "istpldata";

    /**
     * 导入实体标识字段
     */
    public static final String KEY_IMPORTENTITY = "importentity";


    /**
     * 导入实体表头标识JSON数据
     */
    public static final String KEY_ENTRYHEADJSON = "entryheadjson";


    /**
     * 导入实体明细数据
     */
    public static final String KEY_ENTRYVALUEJSON = "entryvaluejson";


    /**
     * 表头结果数据对象
     */
    public static final String KEY_HEADRESULT = "headresult";


    /**
     * 上传的文件地址
     */
    public static final String KEY_UPLOADFILEURL = "uploadfileurl";


    /**
     * 全部数据文件地址
     */
    public static final String KEY_ALLDATAFILEURL = "alldatafileurl";


    /**
     * 错误数据文件地址
     */
    public static final String KEY_ERRDATAFILEURL = "errdatafileurl";


    /**
     * 导入状态
     */
    public static final String KEY_IMPORTSTATUS = "importstatus";

    /**
     * 成功行数
     */
    public static final String KEY_SUCCESSCOUNT = "successcount";

    /**
     * 失败行数
     */
    public static final String KEY_FAILCOUNT = "failcount";

    /**
     * 导入时间
     */
    public static final String KEY_IMPORTTIME = "importtime";

    /**
     * 导入人
     */
    public static final String KEY_IMPORTUSERID = "importuserid";

    /*****************     扣款和周期字段   */
    public static final String KEY_WITHHOLDDATE = "withholddate";

    /**
     * Together with KEY_WITHHOLDDATE and KEY_WITHHOLDTYPE, this makes up the list returned by
     * InsurDataImportHelper.getWithholdMustFields, in that order.
     */
    public static final String KEY_PERIODDATE = "perioddate";

    /**
     * The same string is the message key and the record field "withholdtype" that the ledger
     * service reads and sets.
     */
    public static final String KEY_WITHHOLDTYPE = "withholdtype";

    /**
     * On the ledger record this is a basedata field, so the service writes it as
     * "payrollgroup_id".
     */
    public static final String KEY_PAYROLLGROUP = "payrollgroup";

    /**
     * Unlike the three keys before it, this key is not part of the required withholding field
     * list.
     */
    public static final String KEY_WELFAREPAYER = "welfarepayer";

    /**
     * The "pre" keys mirror the five current keys one for one: prewithholddate pairs with
     * withholddate, preperioddate with perioddate, and so on.
     */
    public static final String KEY_PREWITHHOLDDATE = "prewithholddate";

    /**
     * Counterpart of KEY_PERIODDATE.
     */
    public static final String KEY_PREPERIODDATE = "preperioddate";

    /**
     * Counterpart of KEY_WITHHOLDTYPE.
     */
    public static final String KEY_PREWITHHOLDTYPE = "prewithholdtype";

    /**
     * Counterpart of KEY_PAYROLLGROUP.
     */
    public static final String KEY_PREPAYROLLGROUP = "prepayrollgroup";

    /**
     * Counterpart of KEY_WELFAREPAYER and the last of the five pairs.
     */
    public static final String KEY_PREWELFAREPAYER = "prewelfarepayer";

    /**
     * 扣款信息参数key
     */
    public static final String EXT_PARAM_WITHHODEINFO = "withhodeinfo";

    /**
     * 福利大类映射参数key
     */
    public static final String EXT_PARAM_WELFARE_TYPE_MAPPING = "welfareTypeMapping";

    /**
     * 台账工号字段标识
     */
    public static final Long FIELD_ID_EMP_NUMBER = 2393645085708316672L;
    /**
     * 台账姓名字段标识
     */
    public static final Long FIELD_ID_EMP_NAME = 2393645145863025664L;
    /**
     * 证件号码字段标识
     */
    public static final Long FIELD_ID_CREDENTIAL_NO = 2467572010793159680L;
    /**
     * 人员系统ID字段标识
     */
    public static final Long FIELD_ID_EMP_SYS_ID = 2467565359616871424L;
    /**
     * 福利大类字段
     */
    public static final Long FIELD_ID_WELFARE_TYPE = 2395725047756025856L;
    /**
     * 缴费月份字段标识
     */
    public static final String FIELD_ID_PERIOD_DATE = "2393645195339034624";

    /**
     * 参数：缴费月份
     */
    public static final String PARAM_INSUR_PAY_MONTH = "insurPayMonth";
    /**
     * 参数：核算月份
     */
    public static final String PARAM_CAL_PAY_MONTH = "calPayMonth";
    /**
     * 参数：扣款类型
     */
    public static final String PARAM_WITHHOLD_TYPE = "withholdType";
    /**
     * 参数：薪资组
     */
    public static final String PARAM_PAYROLL_GROUP_ID = "payrollGroupId";
    /**
     * 参数：保险公司
     */
    public static final String PARAM_INSUR_COMPANY_ID = "insurCompanyId";
    /**
     * 参数：福利大类匹配
     */
    public static final String PARAM_WELFARE_MAPPING = "welfareMapping";

    /**
     * 映射参数：导入福利大类字段标识
     */
    public static final String MAPPING_KEY_IMP_WELFARE_TYPE = "impWelfareType";
    /**
     * 映射参数：福利大类id
     */
    public static final String MAPPING_KEY_WELFARE_TYPE_ID = "welfareTypeId";
    /**
     * 映射参数：福利大类名称
     */
    public static final String MAPPING_KEY_WELFARE_TYPE_NAME = "welfareTypeName";

    /*****************     福利大类映射   */
    public static final String KEY_ENTRY_WELFARETYPE = "impwelfaretypeent";

    /**
     * Differs from MAPPING_KEY_IMP_WELFARE_TYPE ("impWelfareType") only in letter case; the keys
     * are compared as case-sensitive strings, so the two cannot stand in for each other.
     */
    public static final String KEY_IMPWELFARETYPE = "impwelfaretype";

    /**
     * Has the same value as FIELD_KEY_WELFARE_TYPE, so either constant names the same key.
     */
    public static final String KEY_WELFARETYPE = "welfaretype";

    /**
     * Matches the detail collection name that the ledger service reads and fills when it saves
     * calculation results.
     */
    public static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * Named as the parent of KEY_ENTRYENTITY; the value is used as it stands.
     */
    public static final String KEY_ENTRYENTITY_PARENT = "flexpanelapcolrlsset";

    /**
     * Duplicates the value of KEY_WELFARETYPE under a field-oriented name.
     */
    public static final String FIELD_KEY_WELFARE_TYPE = "welfaretype";
    /**
     * 人员字段标识
     */
    public static final String FIELD_KEY_EMPLOYEE = "employee";

    /**
     * 保险属性
     */
    public static final String FIELD_KEY_INSURANCE_PROP = "insuranceprop";

    /**
     * 保险项目
     */
    public static final String ENTRY_INSURANCE_ITEM = "insuranceitem";

    /**
     * 保险项目基础资料
     */
    public static final String ENTRY_SIITEM = "siitem";

    /**
     * 福利大类
     */
    public static final String ENTRY_WELFARE_TYPE_ID = "welfareTypeId";

    /**
     * 保险属性
     */
    public static final String ENTRY_INSURANCE_PROP_ID = "insurancePropId";

    /**
     * 是否空缴
     */
    public static final String ENTRY_IS_NULL = "isnull";

    /**
     * 缴费基数值
     */
    public static final String ENTRY_NUM_VALUE = "numvalue";

    /**
     * 缴费金额值
     */
    public static final String ENTRY_AMOUNT_VALUE = "amountvalue";

    /**
     * 币种
     */
    public static final String ENTRY_CURRENCY = "currency";

    /**
     * 存储类型
     */
    public static final String ENTRY_STORAGE_TYPE = "storagetype";

    /**
     * 数据类型：缴费金额
     */
    public static final String STORAGE_TYPE_AMOUNT = "amount";

    /**
     * 数据类型：缴费基数
     */
    public static final String STORAGE_TYPE_NUMBER = "number";

    /**
     * 错误提示类型：重复的保险项目
     */
    public static final String ERROR_TYPE_DUPLICATE_INSUR_ITEM = "DUPLICATE_INSUR_ITEM";

    /**
     * 页签控件标识
     */
    public static final String KEY_TAB = "tabap";

    /**
     * 上传文件tabPage
     */
    public static final String KEY_TAB_UPLOAD = "tabpageap";

    /**
     * 表头设置tabPage
     */
    public static final String KEY_TAB_HEADSET = "tabpageapheadset";

    /**
     * 福利大类编码label面板标识
     */
    public static final String KEY_FLEXPANEL_WELFARETYPE_LABEL = "flexpanelap11112";

    /**
     * 福利大类映射面板标识
     */
    public static final String KEY_FLEXPANEL_WELFARETYPE_MAPPING = "flexpanelap20";

    /**
     * 向导控件标识
     */
    public static final String KEY_WIZARD = "wizardap";

    /**
     * 分步当前步骤
     */
    public static final String KEY_CUR_PAGE = "curpage";


    /********************     控件标识   ****************/

    /**
     * 关闭按钮
     */
    public static final String BTN_CLOSE = "btnclose";

    /**
     * 上一步按钮
     */
    public static final String BTN_PRE = "btnpre";

    /**
     * 下一步按钮
     */
    public static final String BTN_NEXT = "btnnext";

    /**
     * 数据存入模板
     */
    public static final String BTN_SAVETOTPL = "btnsavetotpl";


    /**
     * 完成按钮
     */
    public static final String BTN_OK = "btnok";


    /***************    操作标识   *************/

    /**
     * 保存操作
     */
    public static final String OP_SAVE = "save";

    /**
     * 数据存入模板操作
     */
    public static final String OP_SAVETOTPL = "donothing_savetotpl";

    /**
     * 上一步
     */
    public static final String OP_PRE = "donothing_pre";

    /**
     * 下一步
     */
    public static final String OP_NEXT = "donothing_next";

    /**
     * 新增型的导入类型
     */
    public static final String IMPORTTYPE_ADD = "add";

    /**
     * 选择型的导入类型
     */
    public static final String IMPORTTYPE_CHOICE = "choice";

    /**
     * 来源
     */
    public static final String FIELD_DATASOURCE = "datasource";

    /**
     * 使用状态
     */
    public static final String FIELD_USESTATUS = "usestatus";

    /**
     * 未使用状态标识
     */
    public static final String USESTATUS_UNUSED = "0";

    /**
     * Together with the final modifier, blocks both instantiation and subclassing.
     */
    private InsurDataImportConstants() {
    }
}
