/*
 * Helps the pay account configuration and pay setting pages. It converts form entry rows into
 * PaySalaryDTO or PaySettingDTO lists and writes DTO lists back into entries through
 * TableValueSetter. It also queries account configs, salary files, bank cards and payroll groups,
 * and accumulates batch-update progress in the app cache. Extension fields come from a JSON custom
 * system parameter that maps each target field to a list of source field names. extractExtFields
 * reads those fields into a map on each DTO, and addExtFieldColumns and addExtFieldRowValues write
 * them back as extra columns that must stay aligned. Every member is static, so no state is shared
 * beyond the constants, the logger and the cached parameter.
 */
package kd.swc.hsas.business.paysalarysetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PayRuleDetailDTO;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers; callers never instantiate it and every method works only on
 * its arguments, platform services and the app cache it is handed.
 */
public class PaySalarySettingHelper {

    /**
     * 字段映射参数Key
     */
    public static final String FIELD_MAPPING_PARAM_KEY = "SWC_HSAS_PAYSETTING_FIELDMAPPING";

    /**
     * 默认无限制标志
     */
    private static final String UNLIMITED = "0";

    /**
     * 全部
     */
    private static final String ALL = "0";

    /**
     * 其他
     */
    private static final String OTHER = "2";

    private static final String BASE_DATA = "data";

    /**
     * Reference path of the salary item on an entryentity row; getSalaryItemName reads it to
     * decide between the item's own name and a mark-based label.
     */
    private static final String KEY_SALARYITEM = "entryentity.salaryitem";

    /**
     * Mark column on the same entryentity row, used by getSalaryItemName when the salary item
     * reference is empty.
     */
    private static final String KEY_SALARYITEMMark = "entryentity.salaryitemmark";
    /**
     * 日志记录
     */
    public static final Log logger = LogFactory.getLog(PaySalarySettingHelper.class);

    /**
     * 将指定的账号配置置为无效
     * @param boIdList
     */
    public static void disableBo(List<Long> boIdList) {
        // Loads the complete configuration objects for the requested ids so the history helper
        // receives full records; ids with no matching row are simply absent from the array passed
        // on.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payaccountcfg");
        QFilter filter = new QFilter("id", "in", boIdList);
        DynamicObject[] arr = helper.loadDynamicObjectArray(new QFilter[] {filter});
        BaseDataHisHelper.disableBo(Arrays.asList(arr));
    }

    /**
     * Returns the employee's bank cards that are not flagged deleted, selecting only ids,
     * relations, purpose and source version rather than full objects.
     */
    public static List<DynamicObject> queryBankCardAllInfoByEmployeeId(Long employeeId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        String selectProperties = "id,employee.id,accountrelation.id,cardpurpose,sourcevid";
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and("isdelete", "=", Boolean.FALSE);
        // Adds the current-history-version condition to the same filter, so each card is
        // represented by its current version rather than every history record.
        BaseDataHisHelper.addHisCurrFilter(filter);
        QFilter[] filters = {filter};
        // Arrays.asList gives a fixed-size list backed by the query array, so callers can read and
        // replace elements but not add or remove rows.
        return Arrays.asList(helper.query(selectProperties, filters));
    }

