/*
 * Looks up, saves and resolves the tax import/export template a user works with. It also reads a
 * template's columns and the matching values from tax deduction records. getInitTemplateId takes
 * the per-user preference stored in hsas_usertaxdfsch and, when there is none, falls back to the
 * template flagged defaulttemplate "1". saveUserDefaultScheme writes that preference back.
 * getColumnHeadList and getItemDataMap build keys the same way, "sl" plus the salary item id, so a
 * column key picks its value out of each record's map. The user-scoped methods read the current
 * user from RequestContext, so they need a request context on the calling thread.
 */
package kd.swc.hsas.business.cntax.taxdeduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaxDeductHelper {
    private static final Log logger = LogFactory.getLog(TaxDeductHelper.class);

    /**
     * 导入结果必录字段
     */
    private static final Set<String> mustInputFieldSet =
        ImmutableSetUtil.of("hsbs_percre.credentialstype.name", "employee.name", "hsbs_percre.number", "startdate", "enddate");

    /**
     * 获取当前用户的默认个税导入导出模板id
     */
    public Long getUserDefaultSchemeId(String sceneType, String taxGroup, String taxCategory){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_usertaxdfsch");
        Long currUserId = RequestContext.get().getCurrUserId();
        // The preference row is matched on creator, the template's scene type and, only when
        // given, tax group and tax category. A blank taxGroup or taxCategory drops that condition,
        // and a non-numeric one makes Long.valueOf throw NumberFormatException.
        QFilter filter = new QFilter("creator.id", "=", currUserId);
        filter.and("taxtemplate.scenetype", "=", sceneType);
        if (SWCStringUtils.isNotEmpty(taxGroup)){
            filter.and("taxtemplate.taxgroup", "=", Long.valueOf(taxGroup));
        }
        if (SWCStringUtils.isNotEmpty(taxCategory)){
            filter.and("taxtemplate.taxcategory", "=", Long.valueOf(taxCategory));
        }
        DynamicObject userTaxDfschObj = helper.queryOriginalOne("taxtemplate.id", new QFilter[]{filter});
        if (userTaxDfschObj != null) {
            return userTaxDfschObj.getLong("taxtemplate.id");
        }
        // 0 means the user has no stored preference, and getInitTemplateId relies on this to fall
        // back to the system default.
        return 0L;
    }

    /** 保存用户默认个税导入导出模板 */
    public void saveUserDefaultScheme(String sceneType, Long userDefaultSchemeId, String taxGroup, String taxCategory){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_usertaxdfsch");
        Long currUserId = RequestContext.get().getCurrUserId();
        // The filter is built exactly as in getUserDefaultSchemeId, so reads and writes address
        // the same preference row for a given scene, tax group and tax category.
        QFilter filter = new QFilter("creator.id", "=", currUserId);
        filter.and("taxtemplate.scenetype", "=", sceneType);
        if (SWCStringUtils.isNotEmpty(taxGroup)){
            filter.and("taxtemplate.taxgroup", "=", Long.valueOf(taxGroup));
        }
        if (SWCStringUtils.isNotEmpty(taxCategory)){
            filter.and("taxtemplate.taxcategory", "=", Long.valueOf(taxCategory));
        }
        DynamicObject userTaxDfschObj = helper.loadOne("id,taxtemplate", new QFilter[]{filter});
        if (userTaxDfschObj != null) {
            // An id of 0 clears the preference: every row matching the filter is deleted, not only
            // the one just loaded.
            if (userDefaultSchemeId == 0) {
                helper.deleteByFilter(new QFilter[]{filter});
            } else {
                Long existSchemeId = userTaxDfschObj.getLong("taxtemplate.id");
                // The write is skipped when the stored template already equals the requested one.
                if (existSchemeId.compareTo(userDefaultSchemeId) != 0) {
                    userTaxDfschObj.set("taxtemplate", userDefaultSchemeId);
                    helper.updateOne(userTaxDfschObj);
                }
            }
        } else {
            // With no stored row, only a positive id creates one, and a 0 has nothing to clear.
            // The new row's creator is the current user, which is what the filter above matches
            // on.
            if (userDefaultSchemeId > 0) {
                Date now = new Date();
                DynamicObject newObj = helper.generateEmptyDynamicObject();
                newObj.set("taxtemplate", userDefaultSchemeId);
                newObj.set("creator", currUserId);
                newObj.set("createtime", now);
                newObj.set("modifier", currUserId);
                newObj.set("modifytime", now);
                helper.saveOne(newObj);
            }
        }
    }

    /**
     * 获取个税申报数据的导入导出模板列表
     * @param sceneType 场景类型
     * @param taxGroup 报税组织
     * @param taxCategory 征收品目
     */
    public List<Map<String, String>> getTaxDeductSchemeList(String sceneType, String taxGroup, String taxCategory){
        // A blank taxGroup or taxCategory becomes 0 before the template lookup. getInitTemplateId
        // passes null for both to list all of the scene's templates.
        Long taxGroupId = 0L;
        Long taxCategoryId = 0L;
        if (SWCStringUtils.isNotEmpty(taxGroup)){
            taxGroupId = Long.valueOf(taxGroup);
        }
        if (SWCStringUtils.isNotEmpty(taxCategory)){
            taxCategoryId = Long.valueOf(taxCategory);
        }
        DynamicObject[] taxSchemeObjs = TaxImportExportTemplateHelper.getTaxTemplateBySceneTypeAndScene(sceneType, taxGroupId, taxCategoryId);
        if(taxSchemeObjs == null ||taxSchemeObjs.length == 0){
            return new ArrayList<>(0);
        }
        List<Map<String, String>> taxSchemeList = new ArrayList<>(taxSchemeObjs.length);
        for (DynamicObject taxSchemeObj:taxSchemeObjs){
            Long schemeId = taxSchemeObj.getLong("id");
            String sceneName = "";
            // sceneName depends on the scene. Deduct import and personal report export use the
            // scene's own localized name, report import uses the tax group name, report export
            // uses the tax category name, and any other scene gets an empty string.
            if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode(), sceneType)){
                sceneName = TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getI18nName().getLocaleString().getLocaleValue();
            }else if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode(), sceneType)){
                    // 报税导入模板，按报税组织区分
                    sceneName = taxSchemeObj.getString("taxgroup.name");
            }else if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode(), sceneType)){
                    // 报税导出模板，按征收品目区分
                    sceneName = taxSchemeObj.getString("taxcategory.name");
            }else if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode(), sceneType)){
                    // 自然人报导出模板
                sceneName = TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getI18nName().getLocaleString().getLocaleValue();
            }
            // Each entry holds schemeId as a decimal string, sceneName, and defaulttemplate as
            // stored. getInitTemplateId looks for a defaultTemplate of "1".
            Map<String, String> dataMap = new HashMap<>(3);
            dataMap.put("schemeId", schemeId+"");
            dataMap.put("sceneName", sceneName);
            dataMap.put("defaultTemplate", taxSchemeObj.getString("defaulttemplate"));
            taxSchemeList.add(dataMap);
        }
        return taxSchemeList;
    }

    /**
     * 获取个税申报数据初始加载的导入导出模板id
     */
    public Long getInitTemplateId(String sceneType, String taxGroup, String taxCategory){
        // The user preference is filtered by tax group and category, while the system default is
        // searched among all of the scene's templates, since null is passed for both.
        Long userDefaultSchemeId = getUserDefaultSchemeId(sceneType, taxGroup, taxCategory);
        List<Map<String, String>> taxDeductSchemeList  = getTaxDeductSchemeList(sceneType, null, null);
        Long sysDefaultTemplateId = 0L;
        // The first template flagged "1" wins, and if none is flagged the system default stays 0.
        // Example: a user preference of 0 with templates [A flag 0, B flag 1] gives B's id, while
        // a user preference of 7 gives 7 regardless.
        for (Map<String, String> taxScheme:taxDeductSchemeList){
            if (SWCStringUtils.equals(taxScheme.get("defaultTemplate"), "1")){
                sysDefaultTemplateId= Long.parseLong(taxScheme.get("schemeId"));
                break;
            }
        }
        return userDefaultSchemeId > 0 ? userDefaultSchemeId : sysDefaultTemplateId;
    }

    /**
     * 获取个税导入导出模板的模板信息
     */
    public DynamicObject getTaxTemplateById(Long taxTemplateId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtemplate");
        return helper.queryOne(taxTemplateId);
    }


    /**
     * 根据模板信息，获取列头信息
     * @param templateId 导入导出模板id
     * @Return columnHeadList 列头信息。Pair<字段key,字段名称>
     */
    public List<Pair<String, String>> getColumnHeadList(Long templateId){
        List<Pair<String, String>> columnHeadList = new ArrayList<>(10);
        DynamicObject templateObj = getTaxTemplateById(templateId);
        // An id that does not resolve to a template yields an empty list.
        if (templateObj == null){
            return columnHeadList;
        }else {
            DynamicObjectCollection entryEntity = templateObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject itemObj:entryEntity){
                Long itemId = itemObj.getLong("salaryitem.id");
                // Entry rows without a salary item (id 0) are skipped. The pair's key matches the
                // item keys of getItemDataMap and its value is the row's importfield text.
                if (itemId > 0){
                    // 以sl开头，避免以薪酬项id为key出问题
                    columnHeadList.add(new Pair<>("sl"+itemObj.getString("salaryitem.id"), itemObj.getString("importfield")));
                }
            }
        }
        return columnHeadList;
    }

    /**
     * 根据薪酬项id，个税申报记录主键id查询导出内容
     */
    public Map<Long, Map<String, Object>> getItemDataMap(Set<Long> itemIdSet, List<Long> idList) {
        Map<Long, Map<String, Object>> dataMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdeduct");
        // A row must match both a record id from idList and a salary item from itemIdSet, and each
        // returned row is one entry line of one record.
        QFilter filter = new QFilter("id", "in", idList);
        filter.and("entryentity.salaryitem.id", "in", itemIdSet);
        // 根据薪酬项计算精度取舍值
        DynamicObjectCollection entryObjs =
            helper.queryOriginalCollection(
                "id,entryentity.salaryitem.id,entryentity.value,entryentity.salaryitem.dataround.id",
                new QFilter[] {filter});
        for (DynamicObject entry : entryObjs) {
            // Rows are grouped by record id, so a record with several matching entry lines gets
            // one map holding all of them.
            Map<String, Object> itemMap =
                dataMap.computeIfAbsent(entry.getLong("id"), single -> new HashMap<>(16));
            Long dataround = entry.getLong("entryentity.salaryitem.dataround.id");
            // Values are set to 2 decimal places using the rounding mode derived from the item's
            // dataround. For example, 1.005 becomes 1.01 under HALF_UP and 1.00 under DOWN.
            itemMap.put("sl" + entry.getLong("entryentity.salaryitem.id"),
                entry.getBigDecimal("entryentity.value")
                    .setScale(2, ItemDataUtils.getRoundingMode(dataround)));
        }
        return dataMap;
    }

    /**
     * 获取人民币币种数据
     * @return 人民币币种数据
     */
    public DynamicObject getCNYCurrency() {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bd_currency");
        // Reads the bd_currency record whose id is 1, with only its id and amtprecision.
        QFilter currencyFilter = new QFilter("id", "=", 1);
        /* 1- 人民币 */
        return serviceHelper.queryOne("id,amtprecision", new QFilter[]{currencyFilter});
    }
}
