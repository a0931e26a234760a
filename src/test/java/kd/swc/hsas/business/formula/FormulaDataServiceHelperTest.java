/*
 * Tests FormulaDataServiceHelper and FormulaItemOrFuncTreeHelper over one seeded catalogue. It
 * holds a tagged salary item, a disabled one, a business item with a property, a function, a data
 * grade with condition and result entries, and a formula that uses them. The map from
 * getAllItemDataForSubmit feeds getEditorKey, the tree loaders and FormulaParseService, so the
 * first test follows the chain from catalogue to unique-code expression. The other tests turn
 * stored unique-code expressions back into names, resolve a fetch item to its field entry, and
 * read the formula example.
 */
package kd.swc.hsas.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;

/** The formula catalogue, editor keys and trees, names for stored expressions, fetch-config entries. */
class FormulaDataServiceHelperTest extends StandInTest {

    /**
     * Each item carries both a name, which the formula text uses, and a unique code, which the
     * parsed form uses.
     */
    private static final String ITEMS = "'hsbs_statisticstag':[{'id':3000000111,'number':'T1','name':'Pay'}],"
            + "'hsbs_salaryitem':["
            + "{'id':3000000201,'number':'S1','name':'Base','uniquecode':'SL01','status':'C','enable':'1','calblock':'0','areatype':'1','statisticstag':3000000111,'datatype':1020},"
            + "{'id':3000000202,'number':'S2','name':'Old','uniquecode':'SL02','status':'C','enable':'0','calblock':'0','areatype':'1','datatype':1020}],"
            + "'hsbs_bizitemprop':[{'id':3000000211,'number':'P1','name':'Days','datatype':1020,'propuniquecode':'P01'}],"
            + "'hsbs_bizitem':[{'id':3000000221,'number':'B1','name':'Bonus','uniquecode':'BS01','status':'C','enable':'1','areatype':'1',"
            + "'classification':'0','bizitempropentry':[{'bizitemprop':3000000211}]}],"
            + "'hsbs_funcdefine':[{'id':3000000231,'number':'F1','name':'MAX','uniquecode':'FC01','status':'C','enable':'1'}],"
            + "'hsas_datagrade':[{'id':3000000241,'number':'DG01','name':'Level','uniquecode':'DGU1','status':'C','enable':'1','iscurrentversion':'1',"
            + "'conditionentryidentify':[{'conditionitemname':'Age','conditionid':3000000242}],"
            + "'resultentryidentify':[{'resultitemname':'Rate','resultid':3000000243}]}],"
            + "'hsas_formula':[{'id':3000000301,'number':'FM1','name':'F','usetype':'0','salaryitem':3000000201,"
            + "'originalexp':'RESULT = FC[MAX](SL[Base], BS[Bonus].[Days]) * BR[Level].[Rate]'}]";

