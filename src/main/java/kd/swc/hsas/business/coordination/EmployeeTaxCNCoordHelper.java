/*
 * Coordinates a verification bill with the employee tax records of the hrpi_employeetaxcn entity:
 * it looks up existing records and tax units, saves new data, deletes an employee's records, and
 * builds lookup filters for fields. saveBizObject resolves the bill into per-entity field maps and
 * builds an EmployeeTaxCNCoordContext. It then hands both to a reflectively created data handler
 * and runs the stage handlers registered in CoordBizContext around the save. The save and the
 * BEGIN and END stages share one new transaction. Every public operation reports its outcome as a
 * map with success, data and message keys, built by the success and error helpers at the end.
 */
package kd.swc.hsas.business.coordination;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.coordination.api.HrDataCoordBizService;
import kd.hr.hbp.business.coordination.api.ext.CoordBizFieldFilterGenerator;
import kd.hr.hbp.business.coordination.api.ext.CoordBizOldMatcher;
import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.swc.hsas.business.coordination.impl.DefaultDataCoordHandler;
import kd.swc.hsas.business.coordination.impl.EmployeeTaxCNDataCoordHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Stateless static helper. Its only shared data are the constants below, and every operation
 * reports its outcome as a success/data/message map that callers check with MapUtils.getBoolean.
 */
public class EmployeeTaxCNCoordHelper {

    private static final Log LOGGER = LogFactory.getLog(EmployeeTaxCNCoordHelper.class);

    /**
     * matchFilesForField compares the control strategy with this value. A match selects the
     * org-bound filters of getPrivateFilter, and any other value selects the permission-based
     * filters of getNonPrivateFilter.
     */
    private static final String PRIVATE_CTRL_STRATEGY = "7";
    /**
     * The non-private empgroup filter requires employee groups whose bussinessfield equals this
     * value, whatever the user's org permissions are.
     */
    private static final long PAYROLL_BIZ_TYPE = 107010L;

    // Data handler class name per entity number
    private static final Map<String, String> ALL_DATA_HANDLER = ImmutableMap.of(
        "hrpi_employeetaxcn", EmployeeTaxCNDataCoordHandler.class.getName());

    /**
     * Takes element 0 of queryEmployeeTaxCN. Because that query sorts by startdate DESC, this is
     * the matching record with the latest start date. It is empty when the filters are empty or
     * nothing matches.
     */
    private static Optional<DynamicObject> queryOneEmployeeTaxCN(QFilter[] qFilters) {
        Optional<DynamicObject[]> dynamicObjects = queryEmployeeTaxCN(qFilters);
        return dynamicObjects.map(objects -> objects[0]);
    }

