/*
 * Builds item-result DTO lists from the entries of one calc table through three factories:
 * business items, standard items and salary items. It checks formatting, ordering and grouping.
 * Each factory gets the table id, a proration flag and the calculation currency.
 * createItemResultDTOList takes a map from data-type id to save-data-type code, which decides
 * whether a value is printed as a number, an amount or a date. With proration, rows of one item
 * are brought together by proration index. Standard and salary items then hang later segments
 * under a parent DTO.
 */
package kd.swc.hsas.business.cal.itemresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;
import kd.swc.hsas.common.dto.calitem.SdItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Calculation results of one calc table turned into item-result DTO trees (business, standard and salary items). */
class ItemResultFactoryTest extends StandInTest {

    /**
     * Data-type ids that dataTypes() maps to the NUM, AMOUNT and DATE codes; seeded items refer to
     * them by the same numbers.
     */
    private static final long NUM = 3000009001L;
    private static final long AMOUNT = 3000009002L;
    private static final long DATE = 3000009003L;
    private static final long TABLE = 3000001001L;

    /**
     * Keys are the ids that items carry in 'datatype' or 'sddatatype'.
     */
    private static Map<Long, String> dataTypes() {
        Map<Long, String> map = new HashMap<>();
        map.put(NUM, SaveDataTypeEnum.NUM.getCodeByEnum());
        map.put(AMOUNT, SaveDataTypeEnum.AMOUNT.getCodeByEnum());
        map.put(DATE, SaveDataTypeEnum.DATE.getCodeByEnum());
        return map;
    }

    /**
     * Read after seeding, so the amount scale comes from the seeded amtprecision of 2.
     */
    private static DynamicObject currency() {
        return new SWCDataServiceHelper("bd_currency").queryOne(3000008001L);
    }

    /**
     * Keeps the formatted strings in list order, so assertions check both values and ordering.
     */
    private static List<String> results(List<? extends BaseItemResultDTO> dtos) {
        return dtos.stream().map(BaseItemResultDTO::getItemResult).collect(Collectors.toList());
    }

    @Test
    void businessItemsAreFormattedByTypeAndGroupedPerItemWhenProrated() {
        // Item 2001 is a NUM with scalelimit 2, item 2002 is an AMOUNT and item 2003 is a DATE.
        // Item 2001 has two rows with proration indexes 2 and 1, stored out of order and split by
        // the amount row.
        seed("{'store':{'bd_currency':[{'id':3000008001,'amtprecision':2}],"
                + "'hsbs_bizitem':[{'id':3000002001,'datatype':3000009001,'scalelimit':'2'},"
                + "{'id':3000002002,'datatype':3000009002},{'id':3000002003,'datatype':3000009003}],"
                + "'hsas_caltable':[{'id':3000001001,'hsas_calbsentry':["
                + "{'bizitem':3000002001,'bsnumvalue':2.345,'bsprorationindex':2,'bizitemtype':'1'},"
                + "{'bizitem':3000002002,'bscalamountvalue':10.005,'bscalblock':'B1'},"
                + "{'bizitem':3000002001,'bsnumvalue':1.5,'bsprorationindex':1,'bsstartdate':'2024-01-01'},"
                + "{'bizitem':3000002003,'bsdatevalue':'2024-02-03'}]}]}}");

        List<BaseItemResultDTO> prorated = new BsItemResultFactory(TABLE, true, currency()).createItemResultDTOList(dataTypes());
        List<BaseItemResultDTO> plain = new BsItemResultFactory(TABLE, false, currency()).createItemResultDTOList(dataTypes());

        // With proration the two rows of item 2001 are pulled together and ordered by index (1.5,
        // then 2.345) and printed at scale 2, so 2.345 gives 2.35. The amount 10.005 gives 10.01
        // at the currency's two places, and the date prints as yyyy-MM-dd.
        assertEquals(Arrays.asList("1.50", "2.35", "10.01", "2024-02-03"), results(prorated));
        // Without proration the rows keep their entry order.
        assertEquals(Arrays.asList("2.35", "10.01", "1.50", "2024-02-03"), results(plain));
        // Position 1 of the prorated list is the row with proration index 2, the only row that
        // carries bizitemtype "1".
        BsItemResultDTO first = (BsItemResultDTO) prorated.get(1);
        assertEquals(3000002001L, first.getItemId().longValue());
        assertEquals(2, first.getProrationIndex());
        assertEquals("1", first.getBizItemType());
        assertEquals(SaveDataTypeEnum.NUM.getCodeByEnum(), first.getDataType());
        // The calc block is copied from the amount row.
        assertEquals("B1", prorated.get(2).getCalBlock());
    }

