/*
 * Loads salary items and formulas through SWCDataServiceHelper and decides which formulas can be
 * added for each salary item. getSelectFormulaMap takes the rows chosen in a list, reloads their
 * formulas and keeps one formula per salary item. It adds a message to the caller's error list for
 * each formula whose item was deleted or that shares an item with another formula. The instance
 * methods read version-filtered ids, salary item type order, and the formulas whose salary item
 * has exactly one match.
 */
package kd.swc.hsas.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

public class CalItemGroupServiceHelper {

	/**
	 * Applies the caller's filters to hsbs_salaryitem, not to formula ids, and returns the listed
	 * fields sorted by number.
	 */
	public static DynamicObject[] getDataByFids(QFilter[] filters) {		
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String selectFields = "id,name,number,salaryitemtype,struinstag,ispayoutitem,uniquecode,taxtag,iscostallot";
		String orderBys = "number asc";
		DynamicObject[] collection = serviceHelper.query(selectFields, filters,orderBys);
		return collection;
    }
	
	public static DynamicObject[] getFormulaDatas(List<Long> fIds) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_formula");
        String selectFields = "id,number,name,salaryitem.id,salaryitem.uniquecode"
                + ",salaryitem.salaryitemtype,salaryitem.iscostallot";
        QFilter fIdFilter = new QFilter("id", "in", fIds);
        QFilter[] filters = new QFilter[] { fIdFilter };
		String orderBys = "number asc";
		DynamicObject[] collection = serviceHelper.query(selectFields, filters, orderBys);
		return collection;
	}
	
	public static Map<String,DynamicObject> getSelectFormulaMap(ListSelectedRowCollection data,List<String> errorMsgList){
		DynamicObject salaryItem = null;
		String salaryItemId = null;
		DynamicObject tempObj = null;
		List<String> existIdList = new ArrayList<>(data.size());
		//获取公式id
        List<Long> fIds = data.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
		
		// The formula ids are the selected rows' primary keys, each cast to Long, so the list rows
		// must carry Long keys.
		DynamicObject[] collection = getFormulaDatas(fIds);
		Map<String,DynamicObject> dataMap = new LinkedHashMap<>(collection.length);
		for(DynamicObject selectedRow:collection) {
			salaryItem = selectedRow.getDynamicObject("salaryitem");
			if(salaryItem == null) {
				// A formula with no salary item is reported and skipped, so it never blocks
				// another formula.
				errorMsgList.add(String.format(Locale.ROOT, ResManager.loadKDString("%s：公式基本信息中的薪酬项目已被删除，无法添加。","CalRuleEdit_43", "swc-hsas-formplugin", new Object[0]),selectedRow.getString("name")));
				continue;
			}
			salaryItemId = String.valueOf(salaryItem.getLong("id"));
			// A second formula for the same item removes the first from the result and blocks the
			// item, and any later formula is caught by existIdList. Example: formulas A, B and C
			// all point to item 5. A is stored; B reports A's name and removes it; C reports C's
			// name. Item 5 ends up absent from the result.
			tempObj = dataMap.get(salaryItemId);
			if(tempObj!= null) {
				errorMsgList.add(String.format(Locale.ROOT, ResManager.loadKDString("%s：无法添加薪酬项目，因为存在多个对应的公式。","CalRuleEdit_14", "swc-hsas-formplugin", new Object[0]),tempObj.getString("name")));
				existIdList.add(salaryItemId);
				dataMap.remove(salaryItemId);
				continue;
			}
			if(existIdList.contains(salaryItemId)) {
				errorMsgList.add(String.format(Locale.ROOT, ResManager.loadKDString("%s：无法添加薪酬项目，因为存在多个对应的公式。","CalRuleEdit_14", "swc-hsas-formplugin", new Object[0]),selectedRow.getString("name")));
				continue;
			}
			dataMap.put(salaryItemId, selectedRow);
		}
		// The LinkedHashMap keeps the order of the formula query, which is number ascending.
		return dataMap;
	}
	
	public List<Long> checkOrGetMultiEntityFirstBsed(Date bsed, List<Long> ids,String entity) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entity);
		String selectFields = "id,bsed";
		QFilter fIdFilter = new QFilter("bsed", "<=", bsed);
		// A null or empty id list leaves off the id condition, so every record of the entity that
		// meets the other conditions is returned.
		if (!SWCListUtils.isEmpty(ids)) {
			fIdFilter.and(new QFilter("id", "in", ids));
		}
		fIdFilter.and(new QFilter("status", "=", "C"));
		fIdFilter.and(new QFilter("iscurrentversion", "=", "1"));
		QFilter[] filters = new QFilter[] { fIdFilter };
		String orderBys = "number asc";
		DynamicObject[] collection = serviceHelper.query(selectFields, filters, orderBys);
		return Arrays.stream(collection).map(param -> param.getLong("id"))
				.collect(Collectors.toList());
	}
	
	public List<Long> getSalaryItemTypeIndex(Set<Long> ids) {
		DynamicObjectCollection collection = getSalaryItemTypeList(ids);
		// The ids follow the index-ascending order of the query.
		return collection.stream().distinct().map(itemType -> itemType.getLong("id"))
				.collect(Collectors.toList());
	}

	public Map<Long,Long> getSalaryItemTypeIndexMap(Set<Long> ids) {
		DynamicObjectCollection collection = getSalaryItemTypeList(ids);
		// Collectors.toMap throws IllegalStateException if an id appears twice in the query
		// result.
		return collection.stream().collect(Collectors.toMap(
				param -> param.getLong("id"),
				param -> param.getLong("index")
		));
	}

	private DynamicObjectCollection getSalaryItemTypeList(Set<Long> ids) {
		SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitemtype");
		String selectFields = "id,index";
		QFilter fIdFilter = new QFilter("id", "in", ids);
		String orderBys = "index asc";
		return salaryItemHelper.queryOriginalCollection(selectFields, fIdFilter.toArray(),orderBys);
	}
	
	//选择薪酬项目
	public List<DynamicObject> selectSalaryItem(QFilter qFilter) {
		SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
		QFilter[] filters = new QFilter[] {qFilter};
		DynamicObjectCollection formulaList = formulaHelper.queryOriginalCollection(
				"id,name,salaryitem.id", filters,"firstbsed asc ");	
		// 按薪酬项目id分组
		Map<Long, List<DynamicObject>> salaryItemMap = formulaList.stream().collect(Collectors.groupingBy(
				param -> param.getLong("salaryitem.id")));
		// 只保留仅对应一个公式的薪酬项目
		List<DynamicObject> formulaInfoList = new ArrayList<>(formulaList.size());
		for (Map.Entry<Long, List<DynamicObject>> entry : salaryItemMap.entrySet()) {
			// Salary items with more than one formula are dropped entirely. Because groupingBy
			// builds a HashMap, the result is not sorted by firstbsed across items.
			if(entry.getValue().size() == 1)
				formulaInfoList.addAll(entry.getValue());
		}
		return formulaInfoList;
	}
}
