/*
 * Static helpers around salary file records: currency lookups, opening the detail form, filling a
 * default currency into an entry row, collecting ids after an operation, and filtering salary
 * items already added. The two public open overloads funnel into a private one that loads the
 * record and hands it to openSalaryFile. openSalaryFile packs record fields into custom
 * parameters, builds a page id and caption, and shows the detail form in a new main tab on the
 * current or parent view. getSalaryFileMultiEntityPkIds collects the ids from the operation
 * arguments and delegates to SalaryFileDBHelper. No state is held between calls; each lookup
 * creates its own SWCDataServiceHelper.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资档案对外提供的"接口"
 */
public class SWCSalaryFileServiceHelper {

    private static final Log log = LogFactory.getLog(SWCSalaryFileServiceHelper.class);

    /**
     * 提供薪资档案的币别值ID
     * 
     * @param fileId
     *            薪资档案ID
     * @return 币别ID，薪资档案不存在或入参为空时返回0
     */
    public static Long getCurrencyId(String fileId) {
        // An empty id returns 0 without querying; a non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        if (SWCStringUtils.isEmpty(fileId)) {
            return Long.valueOf(0);
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");

        String properties = "payrollgroup,payrollgroup.currency.id";
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(fileId));
        QFilter[] filters = {qFilter};
        DynamicObject salaryFile = serviceHelper.queryOne(properties, filters);
        // A missing record also yields 0, so callers cannot tell a missing file from an empty
        // input.
        if (null == salaryFile) {
            return Long.valueOf(0);
        }
        return salaryFile.getLong("payrollgroup.currency.id");
    }

    /**
     * 按照薪资档案ID等信息进行打开界面
     * 
     * @param pkId
     *            薪资档案ID
     * @param formView
     *            当前界面视图对象
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long pkId, IFormView formView) {
        // Defaults to opening on the current view, with the read-only flag passed as the string
        // "false".
        assembleSalaryFileDataAndOpenFormView(pkId, formView, false, "false");
    }

    /**
     * 按照薪资档案ID等信息进行打开界面
     * 
     * @param pkId
     *            薪资档案ID
     * @param formView
     *            当前界面视图对象
     * @param isOnlyView
     *            true只读 false可编辑
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long pkId, IFormView formView, String isOnlyView) {
        // The read-only flag stays a string and is forwarded unchanged into the isOnlyView custom
        // parameter.
        assembleSalaryFileDataAndOpenFormView(pkId, formView, false, isOnlyView);
    }

    /**
     * 按照薪资档案ID等信息进行打开界面
     * 
     * @param pkId
     *            薪资档案ID
     * @param formView
     *            当前界面视图对象
     * @param useParentView
     *            在父视图对象上打开界面
     * @param isOnlyView
     *            true只读 false可编辑
     */
    private static void assembleSalaryFileDataAndOpenFormView(Long pkId, IFormView formView, boolean useParentView,
        String isOnlyView) {
        log.info("SalaryFileList.billListHyperLinkClick.NUMBER begin..assembleSalaryFileDataAndOpenFormView...5.1...");
        // 向数据库查询请求数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter[] qFilters = {new QFilter("id", "=", pkId)};
        
        // The record is loaded once and passed whole to openSalaryFile, which reads all the values
        // it sends to the form from it.
        DynamicObject salaryFileDyobj = helper.queryOne("employee, boid, org, payrollgroup.currency.id, "
            + "payrollgroup.country.id, status, payrollgroup, payrollregion, paystatus, sourcevid, iscurrentversion",
            qFilters);

        if (null != salaryFileDyobj) {
            log.info(
                "SalaryFileList.billListHyperLinkClick.NUMBER begin..assembleSalaryFileDataAndOpenFormView...5.2...");
            openSalaryFile(pkId, salaryFileDyobj, formView, useParentView, isOnlyView);
        } else {
            // When no record matches the id, only an error notification is shown on the current
            // view and no form opens.
            formView.showErrorNotification(
                ResManager.loadKDString("数据不存在，可能已删除，请刷新列表。", "PersonListPlugin_3", "swc-hsas-formplugin", new Object[]{}));
        }
    }

    /**
     * 页面数据拼装
     * 
     * @param pkId
     * @param salaryFileDyobj
     * @param formView
     * @param useParentView
     *            在父视图对象上打开界面
     * @param isOnlyView
     *            true只读 false可编辑
     */
    private static void openSalaryFile(Long pkId, DynamicObject salaryFileDyobj, IFormView formView,
        boolean useParentView, String isOnlyView) {

        log.info(
            "SalaryFileList.billListHyperLinkClick.NUMBER begin..assembleSalaryFileDataAndOpenFormView...5.3...");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryfiledetailview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This key carries boid, not the row id; setCurrencyIntoEntryentity reads the same key
        // back on the opened form.
        showParameter.setCustomParam("salaryfileId", salaryFileDyobj.getString("boid"));
        showParameter.setCustomParam("employeeId", salaryFileDyobj.getString("employee.id"));

        String captionName = ResManager.loadKDString("薪资档案 - %s", "SWCSalaryFileServiceHelper_2",
            "swc-hsas-business", new Object[0]);
        // For the current version, the form is told it is not a history page and gets sourcevid as
        // the version id. Otherwise it gets the history flag, the fromPage marker, the row's own
        // id and the history caption.
        if (salaryFileDyobj.getBoolean("iscurrentversion")) {
            showParameter.setCustomParam("ishispage", Boolean.FALSE);
            // 当前版本传递V表ID与关联信息表共用同一ID
            showParameter.setCustomParam("salaryFileVId", salaryFileDyobj.getLong("sourcevid"));
        } else {
            showParameter.setCustomParam("ishispage", Boolean.TRUE);
            showParameter.setCustomParam("fromPage", "fromHisAction"); // 薪资档案修订版本参数标识；
            showParameter.setCustomParam("salaryFileVId", salaryFileDyobj.getLong("id"));
            captionName = ResManager.loadKDString("薪资档案历史 - %s", "SWCSalaryFileServiceHelper_3",
                "swc-hsas-business", new Object[0]);
        }

        showParameter.setCustomParam("status", salaryFileDyobj.getString("status"));
        // 可编辑or只读
        showParameter.setCustomParam("isOnlyView", isOnlyView);
        showParameter.setCustomParam("mainEntityNumber", "hsas_salaryfile");
        showParameter.setCustomParam("mainDataId", salaryFileDyobj.getString("id"));

        showParameter.setCustomParam("customerKeyProp", "salaryfile");
        showParameter.setCustomParam("customerKeyValue", salaryFileDyobj.getString("boid"));
        showParameter.setCustomParam("currency", salaryFileDyobj.getString("payrollgroup.currency.id"));
        showParameter.setCustomParam("payrollgroupcountry", salaryFileDyobj.getString("payrollgroup.country.id"));
        showParameter.setCustomParam("org", salaryFileDyobj.getString("org.id"));
        showParameter.setCustomParam("country", salaryFileDyobj.getString("payrollregion.id"));
        showParameter.setCustomParam("regionId", salaryFileDyobj.getLong("payrollregion.id"));

        // The page id joins the current page id with pkId, so opening the same file again from the
        // same view reuses the page id. Example: parent form id "abc_def" adds the prefix "abc". A
        // parent id with no underscore, or one starting with it, adds no prefix.
        String pageId = formView.getPageId() + pkId;
        String parentFormId = formView.getFormShowParameter().getParentFormId();
        if (parentFormId != null) {
            int index = parentFormId.indexOf('_');
            if (index > 0) {
                pageId = parentFormId.substring(0, index) + pageId;
            }
        }
        showParameter.setPageId(pageId);
        // The chosen caption pattern has its %s filled with the employee name.
        showParameter.setCaption(String.format(Locale.ROOT, captionName, salaryFileDyobj.getString("employee.name")));
        log.info("SalaryFileList.billListHyperLinkClick.NUMBER begin..assembleSalaryFileDataAndOpenFormView...5.4...");
        // The drawer setting and showForm always target the same view, either the parent or the
        // current one.
        if (useParentView) {
            CalStepHelper.setPageDrawer(formView.getParentView(), showParameter);
            formView.getParentView().showForm(showParameter);
        } else {
            CalStepHelper.setPageDrawer(formView, showParameter);
            log.info(
                "SalaryFileList.billListHyperLinkClick.NUMBER begin..assembleSalaryFileDataAndOpenFormView...5.5...");
            formView.showForm(showParameter);
        }
    }

    /**
     * 通过薪资组,获取币别
     * 
     * @param payRollGroupId
     *            薪资组ID
     */
    public static String getCurrencyIdInPayRollGroup(String payRollGroupId) {
        // Long.valueOf throws on a null or non-numeric id. A missing group returns null here,
        // unlike getCurrencyId, which returns 0.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(payRollGroupId));
        DynamicObject payRollGroupDyobj = serviceHelper.queryOne("currency", new QFilter[] {qFilter});
        if (null != payRollGroupDyobj) {
            return payRollGroupDyobj.getString("currency.id");
        }
        return null;
    }

    /**
     * 获取薪资档案的币别 设置薪资档案币别到entryentity币别字段默认值。
     * 
     * @param view
     */
    public static void setCurrencyIntoEntryentity(IFormView view, int entryentitySize) {
        // The id comes from the form's salaryfileId parameter; if it is missing, getCurrencyId
        // gives 0. The value goes into row entryentitySize - 1, so callers pass the row count
        // after adding a row to fill the new last row.
        String salaryFileId = (String)view.getFormShowParameter().getCustomParam("salaryfileId");
        // 获取薪资档案的币别
        Long defaultCurrencyId = SWCSalaryFileServiceHelper.getCurrencyId(salaryFileId);
        // 设置薪资档案币别到entryentity币别字段默认值
        view.getModel().setValue("currency", defaultCurrencyId, entryentitySize - 1);
    }

    /**
     * 获取操作成功的薪资档案及其关联的ITEMGRPCFG，PAYSETTING
     * 
     * @param e
     *            操作结束事务参数
     */
    public static Map<String, List<Long>> getSalaryFileMultiEntityPkIds(EndOperationTransactionArgs e) {
        // An empty id list returns an empty map without querying, because the SQL builder always
        // emits at least one placeholder.
        List<Long> salaryFileIds = getSuccessPkIds(e);
        if (!salaryFileIds.isEmpty()) {
            return SalaryFileDBHelper.getInstance().queryRelatedSalaryFileDataBySalaryFileIds(salaryFileIds);
        }
        return new HashMap<>();
    }

    private static List<Long> getSuccessPkIds(EndOperationTransactionArgs e) {
        List<Long> pkIds = new ArrayList<>(10);
        // Every entity carried by the arguments is included; nothing here checks per-entity
        // success.
        DynamicObject[] dyobjs = e.getDataEntities();
        for (DynamicObject dyobj : dyobjs) {
            pkIds.add(dyobj.getLong("id"));
        }
        return pkIds;
    }

    /**
     * 给基础资料字段过滤掉已添加到entryentity的薪酬项
     * 
     * @param dataModel
     */
    public static QFilter filterSalaryItem(IDataModel dataModel) {
        DynamicObjectCollection rows = null;
        rows = dataModel.getEntryEntity("entryentity");
        // Collects the salary item id of every entry row; an empty entry gives an empty list. The
        // resulting "not in" filter excludes items already present from a base-data lookup.
        List<Long> salItemIds = rows.stream().map(x -> x.getLong("salaryitem.id")).collect(Collectors.toList());
        return new QFilter("id", "not in", salItemIds);
    }

}
