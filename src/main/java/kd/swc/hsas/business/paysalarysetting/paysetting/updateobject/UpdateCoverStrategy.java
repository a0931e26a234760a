/*
 * Rebuilds an employee's pay setting entries from the pay rule that applies to them, replacing the
 * existing entries wholesale. strategyMethod checks for a rule, picks the special or default rule
 * rows through matchRule, and rejects salary items that are not usable. For each matched row it
 * resolves the currency, the pay subject and the bank card, then builds an entry through
 * updatePaySetting and copySameNameFields. isChange then compares the built entries with the
 * stored ones. Errors and warnings go through the inherited OBSERVER, and paySetting is modified
 * only when every check passes and something actually changed.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;

/**
 * 更新服务之覆盖策略
 */

public class UpdateCoverStrategy extends BasePaySettingStrategy {

    /**
     * Used only for info logs when copySameNameFields skips a field. The ignoreFields set below is
     * shared by isChange and copySameNameFields, so adding a name there both hides it from change
     * detection and stops it being copied.
     */
    private static final Log logger = LogFactory.getLog(UpdateCoverStrategy.class);
    // 更新支付配置实体忽略的字段
    private static final Set<String> ignoreFields = ImmutableSetUtil.of("id", "status", "enable", "creator", "modifier",
            "modifytime", "createtime", "entryboid", "salaryitemshow");
    // 已单独赋值、不参与同名字段复制的标准字段
    private static final Set<String> standardFields = ImmutableSetUtil.of("seq", "salaryitemshow",
            "salaryitemmark", "salaryitem", "currency",
            "paymentway", "payrate", "payamount", "paysubject", "paytype", "perbankcard");

    /**
     * @param errorResultObserver
     */
    public UpdateCoverStrategy(ErrorResultObserver errorResultObserver) {
        // Every failure path in strategyMethod reports through this observer before returning
        // false.
        this.OBSERVER = errorResultObserver;
    }

