/*
 * Handles messages that name a business app, a data-subject id type and a list of subject ids. It
 * fetches the privacy configurations for the app and id type from the hrcs privacy service and
 * computes one masking result per anonymisation rule. Each result is written into the configured
 * privacy fields of every entity record whose person field matches a subject id. Rule results are
 * cached by rule id, and field values are grouped under an
 * "entityNumber,personField,personFieldType" key, so each entity is loaded and saved once. Finally
 * the service is asked to mark the subjects completed.
 */
package kd.swc.hsas.business.mq;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.enums.AnonymousTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 数据保持期限、隐私字段脱敏跨实体存储脱敏结果
 */
public class DataRetentionConsumer extends HRMessageConsumer {

    private static final Log logger = LogFactory.getLog(DataRetentionConsumer.class);

    /**
     * The acker and resend flag are never used here, and anything thrown by the overload
     * propagates unchanged.
     */
    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // 消息队列保证消息至少会被消费一次，消息重复一定要保证业务处理幂等性
        consumeMessage((Map<String, Object>) message, messageId);
    }

    private void consumeMessage(Map<String, Object> message, String id){
        String bizAppId = (String) message.get("bizAppId");
        String dataSubjectIdType = (String) message.get("dataSubjectIdType");
        List<Object> dataSubjectIds = (List<Object>)message.get("dataSubjectIds");
        // An invalid message is rejected before any service call, so nothing is written or marked
        // complete.
        if(StringUtils.isEmpty(bizAppId) || StringUtils.isEmpty(dataSubjectIdType) || CollectionUtils.isEmpty(dataSubjectIds)){
            logger.error("message is invalid, body:{}, msgId:{}", message.toString(), id);
            throw new RuntimeException("message is invalid!");
        }

        // 可用服务
        DynamicObject[] privacyConfigs = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrcs","IHRCSPrivacyService",
                "getPrivacyRelation",new Object[]{bizAppId,dataSubjectIdType});

        // No configuration is treated as an error rather than a no-op, so the completion status is
        // not set.
        if(privacyConfigs == null || privacyConfigs.length==0){
            logger.error("getPrivacyRelation return null, bizAppId:{}, dataSubjectIdType:{}", bizAppId, dataSubjectIdType);
            throw new RuntimeException("getPrivacyRelation return null!");
        }

        // resultMap maps a rule id to its computed result. entityMap maps an entity key to its
        // privacy field → result pairs.
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(privacyConfigs.length);
        Map<String, Map<String, Object>> entityMap = Maps.newHashMapWithExpectedSize(privacyConfigs.length);
        for(DynamicObject privacyConfig: privacyConfigs){
            DynamicObject anonymousRule = privacyConfig.getDynamicObject("anonymousid");
            String anonymousType = anonymousRule.getString("anonymoustype");
            //计算结果必须非人为调整
            if(!AnonymousTypeEnum.CUSTOM.getName().equals(anonymousType)){
                Object result = getProcessResult(resultMap, anonymousRule);
                DynamicObjectCollection privacyObjects = privacyConfig.getDynamicObjectCollection("entityentry");
                if(!CollectionUtils.isEmpty(privacyObjects)){
                    processPrivacyObjects(privacyObjects,entityMap,result);
                }
            }
        }

        //业务实体存脱敏结果
        if(entityMap.size()>0){
            saveRetentionByEntity(entityMap,dataSubjectIds,dataSubjectIdType);
        }

        //设置执行完成
        Object[] pks = (Object[])HRMServiceHelper.invokeHRMPService("hrcs","IHRCSPrivacyService",
                "setExecStatueCompletedBatch",new Object[]{bizAppId,dataSubjectIdType,dataSubjectIds, new Date()});
        // A mismatch is only logged, not thrown: if three ids are sent and two keys return, it
        // logs partial success and the message still counts as consumed.
        if(pks == null || pks.length == 0){
            logger.error("setExecStatueCompleted failed!");
        }else if(pks.length != dataSubjectIds.size()){
            logger.error("setExecStatueCompleted partial success, pks:{}", Arrays.toString(pks));
        }
    }

    private Object getProcessResult(Map<String, Object> resultMap, DynamicObject anonymousRule) {
        // A handler that returns null cannot be told apart from a cache miss, so it is invoked
        // again for every config using that rule.
        String id = anonymousRule.getString("id");
        Object resultId = resultMap.get(id);
        if(resultId != null){
            return resultId;
        }

        String params = anonymousRule.getString("params");
        String handleClass = anonymousRule.getString("handleclass");
        try {
            // Loads the handler by class name, creates it through its no-arg constructor and calls
            // getPrivacyRuleResult(String, Object) with the rule params and null. Any reflection
            // or handler failure aborts the whole message.
            Class<?> clazz = Class.forName(handleClass);
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("getPrivacyRuleResult", String.class, Object.class);
            Object result = method.invoke(instance, params, null);
            resultMap.put(id, result);
            return result;

        } catch (Exception e) {
            logger.error("DataRetentionConsumer getProcessResult error", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }

    private void processPrivacyObjects(DynamicObjectCollection privacyObjects, Map<String, Map<String, Object>> entityMap, Object result) {
        for(DynamicObject privacyObject:privacyObjects){
            DynamicObject entityDy = privacyObject.getDynamicObject("entity");
            String privacyField = privacyObject.getString("privacyfield");
            String personField = privacyObject.getString("personfield");
            String personFieldIdType = privacyObject.getString("personfieldtype");
            // Entries with no entity, or with any empty field name, are skipped silently.
            if(entityDy != null){
                if (HRStringUtils.isNotEmpty(privacyField) && HRStringUtils.isNotEmpty(personField)
                        && HRStringUtils.isNotEmpty(personFieldIdType)) {

                    String key = getMapKey(entityDy.getString("number"), personField, personFieldIdType);
                    // A new map is stored when the key is absent. A later entry with the same key
                    // and privacy field overwrites the earlier result: two configs both mapping
                    // field x on key "A,p,t" keep only the last one.
                    Map<String, Object> fieldMap = entityMap.getOrDefault(key,Maps.newHashMapWithExpectedSize(4));
                    fieldMap.put(privacyField,result);
                    entityMap.put(key,fieldMap);
                }
            }
        }
    }

    private void saveRetentionByEntity(Map<String, Map<String, Object>> entityMap, List<Object> dataSubjectIds, String dataSubjectIdType) {
        logger.info("entityMap:{}", entityMap.toString());
        for(Map.Entry<String, Map<String, Object>> entityEntry: entityMap.entrySet()){
            // Splits the key back into entity number, person field and person field type. A comma
            // inside any of these would shift the parts.
            String[] keys = entityEntry.getKey().split(",");
            HRBaseServiceHelper helper = new HRBaseServiceHelper(keys[0]);
            List<Object> ids = idTransformation(dataSubjectIds, dataSubjectIdType, keys[2]);
            // All records whose person field is in the subject ids are loaded, and every collected
            // privacy field is set on each before the batch is saved.
            QFilter filter = new QFilter(keys[1],"in",ids);
            DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{filter});
            for(DynamicObject dy: dys) {
                for(Map.Entry<String, Object> fieldEntry: entityEntry.getValue().entrySet()){
                    dy.set(fieldEntry.getKey(), fieldEntry.getValue());
                }
            }
            helper.save(dys);
        }
    }

    //id转换，当前直接返回原id
    private List<Object> idTransformation(List<Object> dataSubjectIds, String dataSubjectIdType, String personFieldIdType){
        return dataSubjectIds;
    }

    /**
     * Expects exactly three arguments; fewer would throw a MissingFormatArgumentException.
     * Locale.ROOT keeps the key independent of the default locale.
     */
    private String getMapKey(Object ...args){
        return String.format(Locale.ROOT, "%s,%s,%s", args);
    }

}
