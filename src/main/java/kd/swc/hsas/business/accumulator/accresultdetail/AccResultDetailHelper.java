/*
 * Query and update helpers for viewing and adjusting accumulation results. They load results with
 * their adjustment entries, load the per-task accumulation details of one result, write changed
 * results back in a batch, and build the parameters for the modal adjustment form. Scale is
 * resolved either from a data precision record or from the currency's amount precision. Every
 * method creates a fresh SWCDataServiceHelper for its entity, so nothing is shared between calls.
 */
package kd.swc.hsas.business.accumulator.accresultdetail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
  * @Description : 明细中的累计取数明细查询Helper
  */
public class AccResultDetailHelper {
	
	/**
	 * 查询累计取数明细
	 * @param accResultId 累计结果ID
	 * @return 
	 */
	public DynamicObject[] getAccDetailInfo(Long accResultId) {
		
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
		
		String field = "id, caltask, calpersonid, currency, initvalue, currentvalue, index";
		// Only details belonging to the given accumulation result are selected; the retro-task
		// exclusion and ordering below narrow and sort that set.
		QFilter qFilter = new QFilter("accresult", "=", accResultId);
		// 过滤补发业务任务的累计明细
		qFilter.and(new QFilter("caltask.isretrotask", "=", Boolean.FALSE));
		// 按序号排序
		DynamicObject[] accDetailsColl = helper.query(field, new QFilter[] {qFilter}, "index asc");
		
		return accDetailsColl;
		
	}
	
	/**
	 * 查询累计结果
	 * @param filter 查询条件
	 * @return 
	 */
	public DynamicObject[] getAccResultInfo(QFilter filter) {
		
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
		
		String field = "id,reaccdimension,employee,salaryfile,salaryfile.number,acc,instancenum,startdate,enddate,dimension1,dimension2,dimension3,dimension4,dimension5,currency,"
				+ "resultvalue,isadjust,adjustentry.adjustamount,adjustentry.adjustdescript,adjustentry.adjusttime,adjustentry.adjustperson,currency.amtprecision";
		
		// The caller supplies the whole filter, and the null order string leaves row order to the
		// data service.
		DynamicObject[] accResultArray = helper.query(field, new QFilter[] {filter},null);
		
		return accResultArray;
		
	}
	
	/**
	 * 批量更新数据
	 * @param dataList 待更新的列表
	 */
	public void batchWriteData(List<DynamicObject> dataList) {
		
		// The list is copied into an array of the same size for helper.update; an empty list gives
		// an empty array.
		DynamicObject[] dataArray = new DynamicObject[dataList.size()];
		dataList.toArray(dataArray);
		// Every element is written through the hsas_accresult helper, so the list must hold
		// accumulation result objects.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
		helper.update(dataArray);
		
	}
	
	/**
	 * 获取打开调整数据的参数
	 * @param accResult
	 * @param accResultId
	 * @return
	 */
	public FormShowParameter getAdjustPageParameter(DynamicObject accResult,long accResultId) {
		// Opens hsas_adjustdata as a modal dialog and passes everything it needs as custom
		// parameters, so accResult must already carry resultvalue, acc.datatype.id,
		// acc.dataprecision.id, currency.amtprecision, employee.id, salaryfile.id and
		// globalperson.
		FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_adjustdata");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("accResultId", accResultId);
        
		BigDecimal resultValue = accResult.getBigDecimal("resultvalue");
		para.setCustomParam("resultValue", resultValue);
		long dataTypeId = accResult.getLong("acc.datatype.id");
		int scale = 0;
		// Numeric accumulators take their scale from the accumulator's data precision; every other
		// data type uses the currency's amount precision.
		if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
			scale = ItemDataUtils.getScal(accResult.getLong("acc.dataprecision.id"));
		} else {
			scale = accResult.getInt("currency.amtprecision");
		}
		para.setCustomParam("scale", scale);
		para.setCustomParam("employee", accResult.getLong("employee.id"));
		// salaryfile and globalperson are passed as strings while employee stays a long, so the
		// form must read them with matching types.
		para.setCustomParam("salaryfile", String.valueOf(accResult.getLong("salaryfile.id")));
		para.setCustomParam("globalperson", String.valueOf(accResult.getLong("globalperson")));
		
        return para;
	}
	
	/**
	 * 获取人员身份标识
	 * @param employeeIdSet ID
	 */
	public Set<Long>getPersonIndexIdSet(Set<Long> employeeIdSet){
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
		QFilter filter = new QFilter("id","in",employeeIdSet);
		String fields = "id,globalperson.id";
		DynamicObjectCollection list = helper.queryOriginalCollection(fields, new QFilter[] {filter});
		// Several employees can share one global person, so the set may hold fewer ids than the
		// input; employees the query does not find contribute nothing.
		return list.stream().map(obj -> obj.getLong("globalperson.id")).collect(Collectors.toSet());
	}
	
	/**
	 * 根据精度Id获取精度
	 * @param id
	 * @return
	 */
	public int getScaleByDataPrecisionId(long id) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        DynamicObject obj = helper.queryOriginalOne("id,scale", id);
        // A missing precision record gives scale 0, that is whole numbers.
        if (null == obj) {
        	return 0;
        }
        return obj.getInt("scale");
	}

}
