/*
 * Checks that FormulaParseService turns a stored formula record and a name catalogue into a
 * FormulaInfo. The FormulaInfo holds the reformatted source text, the same text with item names
 * swapped for unique codes, the parsed nodes and the target salary item. Each test loads the one
 * seeded formula record through formula(), which overwrites its use type and expression before
 * parsing. Further tests call FormulaFormatHelper on split nodes directly, and
 * FormulaOperatorUtils for editor snippets.
 */
package kd.swc.hsas.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.formula.helper.FormulaFormatHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.business.formula.utils.FormulaOperatorUtils;
import kd.swc.hsas.common.formula.vo.FormulaInfo;

/** Parsing a formula record: tokens, names to unique codes, syntax; the indenting formatter; snippets. */
class FormulaParseServiceTest extends StandInTest {

    /**
     * Runs before each test, so every formula() call finds record 3000000301 linked to the salary
     * item with unique code SLNET.
     */
    @BeforeEach
    void seedFormula() {
        seed("{'store':{'hsbs_salaryitem':[{'id':3000000201,'name':'Net','uniquecode':'SLNET','datatype':1020}],"
                + "'hsas_formula':[{'id':3000000301,'boid':0,'name':'F1','salaryitem':3000000201}]}}");
    }

    /**
     * Loads the seeded record fresh on each call and sets usetype and originalexp. Use type "5"
     * also loses its salary item link, and that is the case the rejection test expects to fail.
     */
    private static DynamicObject formula(String usetype, String exp) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(3000000301L, "hsas_formula");
        obj.set("usetype", usetype);
        obj.set("originalexp", exp);
        if ("5".equals(usetype)) {
            obj.set("salaryitem", null);
        }
        return obj;
    }

    /**
     * Builds the lookup handed to parseFormula, where each key maps a display name to a row
     * holding its uniquecode, so SL[Base] becomes SL[SL01] and FC[MAX] becomes FC[FC01]. Two-part
     * references are looked up by both names joined with "_", so BS[Bonus].[Days] finds
     * "Bonus_@_Days" and gets P01. The dmkey row's resultId replaces the second bracket, which
     * turns BR[Level].[Rate] into BR[DG01].[1001].
     */
    private static Map<String, Map<String, Map<String, Object>>> catalogue() {
        Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
        data.put("salaryitemkey", items("Base", "SL01"));
        data.put("bsitemkey", items("Bonus", "BS01"));
        data.put("bsattitemkey", items("Leave", "BS02"));
        data.put("bspropitemkey", items("Bonus_@_Days", "P01"));
        data.put("funcKey", items("MAX", "FC01"));
        Map<String, Map<String, Object>> dm = items("Level_Rate", "DG01");
        dm.get("Level_Rate").put("resultId", "1001");
        data.put("dmkey", dm);
        // spitemkey and ftitemkey are present but empty, so those categories resolve no names.
        for (String key : new String[] {"spitemkey", "ftitemkey"}) {
            data.put(key, new HashMap<>());
        }
        return data;
    }

    /**
     * Wraps one name-to-code pair in the nested map shape; the inner map stays mutable so
     * catalogue() can add resultId afterwards.
     */
    private static Map<String, Map<String, Object>> items(String name, String code) {
        Map<String, Object> item = new HashMap<>();
        item.put("uniquecode", code);
        Map<String, Map<String, Object>> map = new HashMap<>();
        map.put(name, item);
        return map;
    }

    @Test
    void parsesAFormulaIntoNodesAndUniqueKeyText() throws Exception {
        // The input has spaces inside brackets, a call split over two lines and leading spaces
        // before RESULT. The expected original code below shows these collapsed into one-line
        // statements with a single space after each comma.
        String exp = "// net pay\nNUM VR[x] = FC[MAX]( SL[ Base ] ,\n  BS[Leave])\n"
                + "IF BS[Bonus].[Days] > 0 AND VR[x] > 1 THEN\n RESULT = VR[x] * BR[Level].[Rate]\nELSE RESULT = 0\nENDIF";

        FormulaInfo info = new FormulaParseService().parseFormula(formula("0", exp), catalogue());

        assertEquals("// net pay\nNUM VR[x] = FC[MAX](SL[Base], BS[Leave])\n"
                + "IF BS[Bonus].[Days] > 0 AND VR[x] > 1 THEN\nRESULT = VR[x] * BR[Level].[Rate]\nELSE RESULT = 0\nENDIF",
                info.getOriginalCode());
        // BS[Leave] takes BS02 from bsattitemkey while BS[Bonus] takes BS01 from bsitemkey, so one
        // prefix is resolved through more than one key; VR[x] names are left untouched.
        assertEquals("// net pay\nNUM VR[x] = FC[FC01](SL[SL01], BS[BS02])\n"
                + "IF BS[BS01].[P01] > 0 AND VR[x] > 1 THEN\nRESULT = VR[x] * BR[DG01].[1001]\nELSE RESULT = 0\nENDIF",
                info.getUniqueKeyCode());
        assertEquals(8, info.getOriginalNodes().size());
        // The leading // line is kept as a node of its own, flagged as a comment.
        assertTrue(info.getOriginalNodes().get(0).isCommontNode());
        assertEquals("3000000301", info.getId());
        // Use type "0" gives an "amount" item type, whereas use type "1" in the next test gives
        // "num".
        assertEquals("amount", info.getSalaryItem().getType());
        assertEquals("SLNET", info.getSalaryItem().getUniquecode());
    }

    @Test
    void batchFormulasTargetANumberAndNeedNoItem() throws Exception {
        // Use type "1" marks the formula as a prorate-item formula even though the expression is
        // only a constant.
        FormulaInfo info = new FormulaParseService().parseFormula(formula("1", "RESULT = 1"), catalogue());

        assertTrue(info.isProrateItemFormula());
        assertEquals("num", info.getSalaryItem().getType());
    }

    @Test
    void rejectsEmptyUnknownOrMalformedFormulas() {
        FormulaParseService service = new FormulaParseService();
        // Whitespace-only text fails before any syntax check, with the plain message asserted
        // next.
        Exception empty = assertThrows(Exception.class, () -> service.parseFormula(formula("0", " \n "), catalogue()));
        assertEquals("没有配置有效的公式内容。", empty.getMessage());
        assertThrows(KDBizException.class, () -> service.parseFormula(formula("5", "RESULT = 1"), catalogue()));

        String[][] cases = {
            {"RESULT = SL[Other]", "第1行：“Other”不存在或不可用。"},
            {"RESULT = 1\nIF SL[Base] > 1 THEN\nRESULT = 2", "第3行：IF缺少对应的ENDIF。"},
            {"IF SL[Base] > 1\nENDIF", "第2行语法错误：ENDIF"},
            {"ELSE RESULT = 1 ENDIF", "第1行语法错误：ELSE"},
            {"RESULT = VR[y]", "第1行语法错误：RESULT = VR[y]"},
            {"RESULT = (1 + 2", "第1行语法错误：RESULT = (1 + 2"},
            {"RESULT = \"abc", "第1行缺少“\"”。"},
        };
        for (String[] c : cases) {
            KDBizException ex = assertThrows(KDBizException.class, () -> service.parseFormula(formula("0", c[0]), catalogue()));
            // The input is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(c[1], ex.getMessage(), c[0]);
        }
    }

    @Test
    void formatsNestedConditionsWithFourSpacesPerLevel() {
        // Has two IFs nested on one line, an ELSEIF, and a comment line inside ELSE.
        String exp = "IF SL[a] > 1 THEN IF SL[b] > 1 THEN RESULT = 1 ENDIF\nELSEIF SL[a] > 0 THEN RESULT = 2\n"
                + "ELSE\n// none\nRESULT = 0 ENDIF";

        String text = FormulaFormatHelper.formatFormula(new FormulaSplitHelper().getOriginalNodes(exp));

        // Each IF, ELSEIF and ELSE starts its own line, with THEN on the next line. The body goes
        // four spaces deeper per nesting level, and the comment line stays unindented while the
        // RESULT after it is indented.
        assertEquals("IF SL[a] > 1\nTHEN\n    IF SL[b] > 1\n    THEN\n        RESULT = 1\n    ENDIF\n"
                + "ELSEIF SL[a] > 0\nTHEN\n    RESULT = 2\nELSE\n// none\n    RESULT = 0\nENDIF", text);
        // Empty text yields null rather than an empty string.
        assertNull(FormulaFormatHelper.formatFormula(new FormulaSplitHelper().getOriginalNodes("")));
    }

    @Test
    void editorSnippetsUseTheKeywords() {
        // Snippets join keyword parts with CRLF; a null key gives an empty string, while an
        // unknown key gives null.
        assertEquals("IF \r\n THEN \r\n ENDIF", FormulaOperatorUtils.getOperatorValue("condition_if"));
        assertEquals("RESULT = ", FormulaOperatorUtils.getOperatorValue("condition_result"));
        assertEquals("", FormulaOperatorUtils.getOperatorValue(null));
        assertNull(FormulaOperatorUtils.getOperatorValue("oper_unknown"));
    }
}
