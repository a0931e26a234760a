/*
 * Builds a payroll calculation task entity from a stored record, and works out which tax category
 * ids apply to tax declaration records. loadTaxTaskEntity reads the "hsas_calpayrolltask" row and
 * wraps it in a CalPayRollTaskEntity. collectTaxCategoryIds takes that entity and first checks a
 * set cached on the form page. Only when that set is absent does it fall back to the task's
 * calculation rule.
 */
package kd.swc.hsas.business.cntax;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.business.cntax.entity.CalRuleEntity;
import kd.swc.hsas.business.cntax.entity.TaxCategoryEntity;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 个税申报核算任务Helper
 */
public class PayRollTaskTaxHelper {
    private static final Log logger = LogFactory.getLog(PayRollTaskTaxHelper.class);

    /**
     * A null id and an id of 0 are both treated as "no task" and give null without a query. A
     * missing row also gives null.
     */
    public static CalPayRollTaskEntity loadTaxTaskEntity(Long id) {
        if ((id != null) && (id != 0)) {
            //薪酬核算任务
            final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            final DynamicObject dyn = helper.loadSingle(id);
            if (dyn == null) {
                return null;
            }
            final CalPayRollTaskEntity taskEntity = new CalPayRollTaskEntity();
            // The entity is filled from the loaded object through init, so its getters reflect
            // that row.
            taskEntity.init(dyn);
            return taskEntity;
        }
        return null;
    }

    /**
     * 获取个税申报记录相关的个税种类
     */
    public static Set<Long> collectTaxCategoryIds(final CalPayRollTaskEntity taskEntity, final String sceneType, IFormView formView) {
        // Stays null when there is no form view; CollectionUtils.isEmpty treats null as empty, so
        // control falls through to the rule-based lookup.
        Set<Long> taxCategoryIds = null;
        if (formView != null) {
            // The page cache holds the ids as a Base64-serialized Set under "taxCategoryIds". A
            // missing or empty string becomes an empty set rather than a deserialization attempt.
            String taxCategoryIdStr = formView.getPageCache().get("taxCategoryIds");
            taxCategoryIds = StringUtils.isEmpty(taxCategoryIdStr) ? Collections.emptySet() : (Set<Long>) SerializationUtils.deSerializeFromBase64(taxCategoryIdStr);
        }
        logger.info("HSASTaxPersonListPlugin collectTaxCategoryIds taxCategoryIds:{}", taxCategoryIds);
        if (!CollectionUtils.isEmpty(taxCategoryIds)) {
            return taxCategoryIds;
        }

        if (taskEntity == null) {
            return Collections.emptySet();
        }
        final CalRuleEntity calRuleEntityV = taskEntity.getCalRuleEntityV();
        if (calRuleEntityV == null) {
            return Sets.newHashSetWithExpectedSize(0);
        }

        // For the tax report import scene with third-party tax calculation, ids come from
        // getTaxCatEntityList; every other case uses getTaxCategoryEntities. If the chosen list is
        // empty, the other list is not tried and an empty set is returned.
        if (StringUtils.equals(sceneType, TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode())
                && calRuleEntityV.isThirdCalTax()) {
            //自定义个税申报时，个税种类范围取外接个税规则的个税类别
            final List<TaxCategoryEntity> taxCatEntityList = calRuleEntityV.getTaxCatEntityList();
            if (!CollectionUtils.isEmpty(taxCatEntityList)) {
                return taxCatEntityList.stream().map(TaxCategoryEntity::getId).collect(Collectors.toSet());
            }
        } else {
            final List<TaxCategoryEntity> taxCategoryEntities = calRuleEntityV.getTaxCategoryEntities();
            if (!CollectionUtils.isEmpty(taxCategoryEntities)) {
                return taxCategoryEntities.stream().map(TaxCategoryEntity::getId).collect(Collectors.toSet());
            }
        }
        return Sets.newHashSetWithExpectedSize(0);
    }
}
