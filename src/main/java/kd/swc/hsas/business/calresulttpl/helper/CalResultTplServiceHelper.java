/*
 * Query and save helpers for calculation result templates (hsas_calresulttpl), plus a builder for
 * the default person-field list. getCalResultTplIsDefaultInfo finds the other default templates
 * that share any of the given payroll groups, and updateCalResultDefaultInfo persists objects the
 * caller has changed. The two therefore work as a read-then-update pair. getDefaultPersonFieldList
 * joins category names from hsbs_perruleobj with hsbs_callistfieldcfg rows to describe four fixed
 * person fields. Their fieldnumber uses the same "objectId_configId" format as the person tree
 * leaves.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果模板 -> serviceHelper
 * 
 */
public class CalResultTplServiceHelper {

    /**
     * 获取薪资组非此模板外的isDefault = 1的结果模板信息
     * @param payRollGroupIds
     * @param calResultTpl 核算模板id
     * @return
     */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, long calResultTpl) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "in", payRollGroupIds);
        filter.and("isdefault", "=", "1");
        // An id of 0 turns off the exclusion, so every default template linked to the given groups
        // is returned.
        if (calResultTpl != 0) {
            filter.and("id", "!=", calResultTpl);
        }
        // 非此模板 & isDefault = 1的结果模板
        String fields = "id,isdefault";

        // Only id and isdefault are loaded, so the objects passed back to
        // updateCalResultDefaultInfo carry just those fields.
        DynamicObject[] defaultInfo = helper.query(fields, new QFilter[] { filter }, null);
        return defaultInfo;
    }

    /**
     * Persists the given objects exactly as passed. Any change to isdefault must be made by the
     * caller beforehand.
     */
    public void updateCalResultDefaultInfo(DynamicObject[] defaultInfo) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        // 保存模板信息
        helper.update(defaultInfo);
    }

    /**
     * 根据结果模板的number查询对应的结果模板
     * @param numbers
     * @return
     */
    public List<DynamicObject> getCalResultTplByNumber(Collection<String> numbers) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter filter = new QFilter("number", "in", numbers);
        // Loads each template's number, its payrolllist and resultlist entry columns, and its
        // country and area type. The collection is then copied into a plain List.
        DynamicObjectCollection resultTplObjs = helper.queryOriginalCollection("number,payrolllist.id,payrolllist.fieldsource,payrolllist.field,resultlist.id,"
            + "resultlist.itemcategory,resultlist.itemnumber, country, areatype", new QFilter[] { filter });
        return resultTplObjs.stream().collect(Collectors.toList());
    }

    /**
     * 返回默认个人信息字段列表
     * @return
     */
    public static List<Map<String, Object>> getDefaultPersonFieldList() {
        List<Map<String, Object>> personFieldList = new ArrayList<>(10);
        SWCDataServiceHelper perRuleObjHelper = new SWCDataServiceHelper("hsbs_perruleobj");
        // Loads only perruleobj ids 10000 and 10001. Their numbers are used below as the keys
        // "10000" and "10001".
        DynamicObjectCollection perRuleObjs = perRuleObjHelper.queryOriginalCollection("number,name", new QFilter[] { // 个人信息的父级（一级）类别ID
            new QFilter("id", "in", Arrays.asList(10001L, 10000L))
        });

        // Collectors.toMap throws IllegalStateException if two loaded rows share a number. If
        // neither row has number "10000" or "10001", the matching fieldsource values below become
        // null.
        Map<String, String> perRuleMap = perRuleObjs.stream().collect(Collectors.toMap(v -> v.getString("number"), v -> v.getString("name")));

        Map<String, String> fieldSourceMap = new HashMap<>(16);
        // name and empnumber take their source name from the object numbered "10000". filenumber
        // and the admin org name take theirs from the one numbered "10001".
        fieldSourceMap.put("name", perRuleMap.get("10000"));
        fieldSourceMap.put("empnumber", perRuleMap.get("10000"));
        fieldSourceMap.put("filenumber", perRuleMap.get("10001"));
        fieldSourceMap.put("salaryfilev.adminorg.name", perRuleMap.get("10001"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        // The order of this list fixes the order of the returned field maps.
        List<String> defaultFieldList = Arrays.asList("empnumber", "name", "filenumber", "salaryfilev.adminorg.name");
        QFilter filter = new QFilter("field", "in", defaultFieldList);
        DynamicObject[] filedCfgs = helper.query("id,name,number,perruleobj,perruleobj.number,perruleobj.id,field,type", new QFilter[] { filter });

        // Keyed by the field value. Collectors.toMap throws IllegalStateException if two config
        // rows share a field.
        Map<String, DynamicObject> fieldCfgMap = Arrays.stream(filedCfgs).collect(Collectors.toMap(o -> o.getString("field"), v -> v));
        for (String field : defaultFieldList) {
            Map<String, Object> fieldMap = new HashMap<>(6);
            // Each of the four default fields must have exactly one config row for this lookup to
            // return a config.
            DynamicObject fieldCfg = fieldCfgMap.get(field);
            fieldMap.put("fieldsource", fieldSourceMap.get(field));
            fieldMap.put("fieldname", fieldCfg.getString("name"));
            fieldMap.put("fieldtype", fieldCfg.getString("type"));
            fieldMap.put("field", field);
            // The owner id and config id are joined with an underscore; owner 42 and config 7 give
            // "42_7". This matches the leaf ids built by CalPersonAddItemServiceHelper.
            fieldMap.put("fieldnumber", fieldCfg.getString("perruleobj.id") + "_" + fieldCfg.getLong("id"));
            fieldMap.put("perruleobj", fieldCfg.getDynamicObject("perruleobj"));
            personFieldList.add(fieldMap);
        }

        return personFieldList;
    }
}
