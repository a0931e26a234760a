/*
 * Supports the personal-tax import/export template forms: it loads templates, salary items and
 * tax-bureau declaration fields through the data service helpers, and sets up the form's controls
 * and fixed entry rows from the record's scene type and template type. In the template-type
 * checks, "1" selects the import branch and "2" the export branch. setFieldSelectorFieldsCache is
 * the entry for field pickers: it always caches the employee tax query fields, then, by scene
 * type, the salary items or the declaration fields. Those two caches first collect tax category
 * ids with getTaxCategoryIdsBySceneType and then query and map the rows. The lists are stored as
 * JSON strings in the page cache under fixed keys, which is the only state these methods share.
 * The init methods read scenetype, templatetype, scene, taxcategory and taxgroup from the data
 * model, so those values must be set before the methods are called.
 */
package kd.swc.hsas.business.cntax.taxtemplate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.swc.hsas.common.dto.TaxImportExportTemplateItemDTO;
import kd.swc.hsas.common.enums.TaxImportExportTemplateExportFixedFieldEnum;
import kd.swc.hsas.common.enums.TaxImportExportTemplateImportFixedFieldEnum;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneEnums;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.cntax.TaxTemplateSchemaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 个税报税导入导出模板基础工具类
 */
public class TaxImportExportTemplateHelper {

    /**
     * 查询个税导入导出模板的默认字段
     */
    private static final String DEFAULT_SELECT_FIELDS = "id,name,number,scene,scenetype,taxgroup,taxcategory,defaulttemplate";

    /**
     * Salary item type numbers that getSalaryItems accepts for every scene type except special
     * additional deduction import, where the additional-deduction flag is used instead.
     */
    private static final String[] SALARY_ITEM_TYPE = {"10045_S", "10060_S", "10070_S"};

    /**
     * 查询字段
     *
     * @return
     */
    public static List<QuerySelectField> queryTaxFileFields() {
        // Reads the select fields of the hsas_employeetaxcnquery query entity from the metadata
        // cache, with no database query; the employee tax field cache and getFieldName both use
        // this list.
        QueryEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_employeetaxcnquery");
        return dataEntityType.getSelectFields();
    }

    /**
     * 根据场景查询个税导入导入导出模板
     *
     * @param sceneType
     * @param taxGroupId
     * @param taxCateGoryId
     * @return
     */
    public static DynamicObject[] getTaxTemplateBySceneTypeAndScene(String sceneType, Long taxGroupId, Long taxCateGoryId) {
        // Passes onlyDefault as false and selectFields as null, leaving both choices to the schema
        // helper.
        return getTaxTemplateBySceneTypeAndScene(sceneType, taxGroupId, taxCateGoryId, false, null);
    }

    /**
     * 根据场景查询个税导入导入导出模板
     *
     * @param sceneType
     * @param taxGroupId
     * @param taxCateGoryId
     * @param onlyDefault
     * @param selectFields
     * @return
     */
    public static DynamicObject[] getTaxTemplateBySceneTypeAndScene(String sceneType, Long taxGroupId, Long taxCateGoryId, boolean onlyDefault, String selectFields) {
        // Pure delegation, so the filtering and field rules live in TaxTemplateSchemaHelper.
        return TaxTemplateSchemaHelper.getTaxTemplateBySceneTypeAndScene(sceneType, taxGroupId, taxCateGoryId, onlyDefault, selectFields);
    }

