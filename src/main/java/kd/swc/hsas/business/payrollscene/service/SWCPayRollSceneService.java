/*
 * Provides form-side helpers and lookups for payroll scene records. It wires F7 base-data pickers
 * and modal popups, and builds the enable/status/org/country filter used when picking base data.
 * It also validates linked records, locks common fields on history pages, and loads
 * post-calculation scheme and business-data-generation settings. The lookups chain by ID: a task
 * row gives its payrollscenev ID, the scene row gives the linked scheme or config ID, and a
 * further query loads that record's selected fields. The methods hold no state, so they can be
 * called in any order on any instance.
 */
package kd.swc.hsas.business.payrollscene.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

public class SWCPayRollSceneService {
    private static final Log logger = LogFactory.getLog(SWCPayRollSceneService.class);

    /**
     * Each call builds a new object; since the class has no instance fields, any instance behaves
     * the same.
     */
    public static SWCPayRollSceneService createInstance(){
        return new SWCPayRollSceneService();
    }

    /**
     * 给多个字段绑定F7BdList事件
     * @param plugin
     * @param fieldArr
     */
    public void multiSetBeforeF7SelectListener(Object plugin, String... fieldArr){
        // A null or empty field array does nothing. The plugin is cast both to AbstractBasePlugIn
        // and to BeforeF7SelectListener, so it must be both or the cast throws ClassCastException.
        Optional.ofNullable(fieldArr).filter(arr -> !SWCArrayUtils.isEmpty(fieldArr)).ifPresent(arr->{
            for (String field : arr) {
                // Each field key must name a BasedataEdit control on the plugin, because the
                // result is used without a null check.
                BasedataEdit baseDataEdit = ((AbstractBasePlugIn)plugin).getControl(field);
                baseDataEdit.addBeforeF7SelectListener((BeforeF7SelectListener)plugin);
            }
        });
    }

