/*
 * Queries and prepares proration event records. It opens the event list filtered to one person
 * change, and loads events into a map keyed by salary file, rule, change reason and proration
 * date. It also copies multi-select salary items onto an event and finds which payroll tasks in
 * active states reference given events. getProrationEventMap depends on getProrationEventData and
 * getMapKey, so the queried fields must include every part the key reads.
 */
package kd.swc.hsas.business.prorationevent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 
 * Description: 分摊事件工具类
 * 
 */
public class ProrationEventUtils {

    /**
     * Description: 跳转到分摊事件列表界面
     * 
     * @param personChangeId
     *            人员异动id
     * @return ListShowParameter 列表show参数
     */
    public static ListShowParameter createEventListShowParameter(Long personChangeId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_prorationevent");
        // The list opens as a new tab in the main page.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        QFilter filter = new QFilter("personchange", "=", personChangeId);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        // The list shows the newest proration date first, then sorts by employee number and salary
        // file number ascending.
        showParameter.setListFilterParameter(new ListFilterParameter(filters,
            "prorationdate desc,salaryfile.employee.empnumber asc,salaryfile.number asc"));

        return showParameter;
    }

    /**
     * Description: 获取满足条件的分摊事件map
     * 
     * @param filter
     *            过滤条件
     * @return Map<String,DynamicObject>
     */
    public static Map<String, DynamicObject> getProrationEventMap(QFilter filter) {
        String fields = "id,salaryfile.id,prorationdate,prorationgenrule.id,changereason.id";
        DynamicObjectCollection result = ProrationEventUtils.getProrationEventData(filter, fields);
        // When two events share a key, the merge function keeps the one the query returned first
        // and drops the later ones.
        return result.stream().collect(
            Collectors.toMap(obj -> ProrationEventUtils.getMapKey(obj), obj -> obj, (key1, key2) -> key1));
    }

    public static String getMapKey(DynamicObject obj) {
        // Joins the four parts with "@;@": salary file 10, rule 20 and reason 30 give
        // "10@;@20@;@30@;@" followed by the date as yyyy-MM-dd. Events on the same calendar day
        // with the same ids therefore share one key.
        return obj.getLong("salaryfile.id") + "@;@" + obj.getLong("prorationgenrule.id")
            + "@;@" + obj.getLong("changereason.id")
            + "@;@"
            + SWCDateTimeUtils.format(obj.getDate("prorationdate"), "yyyy-MM-dd");
    }

    /**
     * Description: 获取分摊事件数据
     */
    public static DynamicObjectCollection getProrationEventData(QFilter filter, String fields) {
        // A null filter yields an empty collection without running any query.
        if (filter == null) {
            return new DynamicObjectCollection();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
        return helper.queryOriginalCollection(fields, new QFilter[] {filter});
    }

    /**
     * 设置多选基础资料字段的值
     */
    public static void setMulBaseDataFieldValue(DynamicObjectCollection entryList, DynamicObject eventObj) {
        DynamicObjectCollection newMulBasedataColl = new DynamicObjectCollection();
        for (DynamicObject mulBasedataDy : entryList) {
            // Each entry is cloned and flagged dirty, so the copies count as modified data on the
            // event while the source collection stays untouched.
            DynamicObject copyDynObj = (DynamicObject)(OrmUtils.clone(mulBasedataDy, false, true));
            copyDynObj.getDataEntityState().setDirty(true);
            newMulBasedataColl.add(copyDynObj);
        }
        // The whole salaryitem collection is replaced, not appended to.
        eventObj.set("salaryitem", newMulBasedataColl);
    }

    /**
     * Description: 获取活动算薪任务关联的分摊事件map
     * 
     * @param proratonEventIdSet
     *            分摊事件id
     * @return Map<Long, List<DynamicObject>>
     */
    public static Map<Long, List<DynamicObject>> getProrationEventRelMap(Set<Long> proratonEventIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
        QFilter filter = new QFilter("prorationevent.id", "in", proratonEventIdSet);
        // Only relations whose payroll task is in one of these six states count; tasks in any
        // other state are ignored.
        String[] statusArr = {CalPayrollTaskStateEnum.UNCAL.getCode(), CalPayrollTaskStateEnum.CALPROCESSING.getCode(),
            CalPayrollTaskStateEnum.CALED.getCode(), CalPayrollTaskStateEnum.AUDIT.getCode(),
            CalPayrollTaskStateEnum.APPROVALEDING.getCode(), CalPayrollTaskStateEnum.APPROVALED_NOT_PASS.getCode()};
        filter.and("caltask.taskstatus", "in", statusArr);
        DynamicObjectCollection data = helper.queryOriginalCollection("prorationevent.id,caltask.name", new QFilter[] {filter});
        // Events with no qualifying relation do not appear as keys, so a lookup for them returns
        // null.
        return data.stream().collect(Collectors.groupingBy(obj -> obj.getLong("prorationevent.id")));
    }

    /**
     * Description: 关联算薪任务名称
     * 
     * @param relList
     *            关联算薪任务dy列表
     * @return String 算薪任务名字符串
     */
    public static String getCalTaskName(List<DynamicObject> relList) {
        // The set drops repeated task names, and its iteration order, and with it the order of the
        // joined string, is not defined.
        Set<String> calTaskNameSet = relList.stream().map(obj -> obj.getString("caltask.name")).collect(Collectors.toSet());
        // The distinct names are joined with a full-width comma into one display string.
        return SWCListUtils.join(calTaskNameSet, "，");
    }
}
