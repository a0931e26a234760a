/*
 * Checks during import whether chosen fields of an existing row would change. For overriding
 * import types, createInstanceForImport loads the stored rows of the imported ids into a map held
 * by the instance. checkFexFieldChangedWhenImport then compares each imported entity against its
 * stored counterpart. Instances are built only through the static factories.
 */
package kd.swc.hsas.business.cal.calrule;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公共业务类, 提供导入时指定字段不变校验等
 *
 */
public class CalRuleCommonService {

    /**
     * Stays null for the plain factory and for non-overriding imports, which makes every check
     * report no change.
     */
    private Map<Long,DynamicObject> importDyMap = null;

    private CalRuleCommonService(){
    }

    private CalRuleCommonService(Map<Long, DynamicObject> importDyMap) {
        this.importDyMap = importDyMap;
    }

    public static CalRuleCommonService createInstance(){
        return new CalRuleCommonService();
    }

    public Map<Long, DynamicObject> getImportDyMap(){
        return this.importDyMap;
    }

    /**
     * 创建对象服务类的实例对象 给导入用
     *
     * @param operateOption 操作选项
     * @param dataEntities 实体
     */
    public static CalRuleCommonService createInstanceForImport(OperateOption operateOption, ExtendedDataEntity[] dataEntities) {
        if(operateOption == null || ArrayUtils.isEmpty(dataEntities)){
            // Callers get null here instead of an instance and must check for it before use.
            return null;
        }
        Map<Long, DynamicObject> currImportDyMap = null;
        String importType = operateOption.getVariableValue("importtype",null);
        // Only "override" and "overridenew" load stored rows; any other or missing type yields an
        // instance with a null map.
        boolean currImportUpdateOrIncludeNew = "override".equals(importType) || "overridenew".equals(importType);
        if (currImportUpdateOrIncludeNew) {
            ExtendedDataEntity dataEntity = dataEntities[0];
            // The entity type name of the first entity selects the table for all of them, so every
            // entity is looked up in that one type.
            String entryName = dataEntity.getDataEntity().getDataEntityType().getName();
            // Zero ids are dropped, so only rows that already have an id are loaded.
            Set<Long> pkIdSet = Arrays.stream(dataEntities).map(param -> (Long) param.getDataEntity().getLong("id")).filter(pkId -> pkId != 0 ).collect(Collectors.toSet());
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entryName);
            QFilter filter = new QFilter("id","in", pkIdSet);
            DynamicObject[] dyInfo = helper.loadDynamicObjectArray(filter.toArray());
            currImportDyMap = Arrays.stream(dyInfo).collect(Collectors.toMap(key->key.getLong("id"),dy->dy));
        }
        return new CalRuleCommonService(currImportDyMap);
    }

    /**
     * 校验导入时指定字段有没发生改变， 改变则返回true
     */
    public boolean checkFexFieldChangedWhenImport(ExtendedDataEntity dataEntity, Collection<String> fixFields){
        boolean isInvalid = false;
        DynamicObject dyFromImport = dataEntity.getDataEntity();
        if(CollectionUtils.isEmpty(importDyMap) || CollectionUtils.isEmpty(fixFields)){
            // Returns false when nothing was loaded or there is no field to check.
            return isInvalid;
        }
        DynamicObject dynamicObjectInDb = importDyMap.get(dyFromImport.getLong("id"));

        if(dynamicObjectInDb == null){
            // An imported row with no stored counterpart counts as unchanged.
            return isInvalid;
        }

        for (String fixField : fixFields) {
            // Values are compared as strings, and the first field whose string form differs makes
            // the result true.
            if(!HRStringUtils.equals(dynamicObjectInDb.getString(fixField),dyFromImport.getString(fixField))){
                isInvalid = true;
                break;
            }
        }
        return isInvalid;
    }

}
