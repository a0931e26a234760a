/*
 * Tests EmployeeTaxCNCoordHelper against the hrpi_employeetaxcn records of employee 1001. Each
 * test seeds the store with CoordSeed's people and bill text plus tax units and tax records, loads
 * change bill 3000002001, calls one helper method and checks the records left behind or the
 * filters returned. Seeds within a test build on each other, and a row seeded again under an
 * existing id takes the place of the old one. The tests cover saving a bill, matching it with
 * DefaultTaxCNOldMatcher, finding a tax unit from existing data, revoking a bill and building
 * field filters.
 */
package kd.swc.hsas.business.coordination;

import static kd.swc.hsas.business.coordination.CoordSeed.bill;
import static kd.swc.hsas.business.coordination.CoordSeed.loadBill;
import static kd.swc.hsas.business.coordination.CoordSeed.people;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** A change bill applied to, matched with and revoked from the employee's tax records. */
class EmployeeTaxCNCoordHelperTest extends StandInTest {

    /**
     * Two tax units and one credential type. The trailing comma is needed because taxBill appends
     * the bill text directly after this fragment.
     */
    private static final String TAX_PEOPLE = "'hbss_taxunit':[{'id':3000001201},{'id':3000001202}],"
            + "'hbss_credentialstype':[{'id':3000001211,'name':'ID card'}],";

    /** Records of employee 1001: unit 1201 on the assignment, unit 1202 on it and on another, one ended. */
    private static final String RECORDS = "'hrpi_employeetaxcn':["
            + "{'id':3000003001,'employee':3000001001,'assignment':3000001011,'taxunit':3000001201,'startdate':'2024-01-01','enddate':'2999-12-31','taxstatus':'1','iscurrentdata':'1'},"
            + "{'id':3000003002,'employee':3000001001,'assignment':3000001011,'taxunit':3000001202,'startdate':'2024-01-01','enddate':'2999-12-31','taxstatus':'1','iscurrentdata':'1'},"
            + "{'id':3000003003,'employee':3000001001,'assignment':3000001012,'taxunit':3000001202,'startdate':'2024-02-01','enddate':'2999-12-31','taxstatus':'1','iscurrentdata':'1'},"
            + "{'id':3000003004,'employee':3000001001,'assignment':3000001011,'taxunit':3000001201,'startdate':'2019-01-01','enddate':'2020-12-31','taxstatus':'1','iscurrentdata':'0'},"
            + "{'id':3000003009,'employee':3000001009,'assignment':3000001019,'taxunit':3000001201,'startdate':'2024-01-01','enddate':'2999-12-31','taxstatus':'1','iscurrentdata':'1'}]";

    /**
     * Builds one store document holding the people, the tax base data and bill 3000002001, whose
     * rule parameter gets id 3000002002. The primary flag goes to both isprimary_b and
     * isprimary_c, and 'employeev' 3000001001 is always added after the caller's entry text.
     */
    private static String taxBill(String primary, String taxEntry) {
        return "{'store':{" + people() + "," + TAX_PEOPLE + bill(3000002001L, primary, taxEntry + ",'employeev':3000001001") + "}}";
    }

