/*
 * Static helpers for on-hold (停缓发) bills, in three groups. The first group runs batch queries over
 * employees, salary files, calculation persons (hsas_calperson), pay details, allot details and
 * on-hold bills, and returns maps keyed by id strings. The second group builds the per-page JSON
 * cache held in the "personinfo_appcache" app cache: each employee id holds a salaryfileList, a
 * caltableList and their id lists, and the form code and OnHoldBillService read and rewrite it.
 * The third group carries a bill's status change to the on-hold file, the calculation persons, the
 * pay details and the allot details, in that order, and logs every calculation-person change to
 * hsas_calpersononholdrcd. Most methods build one SWCDataServiceHelper per entity and finish with
 * a single batch update or save.
 */
package kd.swc.hsas.business.onhold.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.swc.hsas.business.onhold.service.OnHoldBillService;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 停缓发关联人员数据帮助类
 */
public class OnHoldBillHelper {

    /**
     * Keys of the small map that saveOrSubmitOnHoldInfo serializes to JSON for
     * saveTempAttachments, pairing the first saved bill id with the page id.
     */
    private static final String PAGEID = "PageId";
    private static final String PKID = "PkId";
    private static final Log LOGGER = LogFactory.getLog(OnHoldBillHelper.class);

    /**
     * 停缓发业务引起核算处理明细状态变更
     *
     * @param statusChangeList 状态变更记录集合
     */
    public static void addCalPersonOnHoldStatusChangeEvent(List<Map<String, Object>> statusChangeList) {
        // A null or empty list writes nothing, so callers can pass the list they collected without
        // checking it first.
        if (statusChangeList == null || statusChangeList.size() == 0) {
            return;
        }
        // Each map becomes one new hsas_calpersononholdrcd record. Its keys must match those the
        // update methods put: calPersonId, calTaskId, salaryFileId, beforeStatus, afterStatus and
        // onHoldType. A missing key stores null in that field.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpersononholdrcd");
        DynamicObject[] saveColl = new DynamicObject[statusChangeList.size()];
        for (int index = 0; index < statusChangeList.size(); index++) {
            DynamicObject object = serviceHelper.generateEmptyDynamicObject();
            Map<String, Object> statusChangeMap = statusChangeList.get(index);
            object.set("calpersonid", statusChangeMap.get("calPersonId"));
            object.set("caltaskid", statusChangeMap.get("calTaskId"));
            object.set("salaryfile", statusChangeMap.get("salaryFileId"));
            object.set("beforestatus", statusChangeMap.get("beforeStatus"));
            object.set("afterstatus", statusChangeMap.get("afterStatus"));
            object.set("onholdtype", statusChangeMap.get("onHoldType"));
            saveColl[index] = object;
        }
        // All records are written in one batch save after the loop, so the log for a status change
        // is all written or not written at all.
        serviceHelper.save(saveColl);
    }

    /**
     * 根据人员id集合查询员工数据
     *
     * @param personIdArr id集合
     * @return 员工[人员ID->员工动态类]map
     */
    public static Map<String, DynamicObject> queryPersonListByIds(Object[] personIdArr) {
        // Loads only id, empnumber and name. The map is keyed by id string and keeps query order
        // because it is a LinkedHashMap. Ids that match no employee are simply absent.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_employee");
        QFilter idFilter = new QFilter("id", "in", personIdArr);
        DynamicObject[] personArr = serviceHelper.query("id,empnumber,name",
                new QFilter[]{idFilter});
        Map<String, DynamicObject> personObjMap = new LinkedHashMap<>(personArr.length);
        for (DynamicObject dynamic : personArr) {
            personObjMap.put(dynamic.getString("id"), dynamic);
        }
        return personObjMap;
    }

