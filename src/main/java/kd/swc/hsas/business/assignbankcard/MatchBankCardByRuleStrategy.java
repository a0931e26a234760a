/*
 * Decides the bank card for one pay detail from its pay rule. matchBankCard gets the rule rows
 * through matchRule and takes the row at the DTO's seq. Only when that row's pay category needs a
 * card does it look, through matchPerBankCard, for exactly one of the person's cards that fits the
 * row's purpose and account relation. The choice is written into the DTO; a false return means no
 * choice was made and the DTO is left unchanged.
 */
package kd.swc.hsas.business.assignbankcard;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;

/**
 * 规则匹配银行卡策略类
 */
public class MatchBankCardByRuleStrategy {

    private static final Log logger = LogFactory.getLog(MatchBankCardByRuleStrategy.class);

    public boolean matchBankCard(AssignBankCardDTO assignBankCardDTO) {
        DynamicObject payDetail = assignBankCardDTO.getPayDetail();
        if (payDetail == null) {
            logger.info("Paydetail Null Pointer Exception：");
            return false;
        }
        Long payDetailId = payDetail.getLong("id");
        DynamicObject payRule = assignBankCardDTO.getPayRule();
        if (payRule == null) {
            logger.info("PayRule Null Pointer Exception,paydetail Id：", payDetailId);
            return false;
        }
        PersonRangeDTO personRange = assignBankCardDTO.getPersonRange();
        Integer seq = assignBankCardDTO.getSeq();
        // seq is a 1-based row position, so null or 0 cannot select a row.
        if (seq == null || seq == 0) {
            logger.info("Seq Null Pointer Exception,paydetail Id:", payDetailId);
            return false;
        }
        List<PaySalaryDTO> matchRuleList = matchRule(payRule, personRange);
        if (matchRuleList == null || matchRuleList.isEmpty()) {
            logger.info("Can't match rule,paydetail Id：", payDetailId);
            return false;
        }
        // For example, seq 2 picks the second rule row, at index 1.
        PaySalaryDTO matchRule = matchRuleList.get(seq - 1);
        Long payCategoryId = matchRule.getPayCategoryId();
        Long relationId = matchRule.getPayrollacRelationId();
        Long bankPurposeId = matchRule.getBankPurposeId();
        // These stay 0 when the pay category needs no card, and that 0 is what gets stored on the
        // DTO.
        Long perBankCardId = 0L;
        Long bankCardId = 0L;
        if (PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId)) {
            List<DynamicObject> perBankCardList = assignBankCardDTO.getPerBankCardList();
            // Cards are keyed by sourcevid, the same value matchPerBankCard returns; when two
            // cards share a key, the first is kept.
            Map<Long, DynamicObject> perBankCardMap = CollectionUtils.isNotEmpty(perBankCardList)
                    ? perBankCardList.stream().collect(Collectors.toMap(perBankCard -> perBankCard.getLong("sourcevid"), perBankCard -> perBankCard, (o1, o2) -> o1))
                    : new HashMap<>(16);
            Set<Long> perBankCardSet = matchPerBankCard(payDetailId, bankPurposeId, relationId, perBankCardList);
            // Both zero and several matching cards fail, so an ambiguous case is never assigned
            // automatically.
            if (perBankCardSet == null || perBankCardSet.isEmpty()) {
                logger.info("Person has no bank card match:", payDetailId);
                return false;
            } else if (perBankCardSet.size() > 1) {
                logger.info("Person has more than one bank card match:", payDetailId);
                return false;
            }
            perBankCardId = perBankCardSet.iterator().next();
            DynamicObject perBankCard = perBankCardMap.get(perBankCardId);
            // If the matched id is not in the map, the bank stays 0 while the card id is still
            // set.
            if (perBankCard != null) {
                bankCardId = perBankCard.getLong("bankdeposit.id");
            }
        }
        assignBankCardDTO.setChosenPerBankCard(perBankCardId);
        assignBankCardDTO.setChosenBankId(bankCardId);
        return true;
    }

    private List<PaySalaryDTO> matchRule(DynamicObject payRule, PersonRangeDTO personRange) {
        DynamicObjectCollection specialEntity = payRule.getDynamicObjectCollection("specialentryentity");
        // Special rows are tried only when there is a person range; the first row, in collection
        // order, whose rulecontent matches the person's values wins.
        if (!specialEntity.isEmpty() && personRange != null) {
            GeneralFilterCompareService service = new GeneralFilterCompareService();
            DynamicObject matchRule = specialEntity.stream().filter(obj -> service.isMatch(obj.getString("rulecontent"), personRange.getDtoNameLangMap()))
                .findFirst()
                .orElse(null);
            if (matchRule != null) {
                DynamicObjectCollection specialRule = matchRule.getDynamicObjectCollection("subentryentity");
                return PaySalarySettingHelper.createSpecialRuleData(specialRule);
            }
        }
        // The default rows are used when there are no special rows, none match, or the person
        // range is null.
        DynamicObjectCollection defaultRule = payRule.getDynamicObjectCollection("opentryentity");
        return PaySalarySettingHelper.createDefaultRuleData(defaultRule);
    }

    private Set<Long> matchPerBankCard(Long payDetailId, Long bankPurposeId, Long relationId, List<DynamicObject> perBankCardList) {
        // An empty set tells matchBankCard that there is no card, just as a card list with no
        // match does.
        if (perBankCardList == null || perBankCardList.size() == 0) {
            logger.info("Person Has No Bank Card Exception,paydetail Id is:", payDetailId);
            return Sets.newHashSetWithExpectedSize(16);
        }
        return perBankCardList.stream().filter(card -> {
            Long bankRelationId = card.getLong("accountrelation.id");
            Set<Long> bankPurposeIdSet = card.getDynamicObjectCollection("cardpurpose").stream()
                .map(object -> object.getLong("fbasedataid_id"))
                .collect(Collectors.toSet());
            // A purpose or relation of 0 on the rule row matches any card, e.g. purpose 0 with
            // relation 5 accepts every card whose account relation is 5, whatever its purposes;
            // returning sourcevid values means cards sharing one sourcevid count as one match.
            return (bankPurposeId == 0 || bankPurposeIdSet.contains(bankPurposeId)) && (relationId == 0 || bankRelationId.equals(relationId));
        })
            .map(card -> card.getLong("sourcevid"))
            .collect(Collectors.toSet());
    }

}
