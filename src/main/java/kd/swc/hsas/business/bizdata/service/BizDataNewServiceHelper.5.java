/*
 * Deletes or abandons business data objects inside one transaction and appends one result map per
 * reported item to a caller-supplied list. Operate code "E" saves the items with operateType
 * "abandonsave" and then calls checkAndCreateRetroEvent with "3". "LD" runs the delete operation.
 * "LDE" deletes one list and abandons another. The first variant checks the result list for codes
 * that are already present, while the second variant also saves or deletes the paired record
 * lists. In both variants, an exception marks the whole transaction for rollback, and every
 * reported item gets status "0" with the 2020 failure code and description.
 */
package kd.swc.hsas.business.bizdata.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class BizDataNewServiceHelper {

    public static final Log log = LogFactory.getLog(BizDataNewServiceHelper.class);

    /**
     * The resultList parameter is both input and output. Codes it already holds decide which items
     * this call reports, and for "LDE" they also decide which items are processed.
     */
    private void recurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate, SWCDataServiceHelper helper,
                                          List<DynamicObject> delBizDataList, List<DynamicObject> abandonBizDataList,
                                          List<Map<String, Object>> resultList) {

        // 0.返回对象定义
        String statusFlag = "";
        // Stays null on success and on empty input. It is set to the 2020 failure code only when
        // the try block throws.
        String code = null;
        String errorMsg = null;
        // 设置要处理的业务数据,保证操作的唯一性
        List<DynamicObject> filterDelBizDataList = new ArrayList<>(10);
        List<DynamicObject> filterAbandonBizDataList = new ArrayList<>(10);
        // 设置对过滤出要处理的业务数据，再进行状态返回
        Set<String> filterBizDataSet = new HashSet<>(16);
        // 业务数据对应的业务记录
        SWCDataServiceHelper recordServiceHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        // 开启事务
        TXHandle txHandle = TX.required();
        try {
            // With an empty opBizDataList nothing runs and statusFlag stays the empty string. The
            // finally block then reports nothing, because the E/LD loop walks that same empty list
            // and the LDE filter lists stay empty.
            if (opBizDataList.size() > 0) {
                Map<Long, DynamicObject> cacheBizDataInfoMap = new HashMap<>(opBizDataList.size());
                for (DynamicObject bizDataObj : opBizDataList) {
                    cacheBizDataInfoMap.put(bizDataObj.getLong("id"), bizDataObj);
                }
                // 判断编号
                for (Map<String, Object> resultMap : resultList) {
                    // The set is filled before any processing, so it holds only codes reported
                    // before this call. Entries added by this call's finally block are not in it.
                    filterBizDataSet.add((String)resultMap.get("bizdatacode"));
                }

                // 开始处理业务数据，比较
                // 根据不同类型业务数据，调用不同接口
                if (SWCStringUtils.equals(operate, "E")) {

                    // 保存废弃数据
                    invokeBizDataSaveOp(opBizDataList);
                    // 检查并生成追溯事件
                    checkAndCreateRetroEvent(opBizDataList, "3");

                } else if (SWCStringUtils.equals(operate, "LD")) {
                    // 删除数据
                    invokeBizDataDeleteOp(opBizDataList);
                } else if (SWCStringUtils.equals(operate, "LDE")) {

                    if (delBizDataList.size() > 0) {
                        for (DynamicObject delBizDataObj : delBizDataList) {
                            String identifyNum = delBizDataObj.getString("identifynumber");
                            // Example: resultList already holds bizdatacode "A", and
                            // delBizDataList has identifynumbers A and B. Then only B is deleted
                            // and later reported with operate "LD".
                            if (!filterBizDataSet.contains(identifyNum)) {
                                filterDelBizDataList.add(delBizDataObj);
                            }
                        }
                        if (filterDelBizDataList.size() > 0) {
                            invokeBizDataDeleteOp(filterDelBizDataList);
                        }
                    }

                    if (abandonBizDataList.size() > 0) {
                        for (DynamicObject abandonBizDataObj : abandonBizDataList) {
                            String identifyNum = abandonBizDataObj.getString("identifynumber");
                            if (!filterBizDataSet.contains(identifyNum)) {
                                filterAbandonBizDataList.add(abandonBizDataObj);
                            }
                        }
                        if (filterAbandonBizDataList.size() > 0) {
                            // 保存废弃数据
                            invokeBizDataSaveOp(filterAbandonBizDataList);
                            // 检查并生成追溯事件
                            checkAndCreateRetroEvent(filterAbandonBizDataList, "3");
                        }
                    }
                }
                // Reached only when every call above returns. The save and delete helpers log a
                // failed OperationResult instead of throwing, so a rejected operation still yields
                // status "1" here.
                statusFlag = "1";
                code = null;
            }
        } catch (Exception e) {
            // 记录失败异常
            statusFlag = "0";
            code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            // The logged text names abandonOrDelBizData rather than this method, and the second
            // variant logs the same text.
            log.error("abandonOrDelBizData() error :", e);
            // 业务数据操作失败，回滚事务
            txHandle.markRollback();
        } finally {
            // 返回处理结果
            if (SWCStringUtils.equals(operate, "E") || SWCStringUtils.equals(operate, "LD")) {
                // The finally block runs after success and after failure, so each reported item
                // carries either "1" or "0". An operate code other than E, LD or LDE reports
                // nothing here.
                for (DynamicObject opBizData : opBizDataList) {
                    String bizdatacode = opBizData.getString("identifynumber");
                    if (!filterBizDataSet.contains(bizdatacode)) {
                        Map<String, Object> resltMap = new HashMap<>(3);
                        resltMap.put("bizdatacode", bizdatacode);
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resultList.add(resltMap);
                    }
                }
            } else if (SWCStringUtils.equals(operate, "LDE")) {
                // In "LDE", each result carries an operate key so the caller can tell which list
                // an item came from. Only the filtered items appear, which matches exactly what
                // was deleted or abandoned.
                if (filterDelBizDataList.size() > 0) {
                    for (DynamicObject delBizData : filterDelBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", delBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                    }
                }
                if (filterAbandonBizDataList.size() > 0) {
                    for (DynamicObject abandonBizData : filterAbandonBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", abandonBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                    }
                }
            }
            // 关闭事务
            txHandle.close();
        }
    }

    /**
     * Converts the list to an array and runs the "save" operation locally with the option variable
     * operateType set to "abandonsave". A failed result is logged at info level, and the method
     * returns normally.
     */
    private void invokeBizDataSaveOp(List<DynamicObject> dataList) {
        // 执行保存操作
        DynamicObject[] bizDataArray = dataList.toArray(new DynamicObject[dataList.size()]);
        OperateOption operateOption = createOperation();
        OperationServiceImpl opImpl = new OperationServiceImpl();
        operateOption.setVariableValue("operateType", "abandonsave");
        OperationResult operationResult = opImpl.localInvokeOperation("save", bizDataArray, operateOption);
        boolean isSuccess = operationResult.isSuccess();
        if (!isSuccess) {
            String msg = operationResult.getMessage();
            log.info("invokeBizDataSaveOp error msg:{}", msg);
        }
    }

    /**
     * Runs the local "delete" operation with isInterfaceDel set to the string "true". As with the
     * save helper, a failed result is only logged, so it never triggers the caller's rollback.
     */
    private void invokeBizDataDeleteOp(List<DynamicObject> dataList) {
        // 执行删除操作
        DynamicObject[] bizDataArray = dataList.toArray(new DynamicObject[dataList.size()]);
        OperateOption operateOption = createOperation();
        operateOption.setVariableValue("isInterfaceDel", Boolean.TRUE.toString());
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation("delete", bizDataArray, operateOption);
        boolean isSuccess = operationResult.isSuccess();
        if (!isSuccess) {
            String msg = operationResult.getMessage();
            log.info("invokeBizDataDeleteOp error msg:{}", msg);
        }
    }

    /**
     * Does no filtering against resultList. Each business data list is paired with a record list
     * that gets the same operation in the same transaction. Retro events are created only from the
     * business data lists, never from the record lists.
     */
    private void nonRecurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate, SWCDataServiceHelper helper,
                                             List<DynamicObject> opBizDataRecordList, List<DynamicObject> delBizDataList,
                                             List<DynamicObject> delBizDataRecordList, List<DynamicObject> abandonBizDataList,
                                             List<DynamicObject> abandonBizDataRecordList, List<Map<String, Object>> resultList) {
        // 0.返回对象定义
        String statusFlag = "";
        String code = null;
        String errorMsg = null;

        // 开启事务
        TXHandle txHandle = TX.required();
        try {
            if (opBizDataList.size() > 0) {
                if (SWCStringUtils.equals(operate, "E")) {
                    // 保存废弃数据
                    invokeBizDataSaveOp(opBizDataList);
                    // 保存业务记录
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        // Records go through the same save helper, so they are also saved with
                        // operateType "abandonsave". This happens before the retro event check
                        // runs.
                        invokeBizDataSaveOp(opBizDataRecordList);
                    }
                    // 检查并生成追溯事件
                    checkAndCreateRetroEvent(opBizDataList, "3");
                } else if (SWCStringUtils.equals(operate, "LD")) {
                    // 删除数据
                    invokeBizDataDeleteOp(opBizDataList);
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        invokeBizDataDeleteOp(opBizDataRecordList);
                    }
                } else if (SWCStringUtils.equals(operate, "LDE")) {
                    // 判断是否存在已经删除业务数据，
                    if (delBizDataList.size() > 0) {
                        invokeBizDataDeleteOp(delBizDataList);
                    }
                    // Unlike the E/LD branches, which use CollectionUtils.isNotEmpty, the LDE
                    // branch calls size() directly. All four LDE lists must therefore be non-null.
                    if (delBizDataRecordList.size() > 0) {
                        invokeBizDataDeleteOp(delBizDataRecordList);
                    }
                    if (abandonBizDataList.size() > 0) {
                        // 保存废弃数据
                        invokeBizDataSaveOp(abandonBizDataList);
                        // 检查并生成追溯事件
                        checkAndCreateRetroEvent(abandonBizDataList, "3");
                    }
                    if (abandonBizDataRecordList.size() > 0) {
                        invokeBizDataSaveOp(abandonBizDataRecordList);
                    }
                }
                statusFlag = "1";
                code = null;
            }
        } catch (Exception e) {
            // 记录失败异常
            statusFlag = "0";
            code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            log.error("abandonOrDelBizData() error:", e);
            // 业务数据操作失败，回滚事务
            txHandle.markRollback();
        } finally {
            // 返回处理结果
            if (SWCStringUtils.equals(operate, "LDE")) {
                // This path reports the delete and abandon lists even when opBizDataList is empty.
                // In that case the try did nothing, and each entry gets status "" with a null code
                // and message. Record lists are never reported.
                if (delBizDataList.size() > 0) {
                    for (DynamicObject delBizData : delBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", delBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                    }
                }
                if (abandonBizDataList.size() > 0) {
                    for (DynamicObject abandonBizData : abandonBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", abandonBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                    }
                }
            } else {
                // Every operate code other than "LDE" lands here, including unknown codes. Each
                // item in opBizDataList is reported with the shared status and no operate key.
                for (DynamicObject opBizData : opBizDataList) {
                    Map<String, Object> resltMap = new HashMap<>(3);
                    resltMap.put("bizdatacode", opBizData.getString("identifynumber"));
                    resltMap.put("status", statusFlag);
                    resltMap.put("errorcode", code);
                    resltMap.put("errormsg", errorMsg);
                    resultList.add(resltMap);
                }
            }
            // 关闭事务
            txHandle.close();
        }
    }
}
