/*
 * Helpers for the attendance business data list pages: they open list and history pop-up forms in
 * a view and turn filter choices into QFilter conditions. getAttBizdataFilterList decodes a Base64
 * parameter map and builds one condition per filled-in key, using the usage-count and month/year
 * builders for two of them. The other methods either build filters or run direct queries: item
 * filters limited to the organisations the user may access, and position-relation lookups on
 * hrpi_empposorgrel.
 */
package kd.swc.hsas.business.attbizdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 假勤业务数据列表帮助类
 *
 */
public class AttBizDataListHelper {

    private static final Log LOGGER = LogFactory.getLog(AttBizDataListHelper.class);

    // 模态框参数key
    public static final String KEY_SHOWTYPE = "showType";

    // 模态框按钮key
    public static final String KEY_HORIZONTALTAB = "horizontaltab";
    public static final String KEY_LONGITUDINALTAB = "longitudinaltab";

    // 操作key
    public static final String OP_VIEWHISATT = "donothing_viewhisatt";
    public static final String OP_CLOSE = "close";

    // 控件key
    public static final String FILTERPANELAP = "filterpanelap";
    public static final String LISTPANELAP = "listpanelap";

    /**
     * Opens billFormId as a list inside formId, shown in the control named by targetKey with the
     * given show type, after marking the parameter with the SWC security flag. It returns the new
     * page id so the caller can reach the opened page later.
     */
    public static String openPopPage(String billFormId, String formId, String targetKey, ShowType showType,
                                     IFormView view) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billFormId);
        SWCSecurityServiceHelper.setSwcSecurityFlag(listShowParameter);

        listShowParameter.setFormId(formId);
        listShowParameter.setSendToClient(true);
        listShowParameter.getOpenStyle().setShowType(showType);
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        view.showForm(listShowParameter);
        return listShowParameter.getPageId();
    }

    /**
     * 使用次数过滤条件
     */
    public QFilter buildUsageCountOptionFilter(Object value) {
        // Accepts one option code as a String or a List<String> of codes. Codes map as follows:
        // "0" is usagecount = 0, "1" is = 1, "2" is >= 1 and "3" is > 1. Unknown codes are
        // ignored, and repeated codes collapse to one condition.
        List<String> valueList = new ArrayList<>(4);
        if (!SWCObjectUtils.isEmpty(value) && value instanceof String) {
            String str = value.toString();
            valueList.add(str);
        } else {
            valueList = (List<String>)value;
        }

        QFilter filter0 = null;
        QFilter filter1 = null;
        QFilter filter2 = null;
        QFilter filter3 = null;
        for (String valueStr : valueList) {
            switch (valueStr) {
                case "0":
                    filter0 = new QFilter("usagecount", "=", 0);
                    break;
                case "1":
                    filter1 = new QFilter("usagecount", "=", 1);
                    break;
                case "2":
                    filter2 = new QFilter("usagecount", ">=", 1);
                    break;
                case "3":
                    filter3 = new QFilter("usagecount", ">", 1);
                    break;
                default:
                    break;
            }
        }

        // The first non-null condition, checked in the fixed order 0, 1, 2, 3, becomes the root
        // and later ones are OR-ed onto it, so input order does not matter. For example, ["3","0"]
        // gives usagecount = 0 OR usagecount > 1. If no code matched, the result is null.
        QFilter newFilter = null;
        if (filter0 != null) {
            if (newFilter != null) {
                newFilter.or(filter0);
            } else {
                newFilter = filter0;
            }
        }

        if (filter1 != null) {
            if (newFilter != null) {
                newFilter.or(filter1);
            } else {
                newFilter = filter1;
            }
        }

        if (filter2 != null) {
            if (newFilter != null) {
                newFilter.or(filter2);
            } else {
                newFilter = filter2;
            }
        }

        if (filter3 != null) {
            if (newFilter != null) {
                newFilter.or(filter3);
            } else {
                newFilter = filter3;
            }
        }

        return newFilter;
    }

    /**
     * 使用次数过滤条件
     */
    public QFilter buildUsageCountOptionFilter(Object usageCount, String filedKey) {
        // Same mapping as the list overload, but the codes arrive as one comma-separated text such
        // as "0,3", and the field name is supplied by the caller. A null argument becomes "null",
        // which matches no code and yields a null filter.
        String str = String.valueOf(usageCount);
        String[] usageCountArr = str.split(",");
        QFilter filter0 = null;
        QFilter filter1 = null;
        QFilter filter2 = null;
        QFilter filter3 = null;
        for (String valueStr : usageCountArr) {
            switch (valueStr) {
                case "0":
                    filter0 = new QFilter(filedKey, "=", 0);
                    break;
                case "1":
                    filter1 = new QFilter(filedKey, "=", 1);
                    break;
                case "2":
                    filter2 = new QFilter(filedKey, ">=", 1);
                    break;
                case "3":
                    filter3 = new QFilter(filedKey, ">", 1);
                    break;
                default:
                    break;
            }
        }

        QFilter newFilter = null;
        if (filter0 != null) {
            if (newFilter != null) {
                newFilter.or(filter0);
            } else {
                newFilter = filter0;
            }
        }

        if (filter1 != null) {
            if (newFilter != null) {
                newFilter.or(filter1);
            } else {
                newFilter = filter1;
            }
        }

        if (filter2 != null) {
            if (newFilter != null) {
                newFilter.or(filter2);
            } else {
                newFilter = filter2;
            }
        }

        if (filter3 != null) {
            if (newFilter != null) {
                newFilter.or(filter3);
            } else {
                newFilter = filter3;
            }
        }

        return newFilter;
    }

    /**
     * Only the compare operator and value of the given filter are reused; its field name is
     * dropped. The same comparison is applied to both attstartdate and attenddate, joined with
     * AND, so a record matches only when both dates satisfy it.
     */
    public QFilter getMonthAndYearFilter(QFilter filter) {
        QFilter startDateFilter = null;
        QFilter endDateFilter = null;

        startDateFilter = new QFilter("attstartdate", filter.getCP(), filter.getValue());
        endDateFilter = new QFilter("attenddate", filter.getCP(), filter.getValue());

        startDateFilter.and(endDateFilter);

        QFilter newFilter = startDateFilter;

        return newFilter;
    }

    /**
     * The dates are always read from the map entries "attstartdate" and "attenddate", whatever the
     * key arguments are; the arguments only name the queried fields. The range is half-open: start
     * field >= startDate and end field < endDate.
     */
    public QFilter getMonthAndYearFilter(HashMap<String, Object> paramMap, String startDateKey, String endDateKey) {
        Date startDate = (Date)paramMap.get("attstartdate");
        Date endDate = (Date)paramMap.get("attenddate");
        QFilter newFilter = new QFilter(startDateKey,">=",startDate).and(endDateKey,"<",endDate);
        return newFilter;
    }

    /**
     * 获取假勤业务项目过滤条件
     *
     * @param appId
     * @param entityName
     * @param permItemId 权限项
     * @return 假勤业务项目过滤条件
     */
    public QFilter getAttBizDataBizItemFilter(String appId, String entityName, String permItemId) {
        // 根据权限获取有权限的组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(appId, entityName, permItemId);
        // A user with permission on every organisation gets the always-true condition 1 = 1, so
        // callers can AND the result without special cases. Otherwise the attendance business item
        // base data is limited to the permitted organisation ids.
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();

        // 校验假勤业务项目相关权限
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", allOrgList, true);

        return orgFilter;
    }

    /**
     * Runs the caller's filters against the position relation entity and returns only the id and
     * the employee name.
     */
    public DynamicObjectCollection getEmpPosOrgRel(QFilter[] filters) {
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        return salaryFileHelper.queryOriginalCollection("id,employee.name", filters);
    }

    /**
     * 根据过滤条件获取任职信息
     *
     * @param empPosOrgRelFilterList 任职过滤条件
     * @param filters 附加过滤条件
     * @return 任职信息
     */
    public DynamicObject[] getEmpPosOrgRel(List<QFilter> empPosOrgRelFilterList, List<QFilter> filters) {
        // The extra filters are appended to the caller's list itself, so that list grows on every
        // call with non-null filters. Rows come back with primary assignments first, then the
        // latest start date first.
        if (filters != null) {
            empPosOrgRelFilterList.addAll(filters);
        }
        QFilter[] empPosOrgRelFilters = new QFilter[empPosOrgRelFilterList.size()];
        empPosOrgRelFilters = empPosOrgRelFilterList.toArray(empPosOrgRelFilters);
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        return salaryFileHelper.query("id,employee.name,assignment.isprimary,employee.id,adminorg,number",
                empPosOrgRelFilters, "assignment.isprimary desc, startdate desc");
    }

    /**
     * Each non-empty entry of the decoded map adds one condition, and the caller ANDs the list.
     * billstatus is a comma-separated text that is split into an IN list. monthandyearoption acts
     * only as a switch; the dates themselves come from the attstartdate and attenddate entries. A
     * null or empty map gives an empty list, never null.
     */
    @NotNull
    public List<QFilter> getAttBizdataFilterList(String allFilterListStr) {
        HashMap<String, Object> paramMap = (HashMap<String, Object>) SerializationUtils.deSerializeFromBase64(allFilterListStr);
        List<QFilter> filters = new ArrayList<>(paramMap == null ? 0 : paramMap.size());
        if (MapUtils.isNotEmpty(paramMap)) {
            Object empPosOrgRel = paramMap.get("empposorgrel");
            if (!ObjectUtils.isEmpty(empPosOrgRel)) {
                QFilter filter = new QFilter("empposorgrel.id", "in", empPosOrgRel);
                filters.add(filter);
            }
            Object attItem = paramMap.get("attbizitem");
            if (!ObjectUtils.isEmpty(attItem)) {
                QFilter filter = new QFilter("attbizitem", "in", attItem);
                filters.add(filter);
            }
            Object billStatus = paramMap.get("billstatus");
            if (!ObjectUtils.isEmpty(billStatus)) {
                QFilter filter = new QFilter("billstatus", "in", ((String)billStatus).split(","));
                filters.add(filter);
            }
            Object monthAndYear = paramMap.get("monthandyearoption");
            if (!ObjectUtils.isEmpty(monthAndYear)) {
                QFilter filter = getMonthAndYearFilter(paramMap,"attstartdate","attenddate");
                filters.add(filter);
            }
            Object usageCount = paramMap.get("usagecountoption");
            if (!ObjectUtils.isEmpty(usageCount)) {
                QFilter filter =  buildUsageCountOptionFilter(usageCount,"usagecount");
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * Opens the history view form as a modal. paramMap travels Base64-serialized in the custom
     * parameter "params", which that form must decode.
     */
    public static void openHisAttPop(Map<String, Object> paramMap, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_attviewhis");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("params", kd.bos.login.actions.SerializationUtils.serializeToBase64(paramMap));
        view.showForm(showParameter);
    }
}
