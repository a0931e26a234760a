/*
 * Checks the tax template helpers against seeded groups, categories, tax fields, salary items and
 * templates. The form tests build an hsas_taxtemplate DataModel and FormView through templateForm.
 * They call initTemplateEntry for the column setup, then taxTemplateExportImportFixedFieldInsert
 * for the fixed rows, and read visibility, required marks and rows back from the view and model.
 * The picker tests read the JSON lists that setFieldSelectorFieldsCache writes into the page
 * cache. TaxDeductHelper is exercised for the user's default template over the system one, the
 * scheme list, the export column heads and the rounded item values.
 */
package kd.swc.hsas.business.cntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.DataModel;
import kd.bos.stub.form.FormView;
import kd.bos.util.Pair;
import kd.swc.hsas.business.cntax.taxdeduct.TaxDeductHelper;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;

/** The tax import/export template form, and the tax-deduct template choice and columns. */
class TaxTemplateTest extends StandInTest {

    @BeforeEach
    void seedTemplates() {
        // Tax field sre is linked to category 0101 of group 1010_S, while field "other" has no
        // category. Salary item SD01 is an additional deduction. T1 and T2 are both scene-4
        // templates, and only T1 is flagged as default. The deduct record holds 12.345 for SD01,
        // and CNY has amtprecision 2.
        seed("{'store':{"
                + "'hsbs_taxgroup':[{'id':3000000801,'number':'1010_S','name':'综合所得'}],"
                + "'hsbs_taxcategory':[{'id':3000000811,'number':'0101','name':'工资','taxgroup':3000000801}],"
                + "'hsbs_trdlogo':[{'id':3000000832,'number':'taxbureau'}],"
                + "'hsbs_trdtaxfield':[{'id':3000000841,'number':'sre','name':'收入额','status':'C','enable':'1','trdlogo':3000000832,"
                + "'taxcategories':[{'fbasedataid':3000000811}]},{'id':3000000842,'number':'other','name':'他组','status':'C',"
                + "'enable':'1','trdlogo':3000000832}],"
                + "'hsbs_salaryitem':[{'id':3000000821,'number':'SD01','name':'子女教育','dataround':1020,"
                + "'isadditionaldecuction':true,'status':'C','enable':'1'}],"
                + "'hsas_taxtemplate':[{'id':3000000881,'number':'T1','name':'专扣默认','scenetype':'4','scene':'4','status':'C',"
                + "'enable':'1','defaulttemplate':'1','entryentity':[{'field':'employee.name','importfield':'姓名'},"
                + "{'salaryitem':3000000821,'importfield':'子女教育'}]},"
                + "{'id':3000000882,'number':'T2','name':'专扣二','scenetype':'4','scene':'4','status':'C','enable':'1','defaulttemplate':'0'}],"
                + "'hsas_taxdeduct':[{'id':3000000891,'entryentity':[{'salaryitem':3000000821,'value':'12.345'}]}],"
                + "'bd_currency':[{'id':1,'number':'CNY','amtprecision':2}]}}");
    }

    /**
     * scenetype and templatetype are the values the helpers branch on. The tests pass "3"/"1" for
     * an import template and "2"/"2" for an export template. The tax group is preset, and one test
     * clears it.
     */
    private static FormView templateForm(String sceneType, String templateType) {
        DataModel model = new DataModel("hsas_taxtemplate");
        model.setValue("scenetype", sceneType);
        model.setValue("templatetype", templateType);
        model.setValue("taxgroup", 3000000801L);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_taxtemplate");
        return new FormView(show, model);
    }

    @Test
    void anImportTemplateShowsImportColumnsAndGetsTheFixedMatchingRows() {
        FormView view = templateForm("3", "1");
        DataModel model = (DataModel) view.getModel();

        // Column visibility and required marks come from initTemplateEntry; the fixed rows come
        // only from the insert that follows it.
        TaxImportExportTemplateHelper.initTemplateEntry(model, view);
        TaxImportExportTemplateHelper.taxTemplateExportImportFixedFieldInsert(model, view);

        assertEquals(Boolean.TRUE, view.getVisible("importfield"));
        assertEquals(Boolean.FALSE, view.getVisible("exportfield"));
        assertTrue(view.isMustInput("importfield"));
        assertEquals(Boolean.TRUE, view.getVisible("trdtaxfieldnumber"));
        DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection("entryentity");
        // Six fixed rows for this scene. The first is employee.name, marked unique, and its
        // fieldname cell in row 0 is disabled.
        assertEquals(6, rows.size());
        assertEquals("employee.name", rows.get(0).getString("field"));
        assertEquals("1", rows.get(0).getString("isunique"));
        assertEquals(Boolean.FALSE, view.getEnable("fieldname", 0));
    }

    @Test
    void theIncomeItemRowComesOnlyWithItsConfigurationAndExportTemplatesGetExportRows() {
        // This income item configuration for scene type 2 and category 3000000811 is what brings
        // the taxableitem row in.
        seed("{'store':{'hsas_taxtplincitemcfg':[{'id':3000000885,'scenetype':'2','taxgroup':0,'taxcategory':3000000811}]}}");
        FormView view = templateForm("2", "2");
        DataModel model = (DataModel) view.getModel();
        // Clearing the group and setting the category matches the configuration row, whose
        // taxgroup is 0 and whose category is 3000000811.
        model.setValue("taxgroup", null);
        model.setValue("taxcategory", 3000000811L);

        TaxImportExportTemplateHelper.initTemplateEntry(model, view);
        TaxImportExportTemplateHelper.taxTemplateExportImportFixedFieldInsert(model, view);

        assertEquals(Boolean.TRUE, view.getVisible("exportfield"));
        DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection("entryentity");
        // Five rows for this export scene. The fifth is taxableitem, flagged isexport.
        assertEquals(5, rows.size());
        assertEquals("taxableitem", rows.get(4).getString("field"));
        assertTrue(rows.get(4).getBoolean("isexport"));
    }

