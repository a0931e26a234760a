/*
 * Records a person change (change reason plus change date) against a salary file, as one step of
 * salary coordination. validate checks the hsas_personchange section of the incoming bill data.
 * init copies the change reason, the change date, the bill data and the context into fields, so it
 * must run before saveOrUpdateData. When no salary file id is given, the save step looks up the
 * file in force for the context's organisation assignment on the change date and requires exactly
 * one match. It then hands one record to the person change service and maps that service's answer
 * to a success or error result.
 */
package kd.swc.hsas.business.coordination.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.coordination.IHsasCoordDataHandler;
import kd.swc.hsas.business.coordination.SalaryCoordContext;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections4.MapUtils;

public class PersonChangeDataCoordHandler implements IHsasCoordDataHandler {

    private static final Log LOGGER = LogFactory.getLog(PersonChangeDataCoordHandler.class);

    /**
     * Full bill data keyed by entity number, kept by init.
     */
    private Map<String, Map<String, Object>> verifBillData;

    /**
     * Supplies the assignment, the employee and the change category id used when saving.
     */
    private SalaryCoordContext salaryCoordContext;
    // 变动原因
    private DynamicObject changeReason;
    // 变动日期
    private Date changeDate;
    /**
     * Key of this handler's section in the bill data, also returned as its only entity number.
     */
    private static final String HSAS_PERSON_CHANGE = "hsas_personchange";

    /**
     * 1.变动日期，变动原因不为空校验
     */
    @Override
    public boolean validate(Map<String, Map<String, Object>> verifBillData,
        SalaryCoordContext salaryCoordContext, String entityNumber) {
        // A missing hsas_personchange section falls back to an empty map, so an absent section and
        // an empty one both end in the false return below.
        Map<String, Object> personChange = (Map<String, Object>) MapUtils.getMap(verifBillData, HSAS_PERSON_CHANGE,
            Collections.emptyMap());
        if (CollectionUtils.isEmpty(personChange)) {
            LOGGER.info("PersonChangeDataCoordHandler init error. param data is empty.");
            return false;
        }

        DynamicObject changeReasonParam = (DynamicObject)MapUtils.getObject(personChange,
            "changereason");
        Date changeDateParam = (Date)MapUtils.getObject(personChange, "changedate");

        // Only when both values are absent does the handler quietly return false; if just one is
        // present, both values go through the not-null checks below.
        if (changeReasonParam == null && changeDateParam == null) {
            LOGGER.info("[coord][PersonChangeDataCoordHandler] changeReason == null && changeDate == null");
            return false;
        }

        validateNotNull(changeReasonParam, ResManager.loadKDString("变动原因不能为空。",
            "PersonChangeDataCoordHandler_0", "swc-hsas-business", new Object[0]));
        validateNotNull(changeDateParam, ResManager.loadKDString("变动日期不能为空。",
            "PersonChangeDataCoordHandler_1", "swc-hsas-business", new Object[0]));

        return true;
    }

    @Override
    public void init(Map<String, Map<String, Object>> verifBillData,
        SalaryCoordContext salaryCoordContext, String entityNumber) {
        // Reads the same two values that validate checked; a missing section leaves both fields
        // null.
        Map<String, Object> personChange = (Map<String, Object>) MapUtils.getMap(verifBillData, HSAS_PERSON_CHANGE,
            Collections.emptyMap());
        this.changeReason = (DynamicObject)MapUtils.getObject(personChange, "changereason");
        this.changeDate = (Date)MapUtils.getObject(personChange, "changedate");

        this.verifBillData = verifBillData;

        this.salaryCoordContext = salaryCoordContext;
    }

