/*
 * Fills each payroll calculation person row in place with salary file data and with the ids of the
 * employee-related snapshot records in force between startDate and endDate. generateCalPerson
 * first calls matchSalaryFile, which fills the id lists that batchGetFileData's queries filter on.
 * Those queries load every snapshot kind into maps keyed by source, assignment or employee id. The
 * fill methods then read the last entry of each group. Rows without a salary file fall back to the
 * employee's primary assignment and get a second, assignment-keyed query pass. Each snapshot that
 * is used is recorded in snapDataMap by its detail entity number.
 */
package kd.swc.hsas.business.calresult.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 薪酬核算人员生成服务，为薪酬核算人员添加快照信息
 */
public class CalPersonGenerateService {

    private static final Log logger = LogFactory.getLog(CalPersonGenerateService.class);

    /**
     * Together with endDate this bounds the calculation window; most snapshot and file-version
     * queries keep only records whose period overlaps [startDate, endDate].
     */
    private Date startDate;

    private Date endDate;

    /**
     * Only salary files belonging to this payroll group are matched in matchSalaryFile.
     */
    private long payRollGrpId;

    /**
     * These rows are never copied: every set call writes straight into the objects the caller
     * passed in.
     */
    private List<DynamicObject> calPersonList;

    /**
     * Matched against the salary file's employee.id, the employee entity's boid and the
     * assignment's employee, so all three must share one id space.
     */
    private List<Long> employeeIdList;

    private List<Long> salaryFileBoIds = new ArrayList<>(10);

    /**
     * Filled by matchSalaryFile with each chosen file version's position-org relation id;
     * getEmpposorgrel later matches these ids against snapdet.sourceid.
     */
    private List<Long> empposorgrelIds = new ArrayList<>(10);

    /**
     * Filled by matchSalaryFile with each chosen file version's assignment id; these ids are the
     * keys for the job relation query in getEmpjobrel(List).
     */
    private List<Long> assignmentIds = new ArrayList<>(10);

    /**
     * Keyed by snapdet.sourceid, which equals the salary file's empposorgrel.id, so fillFileInfo
     * can look it up straight from the file version.
     */
    private Map<Long, List<DynamicObject>> empposorgrelMap;

    /**
     * 员工主任职map key:员工id value:主任职id
     */
    private Map<Long, Long> employeeAssignmentMap;

    /**
     * Keyed by employee boid; each list holds the rows that pass the current-history filter for
     * that employee.
     */
    private Map<Long, List<DynamicObject>> employeeMap;

    /**
     * Keyed by assignment id, with each list in ascending start date order, so later indexes are
     * later periods.
     */
    private Map<Long, List<DynamicObject>> empjobrelMap;

    /**
     * Keyed by snapdet.employee.id rather than an assignment, since entry snapshots are looked up
     * per employee.
     */
    private Map<Long, List<DynamicObject>> empentrelMap;

    /**
     * This map and the two below are keyed by primary assignment id, because their queries filter
     * on mainAssignmentIds.
     */
    private Map<Long, List<DynamicObject>> trialperiodMap;

    private Map<Long, List<DynamicObject>> terminationinfoMap;

    private Map<Long, List<DynamicObject>> perserlenMap;

    /**
     * Replaced wholesale by getMainAssignment, which must run before the probation, service length
     * and termination queries that read it.
     */
    private List<Long> mainAssignmentIds = new ArrayList<>(10);

    /**
     * 使用过的快照记录数据Map key：实体编码 value:<快照id，快照明细id>
     */
    private Map<String,Map<Long,List<Long>>> snapDataMap  = new NullableConcurrentHashMap(16, true);


    /**
     * Only stores the arguments; no query runs until generateCalPerson is called.
     */
    public CalPersonGenerateService(List<DynamicObject> calPersonList, List<Long> employeeIdList,
                                    long payRollGrpId, Date startDate, Date endDate){
        this.calPersonList = calPersonList;
        this.employeeIdList = employeeIdList;
        this.payRollGrpId = payRollGrpId;
        this.startDate = startDate;
        this.endDate = endDate;
    }



