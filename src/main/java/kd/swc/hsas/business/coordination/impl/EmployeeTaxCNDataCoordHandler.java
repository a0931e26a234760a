/*
 * Builds and saves the individual-tax record (hrpi_employeetaxcn) for one coordination
 * verification bill. init stores the bill data and context and then calls parseEmployeeTaxCN to
 * pick a policy. A non-primary assignment gets NO_DEAL unless the non-primary policy is "1";
 * otherwise processFile matches an existing record by assignment and tax unit, and either
 * overwrites a copy of it (CHANGE) or builds a new object (INSERT). The policy and target record
 * live in instance fields, so init must run before saveOrUpdateData, which saves the record
 * through the local "save" operation.
 */
package kd.swc.hsas.business.coordination.impl;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.coordination.model.VerifBillDealWayEnum;
import kd.swc.hsas.business.coordination.EmployeeTaxCNCoordContext;
import kd.swc.hsas.business.coordination.EmployeeTaxCNCoordHelper;
import kd.swc.hsas.business.coordination.IEmployeeTaxCNCoordDataHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 个税档案协作数据处理器
 */
public class EmployeeTaxCNDataCoordHandler implements IEmployeeTaxCNCoordDataHandler {

    private static final Log LOGGER = LogFactory.getLog(EmployeeTaxCNDataCoordHandler.class);

    private static final String HRPI_EMPLOYEETAXCN = "hrpi_employeetaxcn";
    /**
     * 当前校验单据数据
     */
    private Map<String, Map<String, Object>> verifBillData;

    /**
     * Set by init; supplies the verification bill, assignment, employee and the policies read
     * while parsing and saving.
     */
    private EmployeeTaxCNCoordContext taxCNCoordContext;
    /**
     * 异动后的个税档案
     */
    private DynamicObject newEmployeeTaxCN;
    /**
     * 处理策略
     */
    private CoordPolicyEnum policy;
    /**
     * 匹配成功的个税档案
     */
    private DynamicObject existEmployeeTaxCN;

    /**
     * All three outcome fields are set together so no record from an earlier parse is left behind.
     * For CHANGE both record fields point at the same copied object, for INSERT the existing
     * record is null, and for NO_DEAL both are null.
     */
    private void setEmployeeTaxCNAndPolicy(CoordPolicyEnum policy,
                                           DynamicObject newEmployeeTaxCN,
                                           DynamicObject existEmployeeTaxCN) {
        this.policy = policy;
        this.newEmployeeTaxCN = newEmployeeTaxCN;
        this.existEmployeeTaxCN = existEmployeeTaxCN;
    }

    @Override
    public List<String> getEntityNumberSet() {
        // The same key is used in parseEmployeeTaxCN to read the changed values out of the bill
        // data.
        return Collections.singletonList(HRPI_EMPLOYEETAXCN);
    }


    @Override
    public boolean validate(Map<String, Map<String, Object>> verifBillData,
                            EmployeeTaxCNCoordContext taxCNCoordContext, String entityNumber) {
        // Only the emptiness of the bill data is checked; the context and entityNumber are not
        // examined here.
        if (CollectionUtils.isEmpty(verifBillData)) {
            LOGGER.info("EmployeeTaxCNDataCoordHandler init error, verifBillData and commonParam is required");
            return false;
        }
        return true;
    }

    @Override
    public void init(Map<String, Map<String, Object>> verifBillData, EmployeeTaxCNCoordContext taxCNCoordContext, String entityNumber) {
        this.taxCNCoordContext = taxCNCoordContext;
        this.verifBillData = verifBillData;
        // Parsing runs at once, so the exceptions for date conflicts or unsupported override
        // policies surface from init rather than from saving.
        parseEmployeeTaxCN();
    }

    public CoordPolicyEnum getPolicy() {
        return policy;
    }

    public DynamicObject getNewEmployeeTaxCN() {
        return newEmployeeTaxCN;
    }

    public DynamicObject getExistEmployeeTaxCN() {
        return existEmployeeTaxCN;
    }

