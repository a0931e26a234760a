/*
 * Tests the salary-file pages. It covers opening a file or one of its versions in the detail page,
 * finding the default currency, guarding the modification of sub-records, choosing whether a
 * sub-record opens for view or edit, and building the empty page. Opening starts from a list-page
 * view, and results are read back from that view as shown forms and notifications, which pile up
 * in call order. FILES is the shared seed: a current file SF01 with one earlier version, and a
 * current but abandoned file SF02, all of one employee.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.DataModel;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;

/** The salary file's detail page, its default currency, the guards of modifying sub-records, the empty page. */
class SalaryFilePagesTest extends StandInTest {

    /**
     * SF01's own currency (3000001102) differs from its payroll group's (3000001101), which lets
     * the tests tell which of the two a helper used.
     */
    private static final String FILES = "'hsbs_employee':[{'id':3000001001,'name':'Li Lei'}],"
            + "'bd_currency':[{'id':3000001101},{'id':3000001102}],'bd_country':[{'id':3000001081}],'bos_org':[{'id':3000001071}],"
            + "'hsas_payrollgrp':[{'id':3000001061,'currency':3000001101,'country':3000001081}],"
            + "'hsas_salaryfile':[{'id':3000002001,'boid':3000002001,'sourcevid':3000002011,'iscurrentversion':'1','number':'SF01',"
            + "'employee':3000001001,'org':3000001071,'payrollgroup':3000001061,'payrollregion':3000001081,'status':'C','currency':3000001102},"
            + "{'id':3000002011,'boid':3000002001,'iscurrentversion':'0','employee':3000001001,'payrollgroup':3000001061,'status':'C'},"
            + "{'id':3000002002,'boid':3000002002,'iscurrentversion':'1','number':'SF02','employee':3000001001,'status':'E'}]";

    /**
     * A view whose parent form is the salary file list. Its page id 'page1' becomes part of the
     * page id of any detail form opened from it.
     */
    private static FormView listPage() {
        FormShowParameter list = new FormShowParameter();
        list.setParentFormId("hsas_salaryfilelist");
        return new FormView("page1", list, null);
    }

    @Test
    void aFileOpensInItsDetailPageNamedAfterTheEmployee() {
        seed("{'store':{" + FILES + "}}");
        FormView view = listPage();

        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(3000002001L, view);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hsas_salaryfiledetailview", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The page id joins 'hsas', the list view's page id 'page1' and the file id 3000002001.
        assertEquals("hsaspage13000002001", shown.getPageId());
        assertEquals("薪资档案 - Li Lei", shown.getCaption());
        Map<String, Object> params = shown.getCustomParams();
        assertEquals("3000002001", params.get("salaryfileId"));
        assertEquals(Boolean.FALSE, params.get("ishispage"));
        // salaryFileVId carries the row's sourcevid, 3000002011, not the file id.
        assertEquals(3000002011L, params.get("salaryFileVId"));
        // The currency passed is the payroll group's (3000001101), not the file's own
        // (3000001102), and it is passed as a string.
        assertEquals("3000001101", params.get("currency"));
        assertEquals(3000001081L, params.get("regionId"));
        // Without the third argument the page opens editable, and this is passed as the string
        // 'false'.
        assertEquals("false", params.get("isOnlyView"));
    }

    @Test
    void aVersionOpensAsHistoryAndAMissingFileOnlyNotifies() {
        seed("{'store':{" + FILES + "}}");
        FormView view = listPage();

        // Id 3000002011 is the non-current version, so it opens as a history page, and 'true'
        // makes it view-only.
        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(3000002011L, view, "true");
        // An unknown id opens nothing and only adds an error notification, so the list of shown
        // forms stays at one.
        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(3000002999L, view);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("薪资档案历史 - Li Lei", shown.getCaption());
        assertEquals(Boolean.TRUE, shown.getCustomParam("ishispage"));
        assertEquals("fromHisAction", shown.getCustomParam("fromPage"));
        // This version row has no sourcevid, and salaryFileVId holds the opened row's own id.
        assertEquals(3000002011L, shown.getCustomParam("salaryFileVId"));
        assertEquals("true", shown.getCustomParam("isOnlyView"));
        assertEquals(1, view.getShownForms().size());
        assertEquals(Collections.singletonList("error: 数据不存在，可能已删除，请刷新列表。"), view.getNotifications());
    }