    /**
     * 生成薪酬核算人员
     */
    public void generateCalPerson(){
        // 筛选方案指定的薪资档案
        Map<Long, DynamicObject> salaryFileMap = matchSalaryFile();
        // 批量查询数据
        batchGetFileData();
        DynamicObject salaryFileVObj = null;
        // May hold null entries: an employee with no primary assignment yields a null from
        // employeeAssignmentMap.
        List<Long> asssigmentIdsFromWithoutFileData = new ArrayList<>(calPersonList.size());
        //缺少薪资档案的核算人员分录行集合
        List<DynamicObject> withoutFileDatas = new ArrayList<>(calPersonList.size());
        // 封装快照信息
        for (DynamicObject calPerson : calPersonList) {
            // Salary files are keyed by employee id, so each employee gets at most one file
            // version.
            salaryFileVObj = salaryFileMap.get(calPerson.getLong("employee.id"));
            if (salaryFileVObj != null){
                fillFileInfo(calPerson,salaryFileVObj);
            }else{
                //缺省主任职的id
                Long mainAssignmentId = employeeAssignmentMap.get(calPerson.getLong("employee.id"));
                // With no salary file, the row's assignment falls back to the employee's primary
                // assignment, which may be null.
                calPerson.set("assignment",mainAssignmentId);
                asssigmentIdsFromWithoutFileData.add(mainAssignmentId);
                withoutFileDatas.add(calPerson);
            }
            // Runs for every row, with or without a file, because the employee, entry, probation,
            // service length and termination snapshots depend only on the employee and the primary
            // assignment.
            fillEmployeeInfo(calPerson, calPerson.getLong("employee.id"));
        }
        // When every row matched a salary file, the second query pass is skipped entirely.
        if(CollectionUtils.isEmpty(asssigmentIdsFromWithoutFileData)){
            return;
        }
        //为缺省档案信息的核算人员分录行填充任职信息
        List<Long> empstageIds = new ArrayList<>(asssigmentIdsFromWithoutFileData.size());
        // empstageIds starts empty and is filled by this call; the next line passes it as a
        // filter, so the two calls must stay in this order.
        Map<Long, List<DynamicObject>>  empPosOrgRelMap = this.getEmpPosOrgRel(asssigmentIdsFromWithoutFileData,empstageIds);
        // This local map is keyed as assignmentId_empstageId and hides the field of the same name,
        // which is keyed by assignment id alone.
        Map<String, List<DynamicObject>>  empjobrelMap = this.getEmpjobrel(asssigmentIdsFromWithoutFileData,empstageIds);
        for (DynamicObject calPerson : withoutFileDatas) {
            fillEmpPosOrgRelInfo(calPerson,empPosOrgRelMap,empjobrelMap);
        }

    }

    /**
     * 为缺少薪资档案的核算人员填充任职快照信息
     * @param calPerson
     * @param empPosOrgRelMap
     * @param empjobrelMap
     */
    private void fillEmpPosOrgRelInfo(DynamicObject calPerson,  Map<Long, List<DynamicObject>> empPosOrgRelMap, Map<String, List<DynamicObject>> empjobrelMap) {
        // Set by generateCalPerson to the primary assignment id just before this call; it may be
        // null there, and getLong then returns 0.
        long assignmentId = calPerson.getLong("assignment");
        // 任职关系快照明细id
        Long empposorgrelsndetId = 0L;
        // 任职关系快照id
        Long empposorgrelsnapId = 0L;
        // 员工任职经历快照明细id
        Long empjobrelsndetId = 0L;
        // 员工任职经历快照id
        Long empjobrelsnapidId = 0L;
        // The list is ordered primary first, then latest start date, then latest end date, so
        // index 0 is the preferred relation within the window.
        List<DynamicObject> empPosOrgRelList = empPosOrgRelMap.get(assignmentId);
        //任职经历顺序号
        int orgrelSeq = 0;
        //任职阶段
        Long empstageId = 0L;
        if(CollectionUtils.isNotEmpty(empPosOrgRelList)){
            DynamicObject  empPosOrgRel = empPosOrgRelList.get(0);
            empposorgrelsndetId =empPosOrgRel.getLong("snapdet.id");
            empposorgrelsnapId = empPosOrgRel.getLong("snapid");
            orgrelSeq = empPosOrgRel.getInt("snapdet.orgrelseq");
            empstageId = empPosOrgRel.getLong("snapdet.empstage.id");
        }
        // A stage id of 0 means no position-org snapshot was found or it carries no stage, so no
        // job relation is searched and its ids stay 0.
        if(empstageId != 0){
            // The key joins assignment and stage, for example assignment 1001 in stage 55 gives
            // "1001_55"; within it the row with the same orgrelseq as the chosen relation is
            // picked.
            DynamicObject  empjobrel = getLastEmpJobRelData(empjobrelMap.get(assignmentId+"_"+empstageId), orgrelSeq);
            if (empjobrel != null){
                empjobrelsndetId = empjobrel.getLong("snapdet.id");
                empjobrelsnapidId = empjobrel.getLong("snapid");
            }
        }
        // Unlike fillFileInfo, nothing here is recorded through setUsedSnapRel.
        calPerson.set("empposorgrelsndet",empposorgrelsndetId);
        calPerson.set("empposorgrelsnapid",empposorgrelsnapId);
        calPerson.set("empjobrelsndet",empjobrelsndetId);
        calPerson.set("empjobrelsnapid",empjobrelsnapidId);
    }


