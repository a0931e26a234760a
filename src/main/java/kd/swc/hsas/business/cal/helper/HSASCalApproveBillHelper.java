/*
 * Helpers for the approve bill (hsas_approvebill) that carries calculation tasks, payroll groups
 * and calculation-person entries. One group of methods reads bills and collects calculation-person
 * ids and lock states. Another fills the multi-value "caltasks" and "payrollgroups" collections
 * and saves bills without data-permission checks. A third checks payroll-group permissions per
 * bill. A typical build order is: getPayRollGroupStr or getPayRollGroupStrByTaskId to get a
 * comma-joined group string, then setCalTasks and setPayRollGroups on a new bill, then saveData.
 * checkBillLockStatus finds locked bill numbers, and updateBillLockStatus can then unlock them.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillCreateExtPlugin;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEventArgs;
import kd.swc.hsas.business.cal.impl.DefaultApproveBillCreateExtPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class HSASCalApproveBillHelper {
    private static final Log logger = LogFactory.getLog(HSASCalApproveBillHelper.class);

    /**
     * 获取需要更新薪酬计算人员列表
     *
     * @param approveBillIdList 审核单id列表
     * @param calHelper         薪酬计算人员单对应服务
     * @return 返回需要更新的薪酬计算人员列表
     */
    public DynamicObject[] getNeedUpdateCalPersonList(List<Long> approveBillIdList, SWCDataServiceHelper calHelper) {
        // Whole bills are loaded, not just queried, so the "calentryentity" entries are filled.
        // The person ids collected from them then feed one "in" query through the caller's helper,
        // which must point at the calculation-person entity for the requested fields to exist.
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject[] approveBills = approveHelper.loadDynamicObjectArray(approveBillIdList.toArray());
        //获取审核单分录中的所有薪酬计算人员
        List<Long> calPersonIdList = new ArrayList<>();
        for (DynamicObject approveBill : approveBills) {
            DynamicObjectCollection dynamicObjectCollection = approveBill.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                // Ids are not de-duplicated; the same person on two bills just repeats in the "in"
                // list.
                calPersonIdList.add(calPersonId);
            }
        }
        return calHelper.query("id,calstatus,calresultid",
                new QFilter[]{new QFilter("id", "in", calPersonIdList)});
    }

    /**
     * 获取计算任务下单据状态为E的审核单中的薪酬计算人员
     *
     * @param calTaskIdList        当前薪酬核算任务
     * @param unAuditCalPersonMap  收集反审核状态为1的薪酬计算人员
     * @return 薪酬计算人员id map
     */
    public Map<Long, Integer> getNotPassCalPersonIds(List<Long> calTaskIdList, Map<Long, Integer> unAuditCalPersonMap) {
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        String approveBillFields = "id,calentryentity,calpersonid,unauditstatus";
        // Takes bills linked to any of the given tasks through the multi-value "caltasks" field,
        // then keeps only those with billstatus "E".
        QFilter filter = new QFilter("caltasks.fbasedataid_id", "in", calTaskIdList);
        filter.and("billstatus", "=", "E");
        DynamicObject[] calTableList = approveHelper.query(approveBillFields, new QFilter[]{filter});

        Map<Long, Integer> calTableMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjectCollection;
        for (DynamicObject dynamicObject : calTableList) {
            dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                String unauditstatus = calEntryEntityDy.getString("unauditstatus");
                Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                // unAuditCalPersonMap is an output parameter that the caller fills in place. Only
                // entries whose unauditstatus is the string "1" are added, while every entry goes
                // into the returned map. Both maps only ever hold the value 1, so they act as id
                // sets.
                if ("1".equals(unauditstatus)) {
                    unAuditCalPersonMap.put(calPersonId, 1);
                }
                calTableMap.put(calPersonId, 1);
            }
        }
        return calTableMap;
    }

    public int getSuccessSize(OperationResult operationResult) {
        List<Object> successPkIdsObj = operationResult.getSuccessPkIds();
        // Counts the success primary keys of an operation, such as the result returned by
        // saveData.
        return successPkIdsObj.size();
    }

    public String createDefaultBillName(String orgName, Date date) {
        int year = SWCDateTimeUtils.getYear(date);
        int month = SWCDateTimeUtils.getMonth(date);
        int day = SWCDateTimeUtils.getDay(date);
        StringBuilder sb = new StringBuilder();
        // The localized pattern takes year, month and day as placeholders 0 to 2. The result is
        // prefixed with the org name and a hyphen, for example org "Payroll" gives "Payroll-"
        // followed by the formatted date.
        String dateInfo = ResManager.loadKDString("{0}年{1}月{2}日", "HSASCalApproveBillHelper_24", "swc-hsas-business", String.valueOf(year), month, day);
        logger.info("calapproveBillName{}", dateInfo);
        return sb.append(orgName).append('-').append(dateInfo).toString();
    }

    /**
     * 设置审核单中关联的计算任务
     *
     * @param approveBillDy 审核单动态对象实体
     * @param calTaskIdStr  对应的计算任务id字符串,以逗号分隔
     */
    public static void setCalTasks(DynamicObject approveBillDy, String calTaskIdStr) {
        // Each comma-separated part is parsed with Long.valueOf, so an empty string or a blank
        // part throws NumberFormatException. Unlike setPayRollGroups, duplicates are not removed,
        // and rows are appended to whatever "caltasks" already holds.
        String[] caltaskIds = calTaskIdStr.split(",");
        DynamicObjectCollection caltasks = approveBillDy.getDynamicObjectCollection("caltasks");
        DynamicObjectType dynamicObjectType = caltasks.getDynamicObjectType();
        for (String caltaskId : caltaskIds) {
            DynamicObject instance = (DynamicObject) dynamicObjectType.createInstance();
            instance.set("fbasedataid_id", Long.valueOf(caltaskId));
            caltasks.add(instance);
        }
    }

    public static void setPayRollGroups(DynamicObject approveBillDy, String payRollGroupStr) {
        // An empty or null string leaves the bill's payroll groups untouched. Without this guard,
        // splitting "" would yield one empty part and fail in Long.valueOf.
        if (SWCStringUtils.isEmpty(payRollGroupStr)) {
            return;
        }

        String[] payRollGroupStrs = payRollGroupStr.split(",");
        // 剔除重复地薪资核算组
        Set<Long> payRollGroupIds = new HashSet<>(payRollGroupStrs.length);
        for (String payRollGroupId : payRollGroupStrs) {
            payRollGroupIds.add(Long.valueOf(payRollGroupId));
        }
        setPayRollGroups(approveBillDy, payRollGroupIds);
    }

    public static void setPayRollGroups(DynamicObject approveBillDy, Set<Long> payRollGroupIds) {
        DynamicObjectCollection payRollGroups = approveBillDy.getDynamicObjectCollection("payrollgroups");
        DynamicObjectType dynamicObjectType = payRollGroups.getDynamicObjectType();
        for (Long payRollGroupId : payRollGroupIds) {
            // Each id becomes a new row of the multi-value collection's row type, with the id in
            // "fbasedataid_id". Rows are appended, not replaced.
            DynamicObject instance = (DynamicObject) dynamicObjectType.createInstance();
            instance.set("fbasedataid_id", payRollGroupId);
            payRollGroups.add(instance);
        }
    }

    /**
     * 保存数据
     *
     * @param dataArray 待保存数据
     */
    public static OperationResult saveData(DynamicObject[] dataArray) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("hsas_approvebill");
        // Referenced data is filled in before the save operation runs. The option variables below
        // ask the save operation to skip its data-permission checks, so bills save whatever the
        // current user's data rights.
        BusinessDataServiceHelper.loadRefence(dataArray, entityType);
        OperateOption operateOption = OperateOption.create();
        // 没有数据权限也可以更新
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        return opImpl.localInvokeOperation("save", dataArray, operateOption);
    }

    /**
     * 验证审核单是否有对应薪资核算组的权限
     *
     * @param payrollGrpSetByPermItem 人员权限拥有对应的薪资核算组
     * @param payRollGroupIds         审核单对应的薪资核算组
     * @return 是否有权限
     */
    public static boolean validateGrpPerm(Set<Long> payrollGrpSetByPermItem, List<Long> payRollGroupIds) {
        // Rules, in order: no groups means no permission; a null permission set means every group
        // is allowed; otherwise every group of the bill must be in the set. For example, bill
        // groups [3,4] against allowed {3} leave [4], giving false.
        if (payRollGroupIds == null || payRollGroupIds.size() == 0) {
            // 不允许存在没有薪资组的审核单，没有薪资组认为没有权限
            return false;
        } else if (payrollGrpSetByPermItem == null) {
            // 为null时认为有权限
            return true;
        } else {
            // removeAll changes the list passed in, so callers must not reuse it afterwards. The
            // map variant passes lists built freshly by getApproveBillPayRollGroups.
            payRollGroupIds.removeAll(payrollGrpSetByPermItem);
            return payRollGroupIds.size() == 0;
        }
    }

    /**
     * 验证审核单是否有对应薪资核算组的权限
     *
     * @return 审核单对应薪资核算组权限map，<审核单Id, 是否有权限>；无权限项薪资组数据时返回null
     */
    public static Map<Long, Boolean> validateGrpPerm(String appId, String permItemId, List<Long> approveBillIds) {
        Set<Long> payrollGrpSetByPermItem = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(appId,
                "hsas_approvebill", permItemId);
        // A null group set from the permission service is passed on as a null result rather than a
        // map of true values, so callers must check for null.
        if (payrollGrpSetByPermItem == null) {
            return null;
        }

        Map<Long, Boolean> approveBillGrpPermMaps = new HashMap<>(approveBillIds.size());
        Map<Long, List<Long>> approveBillPayRollGroupMaps = getApproveBillPayRollGroups(approveBillIds);
        for (Long approveBillId : approveBillIds) {
            // A bill id that the query did not return has no map entry, so it gets a null list and
            // is marked as lacking permission.
            List<Long> payRollGroupIds = approveBillPayRollGroupMaps.get(approveBillId);
            approveBillGrpPermMaps.put(approveBillId, validateGrpPerm(payrollGrpSetByPermItem, payRollGroupIds));
        }
        return approveBillGrpPermMaps;
    }

    /**
     * 获取审核单对应薪资核算组map
     *
     * @return <审核单Id, 薪资核算组Id列表>
     */
    private static Map<Long, List<Long>> getApproveBillPayRollGroups(List<Long> approveBillIds) {
        Map<Long, List<Long>> approveBillPayRollGroupMaps = new HashMap<>(approveBillIds.size());
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
        // One query loads the groups of all bills; the result is keyed by bill id, and each value
        // lists that bill's "fbasedataid_id" values in row order.
        DynamicObject[] query = swcDataServiceHelper.query("id,payrollgroups",
                new QFilter[]{new QFilter("id", "in", approveBillIds)});
        for (DynamicObject approveBill : query) {
            DynamicObjectCollection payrollgroups = approveBill.getDynamicObjectCollection("payrollgroups");
            List<Long> payRollGroupIds = new ArrayList<>(payrollgroups.size());
            for (DynamicObject payrollgroup : payrollgroups) {
                payRollGroupIds.add(payrollgroup.getLong("fbasedataid_id"));
            }
            approveBillPayRollGroupMaps.put(approveBill.getLong("id"), payRollGroupIds);
        }
        return approveBillPayRollGroupMaps;
    }

    public static String getPayRollGroupStrByTaskId(Set<Long> calTaskIds) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject[] calPayRollTaskArray = swcDataServiceHelper.queryOriginalArray("id,payrollgroup.id",
                new QFilter[]{new QFilter("id", "in", calTaskIds)});
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : calPayRollTaskArray) {
            // Ids are joined in query order with a trailing comma that is stripped below. For
            // example, groups 5 and 7 give "5,7,", which becomes "5,7". Duplicates are kept.
            sb.append(dynamicObject.getLong("payrollgroup.id"));
            sb.append(',');
        }

        final String payRollGroupIds;
        if (sb.length() > 0) {
            payRollGroupIds = sb.substring(0, sb.length() - 1);
        } else {
            // 存在为空字符串的可能，calPayRollTaskId不存在
            payRollGroupIds = sb.toString();
        }
        return payRollGroupIds;
    }

    public static String getPayRollGroupStr(List<CalPayRollTask> calPayRollTasks) {
        // Task ids are gathered into a set, so repeated tasks are queried once.
        final Set<Long> calTaskIds = new HashSet<>(calPayRollTasks.size());
        for (CalPayRollTask calPayRollTask : calPayRollTasks) {
            calTaskIds.add(calPayRollTask.getCalPayRollTaskId());
        }
        return getPayRollGroupStrByTaskId(calTaskIds);
    }

    public static List<Long> getCalTask(DynamicObject approveBillDy) {
        List<Long> calTaskIds = new ArrayList<>(10);
        // A null bill gives an empty, modifiable list instead of null.
        if (approveBillDy != null) {
            DynamicObjectCollection caltasks = approveBillDy.getDynamicObjectCollection("caltasks");
            for (DynamicObject caltask : caltasks) {
                calTaskIds.add(caltask.getLong("fbasedataid_id"));
            }
        }
        return calTaskIds;
    }

    public static DynamicObject queyTaskDateById(long taskId) {
        QFilter filter = new QFilter("id", "=", taskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Only the payroll date and calculation count of the task are read.
        return helper.queryOne("payrolldate,calcount", new QFilter[]{filter});
    }

    /**
     * 根据薪酬计算人员查询该薪酬计算人员下未废弃的薪资明细
     *
     * @return <薪酬计算人员Id, 薪资明细Id集合>
     */
    public static Map<Long, Set<Long>> queryPayDetails(Set<Long> unPayDetailCalPersonIds) {
        SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter calPersonIdsFilter = new QFilter("calpersonid", "in", unPayDetailCalPersonIds);
        // Only pay details whose abandonedstatus is false are returned, grouped per calculation
        // person. Persons without such details have no key in the result.
        calPersonIdsFilter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObject[] payDetails = payDetailDataServiceHelper.query("id, calpersonid", new QFilter[]{calPersonIdsFilter});
        Map<Long, Set<Long>> payDetailMap = new HashMap<>(16);
        for (DynamicObject payDetail : payDetails) {
            long calPersonId = payDetail.getLong("calpersonid");
            long id = payDetail.getLong("id");
            Set<Long> idSet = payDetailMap.get(calPersonId);
            // A set stored in the map always holds at least one id, so once a person has an entry,
            // this branch adds to that existing set.
            if (!CollectionUtils.isEmpty(idSet)) {
                idSet.add(id);
                payDetailMap.put(calPersonId, idSet);
            } else {
                Set<Long> payDetailSet = new HashSet<>(16);
                payDetailSet.add(id);
                payDetailMap.put(calPersonId, payDetailSet);
            }
        }
        return payDetailMap;
    }

    public void afterSetBillData(DynamicObject approveBillDy, List<Long> calTaskIdList) {
    }

    public static void splitBillCalPerson(CreateApproveBillSplitEventArgs event) {
        IApproveBillCreateExtPlugin approveBillExtService = new DefaultApproveBillCreateExtPlugin();
        // The default plugin is wrapped in a proxy for the IApproveBillCreateExtPlugin extension
        // point. The event is passed to onSplitCalPersonToBill, and any split result must be read
        // back from the event, since the lambda returns null.
        HRPluginProxy<IApproveBillCreateExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(approveBillExtService, IApproveBillCreateExtPlugin.class,
    "kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillCreateExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.onSplitCalPersonToBill(event);
            return null;
        });
    }

    public static List<String> checkBillLockStatus(List<Long> billIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("id", "in", billIdList);
        // Only bills whose lockstatus is the string "1" are matched; their bill numbers are
        // returned in query order.
        filter.and(new QFilter("lockstatus", "=", "1"));
        DynamicObjectCollection bills = helper.queryOriginalCollection("billno", filter.toArray());
        if (bills != null) {
            return bills.stream().map(data -> data.getString("billno")).collect(Collectors.toList());
        } else {
            // A null query result becomes an empty list, so callers can always iterate.
            return new ArrayList<>(10);
        }
    }

    public static void updateBillLockStatus(List<String> billNoList){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("billno", "in", billNoList);
        // Only "lockstatus" is queried before each matching bill is set to "0" and written back
        // through update. A bill number matching no bill is simply skipped.
        DynamicObject[] bills = helper.query("lockstatus", filter.toArray());
        for(DynamicObject bill : bills){
            bill.set("lockstatus", "0");
        }
        helper.update(bills);
    }
}