    /**
     * 根据id查询字段
     *
     * @param id
     * @param selectFields
     * @return
     */
    public static DynamicObject getTaxTemplateById(Long id, String selectFields) {
        // An empty selectFields falls back to DEFAULT_SELECT_FIELDS, so callers may pass null to
        // get the standard header fields.
        selectFields = SWCStringUtils.isEmpty(selectFields) ? DEFAULT_SELECT_FIELDS : selectFields;
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_taxtemplate");
        QFilter filter = new QFilter("id", "=", id);
        return swcDataServiceHelper.loadOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 校验提示
     *
     * @param isHide
     * @param msg
     * @param field
     * @return
     */
    public static FieldTip showValidateTip(boolean isHide, String msg, String field) {
        // isHide doubles as the success flag: true gives a successful tip with no text, and false
        // attaches msg to the given field key.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    /**
     * 获取薪资项目选项
     *
     * @param taxCategoryIds
     * @param sceneType
     * @return
     */
    public static List<TaxImportExportTemplateItemDTO> getSalaryItems(Set<Long> taxCategoryIds, String sceneType) {
        //个税报表导入和个税个人报表导出场景没有薪资项目选项
        if (SWCStringUtils.equals(sceneType, TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode())
                || SWCStringUtils.equals(sceneType, TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode())) {
            // Returns null rather than an empty list for these two scene types, so callers that
            // serialize the result store a JSON null instead of an empty array.
            return null;
        }
        List<QFilter> filters = new ArrayList<>(10);
        //专项附加扣除导入场景按是否附加扣除过滤，其余场景按薪资项目类型过滤
        if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode(), sceneType)) {
            QFilter filter = new QFilter("isadditionaldecuction", "=", Boolean.TRUE);
            filters.add(filter);
        } else {
            QFilter filter = new QFilter("salaryitemtype.number", "in", SALARY_ITEM_TYPE);
            filters.add(filter);
        }
        //薪资项目状态
        filters.add(new QFilter("status", "=", "C"));
        //是否启用
        filters.add(new QFilter("enable", "=", "1"));

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        //薪资项目查询字段
        String selectProperties = "name,number,countrytype,country";
        // Rows come back sorted by number ascending, and that order carries through into the DTO
        // list and the cached JSON.
        DynamicObject[] salaryItemDys = helper.load(selectProperties, filters.toArray(new QFilter[0]), "number asc");
        return setSalaryItemItem(salaryItemDys);
    }

    /**
     * 设置薪资项目实体
     *
     * @param salaryItemDys
     */
    public static List<TaxImportExportTemplateItemDTO> setSalaryItemItem(DynamicObject[] salaryItemDys) {
        // An empty or null array yields an empty list, never null. Only id, name and number are
        // copied, so this mapper also serves declaration fields.
        List<TaxImportExportTemplateItemDTO> items = new ArrayList<>(16);
        if (ArrayUtils.isEmpty(salaryItemDys)) {
            return items;
        }
        for (DynamicObject dy : salaryItemDys) {
            TaxImportExportTemplateItemDTO item = new TaxImportExportTemplateItemDTO();
            item.setId(dy.getLong("id"));
            item.setName(dy.getString("name"));
            item.setNumber(dy.getString("number"));
            items.add(item);
        }
        return items;
    }

    /**
     * 获取申报字段
     *
     * @param taxCategoryIds
     * @param sceneType
     * @return
     */
    public static List<TaxImportExportTemplateItemDTO> trdTaxFieldItems(Set<Long> taxCategoryIds, String sceneType) {
        List<QFilter> filters = new ArrayList<>(10);
        // Restricts declaration fields to those linked to any of the given tax categories through
        // the multi-value taxcategories field; the sceneType argument plays no part in the query.
        filters.add(new QFilter("taxcategories.fbasedataid_id", "in", taxCategoryIds));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        // Only fields whose third-party logo number is "taxbureau" are offered, in addition to the
        // status and enable filters.
        filters.add(new QFilter("trdlogo.number", "=", "taxbureau"));

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trdtaxfield");
        //申报字段查询字段
        String selectProperties = "name,number,taxcategories,datatype,accitem";
        DynamicObject[] salaryItemDys = helper.load(selectProperties, filters.toArray(new QFilter[0]), "number asc");
        // Declaration field rows are mapped with the salary item mapper because only id, name and
        // number are needed for the picker.
        return setSalaryItemItem(salaryItemDys);
    }