    private Map<Long, List<DynamicObject>> getEmpPosOrgRel(List<Long> assignmentIds, List<Long> empstageIds){
        // This order is what lets fillEmpPosOrgRelInfo take the first element of each group as the
        // best match.
        String orderBy = "snapdet.isprimary desc,snapdet.startdate desc,snapdet.enddate desc";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrelsnrel");
        QFilter qFilter = new QFilter("snapdet.assignment", "in", assignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("snapdet.isdeleted","=","0");
        qFilter.and("latest", "=", "1");
        // Keeps relations that overlap the window: they start by endDate and either end on or
        // after startDate or have no end date.
        qFilter.and(new QFilter("snapdet.startdate","<=",endDate));
        QFilter endDateFilter = new QFilter("snapdet.enddate",">=",startDate);
        endDateFilter.or(QFilter.isNull("snapdet.enddate"));
        qFilter.and(endDateFilter);
        String selectProperties = "id,snapid,snapdet.sourceid,snapdet.id,snapdet.orgrelseq,snapdet.empstage.id,snapdet.assignment.id,snapdet.startdate,snapdet.enddate";
        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter},orderBy);
        // Stage ids are added without filtering out zero and may repeat; they feed the stage
        // filter of getEmpjobrel(List, List).
        empstageIds.addAll((Collection) empPosOrgRels.stream().map(empPosRogRel -> empPosRogRel.getLong("snapdet.empstage.id")).collect(Collectors.toList()));
        // Groups by assignment id; the ordering from the query carries into each group's list.
        return (Map) empPosOrgRels.stream().collect(Collectors.groupingBy(empPosOrgRel -> empPosOrgRel.getLong("snapdet.assignment.id")));
    }



    /**
     * Unlike the private overload, this one takes its assignment ids as an argument and groups by
     * assignment plus stage.
     */
    public Map<String, List<DynamicObject>> getEmpjobrel(List<Long> assignmentIds, List<Long> empstageIds){
        // 查询快照
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empjobrelsnrel");
        QFilter qFilter = new QFilter("snapdet.assignment", "in", assignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        // Always applied, even when empstageIds is empty, unlike the private overload, which
        // leaves the condition out in that case.
        qFilter.and("snapdet.empstage.id","in", empstageIds);
        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate","<=",endDate));
        qFilter.and(new QFilter("snapdet.enddate",">=",startDate));
        String selectProperties = "id,snapid,snapdet.id,snapdet.startdate,snapdet.enddate,snapdet.assignment.id,snapdet.orgrelseq,snapdet.empstage.id";
        DynamicObjectCollection empjobrels = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter}, "snapdet.assignment.id,snapdet.startdate");
        // An empty result yields an empty map, so every lookup misses and the job relation ids
        // stay 0.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(empjobrels)) {
            return new HashMap<>(0);
        }
        // Each group stays in ascending start date order within an assignment, which
        // getLastEmpJobRelData relies on when it scans backwards.
        return (Map) empjobrels.stream().collect(Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id") + "_" + o.getLong("snapdet.empstage.id")));
    }


    /**
     * 为核算人员分录行赋值员工指定快照日期内的人员数据快照
     * @param newObj 核算人员分录行
     * @param employeeId 员工内码ID
     */
    private void fillEmployeeInfo(DynamicObject newObj, Long employeeId){
        // 员工编号
        String empnumber = null;
        // 员工姓名
        String name = null;
        // Every snapshot id defaults to 0 and the number and name to null, so a missing snapshot
        // still overwrites the row's field rather than leaving an older value.
        Long employeevId = 0L;
        // 员工入职快照明细id
        Long empentrelsndetId = 0L;
        // 员工入职快照id
        Long empentrelsnapId = 0L;
        // 员工试用期快照明细id
        Long trialperiodsndetId = 0L;
        // 员工试用期快照id
        Long trialperiodsnapId = 0L;
        // 司龄快照明细id
        Long perserlensndetId = 0L;
        // 司龄快照id
        Long perserlensnapId = 0L;
        // 离职快照明细id
        Long terminationinfosndetId =0L;
        // 离职快照id
        Long terminationinfosnapId = 0L;


        // 填充员工姓名、编号、版本id
        DynamicObject employee = getLastDy(employeeMap.get(employeeId));
        // getLastDy takes the last row of the employee's group as the version used.
        if(employee != null){
            empnumber = employee.getString("empnumber");
            employeevId = employee.getLong("sourcevid");
            name = employee.getString("name");
        }

        // 填充入职快照明细id、快照id
        DynamicObject empentrel = getLastDy(empentrelMap.get(employeeId));
        if(empentrel != null){
            empentrelsndetId = empentrel.getLong("snapdet.id");
            empentrelsnapId = empentrel.getLong("snapid");
            //添加快照记录到已使用集合
            setUsedSnapRel(empentrelsndetId,empentrelsnapId,"hsbs_empentrelsndet");
        }
        // 填充试用快照明细id、快照id
        Long  mainAssignmentId = employeeAssignmentMap.get(employeeId);
        // A null primary assignment id just misses in these HashMap lookups, so the three
        // assignment-based snapshots stay 0.
        DynamicObject trialperiod = getLastDy(trialperiodMap.get(mainAssignmentId));
        if(trialperiod != null){
            trialperiodsndetId = trialperiod.getLong("snapdet.id");
            trialperiodsnapId = trialperiod.getLong("snapid");
            setUsedSnapRel(trialperiodsndetId,trialperiodsnapId,"hsbs_trialperiodsndet");
        }
        // 填充司龄快照明细id、快照id
        DynamicObject perserlenv = getLastDy(perserlenMap.get(mainAssignmentId));
        if(perserlenv != null){
            perserlensndetId = perserlenv.getLong("snapdet.id");
            perserlensnapId = perserlenv.getLong("snapid");
            setUsedSnapRel(perserlensndetId,perserlensnapId,"hsbs_perserlensndet");
        }
        // 填充离职快照明细id、快照id
        DynamicObject terminationinfo = getLastDy(terminationinfoMap.get(mainAssignmentId));
        // Each snapshot found is also recorded under its detail entity number in snapDataMap.
        if(terminationinfo != null){
            terminationinfosndetId = terminationinfo.getLong("snapdet.id");
            terminationinfosnapId = terminationinfo.getLong("snapid");
            setUsedSnapRel(terminationinfosndetId,terminationinfosnapId,"hsbs_terminationinfosndet");
        }


        // 将值赋给对应的字段
        newObj.set("empnumber", empnumber);
        // The employee version id comes from sourcevid on the chosen employee row.
        newObj.set("employeev", employeevId);
        newObj.set("name", name);
        newObj.set("empentrelsndet", empentrelsndetId);
        newObj.set("empentrelsnapid", empentrelsnapId);
        newObj.set("trialperiodsndet", trialperiodsndetId);
        newObj.set("trialperiodsnapid", trialperiodsnapId);
        newObj.set("perserlensndet", perserlensndetId);
        newObj.set("perserlensnapid", perserlensnapId);
        newObj.set("terminationinfosndet", terminationinfosndetId);
        newObj.set("terminationinfosnapid", terminationinfosnapId);

    }


    /**
     * Copies number, organisation and group ids from the chosen file version. It then looks up
     * that version's position-org relation snapshot and the job relation snapshot under the same
     * assignment.
     */
    private void fillFileInfo(DynamicObject newObj, DynamicObject filevObj){
        long fileBoid = filevObj.getLong("boid");
        // 任职关系id
        Long empposorgrelId = filevObj.getLong("empposorgrel.id");
        // 档案编号
        String fileNumber = filevObj.getString("number");
        // 管理组织id
        Long adminorgId = filevObj.getLong("adminorg.id");
        // 任职组id
        Long empgroupId = filevObj.getLong("empgroup.id");
        // 任职关系快照明细id
        Long empposorgrelsndetId = 0L;
        // 任职关系快照id
        Long empposorgrelsnapId = 0L;
        // 员工任职经历快照明细id
        Long empjobrelsndetId = 0L;
        // 员工任职经历快照id
        Long empjobrelsnapidId = 0L;
        // A file version without an assignment leaves assignmentId at 0, which then misses in
        // empjobrelMap, so the job relation ids stay 0.
        DynamicObject assignment = filevObj.getDynamicObject("assignment");
        Long assignmentId = 0L;
        if (assignment != null) {
            assignmentId = assignment.getLong("id");
        }

        // Looked up by the file's empposorgrel id, which equals snapdet.sourceid in the query that
        // built this map.
        DynamicObject empposorgrel = getLastDy(empposorgrelMap.get(empposorgrelId));
        //任职经历顺序号
        int orgrelSeq = 0;
        if(empposorgrel != null){
            empposorgrelsndetId =empposorgrel.getLong("snapdet.id");
            empposorgrelsnapId = empposorgrel.getLong("snapid");
            // The sequence number ties the relation to the matching job relation row; if no
            // relation is found it stays 0 and only a job relation with orgrelseq 0 can match.
            orgrelSeq = empposorgrel.getInt("snapdet.orgrelseq");
            setUsedSnapRel(empposorgrelsndetId,empposorgrelsnapId,"hsbs_empposorgrelsndet");
        }
        DynamicObject empjobrel = getLastEmpJobRelData(empjobrelMap.get(assignmentId), orgrelSeq);
        if(empjobrel != null){
            empjobrelsndetId = empjobrel.getLong("snapdet.id");
            empjobrelsnapidId = empjobrel.getLong("snapid");
            setUsedSnapRel(empjobrelsndetId,empjobrelsnapidId,"hsbs_empjobrelsndet");
        }

        // 将值赋给对应的字段
        newObj.set("filenumber",fileNumber);
        // The whole file version object is stored, while salaryfile receives its boid.
        newObj.set("salaryfilev",filevObj);
        newObj.set("salaryfile",fileBoid);
        newObj.set("adminorg",adminorgId);
        newObj.set("empgroup",empgroupId);
        newObj.set("empposorgrelsndet",empposorgrelsndetId);
        newObj.set("empposorgrelsnapid",empposorgrelsnapId);
        newObj.set("assignment",assignmentId);
        newObj.set("empjobrelsndet",empjobrelsndetId);
        newObj.set("empjobrelsnapid",empjobrelsnapidId);
    }

    /**
     * 获取某一个任职阶段中,满足任职经历顺序号的员工任职经历数据
     * @param dataList
     * @param orgrelSeq
     * @return
     */
    private DynamicObject getLastEmpJobRelData(List<DynamicObject> dataList,int orgrelSeq){
        // A null or empty list gives null, so callers keep their 0 defaults.
        if(SWCListUtils.isEmpty(dataList)){
            return null;
        }
        DynamicObject obj = null;
        // Scans from the end so that the latest start date wins; for orgrelseq values [1, 2, 1]
        // and orgrelSeq 1, index 2 is returned and index 0 is never reached.
        for (int index = dataList.size() - 1; index >= 0; index--) {
            obj = dataList.get(index);
            if(obj.getInt("snapdet.orgrelseq") == orgrelSeq){
                return obj;
            }
        }

        return null;
    }

    /**
     * 记录使用过的快照记录
     * @param sndetId
     * @param snapId
     * @param sndetNumber
     */
    private void setUsedSnapRel(Long sndetId,Long snapId,String sndetNumber){
        // Creates the inner map for an entity number on first use; later calls for that entity add
        // to the same map.
        Map<Long,List<Long>> usedDataMap = snapDataMap.computeIfAbsent(sndetNumber,o1->new HashMap<>(500));
        // Each snapshot id maps to a one-element list, so using the same snapshot id again
        // replaces its detail id instead of adding to it.
        usedDataMap.put(snapId,Collections.singletonList(sndetId));
    }

    /**
     * Returns the last element of a group, or null for a null or empty list; for groups queried in
     * ascending start date order this is the latest period.
     */
    private DynamicObject getLastDy(List<DynamicObject> dys){
        if (dys == null){
            return null;
        }
        return dys.size()>0?dys.get(dys.size()-1):null;
    }

    /**
     * 匹配登记方案对应的薪资档案
     * @return 薪资档案map key:员工boid
     */
    private Map<Long,DynamicObject> matchSalaryFile(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // First pass: find the boids of salary files with status C in this payroll group for the
        // given employees, using the current-history filter.
        QFilter filter = new QFilter("status","=","C");
        filter.and("payrollgroup.id","=",payRollGrpId);
        filter.and("employee.id","in",employeeIdList);
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection salaryFileColletion = helper.queryOriginalCollection("id",new QFilter[]{filter});
        // With no matching files the id lists stay empty; later queries filter on those empty
        // lists.
        if(salaryFileColletion.isEmpty()){
            return new HashMap<>(0);
        }

        List<Long> salaryFileIdList = salaryFileColletion.stream()
                .map(item -> item.getLong("id")).collect(Collectors.toList());

        // Second pass: load the versions of those files with paystatus 1 and a valid data status
        // whose effective period bsed..bsled overlaps the window.
        filter = new QFilter("boid","in",salaryFileIdList);
        filter.and(new QFilter("paystatus","=","1"));
        filter.and(new QFilter("bsed","<=",endDate));
        filter.and(new QFilter("bsled",">=",startDate));
        filter.and(new QFilter("datastatus","in",SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,number,org.id,adminorg.id,empgroup.id,empposorgrel.id,employee.id,boid,assignment.id";
        // Sorted by bsed descending, so the first version seen for each file is the one that
        // became effective latest within the window.
        DynamicObject[] salaryFileHisArr = helper.load(fields, new QFilter[]{filter},"bsed desc");
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(employeeIdList.size());
        Set<Long> fileBoIdSet = new HashSet<>(salaryFileHisArr.length);
        for (DynamicObject file : salaryFileHisArr){
            // Set.add returns false for a boid already seen, so only the first, latest version of
            // each file is kept and the id lists get one entry per file.
            if(fileBoIdSet.add(file.getLong("boid"))){
                // Keyed by employee, so if an employee has two different files, the one whose
                // version is reached later in this loop replaces the earlier one.
                salaryFileMap.put(file.getLong("employee.id"),file);
                empposorgrelIds.add(file.getLong("empposorgrel.id"));
                salaryFileBoIds.add(file.getLong("boid"));
                assignmentIds.add(file.getLong("assignment.id"));
            }
        }
        return salaryFileMap;
    }

    /**
     * 批量获取各个快照信息集合数据
     */
    private void batchGetFileData(){
        logger.info("batchGetFileData start");
        // Each query stores its own field, and the calls below share one empstageIds list, so the
        // order matters.
        queryEmployee();
        //任职阶段集合
        List<Long> empstageIds = new ArrayList<>(10);
        // Must run first among the snapshot queries, because it fills empstageIds, which the later
        // queries use to narrow by stage.
        getEmpposorgrel(empstageIds);
        getEmpentrel(empstageIds);
        getEmpjobrel(empstageIds);
        // Runs before the service length, probation and termination queries because it sets
        // mainAssignmentIds, which those three filter on.
        getMainAssignment();
        getPerserlen(empstageIds);
        getTrialperiod(empstageIds);
        getTerminationinfo(empstageIds);
        logger.info("batchGetFileData end");
    }

    /**
     * 获取离职信息快照
     * @param empstageIds
     */
    private void getTerminationinfo(List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_terminationinfosnrel");
        // Filtered by primary assignment rather than by the file's assignment, so termination data
        // always follows the primary assignment.
        QFilter qFilter = new QFilter("snapdet.assignment", "in", mainAssignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        // The stage filter is added only when some stage ids were collected; with none, all stages
        // are accepted.
        if(!SWCListUtils.isEmpty(empstageIds)){
            qFilter.and("snapdet.empstage.id","in",empstageIds);
        }
        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate","<=",endDate));
        // Keeps termination records whose period overlaps the window.
        qFilter.and(new QFilter("snapdet.enddate",">=",startDate));
        String selectProperties = "snapdet.id,snapid,snapdet.startdate,snapdet.enddate,snapdet.assignment.id";
        DynamicObjectCollection terminations = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter},"snapdet.assignment.id,snapdet.startdate");
        if (CollectionUtils.isEmpty(terminations)) {
            terminationinfoMap = new HashMap<>(0);
        } else {
            this.terminationinfoMap = (Map) terminations.stream().collect(Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id")));
        }
    }

    /**
     * 获取试用期信息快照
     * @param empstageIds
     */
    private void getTrialperiod(List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trialperiodsnrel");
        // Probation data follows the primary assignment as well.
        QFilter qFilter = new QFilter("snapdet.assignment", "in", mainAssignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        if(!SWCListUtils.isEmpty(empstageIds)){
            qFilter.and("snapdet.empstage.id","in",empstageIds);
        }
        // No date window applies here, unlike the service length and termination queries, so the
        // last row by start date is used whatever its period.
        qFilter.and("latest", "=", "1");
        String selectProperties = "snapdet.id,snapid,snapdet.startdate,snapdet.enddate,snapdet.assignment.id";
        DynamicObjectCollection trialperiods = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter},"snapdet.assignment.id,snapdet.startdate");
        if (CollectionUtils.isEmpty(trialperiods)) {
            trialperiodMap = new HashMap<>(0);
        } else {
            this.trialperiodMap = (Map) trialperiods.stream().collect(Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id")));
        }
    }

    /**
     * 获取司龄信息快照
     * @param empstageIds
     */
    private void getPerserlen(List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perserlensnrel");
        // Same shape as the termination query: primary assignments, optional stage filter, window
        // overlap.
        QFilter qFilter = new QFilter("snapdet.assignment", "in", mainAssignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        if(!SWCListUtils.isEmpty(empstageIds)){
            qFilter.and("snapdet.empstage.id","in",empstageIds);
        }
        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate","<=",endDate));
        qFilter.and(new QFilter("snapdet.enddate",">=",startDate));
        String selectProperties = "snapdet.id,snapid,snapdet.startdate,snapdet.enddate,snapdet.assignment.id";
        DynamicObjectCollection perserlen = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter},"snapdet.assignment.id,snapdet.startdate");
        if (CollectionUtils.isEmpty(perserlen)) {
            perserlenMap = new HashMap<>(0);
        } else {
            this.perserlenMap = (Map) perserlen.stream().collect(Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id")));
        }
    }

    /**
     * 获取主任职信息
     */
    private void getMainAssignment() {
        // Assignments flagged primary for the requested employees give one primary assignment per
        // employee.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_assignment");
        QFilter qFilter = new QFilter("employee", "in", employeeIdList);
        qFilter.and(new QFilter("isprimary", "=", Boolean.TRUE));
        String selectProperties = "id,employee.id";
        DynamicObjectCollection assignment = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(assignment)) {
            employeeAssignmentMap =new HashMap<>(0);
        } else {
            // If an employee has more than one primary assignment, the merge function keeps the
            // one that comes later in the result.
            employeeAssignmentMap = (Map) assignment.stream().collect(Collectors.toMap(o -> o.getLong("employee.id"), o -> o.getLong("id"),(x,y)->y));
        }
        // Copied from the map's values, so it holds at most one id per employee and never any
        // null.
        mainAssignmentIds = new ArrayList<>(employeeAssignmentMap.values());
    }

    /**
     * 获取员工任职经历数据
     * @param empstageIds
     */
    private void getEmpjobrel(List<Long> empstageIds){
        // 查询快照
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empjobrelsnrel");
        // Uses the assignment ids gathered from the chosen salary file versions, so only employees
        // with a file are covered.
        QFilter qFilter = new QFilter("snapdet.assignment", "in", assignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        // Skipped when no stage ids were collected, so all stages are then returned.
        if(!SWCListUtils.isEmpty(empstageIds)){
            qFilter.and("snapdet.empstage.id","in",empstageIds);
        }
        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate","<=",endDate));
        qFilter.and(new QFilter("snapdet.enddate",">=",startDate));
        String selectProperties = "id,snapid,snapdet.id,snapdet.startdate,snapdet.enddate,snapdet.assignment.id,snapdet.orgrelseq";
        DynamicObjectCollection empjobrels = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter}, "snapdet.assignment.id,snapdet.startdate");
        if (CollectionUtils.isEmpty(empjobrels)) {
            empjobrelMap =new HashMap<>(0);
        } else {
            empjobrelMap = (Map) empjobrels.stream().collect(Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id")));
        }

    }

    /**
     * 获取入职信息
     * @param empstageIds
     */
    private void getEmpentrel(List<Long> empstageIds){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empentrelsnrel");
        // Only deletion, optional stage and latest-row conditions are applied; rows are grouped by
        // employee afterwards.
        QFilter qFilter = new QFilter("snapdet.issnapdelete", "=", Boolean.FALSE);
        if(!SWCListUtils.isEmpty(empstageIds)){
            qFilter.and("snapdet.empstage.id","in",empstageIds);
        }

        qFilter.and("latest", "=", "1");
        String selectProperties = "snapdet.id,snapid,snapdet.employee.id,snapdet.startdate,snapdet.enddate";
        DynamicObjectCollection empenttrel = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter}, "snapdet.employee.id,snapdet.startdate");
        if(CollectionUtils.isEmpty(empenttrel)){
            empentrelMap =new HashMap<>(0);
        }else {
            empentrelMap = (Map) empenttrel.stream().collect(Collectors.groupingBy(o -> o.getLong("snapdet.employee.id")));
        }

    }

    /**
     * 获取任职关系快照
     * @param empstageIds
     */
    private void getEmpposorgrel(List<Long> empstageIds){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrelsnrel");
        // Matches snapshot source ids against the position-org relation ids taken from the salary
        // file versions.
        QFilter qFilter = new QFilter("snapdet.sourceid", "in", empposorgrelIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("latest", "=", "1");
        String selectProperties = "id,snapid,snapdet.sourceid,snapdet.id,snapdet.orgrelseq,snapdet.empstage.id";
        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter});
        if(CollectionUtils.isEmpty(empPosOrgRels)){
            empposorgrelMap = new HashMap<>(0);
        }else {
            // Grouped by source id; only stage ids above 0 are added to empstageIds, so an empty
            // list means no stage filter downstream.
            empposorgrelMap = (Map) empPosOrgRels.stream().collect(Collectors.groupingBy(empPosRogRel ->empPosRogRel.getLong("snapdet.sourceid") ));
            //收集任职阶段数据
            empstageIds.addAll((Collection) empPosOrgRels.stream().filter(single->single.getLong("snapdet.empstage.id") > 0).map(empPosRogRel -> empPosRogRel.getLong("snapdet.empstage.id")).collect(Collectors.toList()));
        }
    }

    /**
     * 获取员工基本信息
     */
    private void queryEmployee(){
        // 员工
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsbs_employee");
        // The employee entity is queried by boid under the current-history filter; an empty result
        // still yields an empty map from groupingBy, so every lookup misses and the name and
        // number stay null.
        String selectProperties = "id,boid,empnumber,bsed,sourcevid,name";
        QFilter qFilter = new QFilter("boid", "in", employeeIdList);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObjectCollection employees = personHelper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        this.employeeMap = (Map) employees.stream().collect(Collectors.groupingBy(emp ->emp.getLong("boid") ));
    }

}