    private void parseEmployeeTaxCN() {
        // A missing key yields an empty map, which the next check rejects.
        Map<String, Object> newFileMap = (Map<String, Object>) MapUtils.getMap(verifBillData, HRPI_EMPLOYEETAXCN, Collections.emptyMap());
        // 变动后个税信息未填写，无法进行个税信息协作
        validateTrue(!CollectionUtils.isEmpty(newFileMap), ResManager.loadKDString("变动后个税信息未填写，无法进行个税信息协作。", "EmployeeTaxCNDataCoordHandler_15", "swc-hsas-business"));

        long assignmentId = taxCNCoordContext.getVerifBill().getLong("assignment.id");

        // Only the _b flag drives the branch below; the _c flag is read for the log line alone.
        boolean isAssignPrimary = taxCNCoordContext.getVerifBill().getBoolean("coordruleparam.isprimary_b");

        boolean isEmpPrimary = taxCNCoordContext.getVerifBill().getBoolean("coordruleparam.isprimary_c");

        LOGGER.info("[veriBillId={}] isAssignPrimary = {} isEmpPrimary = {}", taxCNCoordContext.getVerifBill().getLong("id"),
                isAssignPrimary, isEmpPrimary);

        // The tax unit is checked before the primary test, so it is needed even when the result
        // ends up as NO_DEAL.
        DynamicObject taxunitObject = (DynamicObject) MapUtils.getObject(newFileMap, "taxunit");
        validateNotNull(taxunitObject, ResManager.loadKDString("纳税单位为空，无法进行个税信息协作。", "EmployeeTaxCNDataCoordHandler_16", "swc-hsas-business"));

        String nonPrimaryAssignmentPolicy = taxCNCoordContext.getNonPrimaryAssignmentPolicy();
        // Primary assignments are always processed; a non-primary one is processed only when the
        // policy is exactly "1". Example: isAssignPrimary=false with policy "0" gives NO_DEAL, and
        // nothing is saved later.
        if (!isAssignPrimary && !StringUtils.equals(nonPrimaryAssignmentPolicy,"1")) {
            setEmployeeTaxCNAndPolicy(CoordPolicyEnum.NO_DEAL, null, null);
            LOGGER.info("[veriBillId={}] nonPrimaryAssignmentPolicy = {} ", taxCNCoordContext.getVerifBill().getLong("id"), nonPrimaryAssignmentPolicy);
            return;
        }
        processFile(newFileMap, taxunitObject);
    }

