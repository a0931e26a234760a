/*
 * Stand-in for the payroll base module's FilterSalaryFileService: the salary files business data
 * rows apply to, read from the store. For each row (by id) the current, enabled, not-abandoned
 * (status != "E") salary files of its assignment: the one of its payroll group when the row names
 * a group, otherwise all of them.
 */
package kd.swc.hsbp.business.addperson.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class FilterSalaryFileService {

    public static Map<Long, List<Long>> assembleBizDataSalaryFileMap(List<DynamicObject> bizDataList) {
        Set<Long> assignmentIds = new HashSet<>();
        for (DynamicObject bizData : bizDataList) {
            assignmentIds.add(bizData.getLong("assignment.id"));
        }
        QFilter filter = new QFilter("assignment.id", "in", assignmentIds);
        filter.and("status", "!=", "E");
        filter.and("enable", "=", "1");
        BaseDataHisHelper.addHisCurrFilter(filter);
        Map<Long, Map<Long, Long>> groupFilesByAssignment = new HashMap<>();
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile")
                .queryOriginalCollection("id,assignment.id,payrollgroup.id", new QFilter[] {filter})) {
            groupFilesByAssignment.computeIfAbsent(file.getLong("assignment.id"), k -> new HashMap<>())
                    .put(file.getLong("payrollgroup.id"), file.getLong("id"));
        }
        Map<Long, List<Long>> result = new HashMap<>();
        for (DynamicObject bizData : bizDataList) {
            List<Long> fileIds = result.computeIfAbsent(bizData.getLong("id"), k -> new ArrayList<>());
            Map<Long, Long> groupFiles = groupFilesByAssignment.get(bizData.getLong("assignment.id"));
            if (groupFiles == null) {
                continue;
            }
            long groupId = bizData.getLong("payrollgroup.id");
            if (groupId > 0L) {
                if (groupFiles.containsKey(groupId)) {
                    fileIds.add(groupFiles.get(groupId));
                }
            } else {
                fileIds.addAll(groupFiles.values());
            }
        }
        return result;
    }
}