    @Test
    void standardItemsBecomeTreesPerItemAndAdjustmentProperty() {
        // Standard item 3001 points at precision id 3000004001 and has dataround 1020; item 3002
        // has dataround 1030 and no precision. Item 3001 has two rows without an adjustment
        // property and two with property 5001, each pair at indexes 2 and 1.
        seed("{'store':{'bd_currency':[{'id':3000008001,'amtprecision':2}],"
                + "'hsbs_standarditem':[{'id':3000003001,'index':1,'number':'S1','dataprecision':3000004001,'dataround':1020},"
                + "{'id':3000003002,'index':2,'number':'S2','dataround':1030}],"
                + "'hsbs_adjproperty':[{'id':3000005001,'index':1}],"
                + "'hsas_caltable':[{'id':3000001001,'hsas_calsdentry':["
                + "{'standarditem':3000003002,'sddatatype':3000009002,'sdcalamountvalue':10.001,'adjvalue':10.009,"
                + "'adjcurrency':3000008002,'adjfrequency':3000006001},"
                + "{'standarditem':3000003001,'sddatatype':3000009001,'sdnumvalue':3.14159,'sdprorationindex':2},"
                + "{'standarditem':3000003001,'sddatatype':3000009001,'sdnumvalue':2.71828,'sdprorationindex':1},"
                + "{'standarditem':3000003001,'adjproperty':3000005001,'sddatatype':3000009001,'sdnumvalue':1.23456,'sdprorationindex':2},"
                + "{'standarditem':3000003001,'adjproperty':3000005001,'sddatatype':3000009001,'sdnumvalue':6.54321,'sdprorationindex':1}]}]}}");
        // Maps the precision id in 'dataprecision' to a scale of 2.
        Map<Long, Integer> precision = new HashMap<>();
        precision.put(3000004001L, 2);

        // Results come in item index order (S1 before S2, although S2's row is first in the
        // table), with S1's property group after S1's own group.
        List<BaseItemResultDTO> dtos = new SdItemResultFactory(TABLE, true, currency(), precision).createItemResultDTOList(dataTypes());

        // the item's own rows round DOWN to its precision; property rows keep the stored number
        assertEquals(Arrays.asList("2.71", "6.54321", "10.01"), results(dtos));
        // In each group the index-1 row becomes the parent and the index-2 row its child; 3.14159
        // becomes 3.14.
        assertEquals(Arrays.asList("3.14"), results(dtos.get(0).getChildItemResultList()));
        // The property child also keeps every stored digit.
        assertEquals(Arrays.asList("1.23456"), results(dtos.get(1).getChildItemResultList()));
        assertEquals(3000005001L, ((SdItemResultDTO) dtos.get(1)).getPropertyId().longValue());
        assertEquals("6.54321", ((SdItemResultDTO) dtos.get(1)).getOrgItemResult());
        SdItemResultDTO amount = (SdItemResultDTO) dtos.get(2);
        // The amount row's shown and original results both have two places, the currency's
        // amtprecision, while the stored values carry three.
        assertEquals("10.00", amount.getOrgItemResult());
        // The calculation currency is the factory's currency; the original currency and frequency
        // come from adjcurrency and adjfrequency.
        assertEquals(3000008001L, amount.getCalCurrencyId());
        assertEquals(3000008002L, amount.getOrgCurrencyId());
        assertEquals(3000006001L, amount.getOrgFrequencyId());
    }

    /**
     * The rule lists items 2002, 2001 and 2003 in that order. Item 2001 has rows at indexes 2, 0
     * and 1: the index-0 row holds the total 300.005 with diff and proportion, and the index-1 row
     * is covered. Item 2002 has one covered number row. Item 2003 is in the rule but has no rows.
     * Item 2004 has a row but is not in the rule, and it is output in currency 8002, which has
     * zero places.
     */
    private static SlItemResultFactory salaryItemFactory(Map<Long, Integer> proportionScales) {
        seed("{'store':{'bd_currency':[{'id':3000008001,'amtprecision':2},{'id':3000008002,'amtprecision':0}],"
                + "'hsbs_salaryitem':[{'id':3000002001,'datatype':3000009002},"
                + "{'id':3000002002,'datatype':3000009001,'dataprecision':3000004001,'dataround':1030},"
                + "{'id':3000002003,'datatype':3000009001},{'id':3000002004,'datatype':3000009002}],"
                + "'hsas_calrule':[{'id':3000007001,'calruleitementry':[{'salaryitem':3000002002,'datasource':'9'},"
                + "{'salaryitem':3000002001,'datasource':'1'},{'salaryitem':3000002003,'datasource':'1'}]}],"
                + "'hsas_caltable':[{'id':3000001001,'hsas_caltableentry':["
                + "{'id':3000010001,'salaryitem':3000002001,'slprorationindex':2,'calamountvalue':200.004,'diffvalue':0.004},"
                + "{'id':3000010002,'salaryitem':3000002001,'slprorationindex':0,'calamountvalue':300.005,'diffvalue':0.5,"
                + "'proportion':0.5},"
                + "{'id':3000010003,'salaryitem':3000002001,'slprorationindex':1,'calamountvalue':100.001,'resultcover':true},"
                + "{'id':3000010004,'salaryitem':3000002002,'slprorationindex':0,'numvalue':1.231,'resultcover':true},"
                + "{'id':3000010005,'salaryitem':3000002004,'slprorationindex':0,'calamountvalue':7.6,"
                + "'outputcurrency':3000008002}]}]}}");
        DynamicObject table = new SWCDataServiceHelper("hsas_caltable").queryOne(TABLE);
        DynamicObject rule = new SWCDataServiceHelper("hsas_calrule").queryOne(3000007001L);
        // Scale 2 for the precision id that item 2002 references.
        Map<Long, Integer> precision = new HashMap<>();
        precision.put(3000004001L, 2);
        return new SlItemResultFactory(TABLE, true, currency(), table.getDynamicObjectCollection("hsas_caltableentry"),
                rule, precision, null, null, proportionScales);
    }