    @Test
    void theFieldPickersOfferTheFieldsOfTheTemplatesScene() {
        FormView view = templateForm("3", "1");
        DynamicObject template = ((DataModel) view.getModel()).getDataEntity();

        // The picker lists are stored as JSON text, so the asserts look for quoted "number" pairs.
        TaxImportExportTemplateHelper.setFieldSelectorFieldsCache(view, template);

        String trdFields = view.getPageCache().get("tax_template_trd_tax_field_item_cache");
        // sre is offered because it is linked to a category of the template's group; other has no
        // category and is left out.
        assertTrue(trdFields.contains("\"number\":\"sre\""));
        assertFalse(trdFields.contains("\"number\":\"other\""));
        assertTrue(view.getPageCache().get("employee_tax_cn_query_field_cache").contains("hsbs_percre.number"));
        assertEquals("证件号码", TaxImportExportTemplateHelper.getFieldName("hsbs_percre.number"));
        // With an empty set and scene "4", the single additional-deduction salary item SD01 is
        // found.
        List<?> salaryItems = TaxImportExportTemplateHelper.getSalaryItems(Collections.emptySet(), "4");
        assertEquals(1, salaryItems.size());
    }

    @Test
    void theReportExportPickerOffersTheSalaryItemsOfTheReportItemTypes() {
        // Seeds IT01 under type 10045_S and IT02 under type 10010_S. The picker is expected to
        // offer the first and not the second.
        seed("{'store':{'hsbs_salaryitemtype':[{'id':3000000851,'number':'10045_S'},{'id':3000000852,'number':'10010_S'}],"
                + "'hsbs_salaryitem':[{'id':3000000822,'number':'IT01','name':'本期收入','salaryitemtype':3000000851,"
                + "'status':'C','enable':'1'},{'id':3000000823,'number':'IT02','name':'基本工资','salaryitemtype':3000000852,"
                + "'status':'C','enable':'1'}]}}");
        FormView view = templateForm("2", "2");

        TaxImportExportTemplateHelper.setFieldSelectorFieldsCache(view, ((DataModel) view.getModel()).getDataEntity());

        String salaryItems = view.getPageCache().get("tax_template_salary_item_cache");
        assertTrue(salaryItems.contains("\"number\":\"IT01\""));
        assertFalse(salaryItems.contains("IT02"));
    }

    @Test
    void theUsersDefaultTemplateWinsOverTheSystemDefaultUntilCleared() {
        TaxDeductHelper helper = new TaxDeductHelper();
        // With no user choice, T1, the template whose defaulttemplate is "1", is returned.
        assertEquals(Long.valueOf(3000000881L), helper.getInitTemplateId("4", null, null));

        // The user's choice of T2 wins, and getUserTaxDefaultTemplateById keeps only the ids the
        // user marked out of those given.
        helper.saveUserDefaultScheme("4", 3000000882L, null, null);
        assertEquals(Long.valueOf(3000000882L), helper.getInitTemplateId("4", null, null));
        assertEquals(Collections.singleton(3000000882L),
                TaxImportExportTemplateHelper.getUserTaxDefaultTemplateById(Arrays.asList(3000000881L, 3000000882L)));

        // Saving 0 clears the user's choice, so the system default T1 comes back.
        helper.saveUserDefaultScheme("4", 0L, null, null);
        assertEquals(Long.valueOf(3000000881L), helper.getInitTemplateId("4", null, null));
        // Both scene-4 templates are listed, and the first carries the scene's display name.
        List<Map<String, String>> schemes = helper.getTaxDeductSchemeList("4", null, null);
        assertEquals(2, schemes.size());
        assertEquals("专项附加扣除导入", schemes.get(0).get("sceneName"));
    }

    @Test
    void deductExportColumnsAreTheTemplatesItemsWithValuesRoundedByTheItem() {
        TaxDeductHelper helper = new TaxDeductHelper();

        // T1 has an employee.name row and a salary item row. Only the salary item row becomes a
        // head, keyed "sl" plus the item id, with the item's name as its caption.
        List<Pair<String, String>> heads = helper.getColumnHeadList(3000000881L);
        Map<Long, Map<String, Object>> values = helper.getItemDataMap(new HashSet<>(Collections.singletonList(3000000821L)),
                Collections.singletonList(3000000891L));

        assertEquals(1, heads.size());
        assertEquals("sl3000000821", heads.get(0).getKey());
        assertEquals("子女教育", heads.get(0).getValue());
        // 12.345 comes back as 12.34, not 12.35, so the item's own rounding decides the value. The
        // CNY precision is read separately through getCNYCurrency.
        assertEquals(new BigDecimal("12.34"), values.get(3000000891L).get("sl3000000821"));
        assertEquals(2, helper.getCNYCurrency().getInt("amtprecision"));
    }
}
