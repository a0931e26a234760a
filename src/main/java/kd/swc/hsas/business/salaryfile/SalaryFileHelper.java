/*
 * Keeps salary files in hsas_salaryfile in line with the data they reference. It copies the
 * current employee name onto the file name and the linked empposorgrel admin-org version onto the
 * file, and it maps calculation styles to the organisations allowed to use them. Each refresh
 * method queries only the columns it compares, changes the loaded objects and writes them back
 * with a single update call. setAdminorgVid makes the same copy on objects already in memory and
 * does not save them. getUseableSalaryCalsList runs one base-data query per organisation.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

public class SalaryFileHelper {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileHelper.class);

    /**
     * 刷新档案的档案名称
     */
    public static void refreshFileName(Set<Long> employeeIds) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // 名称不一致
        QFilter nameNotEqualFilter = QFilter.of("name != employee.name");
        // A null or empty employeeIds leaves the filter unrestricted, so every file with a
        // mismatched name is refreshed.
        if (employeeIds != null && employeeIds.size() >= 1) {
            nameNotEqualFilter.and("employee.id", "in", employeeIds);
        }

        LOGGER.info("SalaryFileHelper.refreshFileName...filter= {}", nameNotEqualFilter.toString());
        DynamicObject[] fileDys = fileHelper.query("name, employee.name", new QFilter[] {nameNotEqualFilter});
        LOGGER.info("SalaryFileHelper.refreshFileName...fileDys.length= {}", fileDys.length);
        if (SWCArrayUtils.isEmpty(fileDys)) {
            return;
        }

        for (DynamicObject fileDy : fileDys) {
            // The name is overwritten with the employee.name value loaded in the same query.
            fileDy.set("name", fileDy.get("employee.name"));
        }
        fileHelper.update(fileDys);
    }

    /**
     * 刷新档案上的管理员组织vid为当前任职经历上的管理员组织vid
     */
    public static void refreshAdminorgVid(Set<Long> employeeIds) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("employee.id", "in", employeeIds);

        LOGGER.info("SalaryFileHelper.refreshAdminorgVid...filter= {}", filter.toString());
        DynamicObject[] fileDys = fileHelper.query("adminorg.id, adminorgvid.id, "
            + "empposorgrel.adminorg.id, empposorgrel.adminorgvid.id",
            new QFilter[] {filter});
        LOGGER.info("SalaryFileHelper.refreshAdminorgVid...fileDys.length= {}", fileDys.length);
        if (SWCArrayUtils.isEmpty(fileDys)) {
            return;
        }

        // Only files whose version id differs are collected, so update receives just the changed
        // rows; the array passed to update may be empty.
        List<DynamicObject> waitSave = new ArrayList<>(10);
        for (DynamicObject fileDy : fileDys) {
            Long adminorgVId = fileDy.getLong("adminorgvid.id");
            Long empAdminOrgVId = fileDy.getLong("empposorgrel.adminorgvid.id");
            // Both ids are boxed Longs compared with equals, so they match by value, not by
            // reference.
            if (!adminorgVId.equals(empAdminOrgVId)) {
                fileDy.set("adminorgvid", fileDy.getLong("empposorgrel.adminorgvid.id"));
                waitSave.add(fileDy);
            }
        }
        fileHelper.update(waitSave.toArray(new DynamicObject[0]));
    }

    /**
     * 设置管理组织vid
     */
    public static void setAdminorgVid(DynamicObject[] dataEntities) {
        // This copies the linked admin-org version onto each entity in memory only, so the caller
        // must save the entities for the change to persist.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("adminorgvid", dataEntity.get("empposorgrel.adminorgvid"));
        }
    }

    public static Map<Long, Set<Long>> getUseableSalaryCalsList(Set<Long> orgSet, Set<Long> styleSet) {
        // If either set is null or empty, the method returns an immutable empty map without
        // running any query.
        if (CollectionUtils.isEmpty(orgSet) || CollectionUtils.isEmpty(styleSet)) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> result = new HashMap<>(16);
        // 按组织查询可用的计算方式，转换为Map 计算方式id->组织id集合
        for (Long orgId : orgSet) {

            // Each organisation gets its own base-data query limited to the given style ids, so
            // the number of queries equals the number of org ids.
            DynamicObjectCollection tempDataList = BaseDataServiceHelper.queryBaseData("hsas_salarycalcstyle", orgId,
                new QFilter("id", "in", styleSet), "id");
            if (CollectionUtils.isEmpty(tempDataList)) {
                continue;
            }
            for (DynamicObject dynamicObject : tempDataList) {
                long tempId = dynamicObject.getLong("id");
                // The per-org results are inverted into a map from style to organisations. If org
                // 1 can use styles 10 and 11 and org 2 only style 10, the result is {10=[1,2],
                // 11=[1]}, and styles that no org can use are absent.
                Set<Long> dataSet = result.computeIfAbsent(tempId, k -> new HashSet<>(16));
                dataSet.add(orgId);
            }

        }
        return result;
    }

}
