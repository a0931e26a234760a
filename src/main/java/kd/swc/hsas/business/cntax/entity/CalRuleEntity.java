/*
 * Turns a calculation-rule DynamicObject into a serializable view of its tax settings, filled only
 * through init. init copies the rule's scalar flags and then builds two separate sets of tax
 * categories. The first set comes from the rule's third-party tax category list and is kept both
 * as a flat list and grouped by tax group in first-seen order. The second set comes from the tax
 * category of each salary item on the rule's item entries, with duplicates removed.
 * CalPayRollTaskEntity calls init with the rule it loads for a task.
 */
package kd.swc.hsas.business.cntax.entity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.CollectionUtils;

public class CalRuleEntity implements Serializable {
    private static final long serialVersionUID = 5167011731336694894L;

    private Long id;
    private String number;
    private String name;
    /**
     * 是否启用第三方纳税申报功能
     */
    private String openTaxCal;

    /**
     * 是否三方纳税申报计算
     */
    private boolean isThirdCalTax;

    /**
     * 三方计算方式
     */
    private String trdTaxCalMethod;

    /**
     * 纳税申报税种
     */
    private List<TaxCategoryEntity> taxCatEntityList;

    /**
     * 按税种分组的
     */
    private Map<TaxGroupEntity, List<TaxCategoryEntity>> taxGroupAndCatEntMap;

    /**
     * 所有的税种
     */
    private List<TaxCategoryEntity> taxCategoryEntities;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public boolean isThirdCalTax() {
        return isThirdCalTax;
    }

    public void setThirdCalTax(boolean thirdCalTax) {
        isThirdCalTax = thirdCalTax;
    }

    public String getTrdTaxCalMethod() {
        return trdTaxCalMethod;
    }

    public void setTrdTaxCalMethod(String trdTaxCalMethod) {
        this.trdTaxCalMethod = trdTaxCalMethod;
    }

    public List<TaxCategoryEntity> getTaxCatEntityList() {
        return taxCatEntityList;
    }

    public void setTaxCatEntityList(List<TaxCategoryEntity> taxCatEntityList) {
        this.taxCatEntityList = taxCatEntityList;
    }

    public Map<TaxGroupEntity, List<TaxCategoryEntity>> getTaxGroupAndCatEntMap() {
        return taxGroupAndCatEntMap;
    }

    public void setTaxGroupAndCatEntMap(Map<TaxGroupEntity, List<TaxCategoryEntity>> taxGroupAndCatEntMap) {
        this.taxGroupAndCatEntMap = taxGroupAndCatEntMap;
    }


    public List<TaxCategoryEntity> getTaxCategoryEntities() {
        return taxCategoryEntities;
    }

    public void setTaxCategoryEntities(List<TaxCategoryEntity> taxCategoryEntities) {
        this.taxCategoryEntities = taxCategoryEntities;
    }