    /**
     * 个税导入导出模板模板分录的初始化页面显示
     *
     * @param model 视图模型
     * @param view  前端页面
     */
    public static void initTemplateEntry(IDataModel model, IFormView view) {
        // Both values come from the record header; the entry layout depends on them and on nothing
        // else in the model.
        String sceneType = model.getDataEntity().getString("scenetype");
        String templateType = model.getDataEntity().getString("templatetype");
        //场景类型为空时不处理
        if (StringUtils.isBlank(sceneType)) {
            // Returns before touching any control, so a blank scene type leaves the entry columns
            // exactly as the form metadata defines them.
            return;
        }
        FieldEdit fieldName = view.getControl("fieldname");
        String formId = view.getFormShowParameter().getFormId();
        // fieldname is marked as required for both import and export templates.
        fieldName.setMustInput(true);
        //导出模板字段配置展现
        if ("2".equals(templateType)) {
            view.setVisible(Boolean.FALSE, new String[]{"importfield", "isunique"});
            view.setVisible(Boolean.TRUE, new String[]{"exportfield", "isexport", "ismustinput", "flexasterisk"});
            FieldEdit exportField = view.getControl("exportfield");
            exportField.setMustInput(true);
            FieldEdit isExport = view.getControl("isexport");
            isExport.setMustInput(true);
            FieldEdit isMustInput = view.getControl("ismustinput");
            isMustInput.setMustInput(true);
            // The export layout sets the advconap panel title to empty text and makes the panel
            // non-collapsible.
            Map<String, Object> advConApCtrl = new HashMap<>(16);
            advConApCtrl.put("text", "");
            advConApCtrl.put("collapsible", Boolean.FALSE);
            view.updateControlMetadata("advconap", advConApCtrl);
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"importfield", "isunique"});
            view.setVisible(Boolean.FALSE, new String[]{"exportfield", "isexport", "ismustinput", "flexasterisk"});
            FieldEdit importField = view.getControl("importfield");
            importField.setMustInput(true);
            Map<String, Object> advConApCtrl = new HashMap<>(16);
            // The import layout gives the advconap panel a localized title, stored in a map keyed
            // by the current language.
            String advConApName = ResManager.loadKDString("数据字段关系配置", "TaxImportExportTemplateHelper_2", "swc-hsas-business");
            Map<String, Object> titleMap = new HashMap<>(16);
            titleMap.put(ResManager.getLanguage(), advConApName);
            advConApCtrl.put("text", titleMap);
            // The panel can collapse only on the read-only view form hsas_taxtemplateview; on the
            // edit form it stays expanded.
            if (SWCStringUtils.equals("hsas_taxtemplateview", formId)) {
                advConApCtrl.put("collapsible", Boolean.TRUE);
            } else {
                advConApCtrl.put("collapsible", Boolean.FALSE);
            }
            view.updateControlMetadata("advconap", advConApCtrl);

            // The header of the entry page flex panel is likewise blanked and made
            // non-collapsible.
            Map<String, Object> entryEntityPageFlexCtrl = new HashMap<>(16);
            entryEntityPageFlexCtrl.put("text", "");
            entryEntityPageFlexCtrl.put("collapsible", Boolean.FALSE);
            view.updateControlMetadata("entryentitypageflex", entryEntityPageFlexCtrl);