    @Test
    void salaryItemsFollowTheRuleAndTellWhereTheirValuesCameFrom() {
        // Proportion scale 2 for item 2001, so proportion 0.5 prints as 0.50.
        Map<Long, Integer> proportionScales = new HashMap<>();
        proportionScales.put(3000002001L, 2);
        SlItemResultFactory factory = salaryItemFactory(proportionScales);

        List<BaseItemResultDTO> dtos = factory.createItemResultDTOList(dataTypes());

        // rule order; the item without rows and the item outside the rule are left out
        assertEquals(Arrays.asList(3000002002L, 3000002001L),
                dtos.stream().map(BaseItemResultDTO::getItemId).collect(Collectors.toList()));
        // Item 2002's only row is covered, so its source is "4". 1.231 becomes 1.24 under its
        // dataround at the mapped scale 2, and a number item reports currency id 0.
        StItemResultDTO covered = (StItemResultDTO) dtos.get(0);
        assertEquals("4", covered.getDataSource());
        assertEquals("1.24", covered.getItemResult());
        assertEquals(0L, covered.getCurrencyId());
        // The index-0 row supplies the totals: 300.005 gives 300.01 and diff 0.5 gives 0.50. The
        // calculated value 299.51 matches the total less the diff.
        StItemResultDTO amount = (StItemResultDTO) dtos.get(1);
        // one covered and one calculated segment under a formula source
        assertEquals("21", amount.getDataSource());
        assertEquals("300.01", amount.getItemResult());
        assertEquals("0.50", amount.getDiffValue());
        assertEquals("299.51", amount.getCalValue());
        assertEquals("0.50", amount.getProportion());
        assertEquals(3000008001L, amount.getCurrencyId());
        // The index-1 and index-2 segments become children ordered by index and keep their stored
        // digits. The covered one reports "4", the other "1".
        List<BaseItemResultDTO> segments = amount.getChildItemResultList();
        assertEquals(Arrays.asList("100.001", "200.004"), results(segments));
        assertEquals(Arrays.asList("4", "1"), segments.stream().map(d -> ((StItemResultDTO) d).getDataSource())
                .collect(Collectors.toList()));
        // A segment's calculated value is printed at two places; a row without a proportion leaves
        // it null.
        assertEquals("200.00", ((StItemResultDTO) segments.get(1)).getCalValue());
        assertNull(((StItemResultDTO) segments.get(0)).getProportion());
    }

    @Test
    void plainCalculationResultsGiveOneDtoPerRowInTheirOutputCurrency() {
        SlItemResultFactory factory = salaryItemFactory(new HashMap<>());
        // "false" turns off grouping, so each of the five entries becomes its own DTO, including
        // item 2004, which the rule does not list.
        factory.setIsCalResult("false");

        List<BaseItemResultDTO> dtos = factory.createItemResultDTOList(dataTypes());

        assertEquals(5, dtos.size());
        // Every DTO then reports source "22", whether its row is covered or not.
        assertEquals(Arrays.asList("22"), dtos.stream().map(d -> ((StItemResultDTO) d).getDataSource()).distinct()
                .collect(Collectors.toList()));
        // 7.6 prints as 8 because the row's outputcurrency has amtprecision 0; the DTO takes that
        // currency id and the entry id.
        StItemResultDTO foreign = (StItemResultDTO) dtos.get(4);
        assertEquals("8", foreign.getItemResult());
        assertEquals(3000008002L, foreign.getCurrencyId());
        assertEquals(3000010005L, foreign.getEntryId().longValue());
    }
}
