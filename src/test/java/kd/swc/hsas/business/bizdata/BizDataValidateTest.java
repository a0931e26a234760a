/*
 * Tests BizDataNewServiceHelper's checking of business data values against their item and the
 * item's properties, and its reading of item definitions by number. Rows are plain maps of code,
 * item id and value, with optional currency, payroll group, encryption flag and property list.
 * getBizItemProp(params) is always called first and its result passed to validateDataValue, so the
 * two calls go in that order. Each row comes back with status 1 or an error code, and property
 * failures are listed under "propErrorInfo". The seed gives each item kind its limits, length,
 * scale, range, date window and allowed currencies, so each expected code can be traced to one
 * limit.
 */
package kd.swc.hsas.business.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;

/** Business data values checked against their business item and its properties, and item definitions read by number. */
class BizDataValidateTest extends StandInTest {

    /**
     * Item ids as seeded: DISABLED has enable '0', CLASSIFIED classification '1', and WIDE_NUM has
     * neither a minimum nor a maximum.
     */
    private static final long TEXT = 3000001101L;
    private static final long NUM = 3000001102L;
    private static final long DATE = 3000001103L;
    private static final long AMOUNT = 3000001104L;
    private static final long DISABLED = 3000001105L;
    private static final long CLASSIFIED = 3000001106L;
    private static final long WIDE_NUM = 3000001107L;
    private static final long CNY = 3000001201L;
    private static final long JPY = 3000001202L;
    /**
     * Property ids: P_DISABLED has enable '0' and P_OTHER is not among TEXT's property entries.
     */
    private static final long P_TEXT = 3000001401L;
    private static final long P_DATE = 3000001402L;
    private static final long P_NUM = 3000001403L;
    private static final long P_DISABLED = 3000001404L;
    private static final long P_OTHER = 3000001405L;

    @BeforeEach
    void seedItems() {
        // Currencies differ in precision (CNY 2, JPY 0); payroll group 3000001302 is not the
        // current version; TEXT lists three properties plus one empty entry.
        seed("{'store':{'bd_currency':[{'id':3000001201,'number':'CNY','name':'人民币','amtprecision':2},"
                + "{'id':3000001202,'number':'JPY','name':'日元','amtprecision':0}],"
                + "'hsas_payrollgrp':[{'id':3000001301,'status':'C','enable':'1','iscurrentversion':'1'},"
                + "{'id':3000001302,'status':'C','enable':'1','iscurrentversion':'0'}],"
                + "'hsbs_bizitemprop':["
                + "{'id':3000001401,'number':'PT','name':'备注','datatype':1030,'datalength':3,'status':'C','enable':'1'},"
                + "{'id':3000001402,'number':'PD','name':'生效日','datatype':1050,'earliestdate':'2024-01-01','status':'C','enable':'1'},"
                + "{'id':3000001403,'number':'PN','name':'系数','datatype':1010,'scalelimit':'1','isminvalnull':'1',"
                + "'ismaxvalnull':'0','maxvalue':10,'status':'C','enable':'1'},"
                + "{'id':3000001404,'number':'PX','name':'停用','datatype':1030,'datalength':9,'status':'C','enable':'0'},"
                + "{'id':3000001405,'number':'PO','name':'其他','datatype':1030,'datalength':9,'status':'C','enable':'1'}],"
                + "'hsbs_bizitem':["
                + "{'id':3000001101,'number':'T01','name':'说明','datatype':1030,'datalength':5,'status':'C','enable':'1',"
                + "'classification':'0','bizitempropentry':[{'bizitemprop':3000001401},{'bizitemprop':3000001402},"
                + "{'bizitemprop':3000001403},{}]},"
                + "{'id':3000001102,'number':'N01','name':'天数','datatype':1010,'scalelimit':'2','isminvalnull':'0',"
                + "'minvalue':0,'ismaxvalnull':'0','maxvalue':100,'status':'C','enable':'1','classification':'0'},"
                + "{'id':3000001103,'number':'D01','name':'日期','datatype':1050,'earliestdate':'2024-01-01',"
                + "'lastdate':'2024-12-31','status':'C','enable':'1','classification':'0'},"
                + "{'id':3000001104,'number':'A01','name':'奖金','datatype':1020,'currency':[{'fbasedataid':3000001201}],"
                + "'status':'C','enable':'1','classification':'0'},"
                + "{'id':3000001105,'number':'X01','datatype':1030,'datalength':5,'status':'C','enable':'0','classification':'0'},"
                + "{'id':3000001106,'number':'X02','datatype':1030,'datalength':5,'status':'C','enable':'1','classification':'1'},"
                + "{'id':3000001107,'number':'N02','datatype':1010,'isminvalnull':'1','ismaxvalnull':'1','status':'C',"
                + "'enable':'1','classification':'0'}]}}");
    }