    @Override
    public Map<String, Object> saveOrUpdateData(Long fileId) {

        // 1. 查询salaryfile和fileVer
        // 1.1. 校验
        // 1.1.1 组织分配在生效日期对应的薪资档案是否存在
        // 1.1.2 存在多个则直接返回错误

        // 2. 保存人员变动记录
        if (fileId == null || fileId == 0L) {
            // 1.1根据组织分配，获取薪资档案版本
            SalaryFileServiceHelper fileHelper = new SalaryFileServiceHelper();
            // A null or zero fileId means no file is known yet, so one is matched by assignment id
            // with endDate set to the change date; the result's matchSalaryFileBos list is read
            // below.
            Map<String, Object> fileParam = new HashMap(2);
            DynamicObject assignment = salaryCoordContext.getAssignment();
            fileParam.put("assignmentId", assignment.getLong("id"));
            fileParam.put("endDate", changeDate);
            fileParam.put("return_matchSalaryFileDyObj", "true");
            List<Map<String, Object>> fileResult =
                fileHelper.matchSalaryFile(Collections.<Map<String, Object>> singletonList(fileParam));
            // Only one request is sent, so only the first result is read. A queryRowCount of 1
            // uses the match, while 0 or 2 and above returns an error naming the employee, the
            // assignment and the change date in yyyy-MM-dd form.
            int queryRowCount = MapUtils.getInteger(fileResult.get(0), "queryRowCount");

            DynamicObject parentFile = null;
            DynamicObject employee = salaryCoordContext.getEmployee();
            if (queryRowCount == 1) {
                List<DynamicObject> matchSalaryFileVers =
                    (List<DynamicObject>)fileResult.get(0).get("matchSalaryFileBos");
                // With exactly one match, that object's id becomes the salary file id of the
                // record.
                DynamicObject fileVersion = matchSalaryFileVers.get(0);
                parentFile = fileVersion;
            } else {
                if (queryRowCount == 0) {
                    return error(null,
                        ResManager.loadKDString(
                            "{0}（{1}）：组织分配({2})在{3}不存在薪资档案，无法生成人员变动记录。",
                            "PersonChangeDataCoordHandler_4", "swc-hsas-business", new Object[] {employee.getString("name"),
                                employee.getString("empnumber"), assignment.getString("number"),
                                SWCDateTimeUtils.format(changeDate, "yyyy-MM-dd")}));
                }
                // This message names the assignment by its name, while the zero-match message uses
                // its number.
                if (queryRowCount >= 2) {
                    return error(null,
                        ResManager.loadKDString("{0}（{1}）：岗位({2})在{3}存在多个薪资档案，无法生成人员变动记录。",
                            "PersonChangeDataCoordHandler_5", "swc-hsas-business", new Object[] {employee.getString("name"),
                                employee.getString("empnumber"), assignment.getString("name"),
                                SWCDateTimeUtils.format(changeDate, "yyyy-MM-dd")}));
                }
            }
            // parentFile is set only in the single-match case.
            if (parentFile != null) {
                fileId = parentFile.getLong("id");
            }
        }

        PersonChangeService personChangeService = new PersonChangeService();

        // 保存变动记录的入参包含salaryFileId、changeReasonId、changeDate、actionId
        List<Map<String, Object>> addPersonChange = new ArrayList<>(10);
        // One record is built per call, and actionId comes from the context's change category
        // id.
        Map<String, Object> addItem = new HashMap<>(16);
        addItem.put("salaryFileId", fileId);
        addItem.put("changeReasonId", changeReason.getLong("id"));
        addItem.put("changeDate", changeDate);
        addItem.put("actionId", salaryCoordContext.getChgCategoryId());
        addPersonChange.add(addItem);

        Map<String, Object> rstMap = personChangeService.genPersonChangeForColla(addPersonChange);

        // A missing success flag counts as failure, and the service's message becomes the error
        // text.
        if (!MapUtils.getBoolean(rstMap, "success", Boolean.FALSE)) {
            return error(null, MapUtils.getString(rstMap, "message"));
        }
        return success(null);
    }

    @Override
    public List<String> getEntityNumberSet() {
        // Ties the handler to the same hsas_personchange key that validate and init read.
        return Collections.singletonList(HSAS_PERSON_CHANGE);
    }

    @Override
    public int getOrder() {
        // Fixed ordering value this handler reports to the coordination framework.
        return 20;
    }

}
