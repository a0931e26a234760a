/*
 * Links the salary-file entity to cross-product coordination: it finds the salary files that an
 * approval bill (verifBill) should update, saves the bill's data through per-entity handlers, and
 * undoes a coordination by deleting the current versions. saveBizObject is the main path: it
 * builds a SalaryCoordContext from the bill, lets the salary-file handler choose a policy, fires
 * the CoordBizContext stage handlers around the save, and saves the salary file before the other
 * entities inside one new transaction. The query helpers read versioned salary files, where rows
 * sharing a boid are versions of one file and the current version is the one flagged
 * iscurrentversion. matchFilesForField builds the extra filters that limit which payroll groups,
 * employee groups and calculation styles a field may offer. Every public operation reports back
 * through maps built by success and error, with the keys success, data and message.
 */
package kd.swc.hsas.business.coordination;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.swc.hsas.business.coordination.impl.PaySettingDataCoordHandler;
import kd.swc.hsas.business.coordination.impl.PersonChangeDataCoordHandler;
import kd.swc.hsas.business.coordination.impl.SalaryFileDataCoordHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 跨产品协同，与薪酬档案实体相关的公共处理方法
 */
public class SalaryFileCoordHelper {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileCoordHelper.class);

    /**
     * matchFilesForField compares the caller's control strategy with this code to choose the
     * organisation-scoped filters of getPrivateFilter over the permission-based filters of
     * getNonPrivateFilter.
     */
    private final static String PRIVATE_CTRL_STRATEGY = "7";

    // 员工分组的薪酬业务领域
    private static final long PAYROLL_BIZ_TYPE = 107010L;

    /**
     * Maps entity numbers to handler class names for getDataHandler; any entity not listed here
     * gets DefaultDataCoordHandler. The map is immutable, so adding an entity means editing this
     * literal.
     */
    private static final Map<String, String> ALL_DATA_HANDLER = ImmutableMap.of(
            "hsas_salaryfile", SalaryFileDataCoordHandler.class.getName(),
            "hsas_paysetting", PaySettingDataCoordHandler.class.getName(),
            "hsas_personchange", PersonChangeDataCoordHandler.class.getName()
    );


    /**
     * 返回按生效日期倒序查询结果中的第一条薪酬档案
     */
    private static Optional<DynamicObject> queryOneSalaryFile(QFilter[] qFilters) {
        //匹配薪酬档案
        Optional<DynamicObject[]> qOptional = querySalaryFile(null, qFilters);
        // The load is sorted "bsed DESC", so element 0 is the version with the latest effective
        // start date. querySalaryFile never returns an empty array inside the Optional, so the
        // index is always valid.
        return qOptional.map(l -> l[0]);
    }

    /**
     * 返回满足过滤条件的所有薪酬档案，按生效日期倒序
     */
    private static Optional<DynamicObject[]> querySalaryFile(String selectedFields, QFilter[] qFilters) {
        // With no filters the method returns empty instead of loading every salary file, so a
        // caller that builds no conditions gets no match.
        if (qFilters == null || qFilters.length == 0) {
            return Optional.empty();
        }
        // A null or empty field list means all selectable properties of hsas_salaryfile are
        // loaded.
        if (SWCStringUtils.isEmpty(selectedFields)) {
            selectedFields = SWCEntityServiceHelper.getSelectProperties("hsas_salaryfile");
        }
        LOGGER.info("[coord] querySalaryFile qFilters ={}", Arrays.toString(qFilters));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // The descending bsed order is relied on by queryOneSalaryFile and by
        // findMaxBsedBoidFileDyn, which both assume the newest version comes first.
        DynamicObject[] load = helper.load(selectedFields, qFilters, "bsed DESC");
        // A null or zero-length result becomes Optional.empty, so callers only need to check
        // isPresent.
        if (load == null || load.length == 0) {
            LOGGER.info("SalaryFileCoordHelper matchSalaryFile load == null || load.length == 0, qFilters = {}",
                    Arrays.toString(qFilters));
            return Optional.empty();
        }
        LOGGER.info("SalaryFileCoordHelper matchSalaryFile load.length > {}, qFilters = {}", load.length, Arrays.toString(qFilters));
        return Optional.of(load);
    }

    /**
     * 1. 获取最新版本的薪酬档案
     *
     * @param assignmentId 组织分配信息 id:hsas
     * @return
     */
    public static Optional<DynamicObject> matchLatestSalaryFileByAssignment(Long assignmentId) {
        // A null or zero id short-circuits before any query is run.
        if (assignmentId == null || assignmentId == 0) {
            return Optional.empty();
        }
        // Filters on the assignment, the datastatus codes "1" and "0", the enable flag, and status
        // "C" on both the version and its parent salaryfile, so only versions that pass all of
        // these are candidates for the latest one.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("assignment.id", "=", assignmentId),
                new QFilter("datastatus", "in", Arrays.asList("1", "0")),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("salaryfile.status", "=", "C")
        };
        // 返回 l 集合中第一个数据
        return queryOneSalaryFile(qFilters);
    }

    /**
     * 1. 获取最新版本的薪酬档案
     *
     * @param assignmentId  组织分配信息 id:hsas
     * @param payRollGroupId
     * @return
     */
    public static Optional<DynamicObject> matchSalaryFileByAssignAndPayRollGroup(Long assignmentId, Long payRollGroupId) {
        // The ids are unboxed for the zero check, so this guard only screens out zero values.
        if (assignmentId == 0 || payRollGroupId == 0) {
            return Optional.empty();
        }
        // Unlike the primary-assignment variant below, this one takes its datastatus values from
        // SWCHisBaseConstants.getValidStatus and sets no condition on the version's own status.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("assignment.id", "=", assignmentId),
                new QFilter("payrollgroup.id", "=", payRollGroupId),
                new QFilter("enable", "=", "1"),
                new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()),
                new QFilter("salaryfile.status", "=", "C")
        };
        // 返回 l 集合中第一个数据
        return queryOneSalaryFile(qFilters);
    }

    public static Optional<DynamicObject> matchSalaryFileByPrimaryAssignmentAndPayRollGroup(Long assignmentId, Long payrollGroupId) {
        // Both ids are checked for null and for zero before the query is built.
        if(assignmentId == null || payrollGroupId == null || assignmentId == 0 || payrollGroupId == 0){
            return Optional.empty();
        }
        // Matches on the assignment and the payroll group together, with fixed datastatus codes
        // and status "C" on both the version and the parent salaryfile; the version with the
        // latest bsed wins.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("assignment.id", "=", assignmentId),
                new QFilter("payrollgroup.id", "=", payrollGroupId),
                new QFilter("datastatus", "in", Arrays.asList("1", "0")),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("salaryfile.status", "=", "C")
        };
        // 返回 l 集合中第一个数据
        return queryOneSalaryFile(qFilters);
    }

    /**
     * 查询员工在同一个岗位下的薪酬档案冲突
     * @param empPosOrgRelId
     * @return
     */
    public static Map<DynamicObject, List<DynamicObject>> matchConflictSalaryFile(Long empPosOrgRelId, Date bsed, Date bsled) {
        // A null or zero position-relation id returns an empty map, and so does any step below
        // that finds nothing.
        if (empPosOrgRelId == null || empPosOrgRelId == 0 ) {
            return Collections.emptyMap();
        }
        // The first pass finds versions tied to this position relation with paystatus "1"; only
        // their boid values are used afterwards.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("empposorgrel.id", "=", empPosOrgRelId),
                new QFilter("paystatus", "=", "1"),
                new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("salaryfile.status", "=", "C")
        };
        //query salaryfile
        Optional<DynamicObject[]> versionQuery = querySalaryFile("id, boid", qFilters);
        // An empty Optional here means no version for this position relation matched the first
        // pass.
        if(!versionQuery.isPresent()){
            return Collections.emptyMap();
        }
        //get id & boid
        DynamicObject[] versionObject = versionQuery.get();

        // A boid can appear more than once when several versions of one file match, and the "in"
        // filter below tolerates the repeats.
        List<Long> boidList = Arrays.stream(versionObject)
                .map(i -> i.getLong("boid"))
                .collect(Collectors.toList());

        //query all version salaryfile
        qFilters = new QFilter[]{
                new QFilter("boid", "in", boidList),
                new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C")
        };
        // The second pass reloads every valid, enabled version of those files without the
        // empposorgrel condition, so the history taken from other position relations is included
        // too.
        Optional<DynamicObject[]> allVersionObject = querySalaryFile(null, qFilters);
        if(!allVersionObject.isPresent()){
            return Collections.emptyMap();
        }
        //split
        DynamicObject[] fileDyns = allVersionObject.get();
        // Current versions are keyed by their id, and the grouping below looks them up by a
        // history row's boid, so each history row is attached to the current version whose id
        // equals its boid.
        Map<Long, DynamicObject> boidFilDynMap = Arrays.stream(fileDyns)
                .filter(obj -> obj.getBoolean("iscurrentversion"))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));

        //按当前版本档案分组，然后根据生效日期正序排序
        return Arrays.stream(fileDyns)
                .filter(obj -> !obj.getBoolean("iscurrentversion"))
                .collect(Collectors.groupingBy(item -> boidFilDynMap.get(item.getLong("boid")),
                        Collectors.collectingAndThen(Collectors.toList(), list -> {
                        // The query returned rows newest first, so each group is re-sorted here by
                        // bsed ascending. For example, history rows starting on days 30, 10 and 20
                        // end up in the order 10, 20, 30.
                        list.sort(Comparator.comparing(item -> item.getDate("bsed")));
                        return list;
                })));
    }

    private static <T extends IHsasCoordDataHandler> T getDataHandler(String entityNumber ){
        // Entity numbers missing from ALL_DATA_HANDLER fall back to DefaultDataCoordHandler, so
        // every entity in the bill gets a handler.
        String className = MapUtils.getString(ALL_DATA_HANDLER, entityNumber, DefaultDataCoordHandler.class.getName());
        try{
            // A new instance is created on every call, so handlers never share state between
            // entities or between bills. The cast to T is unchecked and relies on every mapped
            // class implementing IHsasCoordDataHandler.
            return (T)Class.forName(className).newInstance();
        }catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex){
            // Reflection failures are rethrown unchecked, and saveBizObject only calls this before
            // it opens its transaction.
            throw new RuntimeException(ex);
        }
    }

    private static <T extends IHsasCoordDataHandler> T createSalaryFileHandler(Map<String, Map<String, Object>> entityDataMap, SalaryCoordContext commonParam) {
        // The salary-file handler skips the validate step that the sub-entity handlers go through
        // and is always initialised with the full entity map and context.
        T handler = getDataHandler("hsas_salaryfile");
        handler.init(entityDataMap, commonParam, "hsas_salaryfile");
        return handler;
    }

    public static DynamicObject queryDataById(String entityNumber, Long id){
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        // Loads every selectable property of the record with the given id; callers check the
        // result with validateNotNull before using it.
        return helper.loadOne(
                SWCEntityServiceHelper.getSelectProperties(entityNumber),
                new QFilter[]{new QFilter("id", "in", id)}
        );
    }

    /**
     * 创建除了薪酬档案之外的所有的实体操作类
     * 调用跨产品协同的Handler进行校验
     */
    public static List<IHsasCoordDataHandler> createSubEntityHandlerList(DynamicObject verifBill, Map<String, Map<String, Object>> entityDataMap, SalaryCoordContext salaryCoordContext){
        // Handlers are collected only when validate accepts the entity data, and init is called
        // only after that check passes.
        List<IHsasCoordDataHandler> result = new ArrayList<>(10);
        entityDataMap.forEach((entityNumber, dataMap) -> {
            //薪酬档案单独处理
            if ("hsas_salaryfile".equalsIgnoreCase(entityNumber)) {
                // The salary file is handled by createSalaryFileHandler and saved first, so it is
                // left out of this list.
                return;
            }
            // Each entity gets its own handler instance, and all of them read the same
            // entityDataMap and salaryCoordContext.
            IHsasCoordDataHandler dataHandler = getDataHandler(entityNumber);
            if(dataHandler.validate(entityDataMap, salaryCoordContext, entityNumber)){
                dataHandler.init(entityDataMap, salaryCoordContext, entityNumber);
                result.add(dataHandler);
            }
        });

        //判断授薪
        Optional<IHsasCoordDataHandler> first = result.stream()
                .filter(dataHandler -> PaySettingDataCoordHandler.class.getName().equalsIgnoreCase(dataHandler.getClass().getName()))
                .findFirst();

        // When no pay-setting handler made it into the list, a fresh one is tried, so pay settings
        // are considered even when the bill carries no hsas_paysetting data. The list is then
        // sorted by getOrder ascending, which is the order saveBizObject saves in.
        if(!first.isPresent()){
            IHsasCoordDataHandler dataHandler = getDataHandler("hsas_paysetting");
            if(dataHandler.validate(entityDataMap, salaryCoordContext, "hsas_paysetting")){
                dataHandler.init(entityDataMap, salaryCoordContext, "hsas_paysetting");
                result.add(dataHandler);
            }
        }

        //排序
        result.sort(Comparator.comparingInt(IHsasCoordDataHandler::getOrder));
        return result;
    }

    /**
     * 匹配已存在的薪酬档案
     *
     * @param verifBill
     * @param matcher
     * @return
     */
    public static Map<String, List<DynamicObject>> matchExistBizObject(DynamicObject verifBill, List<String> list, CoordBizOldMatcher matcher) {
        // Reads the position relation, the assignment and the primary flag from the bill; the
        // matching steps below need all three.
        final long empPosOrgRelId = verifBill.getLong("empposorgrel.id");
        final long assignmentId = verifBill.getLong("assignment.id");
        final boolean isPrimary = verifBill.getBoolean("coordruleparam.isprimary_c");
        LOGGER.info("[coord][verifyBillId={}] matchExistBizObject, empPosOrgRelId = {}, assignmentId = {}, isPrimary = {}",
                    verifBill.getLong("id"), empPosOrgRelId, assignmentId, isPrimary);
        // First choice: the current versions of files on this exact position relation with
        // paystatus "1".
        List<DynamicObject> files = matchBoidFileByEmpPosOrgRelId(empPosOrgRelId)
                .orElseGet(Collections::emptyList);
        // Only when the position relation has no such file does the assignment-wide search below
        // run.
        if (CollectionUtils.isEmpty(files)) {
            LOGGER.info("[coord][verifyBillId={}] empPosOrgRelId = {} matchBoidFileByEmpPosOrgRelId files is empty.",
                        verifBill.getLong("id"), empPosOrgRelId);
            // Fallback: looks through the history on the assignment for the file chain that became
            // effective most recently, keeping only rows whose position relation has the same
            // primary flag as the bill.
            files = matchLatestSalaryFileFromEntryByAssignment(assignmentId, isPrimary)
                    .orElseGet(Collections::emptyList);
        }
        // A caller-supplied matcher may narrow or replace the candidates; without one, the list is
        // returned as found.
        if (matcher != null) {
            files = matcher.match(files.toArray(new DynamicObject[0]), verifBill);
        }
        // The result always holds exactly one entry, under hsas_salaryfile, and its list may be
        // empty.
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        result.put("hsas_salaryfile", files);
        return result;
    }

    private static Optional<List<DynamicObject>> matchBoidFileByEmpPosOrgRelId(final long empPosOrgRelId) {
        // Restricts the search to current versions on the position relation that are enabled, have
        // status "C" and have paystatus "1".
        final Optional<DynamicObject[]> salaryFileOp =
                querySalaryFile(null,
                        new QFilter[]{
                                new QFilter("empposorgrel.id", "=", empPosOrgRelId),
                                new QFilter("enable", "=", "1"),
                                new QFilter("status", "=", "C"),
                                new QFilter("paystatus", "=", "1"),
                                new QFilter("iscurrentversion", "=", "1")}
                        );
        if (!salaryFileOp.isPresent()){
            LOGGER.info("[coord]salaryFileOp is empty empPosOrgRelId={} ", empPosOrgRelId);
            return Optional.empty();
        }
        // Turns the array into a list so it matches the return type of the assignment-based
        // fallback.
        return Optional.of(Arrays.stream(salaryFileOp.get()).collect(Collectors.toList()));
    }

    private static Optional<List<DynamicObject>> matchLatestSalaryFileFromEntryByAssignment(final Long assignmentId, final boolean isPrimary) {
        // Loads every valid version on the assignment, current and historical, newest bsed first,
        // so the loop below can split them.
        final Optional<DynamicObject[]> salaryFileOp =
                querySalaryFile(null,
                        new QFilter[]{
                                new QFilter("assignment.id", "=", assignmentId),
                                new QFilter("enable", "=", "1"),
                                new QFilter("status", "=", "C"),
                                new QFilter("salaryfile.status", "=", "C"),
                                new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus())}
                );
        if (!salaryFileOp.isPresent()){
            LOGGER.info("[coord]salaryFileOp is empty assignmentId={} ", assignmentId);
            return Optional.empty();
        }
        // boidFileMap holds current versions keyed by id, and boidFileListMap holds the qualifying
        // history rows of each file keyed by boid.
        Map<Long, DynamicObject> boidFileMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, List<DynamicObject>> boidFileListMap = Maps.newHashMapWithExpectedSize(16);
        // 置入boidFileMap
        final DynamicObject[] salFileDyns = salaryFileOp.get();
        // Rows keep the bsed DESC order of the query, so each history list in boidFileListMap is
        // also newest first.
        for (DynamicObject salFileDyn : salFileDyns) {
            // Current versions are always stored, whatever their pay status or primary flag; only
            // history rows are filtered.
            if (salFileDyn.getBoolean("iscurrentversion")) {
                boidFileMap.put(salFileDyn.getLong("id"), salFileDyn);
            } else if (StringUtil.equals(salFileDyn.getString("paystatus"), "1")
                    &&
                    !( salFileDyn.getBoolean("empposorgrel.isprimary") ^ isPrimary ) ) {
                final long boid = salFileDyn.getLong("boid");
                // The XOR is false when both flags agree, so a history row is kept only if
                // empposorgrel.isprimary equals isPrimary and paystatus is "1".
                final List<DynamicObject> salFileList = boidFileListMap.computeIfAbsent(boid, obj -> Lists.newArrayListWithExpectedSize(10));
                salFileList.add(salFileDyn);
            }
        }
        // Picks the files whose continuous history started most recently and returns their current
        // versions.
        return findMaxBsedBoidFileDyn(boidFileListMap, boidFileMap);
    }

    private static Optional<List<DynamicObject>> findMaxBsedBoidFileDyn(Map<Long, List<DynamicObject>> boidAndVidFileListMap, Map<Long, DynamicObject> boidFileMap) {
        // Only a null map is rejected here; an empty map leaves bsedAndSalFileDynMap empty and is
        // caught further down.
        if (boidAndVidFileListMap == null) {
            LOGGER.info("[coord]boidAndVidFileListMap is empty");
            return Optional.empty();
        }
        // Maps the day (epoch milliseconds at midnight) on which each file's continuous run of
        // versions began to the boids that began that day.
        Map<Long, List<Long>> bsedAndSalFileDynMap = Maps.newHashMapWithExpectedSize(boidAndVidFileListMap.size());

        for (Map.Entry<Long, List<DynamicObject>> entry : boidAndVidFileListMap.entrySet()) {
            List<DynamicObject> vidSalFileList = entry.getValue();
            // Lists are newest first, so the walk starts at the latest history version and moves
            // back through older ones.
            Date lastBsed = vidSalFileList.get(0).getDate("bsed");
            for (int i = 0; i < vidSalFileList.size(); i++) {
                // Index 0 only seeds lastBsed, so the comparison starts at the second entry.
                if (i == 0) {
                    continue;
                }
                DynamicObject salFileDyn = vidSalFileList.get(i);
                Date bsled = salFileDyn.getDate("bsled");
                // The chain continues only while an older version ends the day before the newer
                // one starts. With versions starting on day 200 and day 100, and the day-100
                // version ending on day 199, the chain moves back to day 100; an older version
                // ending on day 80 breaks it.
                if (!SWCDateTimeUtils.dayEqualsWithoutTime(lastBsed, SWCDateTimeUtils.addDay(bsled, 1L))) {
                    break;
                }
                // lastBsed moves back to the start of the version that was just joined to the
                // chain.
                lastBsed = salFileDyn.getDate("bsed");
            }
            // The time of day is stripped before grouping, so files whose chains began on the same
            // calendar day share one key.
            final List<Long> salFiles = bsedAndSalFileDynMap.computeIfAbsent(SWCDateTimeUtils.getDateWithoutTime(lastBsed).getTime(), obj -> Lists.newArrayListWithExpectedSize(10));
            salFiles.add(entry.getKey());
        }
        // An empty map means no history row passed the paystatus and primary-flag checks.
        if (CollectionUtils.isEmpty(bsedAndSalFileDynMap)) {
            LOGGER.info("[coord]bsedAndSalFileDynMap is empty");
            return Optional.empty();
        }
        // Sorts the day keys newest first, so index 0 holds the latest start day of a continuous
        // chain.
        ArrayList<Long> dateList = Lists.newArrayList(bsedAndSalFileDynMap.keySet());
        dateList.sort((o1, o2) -> (o1 < o2) ? 1 : -1);
        // Every boid whose chain began on that latest day is chosen, so one call can return
        // several files.
        List<Long> fileBoids = bsedAndSalFileDynMap.get(dateList.get(0));
        // Boids are looked up among the current versions keyed by id; boids with no current
        // version there are dropped, so the list may be empty even though a day was chosen.
        List<DynamicObject> fileDyns = fileBoids
                .stream().map(obj -> boidFileMap.get(obj)).filter(obj -> obj != null).collect(Collectors.toList());
        LOGGER.info("[coord]maxbsed = {}, fileBoids = {}, fileDyns.size = {}",
                    new Date(dateList.get(0)), fileBoids, fileDyns.size());
        return Optional.of(fileDyns);
    }

    public static Map<String, Object> saveBizObject(DynamicObject verifBill, CoordBizContext context){
        // A null bill stops the run with a KDBizException before any remote call is made.
        validateNotNull(verifBill,
                ResManager.loadKDString("核定单为空，无法进行薪资档案协作。",
                        "SalaryFileCoordHelper_4", "swc-hsas-business"));
        //调用人事信息协同跨产品服务，将数据转化成MAP<实体标识，对象>
        Map<String, Map<String, Object>> entityDataMap = (Map<String, Map<String, Object>>)
                SWCMServiceUtils.invokeSWCService("hpdi",
                        "HpdiEmployeeCoordSubService",
                        "resolveVerifBilLToMap",
                        new Object[]{verifBill});
        // The bill id is read only for the log lines below.
        long verifBillId = verifBill.getLong("id");
        // When the remote service resolves the bill to no entity data at all, the call counts as
        // success with nothing saved.
        if(CollectionUtils.isEmpty(entityDataMap)){
            LOGGER.info("[coord][verifBillId={}] saveBizObject entityDataMap is empty", verifBillId);
            return success(null);
        }

        /************************通用数据 BEGIN*******************************/
        SalaryCoordContext salaryCoordContext = createSalaryCoordContex(verifBill, entityDataMap);

        /****************************业务处理 BEGIN******************************/
        //所有数据准备完毕后，特殊处理薪酬档案相关处理逻辑
        SalaryFileDataCoordHandler salaryFileHandler = createSalaryFileHandler(entityDataMap, salaryCoordContext);
        // The handler works out the new salary file and the policy during init; both are passed
        // unchanged to every fireEvent stage below.
        DynamicObject newSalaryFile = salaryFileHandler.getNewSalaryFile();
        // The policy also reaches EmployeeUniqueConflictHandler instances through fireEvent.
        SalaryFileDataCoordHandler.SalaryFileCoordPolicyEnum policy = salaryFileHandler.getPolicy();


        //Step1 点击保存操作之前，触发事件和策略模式
        Map<String, Object> result = fireEvent(CoordBizContext.CoordBizStage.BEFORE_OPERATE,
                verifBill, entityDataMap, newSalaryFile, context, policy);

        // Stops before any transaction is opened when a BEFORE_OPERATE handler fails or the policy
        // is NO_DEAL. In the NO_DEAL case the stage result is returned as it is, which may be a
        // success.
        if(!MapUtils.getBoolean(result, "success", Boolean.FALSE)
                || policy == SalaryFileDataCoordHandler.SalaryFileCoordPolicyEnum.NO_DEAL){
            LOGGER.info("[coord][verifBillId={}] saveBizObject BEFORE_OPERATE error", verifBillId);
            return result;
        }

        /************************合并子实体handler BEGIN *****************/

        List<IHsasCoordDataHandler> handlerList = createSubEntityHandlerList(verifBill, entityDataMap, salaryCoordContext);
        /************************合并子实体handler END *****************/

        //开始保存数据
        TXHandle tx = TX.requiresNew();
        // isSuccess is set only after every step in the try has passed; the finally block rolls
        // back whenever it is still false, so each early return inside the try also discards the
        // writes.
        boolean isSuccess = false;
        List<String> messageList = new ArrayList<>(10);
        try {
            //Step2 开始保存时，触发事件和策略模式
            result = fireEvent(CoordBizContext.CoordBizStage.BEGIN_OPERATE,
                    verifBill, entityDataMap, newSalaryFile, context, policy);

            // A failure at BEGIN_OPERATE returns the handler's result, and the transaction is
            // rolled back through the finally block.
            if(!MapUtils.getBoolean(result, "success", Boolean.FALSE)){
                LOGGER.info("[coord][verifBillId={}] saveBizObject BEGIN_OPERATE error", verifBillId);
                return result;
            }

            //保存薪酬档案
            // Step3 调用Handler的saveOrUpdate
            Map<String, Object> tempResult = salaryFileHandler.saveOrUpdateData(null);

            addMessage(messageList, tempResult);
            // The salary file must save before the other entities, because its successId is passed
            // to each sub-entity handler.
            if (!MapUtils.getBoolean(tempResult, "success", Boolean.FALSE)) {
                LOGGER.info("[coord][verifBillId={}]  salaryFileHandler.saveOrUpdateData error", verifBillId);
                return error(null, messageList.stream().collect(Collectors.joining(System.lineSeparator())));
            }
            //保存其他方法
            Map<String, Object> data = (Map<String, Object>) MapUtils.getMap(tempResult, "data");
            // successId is read from the data map of the salary-file result and may be null if the
            // handler does not set it.
            Long successId = MapUtils.getLong(data, "successId");

            // Handlers run in ascending getOrder order, and the first failure stops the loop and
            // returns every message gathered so far, joined by line separators.
            for(IHsasCoordDataHandler handler : handlerList){
                LOGGER.info("[coord][verifBillId={}]  before {} saveOrUpdateData", verifBillId, handler.getClass().getName());

                tempResult = handler.saveOrUpdateData(successId);
                addMessage(messageList, tempResult);
                if (!MapUtils.getBoolean(tempResult, "success", Boolean.FALSE)) {
                    LOGGER.info("[coord][verifBillId={}]  after {} saveOrUpdateData error", verifBillId, handler.getClass().getName());
                    return error(null, messageList.stream().collect(Collectors.joining(System.lineSeparator())));
                }
            }
            //Step4 保存结束时，触发事件和策略模式
            result = fireEvent(CoordBizContext.CoordBizStage.END_OPERATE,
                    verifBill, entityDataMap, newSalaryFile, context, policy);
            // END_OPERATE still runs inside the transaction, so a failure here undoes the salary
            // file and every sub-entity save.
            if(!MapUtils.getBoolean(result, "success", Boolean.FALSE)){
                LOGGER.info("[coord][verifBillId={}] saveBizObject END_OPERATE error", verifBillId);
                return result;
            }

            // Only this assignment lets the finally block commit rather than roll back.
            isSuccess = true;
        } catch (Exception ex) {
            LOGGER.error("[coord][verifBillId={}] saveBizObject save salary file error.", verifBillId, ex);
            // The error message includes the request trace id and the exception text so it can be
            // matched to the server log.
            tx.markRollback();
            return error(null, ResManager.loadKDString("处理薪资档案失败：（traceId:{0}）{1}",
                            "SalaryFileCoordHelper_1", "swc-hsas-business",
                            RequestContext.get().getTraceId(), ex.getMessage()));
        } finally {
            // Covers every early return in the try block as well as the exception path.
            if (!isSuccess) {
                tx.markRollback();
            }
            tx.close();
        }
        //Step5 保存后，触发事件和策略模式
        result = fireEvent(CoordBizContext.CoordBizStage.AFTER_OPERATE,
                verifBill, entityDataMap, newSalaryFile, context, policy);

        // AFTER_OPERATE runs after the transaction has closed, so its failure cannot undo the
        // save; its message is only added and the overall result stays success.
        if(!MapUtils.getBoolean(result, "success", Boolean.FALSE)){
            LOGGER.info("[coord][verifBillId={}] saveBizObject AFTER_OPERATE error", verifBillId);
            messageList.add(MapUtils.getString(result, "message"));
        }
        // The returned message joins every non-empty handler message with line separators.
        return success(null, messageList.stream().collect(Collectors.joining(System.lineSeparator())));
    }

    private static SalaryCoordContext createSalaryCoordContex(DynamicObject verifBill,
                                                              Map<String, Map<String, Object>> entityDataMap) {
        SalaryCoordContext salaryCoordContext = new SalaryCoordContext();
        // Each related record is loaded and checked in turn (employee, assignment, rule
        // parameters, position relation), and the first one missing aborts with its own localised
        // message.
        DynamicObject employee =
                queryDataById("hsbs_employee", verifBill.getLong("coordruleparam.employee.id"));
        validateNotNull(employee,
                ResManager.loadKDString("核定单上员工为空，无法进行薪资档案协作。",
                        "SalaryFileCoordHelper_2", "swc-hsas-business"));
        //获取最新数据、员工、组织分配、协核规则
        DynamicObject assignment =
                queryDataById("hsbs_assignment", verifBill.getLong("assignment.id"));
        validateNotNull(assignment,
                ResManager.loadKDString("核定单上组织分配为空，无法进行薪资档案协作。",
                        "SalaryFileCoordHelper_3", "swc-hsas-business"));
        DynamicObject coordRuleParam =
                queryDataById("hpdi_empcoordruleparam", verifBill.getLong("coordruleparam.id"));
        validateNotNull(coordRuleParam,
                ResManager.loadKDString("核定单上协作规则参数为空，无法进行薪资档案协作。",
                        "SalaryFileCoordHelper_5", "swc-hsas-business"));
        DynamicObject empPosOrgRel =
                queryDataById("hsbs_empposorgrel", verifBill.getLong("empposorgrel.id"));
        validateNotNull(empPosOrgRel,
                ResManager.loadKDString("核定单上关联任职为空，无法进行薪资档案协作。",
                        "SalaryFileCoordHelper_6", "swc-hsas-business"));

        // These four loaded records are shared by every handler through the context.
        salaryCoordContext.setEmpPosOrgRel(empPosOrgRel);
        salaryCoordContext.setEmployee(employee);
        salaryCoordContext.setAssignment(assignment);
        salaryCoordContext.setCoordRuleParam(coordRuleParam);

        // Change category, change event and effective time come from the rule parameters on the
        // bill, not from the reloaded coordRuleParam record.
        salaryCoordContext.setChgCategoryId(verifBill.getLong("coordruleparam.chgcategory_z.id"));
        salaryCoordContext.setChgEventId(verifBill.getLong("coordruleparam.chgevent_z.id"));
        salaryCoordContext.setEffectTime(verifBill.getDate("coordruleparam.effecttime_z"));
        salaryCoordContext.setVerifBill(verifBill);
        // The version override policy is taken from the bill's coordination business object.
        salaryCoordContext.setVersionOverridePolicy(verifBill.getString("coordbizobject.versioncovertype"));
        // These policies come from the hsas_extraparam entry of the resolved data, with defaults
        // when it is absent.
        salaryCoordContext.setUpdatePaySetting(getUpdatePaySetting(entityDataMap));
        salaryCoordContext.setNonPrimaryAssignmentPolicy(getNonPrimaryAssignmentPolicy(entityDataMap));
        salaryCoordContext.setNonPrimaryEmpPosPolicy(getNonPrimaryEmpPosPolicy(entityDataMap));
        LOGGER.info("[coord][verifBillId={}] employeeId={}, assignmentId={}, empPosOrgRelId={}, versionOverridePolicy={}, updatePaySetting={}, nonPrimaryAssignmentPolicy={}",
                verifBill.getLong("id"), employee.getLong("id"), assignment.getLong("id"),
                empPosOrgRel.getLong("id"), salaryCoordContext.getVersionOverridePolicy(),
                salaryCoordContext.getUpdatePaySetting(),
                salaryCoordContext.getNonPrimaryAssignmentPolicy());
        return salaryCoordContext;
    }

    /**
     * 撤销本次跨产品协同操作
     *
     * @param verifBill
     * @return
     */
    public static Map<String, Object> revokeSalaryFile(DynamicObject verifBill, CoordBizContext context) {
        // Works on the employee, not on a single assignment, so every current salary file of that
        // employee is affected.
        long verifyBillId = verifBill.getLong("id");
        long employeeId = verifBill.getLong("coordruleparam.employee.id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Loads the current versions whose status is not "E"; all of them are passed to the delete
        // operation.
        DynamicObject[] querySalaryFile = helper.load(
                SWCEntityServiceHelper.getSelectProperties("hsas_salaryfile")
                , new QFilter[]{
                        new QFilter("employee.id", "=", employeeId),
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("status", "!=", "E")
                });

        // 删除最新版本数据
        OperateOption opOption = OperateOption.create();
        // These option variables mark the operation as coming from coordination with this bill,
        // and the skip flags turn off data-permission checks for this run.
        opOption.setVariableValue("isFromCoord", "true");
        opOption.setVariableValue("verifBill", String.valueOf(verifyBillId));
        opOption.setVariableValue("ishasright", "true");
        // 跳过数据权限校验
        opOption.setVariableValue("skipCheckDataPermission", "true");
        opOption.setVariableValue("skipCheckSpecialDataPermission", "true");

        // The operation is invoked locally on the loaded objects, not through the form layer.
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult saveOpResult = operationService
                .localInvokeOperation("donothing_delete", querySalaryFile, opOption);
        List<String> errorLog = new ArrayList<>(10);
        // On failure, each error or validation entry becomes one line of the returned message.
        if (!saveOpResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = saveOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            String message = saveOpResult.getMessage();
            // The overall operation message is used only when no detailed entries exist.
            if (CollectionUtils.isEmpty(errorLog)) {
                errorLog.add(message);
            }
            LOGGER.info("[coord][verifBillId={}]: local Invoke salaryfile save Operation error. msg = {}", verifyBillId, errorLog);
            return error(null, errorLog.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        // The data map carries the primary keys the operation reported as processed under
        // successIds.
        return success(ImmutableMap.of("successIds", saveOpResult.getSuccessPkIds()));
    }


    private static void addMessage(List<String> messageList, Map<String, Object> result) {
        // Null or empty messages are skipped, so the joined text never has blank lines from silent
        // handlers.
        String message = MapUtils.getString(result, "message");
        if (SWCStringUtils.isEmpty(message)) {
            return;
        }
        messageList.add(message);
    }

    private static Map<String, Object> fireEvent(CoordBizContext.CoordBizStage stage,
                                                 DynamicObject verifBill,
                                                 Map<String, Map<String, Object>> paramsOfEntity,
                                                 DynamicObject salaryFile,
                                                 CoordBizContext context,
                                                 SalaryFileDataCoordHandler.SalaryFileCoordPolicyEnum policy) {
        // The stage handlers come from the caller's CoordBizContext; with none registered the
        // stage passes at once.
        List<CoordBizSaveHandler> handlers = context.handlersOf(stage);
        if(CollectionUtils.isEmpty(handlers)){
            return success(null);
        }
        try{
            for(CoordBizSaveHandler handler : handlers){
                // Only this handler type receives the salary-file policy before it runs.
                if (handler instanceof EmployeeUniqueConflictHandler) {
                    EmployeeUniqueConflictHandler conflictHandler = (EmployeeUniqueConflictHandler) handler;
                    conflictHandler.setPolicy(policy);
                }
                Map<String, Object> handle;
                LOGGER.info("[coord] fireEvent handler class = {}", handler.getClass().getName());
                // ImmutableMap.of rejects a null value, so a null salary file throws here and the
                // catch below turns that into an error result.
                handle = handler.handle(
                        ImmutableMap.of("hsas_salaryfile", salaryFile),
                        paramsOfEntity,
                        verifBill,
                        context);
                LOGGER.info("[coord] fireEvent handler result = {}, message = {}",
                        MapUtils.getString(handle, "success"), MapUtils.getString(handle, "message"));
                // Handlers run in list order and the first one that does not report success stops
                // the stage; a missing success key counts as failure.
                if(!MapUtils.getBoolean(handle, "success", Boolean.FALSE)){
                    return error(null,
                            MapUtils.getString(handle, "message"));
                }
            }
        }catch (Exception ex){
            // Any exception from a handler becomes an error result with the exception message, so
            // callers never see it thrown.
            LOGGER.error("[coord] fireEvent handler.", ex);
            return error(null, ex.getMessage());
        }
        return success(null);
    }

    /********************************隐式过滤 BEGIN********************************/

    public static Map<String, List<QFilter>> matchFilesForField(List<String> fullFiledKeys,
                                                                Long orgId, String ctrlStrategy,
                                                                CoordBizFieldFilterGenerator generator,
                                                                String appId){
        // A null or empty key list gives an empty map, and the caller gets no extra filters.
        if(CollectionUtils.isEmpty(fullFiledKeys)){
            return Collections.emptyMap();
        }
        // Every requested key gets an entry; keys that neither filter method knows map to an empty
        // list.
        Map<String, List<QFilter>> result = new HashMap<>(fullFiledKeys.size() * 2);
        for(String fullFiledKey : fullFiledKeys){
            // The strategy is fixed for the whole call, so all keys use the same branch.
            if (PRIVATE_CTRL_STRATEGY.equals(ctrlStrategy)) {
                result.put(fullFiledKey, getPrivateFilter(fullFiledKey, orgId));
            } else {
                result.put(fullFiledKey, getNonPrivateFilter(fullFiledKey, orgId, appId));
            }
        }
        return result;
    }

    private static List<QFilter> getPrivateFilter(String param, Long orgId){
        // Keys are lower-cased with Locale.ROOT, so the match ignores case and does not depend on
        // the server locale.
        switch(param.toLowerCase(Locale.ROOT)){
            // Payroll groups are limited to the given organisation and to enabled records with
            // valid status.
            case "hsas_salaryfile.payrollgroup.id":
                return Arrays.asList(
                        new QFilter("org", "=", orgId),
                        HrDataCoordBizService.getEnableQFilter()
                        ,HrDataCoordBizService.getStatusQFilter()
                );
            // Employee groups use the coordination service's group filter for the hsas app, with
            // no organisation condition.
            case "hsas_salaryfile.empgroup.id":
                return Collections.singletonList(
                        HrDataCoordBizService.getEmpGroupQfilter("hsas")
                );
            case "hsas_salaryfile.salarycalcstyle.id":
                // The allowed calculation styles are read up front and passed on as an id list,
                // because the base-data filter applies to hsas_salarycalcstyle rather than to the
                // field being filtered.
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
                DynamicObject[] dynamicObjects = orm.queryOriginalArray("id",
                        new QFilter[]{
                                SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle", orgId),
                                HrDataCoordBizService.getEnableQFilter(),
                                HrDataCoordBizService.getStatusQFilter()
                        }
                );
                // A null query result gives a 1 = 2 condition, which no row satisfies, so no style
                // can be picked.
                if (dynamicObjects == null) {
                    return Collections.singletonList(
                            new QFilter("1", "=", 2)
                    );
                }
                // An empty array yields an "in" filter over an empty id list.
                return Collections.singletonList(
                        new QFilter("id", "in",
                                Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList()))
                );
        }
        // Keys other than the three above get no filters.
        return Collections.emptyList();
    }

    private static List<QFilter> getNonPrivateFilter(String param, Long orgId, String appId){
        // The organisations allowed to the current user for hsas_salaryfile in the given app
        // decide the filters below; orgId is not used in this branch.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, "hsas_salaryfile");
        boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
        // A 1 = 1 condition matches every row and stands in for the organisation check when the
        // user has rights on all organisations.
        QFilter all = new QFilter("1", "=", 1);
        switch(param.toLowerCase(Locale.ROOT)){
            case "hsas_salaryfile.payrollgroup.id":
                // Reads the same flag that was read above, so it does not change the result.
                isAllOrgPermission = permOrgs.hasAllOrgPerm();

                return Arrays.asList(
                        isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs()),
                        HrDataCoordBizService.getEnableQFilter()
                        ,HrDataCoordBizService.getStatusQFilter()
                );
            case "hsas_salaryfile.empgroup.id":
                // Employee groups are limited to the business field in PAYROLL_BIZ_TYPE,
                // regardless of organisation rights.
                return Arrays.asList(
                        new QFilter("bussinessfield", "=", PAYROLL_BIZ_TYPE),
                        HrDataCoordBizService.getEnableQFilter(),
                        HrDataCoordBizService.getStatusQFilter()
                );
            case "hsas_salaryfile.salarycalcstyle.id":
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
                // With full organisation rights every enabled, valid style is allowed; otherwise
                // the base-data filter is built from the permitted organisations.
                DynamicObject[] dynamicObjects = orm.queryOriginalArray("id",
                        new QFilter[]{
                                isAllOrgPermission ? all :
                                        SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle",
                                                permOrgs.getHasPermOrgs(), true),
                                HrDataCoordBizService.getEnableQFilter(),
                                HrDataCoordBizService.getStatusQFilter()
                        }
                );
                // As in the private branch, a null result gives a 1 = 2 condition, so no style can
                // be picked.
                if (dynamicObjects == null) {
                    return Collections.singletonList(
                            new QFilter("1", "=", 2)
                    );
                }
                return Collections.singletonList(
                        new QFilter("id", "in",
                                Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList()))
                );
        }
        // Unknown keys add no filters.
        return Collections.emptyList();
    }

    public static String getNonPrimaryAssignmentPolicy(Map<String, Map<String, Object>> verifBillData){
        // Defaults to "2" when the bill's extra parameters leave unpriassignrule empty.
        return getExtraParamVal(verifBillData, "unpriassignrule", "2");
    }

    public static String getNonPrimaryEmpPosPolicy(Map<String, Map<String, Object>> verifBillData){
        // Defaults to "2" when unpriempposrule is empty.
        return getExtraParamVal(verifBillData, "unpriempposrule", "2");
    }

    public static String getSameEmpPosRule(Map<String, Map<String, Object>> verifBillData) {
        // Defaults to "1" when sameempposrule is empty.
        return getExtraParamVal(verifBillData, "sameempposrule", "1");
    }

    /**
     * 获取自定义参数值，为空时返回默认值
     *
     * @param verifBillData 核定单数据
     * @param field 自定义参数键
     * @param defaultVal 默认值
     */
    private static String getExtraParamVal(Map<String, Map<String, Object>> verifBillData, String field, String defaultVal) {
        // A missing hsas_extraparam entry is read as an empty map, so every field falls back to
        // its default.
        Map<String, Object> extParam = (Map<String, Object>)
                MapUtils.getMap(verifBillData, "hsas_extraparam", Collections.emptyMap());
        String value = MapUtils.getString(extParam, field);
        // Both null and empty strings count as absent.
        if (SWCStringUtils.isEmpty(value)) {
            return defaultVal;
        }
        return value;
    }

    /**
     * 获取是否更新定薪设置参数，为空时默认为"2"
     *
     * @param verifBillData
     * @return
     */
    private static String getUpdatePaySetting(Map<String, Map<String, Object>> verifBillData) {
        // Works the same way as getExtraParamVal with the field updatepayset and the default "2".
        Map<String, Object> extraParam = (Map<String, Object>) MapUtils.getMap(verifBillData,
                "hsas_extraparam",
                Collections.emptyMap());
        String updatePaySetting = MapUtils.getString(extraParam, "updatepayset");
        // Both null and empty values give the default "2".
        if(SWCStringUtils.isEmpty(updatePaySetting)){
            updatePaySetting = "2";
        }
        return updatePaySetting;
    }

    /**
     * 通用基础方法
     */
    public static void validateTrue(boolean condition, String msg) {
        // Throws the business exception with the given message when the condition is false; the
        // method returns nothing.
        if (!condition) throw new KDBizException(msg);
    }

    public static void validateNotNull(Object object, String msg) {
        // Only null is rejected; empty strings or collections pass.
        if (Objects.isNull(object)) throw new KDBizException(msg);
    }
    /**
     * Callers test "success" with MapUtils.getBoolean and a FALSE default, so only maps built here
     * or carrying that key count as success.
     */
    public static Map<String, Object> success(Object data){
        Map<String,Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * Same as success(data), with a message that saveBizObject passes back to its caller.
     */
    public static Map<String, Object> success(Object data, String msg){
        Map<String,Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        result.put("message", msg);
        return result;
    }

    /**
     * success is FALSE; the message carries the joined or localised error text built by the
     * caller.
     */
    public static Map<String, Object> error(Object data, String msg){
        Map<String,Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        result.put("data", data);
        result.put("message", msg);
        return result;
    }
}