    @Test
    void buildsTheCatalogueThatParsingAndTheEditorUse() throws Exception {
        seed("{'store':{" + ITEMS + "}}");
        DynamicObject formula = BusinessDataServiceHelper.loadSingle(3000000301L, "hsas_formula");

        // Maps a group key such as salaryitemkey to name keys, and each name key to that item's
        // properties.
        Map<String, Map<String, Map<String, Object>>> data =
                FormulaDataServiceHelper.getAllItemDataForSubmit(formula, "hsas", "formula_0");

        // Only Base is listed, because S2 has enable 0.
        assertEquals(Collections.singleton("Base"), data.get("salaryitemkey").keySet());
        // Business item properties are keyed as the item name, then _@_, then the property name.
        assertEquals("P01", data.get("bspropitemkey").get("Bonus_@_Days").get("uniquecode"));
        // Data-grade results are keyed as grade and result name, and their id joins the grade
        // number and the result id.
        assertEquals("DG01_3000000243", data.get("dmkey").get("Level_Rate").get("id"));
        // the standard items and adjustment properties need a licence, which the stand-in refuses
        assertFalse(data.containsKey("sditemkey"));
        // The editor keys hold each item in bracketed prefix form, with a property as a bare
        // .[name].
        List<?> itemKey = (List<?>) FormulaDataServiceHelper.getEditorKey(null, data, formula).get("itemKey");
        assertTrue(itemKey.containsAll(Arrays.asList("SL[Base]", "FC[MAX]", "BS[Bonus]", "BR[Level]", ".[Days]")));
        List<TreeNode> tree = FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, true, data);
        // Salary items are grouped under the name of their statistics tag.
        assertEquals("Pay", tree.get(0).getChildren().get(0).getText());
        // no attendance-integration parameter: the business items' groups sit under the root
        TreeNode bs = FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, true, data).get(0);
        // Business items sit two levels down: under a group node, then the item node.
        assertEquals("Bonus", bs.getChildren().get(0).getChildren().get(0).getText());

        FormulaInfo info = new FormulaParseService().parseFormula(formula, data);
        // Each name becomes its unique code. For example, SL[Base] becomes SL[SL01], and a grade
        // result becomes its result id, 3000000243.
        assertEquals("RESULT = FC[FC01](SL[SL01], BS[BS01].[P01]) * BR[DGU1].[3000000243]", info.getUniqueKeyCode());
    }

    @Test
    void showsStoredExpressionsWithCurrentNames() {
        // Adds the stored dependency fields and a unique-code expression that also mentions SL02.
        seed("{'store':{" + ITEMS.replace("'usetype':'0',", "'usetype':'0','dependonsitem':'SL01,SL02','dependonfunc':'FC01',"
                + "'bsitemprop':'P01','dependonbsitem':'BS01','dependondatagrade':'DGU1',"
                + "'uniquecodeexp':'RESULT = FC[FC01](SL[SL01], SL[SL02], BS[BS01].[P01]) * BR[DGU1].[3000000243]',") + "}}");

        Map<Long, String> exp = new FormulaDataServiceHelper().getCurrentLangFormulaExpForList(
                new HashSet<>(Collections.singleton(3000000301L)));

        // SL02 is disabled, so it is not in the catalogue: its name comes from the item itself
        assertEquals("RESULT = FC[MAX](SL[Base], SL[Old], BS[Bonus].[Days]) * BR[Level].[Rate]", exp.get(3000000301L));
    }

    @Test
    void findsTheFieldEntryBehindAFetchItem() {
        seed("{'store':{'hsbs_fetchitem':[{'id':3000000401,'uniquecode':'FT01','enable':'1'},{'id':3000000402,'uniquecode':'FT02','enable':'1'}],"
                + "'hsbs_fetchconfig':[{'id':3000000411,'enable':'1','fetchfieldentry':[{'id':3000000412,'field':'a'},{'id':3000000413,'field':'b'}]}],"
                + "'hsbs_custfetchconfig':[{'id':3000000421,'enable':'0','fetchfieldentry':[{'id':3000000422,'outputparam':'c'}]}],"
                + "'hsbs_fetchconfigitem':[{'fetchitem':3000000401,'enable':'1','configtype':'0','fetchconfig':3000000411,'fetchfieldentry':3000000413},"
                + "{'fetchitem':3000000402,'enable':'1','configtype':'2','custfetchconfig':3000000421,'fetchfieldentry':3000000422}]}}");

        // FT01 is linked through config type 0 to config 3000000411 and its entry 3000000413.
        DynamicObjectCollection entry = FormulaDataServiceHelper.getFetchConfigEntryByUniqueCode("FT01");

        // Only the linked entry comes back, not both entries of the config.
        assertEquals(1, entry.size());
        assertEquals("b", entry.get(0).getString("field"));
        // a disabled custom config or an unknown item gives nothing
        assertNull(FormulaDataServiceHelper.getFetchConfigEntryByUniqueCode("FT02"));
        assertNull(FormulaDataServiceHelper.getFetchConfigEntryByUniqueCode("FT09"));
    }

    @Test
    void givesTheConfiguredFormulaExample() {
        // Before any example is seeded, the default message is returned.
        assertEquals("没有配置公式示例。", FormulaItemOrFuncTreeHelper.getFormulaExample());
        seed("{'store':{'hsbs_formulaexample':[{'id':3000000501,'status':'C','enable':'1','formulacontent':'RESULT = 1'}]}}");
        // Once an example with status C and enable 1 exists, its content is returned as stored.
        assertEquals("RESULT = 1", FormulaItemOrFuncTreeHelper.getFormulaExample());
    }
}