    private static Map<String, Object> row(String code, long item, String value) {
        Map<String, Object> row = new HashMap<>();
        row.put("bizdatacode", code);
        row.put("bizitemid", item);
        row.put("value", value);
        return row;
    }

    /**
     * Puts into the given map and returns that same map, so it can wrap row(...) inline.
     */
    private static Map<String, Object> with(Map<String, Object> row, String key, Object value) {
        row.put(key, value);
        return row;
    }

    private static Map<String, Object> prop(long id, String value) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("bizitempropid", id);
        prop.put("propvalue", value);
        return prop;
    }

    /** The error code of each row in order ("ok" for a row that passed). */
    @SuppressWarnings("unchecked")
    private static List<String> validate(Map<String, Object>... rows) {
        List<Map<String, Object>> params = Arrays.asList(rows);
        BizDataNewServiceHelper helper = new BizDataNewServiceHelper();
        Map<String, Object> response = helper.validateDataValue(params, helper.getBizItemProp(params));
        assertEquals(Boolean.TRUE, response.get("success"));
        List<String> codes = new ArrayList<>();
        for (Map<String, Object> result : (List<Map<String, Object>>) response.get("result")) {
            codes.add(Integer.valueOf(1).equals(result.get("status")) ? "ok" : (String) result.get("errorcode"));
        }
        return codes;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> validateOne(Map<String, Object> row) {
        BizDataNewServiceHelper helper = new BizDataNewServiceHelper();
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(row);
        return ((List<Map<String, Object>>) helper.validateDataValue(params, helper.getBizItemProp(params)).get("result")).get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void eachRowIsCheckedAgainstItsItemAndReportedInOrder() {
        List<Map<String, Object>> params = Arrays.asList(row("B1", TEXT, "abc"),
                with(row("B2", AMOUNT, "12.345"), "currencyid", CNY), row("B3", NUM, "120"));
        BizDataNewServiceHelper helper = new BizDataNewServiceHelper();

        // B2 has three decimals against CNY's precision of 2; B3's 120 is over NUM's maximum of
        // 100.
        Map<String, Object> response = helper.validateDataValue(params, helper.getBizItemProp(params));

        List<Map<String, Object>> result = (List<Map<String, Object>>) response.get("result");
        assertEquals(3, result.size());
        // Results follow input order and echo the code; a passing row has status 1 and no error
        // code.
        assertEquals("B1", result.get(0).get("bizdatacode"));
        assertEquals(1, result.get(0).get("status"));
        assertNull(result.get(0).get("errorcode"));
        assertEquals(0, result.get(1).get("status"));
        assertEquals("1097", result.get(1).get("errorcode"));
        assertEquals("小数位数超出币别精度。", result.get(1).get("errormsg"));
        assertEquals(AMOUNT, result.get(1).get("bizitemid"));
        assertEquals("1092", result.get(2).get("errorcode"));
    }

    @Test
    void theItemMustBeUsableAndAGivenPayrollGroupCurrent() {
        // A disabled item, a classification '1' item and an unknown id all give 1021; a payroll
        // group that is not current gives 1043, while a current one or 0 passes.
        assertEquals(Arrays.asList("1021", "1021", "1021", "1043", "ok", "ok"), validate(row("C1", DISABLED, "a"),
                row("C2", CLASSIFIED, "a"), row("C3", 3000001199L, "a"),
                with(row("C4", TEXT, "a"), "calpayrollid", 3000001302L),
                with(row("C5", TEXT, "a"), "calpayrollid", 3000001301L), with(row("C6", TEXT, "a"), "calpayrollid", 0L)));
    }

    @Test
    void textIsLimitedInLengthAndTakesNoCurrency() {
        // A currency on a text item gives 1088; "abcdef" is six characters against datalength 5,
        // so 1090; five characters pass.
        assertEquals(Arrays.asList("1088", "1090", "ok"), validate(with(row("T1", TEXT, "a"), "currencyid", CNY),
                row("T2", TEXT, "abcdef"), row("T3", TEXT, "abcde")));
    }

    @Test
    void numbersAreCheckedForFormatScaleRangeAndDigits() {
        // "12a" fails to parse (1091); 1.234 exceeds scalelimit 2 (1096); 100.01 and -1 fall
        // outside 0 to 100 (1092) while 100.00 passes at the bound; WIDE_NUM rejects 14 integer
        // digits (1104) but takes 13 with a fraction; a currency gives 1088.
        assertEquals(Arrays.asList("1091", "1096", "1092", "1092", "ok", "1104", "ok", "1088"), validate(
                row("N1", NUM, "12a"), row("N2", NUM, "1.234"), row("N3", NUM, "100.01"), row("N4", NUM, "-1"),
                row("N5", NUM, "100.00"), row("N6", WIDE_NUM, "12345678901234"), row("N7", WIDE_NUM, "-1234567890123.5"),
                with(row("N8", NUM, "1"), "currencyid", CNY)));
    }

    @Test
    void datesMustBeValidAndWithinTheItemsWindow() {
        // Month 13 and a date without dashes fail to parse; the last days outside 2024-01-01 to
        // 2024-12-31 give 1093, and both bounds themselves pass.
        assertEquals(Arrays.asList("1091", "1091", "1093", "1093", "ok", "ok"), validate(row("D1", DATE, "2024-13-01"),
                row("D2", DATE, "20240101"), row("D3", DATE, "2023-12-31"), row("D4", DATE, "2025-01-01"),
                row("D5", DATE, "2024-01-01"), row("D6", DATE, "2024-12-31")));
    }

    @Test
    void amountsNeedAnAllowedCurrencyAndItsPrecision() {
        // A non-number gives 1091, no currency 1094, and JPY, not in A01's currency list, 1095;
        // 12.34 in CNY fits precision 2.
        assertEquals(Arrays.asList("1091", "1094", "1095", "ok"), validate(row("A1", AMOUNT, "abc"), row("A2", AMOUNT, "1"),
                with(row("A3", AMOUNT, "1"), "currencyid", JPY), with(row("A4", AMOUNT, "12.34"), "currencyid", CNY)));
    }

    @Test
    void encryptedValuesAreCheckedDecoded() {
        String encoded = Base64.getEncoder().encodeToString("abcdef".getBytes(StandardCharsets.UTF_8));
        // Flagged values are Base64-decoded before checking: the six decoded characters exceed
        // length 5, and "%%%" does not decode (1091). The same text unflagged is three characters
        // and passes.
        assertEquals(Arrays.asList("1090", "1091", "ok"), validate(with(row("E1", TEXT, encoded), "isencrypted", "true"),
                with(row("E2", TEXT, "%%%"), "isencrypted", "true"), with(row("E3", TEXT, "%%%"), "isencrypted", "false")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void propertiesMustBelongToTheItemOnceAndHoldValidValues() {
        // P_DISABLED and P_OTHER fail as not belonging (1102) and P_TEXT passes; only the disabled
        // property's error lacks a number, the other's carries "PO".
        Map<String, Object> foreign = validateOne(with(row("P1", TEXT, "a"), "propdatalist",
                Arrays.asList(prop(P_DISABLED, "x"), prop(P_OTHER, "y"), prop(P_TEXT, "z"))));
        assertEquals("1102", foreign.get("errorcode"));
        List<Map<String, Object>> errors = (List<Map<String, Object>>) foreign.get("propErrorInfo");
        assertEquals(2, errors.size());
        assertEquals(P_DISABLED, errors.get(0).get("bizitempropid"));
        assertFalse(errors.get(0).containsKey("bizitempropnumber"));
        assertEquals("PO", errors.get(1).get("bizitempropnumber"));

        // One property given three times yields 1098 with two property errors, the first coded
        // 1085.
        Map<String, Object> repeated = validateOne(with(row("P2", TEXT, "a"), "propdatalist",
                Arrays.asList(prop(P_TEXT, "x"), prop(P_TEXT, "toolong"), prop(P_TEXT, "y"))));
        assertEquals("1098", repeated.get("errorcode"));
        errors = (List<Map<String, Object>>) repeated.get("propErrorInfo");
        assertEquals(2, errors.size());
        assertEquals("1085", errors.get(0).get("errorcode"));

        // "abcd" exceeds PT's length 3, 2023-12-31 precedes PD's earliest date, and 1.25 exceeds
        // PN's scalelimit 1.
        Map<String, Object> values = validateOne(with(row("P3", TEXT, "a"), "propdatalist", Arrays.asList(
                prop(P_TEXT, "abcd"), prop(P_DATE, "2023-12-31"), prop(P_NUM, "1.25"))));
        assertEquals("1098", values.get("errorcode"));
        List<String> codes = new ArrayList<>();
        for (Map<String, Object> error : (List<Map<String, Object>>) values.get("propErrorInfo")) {
            codes.add(error.get("bizitempropnumber") + ":" + error.get("errorcode"));
        }
        assertEquals(Arrays.asList("PT:1090", "PD:1093", "PN:1096"), codes);

        // 11 is over PN's maximum 10 and 2024-02-30 is not a date; in P6, "abc" fits length 3,
        // PD's earliest date itself passes, and -3.5 passes because PN has no minimum.
        assertEquals(Arrays.asList("1098", "1098", "ok"), validate(
                with(row("P4", TEXT, "a"), "propdatalist", Arrays.asList(prop(P_NUM, "11"))),
                with(row("P5", TEXT, "a"), "propdatalist", Arrays.asList(prop(P_DATE, "2024-02-30"))),
                with(row("P6", TEXT, "a"), "propdatalist", Arrays.asList(prop(P_TEXT, "abc"), prop(P_DATE, "2024-01-01"),
                        prop(P_NUM, "-3.5")))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void itemDefinitionsAreReadByNumberWhateverTheirStatus() {
        // R01 has status 'A' and enable '0', yet is still returned below; its minimum 1.005 has
        // three decimals against a scalelimit of 2.
        seed("{'store':{'hsbs_bizitem':[{'id':3000001108,'number':'R01','name':'补贴','datatype':1010,'cycle':'0',"
                + "'scalelimit':'2','minvalue':1.005,'maxvalue':99.5,'earliestdate':'2024-01-01','status':'A','enable':'0',"
                + "'currency':[{'fbasedataid':3000001201},{'fbasedataid':3000001202}]}]}}");

        List<Map<String, Object>> items = new BizDataNewServiceHelper().getBizItemInfoByNumbers("R01,T01,ZZZ");

        // R01 and T01 are found and the unknown ZZZ is dropped without an entry.
        assertEquals(2, items.size());
        Map<String, Map<String, Object>> byNumber = new HashMap<>();
        for (Map<String, Object> item : items) {
            byNumber.put((String) item.get("bizitemnumber"), item);
        }
        Map<String, Object> r01 = byNumber.get("R01");
        assertEquals(3000001108L, r01.get("bizitemid"));
        // cycle '0' reads as FALSE; T01 has no cycle in the seed and reads as TRUE.
        assertEquals(Boolean.FALSE, r01.get("cycle"));
        // 1.005 is rounded to the scalelimit of 2, giving 1.01, and 99.5 is widened to 99.50.
        assertEquals(new BigDecimal("1.01"), r01.get("inputminval"));
        assertEquals(new BigDecimal("99.50"), r01.get("inputmaxval"));
        assertEquals("2024-01-01", r01.get("earliestdate"));
        // A date limit that is not set gets no key at all, and neither does an empty property
        // list.
        assertFalse(r01.containsKey("lastdate"));
        assertEquals("0", r01.get("enable"));
        assertEquals(1010L, r01.get("datatypeid"));
        List<Map<String, Object>> currencies = (List<Map<String, Object>>) r01.get("currencylist");
        // Currencies keep the order of the item's entries, CNY before JPY.
        assertEquals("CNY", currencies.get(0).get("currencynumber"));
        assertEquals(JPY, currencies.get(1).get("currencyid"));
        assertFalse(r01.containsKey("bizitemproplist"));

        Map<String, Object> t01 = byNumber.get("T01");
        assertEquals(Boolean.TRUE, t01.get("cycle"));
        // T01 has no minimum, so no "inputminval" key is written.
        assertFalse(t01.containsKey("inputminval"));
        List<Map<String, Object>> props = (List<Map<String, Object>>) t01.get("bizitemproplist");
        // the entry row without a property is left out
        assertEquals(3, props.size());
        assertEquals("备注", props.get(0).get("bizitempropname"));
    }
}
