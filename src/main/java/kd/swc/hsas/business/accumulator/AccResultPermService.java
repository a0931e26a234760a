/*
 * Resolves business numbers for accumulators, employees and salary files to records, then narrows
 * their ids to those the current user may use for hsas_accresult under appId. Each lookup method
 * pairs with a permission method. getAccDataMap goes with getHasPermsAccDataSet,
 * getEmployeeDataMap with getHasPermsEmployeeDataSet, and getSalaryFileData with
 * getHasPermsSalaryFileDataSet. The permission methods query again by id with org filters and
 * data-rule filters added, so an id missing from their result is one the user may not use.
 */
package kd.swc.hsas.business.accumulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 累加结果权限过滤类
 *
 */
public class AccResultPermService {

    /**
     * Passed to every permission lookup; the constructors fall back to a fixed default when none
     * is given.
     */
    private String appId;

    public AccResultPermService() {
        appId = "/UHMBBGZQ65X";
    }

    /**
     * A null or empty appId falls back to the same default as the no-argument constructor.
     */
    public AccResultPermService(String appId) {
        this.appId = appId;
        if (StringUtils.isEmpty(this.appId)) {
            this.appId = "/UHMBBGZQ65X";
        }
    }

    /**
     * Only records with status C and enable 1 are returned. Collectors.toMap throws
     * IllegalStateException if two returned records share a number.
     */
    public Map<String, DynamicObject> getAccDataMap(Set<String> accNumberSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        String fields =
                "id,number,reaccdimension,datatype.id,dataprecision.scale,dataround.id,periodtype,startdatetype," +
                        "startdate,startmonth,startday,accdimension,accdimitementry.dimitemtype,accdimitementry.fetchitem"
                ;
        QFilter filter = new QFilter("number", "in", accNumberSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObject[] result = helper.query(fields, new QFilter[] {filter});
        return Arrays.asList(result).stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj));
    }

    /**
     * An empty map returns an empty set without any permission lookup.
     */
    public Set<Long> getHasPermsAccDataSet(Map<String, DynamicObject> existAccDataMap) {
        if (existAccDataMap.size() == 0) {
            return new HashSet<>(0);
        }
        Set<Long> accIdSet = existAccDataMap.values().stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // 按用户的组织权限和数据规则过滤累加器设置
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        QFilter filter = new QFilter("id", "in", accIdSet);
        HasPermOrgResult hasPermOrgResult =
                SWCPermissionServiceHelper.getPermOrgs(appId, "hsas_accresult", "47150e89000000ac");
        // A null result or all-org permission adds no org filter. Otherwise the accumulator is
        // restricted through the base-data filter built for the permitted orgs.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            QFilter baseDataFilter =
                    SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", hasPermOrgResult.getHasPermOrgs(),
                            true);
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
        }
        // The data rule on the acc property is applied whenever one exists, independent of the org
        // check.
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsas_accresult", "acc");
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[] {filter});
        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Also adds every found employee id to the caller's employeeIdSet, which is meant as input for
     * getHasPermsEmployeeDataSet. Only current history versions are read. One number can map to
     * several employees, and each list is newest first because of the createtime desc order.
     */
    public Map<String, List<DynamicObject>> getEmployeeDataMap(Set<String> empNumberSet, Set<Long> employeeIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection("id,empnumber,globalperson.id",
                new QFilter[] {filter}, "createtime desc");
        Map<String, List<DynamicObject>> employeeMap = new HashMap<>(16);
        List<DynamicObject> tempList = null;
        for (DynamicObject obj : result) {
            employeeIdSet.add(obj.getLong("id"));
            tempList = employeeMap.get(obj.getString("empnumber"));
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                employeeMap.put(obj.getString("empnumber"), tempList);
            }
            tempList.add(obj);
        }
        return employeeMap;
    }

    /**
     * Only the data rule on the employee property is applied here, with no org filter.
     */
    public Set<Long> getHasPermsEmployeeDataSet(Set<Long> employeeIdSet) {
        if (employeeIdSet.size() == 0) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
        QFilter filter = new QFilter("id", "in", employeeIdSet);
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsas_accresult", "employee");
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[] {filter});
        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Reads only current history versions with status C. As in getAccDataMap, duplicate numbers
     * make toMap throw.
     */
    public Map<String, DynamicObject> getSalaryFileData(Set<String> fileNumberSet) {
        if (fileNumberSet.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String fields = "id,number,employee.empnumber,employee.id";
        QFilter filter = new QFilter("number", "in", fileNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and("status", "=", "C");
        DynamicObjectCollection list = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        return list.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj));
    }

    /**
     * Unlike the accumulator check, the org restriction is applied directly on the salary file's
     * org.id.
     */
    public Set<Long> getHasPermsSalaryFileDataSet(Map<String, DynamicObject> fileMap) {
        if (fileMap.size() == 0) {
            return new HashSet<>(0);
        }
        Set<Long> salaryFileIdSet = fileMap.values().stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", "in", salaryFileIdSet);
        HasPermOrgResult hasPermOrgResult =
                SWCPermissionServiceHelper.getPermOrgs(appId, "hsas_accresult", "47150e89000000ac");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsas_accresult", "salaryfile");
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[] {filter});
        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Unlike the constructor, it stores null or empty values as given, with no fallback to the
     * default.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }
}
