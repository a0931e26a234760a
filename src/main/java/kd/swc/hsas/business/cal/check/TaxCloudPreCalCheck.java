/*
 * Finds which calculation persons still lack a sent tax-person record for their employee and tax
 * unit in the task's tax period. It loads each person's employee and tax unit, turns the task's
 * taxstartdate into a yyyy-MM period, queries hsas_taxpersonrecord for sent rows matching those
 * employees, units and period, and returns the ids of persons whose employee/tax-unit pair has no
 * such row. An empty list is also returned when the input is empty, no persons are found or the
 * task is missing.
 */
package kd.swc.hsas.business.cal.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxPersonSendStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算前检查核算人员是否已完成个税人员上报的工具类
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class TaxCloudPreCalCheck {

    private static final Log LOGGER = LogFactory.getLog(TaxCloudPreCalCheck.class);


    // Only static methods are offered, so instances are not allowed.
    private TaxCloudPreCalCheck(){}

    /**
     * 获取未上报的核算人员ID列表
     */
    public static List<Long> getNotReportedCalPersonIds(List<Long> calPersonIdList, Long calTaskId){
        LOGGER.info("getNotReportedCalPersonIds begin, calTaskId={}, personCount={}", calTaskId, calPersonIdList == null ? 0 : calPersonIdList.size());
        // 参数校验
        if (calPersonIdList == null || calPersonIdList.isEmpty()) {
            return new ArrayList<>(0);
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        QFilter calPersonFilter = new QFilter("id","in",calPersonIdList);
        // 查询核算人员档案
        DynamicObjectCollection calPersonList = calPersonHelper.queryOriginalCollection("id,employee.id,taxunit.id",new QFilter[]{calPersonFilter});

        if(calPersonList==null||calPersonList.isEmpty()){
            return new ArrayList<>(0);
        }

        // Duplicates are removed because several persons can share one employee, for example under
        // different tax units.
        List<Long> employeeIdList = (List<Long>) calPersonList.stream().map(obj -> obj.getLong("employee.id")).distinct().collect(Collectors.toList());
        // Null and zero tax unit ids are left out of the query, so a person with no tax unit never
        // finds a match and always ends up in the result.
        Set<Long> taxUnitIdSet = (Set<Long>) calPersonList.stream().map(obj -> obj.getLong("taxunit.id")).filter(id-> id!=null && id!=0L).collect(Collectors.toSet());

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");

        // The period comes from the task, not from the persons, so every person is checked against
        // the same month.
        DynamicObject taskObj = taskHelper.queryOriginalOne("id,taxstartdate",calTaskId);
        if(taskObj==null){
            return new ArrayList<>(0);
        }

        // belongperiod 的 yyyy-MM格式
        String belongPeriod = SWCDateTimeUtils.format(taskObj.getDate("taxstartdate"),"yyyy-MM");

        SWCDataServiceHelper taxPersonRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        QFilter recordFilter = new QFilter("employee.id","in",employeeIdList);
        recordFilter.and("taxunit.id","in",taxUnitIdSet);
        recordFilter.and("belongperiod","=",belongPeriod);
        // Records in any other send status count as not reported.
        recordFilter.and("sendstatus","=", TaxPersonSendStatusEnum.SENDED.getCode());

        DynamicObjectCollection taxPersonRecords= taxPersonRecordHelper.queryOriginalCollection("id,employee.id,taxunit.id",new QFilter[]{recordFilter});

        // Pairs are compared as "employeeId_taxUnitId" strings; employee 101 under tax unit 7
        // gives "101_7", and a person matches only when both parts agree.
        Set<String> reportedEmployeeTaxUnitSet = (Set<String>) taxPersonRecords.stream()
                .map(obj -> obj.getLong("employee.id") + "_" + obj.getLong("taxunit.id"))
                .collect(Collectors.toSet());

        // Result order follows calPersonList, and each person is tested on its own, so two persons
        // with the same pair get the same outcome.
        List<Long> notReportedCalPersonIds = (List<Long>) calPersonList.stream()
                .filter(obj -> {
                    String key = obj.getLong("employee.id") + "_" + obj.getLong("taxunit.id");
                    return !reportedEmployeeTaxUnitSet.contains(key);
                })
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());

        LOGGER.info("getNotReportedCalPersonIds end, calTaskId={}, notReportedCount={}", calTaskId, notReportedCalPersonIds.size());
        return notReportedCalPersonIds;
    }
 }