    @Test
    void theDefaultCurrencyIsThePayrollGroupsAndSalaryItemsAlreadyAddedAreFilteredOut() {
        seed("{'store':{" + FILES + ",'hsbs_salaryitem':[{'id':3000001201},{'id':3000001202},{'id':3000001203}]}}");
        // The default currency is resolved through the file's payroll group, so it is 3000001101
        // rather than the file's own 3000001102.
        assertEquals(3000001101L, SWCSalaryFileServiceHelper.getCurrencyId("3000002001"));
        // An empty id and an unknown id both give 0, not null.
        assertEquals(0L, SWCSalaryFileServiceHelper.getCurrencyId(""));
        assertEquals(0L, SWCSalaryFileServiceHelper.getCurrencyId("3000002999"));
        assertEquals("3000001101", SWCSalaryFileServiceHelper.getCurrencyIdInPayRollGroup("3000001061"));
        // An unknown payroll group gives null here, unlike the 0 returned by getCurrencyId.
        assertNull(SWCSalaryFileServiceHelper.getCurrencyIdInPayRollGroup("3000001062"));

        DataModel model = new DataModel("hsas_paysetting");
        // Row 0 gets a salary item and row 1 is left without one.
        model.createNewEntryRow("entryentity");
        model.setValue("salaryitem", 3000001201L, 0);
        model.createNewEntryRow("entryentity");
        FormShowParameter page = new FormShowParameter();
        page.setCustomParam("salaryfileId", "3000002001");
        // The page carries the file id as the salaryfileId custom parameter, and the helper uses
        // it to find the currency it writes into the entry rows.
        SWCSalaryFileServiceHelper.setCurrencyIntoEntryentity(new FormView(page, model), 2);

        // Only row 1 gets the group's currency. Row 0, which already has a salary item, keeps
        // currency 0.
        assertEquals(3000001101L, model.getEntryEntity("entryentity").get(1).getLong("currency.id"));
        assertEquals(0L, model.getEntryEntity("entryentity").get(0).getLong("currency.id"));
        // The filter leaves out salary items already in the entry rows, so of the three seeded
        // items only 3000001202 and 3000001203 remain.
        QFilter notAdded = SWCSalaryFileServiceHelper.filterSalaryItem(model);
        assertEquals(2, QueryServiceHelper.query("hsbs_salaryitem", "id", new QFilter[] {notAdded}).size());
    }