    /**
     * Keeps the list order, so assertions on the result check the order as well as the ids.
     */
    private static List<Long> ids(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void aBillAddsATaxRecordAndOverwritesTheCurrentOneOfItsTaxUnit() {
        // A primary bill whose tax entry has unit 1201, start 2024-03-01 and taxpayer type 1. No
        // tax record exists yet, so this save has to add one.
        seed(taxBill("1", "'hrpi_employeetaxcn':[{'taxunit':3000001201,'startdate':'2024-03-01','taxpayertype':'1'}]"));
        // Re-seeds rule parameter 3000002002, the bill's coordruleparam (bill id + 1), with
        // credential type 1211 and number 110101 for the new record to pick up.
        seed("{'store':{'hpdi_empcoordruleparam':[{'id':3000002002,'employee':3000001001,'isprimary_b':'1','isprimary_c':'1',"
                + "'credentialstype_d':3000001211,'number_d':'110101'}]}}");

        // The context has no stage handlers, so only the helper's own steps run.
        Map<String, Object> result = EmployeeTaxCNCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"), String.valueOf(result.get("message")));
        // The store holds only the record this save added, so index 0 is that record.
        DynamicObject added = Store.get().all("hrpi_employeetaxcn").get(0);
        assertEquals(CoordSeed.ASSIGNMENT, added.getLong("assignment.id"));
        assertEquals(CoordSeed.EMPLOYEE, added.getLong("employee.id"));
        // The bill gives only a start date, yet the record is expected to end on the open date
        // 2999-12-31.
        assertEquals("2999-12-31", SWCDateTimeUtils.format(added.getDate("enddate"), "yyyy-MM-dd"));
        // The credential type name 'ID card' comes from hbss_credentialstype 1211, reached through
        // the rule parameter.
        assertEquals("ID card", added.getString("credentialstypename"));
        assertEquals("110101", added.getString("percrenumber"));

        // Adds the five RECORDS rows, among them 3001, the current unit-1201 record on assignment
        // 1011.
        seed("{'store':{" + RECORDS + "}}");
        result = EmployeeTaxCNCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"), String.valueOf(result.get("message")));
        // Six rows means the first save's record plus the five seeded ones, so this second save
        // wrote into an existing row and added none.
        assertEquals(6, Store.get().all("hrpi_employeetaxcn").size());
        DynamicObject overwritten = Store.get().findById("hrpi_employeetaxcn", 3000003001L);
        // Record 3001 takes the bill's start date 2024-03-01 and taxpayer type.
        assertEquals("2024-03-01", SWCDateTimeUtils.format(overwritten.getDate("startdate"), "yyyy-MM-dd"));
        assertEquals("1", overwritten.getString("taxpayertype"));
    }

    @Test
    void aBillOfANonPrimaryAssignmentLeavesTheTaxRecordsAlone() {
        // The same tax entry as before, but with the primary flags set to "0".
        seed(taxBill("0", "'hrpi_employeetaxcn':[{'taxunit':3000001201,'startdate':'2024-03-01','taxpayertype':'1'}]"));

        Map<String, Object> result = EmployeeTaxCNCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"));
        // The save reports success, yet no record is written for a non-primary bill.
        assertTrue(Store.get().all("hrpi_employeetaxcn").isEmpty());
    }

    @Test
    void theDefaultMatcherTakesTheBillsTaxUnitThenTheAssignmentThenTheOnlyUnit() {
        // This bill carries tax unit 1202 in taxunit_r91 and has no tax entry.
        seed(taxBill("1", "'taxunit_r91':3000001202"));
        seed("{'store':{" + RECORDS + "}}");
        DefaultTaxCNOldMatcher matcher = new DefaultTaxCNOldMatcher();

        // Employee 1001 has two current unit-1202 records, 3002 on assignment 1011 and 3003 on
        // 1012. Only 3003 is expected to match. The second argument is passed as null.
        assertEquals(Collections.singletonList(3000003003L), ids(EmployeeTaxCNCoordHelper
                .matchExistBizObject(loadBill(3000002001L), null, matcher).get("hrpi_employeetaxcn")));

        // Replaces the bill with one that names tax unit 1209, which has no tax record. The
        // matcher is then expected to find nothing rather than fall back to the assignment.
        seed("{'store':{'hpdi_verifbill':[{'id':3000002001,'coordruleparam':3000002002,'assignment':3000001011,"
                + "'employeev':3000001001,'taxunit_r91':3000001209}]}}");
        assertTrue(EmployeeTaxCNCoordHelper.matchExistBizObject(loadBill(3000002001L), null, matcher)
                .get("hrpi_employeetaxcn").isEmpty());

        // Rewrites record 3002 with tax status 2 and without iscurrentdata. With the bill still
        // naming unit 1209, the matcher is then expected to return 3002 alone.
        seed("{'store':{'hrpi_employeetaxcn':[{'id':3000003002,'employee':3000001001,'assignment':3000001011,"
                + "'taxunit':3000001202,'startdate':'2024-01-01','enddate':'2999-12-31','taxstatus':'2'}]}}");
        assertEquals(Collections.singletonList(3000003002L), ids(EmployeeTaxCNCoordHelper
                .matchExistBizObject(loadBill(3000002001L), null, matcher).get("hrpi_employeetaxcn")));
    }

    @Test
    void theTaxUnitOfAnAssignmentIsItsOnlyRecordsElseTheEmployeesOnlyOne() {
        seed("{'store':{" + TAX_PEOPLE + RECORDS + "}}");

        // Assignment 1012 has only record 3003, so that record's unit 1202 is returned as a tax
        // unit row.
        assertEquals(3000001202L, EmployeeTaxCNCoordHelper.getTaxunitFromExistsTaxData(3000001012L, CoordSeed.EMPLOYEE)
                .getLong("id"));
        // Assignment 1011 has records on units 1201 and 1202, and employee 1001 also spans both
        // units, so no single unit exists and the result is null.
        assertNull(EmployeeTaxCNCoordHelper.getTaxunitFromExistsTaxData(CoordSeed.ASSIGNMENT, CoordSeed.EMPLOYEE));
        // Assignment 1099 has no records. Employee 1009's only record, 3009, is on unit 1201, so
        // the employee fallback returns 1201.
        assertEquals(3000001201L, EmployeeTaxCNCoordHelper.getTaxunitFromExistsTaxData(3000001099L, 3000001009L)
                .getLong("id"));
    }

    @Test
    void revokingABillDeletesEveryTaxRecordOfTheEmployee() {
        // The bill has no tax entry. Revoking needs only the bill's employee.
        seed(taxBill("1", "'billno':'B1'"));
        seed("{'store':{" + RECORDS + "}}");

        Map<String, Object> result = EmployeeTaxCNCoordHelper.revokeBizObject(loadBill(3000002001L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"));
        // Four ids: records 3001 to 3004 of employee 1001, including the ended 3004 and 3003 on
        // another assignment.
        assertEquals(4, ((List<?>) ((Map<?, ?>) result.get("data")).get("successIds")).size());
        // Only 3009, which belongs to employee 1009, survives.
        assertEquals(Collections.singletonList(3000003009L), ids(Store.get().all("hrpi_employeetaxcn")));
    }

    @Test
    void fieldFiltersOfTheTaxRecordLimitTheOffersAsForTheSalaryFile() {
        seed("{'store':{" + people() + "}}");
        // Field keys prefixed with the tax record entity. The filters map is keyed by these exact
        // strings.
        List<String> keys = Arrays.asList("hrpi_employeetaxcn.payrollgroup.id", "hrpi_employeetaxcn.salarycalcstyle.id");

        // Both strategy values are expected to give the same counts here.
        for (String strategy : Arrays.asList("7", "1")) {
            Map<String, List<QFilter>> filters = EmployeeTaxCNCoordHelper.matchFilesForField(keys, 3000001071L, strategy, null, "hsas");
            // Both seeded payroll groups belong to org 3000001071, so both pass.
            assertEquals(2, Store.get().load("hsas_payrollgrp", "id", filters.get(keys.get(0)).toArray(new QFilter[0]), null, 0, -1).length);
            // Two styles pass: the shipped style 1030 and the seeded style 1091.
            assertEquals(2, Store.get().load("hsas_salarycalcstyle", "id", filters.get(keys.get(1)).toArray(new QFilter[0]), null, 0, -1).length);
        }
    }
}
