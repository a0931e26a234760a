/*
 * Implements the salary-file import plugin hooks. It widens the fields loaded for referenced base
 * data, resolves an employee cell that matches several records to one position, and rejects some
 * base-data values while filling. After rows are assembled it validates and completes each salary
 * file. afterAssembleData drives the batch: it first runs set-based queries over all rows (stored
 * files by number, abandoned and submitted numbers, latest primary positions with and without the
 * user's data rule, usable calculation styles per org), then walks each row through per-row steps
 * that only read those maps. Failed checks never throw; each one records a message against the row
 * index in the PersonImportLogger, and most checks keep running, so one row can collect several
 * errors.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.MultiLangEnumBridge;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Holds no instance state, only static final constants. All per-batch data travels through method
 * parameters and local maps built inside afterAssembleData.
 */
public class SalaryFileImportPlugin implements IPersonImportPlugin {

    /** 日志对象 */
    public static final Log logger = LogFactory.getLog(SalaryFileImportPlugin.class);

    /** 下划线 */
    private static final char UNDER_LINE = '_';

    /** 问号 */
    private static final String QUESTION_MARK = "?";

    /**行权限字段类型为基础资料映射的字段名 */
    private static final String FUSEORGID = "fuseorgid";

    /**行权限字段类型为基础资料映射的字段名 */
    private static final String FDATAID = "fdataid";