            FieldEdit isUnique = view.getControl("isunique");
            isUnique.setMustInput(true);
        }

        // Personal report export hides all three mapping columns. Special deduction import and
        // report export show salaryitemnumber and hide trdtaxfieldnumber and accitem. Every other
        // scene type gets the reverse.
        if (TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode().equals(sceneType)) {
            view.setVisible(Boolean.FALSE, new String[]{"salaryitemnumber", "trdtaxfieldnumber", "accitem"});
        } else if (!TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode().equals(sceneType)
                && !TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode().equals(sceneType)) {
            view.setVisible(Boolean.FALSE, new String[]{"salaryitemnumber"});
            view.setVisible(Boolean.TRUE, new String[]{"trdtaxfieldnumber", "accitem"});
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"salaryitemnumber"});
            view.setVisible(Boolean.FALSE, new String[]{"trdtaxfieldnumber", "accitem"});
        }
    }

    /**
     * 导入模板匹配字段项的必有字段插入
     *
     * @param model
     * @param view
     */
    public static void taxTemplateExportImportFixedFieldInsert(IDataModel model, IFormView view) {
        //先查询是否存在收入项目映射配置
        DynamicObject taxImportExportTemplate = getTaxImportExportTemplateIncomeItemConfig(model.getDataEntity());

        // The import branch adds one row per constant of the import fixed-field enum, in enum
        // order, and fills it from that constant.
        if (SWCStringUtils.equals("1", model.getDataEntity().getString("templatetype"))) {
            EntryGrid grid = view.getControl("entryentity");
            for (TaxImportExportTemplateImportFixedFieldEnum value : TaxImportExportTemplateImportFixedFieldEnum.values()) {
                // A row is always created first. For the income item with no mapping config it is
                // deleted again right away, so the next constant reuses the freed position and the
                // grid has no gap.
                int rowIndex = model.createNewEntryRow("entryentity");
                String alisName = value.getFieldName().loadKDString();
                String fieldName = value.getField();

                //若如果为收入项目 但并没有对应收入项目映射配置 则 会删除该收入项目字段
                if (value == TaxImportExportTemplateImportFixedFieldEnum.TAX_INCOME_ITEM && null == taxImportExportTemplate) {
                    model.deleteEntryRow("entryentity", rowIndex);
                } else {
                    model.setValue("field", fieldName, rowIndex);
                    // isunique is set to "1" only for constants that require a uniqueness check;
                    // otherwise the row keeps its default.
                    if (value.isUniqueCheck()) {
                        model.setValue("isunique", "1", rowIndex);
                    }
                    // The remark starts as the "not required" text and is replaced by the
                    // "required" text only when the constant is marked must-input.
                    String remark = ResManager.loadKDString("导入数据匹配必须字段（非必填）", "TaxImportExportTemplateHelper_0", "swc-hsas-business");
                    if (value.isMustInput()) {
                        model.setValue("ismustinput", Boolean.TRUE, rowIndex);
                        remark = ResManager.loadKDString("导入数据匹配必须字段（必填）", "TaxImportExportTemplateHelper_1", "swc-hsas-business");
                    }
                    model.setValue("fieldname", alisName, rowIndex);
                    model.setValue("importfield", alisName, rowIndex);
                    model.setValue("remark", remark, rowIndex);
                    // Fixed rows get their display name and remark locked so users cannot rename
                    // these built-in mappings.
                    grid.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"fieldname"});
                    grid.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"remark"});
                }
            }
        } else if (SWCStringUtils.equals("2", model.getDataEntity().getString("templatetype"))) {
            // The export branch mirrors the import loop but uses the export fixed-field enum and
            // fills the export columns.
            EntryGrid grid = view.getControl("entryentity");
            for (TaxImportExportTemplateExportFixedFieldEnum value : TaxImportExportTemplateExportFixedFieldEnum.values()) {
                int rowIndex = model.createNewEntryRow("entryentity");
                String alisName = value.getFieldName().loadKDString();
                String fieldName = value.getField();

                //若如果为收入项目 但并没有对应收入项目映射配置 则 会删除该收入项目字段
                if (value == TaxImportExportTemplateExportFixedFieldEnum.TAX_INCOME_ITEM && null == taxImportExportTemplate) {
                    model.deleteEntryRow("entryentity", rowIndex);
                } else {
                    model.setValue("field", fieldName, rowIndex);
                    // This value is overwritten below by the constant's own must-input flag, so
                    // that flag is what the row finally keeps.
                    model.setValue("ismustinput", Boolean.TRUE, rowIndex);
                    String remark = ResManager.loadKDString("导出数据必须字段", "TaxImportExportTemplateHelper_3", "swc-hsas-business");
                    model.setValue("fieldname", alisName, rowIndex);
                    model.setValue("exportfield", alisName, rowIndex);
                    model.setValue("ismustinput", value.isMustInput(), rowIndex);
                    model.setValue("isexport", value.isExport(), rowIndex);
                    model.setValue("remark", remark, rowIndex);
                    // Display name, must-input and export flags, and remark are all locked, so
                    // users cannot switch off or rename fixed export rows.
                    grid.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"fieldname", "ismustinput", "isexport"});
                    grid.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"remark"});
                }
            }
        }
    }

    /**
     * 个税导入导出模板基础资料页面内容根据场景类型的初始化显示
     *
     * @param model
     * @param view
     * @param isTemplateTypeChanged
     */
    public static void initTemplateBaseInfoPageBySceneType(IDataModel model, IFormView view, boolean isTemplateTypeChanged) {
        // Each field starts hidden and enabled; the branches below change these flags, and the
        // view is updated once afterwards.
        String sceneType = model.getDataEntity().getString("scenetype");
        TaxImportExportTemplateSceneEnums targetScene = null;
        boolean sceneVisible = false;
        boolean taxCategoryVisible = false;
        boolean taxGroupVisible = false;
        boolean sceneEnable = true;
        boolean taxCategoryEnable = true;
        boolean taxGroupEnable = true;
        boolean sceneTypeEnable = true;
        //查看页面不允许修改场景类型、场景、个税类别和个税分组
        FormShowParameter showParameter = view.getFormShowParameter();
        // The view form hsas_taxtemplateview disables scene type, scene, tax category and tax
        // group, whatever scene type the record has.
        if (showParameter != null && SWCStringUtils.equals("hsas_taxtemplateview", showParameter.getFormId())) {
            sceneTypeEnable = false;
            sceneEnable = false;
            taxCategoryEnable = false;
            taxGroupEnable = false;
        }
        //场景类型没选
        if (SWCStringUtils.isEmpty(sceneType)) {
            // With no scene type yet, tax category is shown but disabled, scene type is disabled,
            // and the header row number field is hidden.
            taxCategoryVisible = true;
            taxCategoryEnable = false;
            sceneTypeEnable = false;
            view.setEnable(Boolean.FALSE, new String[]{"scenetype"});
            view.setVisible(Boolean.FALSE, new String[]{"headerrownumber"});
        } else if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode(), sceneType)) {
            //个税个人报表导出
            sceneVisible = true;
            sceneEnable = false;
            targetScene = TaxImportExportTemplateSceneEnums.TAX_PERSON_REPORT;
        } else if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode(), sceneType)) {
            //个税报表导出
            String tmpType = model.getDataEntity().getString("templatetype");
            // For report export, the tax category and the target scene are set only when
            // templatetype is "2". Otherwise nothing is shown and targetScene stays null, so a
            // template type change clears the category and group without assigning a scene.
            if ("2".equals(tmpType)) {
                taxCategoryVisible = true;
                targetScene = TaxImportExportTemplateSceneEnums.TAX_REPORT_EXPORT;
            }
        } else if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode(), sceneType)) {
            //个税报表导入
            taxGroupVisible = true;
            targetScene = TaxImportExportTemplateSceneEnums.TAX_REPORT_IMPORT;
        } else {
            //专项附加扣除导入
            sceneVisible = true;
            sceneEnable = false;
            targetScene = TaxImportExportTemplateSceneEnums.TAX_DEDUCT_IMPORT;
        }
        // All flags are applied together here, so a branch only has to change the flags that
        // differ from the defaults.
        view.setVisible(sceneVisible, new String[]{"scene"});
        view.setVisible(taxCategoryVisible, new String[]{"taxcategory"});
        view.setVisible(taxGroupVisible, new String[]{"taxgroup"});
        view.setEnable(taxCategoryEnable, "taxcategory");
        view.setEnable(taxGroupEnable, "taxgroup");
        view.setEnable(sceneTypeEnable, "scenetype");
        view.setEnable(sceneEnable, "scene");
        //模板类型变化时重置场景、个税类别和个税分组
        if (isTemplateTypeChanged) {
            //场景类型变了后赋值场景
            if (targetScene != null) {
                // The scene is assigned only on a template type change and only when the branch
                // chose a target; tax category and group are always cleared in that case.
                model.setValue("scene", targetScene.getCode());
            }
            model.setValue("taxcategory", null);
            model.setValue("taxgroup", null);
        }

        // The default template flag is usable only when the scene is set and, for scene "2", a tax
        // category is set, or, for scene "3", a tax group is set. For example, scene "3" with no
        // tax group clears defaulttemplate and disables it.
        boolean enableDefaultTemplate = true;
        Object sceneValue = model.getDataEntity().get("scene");
        if (null == sceneValue) {
            enableDefaultTemplate = false;
        } else {
            String sceneStr = model.getDataEntity().getString("scene");
            if (SWCStringUtils.equals("2", sceneStr) && null == model.getDataEntity().get("taxcategory")) {
                enableDefaultTemplate = false;
            } else if (SWCStringUtils.equals("3", sceneStr) && null == model.getDataEntity().get("taxgroup")) {
                enableDefaultTemplate = false;
            }
        }
        if (!enableDefaultTemplate) {
            model.setValue("defaulttemplate", null);
        }
        view.setEnable(enableDefaultTemplate, "defaulttemplate");
        // Refreshes the three fields so values changed through the model appear on screen.
        view.updateView("scene");
        view.updateView("taxcategory");
        view.updateView("taxgroup");
    }

    /**
     * 设置字段选择器字段集合到缓存
     * @param view
     * @param templateDy
     */
    public static void setFieldSelectorFieldsCache(IFormView view, DynamicObject templateDy){
        // Switching on a null String throws NullPointerException in Java, so the template must
        // carry a scene type.
        String sceneType = templateDy.getString("scenetype");
        //基础字段
        TaxImportExportTemplateHelper.employeeTaxCNQueryFieldCache(view);
        //场景不同 薪资项目范围不同
        switch (sceneType) {
            // Scene types "2" and "4" cache salary items, "3" caches declaration fields, and any
            // other scene type gets only the base query fields cached above.
            case "2":
                //薪资项目
                TaxImportExportTemplateHelper.salaryItemsCache(view,templateDy);
                break;
            case "3":
                //申报字段缓存
                TaxImportExportTemplateHelper.trdTaxFieldItemsCache(view,templateDy);
                break;
            case "4":
                //薪资项目
                TaxImportExportTemplateHelper.salaryItemsCache(view,templateDy);
                break;
            default:
                break;
        }
    }

    /**
     * 员工个税档案查询缓存字段
     *
     * @param view
     */
    public static void employeeTaxCNQueryFieldCache(IFormView view) {
        // The page cache belongs to this view, so the cached list is visible only to this form's
        // page.
        HRPageCache pageCache = new HRPageCache(view);
        List<QuerySelectField> selectFields = TaxImportExportTemplateHelper.queryTaxFileFields();
        // The full QuerySelectField list is stored as a fastjson string under the employee tax
        // query field key.
        pageCache.put("employee_tax_cn_query_field_cache", JSON.toJSONString(selectFields));
    }

    /**
     * 申报字段缓存
     *
     * @param view
     */
    public static void trdTaxFieldItemsCache(IFormView view, DynamicObject templateDy) {
        // Category ids depend on the scene type, so an unmatched scene type passes an empty set to
        // the declaration field query.
        HRPageCache pageCache = new HRPageCache(view);
        //1.查询申报字段
        Set<Long> taxCategoryIds = getTaxCategoryIdsBySceneType(templateDy);
        List<TaxImportExportTemplateItemDTO> trdTaxFieldItems =
                TaxImportExportTemplateHelper.trdTaxFieldItems(taxCategoryIds, templateDy.getString("scenetype"));
        //2.缓存
        pageCache.put("tax_template_trd_tax_field_item_cache", JSON.toJSONString(trdTaxFieldItems));
    }

    /**
     * 薪资项目集合缓存
     *
     * @param view
     */
    public static void salaryItemsCache(IFormView view, DynamicObject templateDy) {
        // The salary item list can be null for the report import and personal report export scene
        // types, and that null is serialized as the cached value.
        HRPageCache pageCache = new HRPageCache(view);
        //1.查询薪资项目
        Set<Long> taxCategoryIds = getTaxCategoryIdsBySceneType(templateDy);
        List<TaxImportExportTemplateItemDTO> salaryItems =
                TaxImportExportTemplateHelper.getSalaryItems(taxCategoryIds, templateDy.getString("scenetype"));
        //2.缓存
        pageCache.put("tax_template_salary_item_cache", JSON.toJSONString(salaryItems));
    }

    /**
     * 根据场景类型获取该个税模板对应的个税类别id集合
     *
     * @param templateDy
     * @return
     */
    public static Set<Long> getTaxCategoryIdsBySceneType(DynamicObject templateDy) {
        // Report export yields the template's single tax category id. Report import yields the ids
        // of every tax category in the template's tax group. Any other scene type yields an empty
        // set.
        String sceneType = templateDy.getString("scenetype");
        Set<Long> set = new HashSet<>(16);
        if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode(), sceneType)) {
            //个税报表导出
            set.add(templateDy.getLong("taxcategory.id"));
        } else if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode(), sceneType)) {
            //个税报表导入
            long taxGroupId = templateDy.getLong("taxgroup.id");
            //根据个税分组查询 个税类别id
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_taxcategory");
            // Looks up tax categories by group id; a group with categories 11 and 12 gives the set
            // {11, 12}.
            DynamicObject[] dynamicObjects = helper.query("id", new QFilter[]{new QFilter("taxgroup.id", "=", taxGroupId)});
            // A null result returns the still-empty set instead of failing in the loop.
            if (dynamicObjects == null) {
                return set;
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                set.add(dynamicObject.getLong("id"));
            }
        }
        return set;
    }

    /**
     * 根据字段编码查字段名称
     *
     * @param field
     * @return
     */
    public static String getFieldName(String field) {
        // Scans the query entity's select fields in order and returns the display name of the
        // first one whose alias equals field; it returns null when no alias matches or field is
        // null.
        QueryEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_employeetaxcnquery");
        List<QuerySelectField> selectFields = dataEntityType.getSelectFields();
        for (QuerySelectField qField : selectFields) {
            String alias = qField.getAlias();
            if (StringUtils.equals(alias, field)) {
                return qField.getDisplayName();
            }
        }
        return null;
    }

    /**
     * 根据条件查询模板
     *
     * @param selectProperties
     * @param qFilter
     * @return
     */
    public static DynamicObject queryTemplate(String selectProperties, QFilter qFilter) {
        // Returns a single template chosen by the caller's filter alone, with no enable or status
        // condition added.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_taxtemplate");
        QFilter[] filters = {qFilter};
        return helper.queryOne(selectProperties, filters);
    }

    /**
     * 根据场景，查询符合条件的模板数据，其中key为 scene#taxcategory#taxgroup
     *
     * @param list 源数据
     * @return 经过场景分类好的数据
     */
    public static Map<String, List<DynamicObject>> getTaxTemplateByScene(List<DynamicObject> list) {
        // Empty or null input returns null rather than the empty map built above it.
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // 1.从场景中提取场景集合
        Set<String> scenes = list.stream().map(dynamicObject -> dynamicObject.getString("scene")).collect(Collectors.toSet());
        QFilter filter = new QFilter("scene", "in", scenes);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        // Only templates with enable "1" and status "C" whose scene is among those values are
        // loaded.
        DynamicObject[] templates = new HRBaseServiceHelper("hsas_taxtemplate").load("taxcategory,taxgroup,scene,id,name,number,issyspreset,defaulttemplate", new QFilter[]{filter});
        for (DynamicObject template : templates) {
            // Templates are grouped by the composite key, so for example scene "2", tax category
            // 100 and tax group 200 all go into the list under "2#100#200".
            String sceneKey = getSceneKey(template);
            List<DynamicObject> dynamicObjects = result.computeIfAbsent(sceneKey, key -> new ArrayList<>(10));
            dynamicObjects.add(template);
        }
        return result;
    }

    /**
     * Builds the scene#taxcategory#taxgroup key from the scene code and the two reference ids; the
     * same format is used by both grouping methods.
     */
    public static String getSceneKey(DynamicObject template) {
        return template.getString("scene") + "#" + template.getLong("taxcategory.id") + "#" + template.getLong("taxgroup.id");
    }

    /**
     * 根据模板的id集合，查询出个人设置过默认的模板
     *
     * @param taxImportExportTemplateIds 模板的id集合
     * @return 个人配置过默认的模板
     */
    public static Set<Long> getUserTaxDefaultTemplateById(List<Long> taxImportExportTemplateIds) {
        Set<Long> result = new HashSet<>(16);
        // Empty or null input returns null rather than an empty set.
        if (CollectionUtils.isEmpty(taxImportExportTemplateIds)) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_usertaxdfsch");
        QFilter filter = new QFilter("taxtemplate.id", "in", taxImportExportTemplateIds);
        DynamicObject[] userDefaultTemplates = helper.load("id,taxtemplate", new QFilter[]{filter});
        // Collects the referenced template ids, so several user default records for one template
        // add that id only once.
        Arrays.stream(userDefaultTemplates).forEach(userDefaultTemplate -> result.add(userDefaultTemplate.getLong("taxtemplate.id")));
        return result;
    }

    /**
     * 获取该场景下的默认模板
     *
     * @param list 源数据
     * @return 分好场景的默认模板
     */
    public static Map<String, List<DynamicObject>> getDefaultTaxTemplateByScene(List<DynamicObject> list) {
        // Works like getTaxTemplateByScene, but adds a filter that keeps only templates flagged as
        // defaults.
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // 1.从场景中提取场景集合
        Set<String> scenes = list.stream().map(dynamicObject -> dynamicObject.getString("scene")).collect(Collectors.toSet());
        QFilter filter = new QFilter("scene", "in", scenes);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        // With this flag filter, each list holds only templates marked as the default for that
        // key.
        filter.and(new QFilter("defaulttemplate", "=", "1"));
        DynamicObject[] templates = new HRBaseServiceHelper("hsas_taxtemplate").load("taxcategory,taxgroup,scene,id,name,number,enable,issyspreset,defaulttemplate", new QFilter[]{filter});
        for (DynamicObject template : templates) {
            String sceneKey = getSceneKey(template);
            List<DynamicObject> dynamicObjects = result.computeIfAbsent(sceneKey, key -> new ArrayList<>(10));
            dynamicObjects.add(template);
        }
        return result;
    }

    /**
     * 个税导入导出模板的场景名称
     *
     * @param dynamicObject
     * @return
     */
    public static String getTaxImportExportTemplateSceneName(DynamicObject dynamicObject) {
        String scene = dynamicObject.getString("scene");
        // A blank scene gives an empty string, while a scene code with no matching enum gives
        // null, so callers must handle both.
        if (SWCStringUtils.isEmpty(scene)) {
            return "";
        }
        TaxImportExportTemplateSceneEnums sceneEnum = TaxImportExportTemplateSceneEnums.getEnumByCode(scene);
        if (null == sceneEnum) {
            return null;
        }
        switch (sceneEnum) {
            // 个税个人报表导出
            case TAX_PERSON_REPORT:
                // 专项附加扣除导入
            case TAX_DEDUCT_IMPORT:
                // Personal report export and special deduction import return the enum's localized
                // scene name. Report export uses the tax category name, and report import uses the
                // tax group name.
                return sceneEnum.getI18nName().loadKDString();
            //个税报表导出
            case TAX_REPORT_EXPORT:
                return dynamicObject.getString("taxcategory.name");
            //个税报表导入
            case TAX_REPORT_IMPORT:
                return dynamicObject.getString("taxgroup.name");
            default:
                break;
        }
        return "";

    }

    /**
     * 设置fieldname字段为field所对应的值
     *
     * @param dy
     */
    public static void setFieldName(DynamicObject dy, String templateType) {
        // A null row is ignored. Otherwise fieldname is always overwritten, and becomes null when
        // none of the three sources has a value.
        if (null != dy) {
            String field = dy.getString("field");
            String salaryItemName = dy.getString("salaryitem.name");
            String trdFieldName = dy.getString("trdtaxfield.name");
            String fieldName = null;
            // A mapped query field takes priority and is resolved to its display name; then the
            // salary item name is used, then the declaration field name. The templateType argument
            // does not affect the result.
            if (SWCStringUtils.isNotEmpty(field)) {
                fieldName = TaxImportExportTemplateHelper.getFieldName(field);
            } else if (SWCStringUtils.isNotEmpty(salaryItemName)) {
                fieldName = salaryItemName;
            } else if (SWCStringUtils.isNotEmpty(trdFieldName)) {
                fieldName = trdFieldName;
            }
            dy.set("fieldname", fieldName);
        }
    }

    /**
     * 根据个税导入导出模板查询该场景和个税类别或个税分组下是否有收入项目映射配置
     */
    public static DynamicObject getTaxImportExportTemplateIncomeItemConfig(DynamicObject taxTemplateDy) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtplincitemcfg");
        // Matches scene type, tax group id and tax category id exactly, so a template with only a
        // category set matches a config only if that config's group equals the template's group
        // id.
        QFilter filter = new QFilter("scenetype", "=", taxTemplateDy.getString("scenetype"));
        filter.and(new QFilter("taxgroup", "=", taxTemplateDy.getLong("taxgroup.id")));
        filter.and(new QFilter("taxcategory", "=", taxTemplateDy.getLong("taxcategory.id")));
        // Loads one matching config; the fixed-field insert keeps the income item row only when
        // this returns a non-null object.
        return helper.loadOne("taxgroup,taxcategory,scenetype,id", new QFilter[]{filter});
    }

}
