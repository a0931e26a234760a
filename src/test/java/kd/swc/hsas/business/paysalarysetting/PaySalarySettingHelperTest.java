/*
 * Tests how PaySalarySettingHelper moves pay rule and pay setting entry rows between stored
 * records, DTOs and page models. Default rule rows become PaySalaryDTOs inside a
 * PaySalAccountConfigDTO and are written back onto the rule page's opentryentity. A row's mark
 * says how the row is read: a mark with no linked record keeps the mark itself as its name, and a
 * linked record supplies the name. Other tests cover extension fields mapped through a custom
 * parameter, special rows written under the chosen special row, and the filter grid condition
 * text.
 */
package kd.swc.hsas.business.paysalarysetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.DataModel;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PaySettingDTO;

/** The pay rule and pay setting pages: entry rows to DTOs and back. */
class PaySalarySettingHelperTest extends StandInTest {

    /**
     * Each test starts from one audited, enabled rule with a single default row linking the salary
     * item and the pay type seeded here.
     */
    @BeforeEach
    void seedRule() {
        seed("{'store':{'hsbs_salaryitem':[{'id':3000000601,'name':'实发工资'}],"
                + "'hsbs_paytype':[{'id':3000000701,'name':'银行卡','paycategory':1010}],"
                + "'hsas_payaccountcfg':[{'id':3000001501,'status':'C','enable':'1','opentryentity':["
                + "{'opsalaryitem':'1','opsalaryitemdata':3000000601,'oppaycurrency':'0','oppaymentway':'0',"
                + "'oppayscale':100,'oppaysubject':'2','oppaytype':3000000701,'opbankpurpose':'0',"
                + "'oppayrollacrelation':'1','remark':'月底发放'}]}]}}");
    }

    /**
     * Reads the rule's default rows directly from the store, without going through a page.
     */
    private static DynamicObjectCollection ruleRows() {
        return Store.get().findById("hsas_payaccountcfg", 3000001501L).getDynamicObjectCollection("opentryentity");
    }

    @Test
    void aRulesDefaultRowsGoThroughTheCacheBackOntoTheRulePage() {
        // The second argument is kept as the rule content on payRuleDetailDTO, as the first assert
        // checks.
        PaySalAccountConfigDTO dto = PaySalarySettingHelper.getSpecialRuleDataFormPage(ruleRows(), "{}");
        FormView view = new FormView(null, new DataModel("hsas_payaccountcfg"));

        // Fills opentryentity on the page model from the DTO rows and refreshes that entry, which
        // the last assert checks through getUpdatedViews.
        PaySalarySettingHelper.setSpecialRuleDataToPage(dto, view);

        assertEquals("{}", dto.getPayRuleDetailDTO().getRuleContent());
        PaySalaryDTO row = dto.getPaySalaryDTOArrayList().get(0);
        // The category comes from the linked pay type's paycategory, not from the rule row itself.
        assertEquals(1010L, (long) row.getPayCategoryId());
        DynamicObject pageRow = view.getModel().getEntryEntity("opentryentity").get(0);
        // Mark '1' with a linked item: the show field gets the item's name, while the mark and the
        // record id are both kept.
        assertEquals("实发工资", pageRow.getString("opsalaryitemshow"));
        assertEquals("1", pageRow.getString("opsalaryitem"));
        assertEquals(3000000601L, pageRow.getLong("opsalaryitemdata.id"));
        // The currency mark '0' links no record, so its show field holds the mark "0".
        assertEquals("0", pageRow.getString("oppaycurrencyshow"));
        assertEquals("2", pageRow.getString("oppaysubject"));
        assertEquals(0, new BigDecimal(100).compareTo(pageRow.getBigDecimal("oppayscale")));
        assertEquals(3000000701L, pageRow.getLong("oppaytype.id"));
        assertEquals(Collections.singletonList("opentryentity"), view.getUpdatedViews());
    }

    @Test
    void aMarkWithoutRecordNamesItselfAndAChosenRecordMarksOne() {
        // The single-argument overload does not read extension fields, so extFields stays null.
        List<PaySalaryDTO> rows = PaySalarySettingHelper.createDefaultRuleData(ruleRows());
        PaySalaryDTO row = rows.get(0);

        assertEquals("1", row.getSalaryItem());
        assertEquals("实发工资", row.getSalaryName());
        assertEquals("0", row.getPayCurrency());
        // With no currency record, the id becomes 0 and the name is the mark "0".
        assertEquals(0L, (long) row.getPayCurrencyId());
        assertEquals("0", row.getPayCurrencyName());
        assertEquals("2", row.getPaySubjectName());
        assertEquals("1", row.getPayrollacRelation());
        // The relation mark is '1' but no relation record is linked, so no name can be read and it
        // stays null.
        assertNull(row.getPayrollacRelationName());
        assertNull(row.getExtFields());
        // Marks "0" and "2" map to fixed labels, and any other mark, "1" here, is returned
        // unchanged.
        assertEquals(Arrays.asList("全部", "其他", "1"), Arrays.asList(PaySalarySettingHelper.getSalaryItem("0"),
                PaySalarySettingHelper.getSalaryItem("2"), PaySalarySettingHelper.getSalaryItem("1")));
    }

