/*
 * Checks PayrollGrpHelper.setFilter, which handles the F7 select event on a payroll group form.
 * With no country chosen it cancels the event and posts a country notification. With a country but
 * no org it cancels again and posts an org notification. With both chosen it leaves the event open
 * and puts a list filter on the event's ListShowParameter. The test then runs that filter against
 * seeded calculation styles to see which rows the list would show.
 */
package kd.swc.hsas.business.payrollgrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.DataModel;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** The F7 list of a payroll group form: opened only with a country and an org chosen, limited to the country. */
class PayrollGrpHelperTest extends StandInTest {

    @Test
    void theListNeedsCountryAndOrgAndShowsTheCountrysRows() {
        // Style 001 belongs to the chosen country 301. Style 002 belongs to country 302 but has
        // areatype '1'. Style 003 belongs to country 302 with areatype '0', and it is the only row
        // the filter drops.
        seed("{'store':{'hsas_salarycalcstyle':[{'id':3000000001,'country':3000000301,'areatype':'0'},"
                + "{'id':3000000002,'country':3000000302,'areatype':'1'},{'id':3000000003,'country':3000000302,'areatype':'0'}]}}");
        DataModel model = new DataModel("hsas_payrollgrp");
        FormView view = new FormView("p1", new FormShowParameter(), model);

        assertTrue(select(view).isCancel());
        model.getDataEntity().set("country", 3000000301L);
        assertTrue(select(view).isCancel());
        // Each cancelled call adds one notification: the first call names the missing country, the
        // second the missing org.
        assertEquals(Arrays.asList("error: 请先选择国家/地区", "error: 请先选择算发薪管理组织。"), view.getNotifications());

        model.getDataEntity().set("org", 3000000101L);
        BeforeF7SelectEvent event = select(view);
        assertFalse(event.isCancel());
        QFilter filter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getFilter();
        List<Long> shown = new ArrayList<>();
        // Runs the filter the helper produced against the seeded styles, ordered by id, so the
        // assertion below can compare a plain list.
        for (DynamicObject row : new SWCDataServiceHelper("hsas_salarycalcstyle").query("id", new QFilter[] {filter}, "id")) {
            shown.add(row.getLong("id"));
        }
        assertEquals(Arrays.asList(3000000001L, 3000000002L), shown);
    }

    /**
     * Builds a fresh event on each call, so the cancel flag and list parameter set by an earlier
     * call do not carry over to the next.
     */
    private static BeforeF7SelectEvent select(FormView view) {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view, new ListShowParameter());
        PayrollGrpHelper.setFilter(event, view);
        return event;
    }
}
