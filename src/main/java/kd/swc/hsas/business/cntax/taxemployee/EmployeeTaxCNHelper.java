/*
 * Finds employee tax records (hrpi_employeetaxcn) by employee and tax unit, and builds list
 * parameters for showing their history. Records are grouped by the employee-id and tax-unit-id
 * pair, held in a Guava Table with employee as row key and tax unit as column key.
 * getEmployeeTaxCNVersionTable expands selected record ids to every record that shares their pair.
 * getEmployeeTaxCNHisListShowParameter turns those pairs into a filter on the
 * hsas_employeetaxcnhislist list. All methods are static and share no state.
 */
package kd.swc.hsas.business.cntax.taxemployee;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmployeeTaxCNHelper {
    private static final Log LOGGER = LogFactory.getLog(EmployeeTaxCNHelper.class);

    private EmployeeTaxCNHelper() {
    }

    /**
     * 获取人员个税信息，根据“员工，报税组织”检查是否存在
     *
     * @param employeeId
     *            员工-ID
     * @param taxUnitId
     *            报税组织-ID
     * @return 个税档案-ID
     */
    public static Long existedEmployeeTaxCnForEmployeeAndTaxUnit(Long employeeId, Long taxUnitId) {
        // Null or non-positive ids return null without a query. Otherwise null also comes back
        // when no record exists for the pair.
        if (employeeId != null && taxUnitId != null && employeeId > 0L && taxUnitId > 0L) {
            Table<Long, Long, Long> existsEmployeeTaxCnTable =
                checkEmployeeTaxCnExistsBy(Collections.singleton(employeeId), Collections.singleton(taxUnitId));
            return existsEmployeeTaxCnTable.get(employeeId, taxUnitId);
        }

        return null;
    }

    /**
     * 检查个税档案，根据“员工，报税组织”检查是否存在
     *
     * @param employeeIds
     *            个税档案，员工-ID
     * @param taxUnitIds
     *            个税档案，报税组织-ID
     * @return 是否存在个税档案，以“员工ID+报税组织ID”来索引
     */
    public static Table<Long, Long, Long> checkEmployeeTaxCnExistsBy(Collection<Long> employeeIds,
        Collection<Long> taxUnitIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_employeetaxcn");
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and("taxunit", "in", taxUnitIds);
        // The sort groups each pair's rows together, with higher iscurrentdata first and then
        // ascending startdate. The loop below depends on this order.
        DynamicObject[] employeeTaxCNs =
            helper.queryOriginalArray("id,employee.id,taxunit.id,startdate",
                filter.toArray(), "taxunit.id asc,employee.id asc,iscurrentdata desc,startdate asc");

        Table<Long, Long, Long> existsEmployeeTaxCnTable = HashBasedTable.create();
        for (DynamicObject employeeTaxCN : employeeTaxCNs) {
            long employeeId = employeeTaxCN.getLong("employee.id");
            long taxUnitId = employeeTaxCN.getLong("taxunit.id");
            // 因为按照员工、报税组织、是否为当前档案 排序，为简单起见，只取第一个，或是当前档案，或是关联日期最近的档案
            Long employeeTaxCnId = existsEmployeeTaxCnTable.get(employeeId, taxUnitId);
            // Only the first row per pair is kept, so the result is a current record if there is
            // one, otherwise the one with the earliest startdate. Example: rows (E1,T1,id 5,not
            // current) and (E1,T1,id 9,current) sort as 9 then 5, giving 9.
            if (employeeTaxCnId == null) {
                existsEmployeeTaxCnTable.put(employeeId, taxUnitId, employeeTaxCN.getLong("id"));
            }
        }

        return existsEmployeeTaxCnTable;
    }

    /**
     * 获取个税档案版本，根据现在生效的个税档案
     *
     * @param pkIds
     *            个税档案
     * @return 个税档案-ID
     */
    public static Set<Long> getEmployeeTaxCNVersionIds(Collection<Long> pkIds) {
        Table<Long, Long, List<Long>> employeeTaxCNVersionTable = getEmployeeTaxCNVersionTable(pkIds);
        // Flattens every version list into one set, which includes ids that were not selected but
        // share a pair with a selected one.
        return employeeTaxCNVersionTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * 获取个税档案版本，根据现在生效的个税档案
     *
     * @param pkIds
     *            个税档案
     * @return 以“员工ID+报税组织ID”索引的个税档案-ID列表
     */
    public static Table<Long, Long, List<Long>> getEmployeeTaxCNVersionTable(Collection<Long> pkIds) {
        // Null or empty input returns an empty table without a query.
        if (pkIds == null || pkIds.isEmpty()) {
            return HashBasedTable.create();
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_employeetaxcn");
        // 根据个税档案主键先获取到“员工-报税组织”
        Table<Long, Long, Long> employeeTaxCNTable = HashBasedTable.create(pkIds.size(), 16);
        // 根据“员工，报税组织”，先查找出所有的个税档案，而非只关注这里的主键
        // 只需要查找出所有的“员工，报税组织”即可
        DynamicObject[] employeeTaxCNs =
            helper.queryOriginalArray("id,employee.id,taxunit.id", new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject employeeTaxCN : employeeTaxCNs) {
            // If two selected ids share a pair, the later one overwrites the earlier, which is
            // harmless because only the pair's presence is used below.
            employeeTaxCNTable.put(employeeTaxCN.getLong("employee.id"), employeeTaxCN.getLong("taxunit.id"),
                employeeTaxCN.getLong("id"));
        }
        // 将这些“员工、报税组织”的个税档案全部查找出来
        QFilter filter = new QFilter("employee", "in", employeeTaxCNTable.rowKeySet());
        filter.and("taxunit", "in", employeeTaxCNTable.columnKeySet());
        employeeTaxCNs = helper.queryOriginalArray("id,employee.id,taxunit.id", filter.toArray(),
            "taxunit.id asc,employee.id asc,iscurrentdata desc,startdate asc");
        // 开始迭代处理“员工ID+报税组织ID”下的个税档案
        Table<Long, Long, List<Long>> employeeTaxCNVersionTable = HashBasedTable
            .create(employeeTaxCNTable.rowKeySet().size(), employeeTaxCNTable.columnKeySet().size());
        for (DynamicObject employeeTaxCN : employeeTaxCNs) {
            // 开始比对，是否是需要处理的，其他个税档案对于这些个税档案——“员工ID+报税组织ID”没有影响
            long employeeId = employeeTaxCN.getLong("employee.id");
            long taxUnitId = employeeTaxCN.getLong("taxunit.id");

            Long objPkId = employeeTaxCNTable.get(employeeId, taxUnitId);
            // A row counts only if its exact pair was found from the selected ids.
            if (objPkId != null) {
                // 只处理所选个税档案对应的“员工，报税组织”
                List<Long> versionPkIds = employeeTaxCNVersionTable.get(employeeId, taxUnitId);
                if (versionPkIds == null) {
                    versionPkIds = new ArrayList<>(10);
                    employeeTaxCNVersionTable.put(employeeId, taxUnitId, versionPkIds);
                }

                // 添加该“员工，报税组织”下的个税档案
                versionPkIds.add(employeeTaxCN.getLong("id"));
            }
        }

        return employeeTaxCNVersionTable;
    }

    /**
     * 获取员工个税档案列表的列表参数
     *
     * @param selectedPkIds
     *            选择的个税档案主键-ID
     * @return 列表参数
     */
    public static ListShowParameter getEmployeeTaxCNListShowParameter(Collection<Long> selectedPkIds) {
        // Builds the base parameter: the history list form, opened in a new main tab with no
        // filter.
        ListShowParameter listShow = new ListShowParameter();
        listShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShow.setBillFormId("hsas_employeetaxcnhislist");

        return listShow;
    }

    /**
     * 获取员工个税档案列表的列表参数
     * <p>
     * 显示所有现在生效的，关联过的所有个税档案
     *
     * @param selectedPkIds
     *            选择的个税档案主键-ID
     * @return 列表参数
     * @see #getEmployeeTaxCNVersionTable(Collection)
     */
    public static ListShowParameter getEmployeeTaxCNHisListShowParameter(Collection<Long> selectedPkIds) {
        ListShowParameter listShow = getEmployeeTaxCNListShowParameter(selectedPkIds);
        if (selectedPkIds != null && !selectedPkIds.isEmpty()) {
            Table<Long, Long, List<Long>> employeeTaxCNVersionTable = getEmployeeTaxCNVersionTable(selectedPkIds);
            // 当选择的个税档案较多时，其组合也较多，若挨个拼接or，可能会有性能问题
            // 这里加上此类判断，超出条件数就采用员工、报税组织下的IN来查找
            QFilter filter = null;
            // Each cell is one employee and tax unit pair. Above 1000 pairs the filter switches
            // from one OR term per pair to two IN conditions.
            int cellCount = employeeTaxCNVersionTable.cellSet().size();
            int MAX_OR_CONDITIONS = 1000;
            if (cellCount > MAX_OR_CONDITIONS) {
                // 若条件太多，就使用IN来查找，此时就有数据膨胀的影响，可能会超出先前选择的个税档案，这是允许查找到的
                // 由于是查找历史档案，使用IN即便有数据膨胀其结果也是正确的
                Set<Long> employeeIds = employeeTaxCNVersionTable.rowKeySet();
                Set<Long> taxUnitIds = employeeTaxCNVersionTable.columnKeySet();
                // The IN form is the cross product of employees and tax units, so it can list
                // records of pairs that were not selected, as the comments above accept.
                filter = new QFilter("employee", "in", employeeIds).and("taxunit", "in", taxUnitIds);
                LOGGER.warn(
                    "EmployeeTaxCNHelper.getEmployeeTaxCNHisListShowParameter：Too many employee-taxunit combinations ({}), using IN conditions instead of OR.",
                    cellCount);
            } else {
                // 不太会超过条件限制，可以拼接OR，此时都是精确查找，不会有数据膨胀，OR的方式也是正确的
                for (Table.Cell<Long, Long, List<Long>> employeeTaxCNVersionCell : employeeTaxCNVersionTable.cellSet()) {
                    QFilter tmpFilter = new QFilter("employee", "=", employeeTaxCNVersionCell.getRowKey())
                        .and("taxunit", "=", employeeTaxCNVersionCell.getColumnKey());
                    // The first pair starts the filter and each later pair is ORed onto it.
                    // Example: pairs (E1,T1) and (E2,T2) give (employee=E1 and taxunit=T1) or
                    // (employee=E2 and taxunit=T2).
                    filter = filter == null ? tmpFilter : filter.or(tmpFilter);
                }
            }

            // filter stays null when no pair was found, and the list is then shown with no filter.
            if (filter != null) {
                listShow.getListFilterParameter().setFilter(filter);
            }
        }

        // isShowHistory is set to "true" in every case, including when nothing was selected.
        listShow.setCustomParam("isShowHistory", Boolean.TRUE.toString());
        return listShow;
    }

    /**
     * 获取员工个税档案列表的列表参数
     * <p>
     * 根据员工或者报税组织，查找历史档案
     *
     * @param employeeId
     *            员工-ID
     * @param taxUnitId
     *            报税组织-ID
     * @return 列表参数
     */
    public static ListShowParameter getEmployeeTaxCNHisListShowParameterForOneEmpoyeeOrTaxUnit(Long employeeId,
        Long taxUnitId) {

        ListShowParameter listShow = getEmployeeTaxCNListShowParameter(null);
        QFilter filter = null;
        // Either id may be null. With both given the conditions are ANDed, and with neither the
        // list opens with no filter.
        if (employeeId != null) {
            filter = new QFilter("employee", "=", employeeId);
        }
        if (taxUnitId != null) {
            QFilter taxUnitFilter = new QFilter("taxunit", "=", taxUnitId);
            filter = filter == null ? taxUnitFilter : filter.and(taxUnitFilter);
        }

        if (filter != null) {
            listShow.getListFilterParameter().setFilter(filter);
        }

        listShow.setCustomParam("isShowHistory", Boolean.TRUE.toString());
        return listShow;
    }

}