    /**
     * 根据人员id集合查询人员引用的薪资档案数据 [人员ID->薪资档案动态类集合]
     *
     * @param personIdSet 人员id集合
     * @param appId       appId
     * @return [人员ID->薪资档案动态类集合]map
     */
    public static Map<String, List<DynamicObject>> queryPersonRefSalaryListAssembleData(Set<Long> personIdSet, String appId) {
        // Two queries. The first reads the boid of every enabled, status "C" salary file of the
        // employees that passes the permission filter. The second loads the current-version rows
        // whose id is one of those boid values and groups them by employee id string. The result
        // is never null; with no files it is empty.
        Map<String, List<DynamicObject>> personIdSalaryListMap = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("employee.id", "in", personIdSet);
        personFilter.and(new QFilter("enable", "=", "1"));
        personFilter.and(new QFilter("status", "=", "C"));
        personFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2")));
        // setAUthQFilter ANDs the organisation and data-rule conditions into personFilter in
        // place, so the same filter object is then used for the query.
        setAUthQFilter(personFilter, "hsas_salaryfile", appId);
        DynamicObject[] salaryfileBoidColl = serviceHelper.query("employee.id,boid", new QFilter[]{personFilter});
        if (salaryfileBoidColl == null || salaryfileBoidColl.length == 0) {
            return personIdSalaryListMap;
        }
        //KEY:员工，VALUE:Boid集合
        Map<Long, Set<Long>> salaryBoidRelMap = new HashMap<>(salaryfileBoidColl.length);
        for (DynamicObject salaryfileBoidObj : salaryfileBoidColl) {
            Long employeeId = salaryfileBoidObj.getLong("employee.id");
            Long salaryFileBoid = salaryfileBoidObj.getLong("boid");
            // Get-or-create on the employee's boid set. Putting it back every time is harmless
            // because the same set instance is stored.
            Set<Long> boIdSet = salaryBoidRelMap.get(employeeId);
            if (boIdSet == null) {
                boIdSet = new HashSet<>(16);
            }
            boIdSet.add(salaryFileBoid);
            salaryBoidRelMap.put(employeeId, boIdSet);
        }
        // 获取所有的Boid
        Set<Long> allBoidSet = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : salaryBoidRelMap.entrySet()) {
            allBoidSet.addAll(entry.getValue());
        }
        if (allBoidSet.size() == 0) {
            return personIdSalaryListMap;
        }
        //查询id，boid为allBoidSet中的薪资档案数据，并保存到对应的人员id集合
        QFilter boidFilter = new QFilter("id", "in", allBoidSet);
        boidFilter.and(new QFilter("enable", "=", "1"));
        boidFilter.and(new QFilter("status", "=", "C"));
        boidFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2")));
        boidFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        setAUthQFilter(boidFilter, "hsas_salaryfile", appId);
        // The selected properties are the ones saveSalaryDataToCache reads later: org, adminorg,
        // number, the dates, payrollgroup.boid, empposorgrel and employee (for name and
        // empnumber).
        String selectProperties =
                "id,boid,org," + "adminorg,number,empgroup,bsed," + "bsled,employee.id,employee,payrollgroup,payrollgroup."
                        + "boid,empposorgrel,firstbsed";
        DynamicObject[] salaryfileArr = serviceHelper.query(selectProperties, new QFilter[]{boidFilter});
        for (DynamicObject obj : salaryfileArr) {
            Long salaryFileBoId = obj.getLong("boid");
            // The row's boid is looked up across all employees. A row whose boid is in no
            // employee's set is dropped.
            Long employeeId = getEmployeeIdByBoid(salaryFileBoId, salaryBoidRelMap);
            if (employeeId != null) {
                // Keys are employee id strings, the same form saveSalaryCache passes on as the
                // cache node key.
                List<DynamicObject> salaryFileList = personIdSalaryListMap.get(String.valueOf(employeeId));
                if (salaryFileList == null) {
                    salaryFileList = new ArrayList<>(10);
                }
                salaryFileList.add(obj);
                personIdSalaryListMap.put(String.valueOf(employeeId), salaryFileList);
            }
        }
        return personIdSalaryListMap;
    }

    /**
     * Linear scan that returns the first employee, in HashMap iteration order, whose boid set
     * contains the value, or null when none does.
     */
    private static Long getEmployeeIdByBoid(Long salaryFileBoId, Map<Long, Set<Long>> salaryBoidRelMap) {
        for (Map.Entry<Long, Set<Long>> entry : salaryBoidRelMap.entrySet()) {
            Set<Long> salaryBoidSet = entry.getValue();
            if (salaryBoidSet.contains(salaryFileBoId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Narrows the filter in place in two steps. Unless the user has permission for all
     * organisations, "org" is limited to the permitted ones. Then every data-rule filter for
     * entityNumber is ANDed on. Organisation permission is always checked against the
     * hsas_onholdbillquery form with a fixed permission item id. entityNumber only chooses which
     * data rules apply.
     */
    public static void setAUthQFilter(QFilter filter, String entityNumber, String appId) {
        // 获取当前用户具备权限的组织
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, "hsas_onholdbillquery",
                "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("org", "in", permOrgs.getHasPermOrgs());
        }
        // 查询数据权限过滤条件
        List<QFilter> authQFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, entityNumber,
                "47150e89000000ac");
        // With no data rules, only the organisation restriction (if any) narrows the filter.
        if (authQFilterList == null || authQFilterList.isEmpty()) {
            return;
        }
        authQFilterList.forEach(authQFilter -> filter.and(authQFilter));
    }

    /**
     * 根据核算人员id集合查询核算记录
     *
     * @param calPersonIdArr 核算人员的id
     * @return 核算记录动态类数组
     */
    public static DynamicObject[] queryCalPersonArrByIds(Object[] calPersonIdArr) {
        // Loads only the fields listed here. Callers that read caltask or employee sub-fields rely
        // on how the service resolves these reference properties.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        String selectProperties = "id,employee,org,adminorg,salaryfile,caltask,calresultid";
        QFilter idFilter = new QFilter("id", "in", calPersonIdArr);
        return calPersonHelper.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 查询已发和正在发状态的核算明细记录
     *
     * @param calPersonIdList 核算记录id集合
     * @return 已经发状态的[核算id->核算动态对象] map
     */
    public static Map<String, DynamicObject> queryPayedCalPersonMap(List<Long> calPersonIdList) {
        // Returns only rows in PAYING or PAID state. Because keys are id strings, callers test a
        // Long id with String.valueOf before looking it up.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,paystatus";
        QFilter idFilter = new QFilter("id", "in", calPersonIdList);
        QFilter payStatusFilter =
                new QFilter("paystatus", "in", new String[]{PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProperties, new QFilter[]{idFilter, payStatusFilter});
        Map<String, DynamicObject> payedCalPersonMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject obj : calPersonArr) {
            String calPersonId = obj.getString("id");
            payedCalPersonMap.put(calPersonId, obj);
        }
        return payedCalPersonMap;
    }

    /**
     * 查询出已经通过银企互联导出银行数据的核算明细数据，这些人不能停缓发
     *
     * @param calTableIds 核算人员id集合
     * @return 核算结果id集合
     */
    public static Set<String> validateSalaryFilePayDetail(List<Long> calTableIds) {
        // Checks for pay details already exported or being exported through bank-enterprise links.
        // The filter matches calpersonid, but the returned set holds the caltableid values of the
        // matching pay details, as strings. An empty input returns an empty set without querying.
        Set<String> calIds = new HashSet<>(16);
        if (calTableIds.isEmpty()) {
            return calIds;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calTableIds);
        filter.and(new QFilter("bankofferstatus", "in",
                Arrays.asList(BankOfferEnum.EXPORTED.getCode(), BankOfferEnum.EXPORTING.getCode())));
        // Only the bank-offer states EXPORTED and EXPORTING count, as codes from BankOfferEnum.
        DynamicObject[] dynamicObjects = helper.query("id,bankofferstatus,caltableid", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String id = dynamicObject.getString("caltableid");
            calIds.add(id);
        }
        return calIds;
    }

    /**
     * 根据停缓发记录id集合查询存在的停缓发单据id[停缓发id->停缓发id]
     *
     * @return [停缓发id->停缓发id]map
     */
    public static Map<String, String> queryOnHoldIdRefIdByIdList(List<Long> onHoldList) {
        // Loads the bills by primary key and maps each id to itself, so the map works as an
        // existence set. Ids of deleted bills are simply missing from it.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] onHoldArr = onHoldHelper.query(onHoldList.toArray());
        Map<String, String> onHoldIdRefIdMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            String onHoldId = onHold.getString("id");
            onHoldIdRefIdMap.put(onHoldId, onHoldId);
        }
        return onHoldIdRefIdMap;
    }

    /**
     * 根据停缓发记录id集合查询停缓发单据集合[停缓发id->动态类]
     *
     * @param onHoldToUpdateIdList 停缓发单据id集合
     * @return [停缓发id->动态类]map
     */
    public static Map<String, DynamicObject> queryOnHoldIdRefObjByIdList(List<Long> onHoldToUpdateIdList) {
        // Same primary-key load, but it keeps the whole bill object for callers that go on to
        // modify and save it.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] onHoldArr = onHoldHelper.query(onHoldToUpdateIdList.toArray());
        Map<String, DynamicObject> onHoldIdRefObjMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            onHoldIdRefObjMap.put(onHold.getString("id"), onHold);
        }
        return onHoldIdRefObjMap;
    }

    /**
     * 查询人员的有效停缓发记录
     *
     * @param caltableIdList 人员核算id
     * @return 停缓发人员数据的 [核算人员ID->停缓发动态对象]Map
     */
    public static Map<String, DynamicObject> queryOnHoldedCalPersonMap(List<Long> caltableIdList) {
        // Keyed by caltableid string. If several bills point to the same calculation person, the
        // one returned last replaces the earlier ones in the map.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("caltableid", "in", caltableIdList);
        String selectProperties = "id,status,caltableid,startdate,enddate";
        DynamicObject[] onHoldArr = onHoldHelper.query(selectProperties, new QFilter[]{idFilter});
        Map<String, DynamicObject> onHoldCalPersonMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject obj : onHoldArr) {
            String calPersonId = obj.getString("caltableid");
            onHoldCalPersonMap.put(calPersonId, obj);
        }
        return onHoldCalPersonMap;
    }

    /**
     * 根据薪资档案id集合查询停缓发记录集合
     *
     * @param salaryIdList 薪资档案id集合
     * @return 停缓发档案 [薪资档案ID->停缓发动态对象]Map
     */
    public static Map<String, List<DynamicObject>> queryOnHoldedSalaryMap(List<Long> salaryIdList) {
        // Keeps only bills whose caltask.id is 0, meaning bills not tied to a calculation task.
        // They are grouped by salary file id string, so one salary file can carry several bills.
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("salaryfile.id", "in", salaryIdList);
        //过滤任务id为0的单据
        QFilter calTaskFilter = new QFilter("caltask.id", "=", 0);
        String selectProperties = "id,status,salaryfile,startdate,enddate,caltableid,isallowcal";
        DynamicObject[] onholdArr = caltableHelper.query(selectProperties, new QFilter[]{idFilter, calTaskFilter});
        Map<String, List<DynamicObject>> onHoldSalaryfileMap = new HashMap<>(onholdArr.length);
        for (DynamicObject obj : onholdArr) {
            String salaryfileId = obj.getString("salaryfile.id");

            List<DynamicObject> salaryDynamicObjList = onHoldSalaryfileMap.get(salaryfileId);
            if (salaryDynamicObjList == null) {
                salaryDynamicObjList = new ArrayList<>(10);
                // The new list is put into the map when created, so later adds need no second put.
                onHoldSalaryfileMap.put(salaryfileId, salaryDynamicObjList);
            }
            salaryDynamicObjList.add(obj);
        }
        return onHoldSalaryfileMap;
    }

    /**
     * 根据薪资档案id集合查询未发放的核算人员集合
     *
     * @param salaryFileIdList 薪资档案ID集合
     * @return [薪资档案ID->核算人员动态类集合]map
     */
    public static Map<String, List<DynamicObject>> getSalaryFileIdRefCalPersonListMap(List<Long> salaryFileIdList) {
        // Excludes calculation persons in PAYING or PAID state and groups the rest by salary file
        // id string, keeping query order inside each list.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter idFilter = new QFilter("salaryfile.id", "in", salaryFileIdList);
        //排除正在发和已经发的人员
        QFilter payStatusFilter = new QFilter("paystatus", "not in",
                new String[]{PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        DynamicObject[] calPersonArr =
                calPersonHelper.query("id,salaryfile,caltask,calresultid", new QFilter[]{idFilter, payStatusFilter});
        Map<String, List<DynamicObject>> salaryFileIdRefCalPersonListMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject calPerson : calPersonArr) {
            String salaryFileId = calPerson.getString("salaryfile.id");
            List<DynamicObject> caltableList = salaryFileIdRefCalPersonListMap.get(salaryFileId);
            if (caltableList == null) {
                caltableList = new ArrayList<>(10);
                salaryFileIdRefCalPersonListMap.put(salaryFileId, caltableList);
            }
            caltableList.add(calPerson);
        }
        return salaryFileIdRefCalPersonListMap;
    }

    /**
     * 根据薪资档案id集合查询薪资档案
     *
     * @param salaryFileIdArr 薪资档案ID
     * @return 薪资档案信息
     */
    public static DynamicObject[] querySalaryFileArrByIds(Object[] salaryFileIdArr) {
        // Loads the salary files by id with org, position relation and date fields. The array
        // order follows the query, not the input order.
        SWCDataServiceHelper salaryHelper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProperties = "id,org,adminorg," + "number,bsed,bsled," + "payrollgroup,empposorgrel,adminorg,employee,"
                + "firstbsed";
        QFilter idFilter = new QFilter("id", "in", salaryFileIdArr);
        return salaryHelper.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据停缓发id查询停缓发单据
     *
     * @param onHoldId 停缓发ID
     * @return DynamicObject
     */
    public static DynamicObject queryOnHoldByPkId(Long onHoldId) {
        // Returns the full bill by primary key. confirmStopPerson treats a null result as a bill
        // that no longer exists.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        return onHoldHelper.queryOne(onHoldId);
    }

    /**
     * 获取核算规则id对应的实发合计项目信息
     *
     * @return [核算规则ID->项目id||项目名称]map
     */
    public static Map<String, String> queryCalRuleIdRefNetSalaryItemInfoMap(Collection<Long> calRuleIds) {
        // For each rule with a net-salary item, the value is "itemId||itemName". For example, item
        // 1001 named "Net" gives "1001||Net". Callers take the id as the part before the first
        // "||". Rules without an item are left out. Keys are the id strings of the ids passed in,
        // which callers read from caltask.calrulev.id.
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        String selectProperties = "id,netsalary";
        QFilter idFilter = new QFilter("id", "in", calRuleIds);
        DynamicObject[] calRuleArr = calRuleHisHelper.query(selectProperties, new QFilter[]{idFilter});
        Map<String, String> calRuleIdRefNetSalaryItemInfoMap = new HashMap<>(calRuleArr.length);
        for (DynamicObject calRule : calRuleArr) {
            String calRuleId = calRule.getString("id");
            String netSalaryId = calRule.getString("netsalary.id");
            String netSalaryName = calRule.getString("netsalary.name");
            if (SWCStringUtils.isNotEmpty(netSalaryId)) {
                calRuleIdRefNetSalaryItemInfoMap.put(calRuleId,
                        String.join("||", netSalaryId, netSalaryName));
            }
        }
        return calRuleIdRefNetSalaryItemInfoMap;
    }

    /**
     * 根据薪资档案id查询薪资档案信息集合
     *
     * @param salaryFileIdList 薪资档案id集合
     * @return [薪资档案id->薪资档案动态类信息]map
     */
    public static Map<String, DynamicObject> querySalaryFileIdRefSalaryFileObjMap(List<Long> salaryFileIdList) {
        // Only id and empposorgrel are loaded. saveCalPersonData reads company, position, adminorg
        // and job through the empposorgrel reference.
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "in", salaryFileIdList);
        DynamicObject[] salaryFileObjArr = salaryFileHelper.query("id,empposorgrel",
                new QFilter[]{idFilter});
        Map<String, DynamicObject> salaryFileIdRefSalaryFileObjMap = new HashMap<>(salaryFileObjArr.length);
        for (DynamicObject salaryFile : salaryFileObjArr) {
            salaryFileIdRefSalaryFileObjMap.put(salaryFile.getString("id"), salaryFile);
        }
        return salaryFileIdRefSalaryFileObjMap;
    }

    /**
     * 根据薪资组ID集合查询其币别信息
     *
     * @param payRollGroupIdList 薪资组ID集合
     * @return [薪资组ID->币别信息]map
     */
    public static Map<Long, DynamicObject> queryPayRollGroupIdRefPayRollGroupObjMap(
            Collection<Long> payRollGroupIdList) {
        // Selects id and currency. getNetSalaryAmountInfo reads currency id and sign from the
        // objects in this map. Keys are Long ids, unlike most maps in this class.
        SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", "in", payRollGroupIdList);
        DynamicObject[] payRollGroupObjArr = payRollGroupHelper.query("id,currency", new QFilter[]{idFilter});
        Map<Long, DynamicObject> PayRollGroupIdRefPayRollGroupObjMap = new HashMap<>(payRollGroupObjArr.length);
        for (DynamicObject payRollGroup : payRollGroupObjArr) {
            PayRollGroupIdRefPayRollGroupObjMap.put(payRollGroup.getLong("id"), payRollGroup);
        }
        return PayRollGroupIdRefPayRollGroupObjMap;
    }

    /**
     * 根据核算结果id集合查询核算结果动态表信息
     *
     * @param calTableIdList 核算结果ID
     * @return [核算结果ID->核算结果动态表]map
     */
    public static Map<String, DynamicObject> queryCalTableIdRefCalTableObjMap(List<Long> calTableIdList) {
        // salaryitem and calamountvalue are fields of the hsas_caltableentry rows.
        // getNetSalaryAmountInfo reads them through that collection.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter idFilter = new QFilter("id", "in", calTableIdList);
        String selectProp = "id,salaryitem,calamountvalue";
        DynamicObject[] calTableObjArr = calTableHelper.query(selectProp, new QFilter[]{idFilter});
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = new HashMap<>(calTableObjArr.length);
        for (DynamicObject calTable : calTableObjArr) {
            calTableIdRefCalTableObjMap.put(calTable.getString("id"), calTable);
        }
        return calTableIdRefCalTableObjMap;
    }

    /**
     * 缓存人员核算信息
     *
     * @param employeeId                员工ID
     * @param onholdInfoCacheJSONObject 缓存JSON
     * @param calPersonList             核算人员动态类集合
     */
    public static void saveCalPersonData(String employeeId, JSONObject onholdInfoCacheJSONObject,
            List<DynamicObject> calPersonList) {
        // Appends to the employee's cached node, creating it and its arrays when missing. Repeated
        // calls add to caltableList and caltableIdList rather than replacing them.
        JSONObject employeeCacheInfo = onholdInfoCacheJSONObject.getJSONObject(employeeId);
        if (employeeCacheInfo == null) {
            employeeCacheInfo = new JSONObject();
        }
        //获取已经选择了的核算信息集合
        JSONArray calPersonCacheInfo = employeeCacheInfo.getJSONArray("caltableList");
        if (calPersonCacheInfo == null) {
            calPersonCacheInfo = new JSONArray();
        }
        JSONArray calPersonIdListCacheInfo = employeeCacheInfo.getJSONArray("caltableIdList");
        if (calPersonIdListCacheInfo == null) {
            calPersonIdListCacheInfo = new JSONArray();
        }
        // The first loop only gathers ids, so rule, salary-file, payroll-group and result lookups
        // each run as one batch query instead of one query per row.
        int calPersonSize = calPersonList.size();
        //核算人员ID与所引用的核算规则版本ID关系映射
        Map<Long, Long> caPersonIdRefCalRuleVidMap = new HashMap<>(calPersonSize);
        //核算人员ID与所引用的薪资组版本ID关系映射
        Map<Long, Long> calPersonIdRefPayRollGroupVidMap = new HashMap<>(calPersonSize);
        //核算人员所引用的薪资档案ID集合
        List<Long> salaryFileIdList = new ArrayList<>(calPersonSize);
        //核算人员所引用的核算结果ID集合
        List<Long> calTableIdList = new ArrayList<>(calPersonSize);
        for (DynamicObject calPersonObj : calPersonList) {
            // 核算任务 -- 核算规则 -- 核算规则版本
            long calRuleVid = calPersonObj.getLong("caltask.calrulev.id");
            //薪资档案
            salaryFileIdList.add(calPersonObj.getLong("salaryfile.id"));
            //核算结果表
            Long calTableId = calPersonObj.getLong("calresultid");
            //核算任务 -- 薪资组版本
            Long payRollGroupVid = calPersonObj.getLong("caltask.payrollgroupv.id");
            Long calPersonId = calPersonObj.getLong("id");
            calPersonIdRefPayRollGroupVidMap.put(calPersonId, payRollGroupVid);
            caPersonIdRefCalRuleVidMap.put(calPersonId, calRuleVid);
            // A zero calresultid is kept out of the batch query. Such a row later finds no
            // calTable, so its amount and currency fields stay unset.
            if (calTableId.intValue() != 0) {
                calTableIdList.add(calTableId);
            }
        }
        //获取核算规则id对应的实发合计项目名称
        Map<String, String> calRuleIdRefNetSalaryItemInfoMap =
                queryCalRuleIdRefNetSalaryItemInfoMap(caPersonIdRefCalRuleVidMap.values());
        Map<String, DynamicObject> queryCalPersonIdRefSalaryFileObjMap = querySalaryFileIdRefSalaryFileObjMap(salaryFileIdList);
        //获取其币别
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap =
                queryPayRollGroupIdRefPayRollGroupObjMap(calPersonIdRefPayRollGroupVidMap.values());
        //得到核算结果数据表信息
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIdList);

        String personName = "";
        String personNo = "";
        // Indexes continue from the existing list size and are incremented before use. With two
        // entries already cached, the new rows get caltableIndex 3, 4 and so on.
        int index = calPersonCacheInfo.size();
        for (DynamicObject calPersonObj : calPersonList) {
            index++;
            JSONObject employeeInfoCacheJSONObject = new JSONObject();
            String calPersonId = calPersonObj.getString("id");
            Long calPersonLong = Long.valueOf(calPersonId);
            employeeInfoCacheJSONObject.put("caltable", calPersonId);
            calPersonIdListCacheInfo.add(calPersonLong);
            employeeInfoCacheJSONObject.put("employee", employeeId);
            String calTableId = calPersonObj.getString("calresultid");
            //得到核算规则id对应的实发合计项目名称
            Long calRuleVid = caPersonIdRefCalRuleVidMap.get(Long.valueOf(calPersonId));
            if (calRuleVid != null) {
                String netSalaryItemId = calRuleIdRefNetSalaryItemInfoMap.get(calRuleVid.toString());
                if (SWCStringUtils.isNotEmpty(netSalaryItemId)) {
                    // Only the item id before "||" is stored as payoutitem. For example,
                    // "1001||Net" stores "1001".
                    employeeInfoCacheJSONObject.put("payoutitem", netSalaryItemId.substring(0, netSalaryItemId.indexOf("||")));
                }
            }
            //根据核算结果表id去核算表中获取核算结果数据
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calTableId);
            //获取其币别
            Long payRollGroupId = calPersonIdRefPayRollGroupVidMap.get(calPersonLong);
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupId);
            // 获取实发合计项的信息
            Map<String, String> actualSalaryInfoMap =
                    getNetSalaryAmountInfo(calRuleVid, calRuleIdRefNetSalaryItemInfoMap, calTable, payRollGroup);
            employeeInfoCacheJSONObject.put("caltablecalamount", actualSalaryInfoMap.get("calAmount"));
            employeeInfoCacheJSONObject.put("caltableoriamount", actualSalaryInfoMap.get("oriAmount"));
            employeeInfoCacheJSONObject.put("caltablecalcurrency", actualSalaryInfoMap.get("calcurrency"));
            employeeInfoCacheJSONObject.put("caltableoricurrency", actualSalaryInfoMap.get("oriCurrency"));
            employeeInfoCacheJSONObject.put("caltablecalcurrencySign", actualSalaryInfoMap.get("calcurrencySign"));
            employeeInfoCacheJSONObject.put("caltableoriCurrencySign", actualSalaryInfoMap.get("oriCurrencySign"));
            employeeInfoCacheJSONObject.put("org", calPersonObj.getString("org.id"));
            employeeInfoCacheJSONObject.put("caltableorgname", calPersonObj.getString("org.name"));
            employeeInfoCacheJSONObject.put("adminorg", calPersonObj.getString("adminorg.id"));
            employeeInfoCacheJSONObject.put("payrollgroup", calPersonObj.getString("caltask.payrollgroup.id"));
            //核算人员 -- 薪资档案
            String salaryFileId = calPersonObj.getString("salaryfile.id");
            // Company, position, department and job come from the salary file's position relation.
            // They are only set when the batch lookup found the file.
            DynamicObject salaryFile = queryCalPersonIdRefSalaryFileObjMap.get(salaryFileId);
            if (salaryFile != null) {
                employeeInfoCacheJSONObject.put("company", salaryFile.getString("empposorgrel.company.id"));
                employeeInfoCacheJSONObject.put("position", salaryFile.getString("empposorgrel.position.id"));
                employeeInfoCacheJSONObject.put("department", salaryFile.getString("empposorgrel.adminorg.id"));
                employeeInfoCacheJSONObject.put("job", salaryFile.getString("empposorgrel.job.id"));
            }
            employeeInfoCacheJSONObject.put("salaryfile", salaryFileId);
            // New entries start marked on hold, with reason "0", not passed, and status "00".
            // updateEditStatus parses caltableStatus with Integer.valueOf, so it must stay a
            // numeric string.
            employeeInfoCacheJSONObject.put("caltableonholdstatus", Boolean.TRUE);
            employeeInfoCacheJSONObject.put("caltableonholdreason", "0");
            employeeInfoCacheJSONObject.put("caltableStartdate", calPersonObj.getDate("caltask.STARTDATE"));
            employeeInfoCacheJSONObject.put("caltableEnddate", calPersonObj.getDate("caltask.ENDDATE"));
            employeeInfoCacheJSONObject.put("caltablePayrollDate", calPersonObj.getDate("caltask.payrolldate"));
            employeeInfoCacheJSONObject.put("caltableCalCount", calPersonObj.getInt("caltask.calcount"));
            employeeInfoCacheJSONObject.put("caltask", calPersonObj.getString("caltask.id"));
            employeeInfoCacheJSONObject.put("caltableEmpgroup", calPersonObj.getString("salaryfile.empgroup.id"));
            employeeInfoCacheJSONObject.put("caltableSalaryfileNumber", calPersonObj.getString("salaryfile.number"));
            employeeInfoCacheJSONObject.put("caltableCaltaskNumber", calPersonObj.getString("caltask.number"));
            // Name and number are overwritten on every row, so the node ends up with the last
            // row's values. An empty calPersonList writes "" over any earlier values.
            personName = calPersonObj.getString("employee.name");
            personNo = calPersonObj.getString("employee.empnumber");
            employeeInfoCacheJSONObject.put("caltablePersonName", personName);
            employeeInfoCacheJSONObject.put("caltablePersonNo", personNo);
            employeeInfoCacheJSONObject.put("caltableIsPass", Boolean.FALSE);
            employeeInfoCacheJSONObject.put("caltableStatus", "00");
            employeeInfoCacheJSONObject.put("caltableIndex", index);
            calPersonCacheInfo.add(employeeInfoCacheJSONObject);
        }
        employeeCacheInfo.put("caltableList", calPersonCacheInfo);
        employeeCacheInfo.put("caltableIdList", calPersonIdListCacheInfo);
        employeeCacheInfo.put("personNo", personNo);
        employeeCacheInfo.put("personName", personName);
        // The node is put back so a newly created node becomes part of the cache object. The
        // caller still has to store the JSON back into the app cache.
        onholdInfoCacheJSONObject.put(employeeId, employeeCacheInfo);

    }

    /**
     * 获取员工所选择核算记录的实发合计信息
     *
     * @param calRuleVid              核算规则版本id
     * @param calRuleNetSalaryIdMap   核算规则版本id对应的实发合计项id
     * @param calTable                核算结果单据
     * @param payRollGroup            薪资组币别
     * @return key:calAmount、calcurrency、calcurrencySign
     */
    public static Map<String, String> getNetSalaryAmountInfo(Long calRuleVid, Map<String, String> calRuleNetSalaryIdMap,
            DynamicObject calTable, DynamicObject payRollGroup) {
        // Always returns a map, never null. When it is filled it holds calAmount (as a plain
        // decimal string), calcurrency (the currency id) and calcurrencySign.
        Map<String, String> actualSalaryInfoMap = new HashMap<>(16);
        // Any missing input, including an empty rule map, is logged and gives an empty map.
        // Callers then store null amounts.
        if (calTable == null || calRuleVid == null || calRuleNetSalaryIdMap.isEmpty() || payRollGroup == null) {
            LOGGER.error("calTable is {}, calRuleNetSalaryIdMap is {}, payRollGroupV is {}", calTable,
                    calRuleNetSalaryIdMap, payRollGroup);
            return actualSalaryInfoMap;
        }
        //获取核算结果单的录入信息
        DynamicObjectCollection calTableEntry = calTable.getDynamicObjectCollection("hsas_caltableentry");
        // The value looked up is the whole "itemId||itemName" string, not just the id.
        String netSalaryId = calRuleNetSalaryIdMap.get(calRuleVid.toString());
        if (SWCStringUtils.isEmpty(netSalaryId)) {
            LOGGER.error("netSalaryId is empty");
            return actualSalaryInfoMap;
        }
        //获取其币别
        DynamicObject currency = payRollGroup.getDynamicObject("currency");
        for (DynamicObject calEnt : calTableEntry) {
            String calSalaryItemId = calEnt.getString("salaryitem.id");
            // Entries without a salary item cannot match and are skipped.
            if (StringUtil.isEmpty(calSalaryItemId)) {
                continue;
            }
            //netSalaryId有可能是组合id,所以只要包含标准id即可
            if (netSalaryId.equals(calSalaryItemId) || netSalaryId.startsWith(calSalaryItemId + "||")) {
                BigDecimal calAmount = calEnt.getBigDecimal("calamountvalue");
                LOGGER.info("calAmount:{}", calAmount);
                // A matching entry with a null amount is skipped and the search continues. The
                // first match with a non-null amount is used, and the loop stops there.
                if (calAmount != null) {
                    //核算值
                    actualSalaryInfoMap.put("calAmount", calAmount.toPlainString());
                    //币别
                    actualSalaryInfoMap.put("calcurrency", currency.getString("id"));
                    //符号
                    actualSalaryInfoMap.put("calcurrencySign", currency.getString("sign"));
                    break;
                }
            }
        }
        return actualSalaryInfoMap;
    }

    /**
     * 缓存薪资档案信息
     *
     * @param onholdInfoAppcheJSONObject          缓存JSON
     * @param personRefSalaryListAssembleDataMap 员工ID为key的薪资档案对象集合
     */
    public static void saveSalaryCache(JSONObject onholdInfoAppcheJSONObject,
            Map<String, List<DynamicObject>> personRefSalaryListAssembleDataMap) {
        // Each employee's list is merged into that employee's node in the shared JSON. The caller
        // must write the JSON back to the cache afterwards.
        for (Map.Entry<String, List<DynamicObject>> personRefSalaryListAssembleData : personRefSalaryListAssembleDataMap
                .entrySet()) {
            // key:员工ID  value:薪资档案动态类集合
            String employeeId = personRefSalaryListAssembleData.getKey();
            List<DynamicObject> salaryList = personRefSalaryListAssembleData.getValue();
            saveSalaryDataToCache(onholdInfoAppcheJSONObject, employeeId, salaryList);
        }
    }

    /**
     * 构造要进行缓存的数据
     *
     * @param onholdInfoAppcheJSONObject 缓存JSON
     * @param employeeId                  员工ID
     * @param salaryList                  薪资档案动态类集合
     */
    public static void saveSalaryDataToCache(JSONObject onholdInfoAppcheJSONObject, String employeeId,
            List<DynamicObject> salaryList) {
        // The employee node and its salaryfileList and salaryfileIdList are created when missing
        // and otherwise appended to.
        JSONObject employeeJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(employeeId);
        if (employeeJsonInfo == null) {
            employeeJsonInfo = new JSONObject();
        }
        // Salary-file numbers already in the cache are collected so the same file, matched by its
        // number rather than its id, is not added twice.
        Set<String> cacheSalaryFileNumberSet = new HashSet<>(16);
        JSONArray employeeInfoAppcheArr = employeeJsonInfo.getJSONArray("salaryfileList");
        if (employeeInfoAppcheArr == null) {
            employeeInfoAppcheArr = new JSONArray();
        } else {
            for (int i = 0; i < employeeInfoAppcheArr.size(); i++) {
                JSONObject salaryFileObj = employeeInfoAppcheArr.getJSONObject(i);
                if (salaryFileObj == null || salaryFileObj.size() == 0) {
                    continue;
                }
                String salaryfileNumber = salaryFileObj.getString("salaryNumber");
                cacheSalaryFileNumberSet.add(salaryfileNumber);
            }
        }
        JSONArray salaryfileIdAppcheArr = employeeJsonInfo.getJSONArray("salaryfileIdList");
        if (salaryfileIdAppcheArr == null) {
            salaryfileIdAppcheArr = new JSONArray();
        }
        JSONObject employeeInfoAppcheJSONObject = null;
        // index is incremented before the duplicate check, so a skipped file still uses up an
        // index. With two cached entries and input [A (already cached), B], B gets salaryIndex 4.
        int index = employeeInfoAppcheArr.size();
        String personName = "";
        String personNo = "";
        for (DynamicObject salafileObj : salaryList) {
            index++;
            employeeInfoAppcheJSONObject = new JSONObject();
            String salaryfileId = salafileObj.getString("id");
            String salaryFileNumber = salafileObj.getString("number");
            if (cacheSalaryFileNumberSet.contains(salaryFileNumber)) {
                continue;
            }
            // The id list is only extended for files that are actually added, so it stays in step
            // with salaryfileList.
            salaryfileIdAppcheArr.add(Long.valueOf(salaryfileId));
            employeeInfoAppcheJSONObject.put("salaryfile", salaryfileId);
            employeeInfoAppcheJSONObject.put("employee", employeeId);
            employeeInfoAppcheJSONObject.put("org", salafileObj.getString("org.id"));
            employeeInfoAppcheJSONObject.put("adminorg", salafileObj.getString("adminorg.id"));
            // The payroll group is stored by its boid, not by the id of the referenced version.
            employeeInfoAppcheJSONObject.put("payrollgroup", salafileObj.getString("payrollgroup.boid"));
            employeeInfoAppcheJSONObject.put("company", salafileObj.getString("empposorgrel.company.id"));
            employeeInfoAppcheJSONObject.put("position", salafileObj.getString("empposorgrel.position.id"));
            employeeInfoAppcheJSONObject.put("department", salafileObj.getString("empposorgrel.adminorg.id"));
            employeeInfoAppcheJSONObject.put("job", salafileObj.getString("empposorgrel.job.id"));
            employeeInfoAppcheJSONObject.put("salaryonholdstatus", Boolean.FALSE);
            employeeInfoAppcheJSONObject.put("salaryNumber", salafileObj.getString("number"));
            // Dates are stored as "yyyy-MM-dd" strings, while the calculation-person entries store
            // Date objects.
            employeeInfoAppcheJSONObject.put("salaryFirstBred",
                    SWCDateTimeUtils.format(salafileObj.getDate("firstbsed"), "yyyy-MM-dd"));
            employeeInfoAppcheJSONObject.put("salaryBred",
                    SWCDateTimeUtils.format(salafileObj.getDate("bsed"), "yyyy-MM-dd"));
            employeeInfoAppcheJSONObject.put("salaryBrled",
                    SWCDateTimeUtils.format(salafileObj.getDate("bsled"), "yyyy-MM-dd"));
            personName = salafileObj.getString("employee.name");
            personNo = salafileObj.getString("employee.empnumber");
            employeeInfoAppcheJSONObject.put("salaryPersonName", personName);
            employeeInfoAppcheJSONObject.put("salaryPersonNo", personNo);
            employeeInfoAppcheJSONObject.put("salaryonholdreason", "0");
            employeeInfoAppcheJSONObject.put("salaryIsPass", Boolean.FALSE);
            employeeInfoAppcheJSONObject.put("salaryIndex", index);
            // "00" is parsed as integer 0 by updateEditStatus when it decides whether the row can
            // be edited.
            employeeInfoAppcheJSONObject.put("salaryfileStatus", "00");
            employeeInfoAppcheArr.add(employeeInfoAppcheJSONObject);
        }
        employeeJsonInfo.put("salaryfileList", employeeInfoAppcheArr);
        employeeJsonInfo.put("salaryfileIdList", salaryfileIdAppcheArr);
        // As in saveCalPersonData, the node gets the last added file's name and number. If every
        // file was skipped, "" overwrites the earlier values.
        employeeJsonInfo.put("personNo", personNo);
        employeeJsonInfo.put("personName", personName);
        onholdInfoAppcheJSONObject.put(employeeId, employeeJsonInfo);
    }

    /**
     * 查询薪资档案对应的薪资组信息，其中key:薪资组ID，value:薪资组来源版本ID
     *
     * @param salaryList 薪资档案集合
     * @return map 薪资组容器
     */
    public static Map<String, Long> queryPayrollGroupVidById(List<DynamicObject> salaryList) {
        // Maps payroll group id string to its sourcevid. Groups that are not found are absent, and
        // duplicate group ids in the input give a single entry.
        List<Long> payrollGroupIdList = new ArrayList<>(salaryList.size());
        for (DynamicObject obj : salaryList) {
            payrollGroupIdList.add(obj.getLong("payrollgroup.id"));
        }
        SWCDataServiceHelper payRollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", "in", payrollGroupIdList);
        String selectProperties = "id,sourcevid";
        DynamicObject[] payRollGroupArr = payRollGrpHelper.query(selectProperties, new QFilter[]{idFilter});
        Map<String, Long> payRollGroupIdRefVidMap = new HashMap<>(payRollGroupArr.length);
        for (DynamicObject payRollGroup : payRollGroupArr) {
            payRollGroupIdRefVidMap.put(payRollGroup.getString("id"), payRollGroup.getLong("sourcevid"));
        }
        return payRollGroupIdRefVidMap;
    }

    /**
     * 查询员工未解除的停缓发单据所关联的核算人员id
     *
     * @param employeeIdSet 员工id集合
     * @return 核算人员id集合
     */
    public static List<Long> queryOnHoldCalPersonIdListByPersonIdArr(Set<Long> employeeIdSet) {
        // Returns the calculation-person ids of the employees' bills that are not in release
        // status. Bills with caltableid 0 are skipped. The same id can appear more than once if
        // several bills point to it.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("employee.id", "in", employeeIdSet);
        QFilter statusFilter = new QFilter("status", "!=", OnHoldStatusEnum.STATUS_RELEASE.getCode() + "");
        String selectProperties = "id,status,caltableid";
        DynamicObject[] onHoldObjArr = onHoldHelper.query(selectProperties, new QFilter[]{idFilter, statusFilter});
        List<Long> calPersonIdList = new ArrayList<>(onHoldObjArr.length);
        for (DynamicObject onHoldObj : onHoldObjArr) {
            long calPersonId = onHoldObj.getLong("caltableid");
            if (calPersonId != 0L) {
                calPersonIdList.add(calPersonId);
            }
        }
        return calPersonIdList;
    }

    /**
     * 根据停缓发id查询停缓发单据
     *
     * @param onHoldId 停缓发ID
     * @return 动态类对象
     */
    public static DynamicObject queryOnHoldById(Object onHoldId) {
        // Same primary-key load as queryOnHoldByPkId, but it accepts any id object.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject onHold = onHoldHelper.queryOne(onHoldId);
        return onHold;
    }

    /**
     * 将停缓发更新历史保存
     *
     * @param onHoldObjects 新的停缓发对象
     */
    public static void insertOnHoldFile(Date currDate, Long currUserId, DynamicObject[] onHoldObjects) {
        // Builds one new hsas_onholdfile record per bill, at the same array index, and saves them
        // all in one batch at the end.
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        DynamicObject[] onHoldFileDatas = new DynamicObject[onHoldObjects.length];
        for (int i = 0; i < onHoldObjects.length; i++) {
            DynamicObject onHoldObj = onHoldObjects[i];
            DynamicObject dynamicObject = onHoldFileHelper.generateEmptyDynamicObject();
            //停缓发档案默认停缓发状态
            dynamicObject.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            //档案描述
            dynamicObject.set("description", onHoldObj.getString("remark"));
            //档案生效时间
            dynamicObject.set("startdate", onHoldObj.getDate("startdate"));
            //档案所属薪资档案
            dynamicObject.set("salaryfile", onHoldObj.get("salaryfile") instanceof DynamicObject
                    ? onHoldObj.getLong("salaryfile.id") : onHoldObj.get("salaryfile"));
            //停缓发原因
            dynamicObject.set("cause", onHoldObj.get("cause") instanceof DynamicObject
                    ? onHoldObj.getLong("cause.id") : onHoldObj.get("cause"));
            //解除日期
            Date releaseDate = onHoldObj.getDate("releasedate");
            dynamicObject.set("releasedate", releaseDate);
            //解除日期不晚于当前时间时,档案状态置为待发放
            if (releaseDate != null) {
                Date currentDate = new Date();
                Date formateDate = null;
                try {
                    formateDate = SWCDateTimeUtils.formatDateToDate(currentDate, "yyyy-MM-dd");
                } catch (ParseException e) {
                    LOGGER.error("formate date error:{}", e.getMessage());
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
                if (formateDate != null && releaseDate.getTime() <= currentDate.getTime()) {
                    dynamicObject.set("status", OnHoldStatusEnum.STATUS_TOPAY.getCode());
                }
            }
            //创建人
            dynamicObject.set("creator", currUserId);
            //创建时间
            dynamicObject.set("createtime", currDate);
            //是否允许核算
            dynamicObject.set("isallowcal", onHoldObj.get("isallowcal"));
            onHoldFileDatas[i] = dynamicObject;
        }
        onHoldFileHelper.save(onHoldFileDatas);
    }

    /**
     * 更新核算结果停缓发标识
     *
     * @param calTableIdSet     需要设置成停缓发的核算记录id集合
     * @param cacheOnHoldBillMap key:核算记录id，value:停缓发开始日期
     */
    public static void updateCalTable(Set<Long> calTableIdSet, Map<Long, Date> cacheOnHoldBillMap) {
        // Sets the on-hold status of calculation persons from task-level bills. cacheOnHoldBillMap
        // gives each person's hold start date. Every change is logged with onHoldType "2".
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects =
                helper.query("id,onholdstatus,modifytime,modifier,caltask.ENDDATE,salaryfile.id", new QFilter[]{
                        new QFilter("id", "in", calTableIdSet)});
        // If no calculation persons are found, nothing is updated and nothing is logged.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        List<Map<String, Object>> statusChangeList = new ArrayList<>(calTableIdSet.size());
        for (DynamicObject obj : dynamicObjects) {
            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            statusChangeMap.put("onHoldType", "2");
            //遍历单据,判断该单据的任务结束时间
            Long calPersonId = obj.getLong("id");
            Date onHoldStartDate = cacheOnHoldBillMap.get(calPersonId);
            if (onHoldStartDate != null) {
                Date endDate = obj.getDate("caltask.ENDDATE");
                // 任务结束日期小于停缓发日期,并将对应的核算结果进行置空
                if (endDate != null && onHoldStartDate.getTime() > endDate.getTime()) {
                    String oldOnHoldStatus = obj.getString("onholdstatus");
                    statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                    statusChangeMap.put("afterStatus", ' ');
                    statusChangeList.add(statusChangeMap);
                    obj.set("onholdstatus", ' ');
                } else { // 更新状态
                    String oldOnHoldStatus = obj.getString("onholdstatus");
                    int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                    statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                    statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                    statusChangeList.add(statusChangeMap);
                    obj.set("onholdstatus", newStatusCode);
                }
            } else {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", newStatusCode);
            }
        }
        // The status update runs before the log save, so log records are only written if the
        // update did not throw.
        helper.update(dynamicObjects);
        // 记录停缓发核算明细状态变更的数据
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
    }

    /**
     * 根据薪资档案更新核算结果停缓发标识
     *
     * @param salaryFileIdSet    需要设置成停缓发的薪资档案id集合
     * @param cacheSalaryFileMap salaryFileId:onHoldBillStartDate
     * @return calPersonOnHoldMap calPersonId:onHoldStatus
     */
    public static Map<Long, String> updateCalTableBySalaryFile(Set<Long> salaryFileIdSet,
            Map<Long, Date> cacheSalaryFileMap) {
        // 该容器用于修改单据后面装载数据
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(16);
        // 排除满足条件的薪资档案
        SWCDataServiceHelper onHoldBillHepler = new SWCDataServiceHelper("hsas_onholdbill");
        // Finds task-level bills (caltask.id > 0) on these salary files. The calculation persons
        // of those salary-file and task pairs are left to the task-level bills and skipped below.
        QFilter onHoldFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        onHoldFilter.and("caltask.id", ">", 0);
        DynamicObject[] onHoldTaskInfos = onHoldBillHepler.query("caltask.id,salaryfile.id", new QFilter[]{onHoldFilter});
        // 通过薪资档案id获取停缓发任务集合[salaryFileId:onHoldCalTaskIdSet]
        Map<Long, Set<Long>> onHoldTaskMap = new HashMap<>(16);
        if (onHoldTaskInfos != null && onHoldTaskInfos.length > 0) {
            for (DynamicObject onHoldTaskInfo : onHoldTaskInfos) {
                Long salaryFileId = onHoldTaskInfo.getLong("salaryfile.id");
                Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
                if (calTaskIdSet == null) {
                    calTaskIdSet = new HashSet<>(16);
                }
                Long calTaskId = onHoldTaskInfo.getLong("caltask.id");
                calTaskIdSet.add(calTaskId);
                onHoldTaskMap.put(salaryFileId, calTaskIdSet);
            }
        }
        // Loads every calculation person of the salary files, whatever its pay status.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects =
                helper.query("id,onholdstatus,modifytime,modifier,caltask.ENDDATE,caltask.id,salaryfile", new QFilter[]{
                        new QFilter("salaryfile.id", "in", salaryFileIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return calPersonOnHoldMap;
        }
        List<Map<String, Object>> statusChangeList = new ArrayList<>(salaryFileIdSet.size());
        for (DynamicObject obj : dynamicObjects) {
            Long salaryFileId = obj.getLong("salaryfile.id");
            // 判断薪资档案-任务id 是否已经存在与满足条件的停缓发单据中,有则跳过.
            Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
            // The skip needs both the salary file and the task to match a task-level bill. Other
            // tasks of the same file are still processed.
            if (calTaskIdSet != null && calTaskIdSet.size() > 0) {
                Long calTaskId = obj.getLong("caltask.id");
                if (calTaskIdSet.contains(calTaskId)) {
                    continue;
                }
            }
            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            // Salary-file-level changes are logged with onHoldType "1"; the task-level path uses
            // "2".
            statusChangeMap.put("onHoldType", "1");
            //遍历单据,判断该单据的任务结束时间
            Date onHoldStartDate = cacheSalaryFileMap.get(salaryFileId);
            if (onHoldStartDate != null) {
                Date endDate = obj.getDate("caltask.ENDDATE");
                if (endDate != null) {
                    // As in updateCalTable, a hold starting after the task's end date clears the
                    // status. Otherwise the status becomes STATUS_ONHOLD. Only these two outcomes
                    // are put into the returned map.
                    if (endDate != null && onHoldStartDate.getTime() > endDate.getTime()) {
                        String oldOnHoldStatus = obj.getString("onholdstatus");
                        statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                        statusChangeMap.put("afterStatus", ' ');
                        statusChangeList.add(statusChangeMap);
                        obj.set("onholdstatus", ' ');
                        calPersonOnHoldMap.put(obj.getLong("id"), " ");
                    } else {
                        // 更新状态
                        String oldOnHoldStatus = obj.getString("onholdstatus");
                        int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                        statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                        statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                        statusChangeList.add(statusChangeMap);
                        calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
                        obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
                    }
                }
            } else {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            }
        }
        helper.update(dynamicObjects);
        // 记录停缓发核算明细状态变更的数据
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
        // Maps calculation-person id to " " or to the status code as a string.
        // updateAllotDetailByCalPerson and updatePayDetailByCalPerson use it as input.
        return calPersonOnHoldMap;
    }

    /**
     * 更新分发处理明细停缓发标识
     *
     * @param calTableIdSet 核算记录id集合
     */
    public static void updateAllotDetail(Date currDate, Long currUserId, Set<Long> calTableIdSet) {
        // Every allot detail of the calculation persons that is not already ABANDON gets
        // STATUS_ONHOLD and the caller's modifier and time.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", "in", calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{qFilter});
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 根据核算人员更新分发处理明细停缓发标识
     *
     * @param currDate         当前时间
     * @param currUserId       当前用户
     * @param calPersonOnHoldMap <calPersonId,onHoldStatus>
     */
    public static void updateAllotDetailByCalPerson(Date currDate, Long currUserId,
            Map<Long, String> calPersonOnHoldMap) {
        // The filter uses the map's key set, so every row returned has an entry in the map. Its
        // status is copied as is, including " ".
        QFilter qFilter = new QFilter("caltableid", "in", calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject[] dynamicObjects =
                helper.query("id,onholdstatus,modifytime,modifier,caltableid", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("caltableid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 更新支付明细停缓发标识
     *
     * @param calTableIdSet 核算记录id集合
     */
    public static void updatePayDetail(Date currDate, Long currUserId, Set<Long> calTableIdSet) {
        // Same rule as updateAllotDetail, applied to hsas_paydetail through calpersonid. It
        // returns early when nothing matches.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            // 设置字段值
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 根据核算人员更新支付明细停缓发标识
     *
     * @param currDate         当前时间
     * @param currUserId       当前用户
     * @param calPersonOnHoldMap <calPersonId,onHoldStatus>
     */
    public static void updatePayDetailByCalPerson(Date currDate, Long currUserId, Map<Long, String> calPersonOnHoldMap) {
        // Copies the key set into a new set for the filter, then gives each pay detail the status
        // its calculation person has in the map.
        Set<Long> calPersonIds = new HashSet<>(calPersonOnHoldMap.size());
        for (Map.Entry<Long, String> entry : calPersonOnHoldMap.entrySet()) {
            calPersonIds.add(entry.getKey());
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIds);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
                helper.query("id,onholdstatus,modifytime,modifier,calpersonid", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("calpersonid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            // 设置字段值
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 打开核算明细预览界面
     *
     * @param employeeId 员工id
     * @param view       View
     */
    public static void showOnholdPreviewPage(Long employeeId, IFormView view) {
        // Opens hsas_onholdpreview inside the "abstractFlex" container of the current view and
        // passes the employee id as the "employeeid" parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("abstractFlex");
        showParameter.setFormId("hsas_onholdpreview");
        showParameter.setCustomParam("employeeid", employeeId);
        showParameter.setSendToClient(true);
        view.showForm(showParameter);
    }

    /**
     * 根据核算记录和薪资档案状态设置是否能编辑
     *
     * @param model      Model
     * @param view       View
     * @param personId 人员id
     */
    public static void updateEditStatus(IDataModel model, IFormView view, Long personId) {

        DynamicObjectCollection salaryEntity = model.getEntryEntity("salaryentry");
        // The same app cache and page-id key that saveOrSubmitOnHoldInfo reads and rewrites, so
        // this reflects the last cached state.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject) appCache.get(pageId, JSONObject.class);
        @SuppressWarnings("unchecked") LinkedHashMap<String, Object> personJsonInfo =
                (LinkedHashMap<String, Object>) onholdInfoAppcheJSONObject.get(personId);
        // Without a cached node for the person, nothing is locked or refreshed.
        if (personJsonInfo == null) {
            return;
        }

        @SuppressWarnings("unchecked") List<LinkedHashMap<String, Object>> salaryfileList =
                (List<LinkedHashMap<String, Object>>) personJsonInfo.get("salaryfileList");
        //根据缓存设置行状态及状态图标
        for (int i = 0; i < salaryEntity.size(); i++) {
            LinkedHashMap<String, Object> salaryfileInfo = salaryfileList.get(i);
            Integer salaryfileStatus = Integer.valueOf((String) salaryfileInfo.get("salaryfileStatus"));
            if (salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                view.setEnable(Boolean.FALSE, i, "salaryonholdstartdate", "salaryisallowcal", "salaryonholdreason",
                        "salaryreleasedate");
            }
        }
        @SuppressWarnings("unchecked") List<LinkedHashMap<String, Object>> caltableList =
                (List<LinkedHashMap<String, Object>>) personJsonInfo.get("caltableList");
        // With no cached calculation records, the calculation entry is cleared and refreshed. The
        // method returns there, so salaryentry is not refreshed on this path.
        if (caltableList == null || caltableList.size() == 0) {
            view.getModel().deleteEntryData("caltableentry");
            view.updateView("caltableentry");
            return;
        }
        int cacheCalTableSize = caltableList.size();

        DynamicObjectCollection caltableEntity = model.getEntryEntity("caltableentry");
        for (int i = 0; i < caltableEntity.size(); i++) {

            // Rows beyond the cached list keep their current enable state.
            if (i < cacheCalTableSize) {
                DynamicObject caltableObj = (DynamicObject) caltableEntity.get(i);
                LinkedHashMap<String, Object> catableInfo = caltableList.get(i);
                Boolean caltableOnHoldStatus = caltableObj.getBoolean("caltableonholdstatus");
                // The reason cell is editable only while the row's on-hold check box is set. The
                // status check below can still lock it again.
                view.setEnable(caltableOnHoldStatus, i, "caltableonholdreason");

                Integer caltableStatus = Integer.valueOf((String) catableInfo.get("caltableStatus"));
                // A status above STATUS_RELEASE locks both the on-hold flag and the reason,
                // whatever the check box says.
                if (caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    view.setEnable(Boolean.FALSE, i, "caltableonholdstatus", "caltableonholdreason");
                }
            }

        }
        view.updateView("caltableentry");
        view.updateView("salaryentry");
    }

    /**
     * 保存或提交确认操作
     *
     * @param view               View
     * @param selectedPersonIdList selectedPersonIdList
     */
    public static void confirmOperate(IFormView view, boolean isSave, List<String> selectedPersonIdList) {
        // Thin wrapper that only reorders the arguments for saveOrSubmitOnHoldInfo.
        saveOrSubmitOnHoldInfo(view, selectedPersonIdList, isSave);
    }

    /**
     * 保存或提交停缓发设置
     *
     * @param view               View
     * @param selectedPersonIdList selectedPersonIdList
     * @param isSave             true为保存，false为提交
     */
    @SuppressWarnings("unchecked")
    public static void saveOrSubmitOnHoldInfo(IFormView view, List<String> selectedPersonIdList, boolean isSave) {
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject) appCache.get(pageId, JSONObject.class);
        //保存停缓发人员信息
        OnHoldBillService onHoldService = new OnHoldBillService();
        // The service may change the cached JSON, so it is written back right after the call,
        // before any UI work.
        Map<String, Object> resultMap = isSave ? onHoldService.saveOnHold(onholdInfoAppcheJSONObject, selectedPersonIdList,
                pageId) : onHoldService.submitOnHold(onholdInfoAppcheJSONObject, selectedPersonIdList, pageId);
        appCache.put(pageId, onholdInfoAppcheJSONObject); //同步保存之后的数据到缓存
        List<Long> savePkIds = (List<Long>) resultMap.get("SavePkIds");
        // With no saved ids, temporary attachments are saved under the page id alone. Otherwise
        // the first saved bill id is paired with the page id in a JSON parameter, so only that
        // bill gets the attachments.
        if (savePkIds == null || savePkIds.isEmpty()) {
            AttachmentFieldServiceHelper.saveTempAttachments(view.getPageId());
        } else {
            Map<String, Object> param = new HashMap<>(16);
            Long onHoldId = savePkIds.get(0);
            param.put(PKID, onHoldId);
            param.put(PAGEID, view.getPageId());
            AttachmentFieldServiceHelper.saveTempAttachments(SerializationUtils.toJsonString(param));
            //保存单据的附件
            view.getModel().setValue("id", onHoldId);
            DynamicObject onHoldInfo = queryOnHoldById(onHoldId);
            DynamicObjectCollection objColl = (DynamicObjectCollection) onHoldInfo.get("attachment");
            Long[] attIds = new Long[objColl.size()];
            int index = 0;
            for (DynamicObject obj : objColl) {
                attIds[index++] = obj.getLong("fbasedataid_id");
            }
            view.getModel().setValue("attachment", attIds);
            view.updateView("attachment");
        }
        // The operation key picks the message texts: donothing_save for save, donothing_formsubmit
        // for submit.
        showEditResultMsg(resultMap, isSave ? "donothing_save" : "donothing_formsubmit", view);
    }

    /**
     * 根据具体的操作key获取错误信息的提示组装信息
     *
     * @param operateKey 操作key
     * @return key=operateKey_message、operateKey_operateName、operateKey_operateSuccessTip
     */
    public static Map<String, String> getEditContentByOperateKey(String operateKey) {
        // Returns three entries whose keys start with the operation key, for example
        // "donothing_save_message". An unknown key yields three empty strings.
        Map<String, String> contentMap = new HashMap<>(16);
        String message = "";
        String operateName = "";
        String operateSuccessTip = "";
        switch (operateKey) {
            case "caltable_deleteentry":
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。",
                        "OnHoldDetailHelper_2", "swc-hsas-business");
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3", "swc-hsas-business");
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4", "swc-hsas-business");
                break;
            case "salaryfile_deleteentry":
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。",
                        "OnHoldDetailHelper_2", "swc-hsas-business");
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3", "swc-hsas-business");
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4", "swc-hsas-business");
                break;
            case "donothing_save":
                message = ResManager.loadKDString("共选择{0}人({1}条停缓发记录)，{2}条成功，{3}条失败。",
                        "OnHoldDetailHelper_9", "swc-hsas-business");
                operateName = ResManager.loadKDString("保存停缓发", "OnHoldDetailHelper_5", "swc-hsas-business");
                operateSuccessTip = ResManager.loadKDString("保存成功", "OnHoldDetailHelper_6", "swc-hsas-business");
                break;
            case "donothing_formsubmit":
                message = ResManager.loadKDString("共选择{0}人({1}条停缓发记录)，{2}条成功，{3}条失败。",
                        "OnHoldDetailHelper_9", "swc-hsas-business");
                operateName = ResManager.loadKDString("生效停缓发", "OnHoldDetailHelper_7", "swc-hsas-business");
                operateSuccessTip = ResManager.loadKDString("生效成功", "OnHoldDetailHelper_8", "swc-hsas-business");
                break;
            default:
                break;
        }
        contentMap.put(operateKey + "_message", message);
        contentMap.put(operateKey + "_operateName", operateName);
        contentMap.put(operateKey + "_operateSuccessTip", operateSuccessTip);
        return contentMap;
    }

    /**
     * 展示编辑结果信息
     *
     * @param resultMap   resultMap
     * @param operateKey  操作key
     * @param view        View
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void showEditResultMsg(Map<String, Object> resultMap, String operateKey, IFormView view) {
        Map<String, String> contentByOperateKey = getEditContentByOperateKey(operateKey);
        Set<String> errorMsgSet = (Set<String>) resultMap.get("errorMsgSet");
        // A missing error set counts as full success, and only the success tip is shown.
        if (errorMsgSet == null) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
            return;
        }
        List<String> errorMsgList = new ArrayList<>(errorMsgSet);
        // The counts are only unboxed when errors exist, so the service must supply them whenever
        // it supplies errors.
        Integer successCount = (Integer) resultMap.get("successCount");
        //总记录数
        Integer totalRecordCount = (Integer) resultMap.get("totalRecordCount");
        Integer totalPersonCount = (Integer) resultMap.get("totalPersonCount");
        if (errorMsgList.isEmpty()) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
            return;
        }
        // A single record with a single error gets a plain notification. Otherwise a result form
        // shows the formatted counts. For example, 2 persons, 5 records and 3 successes give
        // failCount 2, filling {0}..{3} with 2, 5, 3, 2.
        if (totalRecordCount == 1 && errorMsgList.size() == 1) {
            view.showErrorNotification(errorMsgList.get(0));
        } else {
            int failCount = totalRecordCount - successCount;
            String message = MessageFormat.format(contentByOperateKey.get(operateKey + "_message"), totalPersonCount,
                    totalRecordCount, successCount, failCount);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    contentByOperateKey.get(operateKey + "_operateName"), message, errorMsgList);
            view.showForm(parameters);
        }
    }

    /**
     * 打开薪资档案信息界面
     *
     * @param formView           父页面
     * @param pluginName          回调插件名称
     * @param personId 员工id
     * @param appId               App Id
     */
    public static void openSalaryfileListF7(IFormView formView, String pluginName, Long personId, String appId) {
        //提取出该人员下的薪资档案
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Reads the boids of the person's permitted, enabled, status "C" salary files. The F7 list
        // is then limited to rows whose id is one of these boids.
        QFilter personFilter = new QFilter("employee.id", "=", personId);
        personFilter.and(new QFilter("enable", "=", "1"));
        personFilter.and(new QFilter("status", "=", "C"));
        personFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2")));
        setAUthQFilter(personFilter, "hsas_salaryfile", appId);
        DynamicObject[] salaryfileBoidColl = serviceHelper.query("employee.id,boid", new QFilter[]{personFilter});
        Set<Long> salaryBoidSet = new HashSet<>(16);
        for (DynamicObject salaryfileBoidObj : salaryfileBoidColl) {
            salaryBoidSet.add(salaryfileBoidObj.getLong("boid"));
        }
        //Open the list page
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdsalaryfilef7", true);

        // The list filter repeats the enabled and status "C" conditions on top of the id
        // restriction.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auditFilter = new QFilter("status", "=", "C");
        QFilter qFilter = new QFilter("id", "in", salaryBoidSet);
        qFilter.and(auditFilter);
        qFilter.and(enableFilter);
        // 过滤掉已经关联的薪资档案
        DynamicObjectCollection salaryEntryColl = formView.getModel().getEntryEntity("salaryentry");
        // Salary files already in the grid are excluded by id, so the same file cannot be picked
        // twice.
        if (salaryEntryColl != null && salaryEntryColl.size() > 0) {
            Set<Long> salaryFileIdSet = new HashSet<>(salaryEntryColl.size());
            for (DynamicObject salaryEntryObj : salaryEntryColl) {
                Long salaryFileId = salaryEntryObj.getLong("salaryfileinfo.id");
                salaryFileIdSet.add(salaryFileId);
            }
            qFilter.and(new QFilter("id", "not in", salaryFileIdSet));
        }
        showParam.getListFilterParameter().setFilter(qFilter);
        // On close, the callback goes to the given plugin with action id
        // "hsas_onholdsalaryfilef7".
        showParam.setCloseCallBack(new CloseCallBack(pluginName, "hsas_onholdsalaryfilef7"));
        formView.showForm(showParam);
    }

    /**
     * Standard Java serialization through commons-lang3. The value and everything it refers to
     * must be Serializable.
     */
    public static Object serialize(Serializable value) {
        return org.apache.commons.lang3.SerializationUtils.serialize(value);
    }

    public static Serializable deserialize(byte[] value) {
        // A null byte array gives null instead of an exception.
        return value == null ? null : org.apache.commons.lang3.SerializationUtils.deserialize(value);
    }

    /**
     * 根据停缓状态获取表格样式
     *
     * @param onHoldStatus 缓发状态
     * @return 样式map
     */
    public static Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {
        // Compares the status string with each enum code as a string. Null or unmatched values
        // keep the default color. The color is returned under the key "fc".
        Map<String, Object> styleMap = new HashMap<>(2);
        String color = "#333333";
        if (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)) {
            color = "#276FF5";
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)) {
            color = "#FF991C";
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            color = "#FD6C6A";
        } else if (String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHoldStatus)) {
            color = "#999999";
        }
        styleMap.put("fc", color);
        return styleMap;
    }

    /**
     * 获取最早停缓发生效日期
     *
     * @param onHoldBillId 停缓发单据Id
     * @return 最早生效日期
     */
    private static Date getEarlistReleaseStartDate(List<Long> onHoldBillId) {
        // Only bills whose status is "2" or "3" are considered. The earliest startdate among them
        // is returned, or null when none match.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("id", "in", onHoldBillId);
        filter.and("status", "in", new String[]{"2", "3"});
        DynamicObject[] onHoldBillColl = helper.query("startdate", new QFilter[]{filter});
        if (onHoldBillColl == null || onHoldBillColl.length == 0) {
            return null;
        }
        Date earlistDate = onHoldBillColl[0].getDate("startdate");
        for (int index = 1; index < onHoldBillColl.length; index++) {
            Date startDate = onHoldBillColl[index].getDate("startdate");
            if (startDate.before(earlistDate)) {
                earlistDate = startDate;
            }
        }
        return earlistDate;
    }

    /**
     * 确认实际解除日期页面
     *
     * @param view            view
     * @param selectedRowsId 选择的停缓发id
     */
    public static void confirmRelPerson(IFormView view, List<Long> selectedRowsId) {
        // Opens a modal form asking for the actual release date. When an earliest start date
        // exists, it is passed as a "yyyy-MM-dd" string. The close callback goes to OnHoldBillList
        // with action "donothing_release".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_onholdactualreledate");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        // 传参获取单据列表中的最早生效日期
        Date earlistStartDate = getEarlistReleaseStartDate(selectedRowsId);
        if (earlistStartDate != null) {
            showParameter.setCustomParam("earlistStartDate", SWCDateTimeUtils.format(earlistStartDate, "yyyy-MM-dd"));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("请输入实际解薪日期", "OnHoldBillHelper_21",
                "swc-hsas-business"));
        showParameter.setCloseCallBack(new CloseCallBack("kd.swc.hsas.formplugin.web.onhold.OnHoldBillList",
                "donothing_release"));
        view.showForm(showParameter);
    }

    /**
     * 确认终止发放提示语句
     *
     * @param view            view
     * @param selectedRowsId 选择的停缓发记录对象
     */
    public static void confirmStopPerson(IFormView view, List<Long> selectedRowsId) {
        // 单行选择提示语句
        int selectedSize = selectedRowsId.size();
        // One selected row gets a message naming the employee and either the task or the salary
        // file. Several rows get a general message with per-bill details. An empty selection shows
        // nothing.
        if (selectedSize == 1) {
            DynamicObject dynamicObject = queryOnHoldByPkId(selectedRowsId.get(0));
            if (dynamicObject == null) {
                view.showErrorNotification(ResManager.loadKDString("数据已不存在。", "OnHoldBillHelper_20",
                        "swc-hsas-business"));
                return;
            }
            String employeeName = dynamicObject.getString("employee.name");
            String employeeNum = dynamicObject.getString("employee.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            String msg = null;
            // A bill with a task number is task-level and uses the task wording. Otherwise the
            // message names the salary file.
            if (SWCStringUtils.isNotEmpty(calTaskNum)) {
                msg = ResManager.loadKDString("您将对{0}({1})的核算任务“{2}”数据进行终止发放。"
                                + "操作后对应的核算任务下该员工无法进行核算及发放，确认继续吗？", "OnHoldBillHelper_17",
                        "swc-hsas-business", employeeName, employeeNum, calTaskNum);
            } else {
                msg = ResManager.loadKDString("您将对{0}({1})的薪资档案“{2}”数据进行终止发放，确认继续吗？",
                        "OnHoldBillHelper_18", "swc-hsas-business", employeeName, employeeNum,
                        salaryFileNum);
            }
            view.showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("donothing_stoppay"));
        } else {
            if (selectedSize > 1) {
                // The details are built before the confirmation and shown as its secondary text.
                String tipsBeforeStopPay = getTipMsgBeforeOp(selectedRowsId);
                String msg = ResManager.loadKDString("您正在操作终止发放，操作后对应的核算任务数据及薪资档案"
                        + "无法进行核算及发放，确认继续吗？", "OnHoldBillHelper_19", "swc-hsas-business");
                view.showConfirm(msg, tipsBeforeStopPay, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("donothing_stoppay"));
            }
        }
    }

    /**
     * 生成确认终止发放提示语句
     *
     * @param selectedRowsId 需要终止的停缓发id
     * @return 提示语句
     */
    public static String getTipMsgBeforeOp(List<Long> selectedRowsId) {
        // One line per bill, each ending with "\r\n". Task-level bills show the hold range
        // start~end, with the end empty when there is no end date. Salary-file bills show only the
        // start date.
        StringBuilder tipBuilder = new StringBuilder();
        DynamicObject[] dynamicObjects = queryOnholdObjsByIdList(selectedRowsId);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String personName = dynamicObject.getString("employee.name");
            String personNum = dynamicObject.getString("employee.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            String startDate = SWCInteDateTimeUtil.formateDate(dynamicObject.getDate("startdate"));
            Date endDate = dynamicObject.getDate("enddate");
            String endDateStr = "";
            if (endDate != null) {
                endDateStr = SWCInteDateTimeUtil.formateDate(endDate);
            }
            // The task wording is used whenever the task number is present. Otherwise the
            // salary-file wording is used.
            if (!SWCStringUtils.equals(null, calTaskNum)) {
                tipBuilder.append(MessageFormat.format(
                        ResManager.loadKDString("{0}（{1}）：核算任务（{2}）的停缓发区间“{3}~{4}”。",
                                "OnHoldBillHelper_15", "swc-hsas-business"), personName, personNum,
                        calTaskNum, startDate, endDateStr));
                tipBuilder.append("\r\n");
            } else {
                tipBuilder.append(MessageFormat.format(
                        ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）的停缓发开始日期{3}。",
                                "OnHoldBillHelper_16", "swc-hsas-business"), personName, personNum,
                        salaryFileNum, startDate));
                tipBuilder.append("\r\n");
            }
        }
        return tipBuilder.toString();
    }

    /**
     * 根据停缓发记录id集合返回停缓发记录对象
     *
     * @param pKIdList 停缓发记录id集合
     * @return 停缓发记录动态类
     */
    public static DynamicObject[] queryOnholdObjsByIdList(List<Long> pKIdList) {
        // Loads only the display fields getTipMsgBeforeOp needs: employee name and number, task
        // and file numbers, and the dates.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", pKIdList);
        String selectedProperties =
                "id,employee.name,employee.empnumber,caltask.number,salaryfile.number," + "startdate,enddate";
        return onHoldHelper.query(selectedProperties, new QFilter[]{qFilter});
    }

    /**
     * 根据停缓发id集合查询可以停缓发核算信息
     *
     * @param pKIdList id集合
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryOnHoldsByIds(List<Long> pKIdList) {
        // Loads the calculation-side fields of the bills: caltableid, task, amount, currency and
        // payout item.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", pKIdList);
        String selectedProperties = "id,caltableid,caltask,calamount,calcurrency," + "payoutitem";
        return onHoldHelper.query(selectedProperties, new QFilter[]{qFilter});
    }

    /**
     * 更新选择停缓发记录的停缓发状态为解除
     *
     * @param dynamicObjects  需要更新的停缓发数据对象
     * @param newStatusCode   新状态
     * @param actualReleaseDate 实际解薪日期
     */
    public static void updateOnHoldReleaseStatus(DynamicObject[] dynamicObjects, int newStatusCode,
            Date actualReleaseDate) {
        // Releases the bills. Each bill is sorted as task-level (caltableid > 0) or
        // salary-file-level, and the change is then carried to bills, on-hold files, calculation
        // persons, pay details and allot details.
        int selectedSize = dynamicObjects.length;
        // 如果caltableid有值的话,说明停缓发类型是核算
        Set<Long> calTableIdSet = new HashSet<>(selectedSize);
        Set<Long> updateCaltabIdSet = new HashSet<>(selectedSize);
        // 用于停缓发为解除时,关联核算人员与薪资档案并设置核算人员的薪资档案停缓发标识
        Set<Long> salaryFileIdSet = new HashSet<>(selectedSize);
        Set<Long> salaryFileIdSet2 = new HashSet<>(selectedSize);
        // 用于更新停缓发档案
        List<DynamicObject> onHoldSalaryFileObjList = new ArrayList<>(selectedSize);
        // Task-level bills add their calculation person to both sets and their salary file to
        // salaryFileIdSet2. Salary-file bills add the file id and keep the bill for the on-hold
        // file and start-date matching.
        for (DynamicObject onHoldObj : dynamicObjects) {
            // 停缓发对象
            Long calTableId = onHoldObj.getLong("caltableid");
            // 设置核算停缓发标识
            if (calTableId > 0) {
                calTableIdSet.add(calTableId);
                updateCaltabIdSet.add(calTableId);
                salaryFileIdSet2.add(onHoldObj.getLong("salaryfile.id"));
            } else {
                salaryFileIdSet.add(onHoldObj.getLong("salaryfile.id"));
                onHoldSalaryFileObjList.add(onHoldObj);
            }
        }
        // calTableIdSet also gets every calculation person of the task-level bills' salary files.
        // That wider set is only used for the amount step and the emptiness check. Status updates
        // use updateCaltabIdSet.
        calTableIdSet.addAll(queryCalPersonIdByFileIds(salaryFileIdSet2));
        Date currDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // The release amount is computed before the bill status changes. It only takes effect when
        // newStatusCode is STATUS_RELEASE.
        updateOnHoldBillReleaseCalAmount(dynamicObjects, newStatusCode, calTableIdSet);
        updateOnHoldBillReleaseStatus(dynamicObjects, newStatusCode, currDate, userId, actualReleaseDate);

        // 更新档案状态
        updateOnHoldFileReleaseStatus(salaryFileIdSet, onHoldSalaryFileObjList, newStatusCode, currDate, userId,
                actualReleaseDate);
        // 更新核算记录和分发处理明细、核算结果、支付明细的状态
        // 档案场景
        if (salaryFileIdSet.size() > 0) {
            Map<Long, String> calPersonOnHoldMap =
                    updateCalTableStatusBySalaryFile(salaryFileIdSet, newStatusCode, onHoldSalaryFileObjList, actualReleaseDate);
            if (calPersonOnHoldMap != null && calPersonOnHoldMap.size() > 0) {
                // 更新支付明细状态
                updatePayDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId, newStatusCode);
                // 更新分发处理明细状态
                updateAllotDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId);
            }
        }
        // 核算场景
        if (CollectionUtils.isEmpty(calTableIdSet)) {
            return;
        }
        //单据存在实际解薪日期时,需要与实际解薪日期进行比较
        if (actualReleaseDate != null) {
            //核算人员Id与停缓发状态的映射关系
            Map<Long, String> calPersonOnHoldMap = new HashMap<>(updateCaltabIdSet.size());
            //更新核算明细,需要与实际解薪日期进行比较
            updateCalTableReleaseStatus(updateCaltabIdSet, newStatusCode, actualReleaseDate,
                    calPersonOnHoldMap);
            updatePayDetailReleaseStatus(updateCaltabIdSet, currDate, userId, newStatusCode,
                    calPersonOnHoldMap);
            updateAllotDetailReleaseStatus(updateCaltabIdSet, currDate, userId, newStatusCode,
                    calPersonOnHoldMap);
        } else {
            updateCalTableStatus(updateCaltabIdSet, newStatusCode);
            updatePayDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
            updateAllotDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
        }
    }

    /**
     * 更新选择停缓发记录为终止发放
     * @param dynamicObjects  需要终止发放的数据对象
     * @param newStatusCode   终止发放状态
     */
    public static void updateOnHoldStatus(DynamicObject[] dynamicObjects, int newStatusCode) {
        // Same flow as updateOnHoldReleaseStatus, but without an actual release date. The
        // salary-file step is called with null, so its date comparison is skipped.
        int selectedSize = dynamicObjects.length;
        // 如果caltableid有值的话,说明停缓发类型是核算
        Set<Long> calTableIdSet = new HashSet<>(selectedSize);
        Set<Long> updateCaltabIdSet = new HashSet<>(selectedSize);
        // 用于停缓发为解除时,关联核算人员与薪资档案并设置核算人员的薪资档案停缓发标识
        Set<Long> salaryFileIdSet = new HashSet<>(selectedSize);
        Set<Long> salaryFileIdSet2 = new HashSet<>(selectedSize);

        List<DynamicObject> onHoldSalaryFileObjList = new ArrayList<>(selectedSize);
        for (DynamicObject onHoldObj : dynamicObjects) {
            // 停缓发对象
            Long calTableId = onHoldObj.getLong("caltableid");
            // 设置核算停缓发标识
            if (calTableId > 0) {
                calTableIdSet.add(calTableId);
                updateCaltabIdSet.add(calTableId);
                salaryFileIdSet2.add(onHoldObj.getLong("salaryfile.id"));
            } else {
                salaryFileIdSet.add(onHoldObj.getLong("salaryfile.id"));
                onHoldSalaryFileObjList.add(onHoldObj);
            }
        }
        calTableIdSet.addAll(queryCalPersonIdByFileIds(salaryFileIdSet2));
        Date currDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();

        // The amount step only acts for STATUS_RELEASE, so it does nothing for other codes such as
        // a stop-pay code.
        updateOnHoldBillReleaseCalAmount(dynamicObjects, newStatusCode, calTableIdSet);

        updateOnHoldBillStatus(dynamicObjects, newStatusCode, currDate, userId);

        // 更新档案状态
        updateOnHoldFileStatus(salaryFileIdSet, onHoldSalaryFileObjList, newStatusCode, currDate, userId);

        // 更新核算记录和分发处理明细、核算结果、支付明细的状态
        // 档案场景
        if (salaryFileIdSet.size() > 0) {
            Map<Long, String> calPersonOnHoldMap =
                    updateCalTableStatusBySalaryFile(salaryFileIdSet, newStatusCode, onHoldSalaryFileObjList, null);
            if (calPersonOnHoldMap != null && calPersonOnHoldMap.size() > 0) {
                // 根据上面map更新支付明细状态
                updatePayDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId, newStatusCode);
                // 根据上面map更新分发处理明细状态
                updateAllotDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId);
            }
        }
        // 核算场景
        if (CollectionUtils.isEmpty(calTableIdSet)) {
            return;
        }
        updateCalTableStatus(updateCaltabIdSet, newStatusCode);
        updatePayDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
        updateAllotDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
    }

    /**
     * 更新选择停缓发记录的停缓发状态及实际解薪日期
     *
     * @param dynamicObjects 需要更新的停缓发数据对象
     * @param newStatusCode  新状态
     * @param currDate       当前时间
     * @param currUserId     当前用户
     * @param actualReleaseDate  实际解薪时间
     */
    public static void updateOnHoldBillReleaseStatus(DynamicObject[] dynamicObjects, int newStatusCode,
                                                     Date currDate, Long currUserId, Date actualReleaseDate) {
        // actualreleasedate is always overwritten, with null when none was given.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", newStatusCode);
            dynamicObject.set("actualreleasedate", actualReleaseDate);
            dynamicObject.set("modifytime", currDate);
            dynamicObject.set("modifier", currUserId);
        }
        onHoldHelper.update(dynamicObjects);
    }

    /**
     * 更新选择停缓发记录的停缓发状态
     * @param dynamicObjects 需要更新的停缓发数据对象
     * @param newStatusCode  新状态
     * @param currDate       当前时间
     * @param currUserId     当前用户
     */
    public static void updateOnHoldBillStatus(DynamicObject[] dynamicObjects, int newStatusCode,
                                              Date currDate, Long currUserId) {
        // Only status and modifier fields change. The actual release date is left as it was.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", newStatusCode);
            dynamicObject.set("modifytime", currDate);
            dynamicObject.set("modifier", currUserId);
        }
        onHoldHelper.update(dynamicObjects);
    }

    /**
     * 更新停缓发实际解除金额
     * @param dynamicObjects 真实停缓发信息
     * @param newStatusCode 新状态
     * @param calPersonIdSet 核算人员ID
     */
    public static void updateOnHoldBillReleaseCalAmount(DynamicObject[] dynamicObjects, int newStatusCode, Set<Long> calPersonIdSet) {
        // Runs only for STATUS_RELEASE with at least one calculation person. The bills must have
        // been loaded with caltask.calrulev.id and caltask.payrollgroupv.id, as
        // queryOnHoldByDataEntities does.
        if (OnHoldStatusEnum.STATUS_RELEASE.getCode() == newStatusCode && !calPersonIdSet.isEmpty()) {
            int calPersonLen = dynamicObjects.length;
            //核算规则版本ID集合
            List<Long> calRuleIdList = new ArrayList<>(calPersonLen);
            //薪资组版本ID集合
            List<Long> payRollGroupVids = new ArrayList<>(calPersonLen);

            for (DynamicObject dynamicObject : dynamicObjects) {
                long calRuleVid = dynamicObject.getLong("caltask.calrulev.id");
                Long payRollGroupVid = dynamicObject.getLong("caltask.payrollgroupv.id");
                calRuleIdList.add(calRuleVid);
                payRollGroupVids.add(payRollGroupVid);
            }
            //获取核算规则id对应的实发合计项目名称
            Map<String, String> calRuleNetSalaryItemInfoMap = queryCalRuleIdRefNetSalaryItemInfoMap(calRuleIdList);
            //获取其币别
            Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap =
                    queryPayRollGroupIdRefPayRollGroupObjMap(payRollGroupVids);

            //核算人员ID与所引用的核算结果表ID关系映射
            List<Long> calTableIds = new ArrayList<>(calPersonIdSet.size());
            // Fills calTableIds as an out-parameter and returns calculation-person id to
            // calresultid, both as strings, for the bill-to-result lookup below.
            Map<String, String> calPersonTableIdMap = queryCalTableIdsByCalPersonId(calPersonIdSet,calTableIds);

            //得到核算结果数据表信息
            Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIds);
            SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
            for (DynamicObject dynamicObject : dynamicObjects) {
                long calRuleVid = dynamicObject.getLong("caltask.calrulev.id");
                Long payRollGroupVid = dynamicObject.getLong("caltask.payrollgroupv.id");
                DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupVid);

                //根据核算结果表id去核算表中获取核算结果数据
                DynamicObject calTable = calTableIdRefCalTableObjMap.get(calPersonTableIdMap.get(dynamicObject.getString("caltableid")));
                // 获取实发合计项的信息
                Map<String, String> actualSalaryInfoMap =
                        getNetSalaryAmountInfo(calRuleVid, calRuleNetSalaryItemInfoMap, calTable, payRollGroup);
                dynamicObject.set("releasecalamount", actualSalaryInfoMap.get("calAmount"));
                dynamicObject.set("calcurrency", actualSalaryInfoMap.get("calcurrency"));
            }
            // All passed bills are saved here, and the status step saves them again afterwards.
            onHoldHelper.update(dynamicObjects);
        }
    }

    private static Map<String, String> queryCalTableIdsByCalPersonId(Set<Long> calPersonIdSet,List<Long> calTableIds){
        // Includes zero calresultid values. Those match no result row in the later query.
        Map<String, String> calPersonTableIdMap = Maps.newHashMapWithExpectedSize(calPersonIdSet.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersonDys = helper.query("id, calresultid", new QFilter("id", "in", calPersonIdSet).toArray());
        for (DynamicObject calPersonDy : calPersonDys) {
            calPersonTableIdMap.put(calPersonDy.getString("id"), calPersonDy.getString("calresultid"));
            calTableIds.add(calPersonDy.getLong("calresultid"));
        }
        return calPersonTableIdMap;
    }

    /**
     * 更新停缓发档案的状态为解除
     *
     * @param salaryFileIdSet       薪资档案id集合
     * @param onHoldSalaryFileObjList 真正人员停缓发对象
     * @param newStatusCode         新状态
     * @param currDate              当前时间
     * @param currUserId            当前用户
     * @param actualReleaseDate      实际解薪日期
     */
    public static void updateOnHoldFileReleaseStatus(Set<Long> salaryFileIdSet,
                                                     List<DynamicObject> onHoldSalaryFileObjList, int newStatusCode, Date currDate, Long currUserId,
                                                     Date actualReleaseDate) {
        // Returns only when both inputs are empty. The callers fill them together, so both are
        // empty or both are non-empty.
        if (salaryFileIdSet.isEmpty() && onHoldSalaryFileObjList.isEmpty()) {
            return;
        }
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        DynamicObject[] onHoldFileObjs = onHoldFileHelper.query(
                "id,status,startdate,enddate,salaryfile.id,createtime," + "modifytime,modifier,actualreleasedate",
                new QFilter[]{salaryFileIdFilter});
        // Keys join the salary file id with the Date.toString of start and end ("null" when
        // missing). A bill only matches a file with exactly the same three values.
        Map<String, DynamicObject> result = buildResultMap(onHoldFileObjs);
        StringBuilder key = new StringBuilder();
        for (DynamicObject dynamicObject : onHoldSalaryFileObjList) {
            Date onHoldBillStartDate = dynamicObject.getDate("startdate");
            Date onHoldBillEndDate = dynamicObject.getDate("enddate");
            String onHoldBillSalFileId = dynamicObject.getString("salaryfile.id");
            key.delete(0, key.length());
            key.append(onHoldBillSalFileId);
            key.append(onHoldBillStartDate);
            key.append(onHoldBillEndDate);
            DynamicObject onHoldFileObj = result.get(key.toString());
            // If no file matches, that bill changes nothing. All queried files are still written
            // back, unchanged or not.
            if (!SWCObjectUtils.isEmpty(onHoldFileObj)) {
                onHoldFileObj.set("status", newStatusCode);
                onHoldFileObj.set("actualreleasedate", actualReleaseDate);
                onHoldFileObj.set("modifytime", currDate);
                onHoldFileObj.set("modifier", currUserId);
            }
        }
        onHoldFileHelper.update(onHoldFileObjs);
    }

    /**
     * 更新停缓发档案的状态
     *
     * @param salaryFileIdSet       薪资档案id集合
     * @param onHoldSalaryFileObjList 真正人员停缓发对象
     * @param newStatusCode         新状态
     * @param currDate              当前时间
     * @param currUserId            当前用户
     */
    public static void updateOnHoldFileStatus(Set<Long> salaryFileIdSet, List<DynamicObject> onHoldSalaryFileObjList,
                                              int newStatusCode, Date currDate, Long currUserId) {
        if (salaryFileIdSet.isEmpty() && onHoldSalaryFileObjList.isEmpty()) {
            return;
        }
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        DynamicObject[] onHoldFileObjs = onHoldFileHelper.query(
                "id,status,startdate,enddate,salaryfile.id,createtime," + "modifytime,modifier",
                new QFilter[]{salaryFileIdFilter});
        // Same key matching as updateOnHoldFileReleaseStatus, without setting actualreleasedate.
        Map<String, DynamicObject> result = buildResultMap(onHoldFileObjs);
        StringBuilder key = new StringBuilder();
        for (DynamicObject dynamicObject : onHoldSalaryFileObjList) {
            Date onHoldBillStartDate = dynamicObject.getDate("startdate");
            Date onHoldBillEndDate = dynamicObject.getDate("enddate");
            String onHoldBillSalFileId = dynamicObject.getString("salaryfile.id");
            key.delete(0, key.length());
            key.append(onHoldBillSalFileId);
            key.append(onHoldBillStartDate);
            key.append(onHoldBillEndDate);
            DynamicObject onHoldFileObj = result.get(key.toString());
            if (!SWCObjectUtils.isEmpty(onHoldFileObj)) {
                onHoldFileObj.set("status", newStatusCode);
                onHoldFileObj.set("modifytime", currDate);
                onHoldFileObj.set("modifier", currUserId);
            }
        }
        onHoldFileHelper.update(onHoldFileObjs);
    }

    /**
     * 按薪资档案id及起止日期组装停缓发档案，重复时取创建时间最晚的档案
     *
     * @param onHoldFileObjs 档案信息
     * @return [薪资档案id+开始日期+结束日期->停缓发档案]map
     */
    public static Map<String, DynamicObject> buildResultMap(DynamicObject[] onHoldFileObjs) {
        // Keys are built the same way as in the update methods. When several files share a key,
        // the one with the later createtime wins, and on equal times the first one read stays.
        Map<String, DynamicObject> result = new HashMap<>(onHoldFileObjs.length);
        StringBuilder key = new StringBuilder();
        for (DynamicObject onHoldFileObj : onHoldFileObjs) {
            key.delete(0, key.length());
            Date onHoldFileStartDate = onHoldFileObj.getDate("startdate");
            Date onHoldFileEndDate = onHoldFileObj.getDate("enddate");
            String onHoldFileSalFileId = onHoldFileObj.getString("salaryfile.id");
            key.append(onHoldFileSalFileId);
            key.append(onHoldFileStartDate);
            key.append(onHoldFileEndDate);
            if (SWCObjectUtils.isEmpty(result.get(key.toString()))) {
                result.put(key.toString(), onHoldFileObj);
            } else {
                Date createTimeOld = result.get(key.toString()).getDate("createtime");
                Date createTimeNew = onHoldFileObj.getDate("createtime");
                if (createTimeOld.before(createTimeNew)) {
                    result.put(key.toString(), onHoldFileObj);
                }
            }
        }
        return result;
    }

    /**
     * 更新核算结果停缓发状态
     *
     * @param calTableIdSet          核算记录id集合
     * @param newStatusCode           停缓发状态
     * @param actualReleaseDate        实际解薪日期
     * @param calPersonOnHoldMap <calPersonId,onHoldStatus>
     */
    public static void updateCalTableReleaseStatus(Set<Long> calTableIdSet, int newStatusCode, Date actualReleaseDate,
                                                   Map<Long, String> calPersonOnHoldMap) {
        // For each calculation person: if the task starts on or after the actual release date, the
        // status is blanked; otherwise it gets newStatusCode. For example, a task starting on the
        // release date is blanked, and one starting a day earlier keeps the new status.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus,caltask.STARTDATE,caltask.id,salaryfile.id",
                new QFilter[]{new QFilter("id", "in", calTableIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // 记录停缓发核算明细状态变更的数据
        List<Map<String, Object>> statusChangeList = new ArrayList<>(calTableIdSet.size());
        for (DynamicObject obj : dynamicObjects) {
            // 记录停缓发核算明细状态变更的数据
            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            statusChangeMap.put("onHoldType", "2");

            //核算任务开始日期不早于实际解薪日期时,将对应的核算结果进行置空
            Date calTaskStartDate = obj.getDate("caltask.STARTDATE");
            if (calTaskStartDate.getTime() >= actualReleaseDate.getTime()) {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", ' ');
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", ' ');
                // calPersonOnHoldMap is an out-parameter. updatePayDetailReleaseStatus and
                // updateAllotDetailReleaseStatus read it next, so this method must run before
                // them.
                calPersonOnHoldMap.put(obj.getLong("id"), " ");
            } else {
                // 更新状态
                String oldOnHoldStatus = obj.getString("onholdstatus");
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", newStatusCode);
                calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
            }
        }
        calTableHelper.update(dynamicObjects);
        // 记录停缓发核算明细状态变更的数据
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
    }

    /**
     * 更新核算结果停缓发状态
     *
     * @param calTableIdSet 核算记录id集合
     * @param newStatusCode  停缓发状态
     */
    public static void updateCalTableStatus(Set<Long> calTableIdSet, int newStatusCode) {
        // Sets every loaded calculation person to newStatusCode, with no date check, and logs each
        // change with onHoldType "2".
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus,caltask.id,salaryfile.id",
                new QFilter[]{new QFilter("id", "in", calTableIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // 记录停缓发核算明细状态变更的数据
        List<Map<String, Object>> statusChangeList = new ArrayList<>(calTableIdSet.size());
        for (DynamicObject obj : dynamicObjects) {
            // 记录停缓发核算明细状态变更的数据
            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            statusChangeMap.put("onHoldType", "2");
            String oldOnHoldStatus = obj.getString("onholdstatus");
            statusChangeMap.put("beforeStatus", oldOnHoldStatus);
            statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
            statusChangeList.add(statusChangeMap);
            obj.set("onholdstatus", newStatusCode);
        }
        calTableHelper.update(dynamicObjects);
        // 记录停缓发核算明细状态变更的数据
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
    }

    /**
     * 根据薪资档案更新核算结果停缓发标识
     *
     * @param salaryFileIdSet       需要设置成停缓发的薪资档案id集合
     * @param newStatusCode           停缓发状态
     * @param onHoldSalaryFileObjList 真正人员停缓发对象
     * @param actualReleaseDate 实际解薪日期
     * @return calPersonOnHoldMap calPersonId:onHoldStatus
     */
    public static Map<Long, String> updateCalTableStatusBySalaryFile(Set<Long> salaryFileIdSet, int newStatusCode,
                                                                     List<DynamicObject> onHoldSalaryFileObjList, Date actualReleaseDate) {
        // 该容器用于修改单据后面装载数据
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(salaryFileIdSet.size());
        // 排除满足条件的薪资档案
        SWCDataServiceHelper onHoldBillHepler = new SWCDataServiceHelper("hsas_onholdbill");
        // Task-level bills on the same salary files are read first, so their salary-file and task
        // pairs can be skipped below.
        QFilter onHoldFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        onHoldFilter.and("caltask.id", ">", 0);
        DynamicObject[] onHoldTaskInfos = onHoldBillHepler.query("caltask.id,salaryfile.id", new QFilter[]{onHoldFilter});

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects =
                calTableHelper.query("id,onholdstatus,caltask.STARTDATE,caltask.ENDDATE,caltask.id,salaryfile", new QFilter[]{
                        new QFilter("salaryfile.id", "in", salaryFileIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return calPersonOnHoldMap;
        }
        // 通过薪资档案id获取停缓发任务集合[salaryFileId:onHoldCalTaskIdSet]
        Map<Long, Set<Long>> onHoldTaskMap = new HashMap<>(16);
        if (onHoldTaskInfos != null && onHoldTaskInfos.length > 0) {
            for (DynamicObject onHoldTaskInfo : onHoldTaskInfos) {
                Long salaryFileId = onHoldTaskInfo.getLong("salaryfile.id");
                Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
                if (calTaskIdSet == null) {
                    calTaskIdSet = new HashSet<>(16);
                }
                Long calTaskId = onHoldTaskInfo.getLong("caltask.id");
                calTaskIdSet.add(calTaskId);
                onHoldTaskMap.put(salaryFileId, calTaskIdSet);
            }
        }
        //取出需要进行停缓发核算的薪资档案id与停缓发开始日期关系映射关系
        Map<Long, Date> onHoldStartDateMap = new HashMap<>(onHoldSalaryFileObjList.size());
        // Gives each salary file one hold start date. If several bills share a file, the last one
        // in the list wins.
        for (DynamicObject onHoldSalaryFileObj : onHoldSalaryFileObjList) {
            Long salaryFileId = onHoldSalaryFileObj.getLong("salaryfile.id");
            Date onHoldStartDate = onHoldSalaryFileObj.getDate("startdate");
            onHoldStartDateMap.put(salaryFileId, onHoldStartDate);
        }
        // 记录停缓发核算明细状态变更的数据
        List<Map<String, Object>> statusChangeList = new ArrayList<>(salaryFileIdSet.size());

        for (DynamicObject obj : dynamicObjects) {
            // 判断薪资档案-任务id 是否已经存在与满足条件的停缓发单据中,有则跳过.
            Long salaryFileId = obj.getLong("salaryfile.id");
            Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
            if (calTaskIdSet != null && calTaskIdSet.size() > 0) {
                Long calTaskId = obj.getLong("caltask.id");
                if (calTaskIdSet.contains(calTaskId)) {
                    continue;
                }
            }
            //没有停缓发开始日期或核算任务结束日期时跳过
            Date onHoldStartDate = onHoldStartDateMap.get(salaryFileId);
            // Rows without a hold start date for their file, or without a task end date, are left
            // unchanged and are not logged.
            if (onHoldStartDate == null) {
                continue;
            }
            Date taskEndDate = obj.getDate("caltask.ENDDATE");
            if (taskEndDate == null) {
                continue;
            }

            // 记录停缓发核算明细状态变更的数据
            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            statusChangeMap.put("onHoldType", "1");
            // 开始日期大于核算任务的结束日期,直接置空核算表的状态值
            if (onHoldStartDate.getTime() > taskEndDate.getTime()) {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", ' ');
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", ' ');
                calPersonOnHoldMap.put(obj.getLong("id"), " ");
            } else {
                if (actualReleaseDate != null) {
                    //核算任务开始日期小于实际解薪日期,并且核算任务结束日期大于停缓发开始日期
                    if (obj.getDate("caltask.STARTDATE") != null) {
                        Date taskStartDate = obj.getDate("caltask.STARTDATE");
                        if (taskStartDate.getTime() < actualReleaseDate.getTime()
                                && taskEndDate.getTime() >= onHoldStartDate.getTime()) {
                            String oldOnHoldStatus = obj.getString("onholdstatus");
                            statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                            statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                            statusChangeList.add(statusChangeMap);
                            obj.set("onholdstatus", newStatusCode);
                            calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
                        } else {
                            // 更新状态
                            String oldOnHoldStatus = obj.getString("onholdstatus");
                            statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                            statusChangeMap.put("afterStatus", ' ');
                            statusChangeList.add(statusChangeMap);
                            obj.set("onholdstatus", ' ');
                            calPersonOnHoldMap.put(obj.getLong("id"), " ");
                        }
                    }
                } else {
                    String oldOnHoldStatus = obj.getString("onholdstatus");
                    statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                    statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                    statusChangeList.add(statusChangeMap);
                    obj.set("onholdstatus", newStatusCode);
                    calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
                }
            }
        }
        calTableHelper.update(dynamicObjects);
        // 记录停缓发核算明细状态变更的数据
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
        // Only rows that were changed are in the map, so the pay and allot updates that follow
        // touch only their details.
        return calPersonOnHoldMap;
    }

    /**
     * 获取核算人员id
     *
     * @param salaryFileIdSet 薪资档案表id
     * @return 核算人员id集合
     */
    private static Set<Long> queryCalPersonIdByFileIds(Set<Long> salaryFileIdSet) {
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);

        // Reads just the ids of all calculation persons of the salary files. The result is empty
        // rather than null when none exist.
        DynamicObject[] objects = onHoldFileHelper.queryOriginalArray("id", salaryFileIdFilter.toArray());
        Set<Long> calPersonIds = new HashSet<>(16);
        if (objects != null && objects.length > 0) {
            for (DynamicObject object : objects) {
                calPersonIds.add(object.getLong("id"));
            }
        }
        return calPersonIds;
    }

    /**
     * 根据核算人员更新支付明细老数据的停缓发状态为解除或停发
     *
     * @param calPersonIdSet 核算记录id集合
     * @param currDate        当前时间
     * @param currUserId      当前用户
     * @param newStatusCode    停缓发新状态
     */
    public static void updatePayDetailReleaseStatus(Set<Long> calPersonIdSet, Date currDate, Long currUserId,
                                                    int newStatusCode, Map<Long, String> calPersonOnHoldMap) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = payDetailHelper.query(
                "id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres,calpersonid", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("calpersonid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            // A status from the map takes priority. Calculation persons missing from the map get
            // newStatusCode.
            if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
                obj.set("onholdstatus", onHoldStatus);
            } else {
                obj.set("onholdstatus", newStatusCode);
            }
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            // For ABANDON, the pay detail is also marked abandoned, with PAY_RELIEF_UNAUDIT as the
            // recorded reason.
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                // 停发，需要记录被作废的信息
                obj.set("abandonedstatus", Boolean.TRUE);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }

    /**
     * 根据核算人员更新支付明细老数据的停缓发状态为终止发放
     *
     * @param calPersonIdSet 核算记录id集合
     * @param currDate        当前时间
     * @param currUserId      当前用户
     * @param newStatusCode    停缓发新状态
     */
    public static void updatePayDetailStatus(Set<Long> calPersonIdSet, Date currDate, Long currUserId,
                                             int newStatusCode) {
        // Pay details already in ABANDON are excluded, so re-running never marks them again. The
        // rest get newStatusCode.
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = payDetailHelper.query(
                "id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            // 设置字段值
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                // 停发，需要记录被作废的信息
                obj.set("abandonedstatus", Boolean.TRUE);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }

    /**
     * 根据核算人员更新支付明细老数据的停缓发状态
     *
     * @param currDate         当前时间
     * @param currUserId       当前用户
     * @param calPersonOnHoldMap <calPersonId,onHoldStatus>
     */
    public static void updatePayDetailStatusByCalPerson(Map<Long, String> calPersonOnHoldMap, Date currDate,
                                                        Long currUserId, int newStatusCode) {
        // The status comes from the map, while the abandon marking depends on newStatusCode. The
        // same ABANDON code from the salary-file step therefore marks these details even when
        // their mapped status is " ".
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
                payDetailHelper.query("id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres,calpersonid",
                        new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("calpersonid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            // 设置字段值
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                // 停发，需要记录被作废的信息
                obj.set("abandonedstatus", Boolean.TRUE);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }

    /**
     * 更新分发处理明细停缓发状态为解除
     *
     * @param calTableIdSet 核算记录id集合
     * @param currDate           当前时间
     * @param currUserId         当前用户
     * @param newStatusCode       停缓发新状态
     */
    public static void updateAllotDetailReleaseStatus(Set<Long> calTableIdSet, Date currDate, Long currUserId,
                                                      int newStatusCode, Map<Long, String> calPersonOnHoldMap) {
        // Same priority as the pay-detail release update: the map's status first, then
        // newStatusCode. Allot details in ABANDON are not touched.
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", "in", calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = allotDetailHelper.query("id,onholdstatus,modifytime,modifier,caltableid",
                new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            // 设置字段值
            Long calPersonId = obj.getLong("caltableid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
                obj.set("onholdstatus", onHoldStatus);
            } else {
                obj.set("onholdstatus", newStatusCode);
            }
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 更新分发处理明细停缓发状态
     *
     * @param calTableIdSet 核算记录id集合
     * @param currDate           当前时间
     * @param currUserId         当前用户
     * @param newStatusCode       停缓发新状态
     */
    public static void updateAllotDetailStatus(Set<Long> calTableIdSet, Date currDate, Long currUserId,
                                               int newStatusCode) {
        // Every allot detail that is not ABANDON gets newStatusCode, with no abandon marking,
        // since allot details have no such fields here.
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", "in", calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
                allotDetailHelper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            // 设置字段值
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 根据核算人员更新分发处理明细停缓发状态
     *
     * @param currDate         当前时间
     * @param currUserId       当前用户
     * @param calPersonOnHoldMap <calPersonId,onHoldStatus>
     */
    public static void updateAllotDetailStatusByCalPerson(Map<Long, String> calPersonOnHoldMap, Date currDate,
                                                          Long currUserId) {
        // The filter uses the map's keys, so each returned row has a mapped status, which is
        // copied as is.
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", "in", calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
                allotDetailHelper.query("id,onholdstatus,modifytime,modifier,caltableid", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("caltableid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            // 设置字段值
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 通过操作中间过程的上下文获取停缓发的动态对象数组
     *
     * @param dataEntities 中间过程的上下文数据
     * @return 停缓发的动态对象数组
     */
    public static DynamicObject[] queryOnHoldByDataEntities(DynamicObject[] dataEntities) {
        // Reloads the operation's bills by id with every field the update methods read, including
        // caltask.calrulev.id, caltask.payrollgroupv.id and the release amount fields.
        Set<Object> onHoldIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            onHoldIdSet.add(dataEntity.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", onHoldIdSet);
        final String selectProperties =
            "id,status,salaryfile,caltableid,modifytime,modifier,startdate,enddate,caltask.calrulev.id,"
                + "caltask.payrollgroupv.id,releasecalamount,calcurrency";
        return helper.query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 根据停缓发id集合获取停缓发的动态对象数组
     *
     * @param onHoldIdSet 停缓发id集合
     * @return 停缓发的动态对象数组
     */
    public static DynamicObject[] queryOnHoldByDataByIdSet(Set<Long> onHoldIdSet) {
        // Same field list as queryOnHoldByDataEntities, plus actualreleasedate, for callers that
        // start from ids.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", onHoldIdSet);
        final String selectProperties =
            "id,status,salaryfile,caltableid,modifytime,modifier,startdate,enddate,caltask.calrulev.id,"
                + "caltask.payrollgroupv.id,releasecalamount,calcurrency,actualreleasedate";
        return helper.query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * LinkedHashMap的key按照自然顺序正序排列
     *
     * @param dataMap 待排序的map
     * @return 按key排序后的map
     */
    public static Map<String, List<String>> getKeySortedMap(LinkedHashMap<String, List<String>> dataMap) {
        // Keys are ordered as strings, so "10" sorts before "9". The LinkedHashMap keeps that
        // order for callers.
        Map<String, List<String>> sortedLinkedMap = new LinkedHashMap<>();
        //根据key正序排列
        dataMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(map -> {
            List<String> list = sortedLinkedMap.put(map.getKey(), map.getValue());
        });
        return sortedLinkedMap;
    }

    /**
     * 将Map<String,List<String>>的values集合合并,生成错误信息
     *
     * @param dataMap 错误信息map
     * @return 合并后的错误信息
     */
    public static List<String> mergeMapValues(Map<String, List<String>> dataMap) {
        // Concatenates the lists in the map's iteration order. Pass the result of getKeySortedMap
        // for a stable order. A null or empty map gives an empty list.
        List<String> errorList = new ArrayList<>(10);
        if (dataMap == null || dataMap.isEmpty()) {
            return errorList;
        }
        for (Map.Entry<String, List<String>> entry : dataMap.entrySet()) {
            errorList.addAll(entry.getValue());
        }
        return errorList;
    }

    /**
     * The field order here must match the order of the values in each addRow call below: 13
     * fields, 13 values.
     */
    public static TableValueSetter getSetter(DynamicObject[] calPersonArr) {
        TableValueSetter setter = new TableValueSetter();
        setter.addField("caltableinfo");
        setter.addField("caltableonholdstatus");
        setter.addField("orgname");
        setter.addField("calpayoutitem");
        setter.addField("caltableamount");
        setter.addField("caltablecalamount");
        setter.addField("payrolldate");
        setter.addField("caltablestartdate");
        setter.addField("caltableenddate");
        setter.addField("calcount");
        setter.addField("caltaskent");
        setter.addField("salaryfileent");
        setter.addField("caltablecalcurrency");

        int calPersonLen = calPersonArr.length;
        // 核算人员ID与所引用的核算规则版本ID关系映射
        Map<Long, Long> calPersonIdRefCalRuleVidMap = Maps.newHashMapWithExpectedSize(calPersonLen);
        // 核算结果表
        List<Long> calTableIdList = new ArrayList<>(calPersonLen);
        // 核算人员ID与所引用的薪资组版本ID关系映射
        Map<Long, Long> calPersonIdRefPayRollGroupVidMap = Maps.newHashMapWithExpectedSize(calPersonLen);
        for (DynamicObject calPersonObj : calPersonArr) {
            // 核算任务 -- 核算规则 -- 核算规则版本
            long calRuleVid = calPersonObj.getLong("caltask.calrulev.id");
            //核算结果表
            Long calTableId = calPersonObj.getLong("calresultid");
            //核算任务 -- 薪资组版本
            Long payRollGroupVid = calPersonObj.getLong("caltask.payrollgroupv.id");
            Long calPersonId = calPersonObj.getLong("id");
            calPersonIdRefPayRollGroupVidMap.put(calPersonId, payRollGroupVid);
            calPersonIdRefCalRuleVidMap.put(calPersonId, calRuleVid);
            // A zero calresultid is left out of the result query. Such rows get no amount.
            if (calTableId.intValue() != 0) {
                calTableIdList.add(calTableId);
            }
        }
        //获取核算规则id对应的实发合计项目名称
        Map<String, String> calRuleNetSalaryItemInfoMap = queryCalRuleIdRefNetSalaryItemInfoMap(calPersonIdRefCalRuleVidMap
            .values());
        //薪资项目id的集合
        Set<Long> salaryItemIdSet = OnHoldDetailHelper.getSalaryItemIdSet(calRuleNetSalaryItemInfoMap);
        //key:薪资项目id
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap =
            OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
        //得到其币种
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap =
                queryPayRollGroupIdRefPayRollGroupObjMap(calPersonIdRefPayRollGroupVidMap.values());
        //得到核算结果数据表信息
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIdList);
        for (DynamicObject calPersonObj : calPersonArr) {
            Long calPersonId = calPersonObj.getLong("id");

            String calTableId = calPersonObj.getString("calresultid");
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calTableId);

            // 获取其币别
            Long payRollGroupId = calPersonIdRefPayRollGroupVidMap.get(calPersonId);
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupId);

            Date payrollDate = calPersonObj.getDate("caltask.payrolldate");
            Date startDate = calPersonObj.getDate("caltask.STARTDATE");
            Date endDate = calPersonObj.getDate("caltask.ENDDATE");
            int calCount = calPersonObj.getInt("caltask.calcount");
            String calTaskId = calPersonObj.getString("caltask.id");
            String salaryFileId = calPersonObj.getString("salaryfile.id");

            Long calRuleVid = calPersonIdRefCalRuleVidMap.get(calPersonId);
            // Defaults when the rule has no net-salary item: an empty item id and amount string,
            // amount zero and currency id 0.
            String calRuleNetSalaryItemId = "";
            String calPersonAmount = "";
            BigDecimal calAmount = BigDecimal.ZERO;
            long calCurrencyId = 0L;
            if (calRuleVid != null) {
                String calRuleNetSalaryItemInfo = calRuleNetSalaryItemInfoMap.get(calRuleVid.toString());
                if (SWCStringUtils.isNotEmpty(calRuleNetSalaryItemInfo)) {
                    calRuleNetSalaryItemId =
                        calRuleNetSalaryItemInfo.substring(0, calRuleNetSalaryItemInfo.indexOf("||"));
                    Map<String, String> actualSalaryInfoMap =
                        getNetSalaryAmountInfo(calRuleVid, calRuleNetSalaryItemInfoMap, calTable, payRollGroup);
                    String calTableAmount = actualSalaryInfoMap.get("calAmount");
                    if (SWCStringUtils.isNotEmpty(calTableAmount)) {
                        // calAmount is parsed from the toPlainString form that
                        // getNetSalaryAmountInfo produced.
                        calAmount = new BigDecimal(calTableAmount);
                    }
                    // The display amount comes from the precision map, keyed by the net-salary
                    // item id, while calAmount keeps the raw value.
                    calPersonAmount = OnHoldDetailHelper.getCalPersonAmount(actualSalaryInfoMap,
                        salaryItemDataPrecisionInfoMap, calRuleNetSalaryItemId);
                    String calcurrency = actualSalaryInfoMap.get("calcurrency");
                    if (!StringUtil.isEmpty(calcurrency)) {
                        calCurrencyId = Long.parseLong(calcurrency);
                    }
                }
            }
            String orgName = calPersonObj.getString("org.name");
            // Every row starts with the on-hold flag set to true.
            setter.addRow(new Object[] {calPersonId, Boolean.TRUE, orgName, calRuleNetSalaryItemId, calPersonAmount,
                calAmount, payrollDate, startDate, endDate, calCount, calTaskId, salaryFileId, calCurrencyId});
        }
        return setter;
    }

    /**
     * 根据薪资档案boid更新停缓发单据的组织及任职信息
     *
     * @param salaryFileBoids 档案boid集合
     */
    public static void updateOnHoldDataBySalaryFileBoId(List<Long> salaryFileBoids) {
        // 获取 salaryFileBoids 对应的薪资档案信息
        if (salaryFileBoids == null || salaryFileBoids.size() == 0) {
            // A null or empty list does nothing.
            return;
        }
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFileBoids.size());
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Only salary files with status "C" are read. A bill whose file is not found keeps its
        // values but is still written back.
        QFilter fileFilter = new QFilter("id", "in", salaryFileBoids);
        fileFilter.and("status", "=", "C");
        DynamicObject[] salaryFileBoColl = salaryFileHelper.query(
            "id,adminorg.id,empposorgrel.company.id,empposorgrel.adminorg"
                + ".id,empposorgrel.position.id,empposorgrel.job.id", new QFilter[]{fileFilter});
        for (DynamicObject salaryFileBoObj : salaryFileBoColl) {
            long salaryFileId = salaryFileBoObj.getLong("id");
            salaryFileMap.put(salaryFileId, salaryFileBoObj);
        }
        // 获取待更新的停缓发记录
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        String selectProperties = "id,salaryfile,adminorg,company,department,position,job";
        QFilter filter1 = new QFilter("salaryfile.id", "in", salaryFileBoids);
        DynamicObject[] onHoldDataColl = helper.query(selectProperties, new QFilter[]{filter1});
        if (onHoldDataColl == null || onHoldDataColl.length == 0) {
            return;
        }
        // Copies the file's admin org and its position relation's company, department
        // (empposorgrel.adminorg), position and job onto every bill of that file.
        for (DynamicObject onHoldData : onHoldDataColl) {
            long salaryFileId = onHoldData.getLong("salaryfile.id");
            DynamicObject salaryFileObj = salaryFileMap.get(salaryFileId);
            if (!SWCObjectUtils.isEmpty(salaryFileObj)) {
                onHoldData.set("adminorg", salaryFileObj.getLong("adminorg.id"));
                onHoldData.set("company", salaryFileObj.getLong("empposorgrel.company.id"));
                onHoldData.set("department", salaryFileObj.getLong("empposorgrel.adminorg.id"));
                onHoldData.set("position", salaryFileObj.getLong("empposorgrel.position.id"));
                onHoldData.set("job", salaryFileObj.getLong("empposorgrel.job.id"));
            }
        }
        helper.update(onHoldDataColl);
    }

}
