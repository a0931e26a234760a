/*
 * Holds the person-information sync operations, which take a sync way code, lists of employee ids
 * or id pairs and a monitor number. The methods that return lists or maps hand back new objects,
 * and the two field-list lookups are marked @NotNull for callers.
 */
package kd.swc.hsas.business.personhr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import org.jetbrains.annotations.NotNull;

/**
 * Description: 人员信息同步helper
 */
public class SyncPersonHelper {

	public static SyncPersonHelper getInstance() {
		return null;
	}

	/**
	 * @return 实体对应关系
	 */
	public Map<String,String> getFormIdMap(){
		//org,dest
		Map<String,String> formIdMap = new LinkedHashMap<>(16);
		// A LinkedHashMap keeps source-to-destination pairs in insertion order, so anyone
		// iterating it visits entities in the order they were added; it is returned empty.
		return formIdMap;
	}

	public static String newRuleNumber() {
		return "";
	}

	public void buildSyncLogData(String orgEntity, String destEntity, List<Long> employeeIds,
								 int way, List<DynamicObject> logDyList,
								 String msg, String monitorNumber) {
	}

	public void setSystemFieldValue(DynamicObject destDy) {
	}


	/**
	 * 人员信息同步入口
	 *
	 * @param param 入参
	 * @return 出参
	 */
	public Map<String,Object> syncData(Map<String,Object> param){
		return null;
	}

	public  void syncData(int way, List<Map<Long,Long>> empList, String monitorNumber) {
	}

	/**
	 * 循环同步
	 */
	public Map<String, Object> loopSyncData(int way, List<Map<Long,Long>> currentList,
											String monitorNumber, String syncStatus) {
		return null;
	}

	/**
	 * 同步完成后，更新主表数据
	 *
	 * @param totalCount    总数量
	 * @param countMap      成功和失败的数量
	 * @param monitorNumber 日志标识
	 * @param syncstatus    同步状态
	 */
	public void saveMonitorDy(int totalCount,
							  Map<String,Object> countMap,
							  String monitorNumber,
							  String syncstatus) {
	}

	/**
	 * 需要执行同步的实体与字段的对应关系
	 *
	 * @param destEntity 目标实体
	 * @return 同步字段
	 */
	@NotNull
	public List<String> getCommFieldList(String destEntity) {

		// A new mutable list on every call keeps the @NotNull contract and lets callers add fields
		// without sharing state between calls.
		return new ArrayList<>(1);
	}


	/**
	 * 需要执行同步的实体与字段的对应关系
	 *
	 * @param orgEntity  源实体
	 * @param destEntity 目标实体
	 * @return 同步字段
	 */
	@NotNull
	public List<String> getCommFieldList(String orgEntity, String destEntity) {

		// Behaves like the single-entity overload: a fresh empty list on every call, never null.
		return new ArrayList<>(1);
	}

	public  void syncPersonOneEntity(String orgEntity,
										   String destEntity,
										   List<Long> entityBoIds) {
	}

	public static void readNumber(List<DynamicObject> destDyList) {
	}

	/**
	 * @param returnDataMap 返回数据
	 * @return qfilters
	 */
	public static List<QFilter> getReturnDataQFilters(Map<String,Object> returnDataMap) {

		return null;
	}

	public static int queryTotalRows(List<QFilter> qfilters) {
		return 0;
	}

	public static List<Long> queryEmpIds(List<QFilter> qfilters) {
		return null;
	}
}
