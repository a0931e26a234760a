/*
 * Runs two default extension plugins through ordinary helper calls: the approval bill overview
 * value for a custom row, and the formula page's submit data for a salary item. Each test checks
 * only the values the default plugin puts in the returned map.
 */
package kd.swc.hsas.business.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;

/** The default extension plugins, run through the extension-point proxy as no extension replaces them. */
class DefaultExtensionsTest extends StandInTest {

    @Test
    void approveBillPluginLeavesACustomOverViewValueEmpty() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hsas_approvebill");
        row.set("displayname", "Custom");

        // For a row named Custom, the default plugin fills neither the label value nor the tips
        // content.
        Map<String, String> value = ApproveSettingHelper.getOverViewResultValueMap(
                Arrays.asList(3000001001L, 3000001002L), "$", "4", "text", "12", "show", row);

        assertEquals("", value.get("labelValue"));
        assertEquals("", value.get("tipsContent"));
    }

    @Test
    void formulaPagePluginKeepsTheStatisticsTagAsParent() throws Exception {
        seed("{'store':{'hsbs_statisticstag':[{'id':3000000111,'number':'T1','name':'Pay'}],"
                + "'hsbs_salaryitem':[{'id':3000000201,'number':'S1','name':'Base','uniquecode':'SL01','status':'C',"
                + "'enable':'1','calblock':'0','areatype':'1','statisticstag':3000000111,'datatype':1020}],"
                + "'hsas_formula':[{'id':3000000301,'number':'FM1','name':'F','usetype':'0','salaryitem':3000000201,"
                + "'originalexp':'RESULT = SL[Base]'}]}}");
        DynamicObject formula = BusinessDataServiceHelper.loadSingle(3000000301L, "hsas_formula");

        // The result is keyed first by "salaryitemkey" and then by item name, so Base is the item
        // the expression SL[Base] refers to.
        Map<String, Object> item = FormulaDataServiceHelper.getAllItemDataForSubmit(formula, "hsas", "formula_0")
                .get("salaryitemkey").get("Base");

        // The item type name and number come from statistics tag 3000000111, not from the salary
        // item's own fields.
        assertEquals("Pay", item.get("salaryitemtype_name"));
        assertEquals("T1", item.get("salaryitemtype_number"));
    }
}