    /**
     * 针对更新服务实现的策略模式【覆盖策略】
     *
     * @param updatePaySettingDTO
     * @return true：执行策略成功 false：执行策略失败
     */
    @Override
    public boolean strategyMethod(UpdatePaySettingDTO updatePaySettingDTO) {
        DynamicObject paySettingRule = updatePaySettingDTO.getPaySettingRule();
        DynamicObject paySetting = updatePaySettingDTO.getPaySetting();
        DynamicObject salaryFile = updatePaySettingDTO.getSalaryFile();
        // May be null, in which case every matched row with a non-zero salary item id counts as
        // unusable.
        Set<Long> salaryItemSet = updatePaySettingDTO.getSalaryItem();
        // Holds only the first bank-card warning raised across all rows. It is reported after the
        // entries are built, and only if a change is detected.
        UpdatePaySettingErrorEnum reasonWarning = null;

        // 1.薪酬档案上的薪酬组织+薪酬地区找不到薪酬策略
        if (null == paySettingRule) {
            // The rule lookup is keyed on the file's org and payroll region, so their names fill
            // the two message placeholders.
            String orgName = salaryFile.getString("org.name");
            String countryName = salaryFile.getString("payrollregion.name");
            String reason = UpdatePaySettingErrorEnum.NOT_PAY_RULE.getDesc();
            OBSERVER.setErrorResult(salaryFile, MessageFormat.format(reason, orgName, countryName), UpdatePaySettingErrorEnum.NOT_PAY_RULE);
            return false;
        }
        // Yields the special-rule rows when the person hits a special entry, otherwise the default
        // rows.
        List<PaySalaryDTO> matchRuleList = matchRule(paySettingRule, updatePaySettingDTO.getPersonRange());
        // 2.薪资策略中没有匹配到规则
        if (null == matchRuleList || matchRuleList.isEmpty()) {
            OBSERVER.setErrorResult(salaryFile, UpdatePaySettingErrorEnum.NOT_MATCH_RULE);
            return false;
        }
        // 3.薪资项目不可用
        List<PaySalaryDTO> unCanSalaryIdList = matchRuleList.stream().filter(e -> e.getSalaryItemId() != 0
                && (null == salaryItemSet || !salaryItemSet.contains(e.getSalaryItemId()))).collect(Collectors.toList());
        // Rows with salary item id 0 are exempt. With ids 0, 5 and 7 and a usable set of {5}, only
        // 7 is reported. Names are collected into a set, so a repeated name appears once in the
        // joined message.
        if (!unCanSalaryIdList.isEmpty()) {
            Set<String> nameSet = unCanSalaryIdList.stream().map(PaySalaryDTO::getSalaryName).collect(Collectors.toSet());
            String reason = UpdatePaySettingErrorEnum.SALARY_ITEM_UNUSE.getDesc();
            OBSERVER.setErrorResult(salaryFile, MessageFormat.format(reason, String.join("、", nameSet)), UpdatePaySettingErrorEnum.SALARY_ITEM_UNUSE);
            return false;
        }

        // Bound to hsas_paysetting and used both for the empty entry collection and for each new
        // entry row.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        // 创建支付配置分录数据包
        DynamicObjectCollection dynamicObjectCollection = helper
                .genEmptyEntryCollection(paySetting, "entryentity");
        // Loaded once and reused for every row. It is keyed by target field name and lists
        // candidate source field names.
        Map<String, List<String>> fieldMappings =
                PaySalarySettingHelper.loadFieldMappings();
        // The loop index becomes the entry seq. Because the loop returns on the first failure, a
        // half-built collection is never set on paySetting.
        for (int index = 0; index < matchRuleList.size(); index++) {
            PaySalaryDTO matchRule = matchRuleList.get(index);
            Long payCategoryId = matchRule.getPayCategoryId();
            Long relationId = matchRule.getPayrollacRelationId();
            Long bankPurposeId = matchRule.getBankPurposeId();
            // Stays 0 when the category needs no card, or when zero or several cards match.
            Long perBankCardId = 0L;
            String payCurrencyMark = matchRule.getPayCurrency();
            String paymentWay = matchRule.getPaymentWay();

            // 4.薪资策略中的支付币别=计算币别时，取计算币别
            if ("0".equals(payCurrencyMark)) {
                // Currency mark "0" means the calculation currency is used. Its id is written back
                // into the rule DTO, which updatePaySetting later reads as currency_id.
                DynamicObject calCurrency = updatePaySettingDTO.getCalCurrency();
                matchRule.setPayCurrencyId(calCurrency.getLong("id"));
                // 支付方式为"1"时，校验支付金额不超过该币别的金额精度
                if ("1".equals(paymentWay)) {
                    BigDecimal payAmount = matchRule.getPayAmount();
                    String currencyName = calCurrency.getString("name");
                    // 支付金额的小数位数
                    int payAmountScale = payAmount.stripTrailingZeros().scale();
                    int scale = calCurrency.getInt("amtprecision");
                    // Fails when the amount has more decimals than the currency allows. For
                    // example, 12.500 strips to 12.5 (scale 1) and passes a precision of 2, while
                    // 12.345 (scale 3) fails. An integer such as 100 strips to 1E+2 with scale -2,
                    // so it always passes.
                    if (scale < payAmountScale) {
                        String reason = UpdatePaySettingErrorEnum.AMOUNT_ACCURACY.getDesc();
                        // The message is filled with the currency name and its allowed precision.
                        OBSERVER.setErrorResult(salaryFile, MessageFormat.format(reason, currencyName, scale), UpdatePaySettingErrorEnum.AMOUNT_ACCURACY);
                        return false;
                    }
                }
            }
            // 5.薪资策略中的支付科目=薪资组的默认支付科目时，薪酬档案的薪资组须维护默认支付科目
            String paySubjectMark = matchRule.getPaySubject();
            // Subject mark "0" means the subject comes from the default pay subject of the file's
            // payroll group. An id of 0 means the group has none.
            if ("0".equals(paySubjectMark)) {
                long paySubjectId = salaryFile.getLong("payrollgroup.defaultpaysubject.id");
                if (paySubjectId == 0L) {
                    String reason = UpdatePaySettingErrorEnum.NOT_DEFAULT_PAYSUBJECT.getDesc();
                    OBSERVER.setErrorResult(salaryFile, MessageFormat.format(reason, salaryFile.getString("payrollgroup.name")), UpdatePaySettingErrorEnum.NOT_DEFAULT_PAYSUBJECT);
                    return false;
                }
                // Written into the DTO so that updatePaySetting stores it as paysubject_id.
                matchRule.setPaySubjectId(paySubjectId);
            }

            // 需要个人银行卡的支付类别，匹配个人银行卡
            if (PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId)) {
                // Only pay categories listed in NEEDBANKCARDIDS look up a personal card.
                Set<Long> perBankCardSet = matchPerBankCard(bankPurposeId, relationId, updatePaySettingDTO.getPerBankCardList());
                // A card problem is a warning and does not stop processing. If the first row finds
                // no card, a later row with two cards does not replace the NOT_BANK_CARD warning.
                if (reasonWarning == null && perBankCardSet.isEmpty()) {
                    reasonWarning = UpdatePaySettingErrorEnum.NOT_BANK_CARD;
                }
                if (reasonWarning == null && perBankCardSet.size() > 1) {
                    reasonWarning = UpdatePaySettingErrorEnum.MORE_BANK_CARD;
                }
                // Exactly one match is required to fill the card. A missing or ambiguous match
                // leaves 0.
                perBankCardId = perBankCardSet.size() == 1 ? perBankCardSet.iterator().next() : 0L;
            }

            DynamicObject dynamicObject = updatePaySetting(helper, matchRule, index, perBankCardId, fieldMappings);
            dynamicObjectCollection.add(dynamicObject);
        }
        // 6.当前支付配置与薪酬档案上的已有配置一致
        boolean isChange = isChange(paySetting, dynamicObjectCollection);
        // An unchanged result is reported as an error and returns false, so nothing is saved.
        if (!isChange) {
            OBSERVER.setErrorResult(salaryFile, ErrorLevel.Error, UpdatePaySettingErrorEnum.NOT_UPDATE_RULE);
            return false;
        }
        // Raised only after a change is confirmed, so an unchanged setting carries the error
        // alone.
        if (null != reasonWarning) {
            OBSERVER.setErrorResult(salaryFile, ErrorLevel.Warning, reasonWarning);
        }