    /**
     * 唤醒弹窗的F7对话框
     * @param f7Name 唤醒对象
     * @param formPlugin 唤醒插件对象
     * @param customParams 传递参数
     * @param needCallBack 是否需要回调
     */
    public void openPopupOfF7Name(String f7Name, AbstractFormPlugin formPlugin, Map<String,Object> customParams, boolean needCallBack){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Custom parameters are attached only when the map is non-null and non-empty; otherwise
        // the popup opens with the defaults.
        if (customParams != null && customParams.size() > 0){
            showParameter.setCustomParams(customParams);
        }
        if (needCallBack){
            // The close callback uses f7Name as its action ID, so the returning popup can be told
            // apart from others opened by the same plugin.
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, f7Name));
            // The popup's page ID is cached under f7Name joined with the opener's page ID, for
            // example f7Name "hsas_calrule" on page "p1" stores under "hsas_calrulep1". This
            // happens before showForm, so the entry exists when the popup opens.
            formPlugin.getPageCache().put(f7Name + formPlugin.getView().getPageId(), showParameter.getPageId());
        }
        showParameter.setFormId(f7Name);
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * 获取基础资料的公共过滤条件
     * @param dataEntity
     * @param orgField 业务组织字段 如果没传就不考虑业务组织
     * @param customKey 控件关键字符 用于获取实体名称
     * @return
     */
    public QFilter getCommonQFilter(DynamicObject dataEntity, String orgField, String countryField, String customKey){
        // Every filter starts with enable = 1 and status = C; the org and country conditions are
        // ANDed on top of these.
        QFilter filter = new QFilter("enable","=","1");
        filter.and("status","=","C");
        // Only the nullness of orgField and countryField matters: the org is always read from
        // "org.id" and the country from "country.id" on dataEntity, whatever field names are
        // passed.
        if (   orgField != null && customKey != null   ){
            String entityID = null;
            // An unknown customKey leaves entityID null, so no org condition is added and only the
            // base and country conditions apply.
            switch (customKey){
                case  "calrule" : // 计算规则
                    entityID = "hsas_calrule";
                    break;
                case  "periodtype": // 周期类型
                    entityID = "hsbs_calperiodtype";
                    break;
                case "callistview": // 核算报表
                    entityID = "hsas_callistview";
                    break;
                case  "callistrule": // 核算明细
                    entityID = "hsas_callistrule";
                    break;
                case  "calbordermulbd": // 计税外部收入项目
                    entityID = "hsbs_bizitem";
                    break;
                case  "salarycalcstyle": // 算薪方式
                    entityID = "hsas_salarycalcstyle";
                    break;
                case "salaryslipview": // 薪酬单
                    entityID = "hsbs_salaryslipview";
                    break;
                case "payrollgrpmulsum": // 薪资组分组汇总
                    entityID = "hsbs_salslipsumview";
                    break;
                case "schemeaftercal" : // 方案后核算
                    entityID = "hsas_schemeaftercal";
                    break;
                case "genbizdata" : // 生成业务数据
                    entityID = "hsas_genbizdata";
                    break;
                default:
                    break;
            }
            if (entityID != null){
                logger.info("SWCPayRollSceneService.getCommonQFilter: the org id is {}, and entity name is {}", dataEntity.getLong("org.id"),entityID);
                // hsas_callistrule is restricted by exact org equality; every other entity gets
                // the org-based filter built by SWCPermissionServiceHelper.
                if ("hsas_callistrule".equals(entityID)){
                    filter.and("org","=",dataEntity.getLong("org.id"));
                } else {
                    filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entityID,dataEntity.getLong("org.id")));
                }
            }
        }
        if (   countryField != null   ){
            long countryId = dataEntity.getLong("country.id");
            filter.and(AreaHelper.addCountryFilter(countryId));
        }
        return filter;
    }

    /**
     * 获取错误提示信息键值对
     * @param calBorderEntryEntity 计税外部收入明细
     * @return
     */
    public Map<String, String> getErrMarkAndInfoMap(DynamicObjectCollection calBorderEntryEntity){
        // 需要添加提示信息的单据的序号
        List<String> errSeqList = new ArrayList<>(10);
        // A null or empty collection returns an empty map before any query is run.
        if (SWCListUtils.isEmpty(calBorderEntryEntity)){
            return new HashMap<>(0);
        }
        // 部分字段不能关联 已作废或已禁用的数据
        // 收入项目
        Map<Long, String> sumBizDataIdAndNameMap = new HashMap<>(16);
        // 算薪方式
        Map<Long, String> sumSalaryCalStyleIdAndNameMap = new HashMap<>(calBorderEntryEntity.size());
        // Rows with attachcondition "1" must list at least one income item; rows without one are
        // recorded by seq, and listed items are gathered by primary key. Every row's calc style is
        // gathered whatever its condition.
        for (DynamicObject calBorderDyObj : calBorderEntryEntity) {
            DynamicObjectCollection multiBizData = calBorderDyObj.getDynamicObjectCollection("calbordermulbd");
            Integer seq = calBorderDyObj.getInt("seq");
            if ("1".equals(calBorderDyObj.getString("attachcondition"))){
                if (SWCListUtils.isEmpty(multiBizData)){
                    errSeqList.add(String.valueOf(seq));
                } else {
                    for (DynamicObject bizDataDyObj : multiBizData) {
                        DynamicObject bizData = bizDataDyObj.getDynamicObject("fbasedataid");
                        if (!HRObjectUtils.isEmpty(bizData)){
                            sumBizDataIdAndNameMap.put((Long)bizData.getPkValue(), bizData.getString("name"));
                        }
                    }
                }
            }
            // Rows that share a calc style collapse into one map entry, so each style name is
            // reported once.
            sumSalaryCalStyleIdAndNameMap.put(calBorderDyObj.getLong("salarycalcstyle.id"),calBorderDyObj.getString("salarycalcstyle.name"));
        }

        // 错误信息K-V
        Map<String,String> errMarkAndInfoMap = new HashMap<>(16);
        // Two batched queries return the audited and enabled IDs; removing them leaves only the
        // failing records. For example, styles {1,2,3} with {1,3} returned leave only style 2,
        // whose name is reported.
        Set<Long> salaryCalStyleAuditedAndEnabledIdSet = SWCPayRollSceneHelper.queryAuditedAndEnableIds("hsas_salarycalcstyle", sumSalaryCalStyleIdAndNameMap.keySet());
        Set<Long> bizItemDataAuditedAndEnabledIdSet = SWCPayRollSceneHelper.queryAuditedAndEnableIds("hsbs_bizitem", sumBizDataIdAndNameMap.keySet());
        // 剔除用Set存放的已审核且已启用的ID 一次性检查所有数据状态 计算是否有需要提示的数据
        sumSalaryCalStyleIdAndNameMap.keySet().removeAll(salaryCalStyleAuditedAndEnabledIdSet);
        sumBizDataIdAndNameMap.keySet().removeAll(bizItemDataAuditedAndEnabledIdSet);

        // Seq numbers go under "calbordermulbd", style names under "salarycalcstyle.id" and item
        // names under "errMulBd". A key appears only when it has something to report.
        getErrorNames(errMarkAndInfoMap, errSeqList, "calbordermulbd");
        getErrorNames(errMarkAndInfoMap, sumSalaryCalStyleIdAndNameMap.values(), "salarycalcstyle.id");
        getErrorNames(errMarkAndInfoMap, sumBizDataIdAndNameMap.values(), "errMulBd");

        return errMarkAndInfoMap;
    }

    /**
     * Joins the values with the "CommaSeparator" text from PayRollSceneErrorInfo, so ["2","5"]
     * with "," becomes "2,5". If the message map or the separator is missing, nothing is added. An
     * empty collection joins to length 0 and is skipped.
     */
    private void getErrorNames(Map<String, String> errMarkAndInfoMap, Collection<String> errInfos, String errMarkName) {
        Map<String, String> errMsgMap;
        String commaLabel;
        if ( (errMsgMap = PayRollSceneErrorInfo.getErrMsgMap()) != null    &&    (commaLabel = errMsgMap.get("CommaSeparator")) != null   ){
            StringJoiner errSj = new StringJoiner(commaLabel);
            errInfos.forEach(errSj::add);
            if (errSj.length() > 0){
                errMarkAndInfoMap.put(errMarkName,errSj.toString());
            }
        }
    }

    /**
     * 检查维度字段及薪酬项是否有效
     * @param dataEntity
     * @return
     */
    public List<String> checkFieldsAuditAndEnable(DynamicObject dataEntity){
        // 维度字段需要检查是否有效
        List<String> fields = new ArrayList<>(Arrays.asList("periodtype.id","calrule.id","callistview.id"));
        // 薪酬单开启需要检查 薪酬项
        if (dataEntity.getBoolean("lssuepayslip")){
            // The payslip view is checked only when lssuepayslip is true.
            fields.add("salaryslipview.id");
        }
        // Maps each field key to the entity name used for the status check.
        Map<String, String> fieldAndEntityMap = PayRollTaskService.createInstance().getFieldAndEntityMap();
        // A field is dropped when its ID is 0, when the map is null or lacks the field, or when
        // the record is audited and enabled. The conditions short-circuit, so the per-record query
        // runs only for set, mapped fields. Fields left in the list point at records that failed
        // the check, and an empty list means everything passed.
        for (Iterator<String> iterator = fields.iterator(); iterator.hasNext(); ) {
            String field = iterator.next();
            long pKId;
            String entityName;
            // 剔除审核且启用的数据字段
            if ((pKId = dataEntity.getLong(field)) == 0L || fieldAndEntityMap == null || (entityName = fieldAndEntityMap.get(field)) == null ||
                    PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, pKId)){
                // Iterator.remove drops the field during iteration without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        return fields;
    }

    /**
     * 锁定所有公共字段
     * @param iFormView
     */
    public void lockCommonFields(IFormView iFormView){
        // 非历史版本不至灰
        if(iFormView == null || !BaseDataHisHelper.isHisPage(iFormView)){
            // A null view or a non-history page returns unchanged; only history pages are locked.
            return;
        }
        MainOrgEdit orgEdit = iFormView.getControl("org");
        if (orgEdit != null){
            // Each control is null-checked, so a form that lacks org, number or country is left as
            // it is.
            orgEdit.setEnable(null, false, 0);
        }
        TextEdit numberEdit = iFormView.getControl("number");
        if (numberEdit != null){
            numberEdit.setEnable(null, false, 0);
        }
        BasedataEdit basedataEdit = iFormView.getControl("country");
        if (basedataEdit != null){
            basedataEdit.setEnable(null, false, 0);
        }
    }

    /**
     * Loads a scheme row by ID without selecting id, unlike the other scheme loaders. It returns
     * the first row, or null when none matches.
     */
    public DynamicObject getSchemeAfterCalObjById(Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        QFilter filter = new QFilter("id","=",id);
        String fields = "number,calapprove,costallot,genbizdata,nocountbizdata,nocountsinsur,nocountatt";
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(schemeAfterCalObjs)){
            return null;
        }
        return schemeAfterCalObjs.get(0);
    }

    /**
     * Takes two queries, scene then scheme. It returns null when either the scene or the linked
     * scheme row is not found.
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long sceneId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id","=",sceneId);
        DynamicObject sceneObj = helper.queryOne("schemeaftercal.id", new QFilter[]{filter});
        if (sceneObj == null){
            return null;
        }
        // The linked ID is used as read, with no check before the second query.
        long schemeAfterCalId = sceneObj.getLong("schemeaftercal.id");

        helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        filter = new QFilter("id","=",schemeAfterCalId);
        String fields = "id,number,calapprove,costallot,genbizdata,nocountbizdata,nocountsinsur,nocountatt";
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(schemeAfterCalObjs)){
            return null;
        }
        return schemeAfterCalObjs.get(0);
    }

    /**
     * Follows the same scene-then-config pattern, loading the date settings of the linked
     * genbizdata record. It returns null when the scene or the config row is missing.
     */
    public DynamicObject getGenBizDataConfBySceneId(Long sceneId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id","=",sceneId);
        DynamicObject sceneObj = helper.queryOne("genbizdata.id", new QFilter[]{filter});
        if (sceneObj == null){
            return null;
        }
        long genBizDataConfId = sceneObj.getLong("genbizdata.id");

        helper = new SWCDataServiceHelper("hsas_genbizdata");
        filter = new QFilter("id","=",genBizDataConfId);
        String fields = "isautogenbsed,basedatetype,month,datetype";
        DynamicObjectCollection genBizDataConfObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(genBizDataConfObjs)){
            return null;
        }
        return genBizDataConfObjs.get(0);
    }

    /**
     * Resolves the task's payrollscenev ID and delegates, three queries in all. It returns null
     * when the task is missing.
     */
    public DynamicObject getGenBizDataConfByTaskId(Long taskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id","=",taskId);
        DynamicObject taskObj = helper.queryOne("payrollscenev.id", new QFilter[]{filter});
        if (taskObj == null){
            return null;
        }
        Long sceneId = taskObj.getLong("payrollscenev.id");
        return getGenBizDataConfBySceneId(sceneId);
    }

    /**
     * Resolves the task's payrollscenev ID and hands it to getSceneSchemeAfterCalObj, so it
     * returns null when the task, scene or scheme is missing.
     */
    public DynamicObject getAfterCalObjByTask(Long taskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id","=",taskId);
        DynamicObject taskObj = helper.queryOne("payrollscenev.id", new QFilter[]{filter});
        if (taskObj == null){
            return null;
        }
        Long sceneId = taskObj.getLong("payrollscenev.id");
        return getSceneSchemeAfterCalObj(sceneId);
    }

    /**
     * Batch form of getAfterCalObjByTask: it takes three queries however many tasks are passed. It
     * returns an empty map when any stage finds no rows.
     */
    public Map<Long,DynamicObject> queryAfterCalObjByTask(Set<Long> taskIdSet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id","in",taskIdSet);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,payrollscenev.id", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(taskObjs)){
            return new HashMap<>(0);
        }
        // Tasks sharing a scene collapse to one scene ID, so each scene is queried once.
        Set<Long> sceneIdSet = taskObjs.stream().map(taskObj -> taskObj.getLong("payrollscenev.id")).collect(Collectors.toSet());

        helper = new SWCDataServiceHelper("hsas_payrollscene");
        filter = new QFilter("id","in",sceneIdSet);
        DynamicObjectCollection sceneObjs = helper.queryOriginalCollection("id,schemeaftercal.id", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(sceneObjs)){
            return new HashMap<>(0);
        }
        Map<Long,Long> sceneIdToAfterCalIdMap = sceneObjs.stream().collect(Collectors.toMap(sceneObj -> sceneObj.getLong("id"),
            sceneObj -> sceneObj.getLong("schemeaftercal.id")));

        helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        filter = new QFilter("id","in",sceneIdToAfterCalIdMap.values());
        String fields = "id,number,calapprove,costallot,genbizdata,nocountbizdata,nocountsinsur,nocountatt";
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (CollectionUtils.isEmpty(schemeAfterCalObjs)){
            return new HashMap<>(0);
        }
        Map<Long,DynamicObject> afterCalObjMap = new HashMap<>(schemeAfterCalObjs.size());
        for (DynamicObject schemeAfterCalObj : schemeAfterCalObjs) {
            // putIfAbsent keeps the first row seen for each scheme ID.
            afterCalObjMap.putIfAbsent(schemeAfterCalObj.getLong("id"),schemeAfterCalObj);
        }

        Map<Long,DynamicObject> taskIdToAfetCalObjMap = new HashMap<>(taskObjs.size());
        for (DynamicObject taskObj : taskObjs) {
            Long taskId = taskObj.getLong("id");
            Long sceneId = taskObj.getLong("payrollscenev.id");
            Long afterCalObjId = sceneIdToAfterCalIdMap.get(sceneId);
            // Tasks whose scene was not returned are skipped. A task whose scene was found but
            // whose scheme row was not still gets an entry, with a null value.
            if (afterCalObjId == null){
                continue;
            }
            DynamicObject schemeAfterCalObj = afterCalObjMap.get(afterCalObjId);
            taskIdToAfetCalObjMap.put(taskId,schemeAfterCalObj);
        }
        return taskIdToAfetCalObjMap;
    }

    /**
     * Reads only the start, end and pay dates of one task with a single query.
     */
    public DynamicObject getTaskDateInfo(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id","=",taskId);
        return helper.queryOne("startdate,enddate,paydate", new QFilter[]{filter});
    }
}