    private void processFile(Map<String, Object> newFileMap, DynamicObject taxunitObject) {
        // 当前任职
        DynamicObject assignmentObject = taxCNCoordContext.getAssignment();

        // The match uses the assignment id and the tax unit id; an empty Optional leads to the
        // INSERT branch.
        Optional<DynamicObject> existEmployeeTaxCN = EmployeeTaxCNCoordHelper.matchTaxCNByAssignAndPayRollGroup(assignmentObject.getLong("id"), taxunitObject.getLong("id"));

        long verifBillId = taxCNCoordContext.getVerifBill().getLong("id");
        // 是否存在个税档案
        LOGGER.info("[coord][verifBillId={}], processPrimaryAssignmentFile isExistEmployeeTaxCN={}", taxCNCoordContext.getVerifBill().getLong("id"), existEmployeeTaxCN.isPresent());
        if (existEmployeeTaxCN.isPresent()) {
            DynamicObject existFileDB = existEmployeeTaxCN.get();
            SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_EMPLOYEETAXCN);
            // The matched database object is copied into a fresh empty object, so the changes
            // below are made on the copy and not on the object returned by the match.
            DynamicObject existFile = helper.generateEmptyDynamicObject(HRPI_EMPLOYEETAXCN);
            // copy db existFile to existFile
            SWCEntityServiceHelper.transferDynamicObject(existFileDB, existFile, null, null);
            LOGGER.info("[coord][verifBillId={}], existFile.id = {}", verifBillId, existFile.getLong("id"));

            Date startdate = (Date) MapUtils.getObject(newFileMap, "startdate");
            validateNotNull(startdate, ResManager.loadKDString("生效日期为空，无法进行个税信息协作。", "EmployeeTaxCNDataCoordHandler_10", "swc-hsas-business"));
            String versionOverridePolicy = taxCNCoordContext.getVersionOverridePolicy();
            Date existFileDate = existFile.getDate("startdate");
            // Decides whether the new start date may overwrite the existing record. "0" requires a
            // strictly later date, "1" allows the same date or later, "2" always overwrites, and
            // any other value throws. Example: a new start equal to the existing start passes
            // under "1" but throws under "0".
            switch (versionOverridePolicy) {
                case "0":
                    if (startdate.after(existFileDate)) {
                        copyConfirmChangeData(newFileMap, existFile);
                        setEmployeeTaxCNAndPolicy(CoordPolicyEnum.CHANGE, existFile, existFile);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("生效日期早于等于个税信息最新生效日期（{0}），不允许覆盖。", "EmployeeTaxCNDataCoordHandler_11",
                                "swc-hsas-business", SWCDateTimeUtils.formatDate(existFileDate)));
                    }
                    break;
                case "1":
                    if (!startdate.before(existFileDate)) {
                        copyConfirmChangeData(newFileMap, existFile);
                        setEmployeeTaxCNAndPolicy(CoordPolicyEnum.CHANGE, existFile, existFile);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("生效日期早于个税信息最新开始日期（{0}），不允许覆盖。", "EmployeeTaxCNDataCoordHandler_14",
                                "swc-hsas-business", SWCDateTimeUtils.formatDate(existFileDate)));
                    }
                    break;
                case "2":
                    copyConfirmChangeData(newFileMap, existFile);
                    setEmployeeTaxCNAndPolicy(CoordPolicyEnum.CHANGE, existFile, existFile);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的允许版本覆盖策略配置：{0}。", "EmployeeTaxCNDataCoordHandler_12",
                            "swc-hsas-business", versionOverridePolicy));
            }
        }
        // 不存在个税档案时新增一条记录
        else {
            // No match: a new object is built from the map, and existEmployeeTaxCN stays null.
            setEmployeeTaxCNAndPolicy(CoordPolicyEnum.INSERT, generateNewEmployeeTaxCNObject(newFileMap), null);
        }
        LOGGER.info("[coord][verifBillId={}], processPrimaryAssignmentFile end , policy = {}", verifBillId, getPolicy());
    }

    /**
     * 个税提供的覆盖字段
     */
    private void copyConfirmChangeData(Map<String,Object> newFileMap, DynamicObject existFile) {
        // 覆盖个税
        newFileMap.forEach(existFile::set);
        // Every map entry was set just above; these lines then re-set the dates, falling back to
        // the maximum date when a value is null. startdate was already checked non-null in
        // processFile, so the fallback matters mainly for enddate. Assignment, employee and
        // credential fields come last, so values from the context replace any same-named entries
        // from the map.
        existFile.set("startdate", MapUtils.getObject(newFileMap, "startdate", SWCDateTimeUtils.getMaxBsled()));
        existFile.set("enddate", MapUtils.getObject(newFileMap, "enddate", SWCDateTimeUtils.getMaxBsled()));
        existFile.set("assignment", taxCNCoordContext.getAssignment());
        existFile.set("employee", taxCNCoordContext.getEmployee());

        // 个人证件类型
        existFile.set("credentialstypename", taxCNCoordContext.getVerifBill().getString("coordruleparam.credentialstype_d.name"));
        // The credential type name and number come from the bill's coordination rule parameters,
        // not from the tax data map.
        existFile.set("percrenumber", this.taxCNCoordContext.getVerifBill().getString("coordruleparam.number_d"));
    }

    /**
     * 生成一个新增个税信息记录
     */
    private DynamicObject generateNewEmployeeTaxCNObject(Map<String, Object> newFileMap) {
        String taxpayertypeString = "taxpayertype";
        Object taxpayertype = MapUtils.getObject(newFileMap, taxpayertypeString);
        // On this path taxpayertype is the only field required to be present.
        validateNotNull(taxpayertype, ResManager.loadKDString("纳税人类型为空，无法新增薪资档案。", "EmployeeTaxCNDataCoordHandler_5", "swc-hsas-business"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_EMPLOYEETAXCN);
        DynamicObject newFileObject = helper.generateEmptyDynamicObject();

        // All map entries are set first, and then assignment, employee, enddate and the credential
        // fields overwrite them. Unlike the change path, startdate is taken from the map as is.
        newFileMap.forEach(newFileObject::set);
        DynamicObject assignmentObject = taxCNCoordContext.getAssignment();
        newFileObject.set("assignment", assignmentObject);
        newFileObject.set("employee", taxCNCoordContext.getEmployee());
        newFileObject.set("enddate", MapUtils.getObject(newFileMap, "enddate", SWCDateTimeUtils.getMaxBsled()));

        // 个人证件类型
        newFileObject.set("credentialstypename", taxCNCoordContext.getVerifBill().getString("coordruleparam.credentialstype_d.name"));
        newFileObject.set("percrenumber", taxCNCoordContext.getVerifBill().getString("coordruleparam.number_d"));
        return newFileObject;
    }

    @Override
    public Map<String, Object> saveOrUpdateData(Long fileId) {
        // The policy stays null when parsing did not complete for this instance; success is
        // returned with nothing saved.
        if (policy == null) {
            LOGGER.info("employee Tax data is empty.");
            return success(null);
        }
        // INSERT and CHANGE both go through the save operation; NO_DEAL and the other constants
        // return success without saving.
        switch (policy) {
            case INSERT:
            case CHANGE:
                return insertTaxCNData(newEmployeeTaxCN);
            default:
                return EmployeeTaxCNCoordHelper.success(null);
        }
    }

    public Map<String, Object> insertTaxCNData(DynamicObject employeeTaxCNdy) {
        if (employeeTaxCNdy == null) {
            return EmployeeTaxCNCoordHelper.success(null);
        }
        // Creator and modifier are set to the current user on every save, including a CHANGE of an
        // existing record.
        newEmployeeTaxCN.set("creator", RequestContext.get().getCurrUserId());
        newEmployeeTaxCN.set("modifier", RequestContext.get().getCurrUserId());
        DynamicObject verifBill = taxCNCoordContext.getVerifBill();
        // 协作单据的处理 方式
        String dealWay = verifBill.getString("dealway");
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("isFromCoord", "true");
        opOption.setVariableValue("verifBillId", verifBill.getString("id"));
        LOGGER.info("[coord] insertTaxCNData dealWay={}", dealWay);
        // Manual handling keeps the save's permission check; any other deal way sets the flags
        // that skip right and data-permission checks.
        if (VerifBillDealWayEnum.MANUAL_DEAL.getValue().equalsIgnoreCase(dealWay)) {
            opOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
        } else {
            opOption.setVariableValue("ishasright", "true");
            opOption.setVariableValue("skipCheckDataPermission", "true");
            opOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        }

        OperationServiceImpl operationService = new OperationServiceImpl();
        // The save runs locally on this single object, with options that mark it as coming from
        // coordination and that carry the bill id.
        OperationResult saveOpResult = operationService.localInvokeOperation("save", new DynamicObject[]{employeeTaxCNdy}, opOption);

        List<String> errorLog = new ArrayList<>(10);
        // On failure, each error or validation info becomes one line, and the overall message is
        // used only when there were none. The lines are joined with the system line separator into
        // the error result.
        if (!saveOpResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = saveOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());

            }
            String message = saveOpResult.getMessage();
            if (CollectionUtils.isEmpty(errorLog)) {
                errorLog.add(message);
            }
            LOGGER.info("[colla]: local Invoke employeeTaxCN save Operation error. msg = {}", errorLog);
            return error(null, errorLog.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        // The first saved primary key is returned under successId, since a single object was
        // passed to the save.
        return success(ImmutableMap.of("successId", saveOpResult.getSuccessPkIds().get(0)));
    }

    @Override
    public int getOrder() {
        // Returns 0, while the pay-setting handler returns 10.
        return 0;
    }

    /**
     * Outcome of parsing; this class only ever sets INSERT, CHANGE and NO_DEAL.
     */
    public enum CoordPolicyEnum {
        //新增一条记录
        INSERT,
        //变更一条记录
        CHANGE,
        //删除一条记录
        DELETE,
        //新增一条记录的一个明细
        INSERT_ENTRY,
        //不处理
        NO_DEAL
    }
}
