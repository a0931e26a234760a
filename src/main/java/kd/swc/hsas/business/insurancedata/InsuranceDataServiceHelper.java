/*
 * Handles a message about insurance ledger records of entity "hsas_insurancedata" and reports the
 * outcome back through the remote "updateLog" call. Type "1" fetches calculation results for the
 * given ids and sorts each result into one of three cases: a failed calculation, an existing
 * record that only gets a new batchid, or a new record built through convertData. It then deletes
 * the requested ids, saves the new records through localInvokeOperation and updates the existing
 * ones. Type "2" deletes the records that are not yet in use. Failure reasons are collected in
 * maps keyed by record id and sent back together with the ids that succeeded.
 */
package kd.swc.hsas.business.insurancedata;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Holds no instance state; the static logger is the only field, so one instance can serve any
 * number of messages.
 */
public class InsuranceDataServiceHelper{

     private static final Log log = LogFactory.getLog(InsuranceDataServiceHelper.class);

    /**
     * 回写服务号保存计算结果，只保存核算成功的数据，如果保存过程有失败，需要回写失败日志
     */
    public void dealInsuranceMsg(Map<String, Object> message){
        // The type "1" branch shrinks this list in place with removeAll, so the message must carry
        // a list that supports removal.
        List<Long> ids = (List<Long>) message.get("ids");
        // Picks the branch: "1" stores results and "2" releases records; any other value does
        // nothing, and a null type makes the string switch throw a NullPointerException.
        String type = (String) message.get("type");

        // Passed back unchanged to updateLog so the remote side can match the outcome to its own
        // log.
        Long logId = (Long) message.get("logId");
        String withholdtype = (String) message.get("withholdtype");
        // Expected in "yyyy-MM" form; when it is empty or missing, withholddate stays null and new
        // records get a null withholding date.
        String withholddateStr = (String) message.get("withholddate");
        Long payrollgroup = (Long) message.get("payrollgroup");
        Date withholddate=null;
        try {
            if (SWCStringUtils.isNotEmpty(withholddateStr)) {
                withholddate = SWCDateTimeUtils.parseDate(withholddateStr, "yyyy-MM");
            }
        } catch (ParseException e) {
            // A parse failure aborts the whole message before any record is read or written.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");

        // Filled only by the release branch; type "1" collects its errors in errInfo instead.
        Map<Long,String> failReasonMap = new HashMap<>(64);

        switch (type){
            // 核算
            case "1":
                // Each returned map describes one person: entity field keys with their values, an
                // optional "errmsg", a "batchid" and an "entryentity" list of detail rows.
                List<Map<String, Object>> resultList = (List<Map<String, Object>>)SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "getCalPersonByIds", new Object[] {ids});
                MainEntityType metatype = EntityMetadataCache.getDataEntityType("hsas_insurancedata");
                EntityType entityType = metatype.getAllEntities().get("entryentity");
                // 需要批量保存的数据
                List<DynamicObject> results = new ArrayList<>(ids.size());

                Map<Long,DynamicObject> existDataMap = new HashMap<>(16);
                // Loads only id and batchid, because a record that already exists only has its
                // batchid replaced.
                DynamicObject[] existDatas = helper.load("id,batchid",new QFilter[]{new QFilter("id", "in", ids)});
                if (existDatas!=null&&existDatas.length>0){
                    // If the load returns the same id twice, the merge function keeps the first
                    // object.
                    existDataMap = Arrays.stream(existDatas).collect(Collectors.toMap(o -> o.getLong("id"), o -> o,(v1, v2) -> v1));
                }

                // 当前操作用户
                long currUserId = RequestContext.get().getCurrUserId();
                // convertData uses this field map to decide how each result key is written: as a
                // basedata id, a long, a multi-basedata collection or a plain value.
                Map<String, IDataEntityProperty> insuranceDataFields =
                        EntityMetadataCache.getDataEntityType("hsas_insurancedata").getFields();
                Map<Long,String> errInfo = new HashMap<>(16);
                for (Map<String, Object> result : resultList) {
                    Long id = (Long)ObjectConverter.convert(result.get("id") , Long.class, false);
                    // 如果结果带有errMsg则表示核算失败，记录失败原因更新到核算结果中
                    String errMsg = (String) result.remove("errmsg");
                    if (errMsg!=null){
                        errInfo.put(id, errMsg);
                        continue;
                    }
                    DynamicObject existData = existDataMap.get(id);
                    // 如果已经存在，则直接更新批次标识
                    if (existData!=null){
                        // The change stays in memory until helper.update(existDatas) runs after
                        // the save.
                        existData.set("batchid", result.get("batchid"));
                        continue;
                    }
                    DynamicObject instance = (DynamicObject) metatype.createInstance();
                    instance.set("id", id);
                    /*
                        对于ListMap的数据，如果值为空则不设置，否则设置为指定值或原值
                         */
                    boolean isInvalid = convertData(result, insuranceDataFields, instance, errInfo);
                    if (isInvalid){
                        continue;
                    }
                    // These are set after convertData, so the message values override any key of
                    // the same name in the result.
                    instance.set("withholdtype", withholdtype);
                    instance.set("withholddate",withholddate);
                    instance.set("payrollgroup_id", payrollgroup);
                    // 社保期间编号
                    instance.set("sinsurperiodnumber", result.get("sinsurperiodnumber"));
                    // 新增台账默认值为未使用
                    instance.set("usestatus", "0");
                    Date now = new Date();
                    instance.set("createtime", now);
                    instance.set("modifytime", now);
                    instance.set("creator_id", currUserId);
                    instance.set("modifier_id", currUserId);

                    DynamicObjectCollection calResults = instance.getDynamicObjectCollection("entryentity");
                    List<Map<String, Object>> entryentity = (List<Map<String, Object>>)result.get("entryentity");
                    if(entryentity!=null){
                        // 设置明细
                        for (Map<String, Object> entity : entryentity) {
                            DynamicObject entityObj = (DynamicObject)entityType.createInstance();
                            entityObj.set("seq", entity.get("seq"));
                            entityObj.set("insuranceitem", entity.get("insuranceitem"));
                            // 冗余保险项目字段
                            entityObj.set("siitem_id", entity.get("insuranceitem"));
                            entityObj.set("numvalue", entity.get("numvalue"));
                            entityObj.set("amountvalue", entity.get("amountvalue"));
                            entityObj.set("isnull", entity.get("isnull"));
                            entityObj.set("currency", entity.get("currency"));
                            entityObj.set("storagetype", entity.get("storagetype"));

                            calResults.add(entityObj);
                        }
                    }
                    results.add(instance);
                }
                // Fills in the referenced basedata objects for the ids set above, so the save
                // operation sees complete references.
                BusinessDataServiceHelper.loadRefence(results.toArray(new DynamicObject[0]), metatype);
                // 先将已经存在的删除（需更新批次的台账除外）
                List<Long> deleteIds = new ArrayList<>(ids);
                deleteIds.removeAll(existDataMap.keySet());
                helper.delete(deleteIds.toArray());
                // 保存计算结果
                Map<Long, String> tmpErrInfo = localInvokeOperation("save", results, Collections.emptyMap());
                errInfo.putAll(tmpErrInfo);
                // 保存更新了批次的台账
                if (existDatas!=null&&existDatas.length>0){
                    helper.update(existDatas);
                }
                // Whatever is left counts as success, including an id for which the remote call
                // returned no result at all, since such an id never enters errInfo.
                ids.removeAll(errInfo.keySet());
                // 回写成功数据和失败原因
                SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "updateLog", new Object[] {type, ids, errInfo,logId});
                break;
            case "2":
                // 释放
                // 如果提交的ids中存在已经被使用的数据，则不允许删除
                List<Long> successIds = new ArrayList<>(ids);
                // Finds the requested records whose usestatus is "1". For example, with ids
                // [1,2,3] where record 2 is in use, records 1 and 3 are deleted and 2 is reported
                // with the reason.
                DynamicObjectCollection usedObj = helper.queryOriginalCollection("id", new QFilter("usestatus", "=", "1")
                        .and("id","in",ids).toArray());
                String failReason = ResManager.loadKDString("已被核算任务使用", "InsuranceDataServiceHelper_0",
                        "swc-hsas-business", new Object[0]);
                for (DynamicObject obj : usedObj) {
                    long failId = obj.getLong("id");
                    failReasonMap.put(failId, failReason);
                    // The primitive long is boxed to Long, so remove(Object) runs and removes the
                    // matching id rather than an element at that index.
                    successIds.remove(failId);
                }
                helper.delete(successIds.toArray());
                SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "updateLog", new Object[] {type, successIds, failReasonMap,logId});
                break;
            default:
                break;
        }
    }

    /**
     * 将ListMap的数据转换成DynamicObject对象
     * @param result 核算结果
     * @param insuranceDataFields 台账的元数据对象
     * @param instance 已经创建的待保存的台账实体对象
     * @param errInfo 转换失败时记录的错误信息
     * @return boolean 是否处理出现异常
     */
    private static boolean convertData(Map<String, Object> result, Map<String, IDataEntityProperty> insuranceDataFields, DynamicObject instance
            , Map<Long,String> errInfo) {
        // Becomes true only when an exception stops the conversion part way; fields set before the
        // exception stay on the instance, but the caller discards it.
        boolean isInvalid = false;
        try {
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String field = entry.getKey();
                Object value = entry.getValue();
                IDataEntityProperty iDataEntityProperty = insuranceDataFields.get(entry.getKey());
                // Keys that are not fields of the entity, and null values, are skipped, so the
                // instance keeps its default for them.
                if (iDataEntityProperty == null || value == null || field == null) {
                    continue;
                }
                // 如果是基础资料
                if (iDataEntityProperty instanceof BasedataProp) {
                    // A basedata field is written through its "_id" property; for example, key "x"
                    // with value "5" sets "x_id" to 5L.
                    instance.set(field + "_id",
                            ObjectConverter.convert(value, Long.class, true));

                } else if (iDataEntityProperty instanceof BigIntProp
                        || iDataEntityProperty instanceof LongProp) {
                    instance.set(field, ObjectConverter.convert(value, Long.class, true));
                } else if (iDataEntityProperty instanceof MulBasedataProp && value instanceof Collection<?>){
                    DynamicObjectCollection mulDyObjColl = instance.getDynamicObjectCollection(field);
                    ((Collection<?>) value).forEach(val -> {
                        Long pkId = (Long) ObjectConverter.convert(val,Long.class, true);
                        if (pkId!=null){
                            // Each non-null id adds one row to the multi-basedata collection; null
                            // ids are skipped.
                            mulDyObjColl.addNew().set("fbasedataid_id", pkId);
                        }
                    });
                }else {
                    instance.set(field, value);
                }
            }
        } catch (Exception ex){
            isInvalid=true;
            log.error("InsuranceDataServiceHelper.convertData error: ", ex);
            String errMsg = String.format("traceId=%s，%s", RequestContext.get().getTraceId(),
                    UpdatePaySettingErrorEnum.ERROR_ENUM.getDesc());
            // The caller sets "id" before calling this method, so the error is filed under the
            // record's real id.
            errInfo.put(instance.getLong("id"), errMsg);
        }
        return isInvalid;
    }

    private static Map<Long, String> localInvokeOperation(String opKey, List<DynamicObject> entityDatas, Map<String,
            Object> extInfo) {
        // Holds one message per primary key; when an operation reports several messages for the
        // same key, the last one overwrites the others.
        Map<Long,String> errInfo = new HashMap<>(entityDatas.size());
        OperateOption option = OperateOption.create();
        try {
            // The permission item is always looked up for "save" on "hsas_insurancedata", whatever
            // opKey is passed in.
            String permissionOfDataEntityOperate = SWCPermissionServiceHelper.getPermissionOfDataEntityOperate(
                    "hsas_insurancedata", "save");
            // 未配置保存权限项时跳过权限校验
            if(HRStringUtils.isEmpty(permissionOfDataEntityOperate)){
                // When no save permission item exists, these options turn off the data-permission
                // checks, the special data-permission checks and the interaction prompts for this
                // call.
                option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
                option.setVariableValue("ishasright", Boolean.TRUE.toString());
                option.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
                option.setVariableValue("ignoreinteraction", Boolean.TRUE.toString()); //跳过交互
            }
            OperationResult tempOpResult = new OperationServiceImpl().localInvokeOperation(opKey, entityDatas.toArray(new DynamicObject[0]), option);

            for (IOperateInfo iOperateInfo : tempOpResult.getAllErrorOrValidateInfo()) {
                // Every error or validation message is mapped to the record's primary key, which
                // the caller then removes from the success ids.
                Long pkId = (Long)ObjectConverter.convert(iOperateInfo.getPkValue(), Long.class, false);
                errInfo.put(pkId, iOperateInfo.getMessage());
            }
        } catch (Exception ex){
            log.error("InsuranceDataServiceHelper.localInvokeOperation error: ", ex);
            // When the operation throws, every record in the batch is marked failed with the same
            // traceId message, because there is no way to tell which record caused it.
            for (DynamicObject entityData : entityDatas) {
                String taskErrMsg = String.format("traceId=%s，%s", RequestContext.get().getTraceId(),
                        UpdatePaySettingErrorEnum.ERROR_ENUM.getDesc());
                errInfo.put(entityData.getLong("id"), taskErrMsg);
            }
        }
        return errInfo;
    }

}