    private static Optional<DynamicObject[]> queryEmployeeTaxCN(QFilter[] qFilters) {
        // Null or empty filters return empty without a query, so this method never loads the whole
        // entity unfiltered.
        if (qFilters == null || qFilters.length == 0) {
            return Optional.empty();
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hrpi_employeetaxcn");
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getAllFields();
        String selectedFields = SWCEntityServiceHelper.getSelectProperties("hrpi_employeetaxcn");
        // The default select list is extended with four fields only if the entity metadata defines
        // them. The check is a substring test on the comma-joined string, so a field counts as
        // present when any selected name contains it.
        if (!selectedFields.contains("credentialstype") && fieldTypeMap.containsKey("credentialstype")) {
            selectedFields = selectedFields + ",credentialstype";
        }
        if (!selectedFields.contains("credentialstypename")
            && fieldTypeMap.containsKey("credentialstypename")) {
            selectedFields = selectedFields + ",credentialstypename";
        }
        if (!selectedFields.contains("percrenumber")
            && fieldTypeMap.containsKey("percrenumber")) {
            selectedFields = selectedFields + ",percrenumber";
        }
        if (!selectedFields.contains("education")
            && fieldTypeMap.containsKey("education")) {
            selectedFields = selectedFields + ",education";
        }
        LOGGER.info("[coord] queryEmployeeTaxCN qFilters ={}", Arrays.toString(qFilters));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employeetaxcn");
        // The newest-first order is what lets queryOneEmployeeTaxCN treat element 0 as the latest
        // record.
        DynamicObject[] load = helper.load(selectedFields, qFilters, "startdate DESC");
        // Null and zero-length loads both become Optional.empty, so callers only ever receive
        // non-empty arrays.
        if (load == null || load.length == 0) {
            LOGGER.info("EmployeeTaxCNCoordHelper matchTaxCN load == null || load.length == 0, qFilters = {}",
                Arrays.toString(qFilters));
            return Optional.empty();
        }
        LOGGER.info("EmployeeTaxCNCoordHelper matchTaxCN load.length > {}, qFilters = {}",
            load.length, Arrays.toString(qFilters));
        return Optional.of(load);
    }

    /**
     * Finds the tax unit from the assignment's records whose end date is today or later, sorted by
     * start date and then tax status, both descending. A single record gives its tax unit. With
     * several records, the first row's unit is used only when it differs from the second row in
     * start date or status. A tie, or no records at all, falls through to the employee-level
     * lookup. Example: two rows with the same start date and the same status count as ambiguous,
     * so the employee's records decide.
     */
    public static DynamicObject getTaxunitFromExistsTaxData(Long assignmentId, Long employeeId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employeetaxcn");
        DynamicObject[] dbDys = helper.load(
                "assignment,taxunit,startdate,taxstatus",
                new QFilter[] {
                        new QFilter("assignment.id", QCP.equals, assignmentId),
                        new QFilter("enddate", QCP.large_equals, SWCDateTimeUtils.getTodayDateWithoutTime())
                },
                "startdate desc, taxstatus desc");

        if (dbDys.length == 1) {
            return dbDys[0].getDynamicObject("taxunit");
        } else if (dbDys.length > 1) {
            // Only the first two rows are compared. Because of the sort, equal values here mean
            // the top position is shared.
            Date startdate0 = dbDys[0].getDate("startdate");
            Date startdate1 = dbDys[1].getDate("startdate");
            String taxstatus0 = dbDys[0].getString("taxstatus");
            String taxstatus1 = dbDys[1].getString("taxstatus");

            // The latest record is unambiguous when it differs from the next one in start date or tax status
            if (startdate0.compareTo(startdate1) != 0 || !taxstatus0.equals(taxstatus1)) {
                return dbDys[0].getDynamicObject("taxunit");
            }
        }

        // No unambiguous record for the assignment: fall back to the employee's records
        return getTaxunitFromExistsTaxDataByEmployee(employeeId);
    }

    /**
     * Employee-level fallback. It returns a tax unit only when every record of the employee still
     * valid today points to the same tax unit id. For example, units 10, 10, 10 give unit 10,
     * while 10, 12 give null. It returns null when no record exists.
     */
    private static DynamicObject getTaxunitFromExistsTaxDataByEmployee(Long employeeId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employeetaxcn");

        DynamicObject[] dbDys = helper.load(
                "assignment,taxunit,startdate,taxstatus",
                new QFilter[] {
                        new QFilter("employee.id", QCP.equals, employeeId),
                        new QFilter("enddate", QCP.large_equals, SWCDateTimeUtils.getTodayDateWithoutTime())
                },
                "startdate desc, taxstatus desc");
        if ((dbDys == null) || (dbDys.length == 0)) {
            return null;
        }

        // Records are compared by tax unit id, not by object, so distinct loaded objects for the
        // same unit count as equal.
        long firstTaxunitId = dbDys[0].getLong("taxunit.id");
        for (int i = 1; i < dbDys.length; i++) {
            if (dbDys[i].getLong("taxunit.id") != firstTaxunitId) {
                return null;
            }
        }

        return dbDys[0].getDynamicObject("taxunit");
    }

    /**
     * Returns the current record (iscurrentdata true) for the assignment and tax unit, or the
     * latest one by start date if several match. A zero id for either argument returns empty
     * without a query. Both arguments must be non-null because they are unboxed.
     */
    public static Optional<DynamicObject> matchTaxCNByAssignAndPayRollGroup(Long assignmentId, Long taxunitId) {
        if (assignmentId.longValue() == 0L || taxunitId.longValue() == 0L) {
            return Optional.empty();
        }
        return queryOneEmployeeTaxCN(new QFilter[] { new QFilter("assignment.id", QCP.equals, assignmentId),
            new QFilter("taxunit.id", QCP.equals, taxunitId),
            new QFilter("iscurrentdata", QCP.equals, Boolean.TRUE),});
    }

    /**
     * Looks up the handler class name for the entity number in ALL_DATA_HANDLER, defaulting to
     * DefaultDataCoordHandler. It creates the instance through the no-argument constructor and
     * rethrows reflection failures unchecked. The cast is unchecked, so the type a caller expects
     * must match the registered class.
     */
    private static <T extends IEmployeeTaxCNCoordDataHandler> T getDataHandler(String entityNumber) {
        String className =
            MapUtils.getString(ALL_DATA_HANDLER, entityNumber, DefaultDataCoordHandler.class.getName());
        try {
            return (T)Class.forName(className).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates the hrpi_employeetaxcn handler and initialises it with the bill's entity data and
     * context. init must run before saveBizObject reads the new record and policy or calls
     * saveOrUpdateData.
     */
    private static <T extends IEmployeeTaxCNCoordDataHandler> T createEmployeeTaxCNHandler(
        Map<String, Map<String, Object>> entityDataMap, EmployeeTaxCNCoordContext commonParam) {
        T handler = getDataHandler("hrpi_employeetaxcn");
        handler.init(entityDataMap, commonParam, "hrpi_employeetaxcn");
        return handler;
    }

    /**
     * Loads one row of the given entity with its default select properties, filtered by an
     * in-condition on the single id. createSalaryCoordContex treats a null result as a missing
     * record.
     */
    public static DynamicObject queryDataById(String EntityNumber, Long id) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper(EntityNumber);
        return helper.loadOne(SWCEntityServiceHelper.getSelectProperties(EntityNumber),
            new QFilter[] {new QFilter("id", QCP.in, id),});
    }

    /**
     * Reads the employee id from employeev.boid and loads all of that employee's tax records still
     * valid today, newest first. An optional matcher can narrow them. The result is returned under
     * the hrpi_employeetaxcn key. The assignment id and the primary flag are only logged.
     */
    public static Map<String, List<DynamicObject>> matchExistBizObject(DynamicObject verifBill,
        List<String> list, CoordBizOldMatcher matcher) {

        long employeeId = verifBill.getLong("employeev.boid");
        long assignmentId = verifBill.getLong("assignment.id");

        boolean isPrimary = verifBill.getBoolean("coordruleparam.isprimary_c");
        LOGGER.info("[coord][verifyBillId={}] matchExistBizObject, assignmentId = {}, isPrimary = {}",
            verifBill.getLong("id"), assignmentId, isPrimary);
        // When nothing is found the list is empty rather than absent, so the matcher and callers
        // always receive a list.
        List<DynamicObject> files = matchBoidFileByEmpPosOrgRelId(employeeId).orElseGet(Collections::emptyList);

        if (matcher != null) {
            // The matcher's returned list fully replaces the loaded records in the result.
            files = matcher.match(files.toArray(new DynamicObject[0]), verifBill);
        }

        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        result.put("hrpi_employeetaxcn", files);

        return result;
    }

    /**
     * Builds an employee-and-date filter for queryEmployeeTaxCN and converts the array into a
     * list. It returns empty only when that query returns nothing.
     */
    private static Optional<List<DynamicObject>> matchBoidFileByEmpPosOrgRelId(long employeeId) {

        Optional<DynamicObject[]> taxCNOp = queryEmployeeTaxCN(new QFilter[] {
            new QFilter("employee.id", QCP.equals, employeeId),
            new QFilter("enddate", QCP.large_equals, SWCDateTimeUtils.getTodayDateWithoutTime()),
        });
        if (!taxCNOp.isPresent()) {
            LOGGER.info("[coord]taxCNOp is empty employeeId={}", employeeId);
            return Optional.empty();
        }

        return Optional.of(Arrays.stream(taxCNOp.get()).collect(Collectors.toList()));
    }

    /**
     * Steps: validate the bill; resolve it into entity data through the hpdi service; build the
     * context and handler; run BEFORE_OPERATE outside any transaction; run BEGIN_OPERATE, the save
     * and END_OPERATE inside a new transaction; run AFTER_OPERATE after it closes. Any failure
     * before or inside the transaction returns that failure and leaves the saved data rolled back.
     * An AFTER_OPERATE failure only adds its message to a success result.
     */
    public static Map<String, Object> saveBizObject(DynamicObject verifBill, CoordBizContext context) {

        validateNotNull(verifBill, ResManager.loadKDString("核定单为空，无法进行个税信息协作。",
            "EmployeeTaxCNCoordHelper_4", "swc-hsas-business", new Object[0]));

        // The service result is cast without a check. saveBizObject expects it keyed by entity
        // number, with each value a map of field values.
        Map<String, Map<String, Object>> entityDataMap = (Map<String, Map<String, Object>>)SWCMServiceUtils
            .invokeSWCService("hpdi", "HpdiEmployeeCoordSubService", "resolveVerifBilLToMap",
                new Object[] {verifBill});

        long verifBillId = verifBill.getLong("id");
        // A bill that resolves to no entity data counts as success with no data, so nothing is
        // saved and no handler runs.
        if (CollectionUtils.isEmpty(entityDataMap)) {
            LOGGER.info("[coord][verifBillId={}] saveBizObject entityDataMap is empty", verifBillId);
            return success(null);
        }

        EmployeeTaxCNCoordContext coordContext = createSalaryCoordContex(verifBill, entityDataMap);

        EmployeeTaxCNDataCoordHandler employeeTaxCNHandler = createEmployeeTaxCNHandler(entityDataMap,
            coordContext);

        // The new record and the policy are read once, so every stage sees the same object and the
        // same policy.
        DynamicObject newEmployeeTaxCN = employeeTaxCNHandler.getNewEmployeeTaxCN();

        EmployeeTaxCNDataCoordHandler.CoordPolicyEnum policy = employeeTaxCNHandler.getPolicy();

        Map<String, Object> result = fireEvent(CoordBizContext.CoordBizStage.BEFORE_OPERATE, verifBill,
            entityDataMap, newEmployeeTaxCN, context, policy);
        // With the NO_DEAL policy and successful handlers, the BEFORE_OPERATE success map is
        // returned as it is. Nothing is saved, yet the caller still sees success.
        if (!MapUtils.getBoolean(result, "success", Boolean.FALSE)
            || policy == EmployeeTaxCNDataCoordHandler.CoordPolicyEnum.NO_DEAL) {
            LOGGER.info("[coord][verifBillId={}] saveBizObject BEFORE_OPERATE error", verifBillId);
            return result;
        }
        // requiresNew gives the BEGIN handlers, the save and the END handlers their own
        // transaction, separate from the caller's. They commit or roll back together.
        TXHandle tx = TX.requiresNew();
        // isSuccess becomes true only after END_OPERATE passes. Every early return inside the try
        // leaves it false, so the finally block rolls back.
        boolean isSuccess = false;
        List<String> messageList = new ArrayList<>(10);
        try {
            result = fireEvent(CoordBizContext.CoordBizStage.BEGIN_OPERATE, verifBill, entityDataMap,
                newEmployeeTaxCN, context, policy);
            if (!MapUtils.getBoolean(result, "success", Boolean.FALSE)) {
                LOGGER.info("[coord][verifBillId={}] saveBizObject BEGIN_OPERATE error", verifBillId);
                return result;
            }

            // Non-empty save messages are collected so that they also reach the final success
            // message.
            Map<String, Object> tempResult = employeeTaxCNHandler.saveOrUpdateData(null);

            addMessage(messageList, tempResult);
            if (!MapUtils.getBoolean(tempResult, "success", Boolean.FALSE)) {
                LOGGER.info("[coord][verifBillId={}]  employeeTaxCNHandler.saveOrUpdateData error",
                    verifBillId);
                return error(null, messageList.stream().collect(Collectors.joining(System.lineSeparator())));
            }

            result = fireEvent(CoordBizContext.CoordBizStage.END_OPERATE, verifBill, entityDataMap,
                newEmployeeTaxCN, context, policy);
            if (!MapUtils.getBoolean(result, "success", Boolean.FALSE)) {
                LOGGER.info("[coord][verifBillId={}] saveBizObject END_OPERATE error", verifBillId);
                return result;
            }
            isSuccess = true;
        } catch (Exception ex) {
            // Exceptions from the handlers or the save are logged and returned as an error. The
            // localized message carries the request trace id and the exception's message.
            LOGGER.error("[coord][verifBillId={}] saveBizObject save salary file error.",
                verifBillId, ex);
            tx.markRollback();
            return error(null,
                ResManager.loadKDString("处理个税信息失败：（traceId:{0}）{1}",
                    "EmployeeTaxCNCoordHelper_1", "swc-hsas-business", RequestContext.get().getTraceId(),
                    ex.getMessage()));
        } finally {
            // This covers the early returns in the try, which skip the catch. Without it their
            // partial writes would commit.
            if (!isSuccess) {
                tx.markRollback();
            }
            // Closing ends the transaction; it commits unless it was marked for rollback.
            tx.close();
        }

        // AFTER_OPERATE runs after the commit, so a failure here cannot undo the save. Only its
        // message is appended.
        result = fireEvent(CoordBizContext.CoordBizStage.AFTER_OPERATE, verifBill, entityDataMap,
            newEmployeeTaxCN, context, policy);
        if (!MapUtils.getBoolean(result, "success", Boolean.FALSE)) {
            LOGGER.info("[coord][verifBillId={}] saveBizObject AFTER_OPERATE error", verifBillId);
            messageList.add(MapUtils.getString(result, "message"));
        }
        // Example: the save reports "A" and AFTER_OPERATE fails with "B". The result has success
        // true and the message "A", a line separator, then "B". With no messages the message is an
        // empty string.
        return success(null, messageList.stream().collect(Collectors.joining(System.lineSeparator())));
    }

    /**
     * Loads the employee, the assignment and the coordination rule parameter by the ids on the
     * bill. Each missing one throws KDBizException with its own localized message, which stops
     * saveBizObject before any stage runs. The method then copies the change category, change
     * event, effect time, version override type and non-primary assignment policy into the
     * context.
     */
    private static EmployeeTaxCNCoordContext createSalaryCoordContex(DynamicObject verifBill,
        Map<String, Map<String, Object>> entityDataMap) {

        EmployeeTaxCNCoordContext coordContext = new EmployeeTaxCNCoordContext();

        DynamicObject employee = queryDataById("hsbs_employee", verifBill.getLong("coordruleparam.employee.id"));
        validateNotNull(employee, ResManager.loadKDString("核定单上员工为空，无法进行个税信息协作。",
            "EmployeeTaxCNCoordHelper_2", "swc-hsas-business", new Object[0]));

        DynamicObject assignment = queryDataById("hsbs_assignment", verifBill.getLong("assignment.id"));
        validateNotNull(assignment, ResManager.loadKDString("核定单上组织分配为空，无法进行个税信息协作。",
            "EmployeeTaxCNCoordHelper_3", "swc-hsas-business", new Object[0]));

        DynamicObject coordRuleParam = queryDataById("hpdi_empcoordruleparam", verifBill.getLong("coordruleparam.id"));
        validateNotNull(coordRuleParam, ResManager.loadKDString("核定单上协作规则参数为空，无法进行个税信息协作。",
            "EmployeeTaxCNCoordHelper_5", "swc-hsas-business", new Object[0]));

        coordContext.setEmployee(employee);
        coordContext.setAssignment(assignment);
        coordContext.setCoordRuleParam(coordRuleParam);
        coordContext.setChgCategoryId(verifBill.getLong("coordruleparam.chgcategory_z.id"));
        coordContext.setChgEventId(verifBill.getLong("coordruleparam.chgevent_z.id"));
        coordContext.setEffectTime(verifBill.getDate("coordruleparam.effecttime_z"));
        coordContext.setVerifBill(verifBill);

        coordContext.setVersionOverridePolicy(verifBill.getString("coordbizobject.versioncovertype"));
        // The policy comes from the bill's extra tax parameters and defaults to "2" when absent.
        coordContext.setNonPrimaryAssignmentPolicy(getNonPrimaryAssignmentPolicy(entityDataMap));

        LOGGER.info(
            "[coord][verifBillId={}] employeeId={}, assignmentId={}, versionOverridePolicy={}, nonPrimaryAssignmentPolicy={}",
            verifBill.getLong("id"), employee.getLong("id"), assignment.getLong("id"),
            coordContext.getVersionOverridePolicy(), coordContext.getNonPrimaryAssignmentPolicy());

        return coordContext;
    }

    /**
     * Loads every tax record of the employee, with no date filter, and deletes them through the
     * local delete operation. On success it returns the deleted primary keys under "successIds".
     * Unlike matching, records that have already ended are included.
     */
    public static Map<String, Object> revokeBizObject(DynamicObject verifBill, CoordBizContext context) {
        long verifyBillId = verifBill.getLong("id");
        long employeeId = verifBill.getLong("coordruleparam.employee.id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employeetaxcn");
        DynamicObject[] queryEmployeeTaxCN = helper.load(
            SWCEntityServiceHelper.getSelectProperties("hrpi_employeetaxcn"),
            new QFilter[] {new QFilter("employee.id", QCP.equals, employeeId)});

        // The delete operation receives these option variables: the coordination marker, the bill
        // id as a string, and flags to skip permission and data-permission checks.
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("isFromCoord", "true");
        opOption.setVariableValue("verifBill", String.valueOf(verifyBillId));
        opOption.setVariableValue("ishasright", "true");
        opOption.setVariableValue("skipCheckDataPermission", "true");
        opOption.setVariableValue("skipCheckSpecialDataPermission", "true");

        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult saveOpResult = operationService.localInvokeOperation("delete",
            queryEmployeeTaxCN, opOption);
        List<String> errorLog = new ArrayList<>(10);
        // On failure, each error or validation entry becomes a line. When there are none, the
        // operation's overall message is used instead, and the lines are joined with the line
        // separator.
        if (!saveOpResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = saveOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            String message = saveOpResult.getMessage();
            if (CollectionUtils.isEmpty(errorLog)) {
                errorLog.add(message);
            }
            LOGGER.info("[coord][verifBillId={}]: local Invoke employeeTaxCN save Operation error. msg = {}",
                verifyBillId, errorLog);
            return error(null, errorLog.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        return success(ImmutableMap.of("successIds", saveOpResult.getSuccessPkIds()));
    }

    /**
     * Skips null and empty messages, so the joined text gets no blank entries from results that
     * carry no message.
     */
    private static void addMessage(List<String> messageList, Map<String, Object> result) {
        String message = MapUtils.getString(result, "message");
        if (SWCStringUtils.isEmpty(message)) {
            return;
        }
        messageList.add(message);
    }

    /**
     * Runs the handlers that the context registered for the stage, in list order. Each receives
     * the new record under the entity key, the entity data, the bill and the context. The first
     * handler that fails stops the rest and its message is returned. No registered handlers means
     * success. An exception becomes an error carrying its message.
     */
    private static Map<String, Object> fireEvent(CoordBizContext.CoordBizStage stage, DynamicObject verifBill,
        Map<String, Map<String, Object>> paramsOfEntity, DynamicObject employeeTaxCNdy, CoordBizContext context,
        EmployeeTaxCNDataCoordHandler.CoordPolicyEnum policy) {
        List<CoordBizSaveHandler> handlers = context.handlersOf(stage);
        if (CollectionUtils.isEmpty(handlers)) {
            return success(null);
        }
        try {
            for (CoordBizSaveHandler handler : handlers) {
                LOGGER.info("[coord] fireEvent handler class = {}", handler.getClass().getName());
                Map<String, Object> handle =
                    handler.handle(ImmutableMap.of("hrpi_employeetaxcn", employeeTaxCNdy), paramsOfEntity,
                        verifBill, context);
                LOGGER.info("[coord] fireEvent handler result = {}, message = {}",
                    MapUtils.getString(handle, "success"), MapUtils.getString(handle, "message"));
                // A handler result without a success key counts as failure, because the default is
                // FALSE.
                if (!MapUtils.getBoolean(handle, "success", Boolean.FALSE)) {
                    return error(null, MapUtils.getString(handle, "message"));
                }
            }
        } catch (Exception ex) {
            LOGGER.error("[coord] fireEvent handler.", ex);
            return error(null, ex.getMessage());
        }
        return success(null);
    }

    /**
     * Builds a filter list for each field key. Keys are matched case-insensitively, but the result
     * uses the keys as given. Duplicate keys overwrite the same entry, and unknown keys map to an
     * empty list. An empty key list returns an immutable empty map. The capacity is twice the key
     * count to avoid resizing.
     */
    public static Map<String, List<QFilter>> matchFilesForField(List<String> fullFiledKeys, Long orgId, String ctrlStrategy, CoordBizFieldFilterGenerator generator, String appId) {
        if (CollectionUtils.isEmpty(fullFiledKeys)) {
            return Collections.emptyMap();
        }
        Map<String, List<QFilter>> result = new HashMap<>(fullFiledKeys.size() * 2);
        for (String fullFiledKey : fullFiledKeys) {
            if (PRIVATE_CTRL_STRATEGY.equals(ctrlStrategy)) {
                result.put(fullFiledKey,
                        getPrivateFilter(fullFiledKey, orgId));
            } else {
                result.put(fullFiledKey,
                        getNonPrivateFilter(fullFiledKey, orgId, appId));
            }
        }
        return result;
    }

    /**
     * Org-bound filters. Payroll groups must belong to the given org and be enabled and in a valid
     * status. Employee groups use the service's filter for hsas. Calc styles are first queried
     * through the base-data filter for the org, and only their ids are allowed.
     */
    private static List<QFilter> getPrivateFilter(String param, Long orgId) {
        switch (param.toLowerCase(Locale.ROOT)) {

            case "hrpi_employeetaxcn.payrollgroup.id":
                return Arrays.asList(new QFilter("org", QCP.equals, orgId),
                    HrDataCoordBizService.getEnableQFilter(),
                    HrDataCoordBizService.getStatusQFilter());

            case "hrpi_employeetaxcn.empgroup.id":
                return Collections.singletonList(HrDataCoordBizService.getEmpGroupQfilter("hsas"));

            case "hrpi_employeetaxcn.salarycalcstyle.id":
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
                DynamicObject[] dynamicObjects = orm.queryOriginalArray("id",
                    new QFilter[] {
                            SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle", orgId),
                            HrDataCoordBizService.getEnableQFilter(),
                            HrDataCoordBizService.getStatusQFilter()
                    });
                // A null query result becomes an always-false condition (1 = 2), so no calc style
                // matches. An empty array yields an in-condition over an empty id list.
                if (dynamicObjects == null) {
                    return Collections.singletonList(new QFilter("1", QCP.equals, 2));
                }
                return Collections.singletonList(new QFilter("id", QCP.in,
                    Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList())));

            default:
                return Collections.emptyList();
        }
    }

    /**
     * Permission-based filters that use the orgs the user may access for this app on
     * HRPI_EMPLOYEETAXCN. Users with all-org permission get the always-true filter in place of an
     * org restriction.
     */
    private static List<QFilter> getNonPrivateFilter(String param, Long orgId, String appId) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, "HRPI_EMPLOYEETAXCN");
        boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
        // Always-true filter, used when the user has permission on all orgs
        QFilter all = new QFilter("1", QCP.equals, 1);
        switch (param.toLowerCase(Locale.ROOT)) {

            // Payroll groups are limited to the permitted orgs unless all orgs are permitted. The
            // enable and status filters always apply.
            case "hrpi_employeetaxcn.payrollgroup.id":
                isAllOrgPermission = permOrgs.hasAllOrgPerm();
                return Arrays.asList(
                    isAllOrgPermission ? all
                        : new QFilter("org", QCP.in, permOrgs.getHasPermOrgs()),
                    HrDataCoordBizService.getEnableQFilter(),
                    HrDataCoordBizService.getStatusQFilter());

            case "hrpi_employeetaxcn.empgroup.id":
                return Arrays.asList(new QFilter("bussinessfield", QCP.equals, PAYROLL_BIZ_TYPE),
                    HrDataCoordBizService.getEnableQFilter(),
                    HrDataCoordBizService.getStatusQFilter());

            // Calc-style ids are resolved through the base-data filter over the permitted orgs, or
            // across all orgs, and then restricted to enabled, valid entries.
            case "hrpi_employeetaxcn.salarycalcstyle.id":
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
                DynamicObject[] dynamicObjects = orm.queryOriginalArray("id",
                    new QFilter[] {
                            isAllOrgPermission ? all : SWCPermissionServiceHelper.getBaseDataFilter(
                                "hsas_salarycalcstyle", permOrgs.getHasPermOrgs(), true),
                            HrDataCoordBizService.getEnableQFilter(),
                            HrDataCoordBizService.getStatusQFilter()
                    });
                // Same rule as the private path: a null result becomes the always-false condition
                // 1 = 2.
                if (dynamicObjects == null) {
                    return Collections.singletonList(new QFilter("1", QCP.equals, 2));
                }
                return Collections.singletonList(new QFilter("id", QCP.in,
                    Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList())));

            default:
                return Collections.emptyList();
        }
    }

