/*
 * Exercises AgencyPayHelper's pay-detail filter and its payroll-group permission check. selected()
 * runs the QFilter built by getQFilterByCashSystem against hsas_paydetail through
 * SWCDataServiceHelper, so each test compares the ids the filter lets through. detail() gives one
 * baseline row that passes every condition, and each seeded row overrides a single field, so the
 * row that drops out shows which condition excludes it. validateGrpPerm is checked against bills
 * whose payroll groups were first written by setPayRollGroups and saved.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CashIntergrationNewEnum;

/** Which pay details may still go onto an agency-pay bill. */
class AgencyPayHelperTest extends StandInTest {

    /** A payable detail of org 3000000701 and group 3000000801 paid through the SKY system, with overrides. */
    private static String detail(long id, String overrides) {
        // Baseline row. The overrides are appended after the defaults, and the seeded rows depend
        // on the later value of a repeated key such as 'paystate' taking effect.
        return "{'id':" + id + ",'paystate':'1','agencypaystate':'0','bankofferstatus':'1','onholdstatus':'1',"
                + "'abandonedstatus':false,'ismustbankcard':true,'perbankcard':3000001201,'org':3000000701,"
                + "'payrollgroup':3000000801,'paysubjecthis':3000000901" + overrides + "}";
    }

    /**
     * Collects into a TreeSet so the ids compare sorted, whatever order the query returns them in.
     */
    private static Set<Long> selected(QFilter filter) {
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_paydetail").query("id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void onlyUnpaidFreeDetailsOfTheBillsOrgGroupAndCashSystemAreSelected() {
        // Twelve detail rows with one override each. 411 is the baseline, and 412 to 415 change
        // the agency-pay, bank-offer, on-hold and abandoned states. 416 and 417 point at
        // account-modify bills in status 'B' and 'E'. 418 and 419 have no bank card, with a card
        // required or not. 420 uses the KINGDEE pay subject, 421 another org and 422 another pay
        // state.
        seed("{'store':{'hsbs_financermethod':[{'id':" + CashIntergrationNewEnum.SKY.getId() + "},{'id':"
                + CashIntergrationNewEnum.KINGDEE.getId() + "}],"
                + "'hsbs_paysubject':[{'id':3000000901,'cashintergrationsys':" + CashIntergrationNewEnum.SKY.getId()
                + "},{'id':3000000902,'cashintergrationsys':" + CashIntergrationNewEnum.KINGDEE.getId() + "}],"
                + "'hsbs_perbankcard':[{'id':3000001201}],"
                + "'hsas_acctmodifybill':[{'id':3000001801,'billstatus':'B'},{'id':3000001802,'billstatus':'E'}],"
                + "'hsas_agencypaybill':[{'id':3000000601,'cashintergrationsys':" + CashIntergrationNewEnum.SKY.getId() + "}],"
                + "'hsas_paydetail':[" + String.join(",", detail(3000000411L, ""),
                detail(3000000412L, ",'agencypaystate':'1'"), detail(3000000413L, ",'bankofferstatus':'3'"),
                detail(3000000414L, ",'onholdstatus':'2'"), detail(3000000415L, ",'abandonedstatus':true"),
                detail(3000000416L, ",'acctmodifybill':3000001801"), detail(3000000417L, ",'acctmodifybill':3000001802"),
                detail(3000000418L, ",'perbankcard':0"), detail(3000000419L, ",'perbankcard':0,'ismustbankcard':false"),
                detail(3000000420L, ",'paysubjecthis':3000000902"), detail(3000000421L, ",'org':3000000702"),
                detail(3000000422L, ",'paystate':'5'")) + "]}}");

        // Given a bill id and its row, the filter also keeps only details whose pay subject uses
        // the bill's cash integration system, which is SKY here.
        QFilter skyBill = AgencyPayHelper.getQFilterByCashSystem(3000000601L, Collections.emptySet(),
                Collections.singletonList(3000000801L), 3000000701L, Store.get().findById("hsas_agencypaybill", 3000000601L));
        // With id 0 and no bill row, the cash-system condition drops nothing, as the extra 420
        // below shows.
        QFilter noBill = AgencyPayHelper.getQFilterByCashSystem(0L, Collections.emptySet(),
                Collections.singletonList(3000000801L), 3000000701L, null);

        // Only 411, 417 and 419 survive. 417 differs from the dropped 416 in its modify bill's
        // status ('E' against 'B'), and 419 differs from the dropped 418 in needing no card. Every
        // other override removes its row.
        assertEquals(new TreeSet<>(Arrays.asList(3000000411L, 3000000417L, 3000000419L)), selected(skyBill));
        // The same set plus 420, whose KINGDEE subject was dropped only by the bill's cash system.
        assertEquals(new TreeSet<>(Arrays.asList(3000000411L, 3000000417L, 3000000419L, 3000000420L)), selected(noBill));
    }

    @Test
    void aBillIsPermittedOnlyWhenTheUserMayUseEveryPayrollGroupOnIt() {
        seed("{'store':{'hsas_payrollgrp':[{'id':3000000801},{'id':3000000802}],"
                + "'hsas_agencypaybill':[{'id':3000000601},{'id':3000000602},{'id':3000000603}]}}");
        // Bill 601 gets both seeded groups, bill 602 gets group 3000000809, which has no
        // hsas_payrollgrp row, and bill 603 gets none.
        setGroups(3000000601L, 3000000801L, 3000000802L);
        setGroups(3000000602L, 3000000801L, 3000000809L);

        // The two strings are passed as given; the result maps each requested bill id to true or
        // false.
        Map<Long, Boolean> permitted = AgencyPayHelper.validateGrpPerm("/UHMBBGZQ65X", "47150e89000000ac",
                Arrays.asList(3000000601L, 3000000602L, 3000000603L));

        assertEquals(Boolean.TRUE, permitted.get(3000000601L));
        // One group without a permitted row is enough to refuse 602.
        assertEquals(Boolean.FALSE, permitted.get(3000000602L));
        // A bill with no groups at all is refused, not permitted by default.
        assertEquals(Boolean.FALSE, permitted.get(3000000603L));
    }

    private static void setGroups(long billId, Long... groupIds) {
        DynamicObject bill = Store.get().findById("hsas_agencypaybill", billId);
        // The LinkedHashSet keeps the groups in the order given, and the bill is saved afterwards
        // so the store holds the groups that validateGrpPerm is checked against.
        AgencyPayHelper.setPayRollGroups(bill, new LinkedHashSet<>(Arrays.asList(groupIds)));
        Store.get().save(new DynamicObject[] {bill});
    }
}