    /**
     * Adds to selectProps, in place, the extra properties that later steps read from referenced
     * entities, such as the employee's isdeleted, name and empnumber read in setEmpPosInfo. Entity
     * ids not listed add nothing.
     */
    @Override
    public void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
        logger.info("setDataBaseSelectProp...entityId={}", entityId);
        switch (entityId) {
            case "hsas_payrollgrp":
                selectProps.add("paysubject");
                selectProps.add("createorg");
                selectProps.add("country");
                selectProps.add("currency.id");
                selectProps.add("firstbsed");
                break;
            case "hbss_empgroup":
                selectProps.add("bussinessfield");
                break;
            // countrytype, country and ctrlstrategy are read by getCondition, and salarycalstyle
            // is copied into the file's paystatus in afterAssembleData.
            case "hsas_salarycalcstyle":
                selectProps.add("country");
                selectProps.add("countrytype");
                selectProps.add("ctrlstrategy");
                selectProps.add("salarycalstyle");
                break;
            // The employee entity and its query entity share one property list.
            case "hsbs_employee":
            case "hsbs_employeequery":
                selectProps.add("globalperson.id");
                selectProps.add("empnumber");
                selectProps.add("name");
                selectProps.add("isdeleted");
                break;
            // Both position entities load employee.id, assignment, the admin org fields and
            // posstatus. posstatus is tested in fillBasedataWithSpecialUseStatus, adminorgvid is
            // copied in setAdminOrg and startdate feeds setBsedDate.
            case "hsbs_empposorgrel":
            case "hsbs_empposf7query":
                selectProps.add("employee.id");
                selectProps.add("assignment");
                selectProps.add("adminorg");
                selectProps.add("adminorg.name");
                selectProps.add("adminorgvid");
                selectProps.add("isprimary");
                selectProps.add("postype.name");
                selectProps.add("startdate");
                selectProps.add("enddate");
                selectProps.add("posstatus");
                selectProps.add("isdeleted");
                logger.info("setDataBaseSelectProp...{}", selectProps.toString());
                break;
            default:
                break;
        }
    }

    /**
     *
     * @param dp - 每一个单据头字段属性
     * @param dyobj - 数据包装实体
     * @param basedataDyobjs - 字段属性在导入的excel中填入的范围是所有的状态时，则返回所有状态的基础资料
     * @param fillData - 填充的内容
     * @param rowIndex
     * @param importLogger - 记录导入日志
     * @return
     */
    @Override
    public boolean fillSpecificBasedataBasedOnRel(
        final DynamicProperty dp,
        final DynamicObject dyobj,
        final List<DynamicObject> basedataDyobjs,
        final Map<String, Object> fillData,
        int rowIndex,
        final PersonImportLogger importLogger) {
        // Application id passed to the permission helpers; afterAssembleData repeats the same
        // literal, so both places must change together.
        String appId = "/UHMBBGZQ65X";
        // The three messages are loaded up front. The last one has the same text and key that
        // setEmpPosInfo logs for the same permission failure.
        String msgNotExistsWithEmp = ResManager.loadKDString("该计薪人员不存在业务编码为“{0}”的任职经历，请修改后再试。",
            "SalaryFileImportPlugin_21", "swc-hsas-business", new Object[]{});

        String msgNotExists = ResManager.loadKDString("该计薪人员不存在有效的任职经历，请修改后再试。",
            "SalaryFileImportPlugin_22", "swc-hsas-business", new Object[]{});

        String msgNotHasNewEmpPerm = ResManager.loadKDString(
            "员工任职不在您的权限范围内（未填写任职编号时，自动按最新主组织分配下最新主任职导入）。",
            "SalaryFileImportPlugin_24", "swc-hsas-business", new Object[] {});

        // Only the employee field is handled, and only when two or more base-data records matched
        // the cell. Returning false leaves single or absent matches to the caller.
        if (basedataDyobjs == null || !"employee".equals(dp.getName())
                || basedataDyobjs.size() < 2) {
            return false;
        }
        // Raw text the row holds for these fields: the employee number and, optionally, the
        // position's business number.
        String employeeNumber = dyobj.getString("employee");
        String empposorgrelNumber = dyobj.getString("empposorgrel");
        SWCDataServiceHelper empPosServiceHelper = new SWCDataServiceHelper(
                "hsbs_empposorgrel");

        QFilter employeeFilter = new QFilter("employee.empnumber", "=", employeeNumber);
        // With a position number the exact position is searched. Without one the filter falls back
        // to a primary position under a primary assignment, the same rule getEmpPosInfoMap uses.
        if (SWCStringUtils.isNotEmpty(empposorgrelNumber)) {
            employeeFilter.and("number", "=", empposorgrelNumber);
        } else {
            employeeFilter.and(new QFilter("isprimary", "=", Boolean.TRUE));
            employeeFilter.and(new QFilter("assignment.isprimary", "=", Boolean.TRUE));
        }
        // 查询符合条件的，当前生效状态的且就任状态为就任或者待生效的任职经历
        DynamicObject[] depempArray = empPosServiceHelper.query(SWCEntityServiceHelper
                .getSelectProperties(empPosServiceHelper.getEntityName()),
                new QFilter[] { employeeFilter, EmployeeHelper.getEmpposValidateFilter() },
                "enddate desc, startdate desc, createtime desc");

        // The sort puts the record with the latest end date, then latest start date, then latest
        // creation time first, so element 0 is the chosen position.
        if (!SWCArrayUtils.isEmpty(depempArray)) {
            // The chosen id is checked again with the user's data rule added, instead of adding
            // the rule to the first query. A user lacking rights to the latest position therefore
            // gets a permission error rather than silently receiving an older permitted one.
            QFilter idFilter = new QFilter("id", "=", depempArray[0].get("id"));

            // 新增的档案任职数据，须在用户【薪资档案导入权限】设定的数据范围内。
            QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                RequestContext.get().getCurrUserId(), appId, "hsas_salaryfile",
                    "empposorgrel", "47156aff000000ac");

            boolean isExists = empPosServiceHelper.isExists(new QFilter[] { idFilter,
                    employeeFilter, EmployeeHelper.getEmpposValidateFilter(),  dataRuleFilter});
            // Setting both fields ties the row's employee to the position's own employee object,
            // which settles which of the matching employee records is meant.
            if (isExists) {
                dyobj.set("empposorgrel", depempArray[0]);
                // 设置计薪人员
                dyobj.set("employee", depempArray[0].get("employee"));
            } else {
                importLogger.putRowError(Integer.valueOf(rowIndex),msgNotHasNewEmpPerm);
            }

        } else {
            // 若要选择的员工没有在职的任职经历，则在导入日志中不通过
            if (SWCStringUtils.isNotEmpty(empposorgrelNumber)) {
                // MessageFormat fills the {0} placeholder with the position number the user typed.
                importLogger.putRowError(Integer.valueOf(rowIndex),
                        MessageFormat.format(msgNotExistsWithEmp, empposorgrelNumber));
            } else {
                importLogger.putRowError(Integer.valueOf(rowIndex), msgNotExists);
            }
        }
        // True is returned on every path past the guard, error paths included, which reports the
        // field as handled for this row.
        return true;
    }

    /**
     * Runs once per batch after all rows are assembled. Every lookup map is built before the row
     * loop, so the number of database queries does not grow with the row count.
     */
    @Override
    public void afterAssembleData(
        final Map<String, Object> data,
        final Map<String, Object> fillData,
        final PersonImportLogger importLogger,
        final List<ImportRowInfo> rowInfos) {

        // Same application id as in fillSpecificBasedataBasedOnRel.
        String appId = "/UHMBBGZQ65X";

        // Super users skip validatePerm entirely, although the permission sets below are still
        // fetched.
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        HasPermOrgResult hasPermOrgResult = SalaryFilePermissionHelper.getBusinessUnitPermissionResult(
                appId);
        // Keys must match the ones validatePerm reads: adminOrg, empGroup, payRollGroup and
        // country. Each has*Permission check treats a null set as passing.
        Map<String, Set<Long>> userPermissionMap = new HashMap<>(4);
        Set<Long> importPermissionOrgIds = SalaryFilePermissionHelper.getOrgIdsByPermissionId(appId,
                "47156aff000000ac");
        Set<Long> importPermissionEmpGroupIds = SalaryFilePermissionHelper
                .getEmpGroupIdsByPermissionId(appId,"47156aff000000ac");
        Set<Long> payRollGroupIdsByPermissionId = SalaryFilePermissionHelper
                .getPayRollGroupIdsByPermissionId(appId,
                        "47156aff000000ac");
        Set<Long> countrySetByPermItem = SalaryFilePermissionHelper.getCountrySetByPermItem(appId,
                "47156aff000000ac");
        userPermissionMap.put("adminOrg", importPermissionOrgIds);
        userPermissionMap.put("empGroup", importPermissionEmpGroupIds);
        userPermissionMap.put("payRollGroup", payRollGroupIdsByPermissionId);
        userPermissionMap.put("country", countrySetByPermItem);

        // 数据库中已有的薪资档案
        DynamicObject[] salaryFileArray = querySalaryFile(rowInfos);

        //废弃的薪资档案和已提交的薪资档案
        Set<String> abandonSalaryFile = getAbandonSalaryFileByIds(rowInfos);
        // Submitted numbers come from the non-abandoned files just loaded. Abandoned numbers need
        // their own query because querySalaryFile excludes status E.
        Set<String> submitSalaryFile = getSubmitSalaryFileByIds(salaryFileArray);

        // Two indexes over the same stored files. The first, keyed by the four-id unique key,
        // detects conflicts; the second, keyed by file number, matches a row to an existing file.
        Map<String, List<DynamicObject>> personFileMap = getSalaryFileKeyMap(salaryFileArray);
        Map<String, DynamicObject> salaryFileNumberMap = getSalaryFileNumberMap(salaryFileArray);

        // 计薪人员的主任职经历数据
        Map<Long, DynamicObject> empInfoMap = getEmpPosInfoMap(rowInfos , false, appId);
        // Loaded twice, once without and once with the user's data rule, so setEmpPosInfo can tell
        // whether the overall latest primary position is also a permitted one.
        Map<Long, DynamicObject> empInfoMapWithPerm = getEmpPosInfoMap(rowInfos , true, appId);
        //导入行对应的薪资档案
        getUserSalaryFileMap(rowInfos);
        // Maps each calculation style id to the orgs allowed to use it; validateSalaryCountry
        // reads it.
        Map<Long, Set<Long>> useableSalaryCalsList = getUseableSalaryCalsList(rowInfos);

        for (ImportRowInfo rowInfo : rowInfos) {
            Map<String, DynamicObject> dyobjs = rowInfo.getDyobjs();
            DynamicObject salaryFileDyobj = dyobjs.get("hsas_salaryfile");
            // Must run first. It fills empposorgrel and assignment, which setAdminOrg,
            // setBsedDate, the escrow check, validateEmpOwner and the unique key all read.
            setEmpPosInfo(empInfoMap, empInfoMapWithPerm, importLogger, rowInfo);
            // 设置管理部门信息
            setAdminOrg(salaryFileDyobj);
            // 设置状态
            salaryFileDyobj.set("paystatus",
                salaryFileDyobj.getString("salarycalcstyle.salarycalstyle"));
            // paystatus was copied from the style's salarycalstyle just above, so it depends on
            // salarycalstyle being in the select list.
            boolean isPass = true;
            if (!isSuperUser){
                isPass = validatePerm(hasPermOrgResult, userPermissionMap, salaryFileDyobj, rowInfo, importLogger);
            }
            // A row failing permissions skips every later step and is never matched to a stored
            // file, so the log shows only the permission message for it.
            if(!isPass){
                continue;
            }
            // 未填写生效日期时取任职开始日期
            setBsedDate(salaryFileDyobj);

            // 校验档案是否已废弃
            validateSalaryFileIsAbandon(abandonSalaryFile, importLogger, rowInfo);

            // The abandoned and submitted checks only log; the row still passes through the
            // remaining validations.
            validateSalaryFileIsSubmit(submitSalaryFile, importLogger, rowInfo);

            //管理部门与任职的行政组织不一致时，标记为托管人员
            String orgNEmpGrpAdminOrgId = salaryFileDyobj.getString("adminorg.id");
            String personAdminOrgId = salaryFileDyobj.getString("empposorgrel.adminorg.id");
            // Example: with adminorg filled in the sheet as org 10 while the position's admin org
            // is 20, the file is flagged as escrow staff. When adminorg was left empty,
            // setAdminOrg copied the position's org, so the ids match and the flag stays unset.
            if (!SWCStringUtils.equals(personAdminOrgId, orgNEmpGrpAdminOrgId)) {
                salaryFileDyobj.set("isescrowstaff", Boolean.TRUE);
            }

            // 验证人员是不是正确的
            validateEmpOwner(salaryFileDyobj, importLogger, rowInfo);

            // 查找数据库中是否存在该文件
            DynamicObject personDBFile = validateUniqueFields(salaryFileDyobj, rowInfo, importLogger,
                personFileMap, salaryFileNumberMap);
            // Runs even when validateUniqueFields logged an error, so one row can report several
            // problems.
            validateSalaryCountry(salaryFileDyobj,rowInfo,importLogger,useableSalaryCalsList);
            // 验证失效日期不能小于生效日期
            validateBred(salaryFileDyobj, rowInfo, importLogger);

            // 若人员存在，自动进行匹配
            if (personDBFile != null) {
                // validateUniqueFields returns the row's own object with the stored id, boid and
                // version fields copied in. This put therefore keeps the same entity, now pointing
                // at the stored record. A null result (a new file, or an error) leaves the row
                // unchanged.
                dyobjs.put("hsas_salaryfile", personDBFile);
            }
        }
    }

    /**
     *  设置生效日期
     * @param salaryFileDyobj
     */
    private void setBsedDate(DynamicObject salaryFileDyobj) {

        // A date given in the sheet always wins. Otherwise bsed takes the position's start date,
        // which stays null when no position was resolved.
        Date date = salaryFileDyobj.getDate("bsed");
        if (date != null) {
             return ;
        }
        Date empPosStartDate = salaryFileDyobj.getDate("empposorgrel.startdate");
        salaryFileDyobj.set("bsed", empPosStartDate);
    }
    
    /**
     * adminorgvid is always overwritten from the position. adminorg keeps any value the sheet
     * supplied and falls back to the position's admin org only when empty.
     */
    private void setAdminOrg(DynamicObject salaryFileDyobj) {
        // 设置管理部门信息
        salaryFileDyobj.set("adminorgvid", salaryFileDyobj.getDynamicObject("empposorgrel.adminorgvid"));
        DynamicObject adminOrgDy = salaryFileDyobj.getDynamicObject("adminorg");
        if (!SWCObjectUtils.isEmpty(adminOrgDy)){
            return;
        }
        salaryFileDyobj.set("adminorg", salaryFileDyobj.getDynamicObject("empposorgrel.adminorg"));
    }

    /**
     *  返回薪资档案的已提交集合
     * @param salaryFileArray
     * @return
     */
    private Set<String> getSubmitSalaryFileByIds(DynamicObject[] salaryFileArray) {

        Set<String> numberSet = new HashSet<>(16);

        // A null array yields an empty set, so validateSalaryFileIsSubmit then flags nothing.
        if (salaryFileArray == null) {
            return numberSet;
        }
        for (DynamicObject salaryFile : salaryFileArray) {
            // Status B is what the caller treats as submitted; numbers collected here make
            // validateSalaryFileIsSubmit log an error.
            if ("B".equals(salaryFile.getString("status"))) {
                numberSet.add(salaryFile.getString("number"));
            }
        }
        return numberSet;
    }

    /**
     * Logs a mismatch error when getCondition rejects the row's calculation style. A row whose
     * style value is absent or not a loaded entity is accepted without error.
     */
    private void validateSalaryCountry(final DynamicObject salaryFileDyobj,final ImportRowInfo rowInfo,
                                       final PersonImportLogger importLogger,
                                       final Map<Long, Set<Long>> useableSalaryCalsList) {
        Object salaryStyleObj = salaryFileDyobj.get("salarycalcstyle");
        if (! (salaryStyleObj instanceof DynamicObject )) {
            return ;
        }
        DynamicObject salaryStyle = (DynamicObject) salaryStyleObj;
        boolean condition = getCondition(salaryStyle,useableSalaryCalsList,salaryFileDyobj);
        if (!condition) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                    ResManager.loadKDString("算发薪方式的“使用组织”、“国家/地区”与档案不一致，请重新填写。",
                            "SalaryFileImportPlugin_19", "swc-hsas-business", new Object[] {}));
        }
    }

    /**
     * Checks run in order. A style with countrytype 0 must have the same country id as the file's
     * payroll region, or it fails, even under ctrlstrategy 5. Next, ctrlstrategy 5 passes without
     * any org check. Otherwise the file's org must be in the style's usable-org set. Example:
     * region 7, style country 9, countrytype 0 gives false; the same style with country 7 and
     * ctrlstrategy 5 gives true.
     */
    private boolean getCondition(final DynamicObject salaryStyle,
                                 final Map<Long, Set<Long>> useableSalaryCalsList,
                                 final DynamicObject dynamicObject) {
        if (salaryStyle == null) {
            return true;
        }
        long payRollRegionId = dynamicObject.getLong("payrollregion.id");
        long key = dynamicObject.getLong("salarycalcstyle.id");
        String countryType = salaryStyle.getString("countrytype");
        long countryId = salaryStyle.getLong("country.id");
        long orgId = dynamicObject.getLong("org.id");
        // A style id absent from the map gives null here, and unless ctrlstrategy is 5 the method
        // then returns false.
        final Set<Long> useableSalarySet = useableSalaryCalsList.get(key);
        if (payRollRegionId != countryId
                && "0".equals(countryType)) {
            return false;
        }
        String controlStrategy = salaryStyle.getString("ctrlstrategy");
        if ("5".equals(controlStrategy)) {
            return true;
        }
        if (useableSalarySet != null && useableSalarySet.contains(orgId)) {
            return true;
        }
        return false;
    }
    /**
     * 返回：key-算发薪方式id,value-使用组织范围
     * @return
     */
    private Map<Long, Set<Long>> getUseableSalaryCalsList(final List<ImportRowInfo> rowInfos) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Null or empty input returns an empty map without calling the helper.
        if (rowInfos == null || rowInfos.size() < 1) {
            return result;
        }

        Set<Long> orgSet = new HashSet<>(16);
        Set<Long> styleSet = new HashSet<>(16);

        // Rows without a salary file are skipped, and zero ids are left out of both sets before
        // the helper call.
        for (int i = 0; i < rowInfos.size(); i++) {
            Map<String, DynamicObject> dyobjs = rowInfos.get(i).getDyobjs();
            DynamicObject salaryFile = dyobjs.get("hsas_salaryfile");
            if (salaryFile == null) {
                continue;
            }
            long orgId = salaryFile.getLong("org.id");
            if (orgId != 0L) {
                orgSet.add(orgId);
            }
            long styleId = salaryFile.getLong("salarycalcstyle.id");
            if (styleId != 0L) {
                styleSet.add(styleId);
            }
        }

        // One helper call for the whole batch, receiving every distinct org and style id.
        return SalaryFileHelper.getUseableSalaryCalsList(orgSet, styleSet);
    }

    /**
     * 验证当前导入的数据是不是对的这个人的，一般用户填错了
     *
     * @param salaryFileDyobj
     * @param importLogger
     */
    private void validateEmpOwner(final DynamicObject salaryFileDyobj,
        final PersonImportLogger importLogger, final ImportRowInfo rowInfo) {
        // Compares the employee recorded on the position with the employee on the file. A zero on
        // either side means one is missing and the check is skipped. Only a real mismatch, such as
        // position employee 5 against file employee 6, logs an error.
        long empEmployeeId = salaryFileDyobj.getLong("empposorgrel.employee.id");
        long salaryFileEmployeeId = salaryFileDyobj.getLong("employee.id");

        if (empEmployeeId != 0 && salaryFileEmployeeId != 0
            && empEmployeeId != salaryFileEmployeeId) {
            logger.info("所填写的计薪人员不存在该任职经历，请重新填写。empEmployeeId={},salaryFileEmployeeId={}",
            		empEmployeeId,salaryFileEmployeeId);
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                    ResManager.loadKDString("所填写的计薪人员不存在该关联任职，请重新填写。",
                            "SalaryFileImportPlugin_12", "swc-hsas-business", new Object[] {}));
        }
    }

    /**
     *
     * @param rowInfos
     * @return 返回导入行对应的薪资档案,key-计薪人员id,value-该计薪人员所有的薪资档案(除废弃、核算结束)
     */
    private Map<Long, List<DynamicObject>> getUserSalaryFileMap(final List<ImportRowInfo> rowInfos) {
        // All distinct employee ids of the batch go into one in-query.
        Set<Long> personIds = getSalaryPersonIds(rowInfos);
        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper(
                "hsas_salaryfile");
        QFilter personFilter = new QFilter("employee.id", "in", personIds);
        BaseDataHisHelper.addHisVerFilter(personFilter);

        // Excludes files whose parent salary file has status E, which this class treats as
        // abandoned, and records whose datastatus is -2.
        QFilter satusFilter = new QFilter("salaryfile.status",
                "!=", "E");

        QFilter notAbandonFilter = new QFilter("datastatus", "!=", "-2");

        final String selectProperties = SWCEntityServiceHelper.getSelectProperties("hsas_salaryfile");

        DynamicObject[] salaryFileArray = salaryFileDataServiceHelper.query(selectProperties,
                new QFilter[] { personFilter , notAbandonFilter,satusFilter});
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (rowInfos == null || salaryFileArray.length < 1) {
            return result;
        }
        //将数据放到map容器中
        for (int i = 0; i < salaryFileArray.length; i++) {
            DynamicObject tempData = salaryFileArray[i];
            long employeeId = tempData.getLong("employee.id");
            List<DynamicObject> list = result.get(employeeId);
            if (null == list) {
                list = new ArrayList<>();
                result.put(employeeId, list);
            }
            list.add(tempData);
        }

        return result;
    }

    /**
     * 设置员工任职经历信息
     * @param empInfoMap
     * @param importLogger
     * @param rowInfo
     */
    private void setEmpPosInfo(final Map<Long, DynamicObject> empInfoMap, final Map<Long, DynamicObject> depempInfoMapWithPerm,
                               final PersonImportLogger importLogger, final ImportRowInfo rowInfo) {

        // A row whose employee is marked deleted gets an error and returns before any position is
        // resolved, so its empposorgrel and assignment stay as the sheet left them.
        DynamicObject salaryFileDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        DynamicObject employeeDy = salaryFileDyobj.getDynamicObject("employee");
        if (employeeDy.getBoolean("isdeleted")) {
            String loadMsg = ResManager.loadKDString("{0}（{1}）：入职已被撤销，不允许引入档案。",
                    "SalaryFileImportPlugin_23", "swc-hsas-business", new Object[]{
                            employeeDy.getString("name"), employeeDy.getString("empnumber")});
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), loadMsg);
            return;
        }

        // A position already chosen, by the sheet or by fillSpecificBasedataBasedOnRel, only needs
        // its assignment copied onto the file.
        DynamicObject empposorgrel = salaryFileDyobj.getDynamicObject("empposorgrel");
        if (empposorgrel != null) {
            salaryFileDyobj.set("assignment",empposorgrel.get("assignment"));
            return;
        }
        // 未填写任职编号时，按员工最新主组织分配下的最新主任职导入，且该任职须在用户权限范围内
        Long employeeId = salaryFileDyobj.getLong("employee.id");
        DynamicObject empposorgrelNew = empInfoMap.get(employeeId);
        DynamicObject empposorgrelNewWithPerm = depempInfoMapWithPerm.get(employeeId);
        // No primary position for this employee exists even without the data rule, so the row
        // fails.
        if (null == empposorgrelNew) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                    ResManager.loadKDString("所填写的计薪人员不存在主任职。",
                            "SalaryFileImportPlugin_9", "swc-hsas-business", new Object[] {}));
        } else {
            // The permitted map holds the latest permitted position, which may be an older one.
            // Requiring equal ids accepts the row only when the overall latest primary position is
            // itself within the user's data rule. Example: latest position 300 not permitted and
            // older 200 permitted gives 300 and 200, the ids differ, and the permission error is
            // logged.
            if (null != empposorgrelNewWithPerm && empposorgrelNewWithPerm.get("id").equals(empposorgrelNew.get("id"))) {
                salaryFileDyobj.set("empposorgrel", empposorgrelNew);
                salaryFileDyobj.set("assignment",empposorgrelNew.get("assignment"));
            } else {
                String msgNotHasNewEmpPerm = ResManager.loadKDString(
                        "员工任职不在您的权限范围内（未填写任职编号时，自动按最新主组织分配下最新主任职导入）。",
                        "SalaryFileImportPlugin_24", "swc-hsas-business", new Object[] {});
                importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), msgNotHasNewEmpPerm);
            }
        }
    }

    /**
     * 查找作废的薪资档案
     *
     * @param importLogger
     * @param rowInfo
     */
    private void validateSalaryFileIsAbandon(final Set<String> abandonSalaryFile,
        final PersonImportLogger importLogger, final ImportRowInfo rowInfo) {
        DynamicObject entityDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        // Files without a number are never flagged; the check is a lookup against numbers
        // collected before the row loop.
        String number = entityDyobj.getString("number");
        if (!SWCStringUtils.isEmpty(number) && abandonSalaryFile.contains(number)) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                ResManager.loadKDString("该档案已废弃，无法导入。", "SalaryFileImportPlugin_8",
                    "swc-hsas-business", new Object[] {}));
        }
    }

    /**
     * 查找有提交成功的薪资档案，直接提示，不可修改
     * @param importLogger
     * @param rowInfo
     */
    private void validateSalaryFileIsSubmit(final Set<String> submitSalaryFile,
                                            final PersonImportLogger importLogger, final ImportRowInfo rowInfo) {
        DynamicObject entityDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        // Same shape as the abandoned check, but against submitted numbers; empty numbers are
        // never flagged.
        String number = entityDyobj.getString("number");
        if (!SWCStringUtils.isEmpty(number) && submitSalaryFile.contains(number)) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                    ResManager.loadKDString("该档案已提交，不能修改。", "SalaryFileImportPlugin_16",
                            "swc-hsas-business", new Object[] {}));
        }
    }

    /**
     * 从传入的即将导入的薪资档案，返回废弃集合
     *
     * @param rowInfos
     * @return
     */
    private Set<String> getAbandonSalaryFileByIds(final List<ImportRowInfo> rowInfos) {

        Set<String> numberSet = new HashSet<>(16);
        // Every row's number is collected, empty ones included, so a single query covers the
        // batch.
        for (ImportRowInfo rowInfo : rowInfos) {
            DynamicObject salaryFileObj = rowInfo.getEntityDyobj("hsas_salaryfile");
            String tempNumber = salaryFileObj.getString("number");
            numberSet.add(tempNumber);
        }

        QFilter numberFilter = new QFilter("number", "in", numberSet);
        QFilter abandonFilter = new QFilter("status", "=",
            "E");
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper(
            "hsas_salaryfile");

        DynamicObject[] query = salaryFileOrm.query(new QFilter[] {numberFilter,abandonFilter});
        Set<String> resultSet = new HashSet<>(16);
        // A null or empty result gives an empty set.
        if (query == null || query.length < 1) {
            return resultSet;
        }

        for (int i = 0; i < query.length; i++) {
            DynamicObject dynamicObject = query[i];
            resultSet.add(dynamicObject.getString("number"));
        }

        return resultSet;
    }

    /**
     * 查询人员的主任职经历
     *
     * @param rowInfos
     * @return 返回key:所有薪酬人员的id，value：该人员的主任职
     */
    private Map<Long, DynamicObject> getEmpPosInfoMap(final List<ImportRowInfo> rowInfos , boolean isWithPerm, String appId) {
        Set<Long> employeeIds = new HashSet<>(16);
        // 排除已经设置任职的
        for (int i = 0; i < rowInfos.size(); i++) {
            ImportRowInfo rowInfo = rowInfos.get(i);
            DynamicObject data = rowInfo.getEntityDyobj("hsas_salaryfile");
            DynamicObject empPosInfo = data.getDynamicObject("empposorgrel");
            if (null == empPosInfo) {
                employeeIds.add(data.getLong("employee.id"));
            }
        }
        if (employeeIds.isEmpty()) {
            return new HashMap<>(16);
        }
        SWCDataServiceHelper empPosOrgOrm = new SWCDataServiceHelper(
            "hsbs_empposorgrel");

        // Restricts the search to primary positions under primary assignments that pass the
        // employee-position validity filter.
        QFilter employeeQfilter = new QFilter("employee", "in", employeeIds);
        employeeQfilter.and("isprimary", "=", Boolean.TRUE);
        employeeQfilter.and("assignment.isprimary", "=", Boolean.TRUE);
        employeeQfilter.and(EmployeeHelper.getEmpposValidateFilter());

        // With isWithPerm the user's data rule for the file's position field is added, so the
        // winner per employee may be an older permitted position.
        if (isWithPerm) {
            // 新增的档案任职数据，须在用户【薪资档案导入权限】设定的数据范围内。
            QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                    RequestContext.get().getCurrUserId(), appId, "hsas_salaryfile",
                    "empposorgrel", "47156aff000000ac");
            employeeQfilter.and(dataRuleFilter);
        }

        final String selectPropertyStr = "employee.id, employee.globalperson.id, assignment, "
            + "adminorgvid, adminorg.name, isprimary, postype.name, startdate, enddate ";
        // Sorted by employee, then newest end date, start date and creation time. The first record
        // seen for each employee is therefore its latest, and the loop below keeps only that one.
        DynamicObject[] empPosOrgs = empPosOrgOrm.query(selectPropertyStr,
            new QFilter[] {employeeQfilter}, "employee.id, enddate desc, startdate desc, createtime desc");
        Map<Long, DynamicObject> empMap = new HashMap<>(16);
        if (null == empPosOrgs || empPosOrgs.length < 1) {
            return empMap;
        }
        for (int i = 0; i < empPosOrgs.length; i++) {
            DynamicObject tempEmp = empPosOrgs[i];
            long employeeId = tempEmp.getLong("employee.id");
            if (!empMap.containsKey(employeeId)) {
                empMap.put(employeeId, tempEmp);
            }
        }

        return empMap;
    }

    /**
     * Indexes stored files by number; if two share a number, the one later in the array replaces
     * the earlier.
     */
    private Map<String, DynamicObject> getSalaryFileNumberMap(final DynamicObject[] salaryFileArray) {
        Map<String, DynamicObject> salaryFileNumberMap = new HashMap<>(16);
        for (DynamicObject dy : salaryFileArray) {
            salaryFileNumberMap.put(dy.getString("number"), dy);
        }
        return salaryFileNumberMap;
    }


    /**
     * Loads full stored files whose numbers appear in the batch, excluding status E and restricted
     * by addHisCurrFilter. The result feeds the submitted set and both lookup maps.
     */
    private DynamicObject[] querySalaryFile(final List<ImportRowInfo> rowInfos) {
        Set<String> numberSet = new HashSet<>(16);
        for (ImportRowInfo rowInfo : rowInfos) {
            DynamicObject salaryFileObj = rowInfo.getEntityDyobj("hsas_salaryfile");
            String tempNumber = salaryFileObj.getString("number");
            numberSet.add(tempNumber);
        }

        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper(
            "hsas_salaryfile");
        QFilter personFilter = new QFilter("number", "in", numberSet);
        QFilter notAbandonFilter = new QFilter("status", "!=",
                "E");

        BaseDataHisHelper.addHisCurrFilter(personFilter);
        DynamicObject[] salaryFileArray = salaryFileDataServiceHelper
            .loadDynamicObjectArray(new QFilter[] {personFilter,notAbandonFilter});
        logger.info("querySalaryFile, salaryFileDataServiceHelper.loadDynamicObjectArray...{}",
            numberSet.toString());
        return salaryFileArray;

    }

    /**
     * Groups stored files by getUniqueFieldsKey. A list with more than one entry means several
     * stored files share assignment, org, payroll group and payroll region.
     */
    private Map<String, List<DynamicObject>> getSalaryFileKeyMap(
        final DynamicObject[] salaryFileArray) {
        Map<String, List<DynamicObject>> personFileMap = new HashMap<>(16);
        String key = null;
        List<DynamicObject> files = null;
        for (DynamicObject dy : salaryFileArray) {
            key = getUniqueFieldsKey(dy);
            files = personFileMap.get(key);
            if (files == null) {
                files = new ArrayList<>(10);
                personFileMap.put(key, files);
            }
            files.add(dy);
        }
        return personFileMap;
    }

    /**
     * 返回导入行中计薪人员的id集合
     *
     * @param rowInfos
     * @return Set<Long>
     */
    private Set<Long> getSalaryPersonIds(final List<ImportRowInfo> rowInfos) {
        // Rows without dyobjs or without a salary file are skipped; an employee appearing on
        // several rows is added once.
        Set<Long> employeeIds = new HashSet<>(16);
        Map<String, DynamicObject> dyobjs = null;
        DynamicObject salaryFileDyobj = null;
        Long employeeId = null;

        for (ImportRowInfo rowInfo : rowInfos) {
            dyobjs = rowInfo.getDyobjs();
            if (dyobjs == null) {
                continue;
            }
            salaryFileDyobj = dyobjs.get("hsas_salaryfile");
            if (salaryFileDyobj == null) {
                continue;
            }
            employeeId = salaryFileDyobj.getLong("employee.id");
            employeeIds.add(employeeId);
        }

        return employeeIds;
    }

    /**
     * Builds the identity key from four ids joined by underscores. Example: assignment 101, org
     * 202, payroll group 303 and payroll region 404 give 101_202_303_404. Neither the file number
     * nor the employee is part of the key.
     */
    private String getUniqueFieldsKey(final DynamicObject salaryFileDyobj) {
        String assignmentId = salaryFileDyobj.getString("assignment.id");
        String orgId = salaryFileDyobj.getString("org.id");
        String payRollGroupId = salaryFileDyobj.getString("payrollgroup.id");
        String payRollRegionId = salaryFileDyobj.getString("payrollregion.id");

        StringBuilder sb = new StringBuilder();
        sb.append(assignmentId).append(UNDER_LINE).append(orgId).append(UNDER_LINE)
            .append(payRollGroupId).append(UNDER_LINE).append(payRollRegionId);

        return String.valueOf(sb);

    }

    /**
     * Builds the failure bit mask and turns it into dimension indexes. If any index is set, logs
     * one message naming all denied dimensions. Returns true only when no bit is set.
     */
    private boolean validatePerm(final HasPermOrgResult hasPermOrgResult,
                                    final Map<String, Set<Long>> permissionMap,
                                    final DynamicObject salaryFileDyobj,
                                    final ImportRowInfo importRowInfo,
                                    final PersonImportLogger importLogger) {
        Set<Long> importPermissionOrgIds = permissionMap.get("adminOrg");
        Set<Long> importPermissionEmpGroupIds = permissionMap.get("empGroup");
        Set<Long> payRollGroupIdsByPermissionId = permissionMap.get("payRollGroup");
        Set<Long> countrySetByPermItem = permissionMap.get("country");
        int permValue = getPermValue(hasPermOrgResult, importPermissionOrgIds, importPermissionEmpGroupIds,
                payRollGroupIdsByPermissionId, countrySetByPermItem, salaryFileDyobj);
        List<Integer> perm = ImportPermHelper.returnNoPerm(permValue);
        if(!perm.isEmpty()){
            // String.format places the joined dimension names into the %s of the localized text;
            // Locale.ROOT keeps the formatting independent of the server locale.
            String noPermTips = String.format(Locale.ROOT,ResManager.loadKDString("您没有%s的权限,不能导入档案,请联系管理员",
                    "SalaryFileImportPlugin_1", "swc-hsas-business", new Object[] {}),
                    ImportPermHelper.getPlaceHolderTips(perm));
            importLogger.putRowError(Integer.valueOf(importRowInfo.getRowIndex()),noPermTips);
        }
        return perm.isEmpty();
    }

    /**
     * Each failed dimension ORs in its own power-of-two flag, so the result records every failure
     * at once. Example: denied admin org and payroll region give 2 | 16 = 18.
     */
    private int getPermValue(final HasPermOrgResult hasPermOrgResult,
                              final Set<Long> importPermissionOrgIds,
                              final Set<Long> importPermissionEmpGroupIds,
                              final Set<Long> payRollGroupIdsByPermissionId,
                              final Set<Long> countryPermissionId,
                              final DynamicObject salaryFileDyobj) {
        int defaultPermValue = 0;
        if (!hasOrgPermission(importPermissionOrgIds, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.ADMIN_ORG_PERM;
        }

        if (!hasBosOrgPermission(hasPermOrgResult, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.ORG_PERM;
        }

        if (!hasEmpGroupPermission(importPermissionEmpGroupIds, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.EMP_GROUP_PERM;
        }

        if (!hasPayRollGroupPermission(payRollGroupIdsByPermissionId, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.PAY_PROLL_GROUP;
        }

        // Uses the same admin-org set as hasOrgPermission but tests the position's admin org
        // instead of the file's.
        if (!hasEmpPosInfoPermission(importPermissionOrgIds, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.EMP_POS_INFO;
        }

        if (! hasPayRollRegionPermission(countryPermissionId, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.PAY_PROLL_REGION;
        }

        return defaultPermValue;
    }

    /**
     * A null set passes, and a missing or zero payroll region id passes. Otherwise the region id
     * must be in the permitted country set.
     */
    private boolean hasPayRollRegionPermission(final Set<Long> countryPermissionId, final DynamicObject salaryFileDyobj) {
        if (countryPermissionId == null) {
            return true;
        }
        Long payrollregionId = salaryFileDyobj.getLong("payrollregion.id");
        if (payrollregionId == null|| payrollregionId == 0L) {
            return true;
        }
        return countryPermissionId.contains(payrollregionId);
    }

    private boolean hasEmpPosInfoPermission(final Set<Long> importPermissionOrgIds,
                                            final DynamicObject salaryFileDyobj) {
        if (importPermissionOrgIds == null) {
            return true;
        }
        String propName = "empposorgrel.adminorg.id";
        String propKey = SalaryFilePermissionHelper.getAdminorgPermPropKey();
        // When the admin-org permission property is adminorgvid, the position's adminorgvid id is
        // compared instead of its adminorg id, the same property choice hasOrgPermission makes for
        // the file.
        if ("adminorgvid".equals(propKey)  ) {
            propName = "empposorgrel.adminorgvid.id";
        }
        Long orgteamId = salaryFileDyobj.getLong(propName);
        if (orgteamId == null || orgteamId == 0L) {
            return true;
        }
        return importPermissionOrgIds.contains(orgteamId);
    }

    private boolean hasOrgPermission(final Set<Long> importPermissionOrgIds,
                                     final DynamicObject salaryFileDyobj) {
        if (importPermissionOrgIds == null) {
            return true;
        }
        // The property name comes from the helper, so either the file's adminorg id or its
        // adminorgvid id is checked, depending on that setting.
        String propKey = SalaryFilePermissionHelper.getAdminorgPermPropKey();
        Long adminOrgId = salaryFileDyobj.getLong(propKey + ".id");
        if (adminOrgId == null || adminOrgId == 0L) {
            return true;
        }
        return importPermissionOrgIds.contains(adminOrgId);
    }

    private boolean hasBosOrgPermission(final HasPermOrgResult hasPermOrgResult,
                                        final DynamicObject salaryFileDyobj) {
        // A null result or all-org permission passes every row. Otherwise the file's org must
        // appear in the permitted org list, and a zero org passes.
        if (hasPermOrgResult == null || hasPermOrgResult.hasAllOrgPerm()) {
            return true;
        }
        List<Long> bosPermOrgIds = hasPermOrgResult.getHasPermOrgs();
        Long orgId = salaryFileDyobj.getLong("org.id");
        if (orgId == null ||  orgId == 0L) {
            return true;
        }
        return bosPermOrgIds.contains(orgId);
    }

    private boolean hasEmpGroupPermission(final Set<Long> importPermissionEmpGroupIds,
                                          final DynamicObject salaryFileDyobj) {
        // A null set passes, as does a missing or zero group id; otherwise the file's empgroup id
        // must be in the set.
        if (importPermissionEmpGroupIds == null) {
            return true;
        }
        Long empGroupId = salaryFileDyobj.getLong("empgroup.id");
        if (empGroupId == null ||  empGroupId == 0L) {
            return true;
        }
        return importPermissionEmpGroupIds.contains(empGroupId);
    }

    private boolean hasPayRollGroupPermission(final Set<Long> importPermissionPayRollGroupIds,
                                              final DynamicObject salaryFileDyobj) {
        // Same rule applied to the file's payroll group id.
        if (importPermissionPayRollGroupIds == null) {
            return true;
        }
        Long payrollgroupId = salaryFileDyobj.getLong("payrollgroup.id");
        if (payrollgroupId == null || payrollgroupId == 0L) {
            return true;
        }
        return importPermissionPayRollGroupIds.contains(payrollgroupId);
    }

    /**
     * Defines one power-of-two flag per permission dimension and converts a flag mask back into
     * message fragments. A flag's bit position must equal its key in getMap: bit 0 (value 1) is
     * the file group, bit 1 (2) the admin org, and so on up to bit 5 (32) the position.
     */
    static class ImportPermHelper{
        private ImportPermHelper() {}

        public static final int EMP_GROUP_PERM = 1;

        public static final int ADMIN_ORG_PERM = 2;

        public static final int ORG_PERM = 4;

        public static final int PAY_PROLL_GROUP = 8;

        public static final int PAY_PROLL_REGION = 16;

        public static final int EMP_POS_INFO = 32;



        /**
         * Built fresh on each call. Its size, 6, also sets the width that returnNoPerm pads to, so
         * adding a flag requires adding an entry here.
         */
        private static Map<Integer, MultiLangEnumBridge> getMap(){
            int empGroupPermIndex = 0;
            int adminOrgPermIndex = 1;
            int orgPermIndex = 2;
            int payRollGroupPermIndex = 3;
            int payRollRegionPermIndex = 4;
            int empPosPermIndex = 5;
            Map<Integer,MultiLangEnumBridge> map = new HashMap<>(16);
            map.put(empGroupPermIndex,new MultiLangEnumBridge("“薪资档案分组”、", "ImportPermHelper_0","swc-hsas-business") );
            map.put(adminOrgPermIndex,new MultiLangEnumBridge("“管理部门”、", "ImportPermHelper_1","swc-hsas-business") );
            map.put(orgPermIndex,new MultiLangEnumBridge("“算发薪管理组织”、", "ImportPermHelper_2","swc-hsas-business"));
            map.put(payRollGroupPermIndex,new MultiLangEnumBridge("“薪资核算组”、", "ImportPermHelper_3","swc-hsas-business"));
            map.put(payRollRegionPermIndex,new MultiLangEnumBridge("“发薪管理属地”、", "ImportPermHelper_4","swc-hsas-business"));
            map.put(empPosPermIndex,new MultiLangEnumBridge("“关联任职”、","ImportPermHelper_5","swc-hsas-business") );
            return map;
        }
        // 00 6位
        public static List<Integer> returnNoPerm(int perm) {
            // Pads the binary form to getMap().size() digits. Example: 18 is 10010, one digit
            // short of 6, so it becomes 010010.
            String binAryStr = Integer.toBinaryString(perm);
            int lackedBit = getMap().size() - binAryStr.length();
            StringBuilder sb = new StringBuilder();
            while (lackedBit-- > 0) {
                sb.append('0');
            }
            sb.append(binAryStr);

            char[] binAryChar = sb.toString().toCharArray();

            List<Integer> res = new ArrayList<>();
            // 从后往前看
            int maxIndex = binAryChar.length-1;
            // Scans from the last character, which is the lowest bit, and converts each character
            // position into its bit number, so results come out in ascending bit order. For 010010
            // the 1s at characters 4 and 1 give bit numbers 1 and 4.
            for (int i = maxIndex; i >= 0; i--) {

                if (binAryChar[i] != '1') {
                    continue;
                }
                res.add(maxIndex - i);
            }
            return res;
        }

        /**
         * Concatenates the fragment for each index. Every fragment ends with an enumeration mark,
         * so the final character is deleted. The list must not be empty, since deleteCharAt on an
         * empty builder throws; validatePerm calls this only when the list is non-empty.
         */
        public static String getPlaceHolderTips(List<Integer> list){
            StringBuilder placeHolderTips = new StringBuilder();
            for (Integer index : list) {
                placeHolderTips.append(getMap().get(index).loadKDString());
            }
            return placeHolderTips.deleteCharAt(placeHolderTips.length() - 1).toString();
        }
    }


    /**
     * 验证失效日期不能小于生效日期
     *
     * @param salaryFileDyobj
     * @param rowInfo
     * @param importLogger
     */
    private void validateBred(final DynamicObject salaryFileDyobj, final ImportRowInfo rowInfo,
        final PersonImportLogger importLogger) {
        // Runs after setBsedDate, so an empty effective date has already been filled from the
        // position start.
        Date bsed = salaryFileDyobj.getDate("bsed");
        Date bsled = salaryFileDyobj.getDate("bsled");
        String number = salaryFileDyobj.getString("number");

        // Logs an error only when both dates are present and dayBefore(bsled, bsed) holds; a
        // missing date on either side passes.
        if (bsed != null && bsled != null && SWCDateTimeUtils.dayBefore(bsled, bsed)) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                    String.format(
                            Locale.ROOT,
                            ResManager.loadKDString("生效日期必须早于失效日期。",
                                    "SalaryFileImportPlugin_4", "swc-hsas-business",
                                    new Object[] {}), number));
        }
    }

    /**
     * 验证当前薪资档案在数据库中有没有以下字段相同的，如果有相同的，看编号是否相同 1、人员 2.任职 3.算发薪管理组织 4.薪资核算组 5.发薪管理属地 如果编号不同，则说明是不同的数据，返回编号 验证通过
     *
     * @param salaryFileDyobj
     * @param rowInfo
     * @param importLogger
     * @return
     */
    private DynamicObject validateUniqueFields(final DynamicObject salaryFileDyobj,
            ImportRowInfo rowInfo, final PersonImportLogger importLogger,
            Map<String, List<DynamicObject>> personFileMap,
            Map<String, DynamicObject> salaryFileNumberMap) {
        // Matching against stored files is by number first; the four-id key is only compared
        // afterwards.
        String number = salaryFileDyobj.getString("number");
        // 通过编码来判定是不是同一个数据
        DynamicObject personDBFile = salaryFileNumberMap.get(number);

        // 若要生成多个档案的话，则要根据编码来区分是不是一样，若要真的生成，则需要批量保存
        if (personDBFile != null) {
            // Same number and same four-id key means the row becomes an update of the stored file.
            String dbUniquekey = getUniqueFieldsKey(personDBFile);
            String excelUniquekey = getUniqueFieldsKey(salaryFileDyobj);

            if (dbUniquekey.equals(excelUniquekey)) {

                //新增“个税档案”后，是否自动生成薪资档案勾选框
                boolean addtaxfile = salaryFileDyobj.getBoolean("addtaxfilecheckbox");
                // An update row may not also request the tax-file checkbox; such a row logs an
                // error and returns null, so it is not matched to the stored file.
                if (addtaxfile) {
                    importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                            String.format(
                                    Locale.ROOT,
                                    ResManager.loadKDString("更新已有薪资档案数据时，不可同时更新个税档案数据。",
                                            "SalaryFileImportPlugin_7", "swc-hsas-business",
                                            new Object[] {}), number));
                    return null;
                }

                // 沿用数据库中已有档案的标识、状态和创建信息
                salaryFileDyobj.set("id", personDBFile.get("id"));
                salaryFileDyobj.set("boid", personDBFile.get("boid"));
                salaryFileDyobj.set("salaryfile", personDBFile.get("boid"));
                salaryFileDyobj.set("status", personDBFile.get("status"));
                salaryFileDyobj.set("creator", personDBFile.get("creator"));
                salaryFileDyobj.set("createtime", personDBFile.get("createtime"));
                // A stored status of C gives iscurrentversion false; every other status gives
                // true.
                if ("C".equals(personDBFile.getString("status"))) {
                    salaryFileDyobj.set("iscurrentversion", Boolean.FALSE);
                } else {
                    salaryFileDyobj.set("iscurrentversion", Boolean.TRUE);
                }
                return salaryFileDyobj;
            }

            //考虑同名任职经历的情况
            long excelAssignmentId = salaryFileDyobj.getLong("assignment.id");
            long dbAssignmentId = personDBFile.getLong("assignment.id");


            if (excelAssignmentId != dbAssignmentId) {
                String msgEmpAssignment = ResManager.loadKDString(
                        "任职（{0}）不在当前组织分配（{1}）下，不支持在当前档案上更新，需要新增档案。",
                        "SalaryFileSaveValidator_18", "swc-hsas-opplugin",
                        new Object[]{salaryFileDyobj.getString("empposorgrel.number"),
                                personDBFile.getString("assignment.number")});
                importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), msgEmpAssignment);
            } else {
                importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                        ResManager.loadKDString("薪资档案的“算发薪管理组织”、“发薪管理属地”、“薪资核算组”字段不能修改。",
                        "SalaryFileImportPlugin_6", "swc-hsas-business",
                        new Object[]{}));
            }
        }

        // 一般导入修改的时候不验证
        String excelUniquekey = getUniqueFieldsKey(salaryFileDyobj);
        List<DynamicObject> personFiles = personFileMap.get(excelUniquekey);

        // 如果有数据，需要是发薪管理属地、薪资核算组、算法薪管理组织、任职经历都要校验
        if (personDBFile == null && personFiles != null && personFiles.size() >= 1) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
                String.format(Locale.ROOT,
                    getConflictShowMessage(personFiles.get(0).getString("number")),
                    number));
        }

        // Null means either a new file or that an error was logged for this row.
        return null;

    }


    /**
     * When the row's employee number matches the stored file's but the employee ids differ, the
     * file is switched to the stored employee object. If the row's raw data has no depemp key,
     * depemp is then set to that employee's latest hsas_depemp record, or to null when none passes
     * the filters.
     */
    private void dealPersonNumberRepeatUse(final DynamicObject salaryFileDyobj,
                                           final ImportRowInfo rowInfo, final DynamicObject personDBFile) {
        // 处理人员编号重复使用的问题 业务编号不相等都是强制导入的
        // 若任职经历没有填写，需要默认按照主组织分配下的最新主任职导入
        JSONObject jsonData = (JSONObject)rowInfo.getData().get("hsas_salaryfile");
        // Checks the row's raw JSON rather than the entity, so a depemp key present with an empty
        // value still counts as filled.
        boolean isHasDepEmp = jsonData.containsKey("depemp");
        boolean employeeNumberIsEqual = salaryFileDyobj.getString("employee.empnumber").equals(
            personDBFile.getString("employee.empnumber"));
        boolean employeeIdIsEqual = salaryFileDyobj.getLong("employee.id") == personDBFile
            .getLong("employee.id");
        if (employeeNumberIsEqual && !employeeIdIsEqual) {
            salaryFileDyobj.set("employee", personDBFile.get("employee"));
            if (!isHasDepEmp) {
                SWCDataServiceHelper depempServiceHelper = new SWCDataServiceHelper(
                    "hsas_depemp");
                QFilter employeeFilter = new QFilter("employee.id", "=",
                    salaryFileDyobj.get("employee.id"));
                QFilter notAbandonFilter = new QFilter("iscurrentversion", "!=", "-2");
                BaseDataHisHelper.addHisCurrFilter(employeeFilter);
                // 查询符合条件的，当前生效状态的且就任状态为就任或者待生效的任职经历
                DynamicObject[] depempArray = depempServiceHelper.query(
                    SWCEntityServiceHelper.getSelectProperties(depempServiceHelper.getEntityName()),
                    new QFilter[] {employeeFilter, notAbandonFilter},
                    "enddate desc, startdate desc, createtime desc");
                // Element 0 is the latest record under the end date, start date and creation time
                // sort.
                if (!SWCArrayUtils.isEmpty(depempArray)) {
                    salaryFileDyobj.set("depemp", depempArray[0]);
                } else {
                    salaryFileDyobj.set("depemp", null);
                }
            }

        }
    }

    /**
     * ResManager fills {0} with the existing file's number.
     */
    private String getConflictShowMessage(final String fileNumber) {
        return ResManager.loadKDString("组织分配在当前薪资核算组下已存在非“废弃”状态的档案（{0}），不能新增。",
            "SalaryFileImportPlugin_10", "swc-hsas-business", new Object[] {fileNumber});
    }


    /**
     * 处理excel的值为基础资料（没有按时序存储）的字段填充
     * @param dp - 每一个基础资料的属性
     * @param dyobj - 单据实体
     * @param basedataDyObj - 基础资料
     * @param rowIndex
     * @param importLogger - 记录日志
     * @return 是否处理
     */
    @Override
    public boolean
        fillBasedataWithSpecialUseStatus(final DynamicProperty dp, final DynamicObject dyobj,
            final DynamicObject basedataDyObj, int rowIndex, final PersonImportLogger importLogger) {
        // The return value reports whether the field was handled here; fields other than the two
        // below return false untouched.
        String fieldId = dp.getName();
        boolean isBreak = false;
        switch (fieldId) {
            // adminorg is always reported as handled. The base data is set only when its enable
            // value is 1; otherwise an error naming the field's display name is logged and the
            // field stays unset.
            case "adminorg":
                // 填充管理组织需要判断业务状态为“已启用”
                isBreak = true;
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")) {
                    dyobj.set(fieldId, basedataDyObj);
                } else {
                    importLogger.putRowError(Integer.valueOf(rowIndex),
                        String.format(
                            Locale.ROOT,
                            ResManager.loadKDString("基础资料(%s)业务状态不等于“已启用”。",
                                "PersonImportPlugin_2", "swc-hsas-business",
                                new Object[] {}), dp.getDisplayName()));
                }
                break;
            case "empposorgrel":
                // A position whose posstatus id is 1020 is rejected with the not-on-post message
                // naming its number. Any other position returns false and is not set here.
                if (1020L == basedataDyObj.getLong("posstatus.id")) {
                    isBreak = true;
                    importLogger.putRowError(Integer.valueOf(rowIndex),
                        ResManager.loadKDString(
                            "{0} 是组织分配下的不在岗任职，请选择在岗任职创建档案。", "PersonImportPlugin_3",
                            "swc-hsas-business",
                            new Object[] {basedataDyObj.getString("number")}));
                }
                break;
            default:
                break;
        }
        return isBreak;
    }
}