    @Test
    void mappedExtensionFieldsAreReadFromRuleRowsAndPaySettingRows() {
        // Escaped once for Java and once for the seed text, the mapping value is JSON that maps
        // the setting field payremark to the rule-row fields opremark and remark.
        String mapping = "{\\\"payremark\\\":[\\\"opremark\\\",\\\"remark\\\"]}";
        seed("{'store':{'bos_customparam':[{'id':3000002001,'number':'SWC_HSAS_PAYSETTING_FIELDMAPPING',"
                + "'value':'" + mapping + "'}],"
                + "'hsas_paysetting':[{'id':3000001601,'entryentity':[{'salaryitemmark':'1','salaryitem':3000000601,"
                + "'salaryitemshow':'实发工资','paymentway':'1','payamount':500,'perbankcard':3000001201,"
                + "'payremark':'年终'}]}]}}");

        // The true flag makes the helper read the mapped extension fields. Only remark is present
        // on the rule row, so it is the only key returned.
        List<PaySalaryDTO> ruleDtos = PaySalarySettingHelper.createDefaultRuleData(ruleRows(), true);
        List<PaySettingDTO> settingDtos = PaySalarySettingHelper.createPaySettingData(
                Store.get().findById("hsas_paysetting", 3000001601L).getDynamicObjectCollection("entryentity"));

        assertEquals(Collections.singletonMap("remark", "月底发放"), ruleDtos.get(0).getExtFields());
        PaySettingDTO setting = settingDtos.get(0);
        assertEquals(3000000601L, (long) setting.getSalaryItemId());
        assertEquals("实发工资", setting.getSalaryItemName());
        assertEquals(0, new BigDecimal(500).compareTo(setting.getPayAmount()));
        assertEquals(3000001201L, (long) setting.getPerBankCardId());
        assertEquals(Collections.singletonMap("payremark", "年终"), setting.getExtFields());
    }

    @Test
    void specialRowsReplaceTheSubRowsOfTheChosenSpecialRowAndReadBackTheirNames() {
        // Rule 1502's row links a record for every kind of name (item, currency, subject, purpose
        // and relation) so they can all be read back by name.
        seed("{'store':{'bd_currency':[{'id':3000000401,'name':'人民币'}],'hsbs_paysubject':[{'id':3000000501,'name':'总部支付'}],"
                + "'hbss_bankpurpose':[{'id':3000001401,'name':'工资卡'}],'hbss_accountrelation':[{'id':3000001301,'name':'本人'}],"
                + "'hsas_payaccountcfg':[{'id':3000001502,'opentryentity':[{'opsalaryitemdata':3000000601,'oppaycurrencydata':3000000401,"
                + "'oppaysubjectdata':3000000501,'opbankpurposedata':3000001401,'oppayrollacrelationdata':3000001301}]}]}}");
        DataModel model = new DataModel("hsas_payaccountcfg");
        // Two special rows are created, row 1 is made current, and the sub row created next lands
        // under row 1.
        model.createNewEntryRow("specialentryentity");
        model.createNewEntryRow("specialentryentity");
        model.setEntryCurrentRowIndex("specialentryentity", 1);
        model.createNewEntryRow("subentryentity");
        FormView view = new FormView(null, model);
        PaySalAccountConfigDTO dto = new PaySalAccountConfigDTO();
        dto.setPaySalaryDTOArrayList(PaySalarySettingHelper.createDefaultRuleData(
                Store.get().findById("hsas_payaccountcfg", 3000001502L).getDynamicObjectCollection("opentryentity")));

        // Replaces row 1's sub rows rather than appending to them: one DTO row in, one sub row
        // out, where appending would have left two.
        PaySalarySettingHelper.setSpecialRuleDataToSubEntry(1, dto, view);

        DynamicObjectCollection specials = model.getEntryEntity("specialentryentity");
        assertEquals(0, specials.get(0).getDynamicObjectCollection("subentryentity").size());
        DynamicObjectCollection subRows = specials.get(1).getDynamicObjectCollection("subentryentity");
        assertEquals(1, subRows.size());
        // Reads the new sub rows back, and each name comes from the record linked by its data
        // field.
        PaySalaryDTO back = PaySalarySettingHelper.createSpecialRuleData(subRows).get(0);
        assertEquals("实发工资 人民币 总部支付 工资卡 本人", String.join(" ", back.getSalaryName(), back.getPayCurrencyName(),
                back.getPaySubjectName(), back.getBankPurposeName(), back.getPayrollacRelationName()));
    }

    @Test
    void theRuleConditionIsKeptOnlyWhenItHasRows() {
        FormView view = new FormView(null, new DataModel("hsas_payaccountcfg"));
        FilterGrid grid = new FilterGrid();
        // The helper reads the condition from the control registered as "filtergridap".
        view.addControl("filtergridap", grid);
        // With no filter rows the condition comes back as an empty string rather than empty JSON.
        String empty = PaySalarySettingHelper.getFilterGridap(view);
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("isescrowstaff");
        row.setCompareType("=");
        row.setValue(Collections.singletonList("1"));
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(row);

        String condition = PaySalarySettingHelper.getFilterGridap(view);

        assertEquals("", empty);
        // With a row added, the condition is JSON whose filterRow array holds the field name that
        // was set.
        assertEquals("isescrowstaff", com.alibaba.fastjson.JSON.parseObject(condition)
                .getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
    }
}