        // Replaces the entire entry collection rather than merging rows, which is what makes this
        // the cover strategy.
        paySetting.set("entryentity", dynamicObjectCollection);
        paySetting.set("ismanuallymodify", false);
        // Records the source version id of the rule that produced these entries.
        paySetting.set("payrule_id", paySettingRule.getLong("sourcevid"));
        updatePaySettingDTO.setPaySetting(paySetting);
        return true;
    }
    /**
     * Compares position by position, so the same rows in a different order count as a change.
     * Different sizes, or an empty new collection, always count as a change.
     */
    private boolean isChange(DynamicObject paySetting, DynamicObjectCollection dynamicObjectCollection) {
        // 判断当前支付配置与薪酬档案上的已有配置是否不一致
        DynamicObjectCollection DBCollection = paySetting.getDynamicObjectCollection("entryentity");
        if (dynamicObjectCollection.size() != DBCollection.size() || dynamicObjectCollection.size() == 0) {
            return true;
        }
        // Property metadata comes from the first stored entry and is applied to both sides,
        // assuming they share one entry type.
        IDataEntityType dataEntityType = DBCollection.get(0).getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject DBEntry = (DynamicObject) DBCollection.get(i);
            DynamicObject entry = (DynamicObject) dynamicObjectCollection.get(i);
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (ignoreFields.contains(propertyName)) {
                    continue;
                }
                if (property instanceof BasedataProp) {
                    // The stored entry is read through its loaded reference (".id"), while the new
                    // entry is read through "_id", because only ids were set on it.
                    long DBEntryLongValue = DBEntry.getLong(propertyName + ".id");
                    long entryLongValue = entry.getLong(propertyName + "_id");
                    if (DBEntryLongValue != entryLongValue) {
                        return true;
                    }
                } else if (property instanceof DecimalProp) {
                    BigDecimal DBEntryDecimalValue = DBEntry.getBigDecimal(propertyName);
                    BigDecimal entryDecimalValue = entry.getBigDecimal(propertyName);
                    // compareTo ignores scale, so 1.50 and 1.5 are treated as equal.
                    if (DBEntryDecimalValue.compareTo(entryDecimalValue) != 0) {
                        return true;
                    }
                } else if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection DBMmulBasedatas = DBEntry.getDynamicObjectCollection(propertyName);
                    DynamicObjectCollection mulBasedatas = entry.getDynamicObjectCollection(propertyName);
                    // After the size check, any new id that adds successfully to the stored-id set
                    // is a change. Stored {3,4} against new {4,5} adds 5, so the result is true.
                    if (DBMmulBasedatas.size() != mulBasedatas.size()) {
                        return true;
                    }
                    Set<Long> mulBasedataIds = new HashSet<>(DBMmulBasedatas.size());
                    for (DynamicObject mulBasedata : DBMmulBasedatas) {
                        mulBasedataIds.add(mulBasedata.getLong("fbasedataid_id"));
                    }
                    for (DynamicObject mulBasedata : mulBasedatas) {
                        if (mulBasedataIds.add(mulBasedata.getLong("fbasedataid_id"))) {
                            // 新的多选基础资料项不在旧的列表中,直接返回true
                            return true;
                        }
                    }
                } else {
                    Object DBEntryValue = DBEntry.get(propertyName);
                    Object entryValue = entry.get(propertyName);
                    // Remaining fields use equals, and a null on exactly one side also counts as a
                    // change.
                    if (DBEntryValue != null && entryValue != null && !DBEntryValue.equals(entryValue)) {
                        return true;
                    }
                    if ((DBEntryValue == null && entryValue != null) || (DBEntryValue != null && entryValue == null)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * 更新人员支付配置
     *
     * @param helper
     * @param matchRule
     * @param index
     * @param perBankCardId
     * @param mappings
     */
    private DynamicObject updatePaySetting(SWCDataServiceHelper helper, PaySalaryDTO matchRule, int index, Long perBankCardId, Map<String, List<String>> mappings) {
        // Each row starts from a fresh empty entry, so multi-select collections begin empty.
        DynamicObject payEntry = helper.generateEmptyEntryDynamicObject("entryentity");
        // seq is 1-based, following the order of matched rows.
        payEntry.set("seq", index + 1);
        payEntry.set("salaryitemshow", matchRule.getSalaryName());
        payEntry.set("salaryitemmark", matchRule.getSalaryItem());
        payEntry.set("salaryitem_id", matchRule.getSalaryItemId());
        payEntry.set("currency_id", matchRule.getPayCurrencyId());
        payEntry.set("paymentway", matchRule.getPaymentWay());
        payEntry.set("payrate", matchRule.getPayScale());
        payEntry.set("payamount", matchRule.getPayAmount());
        payEntry.set("paysubject_id", matchRule.getPaySubjectId());
        payEntry.set("paytype_id", matchRule.getPayType());
        payEntry.set("perbankcard_id", perBankCardId);
        // Runs after the standard fields are set. copySameNameFields skips standardFields, so the
        // values above are not overwritten.
        this.copySameNameFields(matchRule.getSourceEntry(), payEntry, mappings);
        return payEntry;
    }

    /**
     * 同名字段复制
     */
    private void copySameNameFields(DynamicObject sourceEntry, DynamicObject targetEntry, Map<String, List<String>> mappings) {

        // With no source entry, only the standard fields are filled.
        if (null == sourceEntry) {
            return;
        }

        if (mappings.isEmpty()) {
            return;
        }

        IDataEntityType sourceType = sourceEntry.getDataEntityType();
        String sourceEntityName = sourceType.getName();

        IDataEntityType targetType = targetEntry.getDataEntityType();
        DataEntityPropertyCollection targetProperties = targetType.getProperties();

        for (IDataEntityProperty targetProperty : targetProperties) {
            String targetFieldName = targetProperty.getName();
            // Both fixed sets are excluded, which keeps system fields and the explicitly set
            // fields untouched.
            if (ignoreFields.contains(targetFieldName) || standardFields.contains(targetFieldName)) {
                continue;
            }

            String sourceFieldName = resolveSourceFieldName(targetFieldName, sourceEntityName, mappings);
            if (null == sourceFieldName) {
                continue;
            }

            // The mapped name is looked up on the source entity type. A name that is absent there
            // is skipped.
            IDataEntityProperty sourceProperty = sourceType.getProperties().get(sourceFieldName);
            if (null == sourceProperty) {
                continue;
            }

            // 属性类型校验
            if (!sourceProperty.getClass().equals(targetProperty.getClass())) {
                // Requires the exact same property class, so a subclass on one side causes the
                // field to be skipped.
                logger.info(
                        "UpdateCoverStrategy copySameNameFields skip field={}, source type={}, target type={} mismatch",
                        targetFieldName,
                        sourceProperty.getClass().getSimpleName(),
                        targetProperty.getClass().getSimpleName()
                );
                continue;
            }

            // A failure on one field is logged and the loop continues, so a single bad field does
            // not abort the entry.
            try {
                // 基础资料
                if (sourceProperty instanceof BasedataProp) {
                    // Only the referenced id is copied, through the "_id" form used for new
                    // entries.
                    long sourceId = sourceEntry.getLong(sourceFieldName + ".id");
                    targetEntry.set(targetFieldName + "_id", sourceId);
                    continue;
                }

                // 多选基础资料
                if (sourceProperty instanceof MulBasedataProp) {
                    DynamicObjectCollection sourceMul =
                            sourceEntry.getDynamicObjectCollection(sourceFieldName);
                    DynamicObjectCollection targetMul =
                            targetEntry.getDynamicObjectCollection(targetFieldName);

                    // Items are appended, which relies on the target collection starting empty.
                    for (DynamicObject srcItem : sourceMul) {
                        DynamicObject newItem = targetMul.addNew();
                        newItem.set("fbasedataid_id",
                                srcItem.getLong("fbasedataid_id"));
                    }
                    continue;
                }

                // 金额/数值
                if (sourceProperty instanceof DecimalProp) {
                    BigDecimal value = sourceEntry.getBigDecimal(sourceFieldName);
                    // A null source value leaves the target's default in place, for both decimals
                    // and plain fields.
                    if (value != null) {
                        targetEntry.set(targetFieldName, value);
                    }
                    continue;
                }

                // 普通字段
                Object value = sourceEntry.get(sourceFieldName);
                if (value != null) {
                    targetEntry.set(targetFieldName, value);
                }

            } catch (Exception e) {
                logger.info(
                        "UpdateCoverStrategy copySameNameFields skip field={}, source={}, error={}",
                        targetFieldName,
                        sourceFieldName,
                        e.getMessage()
                );
            }
        }
    }

    /**
     * Picks the source field name for a target field. Index 1 is used for special-rule rows
     * (entity "subentryentity") and index 0 otherwise, falling back to 0 when the list is shorter.
     * For ["a","b"] from subentryentity the result is "b"; for ["a"] it is "a". A missing or empty
     * list returns null.
     */
    private String resolveSourceFieldName(String targetFieldName, String sourceEntityName, Map<String, List<String>> mappings) {
        List<String> fieldNames = mappings.get(targetFieldName);
        if (fieldNames == null || fieldNames.isEmpty()) {
            return null;
        }
        int index = "subentryentity".equals(sourceEntityName) ? 1 : 0;
        if (index < fieldNames.size()) {
            return fieldNames.get(index);
        }
        return fieldNames.get(0);
    }

    /**
     * 根据银行卡用途和银行账户关系匹配银行卡
     *
     * @param bankPurposeId
     * @param relationId
     * @param perBankCardList
     */
    private Set<Long> matchPerBankCard(Long bankPurposeId, Long relationId, List<DynamicObject> perBankCardList) {
        // A purpose or relation id of 0 acts as a wildcard. Matches are returned as a set of
        // sourcevid values, so two cards with the same sourcevid count as one match. For example,
        // with purpose 0 and relation 9, every card whose account relation is 9 matches.
        return perBankCardList.stream().filter(card -> {
            Long bankRelationId = card.getLong("accountrelation.id");
            Set<Long> bankPurposeIdSet = card.getDynamicObjectCollection("cardpurpose").stream()
                    .map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
            return (bankPurposeId == 0 || bankPurposeIdSet.contains(bankPurposeId))
                    && (relationId == 0 || bankRelationId.equals(relationId));
        }).map(card -> card.getLong("sourcevid")).collect(Collectors.toSet());
    }

    /**
     * 根据人员条件匹配薪资项薪资规则
     *
     * @param paySettingRule
     * @param personRange    人员
     */
    private List<PaySalaryDTO> matchRule(DynamicObject paySettingRule, PersonRangeDTO personRange) {
        // 一、包含特殊规则分录且人员命中某条规则
        DynamicObjectCollection specialEntity = paySettingRule.getDynamicObjectCollection("specialentryentity");
        // Special entries are checked only when a person range is given. The first entry whose
        // rule content matches wins, in collection order.
        if (!specialEntity.isEmpty() && null != personRange) {
            GeneralFilterCompareService service = new GeneralFilterCompareService();
            DynamicObject matchRule = specialEntity.stream()
                    .filter(obj -> service.isMatch(obj.getString("rulecontent"), personRange.getDtoNameLangMap()))
                    .findFirst().orElse(null);
            if (null != matchRule) {
                // A matching special entry's own sub-rows become the rule data. Otherwise the
                // default rows are used.
                DynamicObjectCollection specialRule = matchRule.getDynamicObjectCollection("subentryentity");
                return PaySalarySettingHelper.createSpecialRuleData(specialRule);
            }
        }
        // 二、其他情况，命中默认规则
        DynamicObjectCollection defaultRule = paySettingRule.getDynamicObjectCollection("opentryentity");
        return PaySalarySettingHelper.createDefaultRuleData(defaultRule);
    }
}