    /**
     * A null argument leaves every field untouched. Calling init twice on one object replaces the
     * salary-item category list every time, but replaces the third-party list and group map only
     * when the new rule actually has third-party categories.
     */
    public void init(DynamicObject calRuleDyn) {
        if (calRuleDyn == null) {
            return;
        }
        this.id = calRuleDyn.getLong("id");
        this.name = calRuleDyn.getString("name");
        this.number = calRuleDyn.getString("number");
        this.openTaxCal = calRuleDyn.getString("opentaxcal");
        this.isThirdCalTax = calRuleDyn.getBoolean("istrdtaxcal");
        this.trdTaxCalMethod = calRuleDyn.getString("trdtaxcalmethod");
        DynamicObjectCollection taxCatDyns = calRuleDyn.getDynamicObjectCollection("trdtaxcalcategories");
        // When the rule has no third-party categories, taxCatEntityList and taxGroupAndCatEntMap
        // are not assigned, so on a fresh object they stay null rather than empty.
        if (!CollectionUtils.isEmpty(taxCatDyns)) {
            List<TaxCategoryEntity> taxCatEntities = Lists.newArrayListWithCapacity(taxCatDyns.size());
            // A LinkedHashMap keeps groups in the order their first category appears. For example,
            // categories A in group 1, B in group 2 and C in group 1 give the flat list [A, B, C]
            // and the map {group1: [A, C], group2: [B]}.
            Map<TaxGroupEntity, List<TaxCategoryEntity>> taxGroupAndCatEntMap = Maps.newLinkedHashMapWithExpectedSize(taxCatDyns.size());
            Map<Long, TaxGroupEntity> taxGroupEntityMap = Maps.newHashMapWithExpectedSize(taxCatDyns.size());
            for (DynamicObject taxCatDyn : taxCatDyns) {
                // Each entry row wraps the real tax category under fbasedataid, and the loop
                // variable is rebound to that inner object before any field is read.
                taxCatDyn = taxCatDyn.getDynamicObject("fbasedataid");
                long groupId = taxCatDyn.getLong("taxgroup.id");
                DynamicObject groupDyn = taxCatDyn.getDynamicObject("taxgroup");
                // Entities are cached by group id, so every category in a group shares one
                // TaxGroupEntity instance. That shared instance is what lets the map below collect
                // them under a single key. The lambda reads groupDyn only the first time a group
                // id is seen.
                TaxGroupEntity groupEntity = taxGroupEntityMap.computeIfAbsent(groupId,
                        obj -> new TaxGroupEntity(
                                groupDyn.getLong("id"),
                                groupDyn.getString("number"),
                                groupDyn.getString("name")));
                TaxCategoryEntity categoryEntity = new TaxCategoryEntity(taxCatDyn.getLong("id"),
                        taxCatDyn.getString("number"), taxCatDyn.getString("name"),
                        taxCatDyn.getString("taxableitemname"), groupEntity);
                categoryEntity.setTaxCategoryDyn(taxCatDyn);
                taxCatEntities.add(categoryEntity);

                // Each group's list is presized to the total category count, which is an upper
                // bound for any one group.
                final List<TaxCategoryEntity> taxCatOfGroupEntities = taxGroupAndCatEntMap.computeIfAbsent(groupEntity,
                        obj -> Lists.newArrayListWithExpectedSize(taxCatDyns.size()));
                taxCatOfGroupEntities.add(categoryEntity);
            }

            this.taxCatEntityList = taxCatEntities;
            this.taxGroupAndCatEntMap = taxGroupAndCatEntMap;
        }

        DynamicObjectCollection itemEntryEntities = calRuleDyn.getDynamicObjectCollection("calruleitementry");
        // Tracks tax category ids already added, so a category used by several salary items yields
        // a single entity, and the one kept is the first in entry order.
        Set<Long> existsTaxCategoryIds = new HashSet<>(16);
        List<TaxCategoryEntity> taxCategoryEntities = Lists.newArrayListWithCapacity(10);
        for (DynamicObject itemEntry : itemEntryEntities) {
            final DynamicObject salaryItem = itemEntry.getDynamicObject("salaryitem");
            if (SWCObjectUtils.isEmpty(salaryItem)) {
                continue;
            }
            final DynamicObject taxCategory = salaryItem.getDynamicObject("taxcategory");
            // Items without a salary item or without a tax category are skipped, and so are
            // repeats. An empty entry collection therefore ends with an empty list.
            if (SWCObjectUtils.isEmpty(taxCategory) || existsTaxCategoryIds.contains(taxCategory.getLong("id"))) {
                continue;
            }

            existsTaxCategoryIds.add(taxCategory.getLong("id"));
            // Categories found this way carry null for both the taxable item name and the tax
            // group. Callers must not expect the grouping data that the third-party list provides.
            final TaxCategoryEntity categoryEntity = new TaxCategoryEntity(taxCategory.getLong("id"), taxCategory.getString("number"),
                    taxCategory.getString("name"), null, null);
            categoryEntity.setTaxCategoryDyn(taxCategory);

            taxCategoryEntities.add(categoryEntity);
        }

        // Unlike the third-party fields, this list is always assigned, even when it is empty.
        this.taxCategoryEntities = taxCategoryEntities;

    }
}