    /**
     * 重构基础列表
     * @param  view 视图
     */
    public static void rebuildData(IFormView view) {
        DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryentities.size(); index++) {
            DynamicObject dynamicObject = (DynamicObject) entryentities.get(index);
            String salaryItemMark = dynamicObject.getString("salaryitemmark");
            Long salaryitemId = dynamicObject.getLong("salaryitem.id");
            // Only rows marked "1" that still have no salary item reference (id 0) are touched;
            // their display text is taken from the page cache entry "salaryitemmark", which is
            // null if that key was never cached.
            if ("1".equals(salaryItemMark) && salaryitemId == 0) {
                dynamicObject.set("salaryitemshow", view.getPageCache().get("salaryitemmark"));
            }
        }
        // Values were set directly on the collection objects, so the grid is refreshed afterwards
        // so that the new display text is sent to the page.
        view.updateView("entryentity");
    }

    /**
     * Maps "0" to the localized label for all and "2" to the localized label for other; any other
     * mark, including "1" or null, is returned unchanged, for example "1" returns "1".
     */
    public static String getSalaryItem(String salaryItemMark) {
        if (ALL.equals(salaryItemMark)) {
            salaryItemMark = ResManager.loadKDString("全部", "PaySalarySettingHelper_5", "swc-hsas-business");
        } else if (OTHER.equals(salaryItemMark)){
            salaryItemMark = ResManager.loadKDString("其他", "PaySalarySettingHelper_6", "swc-hsas-business");
        }
        return salaryItemMark;
    }

    /**
     * 将页面默认规则分录转换为账号配置对象
     * @param collection 分录数据
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataFormPage(DynamicObjectCollection collection, String ruleContent) {
        PaySalAccountConfigDTO configDto = new PaySalAccountConfigDTO();
        // Passes true so the configured extension fields are copied from each op entry row, unlike
        // the one-argument createDefaultRuleData.
        List<PaySalaryDTO> list = createDefaultRuleData(collection,true);
        configDto.setPaySalaryDTOArrayList(list);
        // The rule detail always carries Boolean.FALSE as its first argument here, and the rule
        // content string is stored exactly as the caller passed it.
        PayRuleDetailDTO ruleDetailDTO = new PayRuleDetailDTO(Boolean.FALSE, ruleContent);
        configDto.setPayRuleDetailDTO(ruleDetailDTO);
        return configDto;
    }

    /**
     * 创建薪酬规则默认的数据
     *
     * @param collection 特殊分录实体行
     * @return List<PaySalaryDTO>
     */
    public static List<PaySalaryDTO> createDefaultRuleData(final DynamicObjectCollection collection) {
        // Convenience overload that skips extension fields entirely, so the resulting DTOs never
        // have extFields set.
        return createDefaultRuleData(collection, false);
    }

    /**
     * Reads the op-prefixed default rule columns, where each reference appears as a mark column
     * plus a data column. For a salary item with an empty data column and a NOTTARGET mark m, the
     * DTO gets id 0, mark m and name m. With a filled reference of id 42, it gets id 42, mark "1"
     * and the basedata name.
     */
    public static List<PaySalaryDTO> createDefaultRuleData(final DynamicObjectCollection collection, boolean extractExtFields) {
        // Extension field names are resolved once per call rather than per row; an empty list
        // makes the per-row extraction below a no-op.
        final List<String> extFieldNames = extractExtFields ? loadSpecialRuleExtFieldNames() : Collections.emptyList();
        List<PaySalaryDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            Long salaryItemId = getBaseDataId(subData,"opsalaryitemdata");
            String salaryItem = getBaseDataMark(subData.getString("opsalaryitem"), salaryItemId);
            // For marks in NOTTARGET the mark text itself serves as the display name, because
            // there is no basedata record to take a name from.
            String salaryItemName = PaySalaryAccountConstants.NOTTARGET.contains(salaryItem) ? salaryItem : getBaseDataName(subData, "opsalaryitemdata");
            Long payCurrencyId = getBaseDataId(subData,"oppaycurrencydata");
            String payCurrency = getBaseDataMark(subData.getString("oppaycurrency"), payCurrencyId);
            String payCurrencyName = PaySalaryAccountConstants.NOTTARGET.contains(payCurrency) ? payCurrency : getBaseDataName(subData, "oppaycurrencydata");
            String paymentWay = subData.getString("oppaymentway");
            BigDecimal payScale = subData.getBigDecimal("oppayscale");
            BigDecimal payAmount = subData.getBigDecimal("oppayamount");
            Long paySubjectId = getBaseDataId(subData, "oppaysubjectdata");
            String paySubject = getBaseDataMark(subData.getString("oppaysubject"), paySubjectId);
            String paySubjectName = PaySalaryAccountConstants.NOTTARGET.contains(paySubject) ? paySubject : getBaseDataName(subData, "oppaysubjectdata");
            // Pay type and its pay category are read straight through the reference path with no
            // mark handling, unlike the other references.
            Long payType = subData.getLong("oppaytype.id");
            Long payCategoryId = subData.getLong("oppaytype.paycategory.id");
            Long bankPurposeId = getBaseDataId(subData, "opbankpurposedata");
            String bankPurpose = getBaseDataMark(subData.getString("opbankpurpose"), bankPurposeId);
            String bankPurposeName = PaySalaryAccountConstants.NOTTARGET.contains(bankPurpose) ? bankPurpose : getBaseDataName(subData, "opbankpurposedata");
            Long payrollacRelationId = getBaseDataId(subData,"oppayrollacrelationdata");
            String payrollacRelation = getBaseDataMark(subData.getString("oppayrollacrelation"), payrollacRelationId);
            String payrollacRelationName = PaySalaryAccountConstants.NOTTARGET.contains(payrollacRelation) ? payrollacRelation : getBaseDataName(subData, "oppayrollacrelationdata");
            PaySalaryDTO paySalary = new PaySalaryDTO(salaryItem,salaryItemId,payCurrency,payCurrencyId,paymentWay,payScale,payAmount,paySubjectId,payType,bankPurpose ,bankPurposeId,payrollacRelation,payrollacRelationId);
            paySalary.setPayCategoryId(payCategoryId);
            paySalary.setSalaryName(salaryItemName);
            paySalary.setPayCurrencyName(payCurrencyName);
            paySalary.setBankPurposeName(bankPurposeName);
            paySalary.setPayrollacRelationName(payrollacRelationName);
            paySalary.setPaySubject(paySubject);
            paySalary.setPaySubjectName(paySubjectName);
            // The source row is kept on the DTO so later steps can reach the original entry data.
            paySalary.setSourceEntry(subData);
            if (!extFieldNames.isEmpty()) {
                Map<String, Object> extFields = extractExtFields(subData, extFieldNames);
                // extFields is only assigned when at least one value was found, so a row without
                // extension values leaves the DTO's default untouched.
                if (!extFields.isEmpty()) {
                    paySalary.setExtFields(extFields);
                }
            }
            list.add(paySalary);
        }
        return list;
    }

    /**
     * 将页面上数据转换为缓存对象
     * @param collection 特殊分录实体
     * @return
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataToCache(DynamicObjectCollection collection, String ruleContent) {
        List<PaySalaryDTO> list = createSpecialRuleData(collection, true);
        PaySalAccountConfigDTO configDto = new PaySalAccountConfigDTO();
        configDto.setPaySalaryDTOArrayList(list);
        PayRuleDetailDTO ruleDetailDTO = new PayRuleDetailDTO(Boolean.FALSE, ruleContent);
        configDto.setPayRuleDetailDTO(ruleDetailDTO);
        return configDto;
    }

    /**
     * 获取特殊规则页面数据
     * @param collection
     * @return
     */
    public static List<PaySalaryDTO> createSpecialRuleData(final DynamicObjectCollection collection) {
        return createSpecialRuleData(collection, false);
    }

    /**
     * Same conversion as createDefaultRuleData but over the unprefixed columns of a special rule
     * sub entry; the two methods must change together if the DTO layout changes.
     */
    public static List<PaySalaryDTO> createSpecialRuleData(final DynamicObjectCollection collection, boolean extractExtFields) {
        final List<String> extFieldNames = extractExtFields ? loadSpecialRuleExtFieldNames() : Collections.emptyList();
        List<PaySalaryDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            Long salaryItemId = getBaseDataId(subData,"salaryitemdata");
            String salaryItem = getBaseDataMark(subData.getString("salaryitem"), salaryItemId);
            // Same naming rule as in the default rule: NOTTARGET marks double as names and other
            // marks take the basedata name.
            String salaryItemName = PaySalaryAccountConstants.NOTTARGET.contains(salaryItem) ? salaryItem : getBaseDataName(subData, "salaryitemdata");

            Long payCurrencyId = getBaseDataId(subData,"paycurrencydata");
            String payCurrency = getBaseDataMark(subData.getString("paycurrency"), payCurrencyId);
            String payCurrencyName = PaySalaryAccountConstants.NOTTARGET.contains(payCurrency) ? payCurrency : getBaseDataName(subData, "paycurrencydata");
            String paymentWay = subData.getString("paymentway");
            BigDecimal payScale = subData.getBigDecimal("payscale");
            BigDecimal payAmount = subData.getBigDecimal("payamount");
            Long paySubjectId = getBaseDataId(subData, "paysubjectdata");
            String paySubject = getBaseDataMark(subData.getString("paysubject"), paySubjectId);
            String paySubjectName = PaySalaryAccountConstants.NOTTARGET.contains(paySubject) ? paySubject : getBaseDataName(subData, "paysubjectdata");
            Long payType = subData.getLong("paytype.id");
            Long payCategoryId = subData.getLong("paytype.paycategory.id");
            Long bankPurposeId = getBaseDataId(subData, "bankpurposedata");
            String bankPurpose = getBaseDataMark(subData.getString("bankpurpose"), bankPurposeId);
            String bankPurposeName = PaySalaryAccountConstants.NOTTARGET.contains(bankPurpose) ? bankPurpose : getBaseDataName(subData, "bankpurposedata");
            Long payrollacRelationId = getBaseDataId(subData,"payrollacrelationdata");
            String payrollacRelation = getBaseDataMark(subData.getString("payrollacrelation"), payrollacRelationId);
            String payrollacRelationName = PaySalaryAccountConstants.NOTTARGET.contains(payrollacRelation) ? payrollacRelation : getBaseDataName(subData, "payrollacrelationdata");
            PaySalaryDTO paySalary = new PaySalaryDTO(salaryItem,salaryItemId,payCurrency,payCurrencyId,paymentWay,payScale,payAmount,paySubjectId,payType,bankPurpose ,bankPurposeId,payrollacRelation,payrollacRelationId);
            paySalary.setPayCategoryId(payCategoryId);
            paySalary.setSalaryName(salaryItemName);
            paySalary.setPayCurrencyName(payCurrencyName);
            paySalary.setBankPurposeName(bankPurposeName);
            paySalary.setPayrollacRelationName(payrollacRelationName);
            paySalary.setPaySubject(paySubject);
            paySalary.setPaySubjectName(paySubjectName);
            paySalary.setSourceEntry(subData);
            // Extension values are copied only when the caller asked for them and the mapping
            // parameter lists at least one field.
            if (!extFieldNames.isEmpty()) {
                Map<String, Object> extFields = extractExtFields(subData, extFieldNames);
                if (!extFields.isEmpty()) {
                    paySalary.setExtFields(extFields);
                }
            }
            list.add(paySalary);
        }
        return list;
    }

    /**
     * 特殊规则数据明细放入页面
     * @param dto
     * @param view
     */
    public static void setSpecialRuleDataToPage(PaySalAccountConfigDTO dto, IFormView view) {
        List<PaySalaryDTO> paySalaryDTOList = dto.getPaySalaryDTOArrayList();
        // Loaded once and used for both the columns and the row values, so both see the same field
        // names in the same iteration order.
        List<String> extFieldNames = loadSpecialRuleExtFieldNames();
        TableValueSetter setter = new TableValueSetter();
        setter = PaySalarySettingHelper.createTableSetter(setter);
        // The entry type comes from the view's own entity; if it cannot be resolved the result is
        // null and no extension columns are added.
        DynamicObjectType opEntryType = getEntryDynamicObjectType(
                view.getEntityId(), "opentryentity");
        // Extension columns are appended after the fixed ones and only for fields that exist on
        // the entry type; addExtFieldRowValues applies the same existence check when the type is
        // known.
        addExtFieldColumns(setter, extFieldNames, opEntryType);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // The model stays in init mode until endInit, and the old op entry rows are cleared before
        // the new batch is created.
        model.beginInit();
        model.deleteEntryData("opentryentity");
        for (PaySalaryDTO paySalaryDTO : paySalaryDTOList) {
            // Each row lists the 19 fixed values in exactly the field order of createTableSetter,
            // with show text, mark and id for each reference, and payment way, scale, amount and
            // pay type between them.
            List<Object> rowValues = new ArrayList<>(10);
            rowValues.add(paySalaryDTO.getSalaryName());
            rowValues.add(paySalaryDTO.getSalaryItem());
            rowValues.add(paySalaryDTO.getSalaryItemId());
            rowValues.add(paySalaryDTO.getPayCurrencyName());
            rowValues.add(paySalaryDTO.getPayCurrency());
            rowValues.add(paySalaryDTO.getPayCurrencyId());
            rowValues.add(paySalaryDTO.getPaymentWay());
            rowValues.add(paySalaryDTO.getPayScale());
            rowValues.add(paySalaryDTO.getPayAmount());
            rowValues.add(paySalaryDTO.getPaySubjectName());
            rowValues.add(paySalaryDTO.getPaySubject());
            rowValues.add(paySalaryDTO.getPaySubjectId());
            rowValues.add(paySalaryDTO.getPayType());
            rowValues.add(paySalaryDTO.getBankPurposeName());
            rowValues.add(paySalaryDTO.getBankPurpose());
            rowValues.add(paySalaryDTO.getBankPurposeId());
            rowValues.add(paySalaryDTO.getPayrollacRelationName());
            rowValues.add(paySalaryDTO.getPayrollacRelation());
            rowValues.add(paySalaryDTO.getPayrollacRelationId());
            addExtFieldRowValues(rowValues, paySalaryDTO.getExtFields(), extFieldNames, opEntryType);
            setter.addRow(rowValues.toArray());
        }
        // All rows are created in one batch call, and only then is init mode closed and the entry
        // refreshed on the page.
        model.batchCreateNewEntryRow("opentryentity", setter);
        model.endInit();
        view.updateView("opentryentity");
    }

    /**
     * 特殊规则数据明细放入子分录
     * @param dto
     * @param view
     */
    public static void setSpecialRuleDataToSubEntry(int seq, PaySalAccountConfigDTO dto, IFormView view) {
        List<PaySalaryDTO> paySalaryDTOList = dto.getPaySalaryDTOArrayList();
        List<String> extFieldNames = loadSpecialRuleExtFieldNames();
        TableValueSetter setter = new TableValueSetter();
        // Uses the save-side field list, which has no show columns, so each row below carries 14
        // fixed values instead of 19.
        setter = PaySalarySettingHelper.createSaveTableSetter(setter);
        DynamicObjectType subEntryType = getEntryDynamicObjectType(
                "hsas_payaccountcfg", "subentryentity");
        addExtFieldColumns(setter, extFieldNames, subEntryType);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Makes row seq of the special entry current so that the following delete and batch create
        // act on the sub entries of that parent row.
        model.setEntryCurrentRowIndex("specialentryentity", seq);
        // Clears the existing sub entry rows of the selected parent before init mode starts, so
        // the batch below replaces them instead of appending.
        model.deleteEntryData("subentryentity");
        model.beginInit();
        for (PaySalaryDTO paySalaryDTO : paySalaryDTOList) {
            List<Object> rowValues = new ArrayList<>();
            // Values follow createSaveTableSetter's order: mark and id per reference, with payment
            // way, scale, amount and pay type in between.
            rowValues.add(paySalaryDTO.getSalaryItem());
            rowValues.add(paySalaryDTO.getSalaryItemId());
            rowValues.add(paySalaryDTO.getPayCurrency());
            rowValues.add(paySalaryDTO.getPayCurrencyId());
            rowValues.add(paySalaryDTO.getPaymentWay());
            rowValues.add(paySalaryDTO.getPayScale());
            rowValues.add(paySalaryDTO.getPayAmount());
            rowValues.add(paySalaryDTO.getPaySubject());
            rowValues.add(paySalaryDTO.getPaySubjectId());
            rowValues.add(paySalaryDTO.getPayType());
            rowValues.add(paySalaryDTO.getBankPurpose());
            rowValues.add(paySalaryDTO.getBankPurposeId());
            rowValues.add(paySalaryDTO.getPayrollacRelation());
            rowValues.add(paySalaryDTO.getPayrollacRelationId());
            addExtFieldRowValues(rowValues, paySalaryDTO.getExtFields(), extFieldNames, subEntryType);
            setter.addRow(rowValues.toArray());
        }
        model.batchCreateNewEntryRow("subentryentity", setter);
        model.endInit();
        view.updateView("subentryentity");
    }

    /**
     * 查询已审核且启用的账号配置
     * @param useOrgID 使用组织id
     * @param countryId 国家id
     * @return DynamicObject
     */
    public static DynamicObject getAuditAndEnableData(Long useOrgID, Long countryId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        // Status "C" and enable "1" are the fixed conditions this method requires of the
        // configuration record.
        QFilter statusFilter = new QFilter("status","=","C");
        QFilter enableFilter = new QFilter("enable","=","1");
        // The use-org filter comes from the platform basedata rules; when it is null the query is
        // restricted by country only.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", useOrgID);
        QFilter countryFilter = new QFilter("country.id", "=", countryId);
        if (null != orgFilter) {
            // The org condition is merged into the country filter so the filter array always keeps
            // four entries.
            countryFilter.and(orgFilter);
        }
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        String payCfgSelectProperties = SWCEntityServiceHelper.getSelectProperties("hsas_payaccountcfg");
        // All selectable properties are loaded, and loadOne yields a single matching
        // current-version record.
        return serviceHelper.loadOne(payCfgSelectProperties, new QFilter[]{statusFilter, enableFilter, countryFilter, hisCurrFilter});
    }

    /**
     * 通过薪资方案获取核算币别
     * @param payRollGroupId 薪资方案Id
     * @return 核算币别
     */
    public static DynamicObject getSalaryFileCalCurrency(Long payRollGroupId) {
       // 先获取薪资方案
        SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter payRollGroupFilter = new QFilter("id","=", payRollGroupId);
        // Only the current version of the payroll group is considered, so history versions with
        // the same id are excluded.
        payRollGroupFilter.and("iscurrentversion","=", "1");
        // Selects just the currency id, name and amount precision, and returns the nested currency
        // object rather than the payroll group row.
        return payRollGroupHelper.queryOne("currency.id,currency.name,currency.amtprecision", new QFilter[]{payRollGroupFilter}).getDynamicObject("currency");
    }

    /**
     * 通过salaryFileId获取工资档案信息
     * @param salaryFileId 工资档案ID
     * @return 工资档案
     */
    public static DynamicObject querySalaryFileInfoById(long salaryFileId){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter = new QFilter("id","=", salaryFileId);
        // Returns a lightweight record with only these properties, intended for reading
        // organization, region, employee and group data of one salary file.
        return serviceHelper.queryOne("org,payrollregion,number,employee,adminorg,empgroup.name,payrollgroup", new QFilter[]{qFilter});
    }

    /**
     * 获取账号配置
     *
     * @param qFilters 账号配置过滤器
     * @return DynamicObject 账号配置
     */
    public static DynamicObject getAuditAndEnableData(QFilter[] qFilters) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        // Runs the caller's filters as given and returns only id, name, use org and country of the
        // single matched configuration.
        return serviceHelper.queryOne("id,name,useorg,country", qFilters);
    }

    /**
     * 获取薪酬项目
     *
     * @param row 特殊规则分录行
     * @return  String 薪酬项目
     */
    public static String getSalaryItemName(DynamicObject row) {
        row.getDynamicObject(KEY_SALARYITEM);
        String salaryItemMark = row.getString(KEY_SALARYITEMMark);
        // With no salary item reference the label is derived from the mark, so mark "0" yields the
        // localized all label; otherwise the item's name is returned.
        String salaryItemShow = row.getDynamicObject(KEY_SALARYITEM) == null ? getSalaryItem(salaryItemMark) : row.getDynamicObject(KEY_SALARYITEM).getString("name");
        return salaryItemShow;
    }

    public static String getFilterGridap(IFormView view) {
        FilterGrid filterGrid = (FilterGrid)view.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> relFilters = condition.getFilterRow();
        String data = "";
        // The condition is serialized only when it has at least one filter row; an empty grid
        // yields an empty string rather than JSON of an empty condition.
        if (relFilters != null && relFilters.size() > 0) {
            data = SerializationUtils.toJsonString(condition);
        }
        return data;
    }

    /**
     * 根据特殊规则中的筛选字段获取工资档案人员信息
     * @param payRule 筛选规则
     * @param salaryFileIdList 工资档案ID集合
     * @param personFileInfo 工资档案ID与人员范围信息
     */
    public static void getSalaryFilePersonRangeRule(DynamicObject payRule, List<Long> salaryFileIdList, Map<Long, PersonRangeDTO> personFileInfo) {
        // Returns without touching personFileInfo when there are no salary file ids, no rule, or
        // no special entry rows.
        if (CollectionUtils.isEmpty(salaryFileIdList) || payRule == null) {
            return;
        }
        // A set removes duplicate field names when several special rules filter on the same field.
        Set<String> fieldSet = new HashSet<>(16);
        DynamicObjectCollection specialEntityCol = payRule.getDynamicObjectCollection("specialentryentity");
        if (CollectionUtils.isEmpty(specialEntityCol)) {
            return;
        }
        for (DynamicObject specialEntity : specialEntityCol) {
            String ruleContent = specialEntity.getString("rulecontent");
            // Each special row's rule content is a serialized FilterCondition, and only its field
            // names are used here, not its comparison values.
            FilterCondition filterCondition =(FilterCondition) SerializationUtils.fromJsonString(ruleContent, FilterCondition.class);
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                fieldSet.add(row.getFieldName());
            }
        }

        QFilter filter = new QFilter("id", "in", salaryFileIdList);
        // 定义查询实体
        QueryEntityType entityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_payaccountpersonquery");
        // The query selects id plus every collected field, and try-with-resources closes the
        // DataSet even when reading a row fails.
        try (DataSet queryDataSet = HRQueryEntityHelper.getInstance().getQueryDataSet(entityType,
            "id," + String.join(",", fieldSet), new QFilter[] {filter}, StringUtils.EMPTY)) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long salaryFileId = row.getLong("id");
                PersonRangeDTO personRange = new PersonRangeDTO();
                // Every collected field is copied, so each salary file's PersonRangeDTO holds the
                // values needed by all special rules, not only by one.
                fieldSet.forEach(field ->  personRange.addDtoNameLangMap(field, row.get(field)));
                // A salary file id already present in personFileInfo is overwritten with the
                // freshly read range.
                personFileInfo.put(salaryFileId, personRange);
            }
        }
    }

    public static List<PaySettingDTO> createPaySettingData(final DynamicObjectCollection collection) {
        // Pay settings use the mapping's keys, the target field names, whereas special rule DTOs
        // use the source names resolved by resolveExtFieldNames.
        final List<String> extFieldNames = new ArrayList<>(loadFieldMappings().keySet());
        List<PaySettingDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            Long salaryItemId = subData.getLong("salaryitem.id");
            String salaryItem = subData.getString("salaryitemmark");
            String salaryItemName = subData.getString("salaryitemshow");
            Long payCurrencyId = subData.getLong("currency.id");
            String paymentWay = subData.getString("paymentway");
            BigDecimal payScale = subData.getBigDecimal("payrate");
            BigDecimal payAmount = subData.getBigDecimal("payamount");
            Long paySubjectId = subData.getLong("paysubject.id");
            Long payType = subData.getLong("paytype.id");
            Long perBankCardId = subData.getLong("perbankcard.id");
            // Unlike the rule DTOs, pay setting rows carry plain references with no mark
            // resolution, plus the personal bank card id.
            PaySettingDTO paySetting = new PaySettingDTO(salaryItem, salaryItemId, salaryItemName, payCurrencyId, paymentWay, payScale, payAmount,paySubjectId ,payType ,perBankCardId );
            if (!extFieldNames.isEmpty()) {
                Map<String, Object> extFields = extractExtFields(subData, extFieldNames);
                if (!extFields.isEmpty()) {
                    paySetting.setExtFields(extFields);
                }
            }
            list.add(paySetting);
        }
        return list;
    }

    /**
     * Collects extension values per field: single references store their non-zero id,
     * multi-basedata collections store a list of non-zero fbasedataid_id values, other values are
     * stored as read, and null values are skipped. For a collection with item ids 5, 0 and 7 the
     * map gets [5, 7].
     */
    private static Map<String, Object> extractExtFields(DynamicObject subData, List<String> extFieldNames) {
        Map<String, Object> extFields = new HashMap<>();
        for (String fieldName : extFieldNames) {
            // Each field is guarded separately, so a missing or unreadable property only drops
            // that field and the rest are still extracted.
            try {
                Object value = subData.get(fieldName);
                if (value == null) {
                    continue;
                }
                if (value instanceof DynamicObject) {
                    Long id = subData.getLong(fieldName + ".id");
                    if (id != null && id != 0L) {
                        extFields.put(fieldName, id);
                    }
                } else if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection mulCol = (DynamicObjectCollection) value;
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject item : mulCol) {
                        Long id = item.getLong("fbasedataid_id");
                        if (id != null && id != 0L) {
                            ids.add(id);
                        }
                    }
                    // An all-empty collection adds no entry, so readers treat it the same as an
                    // unset field.
                    if (!ids.isEmpty()) {
                        extFields.put(fieldName, ids);
                    }
                } else {
                    extFields.put(fieldName, value);
                }
            } catch (Exception e) {
                logger.info("PaySalarySettingHelper extractExtFields skip field={}, error={}",
                        fieldName, e.getMessage());
            }
        }
        return extFields;
    }

    /**
     * Rebuilds a multi-basedata collection from a list of ids, returning null for a non-list or
     * empty list. Each id is narrowed with longValue and stored as fbasedataid_id on a new item of
     * the property's item type.
     */
    private static MulBasedataDynamicObjectCollection createMulBasedataCollection(MulBasedataProp mulProp,
            DynamicObject parent, Object value) {
        if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
            return null;
        }
        MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(
                mulProp.getDynamicCollectionItemPropertyType(), parent);
        for (Number id : (List<Number>) value) {
            DynamicObject item = new DynamicObject(mulProp.getDynamicCollectionItemPropertyType());
            item.set("fbasedataid_id", id.longValue());
            collection.add(item);
        }
        return collection;
    }

    /**
     * Adds one column per extension field that exists on the entry type; when the type is null no
     * extension column is added at all.
     */
    public static void addExtFieldColumns(TableValueSetter setter, List<String> extFieldNames, DynamicObjectType entryType) {
        for (String fieldName : extFieldNames) {
            if (entryType == null) {
                logger.warn("PaySalarySettingHelper addExtFieldColumns skip field={}, entryType is null");
                continue;
            }
            if (entryType.getProperty(fieldName) == null) {
                logger.info("PaySalarySettingHelper addExtFieldColumns skip non-existent field={}", fieldName);
                continue;
            }
            setter.addField(fieldName);
        }
    }

    /**
     * Appends one value per extension field kept by the existence check, adding null when the map
     * or the field is missing so later values keep their column positions.
     */
    public static void addExtFieldRowValues(List<Object> rowValues, Map<String, Object> extFields,
                                            List<String> extFieldNames, DynamicObjectType entryType) {
        for (String fieldName : extFieldNames) {
            if (entryType != null && entryType.getProperty(fieldName) == null) {
                logger.info("PaySalarySettingHelper addExtFieldRowValues skip non-existent field={}", fieldName);
                continue;
            }
            Object value = extFields != null ? extFields.get(fieldName) : null;
            if (value instanceof List) {
                // A list becomes a multi-basedata collection only for a non-empty list on a
                // MulBasedataProp field; otherwise a null placeholder is added.
                MulBasedataDynamicObjectCollection mulCollection = null;
                if (!((List<?>) value).isEmpty()
                        && entryType != null
                        && entryType.getProperty(fieldName) instanceof MulBasedataProp) {
                    MulBasedataProp mulProp = (MulBasedataProp) entryType.getProperty(fieldName);
                    mulCollection = createMulBasedataCollection(mulProp, null, value);
                }
                rowValues.add(mulCollection);
            } else if (value instanceof Number) {
                // Numeric values are stored as long, for example an Integer 3 becomes 3L and a
                // BigDecimal 2.5 becomes 2 through longValue.
                rowValues.add(((Number) value).longValue());
            } else {
                rowValues.add(value);
            }
        }
    }

    /**
     * Resolves an entry's dynamic type by entity and entry name, returning null when the entity or
     * entry is not found or metadata lookup throws.
     */
    public static DynamicObjectType getEntryDynamicObjectType(
            String mainEntityId, String entryEntityName) {
        try {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityId);
            if (mainType == null) {
                return null;
            }
            return (DynamicObjectType) mainType.getAllEntities().get(entryEntityName);
        } catch (Exception e) {
            logger.info("PaySalarySettingHelper getEntryDynamicObjectType failed, entity={}, error={}",
                    entryEntityName, e.getMessage());
            return null;
        }
    }

    /**
     * Parses the custom parameter as a JSON object whose values are arrays of field names. For
     * example {"f1":["a","b"]} yields f1 mapped to [a, b]. A blank or missing parameter yields an
     * empty map.
     */
    public static Map<String, List<String>> loadFieldMappings() {
        Map<String, List<String>> mappings = new HashMap<>(16);
        try {
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(FIELD_MAPPING_PARAM_KEY);
            Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            String jsonStr = MapUtils.getString(systemParam, FIELD_MAPPING_PARAM_KEY, "");
            // On a parse error the catch below logs a warning and returns whatever entries were
            // added before the failure.
            if (StringUtils.isNotBlank(jsonStr)) {
                JSONObject jsonObj = JSONObject.parseObject(jsonStr);
                for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
                    String targetField = entry.getKey();
                    JSONArray arr = jsonObj.getJSONArray(targetField);
                    // Keys whose value is not an array are left out of the mapping.
                    if (arr != null) {
                        List<String> fieldNames = new ArrayList<>(arr.size());
                        for (int i = 0; i < arr.size(); i++) {
                            fieldNames.add(arr.getString(i));
                        }
                        mappings.put(targetField, fieldNames);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("PaySalarySettingHelper loadFieldMappings error={}", e.getMessage());
        }
        return mappings;
    }

    public static List<String> loadSpecialRuleExtFieldNames() {
        // Special rule entries take the second name of each mapping list, falling back to the
        // first when there is no second.
        return resolveExtFieldNames(1);
    }

    /**
     * Picks one name per mapping entry: index 1 of [a, b] gives b, [a] gives a, and an empty list
     * gives nothing. Order follows HashMap iteration, so callers rely on reusing one returned list
     * for both columns and values.
     */
    private static List<String> resolveExtFieldNames(int index) {
        Map<String, List<String>> mappings = loadFieldMappings();
        List<String> fieldNames = new ArrayList<>();
        for (List<String> arr : mappings.values()) {
            if (arr.size() > index) {
                fieldNames.add(arr.get(index));
            } else if (!arr.isEmpty()) {
                fieldNames.add(arr.get(0));
            }
        }
        return fieldNames;
    }

    /**
     * The field order here is the positional contract for the row values built in
     * setSpecialRuleDataToPage; adding or moving a field requires the same change there.
     */
    public static TableValueSetter createTableSetter(TableValueSetter setter) {
        setter.addField("opsalaryitemshow");
        setter.addField("opsalaryitem");
        setter.addField("opsalaryitemdata");
        setter.addField("oppaycurrencyshow");
        setter.addField("oppaycurrency");
        setter.addField("oppaycurrencydata");
        setter.addField("oppaymentway");
        setter.addField("oppayscale");
        setter.addField("oppayamount");
        setter.addField("oppaysubjectshow");
        setter.addField("oppaysubject");
        setter.addField("oppaysubjectdata");
        setter.addField("oppaytype");
        setter.addField("opbankpurposeshow");
        setter.addField("opbankpurpose");
        setter.addField("opbankpurposedata");
        setter.addField("oppayrollacrelationshow");
        setter.addField("oppayrollacrelation");
        setter.addField("oppayrollacrelationdata");
        return setter;
    }

    /**
     * Positional contract for the rows built in setSpecialRuleDataToSubEntry; both lists must stay
     * the same length and order.
     */
    public static TableValueSetter createSaveTableSetter(TableValueSetter setter) {
        setter.addField("salaryitem");
        setter.addField("salaryitemdata");
        setter.addField("paycurrency");
        setter.addField("paycurrencydata");
        setter.addField("paymentway");
        setter.addField("payscale");
        setter.addField("payamount");
        setter.addField("paysubject");
        setter.addField("paysubjectdata");
        setter.addField("paytype");
        setter.addField("bankpurpose");
        setter.addField("bankpurposedata");
        setter.addField("payrollacrelation");
        setter.addField("payrollacrelationdata");
        return setter;
    }

    /**
     * Builds the indexes 0 to deleteNum-1, for example 3 gives {0, 1, 2}; zero gives an empty
     * array and a negative count raises NegativeArraySizeException.
     */
    public static int[] getDeleteRowIndexes(int deleteNum) {
        int[] deleteIndexes = new int[deleteNum];
        for (int i = 0; i < deleteNum; i++) {
            deleteIndexes[i] = i;
        }
        return deleteIndexes;
    }

    /**
     * Returns 0 instead of null when the reference is empty, which getBaseDataMark relies on to
     * detect an unset basedata.
     */
    public static Long getBaseDataId(DynamicObject paySalary, String key) {
        Long baseDataId = 0L;
        if (paySalary.get(key) != null) {
            baseDataId = paySalary.getLong( key + ".id");
        }
        return baseDataId;
    }

    /**
     * Keeps the incoming mark only when it is in NOTTARGET and no basedata is chosen; any selected
     * basedata, or any other mark, gives "1".
     */
    private static String getBaseDataMark(String mark, Long baseDataId) {
        if (PaySalaryAccountConstants.NOTTARGET.contains(mark) && baseDataId == 0L) {
            return mark;
        }
        return "1";
    }

    /**
     * Returns null when the reference is empty, so callers must not assume a name exists.
     */
    public static String getBaseDataName(DynamicObject paySalary, String key) {
        String baseDataName = null;
        if (paySalary.get(key) != null) {
            baseDataName = paySalary.getString(key + ".name");
        }
        return baseDataName;
    }

    /**
     * 更新发薪设置批量更新进度
     * @param appCache appCache
     * @param recordId batchId
     * @param result result
     */
    public static synchronized void updatePaySettingProgressInfo(
        ISWCAppCache appCache, 
        String recordId, 
        UpdatePaySettingResult result) {
        // 1.组装缓存信息
        String format = String.format(Locale.ROOT, "paySettingUpdateProgress_%s", recordId);
        // The synchronized static method serializes progress merges inside this JVM. A missing
        // cache entry means no tracking was set up, so the result is discarded.
        PaySettingUpdateProgressInfo progressInfo = appCache.get(format, PaySettingUpdateProgressInfo.class);
        if (progressInfo == null) {
            return;
        }
        // 原有处理数量
        int finishCount = progressInfo.getFinish();
        int fail = progressInfo.getFail();
        int success = progressInfo.getSuccess();
        
        int successSize = result.getSuccessNum();
        int finishNum = result.getFinishNum();
        int failNum = result.getFailNum();
        // 累加信息
        progressInfo.setFinish(finishCount + finishNum);
        progressInfo.setSuccess(success + successSize);
        progressInfo.setFail(fail + failNum);

        List<Long> successIdList = progressInfo.getSuccessIdList();
        List<UpdateErrorResult> errorResultList = progressInfo.getErrorResultList();

        // Null or empty cached lists are replaced with new lists so the addAll calls below always
        // have a mutable target.
        successIdList = SWCListUtils.isEmpty(successIdList) ? new ArrayList<>() : successIdList;
        errorResultList = SWCListUtils.isEmpty(errorResultList) ?  new ArrayList<>() : errorResultList;

        successIdList.addAll(result.getSuccessIdList());
        errorResultList.addAll(result.getErrorList());

        progressInfo.setSuccessIdList(successIdList);
        progressInfo.setErrorResultList(errorResultList);
        
        logger.info("ErrorResultListSize：{}", errorResultList.size());
        logger.info("SuccessIdListSize：{}", successIdList.size());
        // Status becomes 2 once finished equals total and stays 1 otherwise.
        int status = progressInfo.getTotal() == progressInfo.getFinish() ? 2 : 1;
        progressInfo.setStatus(status);
        // 2.更新任务进度
        appCache.put(format, progressInfo);
        // The background task id is cached separately under the job key for the same record id.
        String floatingTaskId = appCache.get(String.format(Locale.ROOT, "paySettingUpdateJob_%s", recordId), String.class);
        HRBackgroundTaskHelper.getInstance().feedbackProgress(
            floatingTaskId,
            ((progressInfo.getSuccess() + progressInfo.getFail()) * 100) / progressInfo.getTotal(),
            "",
            null);
    }

    /**
     * 获取薪资方案&薪酬项目(取薪资核算规则明细包含的薪酬项目)
     * @param payRollGroupIdList 当前薪资方案的Id
     * @return 薪资方案&薪酬项目
     */
    public static Map<Long, Set<Long>> getPayRollGroupAndItemMap(Set<Long> payRollGroupIdList) {
        // 算薪步骤集合
        Set<Long> calRuleIdSet = new HashSet<>(16);
        // 方案及其算薪步骤
        Map<Long, Set<Long>> payRollGroupAndCalRuleMap = getCalRuleByGroup(payRollGroupIdList, calRuleIdSet);
        // 方案及其薪酬项目
        return getSalaryItemIdByCalRule(payRollGroupAndCalRuleMap, calRuleIdSet);
    }

    /**
     * 获取算薪步骤
     * @param payRollGroupIdList 薪资方案ID集合
     * @param calRuleAllIdSet 所有算薪步骤
     * @return 方案及其算薪步骤
     */
    private static Map<Long, Set<Long>> getCalRuleByGroup(Set<Long> payRollGroupIdList, Set<Long> calRuleAllIdSet) {
        // Returns the calc rule ids per payroll group and also adds every id to the caller's
        // calRuleAllIdSet, which the next step uses as its query filter.
        Map<Long, Set<Long>> payRollGroupAndCalRuleMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(payRollGroupIdList)) {
            return payRollGroupAndCalRuleMap;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idQFilter = new QFilter("id", "in", payRollGroupIdList);
        DynamicObject[] payRollSceneDyArray = helper.query("id,payrollsceneentry,payrollsceneentry.payrollscene", new QFilter[] {idQFilter});
        // 薪资核算方案不存在
        if (payRollSceneDyArray.length == 0) {
            return payRollGroupAndCalRuleMap;
        }
        for(DynamicObject dy : payRollSceneDyArray) {
            Set<Long> calRuleIdSet = new HashSet<>(16);
            long payRollGroupId = dy.getLong("id");
            DynamicObjectCollection payRollSceneEntry = dy.getDynamicObjectCollection("payrollsceneentry");
            for (DynamicObject entry : payRollSceneEntry) {
                // The calc rule is reached through each payroll scene entry, and its id is matched
                // later against the calc rule's boid.
                long payRollSceneId = entry.getLong("payrollscene.calrule.id");
                calRuleIdSet.add(payRollSceneId);
                calRuleAllIdSet.add(payRollSceneId);
            }
            payRollGroupAndCalRuleMap.put(payRollGroupId, calRuleIdSet);
        }
        return payRollGroupAndCalRuleMap;
    }

    /**
     * 获取算薪步骤中的薪酬项目
     * @param payRollGroupAndCalRuleMap 方案及其算薪步骤
     * @param calRuleAllIdSet 所有算薪步骤
     * @return 方案及其薪酬项目
     */
    public static Map<Long, Set<Long>> getSalaryItemIdByCalRule(
        Map<Long, Set<Long>> payRollGroupAndCalRuleMap,
        Set<Long> calRuleAllIdSet) {
        // Queries calc rules by boid and keeps salary items whose entry has ispayoutitem "1", then
        // unions them per payroll group. For example, group 10 with rules {1, 2}, rule 1 items {a}
        // and rule 2 items {b, c} gives 10 mapped to {a, b, c}.
        Map<Long, Set<Long>> payRollGroupAndSalaryItemMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(payRollGroupAndCalRuleMap)) {
            return payRollGroupAndSalaryItemMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter idQFilter = new QFilter("boid", "in", calRuleAllIdSet);
        DynamicObject[] calRuleDyArray = helper.query("id,boid,calruleitementry,calruleitementry.salaryitem,calruleitementry.ispayoutitem", new QFilter[]{idQFilter});
        Map<Long, Set<Long>> calRuleAndSalaryItemMap = new HashMap<>(calRuleDyArray.length);
        for (DynamicObject calRule : calRuleDyArray) {
            Long calRuleId = calRule.getLong("boid");
            // Several calc rule records with the same boid merge into one item set instead of
            // replacing each other.
            Set<Long> salaryIdSet = calRuleAndSalaryItemMap.getOrDefault(calRuleId, new HashSet<>(16));
            DynamicObjectCollection calRuleEntryColl = calRule.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject calRuleEntryDy : calRuleEntryColl) {
                String isPayOutItem = calRuleEntryDy.getString("ispayoutitem");
                if (SWCStringUtils.equals(isPayOutItem, "1")) {
                    long salaryId = calRuleEntryDy.getLong("salaryitem.id");
                    salaryIdSet.add(salaryId);
                }
            }
            calRuleAndSalaryItemMap.put(calRuleId, salaryIdSet);
        }
        // Each group's set gathers items from all of its rules; a group whose rules have no
        // pay-out items ends with an empty set.
        payRollGroupAndCalRuleMap.forEach((groupId, ruleIdSet) -> ruleIdSet.forEach(ruleId -> {
            Set<Long> salaryIdGroupSet = payRollGroupAndSalaryItemMap.getOrDefault(groupId, new HashSet<>(16));
            salaryIdGroupSet.addAll(calRuleAndSalaryItemMap.getOrDefault(ruleId, Collections.emptySet()));
            payRollGroupAndSalaryItemMap.put(groupId, salaryIdGroupSet);
        }));
        return payRollGroupAndSalaryItemMap;
    }
  
    public static DynamicObject[] invokeAfterRulePaySetting(
        DynamicObject[] updatePaySettings,
        List<UpdateErrorResult> errorList) {
        // Fills referenced basedata on the given objects in place using the pay setting metadata,
        // and returns the same array instance.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("hsas_paysetting");
        BusinessDataServiceHelper.loadRefence(updatePaySettings, entityType);
        return updatePaySettings;
    }  
}
