/*
 * Picks which existing employee tax records a coordination bill should update, trying three rules
 * in turn. match runs matchByTaxUnit, then matchByAssignment, then matchByEmployee. All three
 * write into one shared result list, and each later step runs only while that list is still empty,
 * so the first rule that finds a record wins. At most one record is returned for
 * hrpi_employeetaxcn input, and every step ranks its candidates by startdate, newest first.
 */
package kd.swc.hsas.business.coordination;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.api.ext.CoordBizOldMatcher;

import org.apache.commons.lang.ArrayUtils;

// 依次按电子税务局、任职信息、员工匹配数据
public class DefaultTaxCNOldMatcher implements CoordBizOldMatcher {

    @Override
    public List<DynamicObject> match(DynamicObject[] objects, DynamicObject verifBill) {
        // Null or empty input yields an empty list rather than null.
        if (ArrayUtils.isEmpty(objects)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // Only the first element's type name is checked. For any other entity type every object is
        // returned unfiltered, so the three-step matching applies only to hrpi_employeetaxcn
        // records.
        if(!"hrpi_employeetaxcn".equals(objects[0].getDynamicObjectType().getName()))
            return Lists.newArrayList(objects);
        List<DynamicObject> matchResult = Lists.newArrayListWithExpectedSize(objects.length);
        // Both ids come from the bill. A tax unit id of 0 makes matchByTaxUnit skip, which leaves
        // the choice to the later steps.
        long taxUnitId = verifBill.getLong("taxunit_r91.id");
        long assignmentId = verifBill.getLong("assignment.id");
        matchByTaxUnit(objects, matchResult, taxUnitId);
        matchByAssignment(objects, matchResult, assignmentId);
        matchByEmployee(objects, matchResult);
        return matchResult;
    }

    /**
     * 仍未匹配到时，若所有数据的电子税务局一致，返回生效日期最大的一个
     *
     * @param objects
     * @param matchResult
     */
    private void matchByEmployee(DynamicObject[] objects, List<DynamicObject> matchResult) {
        if (matchResult.isEmpty()) {
            // Unlike the earlier steps, no filter is applied here, so every record takes part,
            // sorted by startdate descending.
            List<DynamicObject> objectsSorted = Arrays.stream(objects).sorted((o1, o2) -> o2.getDate("startdate").compareTo(o1.getDate("startdate"))).collect(Collectors.toList());
            if (objectsSorted == null || objectsSorted.size() == 0) {
                return;
            }
            //只取最大生效日期的数据，未匹配到电子税务局的情况下
            long firstTaxunitId = objectsSorted.get(0).getLong("taxunit.id");
            boolean isOnlyOneTaxunit = true;
            // Example: tax unit ids 5, 5, 5 give the newest record. Ids 5, 5, 7 leave the result
            // empty, so match returns an empty list.
            for (int i = 1; i < objectsSorted.size(); i++) {//判断所有的电子税务局是否一致,如果一致取生效日期最大的那一条
                if (!(objectsSorted.get(i).getLong("taxunit.id") == firstTaxunitId)) {
                    isOnlyOneTaxunit = false;
                }
            }
            if (isOnlyOneTaxunit) {//所有的电子税务局都一样，只需取生效日期最大的那一条，其他不取
                matchResult.add(objectsSorted.get(0));
            }
        }
    }


    /**
     * 未匹配到电子税务局，则按任职信息匹配
     * 只有一条时直接返回
     * 多条时，若最新两条的生效日期和纳税状态都相同则不返回，否则返回最新的一条
     *
     * @param objects
     * @param matchResult
     * @param assignmentId
     */
    private void matchByAssignment(DynamicObject[] objects, List<DynamicObject> matchResult, long assignmentId) {
        if (matchResult.isEmpty()) {
            // Records tied on startdate are ordered by taxstatus in descending string order, so
            // the pair compared below is the two newest records for this assignment.
            List<DynamicObject> objectsSorted = Arrays.stream(objects).filter(ele -> ele.getLong("assignment.id") == assignmentId).sorted((o1, o2) -> {
                if (o2.getDate("startdate").compareTo(o1.getDate("startdate")) != 0) {
                    return o2.getDate("startdate").compareTo(o1.getDate("startdate"));
                }
                return o2.getString("taxstatus").compareTo(o1.getString("taxstatus"));
            }).collect(Collectors.toList());
            //最新两条的生效日期和员工纳税状态都一样则不取，否则取最新一条
            if (objectsSorted.size() == 1) {
                matchResult.add(objectsSorted.get(0));
            }
            // If the two newest records have equal startdate and equal taxstatus, they are treated
            // as ambiguous and nothing is added. Any difference between them adds the first one.
            if (objectsSorted.size() > 1) {
                if (!(objectsSorted.get(0).getDate("startdate").compareTo(objectsSorted.get(1).getDate("startdate")) == 0 && objectsSorted.get(0).getString("taxstatus").equals(objectsSorted.get(1).getString("taxstatus")))) {
                    matchResult.add(objectsSorted.get(0));
                }
            }

        }

    }


    /**
     * 按电子税务局匹配，取匹配数据中生效日期最新的一条
     *
     * @param objects
     * @param matchResult
     * @param taxUnitId
     */
    private void matchByTaxUnit(DynamicObject[] objects, List<DynamicObject> matchResult, long taxUnitId) {
        // Among the records with the bill's tax unit, only the one with the latest startdate is
        // kept.
        if (taxUnitId != 0) {
            List<DynamicObject> objectsSorted = Arrays.stream(objects).filter(ele -> ele.getLong("taxunit.id") == taxUnitId).sorted((o1, o2) -> o2.getDate("startdate").compareTo(o1.getDate("startdate"))).collect(Collectors.toList());
            if (!objectsSorted.isEmpty()) {
                matchResult.add(objectsSorted.get(0));
            }
        }

    }
}