    /**
     * Reads unpriassignrule from the hsas_taxextraparam data and defaults to "2".
     */
    public static String getNonPrimaryAssignmentPolicy(Map<String, Map<String, Object>> verifBillData) {
        return getExtraParamVal(verifBillData, "unpriassignrule", "2");
    }

    /**
     * Reads unpriempposrule from the same extra parameters and defaults to "2".
     */
    public static String getNonPrimaryEmpPosPolicy(Map<String, Map<String, Object>> verifBillData) {
        return getExtraParamVal(verifBillData, "unpriempposrule", "2");
    }

    /**
     * A missing hsas_taxextraparam entry becomes an empty map, and a null or empty value yields
     * the default. Example: {"hsas_taxextraparam": {"unpriassignrule": ""}} returns "2".
     */
    private static String getExtraParamVal(Map<String, Map<String, Object>> verifBillData, String field,
        String defaultVal) {
        Map<String, Object> extParam = (Map<String, Object>) MapUtils.getMap(verifBillData, "hsas_taxextraparam", Collections.emptyMap());
        String value = MapUtils.getString(extParam, field);
        if (SWCStringUtils.isEmpty(value)) {
            return defaultVal;
        }
        return value;
    }

    /**
     * Throws KDBizException with the given message when the condition is false; otherwise it does
     * nothing.
     */
    public static void validateTrue(boolean condition, String msg) {
        if (!condition) {
            throw new KDBizException(msg);
        }
    }

    /**
     * Throws KDBizException with the given message when the object is null. saveBizObject and
     * createSalaryCoordContex rely on this to stop early.
     */
    public static void validateNotNull(Object object, String msg) {
        if (Objects.isNull(object)) {
            throw new KDBizException(msg);
        }
    }

    /**
     * A success map with no message key. MapUtils.getString returns null for it, so addMessage
     * skips it.
     */
    public static Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * A success map that also carries a message, which may be an empty string.
     */
    public static Map<String, Object> success(Object data, String msg) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        result.put("message", msg);
        return result;
    }

    /**
     * A failure map. Callers detect it because success is FALSE, and they surface its message.
     */
    public static Map<String, Object> error(Object data, String msg) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        result.put("data", data);
        result.put("message", msg);
        return result;
    }
}