    @Test
    void modifyNeedsExactlyOneSelectedRecordOfAFileNotAbandonedAndNotItselfAbandoned() {
        // Among the pay settings, 3000003001 is usable, 3000003002 has datastatus -2, 3000003003
        // belongs to the abandoned SF02, and 3000003004 has no file.
        seed("{'store':{" + FILES + ",'hsas_paysetting':[{'id':3000003001,'salaryfile':3000002001,'datastatus':'1'},"
                + "{'id':3000003002,'salaryfile':3000002001,'datastatus':'-2'},{'id':3000003003,'salaryfile':3000002002,'datastatus':'1'},"
                + "{'id':3000003004,'datastatus':'1'}]}}");
        FormView view = listPage();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        BeforeDoOperationEventArgs none = new BeforeDoOperationEventArgs(view);
        // With no rows selected the check refuses and cancels the event.
        assertFalse(SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(none, view, rows, "hsas_paysettinglist"));
        // Two rows naming the same id, once as a long and once as a string, count as one selected
        // record, so the check passes.
        rows.addAll(Arrays.asList(new ListSelectedRow(3000003001L), new ListSelectedRow("3000003001")));
        assertTrue(SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(new BeforeDoOperationEventArgs(view), view, rows, "x"));
        rows.add(new ListSelectedRow(3000003002L));
        BeforeDoOperationEventArgs two = new BeforeDoOperationEventArgs(view);
        // A second, distinct id makes two records, which is refused because modify takes exactly
        // one.
        assertFalse(SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(two, view, rows, "hsas_paysettinglist"));
        assertTrue(none.isCancel() && two.isCancel());

        // Only 3000003001 passes. Each refusal cancels its own event and adds one tip, in the
        // order 3000003002, 3000003003, 3000003004.
        for (long id : new long[] {3000003001L, 3000003002L, 3000003003L, 3000003004L}) {
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(view);
            boolean ok = SalaryFileSubTableServiceHelper.verifyHisDataStatus(args, view, Store.get().findById("hsas_paysetting", id));
            assertEquals(id == 3000003001L, ok);
            assertEquals(!ok, args.isCancel());
        }
        // A null record is refused as well and adds its own tip.
        assertFalse(SalaryFileSubTableServiceHelper.verifyHisDataStatus(new BeforeDoOperationEventArgs(view), view, null));
        // Notifications pile up on the shared view in call order, so this one list checks every
        // refusal above, each exactly once.
        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "tip: 只能选中单条记录修改。", "tip: 无法修改废弃状态的数据。",
                "tip: 档案编号SF02：该档案已废弃，无法修改。", "tip: 档案编号不能为空。", "tip: 您选择的数据可能被删除。"),
                view.getNotifications());
    }

    @Test
    void aRecordSomeoneIsModifyingOpensForViewOthersForEdit() {
        // A bos_datamutex row in group 'modify' holds record 3000003011, while 3000003012 has no
        // such row.
        seed("{'store':{" + FILES + ",'hsas_itemgrpcfg':[{'id':3000003011,'boid':3000003011,'salaryfile':3000002001},"
                + "{'id':3000003012,'boid':3000003012,'salaryfile':3000002001}],"
                + "'bos_datamutex':[{'id':3000009001,'dataobjid':'3000003011','groupid':'modify','entitykey':'hsas_itemgrpcfg','userid':'3000000007'}]}}");

        BaseShowParameter locked = SalaryFileSubTableServiceHelper.getBaseShowParameter("3000003011", "hsas_itemgrpcfghis",
                Store.get().findById("hsas_itemgrpcfg", 3000003011L));
        BaseShowParameter free = SalaryFileSubTableServiceHelper.getBaseShowParameter("3000003012", "hsas_itemgrpcfghis",
                Store.get().findById("hsas_itemgrpcfg", 3000003012L));

        // The record held by the modify lock opens for view only, and the free one opens for edit.
        assertEquals(OperationStatus.VIEW, locked.getStatus());
        assertEquals(OperationStatus.EDIT, free.getStatus());
        assertEquals(ShowType.Modal, free.getOpenStyle().getShowType());
        // The custom params carry the owning file and, as strings, currency 3000001101 (the
        // payroll group's) and country 3000001081.
        assertEquals("3000002001", free.getCustomParam("salaryfileId"));
        assertEquals("3000001101", free.getCustomParam("currency"));
        assertEquals("3000001081", free.getCustomParam("country"));
        // The entity key is taken from the page key: 'hsas_paysettinghis_m' gives
        // 'hsas_paysetting'.
        assertEquals("hsas_paysetting", SalaryFileSubTableServiceHelper.getCurrEntity("hsas_paysettinghis_m"));
    }

    @Test
    void theEmptyPageShowsItsMessageAndHidesThePartOfTheOtherKind() {
        // The view-data page is placed into container 'flexpanel', while the new-data page is
        // given no target key.
        DefaultEmptyPage viewPage = new DefaultEmptyPage(DefaultEmptyPageEnum.VIEW_DATA_PAGE_TYPE, "flexpanel", ShowType.InContainer);
        viewPage.setShowMessage("nothing yet");
        DefaultEmptyPage newPage = new DefaultEmptyPage(DefaultEmptyPageEnum.NEW_DATA_PAGE_TYPE, null, ShowType.InContainer);
        // For the new-data page the message is a card name built from a status and an entity.
        newPage.setShowMessage(DefaultEmptyPage.buildCardNameValue("C", "hsas_paysetting"));

        FormView shownView = page(viewPage.getFormShowParameter());
        FormView shownNew = page(newPage.getFormShowParameter());

        assertEquals("flexpanel", viewPage.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("nothing yet", ((Label) shownView.getControl("nodatalblcontent")).getText());
        assertEquals(Boolean.FALSE, shownView.getVisible("flexpanelap"));
        assertEquals(DefaultEmptyPageEnum.VIEW_DATA_PAGE_TYPE.getImageUrl(), ((Image) shownView.getControl("image")).getUrl());
        // This is the card name for status C and pay settings. Status E, checked below, gives a
        // different wording.
        assertEquals("暂无发放设置", ((Label) shownNew.getControl("cardname")).getText());
        // The new-data page leaves the message label empty and hides it.
        assertNull(((Label) shownNew.getControl("nodatalblcontent")).getText());
        assertEquals(Boolean.FALSE, shownNew.getVisible("nodatalblcontent"));
        assertEquals("无发放设置", DefaultEmptyPage.buildCardNameValue("E", "hsas_paysetting"));

        FormShowParameter unknown = new FormShowParameter();
        // Page type 9 matches no enum value, so initPage throws a KDException.
        unknown.setCustomParam(DefaultEmptyPage.PAGE_TYPE_PARAM, 9);
        assertThrows(KDException.class, () -> DefaultEmptyPage.initPage(new FormView(unknown, null)));
    }

    /** The empty page opened with the parameter, its labels and image placed as the form has them. */
    private static FormView page(FormShowParameter parameter) {
        // The controls must be added before initPage, which sets their text, image and visibility.
        FormView view = new FormView(parameter, null);
        for (String label : new String[] {"cardname", "nodatalblcontent", "newlabel", "dotlabel"}) {
            view.addControl(label, new Label());
        }
        view.addControl("image", new Image());
        DefaultEmptyPage.initPage(view);
        return view;
    }
}
