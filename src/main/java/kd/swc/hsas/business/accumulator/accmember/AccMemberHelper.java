/*
 * Reads accumulator-related data through SWCDataServiceHelper, one helper per entity: the member
 * entries of an accumulator, one accumulation detail for a person and result, and salary or
 * business items looked up by unique code. The item lookups return maps keyed by unique code, the
 * same key used for the member map, so codes taken from the member map can be resolved with the
 * other two. Each method opens its own helper and keeps no state between calls.
 */
package kd.swc.hsas.business.accumulator.accmember;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
  * @Description : 获取累计特征取数成员的信息
  */
public class AccMemberHelper {

	
	/**
	 * 根据累计id获取累计特征成员信息
	 * @param accId
	 * @return 
	 */
	public Map<String,DynamicObject> getAccMemberInfoMapByAccId(Long accId) {
		
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
		String field = "id,accmemberentry.membertype,accmemberentry.salaryitem.uniquecode,accmemberentry.bizitem.uniquecode,accmemberentry.accmemstartdate,accmemberentry.accmemenddate,accmemberentry.operator,accmemberentry.percentfixval,accmemberentry.accpercenttype";
		QFilter filter = new QFilter("id","=",accId);
		// The loop below treats each returned row as one member entry of the accumulator, carrying
		// that entry's type, item codes, dates, operator and percentage fields.
		DynamicObjectCollection accMemberList = helper.queryOriginalCollection(field, new QFilter[] {filter});
		Map<String,DynamicObject> accMemberMap = new HashMap<>(accMemberList.size());
		String uniqueCode = null;
		for (DynamicObject obj : accMemberList){
			// A member is keyed by its salary item's unique code, falling back to the business
			// item's code when the salary item code is empty.
			uniqueCode = obj.getString("accmemberentry.salaryitem.uniquecode");
			if(SWCObjectUtils.isEmpty(uniqueCode)) {
				uniqueCode = obj.getString("accmemberentry.bizitem.uniquecode");
			}
			// put overwrites, so when two rows yield the same code only the later row is kept.
			accMemberMap.put(uniqueCode, obj);
		}
		return accMemberMap;
	}
	
	/**
	 * 获取累计取数结果某个员工某项累计取数明细
	 * @param calPersonId
	 * @param accResultId
	 * @return
	 */
	public DynamicObject getAccDetailInfo(Long calPersonId,Long accResultId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
		
		String field = "id,calpersonid,memberinfo,memberpercent";
		// Matches on both the person and the accumulation result, and queryOriginalOne yields a
		// single record for that pair.
		QFilter filter = new QFilter("calpersonid","=",calPersonId);
		filter.and("accresult.id","=",accResultId);
		
		return helper.queryOriginalOne(field, new QFilter[] {filter});
		
	}

	/**
	 * 根据薪酬项目唯一标识获取薪酬项目信息
	 * @param salaryItemSet 薪酬项目的唯一标识
	 * @return	
	 */
	public Map<String,DynamicObject> getSalaryItemInfo(Set<String> salaryItemSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
		
		String field =  "id, number, name, datatype.showtype,datatype.id,uniquecode";
        QFilter qFilter = new QFilter("uniquecode","in",salaryItemSet);

        DynamicObjectCollection list = helper.queryOriginalCollection(field, new QFilter[] {qFilter});
        
        // Keyed by unique code; if two items share a code the merge function keeps the first one
        // met instead of throwing IllegalStateException.
        return list.stream().collect(Collectors.toMap(obj -> obj.getString("uniquecode"), obj -> obj, (k1, k2) -> k1));
         
        
	}

	
	/**
	 * 根据业务项目唯一标识获取业务项目信息
	 * @param businessItemSet 业务项目的唯一标识
	 * @return	
	 */
	public Map<String,DynamicObject> getBusinessItemInfo(Set<String> businessItemSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		
		String field =  "id, number, name, datatype.showtype,datatype.id,uniquecode";
        QFilter qFilter = new QFilter("uniquecode","in",businessItemSet);

        DynamicObjectCollection list = helper.queryOriginalCollection(field, new QFilter[] {qFilter});
        
        // Same keying and first-wins rule as getSalaryItemInfo, applied to business items.
        return list.stream().collect(Collectors.toMap(obj -> obj.getString("uniquecode"), obj -> obj, (k1, k2) -> k1));      
        
	}
	
}
